/*
 * Static helpers shared by the Robolectric tests. resetSingletons runs first in each test's setUp;
 * the tests then drive the app and block in waitFor or runFor, which advance the main looper 20 ms
 * and sleep 20 ms in turn so that looper messages and other threads both progress.
 * launchBehindLicence and activate chain these waits to bring MainActivity up to a ready reader.
 * The reflection helpers reach fields by name, so a renamed field fails with NoSuchFieldException.
 */
package com.DRASANO;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.DRASANO.Configs.Config;
import com.DRASANO.app_layout.MainActivity;
import com.DRASANO.app_layout.R;
import com.DRASANO.statemachine.QRSAppStatemachine;
import com.DRASANO.statemachine.QRSAutoTestSM;
import com.DRASANO.statemachine.StateMachine;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Shared steps of the tests: a fresh set of the app's singletons for each test, waiting while the
 * main looper runs, and getting behind the licence, which the reader's licence server refuses.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /** Quits the state machines of an earlier test and drops every singleton of the app. */
    public static void resetSingletons() throws Exception {
        // The machines are quit before the other singletons are dropped, so their threads do not
        // keep running against the next test's new set.
        quit(QRSAppStatemachine.class);
        quit(QRSAutoTestSM.class);
        // Classes are named as strings, so a renamed class fails with ClassNotFoundException only
        // at run time.
        clear("com.DRASANO.Configs.Config", "configInstance");
        clear("com.DRASANO.TagCache.TagCache", "tagCacheInstance");
        clear("com.DRASANO.app_layout.UIHandler", "mInstance");
        clear("com.DRASANO.RpcSocket.EventHandler", "mInstance");
        clear("com.DRASANO.RpcSocket.RpcServiceImpl", "rpcImplInstance");
    }

    private static void quit(Class<? extends StateMachine> type) throws Exception {
        Field field = type.getDeclaredField("mSMInstance");
        field.setAccessible(true);
        StateMachine machine = (StateMachine) field.get(null);
        if (machine != null) {
            // quitSMNow is called only when an instance exists, and the static field is nulled
            // either way.
            machine.quitSMNow();
        }
        field.set(null, null);
    }

    private static void clear(String className, String fieldName) throws Exception {
        Field field = Class.forName(className).getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(null, null);
    }

    /**
     * Runs the main looper until the condition holds, failing after the timeout. The looper's
     * clock moves on with the real one, so delayed messages such as the screens' refreshes run.
     */
    public static void waitFor(String what, long timeoutMs, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // The looper runs before the first check, so a condition met by messages already
            // pending returns without any sleep.
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws an AssertionError, which ends the loop.
                fail("timed out waiting for " + what);
            }
            // The real sleep lets other threads, such as the reader's, make progress before the
            // next check.
            sleep(20);
        }
    }

    /** Lets the main looper and the reader's thread run for a while. */
    public static void runFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            idle();
            sleep(20);
        }
        // A last idle runs messages posted during the final sleep.
        idle();
    }

    private static void idle() {
        // idleFor moves the paused looper's clock on by 20 ms and runs every message due by then,
        // delayed ones included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so a caller can still see it; the loops themselves
            // keep going.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Gets behind the licence: the licence server refuses, so the test sets the state machine's
     * licence state to valid (18) and asks for the capabilities, as a passed check would.
     */
    public static void passLicence(QRSAppStatemachine sm) throws Exception {
        setInt(sm, QRSAppStatemachine.class, "licenseState", 18);
        sm.QRSFetchReaderCap();
    }

    /** A UII as the tag cache keys it: one element a byte. */
    public static List<Integer> uii(String hex) {
        List<Integer> bytes = new ArrayList<>();
        // Two hex digits make each element, so "0A1F" gives [10, 31]; an odd-length string throws
        // StringIndexOutOfBoundsException on the last pair.
        for (int i = 0; i < hex.length(); i += 2) {
            bytes.add(Integer.parseInt(hex.substring(i, i + 2), 16));
        }
        return bytes;
    }

    /**
     * Launches MainActivity as Android does, waits for the licence server's refusal, then gets
     * behind the licence and waits until the screen has the capabilities and its config.
     */
    public static ActivityController<MainActivity> launchBehindLicence() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        QRSAppStatemachine sm = QRSAppStatemachine.getSMInstance();
        // The state is forced only after the check has answered, so its answer cannot overwrite
        // it.
        waitFor("licence refused", 10000, () -> sm.getQRSLicenseState() == 3);
        passLicence(sm);
        waitFor("capabilities and config", 10000, () -> sm.getReaderCapFetched()
                && Config.getConfigInstance().getRfConfig().getMcc() != 0);
        return main;
    }

    /** Clicks Activate on the main screen and waits until the config is applied and Start Scan enabled. */
    public static void activate(MainActivity main) {
        QRSAppStatemachine sm = QRSAppStatemachine.getSMInstance();
        // performClick runs the listener on the test thread; everything after it happens on the
        // looper, which waitFor advances.
        main.findViewById(R.id.activateDeactivateButton).performClick();
        // All three must hold in one check, so the wait cannot end on a machine that is ready
        // while the button is still disabled.
        waitFor("activated, config applied", 10000, () -> sm.getQrsState() == 3 && sm.isConfigApplied()
                && main.findViewById(R.id.StartStopScanButton).isEnabled());
    }

    public static void setInt(Object target, Class<?> type, String name, int value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // The field is looked up on the given type, not on the target's class, so a field declared
        // on a superclass is reached by passing that class.
        field.setInt(target, value);
    }
}
