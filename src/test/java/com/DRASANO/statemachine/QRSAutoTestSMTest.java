/*
 * Launches MainActivity under Robolectric with a QRSSMMode.json written into the app data
 * directory, then checks which state machine that file starts and how the automatic test machine
 * proceeds. The machine runs on its own thread, so progress is read back from log lines under
 * QRSAutoTestSM.TAG_FILE, counted by logged. Every run is first refused at the licence check.
 * passLicence then posts a forced Init-to-Enabled transition and a REQ_FETCHCAP onto the machine's
 * thread, after which the machine works through TestCombo.json and deactivates. setUp deletes both
 * JSON files so no test sees another test's files.
 */
package com.DRASANO.statemachine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.HandlerThread;

import com.DRASANO.Combinations.TestingCombinations;
import com.DRASANO.TestSupport;
import com.DRASANO.app_layout.MainActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;

/** The automatic test mode, started by MainActivity from QRSSMMode.json, against the reader stand-in. */
@RunWith(RobolectricTestRunner.class)
public class QRSAutoTestSMTest {

    /**
     * The machine logs this line when the licence check sends it from Enabled back to Init. Tests
     * wait for exactly one of these lines before going on.
     */
    private static final String REFUSED = ":QRSTransitionTo ENABLED --> INIT";

