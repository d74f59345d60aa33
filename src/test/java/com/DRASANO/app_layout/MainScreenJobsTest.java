/*
 * Robolectric tests that drive MainActivity and the screens it opens through the licence,
 * activation, scanning, KPI, product look-up, settings and back-dialog flows. Each test first
 * calls start(), which builds the activity and waits for the licence refusal, and scanning tests
 * must then call behindLicence() and activate() in that order. The fields main and sm are shared
 * by the helpers and are reassigned on every start(). Assertions read the on-screen text through
 * text() and the tag list through rows(), and wait on asynchronous work with TestSupport.waitFor
 * and runFor.
 */
package com.DRASANO.app_layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.DRASANO.Configs.Config;
import com.DRASANO.TagCache.TagCache;
import com.DRASANO.TestSupport;
import com.DRASANO.statemachine.QRSAppStatemachine;
import com.qti.qrs.QRSCallback;
import com.qti.qrs.QRSReader;
import com.qti.qrs.QRSReport;
import com.qti.qrs.QRSReportList;
import com.qti.qrs.QRSTagData;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** The main screen's jobs, run through MainActivity as the program joins it. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenJobsTest {

    /**
     * UII that the field stub resolves to the "Whole Milk 1 L" product with a peak RSSI of -45.5.
     */
    private static final String MILK = "3034257BF7194E4000001A85";
    /**
     * UII listed by the scan whose look-up gives no product, so the product screen shows "EMPTY".
     */
    private static final String NO_PRODUCT = "E20047160000000000000123";

    /**
     * Activity built by start(); every helper reads its views, so start() must run before any of
     * them.
     */
    private MainActivity main;
    /**
     * The state machine singleton taken by start() after the activity is built; tests read its
     * licence and QRS state values from it.
     */
    private QRSAppStatemachine sm;

    /**
     * Runs before every test so that each start() begins from the singleton state that
     * TestSupport.resetSingletons leaves.
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
    }

    @After
    public void tearDown() {
        // The product test points qrs.field at a temporary copy of the field file; clearing it
        // here keeps later tests on the default field.
        System.clearProperty("qrs.field");
    }

    @Test
    public void licenceRefusedOffersInstallWhichIsRefusedAndKeepsActivateAndSettingsShut() {
        start();
        assertEquals("Install License", text(main, R.id.installRevokeLicenseButton));
        assertTrue(main.findViewById(R.id.installRevokeLicenseButton).isEnabled());
        assertFalse(main.findViewById(R.id.activateDeactivateButton).isEnabled());
        assertFalse(main.findViewById(R.id.StartStopScanButton).isEnabled());
        // Before the capabilities are fetched, the settings icon must start no activity.
        main.findViewById(R.id.settings).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());

        // Drops the refusal logged during start(), so refusalShown() below can only match a
        // refusal caused by this click.
        ShadowLog.clear();
        main.findViewById(R.id.installRevokeLicenseButton).performClick();
        TestSupport.waitFor("the refusal on the screen", 10000, this::refusalShown);
        // After the refused install, the licence state returns to 3 and the QRS state is 2, the
        // same values start() waits for.
        assertEquals(3, sm.getQRSLicenseState());
        assertEquals(2, sm.getQrsState());
        assertEquals("Install License", text(main, R.id.installRevokeLicenseButton));
        assertFalse(main.findViewById(R.id.activateDeactivateButton).isEnabled());
        main.findViewById(R.id.settings).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void activateInTheChosenModeAppliesTheConfigThenDeactivate() throws Exception {
        start();
        behindLicence();
        assertEquals("Revoke License", text(main, R.id.installRevokeLicenseButton));
        Spinner mode = main.findViewById(R.id.qrsModeSpinner);
        assertEquals("QRS_ONLY", mode.getSelectedItem());
        // Choosing item 0 writes the mode to Config asynchronously, so the test waits on Config
        // instead of asserting at once.
        mode.setSelection(0);
        TestSupport.waitFor("mode written", 10000, () -> Config.getConfigInstance().getQRSMode() == 0);
        assertEquals("QRS_WWAN", mode.getSelectedItem());

        activate();
        assertEquals(3, sm.getQrsState());
        assertTrue(sm.isConfigApplied());
        assertEquals("Deactivate", text(main, R.id.activateDeactivateButton));
        // Activation persists the applied config to ConfigCache.json in the app's files directory;
        // the file may appear after the UI updates, hence the wait.
        File cache = new File(RuntimeEnvironment.getApplication().getFilesDir(), "ConfigCache.json");
        TestSupport.waitFor("config cached", 10000, cache::exists);
        // The QRSMode under the "config" object must be the 0 chosen above, which proves the
        // chosen mode and not the default was applied.
        JSONObject config = new JSONObject(new String(Files.readAllBytes(cache.toPath()))).getJSONObject("config");
        assertEquals(0, config.getInt("QRSMode"));

        // Deactivating returns the QRS state to 2 and disables scanning again.
        main.findViewById(R.id.activateDeactivateButton).performClick();
        TestSupport.waitFor("deactivated", 10000, () -> text(main, R.id.activateDeactivateButton).equals("Activate"));
        assertEquals(2, sm.getQrsState());
        assertFalse(main.findViewById(R.id.StartStopScanButton).isEnabled());
    }

    @Test
    public void scanListsTheFieldTagsAndClearEmptiesTheList() throws Exception {
        start();
        behindLicence();
        activate();
        main.findViewById(R.id.StartStopScanButton).performClick();
        // The field gives four tags; rows() lays out the list on each poll until all four rows
        // exist.
        TestSupport.waitFor("four tags listed", 10000, () -> rows(main).size() == 4);
        assertEquals("Stop Scan", text(main, R.id.StartStopScanButton));
        assertEquals("4", text(main, R.id.uniqueTagsView));
        assertEquals("RSSI (dBm)", text(main, R.id.RSSITextView));
        Map<String, String[]> rows = rows(main);
        // Peak RSSI is not turned on in this test, so the RSSI column shows "N/A" and not a
        // number.
        assertEquals("N/A", rows.get(MILK)[0]);
        // The field also carries a 32-character UII, which must be listed like the 24-character
        // ones.
        assertTrue(rows.containsKey("ABCD0001ABCD0002ABCD0003ABCD0004"));
        int count = Integer.parseInt(rows.get(MILK)[1]);
        // Counts must rise above the first snapshot, which shows that repeated reads of a tag
        // update its row instead of adding a new one.
        TestSupport.waitFor("counts grow", 10000, () -> Integer.parseInt(rows(main).get(MILK)[1]) > count);

        main.findViewById(R.id.StartStopScanButton).performClick();
        TestSupport.waitFor("stopped", 10000, () -> text(main, R.id.StartStopScanButton).equals("Start Scan"));
        assertEquals(3, sm.getQrsState());
        assertEquals(4, rows(main).size());
        // A report the reader sends just after the stop still holds the ended scan's count.
        TestSupport.runFor(300);
        // The 300 ms run above lets any updates still queued from the stopped scan land before the
        // count is taken as final.
        String stoppedCount = rows(main).get(MILK)[1];
        lateReport(MILK);
        TestSupport.runFor(300);
        assertEquals(stoppedCount, rows(main).get(MILK)[1]);
        assertTrue(main.findViewById(R.id.clearTagButton).isEnabled());
        // Clear empties the list and the unique count and disables itself until tags come back.
        main.findViewById(R.id.clearTagButton).performClick();
        TestSupport.runFor(300);
        assertEquals(0, rows(main).size());
        assertEquals("0", text(main, R.id.uniqueTagsView));
        assertFalse(main.findViewById(R.id.clearTagButton).isEnabled());
    }

    @Test
    public void kpiScreenShowsReadTimeReadsRateAndUniqueCountDuringAndAfterItsScan() throws Exception {
        start();
        behindLicence();
        activate();
        main.findViewById(R.id.KPIButton).performClick();
        Intent toKpi = shadowOf(main).getNextStartedActivity();
        assertEquals(KPI_Screen.class.getName(), toKpi.getComponent().getClassName());
        KPI_Screen kpi = Robolectric.buildActivity(KPI_Screen.class, toKpi).setup().get();
        assertEquals("Start Scan", text(kpi, R.id.StartStopScanButtonKpi));
        assertTrue(kpi.findViewById(R.id.StartStopScanButtonKpi).isEnabled());

        kpi.findViewById(R.id.StartStopScanButtonKpi).performClick();
        // Waits until the read-time clock has moved past 00:00:00, so at least one second has
        // passed and the rate below has a non-zero divisor.
        TestSupport.waitFor("a second of reads", 10000, () -> !text(kpi, R.id.readTimeValue).startsWith("00:00:00"));
        assertEquals("Stop Scan", text(kpi, R.id.StartStopScanButtonKpi));
        assertEquals("4", text(kpi, R.id.uniqueCountValue));
        int reads = Integer.parseInt(text(kpi, R.id.totalReadsValue));
        // Takes the seconds field of "HH:MM:SS"; this is the whole elapsed time only while it
        // stays under a minute, which the 10-second wait ensures.
        int seconds = Integer.parseInt(text(kpi, R.id.readTimeValue).substring(6));
        assertTrue(reads >= 4);
        // The shown rate must equal reads per second, for example 12 reads over "00:00:03" gives
        // 4.00. The comma is swapped for a dot because the rate may be formatted with a locale
        // decimal comma.
        assertEquals((double) reads / seconds,
                Double.parseDouble(text(kpi, R.id.readRateValue).replace(',', '.')), 0.01);

        kpi.findViewById(R.id.StartStopScanButtonKpi).performClick();
        TestSupport.waitFor("stopped", 10000, () -> text(kpi, R.id.StartStopScanButtonKpi).equals("Start Scan"));
        // A last update may land just after the stop, so the total may still grow once; the second
        // run checks that the values then stay frozen.
        TestSupport.runFor(1200);
        String total = text(kpi, R.id.totalReadsValue);
        String time = text(kpi, R.id.readTimeValue);
        assertTrue(Integer.parseInt(total) >= reads);
        assertEquals("4", text(kpi, R.id.uniqueCountValue));
        TestSupport.runFor(1200);
        assertEquals(total, text(kpi, R.id.totalReadsValue));
        assertEquals(time, text(kpi, R.id.readTimeValue));
    }

    @Test
    public void capabilitiesArrivingWhileTheKpiScreenShowsAreNoScanStart() throws Exception {
        start();
        main.findViewById(R.id.KPIButton).performClick();
        KPI_Screen kpi = Robolectric.buildActivity(KPI_Screen.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The licence passes while the KPI screen is already showing, so the capabilities arrive
        // under that screen.
        TestSupport.passLicence(sm);
        TestSupport.waitFor("capabilities", 10000, () -> sm.getReaderCapFetched());
        TestSupport.runFor(300);
        assertEquals("Start Scan", text(kpi, R.id.StartStopScanButtonKpi));
        // Once the capabilities are fetched, the KPI button must still read Start Scan and the tag
        // cache's current operation must stay 0.
        assertEquals(0, TagCache.getTagCacheInstance().getCurrentOperation());
    }

    @Test
    public void tappingAListedTagShowsTheProductTheLookUpResolved() throws Exception {
        // Copies the field file with the first tag's productImage set to the local blank.png path.
        // qrs.field is then pointed at the copy so the image can be loaded from disk.
        File image = new File("src/main/res/drawable/blank.png").getAbsoluteFile();
        JSONObject field = new JSONObject(new String(Files.readAllBytes(new File("stubs/field.json").toPath())));
        field.getJSONArray("tags").getJSONObject(0).getJSONObject("product").put("productImage", image.getPath());
        File copy = File.createTempFile("field", ".json");
        copy.deleteOnExit();
        Files.write(copy.toPath(), field.toString().getBytes());
        System.setProperty("qrs.field", copy.getPath());
        start();
        behindLicence();
        activate();
        // The user turns on the product look-up and peak RSSI on the Set Report Param screen.
        SetReportParam_Screen report = Robolectric.buildActivity(SetReportParam_Screen.class).setup().get();
        ((CheckBox) report.findViewById(R.id.productResolverCheckBox)).setChecked(true);
        ((CheckBox) report.findViewById(R.id.peakRssiCheckBox)).setChecked(true);
        // Saving writes the product look-up and peak RSSI choices before the scan is started from
        // main.
        report.findViewById(R.id.saveReportParam).performClick();
        // The report screen was set up after main, so main is set back as UIHandler's current
        // activity before its buttons are used.
        UIHandler.getInstance().setCurrActivity(main);
        main.findViewById(R.id.StartStopScanButton).performClick();
        TestSupport.waitFor("four tags listed", 10000, () -> rows(main).size() == 4);
        // With peak RSSI on, the row shows the tag's RSSI value instead of "N/A".
        assertEquals("-45.5", rows(main).get(MILK)[0]);

        ProductInfo_Screen milk = openProduct(MILK);
        // Both the look-up flag and the title are checked, so the screen has handled the answer
        // and not merely been opened.
        TestSupport.waitFor("product resolved", 10000, () -> !sm.resolvingTagData
                && text(milk, R.id.toolbar_title).equals("Whole Milk 1 L"));
        assertEquals("Northfield Dairy", text(milk, R.id.companyName));
        assertEquals("1 L", text(milk, R.id.netContent));
        assertEquals("-45.5", text(milk, R.id.peakRSSI));
        // The progress view is hidden once the image load finishes; the drawable must then be a
        // loaded bitmap.
        TestSupport.waitFor("image shown", 10000, () -> milk.findViewById(R.id.progress).getVisibility() == View.GONE);
        assertTrue(((android.widget.ImageView) milk.findViewById(R.id.productImage)).getDrawable()
                instanceof android.graphics.drawable.BitmapDrawable);
        milk.findViewById(R.id.my_arrow).performClick();

        // A tag with no product must still end in a resolved cache entry, and the screen falls
        // back to "EMPTY" text and the blank drawable.
        ProductInfo_Screen unknown = openProduct(NO_PRODUCT);
        TestSupport.waitFor("look-up answered", 10000, () -> !sm.resolvingTagData && TagCache.getTagCacheInstance()
                .getTagCache().get(TestSupport.uii(NO_PRODUCT)).isResolved());
        assertEquals("EMPTY", text(unknown, R.id.toolbar_title));
        assertEquals("EMPTY", text(unknown, R.id.companyName));
        assertEquals("-61.25", text(unknown, R.id.peakRSSI));
        android.widget.ImageView none = unknown.findViewById(R.id.productImage);
        // The fallback image is the blank drawable set from its resource id, which Robolectric's
        // shadow records.
        assertEquals(R.drawable.blank, shadowOf(none.getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, unknown.findViewById(R.id.progress).getVisibility());
    }

    /**
     * Tapping a row and then clearing the list before the product screen is built must not make
     * that screen finish when the look-up answers. A later scan brings the tag back, and a fresh
     * look-up then fills the open screen.
     */
    @Test
    public void aProductScreenOpenedAsTheListIsClearedTakesTheLookUpsAnswerCalmlyThenShowsTheTagOnceItIsBack() throws Exception {
        start();
        behindLicence();
        activate();
        SetReportParam_Screen report = Robolectric.buildActivity(SetReportParam_Screen.class).setup().get();
        ((CheckBox) report.findViewById(R.id.productResolverCheckBox)).setChecked(true);
        report.findViewById(R.id.saveReportParam).performClick();
        UIHandler.getInstance().setCurrActivity(main);
        main.findViewById(R.id.StartStopScanButton).performClick();
        TestSupport.waitFor("four tags listed", 10000, () -> rows(main).size() == 4);
        main.findViewById(R.id.StartStopScanButton).performClick();
        TestSupport.waitFor("stopped", 10000, () -> sm.getQrsState() == 3);
        RecyclerView list = main.findViewById(R.id.recyclerTagReports);
        // Called only to measure and lay out the list so its child rows exist; the map it returns
        // is not needed here.
        rows(main);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (MILK.equals(((TextView) list.getChildAt(i).findViewById(R.id.uii)).getText().toString())) {
                list.getChildAt(i).performClick();
            }
        }
        // Clear is tapped before the product screen shows.
        main.findViewById(R.id.clearTagButton).performClick();
        // Built from the intent started by the row click, after Clear has already emptied the
        // list.
        ProductInfo_Screen milk = Robolectric.buildActivity(ProductInfo_Screen.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        TestSupport.waitFor("look-up answered", 10000, () -> !sm.resolvingTagData);
        // Gives any finish posted by the look-up answer time to run before isFinishing is checked.
        TestSupport.runFor(200);
        assertFalse(milk.isFinishing());
        // The next scan brings the tag back, and its look-up answer reaches the open screen.
        main.findViewById(R.id.StartStopScanButton).performClick();
        TestSupport.waitFor("tag back", 10000, () -> TagCache.getTagCacheInstance().getTagCache().containsKey(TestSupport.uii(MILK)));
        main.findViewById(R.id.StartStopScanButton).performClick();
        TestSupport.waitFor("stopped again", 10000, () -> sm.getQrsState() == 3);
        // A tag data object carrying only the UII is enough to start a new look-up for the tag
        // that the second scan brought back.
        QRSTagData tagData = new QRSTagData();
        tagData.setUii(MILK);
        sm.QRSResolveTagData(tagData);
        TestSupport.waitFor("product shown", 10000, () -> !sm.resolvingTagData
                && text(milk, R.id.toolbar_title).equals("Whole Milk 1 L"));
    }

    /**
     * After behindLicence() the capabilities are on screen, so the settings icon now starts
     * Settings_Screen.
     */
    @Test
    public void settingsIconOpensSettingsOnceTheCapabilitiesAreFetched() throws Exception {
        start();
        behindLicence();
        main.findViewById(R.id.settings).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings_Screen.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void backAsksBeforeClosingTheApp() {
        start();
        main.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Are you sure you want to close the app?",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Negative closes the dialog and leaves the activity running; a second back press and
        // positive then finish it.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.runFor(100);
        assertFalse(dialog.isShowing());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.runFor(100);
        assertTrue(main.isFinishing());
    }

    private void start() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        sm = QRSAppStatemachine.getSMInstance();
        // All three conditions must hold: the state machine's licence state, MainActivity's own
        // log of it, and the button text, so the screen has handled the refusal and not just the
        // state machine.
        TestSupport.waitFor("licence refused", 10000, () -> sm.getQRSLicenseState() == 3 && refusalShown()
                && text(main, R.id.installRevokeLicenseButton).equals("Install License"));
    }

    /**
     * Looks for this exact MainActivity log line in Robolectric's captured log; the clear in the
     * first test relies on the line being logged again after that.
     */
    private boolean refusalShown() {
        return ShadowLog.getLogsForTag("MainActivity").stream()
                .anyMatch(log -> log.msg.equals("onLicenseStateChanged: licenseState: 3"));
    }

    private void behindLicence() throws Exception {
        TestSupport.passLicence(sm);
        // Reads main's enableSettings field directly and waits for it to turn true before checking
        // the Activate button.
        TestSupport.waitFor("capabilities on the screen", 10000, () -> main.enableSettings);
        assertTrue(main.findViewById(R.id.activateDeactivateButton).isEnabled());
    }

    private void activate() {
        TestSupport.activate(main);
    }

    /** The reader reports a tag's last report once more, through the callback the app registered. */
    private void lateReport(String uii) throws Exception {
        // The last report kept in the cache entry for this UII is sent again unchanged.
        QRSReport last = TagCache.getTagCacheInstance().getTagCache().get(TestSupport.uii(uii)).getQrsReport();
        // The state machine's private mReader and the reader's private callback are reached by
        // reflection. Renaming either field makes getDeclaredField throw NoSuchFieldException.
        Field reader = QRSAppStatemachine.class.getDeclaredField("mReader");
        reader.setAccessible(true);
        Field callback = QRSReader.class.getDeclaredField("callback");
        callback.setAccessible(true);
        ((QRSCallback) callback.get(reader.get(sm))).onTagReport(
                Collections.singletonList(new QRSReportList(Collections.singletonList(last))));
    }

    private ProductInfo_Screen openProduct(String uii) {
        RecyclerView list = main.findViewById(R.id.recyclerTagReports);
        // Lays the list out so the rows can be searched; only rows that fit the measured area
        // exist as children.
        rows(main);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (uii.equals(((TextView) row.findViewById(R.id.uii)).getText().toString())) {
                row.performClick();
                Intent next = shadowOf(main).getNextStartedActivity();
                assertEquals(ProductInfo_Screen.class.getName(), next.getComponent().getClassName());
                return Robolectric.buildActivity(ProductInfo_Screen.class, next).setup().get();
            }
        }
        // The UII is not among the laid-out rows, so the test fails with this message.
        throw new AssertionError(uii + " not listed");
    }

    /** The listed tags, by UII: RSSI and count as the rows show them. */
    private static Map<String, String[]> rows(MainActivity activity) {
        // Robolectric does not lay out the RecyclerView on its own, so the list is measured and
        // laid out at an exact 1080 by 1920 before its children are read.
        RecyclerView list = activity.findViewById(R.id.recyclerTagReports);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        Map<String, String[]> rows = new LinkedHashMap<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            // Each row maps its UII to its RSSI and count texts; the LinkedHashMap keeps the
            // screen order, and a repeated UII would keep only the later row.
            rows.put(text(row, R.id.uii), new String[]{text(row, R.id.rssi), text(row, R.id.productCount)});
        }
        return rows;
    }

    /**
     * Accepts either a View or an Activity as the parent; anything else, or a view that is not a
     * TextView, makes a cast fail.
     */
    private static String text(Object parent, int id) {
        View view = parent instanceof View ? ((View) parent).findViewById(id)
                : ((android.app.Activity) parent).findViewById(id);
        // Removes line breaks, collapses runs of spaces and trims, so "Stop  Scan " compares equal
        // to "Stop Scan".
        return ((TextView) view).getText().toString().replace("\n", "").replaceAll(" +", " ").trim();
    }
}
