/*
 * Exercises the settings sub-screens that talk to the reader: search, fetch RSSI, tag storage,
 * fetching and purging stored tags, and override presets. It also covers the standalone
 * Inventory_Screen and the app's notification wrapper. Each test launches MainActivity behind a
 * licence it then passes, activates the reader, and reaches a screen by clicking through from the
 * settings icon. open() pauses the current screen and builds the next one from the intent that was
 * actually started. Results are read from the UI (list rows, toasts, button text) and
 * cross-checked against the shared TagCache, Config and state machine. Those are reset before each
 * test, and the main controller is kept in a field so tests can resume it between screens.
 */
package com.DRASANO.app_layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.DRASANO.Configs.Config;
import com.DRASANO.TagCache.TagCache;
import com.DRASANO.TestSupport;
import com.DRASANO.statemachine.QRSAppStatemachine;
import com.qti.qrs.QRSAntennaID;
import com.qti.qrs.QRSStartStopTriggers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

/**
 * Search, RSSI, tag storage, stored tags, presets, the inventory screen and the notification,
 * each run through the screens as a user reaches them, against the reader stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchRssiStoredTagsScreensTest {

    /**
     * UII of a tag expected among the four listed; tests look up its row by this key.
     */
    private static final String TAG1 = "3034257BF7194E4000001A85";

    /**
     * Set by startBehindLicence. open() pauses it whenever a screen is opened from it, so tests
     * resume it before clicking on the main screen again.
     */
    private ActivityController<MainActivity> main;
    private QRSAppStatemachine sm;

    @Before
    public void setUp() throws Exception {
        // The Config, TagCache and state machine instances are shared, so each test starts from
        // fresh ones.
        TestSupport.resetSingletons();
    }

    @Test
    public void searchListsTagsWithRssiAndClearResultsEmptiesTheList() throws Exception {
        activate();
        // settings() opens the hub from the main icon, and open() then presses the search button
        // and builds Search_Screen from its intent.
        ActivityController<Search_Screen> search = open(settings(), R.id.searchButton, Search_Screen.class);
        ((Spinner) search.get().findViewById(R.id.antennaID)).setSelection(1);
        search.get().findViewById(R.id.startSearchButton).performClick();
        ListView list = search.get().findViewById(R.id.listviewSearchTagReports);
        // Rows are rebuilt from the adapter on every poll, because the list fills in as reports
        // arrive.
        TestSupport.waitFor("four tags listed", 10000, () -> rows(list).size() == 4);
        // The row string from rows() joins the dBm text, the percentage text and the progress bar
        // value with '|'.
        assertEquals("-45.50 dBm|64 %|64", rows(list).get(TAG1));

        search.get().findViewById(R.id.stopSearchButton).performClick();
        Button start = search.get().findViewById(R.id.startSearchButton);
        // The start button being enabled again, together with state 3, shows the stop has been
        // handled; Clear Results is only checked after that.
        TestSupport.waitFor("search stopped", 10000, () -> sm.getQrsState() == 3 && start.isEnabled());
        Button clear = search.get().findViewById(R.id.clearResultsButton);
        assertTrue(clear.isEnabled());
        // Clearing must empty both the visible list and the shared TagCache, and must disable the
        // button afterwards.
        clear.performClick();
        assertEquals(0, rows(list).size());
        assertTrue(TagCache.getTagCacheInstance().isTagCacheEmpty());
        assertFalse(clear.isEnabled());
    }

    @Test
    public void fetchRssiWaitsForPeakRssiInTheSavedConfigThenListsTagsUntilTheReaderStops() throws Exception {
        activate();
        ActivityController<FetchRSSI_Screen> rssi = open(settings(), R.id.fetchRSSIButton, FetchRSSI_Screen.class);
        Button fetch = rssi.get().findViewById(R.id.fetchRSSIfetchButton);
        // Peak RSSI is still off in the saved config, so the fetch is refused with this toast.
        fetch.performClick();
        assertEquals("Please enable peak RSSI in ReportParams and save Config", ShadowToast.getTextOfLatestToast());
        // Waits 300 ms so that any scan the refused click might have started would show; the state
        // must still be 3.
        TestSupport.runFor(300);
        assertEquals(3, sm.getQrsState());

        // The user turns peak RSSI on in the report parameters and applies the config.
        rssi.pause();
        // Settings_Screen is built directly because main was paused when the first settings() call
        // opened the hub. The chain then follows the buttons a user presses: Config, Set Config,
        // report params.
        ActivityController<SetConfig_Screen> setConfig = open(open(Robolectric.buildActivity(Settings_Screen.class)
                .setup(), R.id.configButton, Config_Screen.class), R.id.setConfigButton, SetConfig_Screen.class);
        ActivityController<SetReportParam_Screen> report = open(setConfig, R.id.setReportParamButton, SetReportParam_Screen.class);
        ((CheckBox) report.get().findViewById(R.id.peakRssiCheckBox)).setChecked(true);
        // Saving report params returns to SetConfig_Screen. Its Apply Config opens Config_Screen,
        // which shows the reader's answer as a toast.
        setConfig = open(report, R.id.saveReportParam, SetConfig_Screen.class);
        ActivityController<Config_Screen> config = open(setConfig, R.id.applyConfigButton, Config_Screen.class);
        TestSupport.waitFor("config applied", 10000, () -> "CONFIG APPLIED".equals(ShadowToast.getTextOfLatestToast()));
        // Config_Screen is paused and main resumed so that settings() clicks on a resumed
        // MainActivity.
        config.pause();
        main.resume();

        // A new FetchRSSI_Screen is opened so it works from the config that has now been applied.
        rssi = open(settings(), R.id.fetchRSSIButton, FetchRSSI_Screen.class);
        ((Spinner) rssi.get().findViewById(R.id.antennaID)).setSelection(1);
        Button fetchAgain = rssi.get().findViewById(R.id.fetchRSSIfetchButton);
        fetchAgain.performClick();
        ListView list = rssi.get().findViewById(R.id.listviewFetchRSSITagReports);
        TestSupport.waitFor("four tags listed with RSSI", 10000, () -> {
            Map<String, String> rows = rows(list);
            return rows.size() == 4 && "-45.50 dBm|64 %|64".equals(rows.get(TAG1));
        });
        // tagsView shows the number of tags listed: four here.
        assertEquals("4", ((TextView) rssi.get().findViewById(R.id.tagsView)).getText().toString());
        // No stop is clicked. The button re-enables by itself when the reader stops, and the four
        // rows stay afterwards.
        TestSupport.waitFor("fetch stopped by the reader", 10000, fetchAgain::isEnabled);
        assertEquals(3, sm.getQrsState());
        assertEquals(4, rows(list).size());
    }

    @Test
    public void tagStorageIsSetOnTheReaderAndShownAndABadNumberGetsTheScreensMessage() throws Exception {
        activate();
        ActivityController<SetTagStorageSettings_Screen> storage =
                open(settings(), R.id.setTagStorageButton, SetTagStorageSettings_Screen.class);
        // NOT_SET is shown while no storage value has been set.
        assertEquals("NOT_SET", text(storage.get(), R.id.viewMaxStorage));
        ((EditText) storage.get().findViewById(R.id.setStorageEditView)).setText("3000000000");
        // 3000000000 is above the int maximum of 2147483647. The screen answers with its message
        // and starts nothing.
        storage.get().findViewById(R.id.saveButton).performClick();
        assertEquals("Entered storage value is too large", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(storage.get()).getNextStartedActivity());

        ((EditText) storage.get().findViewById(R.id.setStorageEditView)).setText("2");
        // A valid value returns to Settings at once while the request continues. That is why the
        // toast reads REQUEST_PROCESSING and Config is polled until it holds 2.
        ActivityController<Settings_Screen> settings = open(storage, R.id.saveButton, Settings_Screen.class);
        assertEquals("REQUEST_PROCESSING", ShadowToast.getTextOfLatestToast());
        TestSupport.waitFor("the reader's answer", 10000, () -> Config.getConfigInstance().getMaxTagStored() == 2);
        // Reopening the screen reads the stored value back into viewMaxStorage.
        storage = open(settings, R.id.setTagStorageButton, SetTagStorageSettings_Screen.class);
        assertEquals("2", text(storage.get(), R.id.viewMaxStorage));
    }

    @Test
    public void fetchTagsBringsTheStoredTagsAsTagReportsAndAFailureReachesTheScreen() throws Exception {
        activate();
        ActivityController<FetchTags_Screen> fetch = open(settings(), R.id.fetchTagsButton, FetchTags_Screen.class);
        ((EditText) fetch.get().findViewById(R.id.tagFetchEditView)).setText("2");
        // Before any scan there are no stored tags, so the fetch fails with this toast.
        fetch.get().findViewById(R.id.fetchTagsButton).performClick();
        TestSupport.waitFor("failure shown", 10000, () -> "No Tags to Fetch".equals(ShadowToast.getTextOfLatestToast()));
        fetch.pause();

        // A scan stores the field's tags on the reader; the main list is then cleared.
        main.resume();
        // scanOnMain reads the four tags and stops; clearing then empties TagCache so that only
        // fetched tags are counted.
        scanOnMain();
        main.get().findViewById(R.id.clearTagButton).performClick();
        assertTrue(TagCache.getTagCacheInstance().isTagCacheEmpty());

        fetch = open(settings(), R.id.fetchTagsButton, FetchTags_Screen.class);
        ((EditText) fetch.get().findViewById(R.id.tagFetchEditView)).setText("2");
        // A successful request returns to Settings right away; the tags arrive later in TagCache.
        open(fetch, R.id.fetchTagsButton, Settings_Screen.class).pause();
        assertEquals("REQUEST_PROCESSING", ShadowToast.getTextOfLatestToast());
        // Two tags, because 2 was entered in the fetch field.
        TestSupport.waitFor("two fetched tags", 10000, () -> TagCache.getTagCacheInstance().getTagCache().size() == 2);
        main.resume();
        // Once resumed, MainActivity's unique tag count picks up the fetched tags.
        TestSupport.waitFor("main list", 10000, () -> "2".equals(text(main.get(), R.id.uniqueTagsView)));
    }

    @Test
    public void purgeTagsEmptiesTheReadersStorage() throws Exception {
        startBehindLicence();
        // A periodic scan: the reader reads (and stores) tags in the first 3 s of every 10 min.
        QRSStartStopTriggers triggers = Config.getConfigInstance().getTriggerParam();
        triggers.setStartTriggerType(1);
        triggers.setOffset(0L);
        triggers.setPeriod(600000L);
        triggers.setDuration(3000L);
        clickActivate();
        // Starts the periodic scan set up above. The wait allows 10000 ms for the first window's
        // four tags.
        main.get().findViewById(R.id.StartStopScanButton).performClick();
        TestSupport.waitFor("tags read", 10000, () -> TagCache.getTagCacheInstance().getTagCache().size() == 4);
        // The first round came at least 250 ms after the window opened, so it has closed by now.
        TestSupport.runFor(3500);

        ActivityController<Settings_Screen> settings = settings();
        // The reader stays at state 4 between windows, and purge is pressed while it is.
        assertEquals(4, sm.getQrsState());
        settings.get().findViewById(R.id.purgeTagsButton).performClick();
        // Gives the purge 300 ms to complete before the fetch is tried.
        TestSupport.runFor(300);
        ActivityController<FetchTags_Screen> fetch = open(settings, R.id.fetchTagsButton, FetchTags_Screen.class);
        fetch.get().findViewById(R.id.fetchTagsButton).performClick();
        // After the purge nothing is stored, which gives the same toast as before any scan.
        TestSupport.waitFor("nothing to fetch", 10000, () -> "No Tags to Fetch".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void overridePresetsReadsChangesAndSavesTheChargingPreset() throws Exception {
        startBehindLicence();
        ActivityController<OverridePresets_Screen> presets =
                open(settings(), R.id.overridePresetsButton, OverridePresets_Screen.class);
        CheckBox box = presets.get().findViewById(R.id.disableDeactivationOnChargingCheckbox);
        // The screen reads the presets when it opens; 300 ms lets that answer arrive before the
        // box is checked as still unchecked.
        TestSupport.runFor(300);
        assertFalse(box.isChecked());

        box.setChecked(true);
        presets.get().findViewById(R.id.savePresetsButton).performClick();
        TestSupport.waitFor("saved", 10000, () -> "Presets Overriden".equals(ShadowToast.getTextOfLatestToast()));
        presets.pause();
        // A new screen instance reads the presets again, so the check mark can only come from the
        // saved presets, not from the old view.
        presets = Robolectric.buildActivity(OverridePresets_Screen.class).setup();
        CheckBox reread = presets.get().findViewById(R.id.disableDeactivationOnChargingCheckbox);
        TestSupport.waitFor("presets read back", 10000, reread::isChecked);
    }

    @Test
    public void inventoryScreenScansListsAndClears() throws Exception {
        // No screen opens it; it is exported, so a shell can.
        assertTrue(RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(
                new ComponentName(RuntimeEnvironment.getApplication(), Inventory_Screen.class), 0).exported);
        // Main is paused so that Inventory_Screen is the resumed screen, as when it is started
        // from a shell.
        activate();
        main.pause();
        ActivityController<Inventory_Screen> inventory = Robolectric.buildActivity(Inventory_Screen.class).setup();
        Button scan = inventory.get().findViewById(R.id.StartStopScanButton);
        scan.performClick();
        ListView list = inventory.get().findViewById(R.id.listviewTagReports);
        // The adapter may still be null before the first report, so it is checked before its
        // count.
        TestSupport.waitFor("four tags listed", 10000, () -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
        // The button text switches between Start Scan and Stop Scan as the scan starts and stops.
        assertEquals("Stop Scan", scan.getText().toString());
        scan.performClick();
        TestSupport.waitFor("scan stopped", 10000,
                () -> "Start Scan".equals(scan.getText().toString()) && sm.getQrsState() == 3);
        // Clear must empty both the list adapter and the shared TagCache.
        inventory.get().findViewById(R.id.clearTagButton).performClick();
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(TagCache.getTagCacheInstance().isTagCacheEmpty());
    }

    @Test
    public void inventoryScreenOpenedBeforeActivationTakesTheCapabilitiesForNoScanStartThenFollowsAScan() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        sm = QRSAppStatemachine.getSMInstance();
        TestSupport.waitFor("licence refused", 10000, () -> sm.getQRSLicenseState() == 3);
        // Inventory_Screen is built while the licence is still refused, before any capabilities
        // have arrived.
        Inventory_Screen inventory = Robolectric.buildActivity(Inventory_Screen.class).setup().get();
        TestSupport.passLicence(sm);
        TestSupport.waitFor("capabilities", 10000, () -> sm.getReaderCapFetched());
        TestSupport.runFor(300);
        // After the capabilities arrive the screen must still offer Start Scan: the capability
        // update is not treated as a scan start.
        assertEquals("Start Scan", text(inventory, R.id.StartStopScanButton));
        // The reader is activated and scans while the screen, opened at state 2, stays current.
        sm.QRSActivate(Config.getConfigInstance().getQRSMode());
        TestSupport.waitFor("activated", 10000, () -> sm.getQrsState() == 3);
        sm.QRSStartScan(new QRSAntennaID(0));
        TestSupport.waitFor("scan start shown", 10000,
                () -> "Stop Scan".equals(text(inventory, R.id.StartStopScanButton)) && sm.getQrsState() == 4);
        sm.QRSStopScan(new QRSAntennaID(0));
        TestSupport.waitFor("scan stop shown", 10000, () -> "Start Scan".equals(text(inventory, R.id.StartStopScanButton)));
    }

    @Test
    public void notificationManagerPostsAndCancelsTheOngoingNotification() {
        // Fully qualified because the app's class has the same simple name as
        // android.app.NotificationManager, which is imported here.
        com.DRASANO.NotificationManager.NotificationManager notifications =
                com.DRASANO.NotificationManager.NotificationManager.getInstance();
        // The icon and the compat manager are set before showNotification; the posted notification
        // is then checked for that icon.
        notifications.setResourceId(R.drawable.blank);
        notifications.createNotificationManagerCompat(RuntimeEnvironment.getApplication());
        notifications.showNotification();
        NotificationManager system = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(system).getAllNotifications().size());
        // The app posts its notification under id 1.
        Notification posted = shadowOf(system).getNotification(1);
        assertEquals(R.drawable.blank, posted.getSmallIcon().getResId());
        // The ongoing flag must be set on the posted notification.
        assertTrue((posted.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // Cancelling must remove the notification, leaving none posted.
        notifications.cancelNotification();
        assertEquals(0, shadowOf(system).getAllNotifications().size());
    }

    /** MainActivity started, the licence refused, then passed in the test, and the capabilities in. */
    private void startBehindLicence() throws Exception {
        // Both fields must be set before any helper that clicks on main or polls sm.
        main = TestSupport.launchBehindLicence();
        sm = QRSAppStatemachine.getSMInstance();
    }

    /**
     * The licence is passed first, then activate is clicked, leaving the reader at state 3 as the
     * callers expect.
     */
    private void activate() throws Exception {
        startBehindLicence();
        clickActivate();
    }

    private void clickActivate() {
        TestSupport.activate(main.get());
    }

    /**
     * Starts a scan, waits for all four tags, then stops it and waits for state 3, leaving the
     * reader activated and idle.
     */
    private void scanOnMain() {
        Button scan = main.get().findViewById(R.id.StartStopScanButton);
        scan.performClick();
        TestSupport.waitFor("four tags", 10000, () -> TagCache.getTagCacheInstance().getTagCache().size() == 4);
        scan.performClick();
        TestSupport.waitFor("scan stopped", 10000, () -> sm.getQrsState() == 3);
    }

    /** The settings icon on the main screen. */
    private ActivityController<Settings_Screen> settings() {
        // open() pauses main here, so later clicks on main need main.resume() first.
        return open(main, R.id.settings, Settings_Screen.class);
    }

    /** Clicks a view of the shown screen, pauses it and starts the screen it asked for. */
    private <T extends Activity> ActivityController<T> open(ActivityController<? extends Activity> from, int id,
                                                            Class<T> type) {
        // Pausing the caller before building the next screen follows Android's order of pausing
        // the old screen before the new one resumes.
        from.get().findViewById(id).performClick();
        from.pause();
        Intent next = shadowOf(from.get()).getNextStartedActivity();
        // Fails at once if the click started a different screen than expected.
        assertEquals(type.getName(), next.getComponent().getClassName());
        // The new screen is built from the intent it was actually started with, so its extras are
        // kept.
        return Robolectric.buildActivity(type, next).setup();
    }

    /** The rows of an RSSI list: UII to "dBm|percentage|bar". */
    private static Map<String, String> rows(ListView list) {
        Map<String, String> rows = new HashMap<>();
        // With a null adapter the loop does not run and an empty map is returned.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter inflate a fresh row each time, so every row is
            // read in full.
            View row = list.getAdapter().getView(i, null, list);
            rows.put(text(row, R.id.uii), text(row, R.id.rssiDbm) + "|" + text(row, R.id.rssiPercentage) + "|"
                    + ((ProgressBar) row.findViewById(R.id.rssiProgressBar)).getProgress());
        }
        return rows;
    }

    private static String text(Object parent, int id) {
        // Accepts either a row View or an Activity; the id must name a TextView inside it.
        View view = parent instanceof View ? ((View) parent).findViewById(id) : ((Activity) parent).findViewById(id);
        return ((TextView) view).getText().toString();
    }
}
