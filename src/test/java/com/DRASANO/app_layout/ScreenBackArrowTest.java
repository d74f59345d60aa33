/*
 * Drives every screen once from a MainActivity whose reader is already activated. For each screen
 * it taps the toolbar arrow and checks that the screen starts the expected parent and finishes
 * itself. Before any screen is opened, it waits for licence state 3, passes the licence, waits for
 * enableSettings, clicks activate and waits for state 3 with the config applied. Mismatches are
 * collected into one message instead of failing at the first one, so a single run lists every
 * wrong arrow. Settings_Screen also has its intent flags compared with those produced by the
 * system back key.
 */
package com.DRASANO.app_layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.DRASANO.Tag.Tag;
import com.DRASANO.TestSupport;
import com.DRASANO.statemachine.QRSAppStatemachine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every screen's back arrow returns to the screen its code names. */
@RunWith(RobolectricTestRunner.class)
public class ScreenBackArrowTest {

    /**
     * Runs before every test. The state machine comes from getSMInstance, a shared instance, so
     * without this reset one test's state would carry into the next.
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
    }

    @Test
    public void eachBackArrowReturnsWhereItsCodeSays() throws Exception {
        // setup() takes the activity through create, start and resume, so MainActivity begins its
        // start-up exactly as on a real launch.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        QRSAppStatemachine sm = QRSAppStatemachine.getSMInstance();
        // Each poll allows up to 10000 ms. passLicence must run only after the licence state has
        // reached 3, so this wait comes first.
        TestSupport.waitFor("licence refused", 10000, () -> sm.getQRSLicenseState() == 3);
        TestSupport.passLicence(sm);
        // enableSettings is the signal that capabilities have arrived. Clicking activate before
        // that would act on a screen that is not ready.
        TestSupport.waitFor("capabilities", 10000, () -> main.enableSettings);
        main.findViewById(R.id.activateDeactivateButton).performClick();
        // Both conditions are checked so that every screen below is built against an activated
        // reader with its config applied.
        TestSupport.waitFor("activated", 10000, () -> sm.getQrsState() == 3 && sm.isConfigApplied());

        // Each row pairs a screen with the screen its arrow must start. The parent is the screen
        // that leads to it: for example, SetRFConfig_Screen returns to SetConfig_Screen, not
        // MainActivity. A new screen needs a new row here.
        Class<?>[][] arrows = {
                {Settings_Screen.class, MainActivity.class},
                {KPI_Screen.class, MainActivity.class},
                {ProductInfo_Screen.class, MainActivity.class},
                {Inventory_Screen.class, MainActivity.class},
                {Config_Screen.class, Settings_Screen.class},
                {Access_Screen.class, Settings_Screen.class},
                {Search_Screen.class, Settings_Screen.class},
                {FetchRSSI_Screen.class, Settings_Screen.class},
                {FetchTags_Screen.class, Settings_Screen.class},
                {SetTagStorageSettings_Screen.class, Settings_Screen.class},
                {OverridePresets_Screen.class, Settings_Screen.class},
                {SetConfig_Screen.class, Config_Screen.class},
                {ReaderCapibility_Screen.class, Config_Screen.class},
                {SetRFConfig_Screen.class, SetConfig_Screen.class},
                {SetPreFilter_Screen.class, SetConfig_Screen.class},
                {SetSingulation_Screen.class, SetConfig_Screen.class},
                {SetTriggerParam_Screen.class, SetConfig_Screen.class},
                {SetReportParam_Screen.class, SetConfig_Screen.class},
                {Filter_Screen.class, SetPreFilter_Screen.class},
                {PostProcessing_Screen.class, SetReportParam_Screen.class},
                {PostFilter1_Screen.class, PostProcessing_Screen.class},
                {PostFilter2_Screen.class, PostProcessing_Screen.class},
                {PostFilter3_Screen.class, PostProcessing_Screen.class},
                {PostFilter4_Screen.class, PostProcessing_Screen.class},
                {AccessCommand_Screen.class, Access_Screen.class},
                {SetAccessFilter_Screen.class, Access_Screen.class},
                {AccessData_Screen.class, Access_Screen.class},
                {AccessFilter_Screen.class, SetAccessFilter_Screen.class},
        };
        // One tag object goes to every screen through the "tagObject" extra.
        Tag tag = new Tag();
        tag.setUii("3034257BF7194E4000001A85");
        // Collects one "Screen -> started class" line per wrong arrow, so all failures are
        // reported together.
        StringBuilder wrong = new StringBuilder();
        for (Class<?>[] arrow : arrows) {
            // The extras the program's own links give: a listed tag, or "add" for the editors.
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), arrow[0])
                    .putExtra("tagObject", tag).putExtra("preFilled", false);
            // The cast is needed because the array holds Class<?>, while buildActivity requires a
            // Class of an Activity type.
            @SuppressWarnings("unchecked")
            Activity screen = Robolectric.buildActivity((Class<Activity>) arrow[0], intent).setup().get();
            screen.findViewById(R.id.my_arrow).performClick();
            // Returns null when the arrow started nothing; that case is reported as "nothing"
            // rather than throwing.
            Intent next = shadowOf(screen).getNextStartedActivity();
            String to = next == null ? "nothing" : next.getComponent().getClassName();
            // A screen counts as wrong if it started the wrong class, or started the right one
            // without finishing, which would leave it on the back stack.
            if (!to.equals(arrow[1].getName()) || !screen.isFinishing()) {
                wrong.append(arrow[0].getSimpleName()).append(" -> ").append(to).append('\n');
            }
            if (arrow[0] == Settings_Screen.class) {
                // CLEAR_TOP together with SINGLE_TOP brings back the existing MainActivity instead
                // of stacking a new one.
                assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, next.getFlags());
                // The system back returns to the same MainActivity as the arrow.
                Activity again = Robolectric.buildActivity(Settings_Screen.class).setup().get();
                // A fresh Settings_Screen is built because the first one is already finishing. Its
                // back press must produce an intent with the same flags as the arrow.
                again.onBackPressed();
                assertEquals(next.getFlags(), shadowOf(again).getNextStartedActivity().getFlags());
            }
        }
        // A single failure lists every wrong screen, one per line, for example "Filter_Screen ->
        // nothing".
        if (wrong.length() > 0) {
            fail(wrong.toString());
        }
    }
}