    private File dataDir;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        // Both JSON files live in the parent of the cache directory.
        dataDir = RuntimeEnvironment.getApplication().getCacheDir().getParentFile();
        new File(dataDir, "QRSSMMode.json").delete();
        new File(dataDir, "TestCombo.json").delete();
    }

    @Test
    public void theFileStartsTheAutoTestAndTheLicenceServerRefuses() throws Exception {
        // With mode 1, a refusal leaves the machine in Init. It never logs REQ_FETCHCAP, writes no
        // TestCombo.json, and the app machine stays at state 0.
        launch("{\"QRSSMMode\":1,\"QRSMode\":1,\"MCC\":310}");
        TestSupport.waitFor("licence refusal", 10000, () -> logged(REFUSED) == 1);
        // One more second, so that any late step would show up in the log or the files.
        TestSupport.runFor(1000);
        QRSAutoTestSM sm = QRSAutoTestSM.getSMInstance();
        assertEquals(QRSAutoTestSM.STATE_INIT, sm.getQrsState());
        assertEquals(0, logged("REQ_FETCHCAP"));
        assertFalse(new File(dataDir, "TestCombo.json").exists());
        assertEquals(0, QRSAppStatemachine.getSMInstance().getQrsState());
    }

    @Test
    public void behindTheLicenceEachCombinationIsAppliedScannedAndStopped() throws Exception {
        // The timeout is long because each combination is applied, scanned and stopped in turn
        // before the single deactivation.
        launch("{\"QRSSMMode\":1,\"QRSMode\":2,\"MCC\":310}");
        TestSupport.waitFor("licence refusal", 10000, () -> logged(REFUSED) == 1);
        passLicence(QRSAutoTestSM.getSMInstance());
        TestSupport.waitFor("deactivation", 120000,
                () -> logged("RSP_DEACTIVATE: Deactivate Successfull") == 1);

        // The file has one top-level key per combination, testConfig0 to testConfigN-1, so its key
        // count is the number of combinations.
        JSONObject combos = new JSONObject(new String(Files.readAllBytes(
                new File(dataDir, "TestCombo.json").toPath()), StandardCharsets.UTF_8));
        int count = combos.length();
        Set<Integer> regions = new TreeSet<>();
        for (int i = 0; i < count; i++) {
            JSONObject rf = combos.getJSONObject("testConfig" + i).getJSONObject("RFConfig");
            assertEquals(310, rf.getInt("mcc"));
            regions.add(rf.getInt("regionDomainTblIndex"));
            // Each combination must log its apply, start, tag report and stop steps at least once.
            for (String step : new String[]{": ConfigApplied Successfully", ": StartScan Successfull",
                    ": Received RSP_TAGREPORT", ": StopScan Successfull"}) {
                assertTrue("TestConfig" + i + step, logged("TestConfig" + i + step) >= 1);
            }
        }
        // The TreeSet sorts and removes duplicate region indexes, so "[0, 1]" means both indexes,
        // and only these, were used.
        assertEquals("[0, 1]", regions.toString());
        assertEquals(count, ((TestingCombinations) field(QRSAutoTestSM.getSMInstance(), "mTestingCombinations"))
                .getConfigComboList().size());
        // Exactly one activation, one apply per combination, no 30-second timer expiry and one
        // deactivation request.
        assertEquals(1, logged("REQ_ACTIVATE qrsMode: 2 retStatus: 0"));
        assertEquals(count, logged(": ConfigApplied Successfully"));
        assertEquals(0, logged("30secs Timer Expired"));
        assertEquals(1, logged("Read all the TestConfig, Sending REQ_DEACTIVATE"));
        TestSupport.waitFor("back in Init", 5000,
                () -> QRSAutoTestSM.getSMInstance().getQrsState() == QRSAutoTestSM.STATE_INIT);
    }

    @Test
    public void withoutATestComboFileTheActivatedRunEndsByDeactivating() throws Exception {
        // A folder in its place: TestCombo.json can be neither written nor read.
        assertTrue(new File(dataDir, "TestCombo.json").mkdir());
        // Even with no combinations to read, the activated run still ends by deactivating, with
        // nothing applied.
        launch("{\"QRSSMMode\":1,\"QRSMode\":1,\"MCC\":310}");
        TestSupport.waitFor("licence refusal", 10000, () -> logged(REFUSED) == 1);
        passLicence(QRSAutoTestSM.getSMInstance());
        TestSupport.waitFor("deactivation", 10000,
                () -> logged("RSP_DEACTIVATE: Deactivate Successfull") == 1);
        assertEquals(0, logged(": ConfigApplied Successfully"));
        TestSupport.waitFor("back in Init", 5000,
                () -> QRSAutoTestSM.getSMInstance().getQrsState() == QRSAutoTestSM.STATE_INIT);
    }

    @Test
    public void withoutTheFileOrWithModeZeroTheAppMachineStartsAndOtherValuesStartNeither() throws Exception {
        // The cases are no file, mode 0, and mode 2. The first two start the app machine, and mode
        // 2 starts neither machine.
        String[] files = {null, "{\"QRSSMMode\":0}", "{\"QRSSMMode\":2,\"QRSMode\":1,\"MCC\":0}"};
        boolean[] appStarts = {true, true, false};
        for (int i = 0; i < files.length; i++) {
            String file = files[i];
            // Reset on every pass, because each launch builds a new MainActivity that picks up the
            // shared singletons.
            TestSupport.resetSingletons();
            launch(file);
            TestSupport.runFor(300);
            assertEquals(file, appStarts[i], QRSAppStatemachine.getSMInstance().getQrsState() != 0);
            assertEquals(file, 0, QRSAutoTestSM.getSMInstance().getQrsState());
        }
    }

    private void launch(String qrsSMMode) throws Exception {
        File file = new File(dataDir, "QRSSMMode.json");
        // Deleting first means the null case finds no file left over from the previous pass.
        file.delete();
        if (qrsSMMode != null) {
            try (FileWriter writer = new FileWriter(file)) {
                writer.write(qrsSMMode);
            }
        }
        // setup runs the activity through create, start and resume, which is when MainActivity
        // reads the file.
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static int logged(String part) {
        int n = 0;
        // Every entry that contains the text counts, so a step logged twice counts twice.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(QRSAutoTestSM.TAG_FILE)) {
            if (item.msg.contains(part)) {
                n++;
            }
        }
        return n;
    }

    /**
     * Gets behind the licence, in tests only: the licence server refused and the machine went back
     * to Init. On its own thread, put it where a passed check leaves it: Enabled, REQ_FETCHCAP queued.
     */
    private static void passLicence(QRSAutoTestSM sm) throws Exception {
        // mThread is private to StateMachine, so it is looked up there, because field only
        // searches the runtime class.
        Field thread = StateMachine.class.getDeclaredField("mThread");
        thread.setAccessible(true);
        Method transition = QRSAutoTestSM.class.getDeclaredMethod("QRSTransitionTo", State.class, State.class);
        transition.setAccessible(true);
        State init = (State) field(sm, "mInitState");
        State enabled = (State) field(sm, "mEnabledState");
        // Posting to the machine's own looper keeps the transition and the queued REQ_FETCHCAP on
        // the thread that handles its messages, in that order.
        new Handler(((HandlerThread) thread.get(sm)).getLooper()).post(() -> {
            try {
                transition.invoke(sm, init, enabled);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            sm.sendEmptyMessage(QRSAutoTestSM.REQ_FETCHCAP);
        });
    }

    /**
     * Unlike the helper in QRSAppStatemachineTest, this one returns the field's value.
     */
    private static Object field(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }
}
