/*
 * Runs under the Robolectric runner only to host the app: start() builds the activity and the
 * service, advances the looper, then prints screen(). screen() reads the five buttons' labels and
 * enabled flags, the unique-tag count and every rendered tag row into one text block. In the timed
 * loop a block is printed only when it differs from the last one printed.
 */
package com.DRASANO;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.DRASANO.RpcSocket.JsonRpcService;
import com.DRASANO.app_layout.MainActivity;
import com.DRASANO.app_layout.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: does the host's part as Android would, and no more. It launches MainActivity (create,
 * start, resume), starts the declared JsonRpcService, lets the state machine run against the
 * reader stand-in and prints what the main screen shows. With -Dseconds=N it keeps serving
 * JSON-RPC on port 8080 for N seconds and prints the screen again whenever it changes.
 * Run it with: mvn -q test -Dtest=Launch [-Dseconds=60]
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() {
        // setup() drives create, start, resume and visible, so the layout's views exist before
        // findViewById is called.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // startCommand(0, 1) passes no flags and start id 1, as the platform's first start of a
        // service does.
        Robolectric.buildService(JsonRpcService.class).create().startCommand(0, 1);
        // Gives the main looper and the reader's thread 1.5 s so the first state-machine messages
        // and screen refreshes land before the first print.
        TestSupport.runFor(1500);
        String shown = screen(main.get());
        System.out.println(shown);
        // Long.getLong reads the system property "seconds", default 0, so without -Dseconds the
        // end is now and the loop never runs; with -Dseconds=60 it checks every 500 ms for about
        // 60 s.
        long end = System.currentTimeMillis() + 1000L * Long.getLong("seconds", 0L);
        while (System.currentTimeMillis() < end) {
            TestSupport.runFor(500);
            String now = screen(main.get());
            if (!now.equals(shown)) {
                System.out.println(now);
                shown = now;
            }
        }
    }

    static String screen(MainActivity activity) {
        StringBuilder out = new StringBuilder("---- main screen ----\n");
        for (int id : new int[]{R.id.installRevokeLicenseButton, R.id.activateDeactivateButton,
                R.id.StartStopScanButton, R.id.clearTagButton, R.id.KPIButton}) {
            Button button = activity.findViewById(id);
            // Wrapped labels are flattened: newlines become spaces and runs of spaces collapse, so
            // "Start\n  Scan" prints as "Start Scan".
            out.append(String.format("[%s] %s%n", button.getText().toString().replace("\n", " ")
                    .replaceAll(" +", " ").trim(), button.isEnabled() ? "enabled" : "disabled"));
        }
        out.append("unique tags: ").append(text(activity, R.id.uniqueTagsView)).append('\n');
        RecyclerView list = activity.findViewById(R.id.recyclerTagReports);
        // A RecyclerView makes no row views until it is measured and laid out; the fixed 1080 by
        // 1920 size decides how many rows exist, so only rows that fit are printed.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // The header uses the same column widths as the rows below, so the columns line up.
        out.append(String.format("%-28s %-12s %s%n", text(activity, R.id.UIITextView),
                text(activity, R.id.RSSITextView), text(activity, R.id.CountTextView)));
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            out.append(String.format("%-28s %-12s %s%n", text(row, R.id.uii), text(row, R.id.rssi),
                    text(row, R.id.productCount)));
        }
        return out.toString();
    }

    private static String text(Object parent, int id) {
        // Takes either a row view or the activity, as both have findViewById but share no type;
        // any other object fails the MainActivity cast.
        View view = parent instanceof View ? ((View) parent).findViewById(id)
                : ((MainActivity) parent).findViewById(id);
        return ((TextView) view).getText().toString();
    }
}
