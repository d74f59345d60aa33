/*
 * Shows each Tag as a ListView row with its UII and its peak RSSI, drawn as a progress bar, a dBm
 * value and a percentage. With enableTimeout set, a tag whose lastRSSIUpdateTime is more than
 * RSSI_TIMEOUT_MS old is drawn at 0, so rows drop to zero when reads stop. The check runs only
 * inside getView, so a stale row falls to 0 only when the list redraws it.
 */
package com.DRASANO.Tag;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.DRASANO.app_layout.R;

import java.util.ArrayList;

public class TagRSSIAdapter extends ArrayAdapter<Tag> {

    private static final String LOG_TAG = TagRSSIAdapter.class.getSimpleName();
    private static final long RSSI_TIMEOUT_MS = 2000; // 2 seconds

    private boolean enableTimeout;

    public TagRSSIAdapter(Activity context, ArrayList<Tag> tags, boolean enableTimeout) {
        super(context, R.layout.search_tag_report_list_item, tags);
        this.enableTimeout = enableTimeout;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View listItemView = convertView;
        if (listItemView == null) {
            listItemView = LayoutInflater.from(getContext()).inflate(
                    R.layout.search_tag_report_list_item, parent, false);
        }

        Tag currentTag = getItem(position);

        TextView uiiTextView = listItemView.findViewById(R.id.uii);
        uiiTextView.setText(currentTag.getUIIData());

        ProgressBar rssiProgressBar = listItemView.findViewById(R.id.rssiProgressBar);
        TextView rssiDbm = listItemView.findViewById(R.id.rssiDbm);
        TextView rssiPercentage = listItemView.findViewById(R.id.rssiPercentage);

        long currentTime = System.currentTimeMillis();
        long timeSinceLastUpdate = currentTime - currentTag.getLastRSSIUpdateTime();

        Log.d(LOG_TAG, "time since last update: " + timeSinceLastUpdate + "ms");
        Log.d(LOG_TAG, "enableTimeout: " + enableTimeout);

        // The test is strictly greater than, so at exactly 2000 ms the live reading is still
        // shown.
        if (enableTimeout && timeSinceLastUpdate > RSSI_TIMEOUT_MS) {
            // Tag hasn't been updated recently, set to 0%
            Log.d(LOG_TAG, "RSSI timeout for tag: " + currentTag.getUIIData() + ", time since last update: " + timeSinceLastUpdate + "ms");
            rssiProgressBar.setProgress(0);
            rssiDbm.setText(" 0 Dbm");
            rssiPercentage.setText(" 0 %");
        } else {
            // The value is in hundredths of a dBm: -5000 prints as "-50.00 dBm". INVALID (-1)
            // prints as "-0.01 dBm" while the percentage for it is 0.
            int peakRSSIInDbm100 = currentTag.getPeakRSSI();
            Log.d(LOG_TAG, "rssiInPercentage: " + calculateRSSIInPercentage(peakRSSIInDbm100));
            // in percentage
            rssiProgressBar.setProgress(calculateRSSIInPercentage(peakRSSIInDbm100));
            // in dbm
            rssiDbm.setText(String.format("%.2f dBm", peakRSSIInDbm100 / 100.0));
            // in percentage
            rssiPercentage.setText(calculateRSSIInPercentage(peakRSSIInDbm100) + " %");
        }

       return listItemView;
    }

    /**
     * Maps dBm linearly, so 0 dBm gives 100 and -128 dBm gives 0. Example: -5000 is -50 dBm;
     * 50/128*100 = 39.0625, and 100 - 39.0625 = 60.9375, whose fraction exceeds 0.5, so the result
     * is 61. Readings above 0 dBm give more than 100, and readings below -128 dBm give less than
     * 0. INVALID returns 0 before any arithmetic.
     */
    private int calculateRSSIInPercentage(int peakRSSIInDbm100) {
        double peakRSSIInDbm = peakRSSIInDbm100 / 100.0;
        if(peakRSSIInDbm100 == Tag.INVALID) {
            return 0;
        } else {
            double percentage = 100 - ((peakRSSIInDbm / -128) * 100);
            // round to nearest, an exact half rounds down
            return (int) (percentage - Math.floor(percentage) > 0.5 ? Math.ceil(percentage) : Math.floor(percentage));
        }
    }
}
