/*
 * Tests the settings hub and the reader configuration screens end to end. Each screen is opened
 * from the one a user would come from, fields are typed and spinners set. Results are checked in
 * the Config singleton, in ConfigCache.json under the app's files dir, and in later scans. Shared
 * helpers keep navigation uniform: click presses a button and open builds whatever activity was
 * last started from its own intent. shown idles the main looper so spinner listeners run, and
 * apply presses Apply Config and waits for the toast. The cache file is deleted before each test
 * but kept across restart(), so loading on start can be checked; validation messages,
 * damaged-cache fallbacks and the four post filter screens follow.
 */
package com.DRASANO.app_layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.DRASANO.Configs.Config;
import com.DRASANO.TagCache.TagCache;
import com.DRASANO.TestSupport;
import com.DRASANO.statemachine.QRSAppStatemachine;
import com.qti.qrs.QRSMemoryBank;
import com.qti.qrs.QRSPostFilter;
import com.qti.qrs.QRSRegionDomainBasedCapability;
import com.qti.qrs.QRSReport;
import com.qti.qrs.QRSSetReaderConfig;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Issue 4: the settings hub and the reader configuration screens, run as a user runs them, behind
 * the licence (set valid by reflection), against the reader stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndReaderConfigTest {

    /**
     * Kept so that activate() and startScan() can resume MainActivity after other screens have
     * paused it.
     */
    private ActivityController<MainActivity> mainController;
    private MainActivity main;
    private QRSAppStatemachine sm;
    /**
     * The cache file is read by cacheJson and overwritten by write.
     */
    private File cacheFile;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        cacheFile = new File(RuntimeEnvironment.getApplication().getFilesDir(), "ConfigCache.json");
        // Deleted so that every test starts without a saved config; a missing file just makes
        // delete return false.
        cacheFile.delete();
    }

    // ---- jobs ----

    @Test
    public void settingsOpensEachScreenItsButtonsNameAndPurgesInPlace() throws Exception {
        start();
        // Presets and Config can be reached before activation; the remaining buttons are checked
        // only after activating.
        assertEquals(OverridePresets_Screen.class, target(settings(), R.id.overridePresetsButton));
        assertEquals(Config_Screen.class, target(settings(), R.id.configButton));
        activate();
        assertEquals(Access_Screen.class, target(settings(), R.id.accessButton));
        assertEquals(Search_Screen.class, target(settings(), R.id.searchButton));
        assertEquals(FetchRSSI_Screen.class, target(settings(), R.id.fetchRSSIButton));
        assertEquals(SetTagStorageSettings_Screen.class, target(settings(), R.id.setTagStorageButton));
        assertEquals(FetchTags_Screen.class, target(settings(), R.id.fetchTagsButton));

        // Purge is pressed during a scan. It stays on the hub, showing REQUEST_PROCESSING without
        // starting another screen or finishing.
        startScan();
        Activity hub = settings();
        assertTrue(hub.findViewById(R.id.purgeTagsButton).isEnabled());
        hub.findViewById(R.id.purgeTagsButton).performClick();
        assertEquals("REQUEST_PROCESSING", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(hub).getNextStartedActivity());
        assertFalse(hub.isFinishing());
        stopScan();
    }

    @Test
    public void configScreensRestoredBeforeTheReaderStartsIgnoreSave() {
        // As Android restores the top screen in a new process: no main screen, so the reader is not started.
        Activity filter = screen(Filter_Screen.class);
        filter.findViewById(R.id.saveButton).performClick();
        Activity report = screen(SetReportParam_Screen.class);
        report.findViewById(R.id.saveReportParam).performClick();
        Activity trigger = screen(SetTriggerParam_Screen.class);
        trigger.findViewById(R.id.saveTriggerButton).performClick();
        // State 0 shows the state machine was never started, since MainActivity never ran.
        assertEquals(0, QRSAppStatemachine.getSMInstance().getQrsState());
        // Each refused save must leave its screen in place without starting another screen.
        for (Activity restored : Arrays.asList(filter, report, trigger)) {
            assertNull(shadowOf(restored).getNextStartedActivity());
            assertFalse(restored.isFinishing());
        }
    }

    @Test
    public void configScreenShowsCapabilitiesFetchesAndSavesAllConfig() throws Exception {
        start();
        Activity config = screen(Config_Screen.class);
        config.findViewById(R.id.getConfigButton).performClick();
        // Before activation, Get Config shows no toast at all, and Save All Config answers Reader
        // Uninitialized.
        assertNull(ShadowToast.getTextOfLatestToast());
        config.findViewById(R.id.saveAllConfig).performClick();
        assertEquals("Reader Uninitialized", ShadowToast.getTextOfLatestToast());
        activate();

        // Opens Config_Screen from the hub, then checks that its Set Config button starts
        // SetConfig_Screen.
        assertEquals(SetConfig_Screen.class, target(click(settings(), R.id.configButton), R.id.setConfigButton));
        Activity cap = click(click(settings(), R.id.configButton), R.id.readerCapButton);
        // The capability screen lists the reader's power steps and regions as "index:name"
        // entries.
        assertEquals(Arrays.asList("1000", "2000", "3000"), items(cap, R.id.txPwrSpinner));
        assertEquals(Arrays.asList("0:FCC_15_247", "1:CANADA_ISED_RSS_247"), items(cap, R.id.regionDomainSpinner));
        assertEquals("TRUE", text(cap, R.id.hopValTextView));
        assertEquals(Arrays.asList(" 902750, 915250, 927250, ", " 903250, 914750, 926750, "),
                items(cap, R.id.freqTblSpinner));
        assertEquals("3000", text(cap, R.id.maxTxmitPwrValView));
        assertEquals("DR_64_3", text(cap, R.id.drValView));
        assertEquals("M_2", text(cap, R.id.MvalView));
        ((Spinner) cap.findViewById(R.id.regionDomainSpinner)).setSelection(1);
        // Selecting region 1 updates the dependent fields asynchronously, so the hop value is
        // polled until it flips to FALSE. The table and power below then come from region 1's
        // entry.
        TestSupport.waitFor("region 1 shown", 5000, () -> text(cap, R.id.hopValTextView).equals("FALSE"));
        assertEquals(Arrays.asList(" 902750, 910250, 917750, 925250, "), items(cap, R.id.freqTblSpinner));
        assertEquals("2000", text(cap, R.id.maxTxmitPwrValView));
        assertEquals("3", text(cap, R.id.phyModeTblMaskValView));
        ((Spinner) cap.findViewById(R.id.phyModeTableSpinner)).setSelection(1);
        // Phy mode 1 shows DR_8 and M_8 and offers two tari values.
        TestSupport.waitFor("phy mode 1 shown", 5000, () -> text(cap, R.id.drValView).equals("DR_8"));
        assertEquals("M_8", text(cap, R.id.MvalView));
        assertEquals(Arrays.asList("6250", "25000"), items(cap, R.id.tariValSpinner));

        Activity config2 = click(settings(), R.id.configButton);
        // Toasts are reset so that showedToast only matches answers to the clicks below.
        ShadowToast.reset();
        config2.findViewById(R.id.getConfigButton).performClick();
        TestSupport.waitFor("config fetched", 5000, () -> ShadowToast.showedToast("CONFIGS FETCHED"));
        config2.findViewById(R.id.saveAllConfig).performClick();
        TestSupport.waitFor("config applied", 5000, () -> ShadowToast.showedToast("CONFIG APPLIED"));
        // Once applied, Config_Screen starts MainActivity and finishes itself.
        Intent back = shadowOf(config2).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(config2.isFinishing());
    }

    @Test
    public void rfConfigIsSavedAppliedWrittenAndLoadedOnTheNextStart() throws Exception {
        activate();
        Activity rf = click(screen(SetConfig_Screen.class), R.id.setRFConfigButton);
        ((Spinner) rf.findViewById(R.id.mccSpinner)).setSelection(2);
        ((Spinner) rf.findViewById(R.id.regDomainTableIndexSpinner)).setSelection(1);
        // Region 1 has no hopping. The wait lets the region's update finish before the next
        // spinners are set.
        TestSupport.waitFor("fixed channels offered", 5000, () -> text(rf, R.id.hopValTextView).equals("FALSE"));
        ((Spinner) rf.findViewById(R.id.antennaIDSpinner)).setSelection(1);
        ((Spinner) rf.findViewById(R.id.txPowerTableSpinner)).setSelection(1);
        ((Spinner) rf.findViewById(R.id.phyModeIndexSpinner)).setSelection(1);
        // Phy mode 1 offers two tari values; index 0 is the 6250 seen in the saved result.
        TestSupport.waitFor("phy mode 1 tari", 5000, () -> items(rf, R.id.tariSpinner).size() == 2);
        ((Spinner) rf.findViewById(R.id.tariSpinner)).setSelection(0);
        AlertDialog dialog = openChannels(rf);
        ListView list = dialog.getListView();
        // Clicking row 0 turns "Select All" off. Rows 1 and 3 are then the first and third
        // channels, saved as indexes [0, 2].
        shadowOf(list).performItemClick(0);  // "Select All" off
        shadowOf(list).performItemClick(1);  // 902750
        shadowOf(list).performItemClick(3);  // 917750
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the positive button's handler before Save reads the chosen channels.
        shadowOf(Looper.getMainLooper()).idle();
        rf.findViewById(R.id.saveButton).performClick();
        // peek leaves the started intent in place for open() to use.
        TestSupport.waitFor("back to set config", 5000, () -> shadowOf(rf).peekNextStartedActivity() != null);
        QRSSetReaderConfig saved = Config.getConfigInstance().getRfConfig();
        // mcc spinner index 2 gives 302, and tx table index 1 gives 2000.
        assertEquals("mcc 302 region 1 antenna 1 tx 2000 hop 0 channels [0, 2] phy 1 tari 6250", describe(saved));

        // apply writes ConfigCache.json; its RF section must match the saved values.
        apply(open(rf));
        JSONObject written = cacheJson().getJSONObject("config").getJSONObject("RFConfig");
        assertEquals(302, written.getInt("mcc"));
        assertEquals("[0,2]", written.getJSONArray("channelIndex").toString());
        assertEquals(6250, written.getInt("tari"));

        // restart keeps the file, so Config loads the same RF config.
        restart();
        assertEquals(describe(saved), describe(Config.getConfigInstance().getRfConfig()));
        Activity shown = screen(SetRFConfig_Screen.class);
        // Positions are checked only once the tari list has been rebuilt, so the restore has run.
        TestSupport.waitFor("restored tari", 5000, () -> items(shown, R.id.tariSpinner).size() == 2);
        assertEquals(1, ((Spinner) shown.findViewById(R.id.regDomainTableIndexSpinner)).getSelectedItemPosition());
        assertEquals(1, ((Spinner) shown.findViewById(R.id.txPowerTableSpinner)).getSelectedItemPosition());
        assertEquals(1, ((Spinner) shown.findViewById(R.id.phyModeIndexSpinner)).getSelectedItemPosition());
    }

    @Test
    public void rfConfigTakesARegionsHoppingFromItsOwnCapabilityWhereverTheReaderListsIt() throws Exception {
        activate();
        // A reader that lists its fixed-channel region first, then one whose code the app does not name.
        List<QRSRegionDomainBasedCapability> regions = Config.getConfigInstance().getReaderCap()
                .getqRSRegulatoryConfig().getqRRegionDomainBasedCapability();
        Collections.reverse(regions);
        regions.add(new QRSRegionDomainBasedCapability(9, false,
                new ArrayList<>(Collections.singletonList(Arrays.asList(865700, 866300))), 2000, 0b01));
        Activity rf = click(screen(SetConfig_Screen.class), R.id.setRFConfigButton);
        // Spinner labels follow the reader's order, and code 9 is shown as UNSPECIFIED.
        assertEquals(Arrays.asList("0:CANADA_ISED_RSS_247", "1:FCC_15_247", "2:UNSPECIFIED"),
                items(rf, R.id.regDomainTableIndexSpinner));
        Spinner region = rf.findViewById(R.id.regDomainTableIndexSpinner);
        region.setSelection(2);
        // The hop table comes from the selected entry itself, so region 2 shows code 9's single
        // table.
        TestSupport.waitFor("its table", 5000, () -> items(rf, R.id.hopTableIndexSpinner).equals(Arrays.asList("0: 865700,866300")));
        region.setSelection(0);
        TestSupport.waitFor("fixed channels", 5000, () -> items(rf, R.id.hopTableIndexSpinner).size() == 1
                && text(rf, R.id.hopValTextView).equals("FALSE"));
        AlertDialog dialog = openChannels(rf);
        ListView list = dialog.getListView();
        // Row 2 is the second channel of the region now at index 0, so the saved channel index is
        // 1.
        shadowOf(list).performItemClick(2);  // 910250, to the stored channels (none)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        rf.findViewById(R.id.saveButton).performClick();
        assertEquals(Arrays.asList(1), Config.getConfigInstance().getRfConfig().getChannel_index());
    }

    @Test
    public void singulationAntennaAndInventoryStateAreSavedAndApplied() throws Exception {
        activate();
        Activity sing = click(screen(SetConfig_Screen.class), R.id.singControlButton);
        ((Spinner) sing.findViewById(R.id.sessionSpinner)).setSelection(1);
        ((Spinner) sing.findViewById(R.id.targetSpinner)).setSelection(1);
        type(sing, R.id.tagCountEditView, "16");
        type(sing, R.id.tagTrnsitTimeEditView, "500");
        sing.findViewById(R.id.saveSingulationButton).performClick();
        // Saving singulation starts SetConfig_Screen again, where inventory state and antenna are
        // chosen.
        Activity setConfig = open(sing);
        ((Spinner) setConfig.findViewById(R.id.tagInvStateSpinner)).setSelection(1);
        ((Spinner) setConfig.findViewById(R.id.antennaIdSpinner)).setSelection(1);
        apply(setConfig);

        // After apply, Config and the cache file both hold antenna 1, advanced singulation off,
        // and the singulation values typed.
        assertEquals(1, Config.getConfigInstance().getConfigAntennaID().getAntenna_id());
        assertFalse(Config.getConfigInstance().getAdvancedSingulationControl());
        JSONObject written = cacheJson().getJSONObject("config");
        assertEquals(1, written.getInt("AntennaID"));
        assertFalse(written.getBoolean("AdvancedSingulationControl"));
        assertEquals("{\"session\":1,\"tagCount\":16,\"tagInCoverageTimeMs\":500,\"qRSTarget\":1,\"qRSSelSl\":0}",
                written.getJSONObject("SingulationControl").toString());
        Activity reopened = screen(SetSingulation_Screen.class);
        // A reopened singulation screen offers only NOT APPLICABLE as its target.
        assertEquals(Arrays.asList("NOT APPLICABLE"), items(reopened, R.id.targetSpinner));
    }

    @Test
    public void nTagsOrTimeoutSavesItsTagAndAttemptCounts() throws Exception {
        start();
        Activity trig = screen(SetTriggerParam_Screen.class);
        ((Spinner) trig.findViewById(R.id.stopTriggerSpinner)).setSelection(2);
        // Stop trigger index 2 enables the tag-found spinner, which is filled asynchronously,
        // hence the poll.
        TestSupport.waitFor("tag-found spinner enabled", 5000, () -> trig.findViewById(R.id.tagFoundSpinner).isEnabled());
        ((Spinner) trig.findViewById(R.id.tagFoundSpinner)).setSelection(0);
        // Lets the tag-found selection listener run, so the attempts field is enabled before it is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("N_TAGS_OR_TIMEOUT", ((Spinner) trig.findViewById(R.id.tagFoundSpinner)).getSelectedItem());
        assertTrue(trig.findViewById(R.id.numAttemptValView).isEnabled());
        type(trig, R.id.numTagValView, "5");
        type(trig, R.id.numAttemptValView, "3");
        trig.findViewById(R.id.saveTriggerButton).performClick();
        // Both typed counts must reach the trigger parameters in Config.
        assertEquals(5, Config.getConfigInstance().getTriggerParam().getNumber_of_tags());
        assertEquals(3, Config.getConfigInstance().getTriggerParam().getNum_of_attempts());
    }

    @Test
    public void aDurationStopTriggerEndsTheLaterScanByItself() throws Exception {
        activate();
        Activity trig = click(screen(SetConfig_Screen.class), R.id.setTriggerButton);
        ((Spinner) trig.findViewById(R.id.stopTriggerSpinner)).setSelection(1);
        TestSupport.waitFor("timeout field enabled", 5000, () -> trig.findViewById(R.id.timeoutValView).isEnabled());
        type(trig, R.id.timeoutValView, "800");
        trig.findViewById(R.id.saveTriggerButton).performClick();
        // Spinner index 1 is saved as stop trigger type 3, so spinner positions and stored types
        // differ.
        assertEquals(3, Config.getConfigInstance().getTriggerParam().getStopTriggerType());
        apply(open(trig));
        assertEquals(800, cacheJson().getJSONObject("config").getJSONObject("TriggerParam").getInt("timeout"));

        startScan();
        // The scan is never stopped by a click. The 800 ms timeout returns the reader to state 3
        // after all four tags were read.
        TestSupport.waitFor("scan ended by its trigger", 5000, () -> sm.getQrsState() == 3);
        assertEquals(4, TagCache.getTagCacheInstance().getTagCache().size());
    }

    @Test
    public void preFiltersAreEditedAddedRemovedAndALaterScanSelectsOneTag() throws Exception {
        activate();
        Activity list = click(screen(SetConfig_Screen.class), R.id.setPreFiltersButton);
        // clickRow opens the editor for row 0, the first pre-filter.
        Activity first = clickRow(list, 0);
        assertEquals("Filter 1", text(first, R.id.toolbar_title));
        ((CheckBox) first.findViewById(R.id.cbIsActive)).setChecked(false);
        first.findViewById(R.id.saveButton).performClick();
        // Saving with the box cleared marks filter 0 inactive in Config.
        assertFalse(Config.getConfigInstance().getPreFilter(0).getIsActive());

        // Back on the list, Add New opens an empty editor titled Filter 2.
        Activity added = click(open(first), R.id.addNewFilterButton);
        assertEquals("Filter 2", text(added, R.id.toolbar_title));
        ((Spinner) added.findViewById(R.id.memoryBankSpinner)).setSelection(1);
        type(added, R.id.ptrEditTextView, "32");
        type(added, R.id.bitCountEditView, "96");
        type(added, R.id.maskPatternEditView, "E20047160000000000000123");
        ((CheckBox) added.findViewById(R.id.cbIsActive)).setChecked(true);
        added.findViewById(R.id.saveButton).performClick();
        // The added filter makes two pre-filters.
        assertEquals(2, Config.getConfigInstance().getNumPreFilter());

        Activity again = clickRow(open(added), 0);
        again.findViewById(R.id.removeButton).performClick();
        assertEquals(1, Config.getConfigInstance().getNumPreFilter());
        // Removing row 0 leaves the added filter at index 0, with its bit count of 96.
        assertEquals(96, Config.getConfigInstance().getPreFilter(0).getTagMaskToCompareBitCount());

        Activity saveAll = open(again);
        saveAll.findViewById(R.id.saveAllFilter).performClick();
        // Save All returns to SetConfig_Screen; peek leaves the intent for open().
        TestSupport.waitFor("back to set config", 5000, () -> shadowOf(saveAll).peekNextStartedActivity() != null);
        apply(open(saveAll));

        startScan();
        TestSupport.waitFor("selected tag", 5000, () -> TagCache.getTagCacheInstance().getTagCache()
                .containsKey(TestSupport.uii("E20047160000000000000123")));
        TestSupport.runFor(1000);
        // Only the tag matching the mask is read, and after another 1000 ms the cache still holds
        // just that one.
        assertEquals(1, TagCache.getTagCacheInstance().getTagCache().size());
        stopScan();
    }

    @Test
    public void reportParamsWithPostProcessingMakeALaterScanReportRssi() throws Exception {
        activate();
        Activity report = click(screen(SetConfig_Screen.class), R.id.setReportParamButton);
        Activity processing = click(report, R.id.addPostFiltering);
        type(processing, R.id.rssiGroupEditText, "-60,-40,-60");
        Activity filter1 = click(processing, R.id.postFilter1Button);
        type(filter1, R.id.minRssiEditText, "-70");
        type(filter1, R.id.maxRssiEditText, "-40");
        filter1.findViewById(R.id.donePostFilter1Button).performClick();
        Activity processing2 = open(filter1);
        // "-60,-40,-60" was typed, but after Done on filter 1 the field reads "-60,-40": the
        // repeated value is dropped.
        assertEquals("-60,-40", text(processing2, R.id.rssiGroupEditText));
        // Filter 2 becomes available once filter 1 has been saved.
        assertTrue(processing2.findViewById(R.id.postFilter2Button).isEnabled());
        Activity filter2 = click(processing2, R.id.postFilter2Button);
        ((Spinner) filter2.findViewById(R.id.filterTypeSpinner)).setSelection(1);
        // Filter type index 1 enables the memory bank fields, which happens asynchronously.
        TestSupport.waitFor("memory bank fields", 5000, () -> filter2.findViewById(R.id.pointerPostFilterEditText).isEnabled());
        type(filter2, R.id.pointerPostFilterEditText, "32");
        type(filter2, R.id.lengthPostFilterEditText, "16");
        type(filter2, R.id.tagMaskPatternPostFilterEditText, "ABCD");
        filter2.findViewById(R.id.donePostFilter2Button).performClick();
        Activity report2 = click(open(filter2), R.id.donePostProcessingButton);
        type(report2, R.id.nValView, "2");
        ((CheckBox) report2.findViewById(R.id.peakRssiCheckBox)).setChecked(true);
        report2.findViewById(R.id.saveReportParam).performClick();
        apply(open(report2));

        JSONObject written = cacheJson().getJSONObject("config").getJSONObject("ReportParam");
        assertTrue(written.getBoolean("reportPeakRssiDbm100"));
        assertEquals(2, written.getInt("numberOfTriggerEvent"));
        JSONObject processed = written.getJSONObject("qRSPostProcessing");
        // The cache holds the de-duplicated group and both post filters, in the order their
        // screens saved them.
        assertEquals("[-60,-40]", processed.getJSONObject("qRSGroup").getJSONArray("rssiGroups").toString());
        JSONArray filters = processed.getJSONArray("postFilter");
        assertEquals(2, filters.length());
        assertEquals(-70, filters.getJSONObject(0).getInt("minRSSI"));
        assertEquals("ABCD", filters.getJSONObject(1).getString("tagMaskPattern"));

        startScan();
        TestSupport.waitFor("four tags", 5000, () -> TagCache.getTagCacheInstance().getTagCache().size() == 4);
        QRSReport first = TagCache.getTagCacheInstance().getTagCache()
                .get(TestSupport.uii("3034257BF7194E4000001A85")).getQrsReport();
        assertTrue(first.get_Peak_rssi_valid());
        // Peak RSSI is stored in hundredths of a dBm: -4550 is the -45.50 dBm shown in the RSSI
        // lists.
        assertEquals(-4550, first.get_Peak_rssi_dbm100());
        stopScan();
    }

    // ---- rules the jobs rest on ----

    @Test
    public void eachScreenRejectsABadFieldWithItsOwnMessageAndStays() throws Exception {
        start();
        Activity sing = screen(SetSingulation_Screen.class);
        type(sing, R.id.tagCountEditView, "3000000000");
        rejected(sing, R.id.saveSingulationButton, "Tag count value is too large");
        type(sing, R.id.tagCountEditView, "1x");
        rejected(sing, R.id.saveSingulationButton, "Enter a valid tag count");
        // Neither the too-large nor the non-numeric count reached Config, which still has tag
        // count 0.
        assertEquals(0, Config.getConfigInstance().getSingulationControl().getTag_count());

        Activity trig = screen(SetTriggerParam_Screen.class);
        ((Spinner) trig.findViewById(R.id.stopTriggerSpinner)).setSelection(2);
        TestSupport.waitFor("tag-found spinner enabled", 5000, () -> trig.findViewById(R.id.tagFoundSpinner).isEnabled());
        ((Spinner) trig.findViewById(R.id.tagFoundSpinner)).setSelection(3);
        // Tag-found index 3 enables the number-of-tags field.
        TestSupport.waitFor("num tags field", 5000, () -> trig.findViewById(R.id.numTagValView).isEnabled());
        // Eleven digits is above the int maximum.
        type(trig, R.id.numTagValView, "99999999999");
        rejected(trig, R.id.saveTriggerButton, "Num tags value is too large");
        ((Spinner) trig.findViewById(R.id.starTrigSpinner)).setSelection(1);
        TestSupport.waitFor("utc field", 5000, () -> trig.findViewById(R.id.utcTimeValView).isEnabled());
        type(trig, R.id.utcTimeValView, "2030-01-01 10:00");
        rejected(trig, R.id.saveTriggerButton, "Invalid UTC time format");

        // preFilled false opens the editor for a new filter.
        Activity filter = shown(Robolectric.buildActivity(Filter_Screen.class,
                new Intent().putExtra("preFilled", false)));
        // 16 bits need four hex digits, but "ABC" has three, which is 12 bits.
        type(filter, R.id.bitCountEditView, "16");
        type(filter, R.id.maskPatternEditView, "ABC");
        rejected(filter, R.id.saveButton, "Bit count exceeds the mask pattern length");
        // "ABCG" has the four characters needed, but G is not hex.
        type(filter, R.id.maskPatternEditView, "ABCG");
        rejected(filter, R.id.saveButton, "Mask pattern must be hex characters");
        // Config still has its single default pre-filter.
        assertEquals(1, Config.getConfigInstance().getNumPreFilter());

        Activity report = screen(SetReportParam_Screen.class);
        type(report, R.id.nValView, "5000000000");
        rejected(report, R.id.saveReportParam, "Entered value of N is too large");
        // N keeps its stored value of 1.
        assertEquals(1, Config.getConfigInstance().getReportParam().getNumber_of_trigger_event());

        Activity processing = screen(PostProcessing_Screen.class);
        type(processing, R.id.rssiGroupEditText, "-60,-60");
        // The group "-60,-60" is rejected when moving on to post filter 1.
        rejected(processing, R.id.postFilter1Button, "Check Data entered");

        Activity postFilter = screen(PostFilter1_Screen.class);
        type(postFilter, R.id.minRssiEditText, "-40");
        type(postFilter, R.id.maxRssiEditText, "-60");
        rejected(postFilter, R.id.donePostFilter1Button, "Min RSSI cannot be greater than Max RSSI");
        // The rejected range added no post filter.
        assertTrue(Config.getConfigInstance().getReportParam().getqRSPostProcessing().getFilter().isEmpty());
    }

    @Test
    public void aDamagedConfigCacheFallsBackToTheDummyValues() throws Exception {
        activate();
        // Starts from the cache written on activation and edits its RF section: region 1, tx 2000
        // and channels 0 to 3 load exactly as written.
        JSONObject good = cacheJson();
        JSONObject rf = good.getJSONObject("config").getJSONObject("RFConfig");
        rf.put("regionDomainTblIndex", 1).put("txPower", 2000).put("channelIndex", new JSONArray("[0,1,2,3]"));
        write(good.toString());
        restart();
        assertEquals("mcc 310 region 1 antenna 0 tx 2000 hop 0 channels [0, 1, 2, 3] phy 0 tari 25000",
                describe(Config.getConfigInstance().getRfConfig()));

        // Region 1 lists four frequencies, indexes 0 to 3, so index 4 is out of range and the RF
        // config falls back to region 0.
        rf.put("channelIndex", new JSONArray("[0,4]"));
        write(good.toString());
        restart();
        assertEquals(0, Config.getConfigInstance().getRfConfig().getReg_domain_tbl_index());

        // An empty channel list is an invalid config value: the access section still loads.
        rf.put("channelIndex", new JSONArray());
        good.put("access", new JSONObject("{\"AccessSequence\":{\"accessSequenceList\":[{\"accessCmdType\":0,"
                + "\"isActive\":true,\"readParam\":{\"memoryBank\":3,\"wordPtr\":0,\"wordCount\":2}}]},"
                + "\"AccessParam\":{\"accessFilters\":[{\"isActive\":true,\"memoryBank\":1,\"msbPtr\":32,"
                + "\"tagPatternBitCount\":16,\"tagPattern\":[226,0],\"tagPatternMask\":[255,255]}]}}"));
        write(good.toString());
        restart();
        assertEquals(0, Config.getConfigInstance().getRfConfig().getReg_domain_tbl_index());
        assertEquals(32, Config.getConfigInstance().getAccessFilter(0).getMSBPtr());
        // Removed so that the writes below no longer carry the access section.
        good.remove("access");

        rf.put("channelIndex", new JSONArray("[0,1,2,3]"));
        // The RF section is valid again, yet a duration of 2000 with a period of 1000 still makes
        // the RF config fall back, and the duration is loaded as -1.
        good.getJSONObject("config").getJSONObject("TriggerParam").put("period", 1000).put("duration", 2000);
        write(good.toString());
        restart();
        assertEquals(0, Config.getConfigInstance().getRfConfig().getReg_domain_tbl_index());
        assertEquals(-1, Config.getConfigInstance().getTriggerParam().getDuration());

        // Content that cannot be parsed gives the dummy values: region 0, tx 1000, no channels,
        // and one pre-filter.
        write("not a config");
        restart();
        assertEquals("mcc 310 region 0 antenna 0 tx 1000 hop 0 channels [] phy 0 tari 25000",
                describe(Config.getConfigInstance().getRfConfig()));
        assertEquals(1, Config.getConfigInstance().getNumPreFilter());
    }

    // ---- the four post filter screens ----

    private static final List<Class<? extends Activity>> POST_FILTER_SCREENS = Arrays.asList(
            PostFilter1_Screen.class, PostFilter2_Screen.class, PostFilter3_Screen.class, PostFilter4_Screen.class);
    /**
     * Done button ids, in the same order as POST_FILTER_SCREENS and indexed by slot.
     */
    private static final int[] POST_FILTER_DONE = {R.id.donePostFilter1Button, R.id.donePostFilter2Button,
            R.id.donePostFilter3Button, R.id.donePostFilter4Button};

    @Test
    public void eachPostFilterScreenSavesIntoNoListOrAShorterOne() throws Exception {
        for (int slot = 0; slot < 4; slot++) {
            // Screen s gets either no list or a list shorter than s+1. Counts are 0, 0, 1 and 2
            // for slots 0 to 3, so, for example, screen 4 turns two stored filters into three.
            for (List<QRSPostFilter> stored : Arrays.asList(null, postFilters(slot == 0 ? 0 : slot - 1, 0))) {
                Config.getConfigInstance().getReportParam().getqRSPostProcessing().setFilter(stored);
                int before = stored == null ? 0 : stored.size();
                Activity screen = screen(POST_FILTER_SCREENS.get(slot));
                // target presses Done and checks that the screen finished into
                // PostProcessing_Screen.
                assertEquals(PostProcessing_Screen.class, target(screen, POST_FILTER_DONE[slot]));
                assertEquals("screen " + (slot + 1), before + 1,
                        Config.getConfigInstance().getReportParam().getqRSPostProcessing().getFilter().size());
            }
        }
    }

    @Test
    public void eachPostFilterScreenKeepsTheStoredBankAndARejectedRangeLeavesTheFilter() throws Exception {
        for (int slot = 0; slot < 4; slot++) {
            // Four mask-type filters are stored, with the slot's filter set to bank 2. The screen
            // must show TID and keep bank 2 after Done.
            List<QRSPostFilter> stored = postFilters(4, 1);
            stored.get(slot).setQrsMemoryBank(new QRSMemoryBank(2));
            Config.getConfigInstance().getReportParam().getqRSPostProcessing().setFilter(stored);
            Activity screen = screen(POST_FILTER_SCREENS.get(slot));
            assertEquals("TID", ((Spinner) screen.findViewById(R.id.memBankPostFilterSpinner)).getSelectedItem());
            assertEquals(PostProcessing_Screen.class, target(screen, POST_FILTER_DONE[slot]));
            assertEquals("screen " + (slot + 1), 2, stored.get(slot).getQrsMemoryBank().getMemBank());

            // With RSSI-type filters, a rejected range must leave the stored -70..-40 unchanged.
            stored = postFilters(4, 0);
            Config.getConfigInstance().getReportParam().getqRSPostProcessing().setFilter(stored);
            screen = screen(POST_FILTER_SCREENS.get(slot));
            type(screen, R.id.minRssiEditText, "-30");
            type(screen, R.id.maxRssiEditText, "-60");
            rejected(screen, POST_FILTER_DONE[slot], "Min RSSI cannot be greater than Max RSSI");
            assertEquals("screen " + (slot + 1), -70, stored.get(slot).getMinRSSI());
            assertEquals(-40, stored.get(slot).getMaxRSSI());
        }
    }

    /** Filters of one type: RSSI -70..-40, or the mask ABCD at bit 32 of the UII bank. */
    private static List<QRSPostFilter> postFilters(int count, int type) {
        // Every filter carries both the RSSI range and the mask, so either type reads filled-in
        // fields.
        List<QRSPostFilter> filters = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            QRSPostFilter filter = new QRSPostFilter();
            filter.setFilteringType(type);
            filter.setMinRSSI(-70);
            filter.setMaxRSSI(-40);
            filter.setPointer(32);
            filter.setLength(16);
            filter.setTagMaskToCompare("ABCD");
            filters.add(filter);
        }
        return filters;
    }


    // ---- steps ----

    /** Opens the RF screen's channel dialog with its list laid out, so that items can be clicked. */
    private static AlertDialog openChannels(Activity rf) {
        // Clicking the dropdown opens the channel dialog, which is then read back as the latest
        // dialog.
        rf.findViewById(R.id.channelIndexDropdown).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        // Without an explicit measure and layout the list has no child rows for performItemClick;
        // 1080x1920 stands in for a screen.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return dialog;
    }

    /** Launches MainActivity, gets behind the refused licence, waits until the capabilities load the config. */
    private void start() throws Exception {
        // The licence is passed and capabilities loaded before any screen that reads Config is
        // opened.
        mainController = TestSupport.launchBehindLicence();
        main = mainController.get();
        sm = QRSAppStatemachine.getSMInstance();
    }

    private void activate() throws Exception {
        // Works whether or not start has run. An existing MainActivity is paused and resumed, as
        // when the user returns to it, before activating.
        if (main == null) {
            start();
        } else {
            mainController.pause().resume();
        }
        TestSupport.activate(main);
    }

    /** The next start of the app: fresh singletons, the files dir kept. */
    private void restart() throws Exception {
        // Only singletons are reset. cacheFile is kept, so start() loads what the previous run
        // saved.
        TestSupport.resetSingletons();
        start();
    }

    /** Set Config's Apply Config, then Config_Screen, which reports the reader's answer. */
    private void apply(Activity setConfig) throws Exception {
        ShadowToast.reset();
        // The screen passed in must be SetConfig_Screen. open builds the Config_Screen it starts,
        // where the reader's answer appears as a toast.
        setConfig.findViewById(R.id.applyConfigButton).performClick();
        open(setConfig);
        TestSupport.waitFor("config applied", 5000, () -> ShadowToast.showedToast("CONFIG APPLIED"));
        // Confirms that the state machine itself recorded the applied config.
        assertTrue(sm.isConfigApplied());
    }

    /** Back on the main screen (as CLEAR_TOP brings it back), Start Scan. */
    private void startScan() {
        // Other screens were opened over main, so it is resumed before its button is clicked.
        mainController.pause().resume();
        main.findViewById(R.id.StartStopScanButton).performClick();
        TestSupport.waitFor("scan started", 5000, () -> sm.getQrsState() == 4);
    }

    private void stopScan() {
        main.findViewById(R.id.StartStopScanButton).performClick();
        TestSupport.waitFor("scan stopped", 5000, () -> sm.getQrsState() == 3);
    }

    private Activity settings() throws Exception {
        // The settings icon starts Settings_Screen, which open builds.
        main.findViewById(R.id.settings).performClick();
        return open(main);
    }

    /** Clicks a button that leaves the screen and gives the screen it started. */
    private Class<?> target(Activity from, int buttonId) throws Exception {
        // Asserts that the screen finished, so this is only for buttons that leave. The started
        // intent is consumed and the target is not built.
        from.findViewById(buttonId).performClick();
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue(from.isFinishing());
        return Class.forName(next.getComponent().getClassName());
    }

    private Activity click(Activity from, int buttonId) throws Exception {
        from.findViewById(buttonId).performClick();
        return open(from);
    }

    /** Builds the screen that the given one started last, as Android would. */
    @SuppressWarnings("unchecked")
    private Activity open(Activity from) throws Exception {
        // getNextStartedActivity consumes the intent, so each started screen can be opened only
        // once. The intent is passed on so its extras reach the new screen.
        Intent next = shadowOf(from).getNextStartedActivity();
        return shown(Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next));
    }

    private static Activity screen(Class<? extends Activity> type) {
        return shown(Robolectric.buildActivity(type));
    }

    /** Creates and resumes the screen and lets its spinners report their first selection. */
    private static Activity shown(ActivityController<? extends Activity> controller) {
        Activity activity = controller.setup().get();
        // Idling the main looper runs pending messages, including the spinners' first selection
        // callbacks.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private Activity clickRow(Activity list, int row) throws Exception {
        RecyclerView rows = list.findViewById(R.id.rv_prefilter_list);
        // A RecyclerView creates its view holders only during layout; without it
        // findViewHolderForAdapterPosition would return null.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 1920);
        // Each row's btnSimpleList opens that pre-filter's editor.
        rows.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.btnSimpleList).performClick();
        return open(list);
    }

    private void rejected(Activity screen, int buttonId, String message) {
        // Toasts are reset so that a stale message cannot pass. A rejection must show the message,
        // start nothing, and leave the screen unfinished.
        ShadowToast.reset();
        screen.findViewById(buttonId).performClick();
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertFalse(screen.isFinishing());
    }

    private static void type(Activity screen, int id, String value) {
        ((EditText) screen.findViewById(id)).setText(value);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static List<String> items(Activity screen, int id) {
        Spinner spinner = screen.findViewById(id);
        String[] shown = new String[spinner.getCount()];
        for (int i = 0; i < shown.length; i++) {
            // String.valueOf makes labels comparable with expected string lists whatever the item
            // type.
            shown[i] = String.valueOf(spinner.getItemAtPosition(i));
        }
        return Arrays.asList(shown);
    }

    private static String describe(QRSSetReaderConfig rf) {
        // Summarises every RF field in one line so whole configs can be compared in a single
        // assertion. The channels print as a list, for example [0, 2].
        return "mcc " + rf.getMcc() + " region " + rf.getReg_domain_tbl_index() + " antenna "
                + rf.getqRSAntennaID().getAntenna_id() + " tx " + rf.getTx_power() + " hop "
                + rf.getHop_table_index() + " channels " + rf.getChannel_index() + " phy "
                + rf.getPhy_mode_index() + " tari " + rf.getTari();
    }

    private JSONObject cacheJson() throws Exception {
        // Reads the whole cache file as UTF-8 JSON and fails if it is missing or cannot be parsed.
        return new JSONObject(new String(Files.readAllBytes(cacheFile.toPath()), StandardCharsets.UTF_8));
    }

    private void write(String content) throws Exception {
        // Replaces the whole cache file, so edited or unparseable content is in place before
        // restart().
        Files.write(cacheFile.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }
}
