/*
 * Routes state-machine update codes to whichever screen is currently shown, on the thread of the
 * Looper this Handler is bound to. Screens register themselves through setCurrActivity, and
 * callers queue codes through postMsg. handleMessage then switches on the code. For each code it
 * updates the shared TagCache or Config singletons and calls the callback on the current screen if
 * that screen is of the matching type. Several cases decide per code whether to clear the tag
 * cache, set the current operation or commit configuration, so moving these steps changes what the
 * screens later read.
 */
package com.DRASANO.app_layout;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.DRASANO.Configs.Config;
import com.DRASANO.TagCache.TagCache;
import com.DRASANO.statemachine.QRSAppStatemachine;
import com.qti.qrs.QRSPresets;

import java.io.IOException;

import org.json.JSONException;

public class UIHandler extends Handler {
    /**
     * The only screen that receives callbacks. It may be null, in which case every instanceof test
     * below is false and most codes do nothing for the UI.
     */
    private Activity currActivity;
    /**
     * Shared single instance. The no-argument Handler constructor binds it to the Looper of the
     * thread that first calls getInstance, so every handleMessage call runs on that thread.
     */
    private static UIHandler mInstance = null;
    private static final String TAG = "UIHandler";
    private UIHandler()
    {
    }
    public static UIHandler getInstance()
    {
        // Lazy creation with an unsynchronised check, so the first call is expected to come from
        // the thread that owns the Looper.
        if(mInstance == null)
            mInstance = new UIHandler();

        return mInstance;
    }

    public void setCurrActivity (Activity act)
    {
        // Replaces the previous screen outright, so a screen that is still running but no longer
        // registered gets no further callbacks.
        currActivity = act;
        String currActivityName = act == null ? "NULL" : act.getClass().getSimpleName();
        Log.d(TAG, "setCurrActivity name: "+currActivityName+ " act: "+ act);
    }

    /**
     * delayMs is a delay in milliseconds, and 0 sends the message at once. The message carries only
     * the code, so arg1 is 0 and obj is null when it arrives.
     */
    public void postMsg(int msg, int delayMs ) {
        // obtainMessage sets this handler as the target and takes a Message from the pool, so the
        // message is sent to handleMessage here.
        Message message = obtainMessage(msg);
        // The zero test keeps the no-delay path on plain sendMessage. Any other value, including a
        // negative one, goes through sendMessageDelayed.
        if(0 == delayMs)
            sendMessage(message);
        else
            sendMessageDelayed(message, delayMs);
    }

    @Override
    public void handleMessage(Message msg) {
        // Reads the registered screen once for logging; the cases below read the field again for
        // every check.
        String currActivityName = currActivity == null ? "NULL" : currActivity.getClass().getSimpleName();
        Log.d(TAG, "msg = " + msg.what + " currentActivityName = "+ currActivityName);
        switch (msg.what) {
            // Message code 13 only reaches MainActivity. For any other screen it drops through
            // both following cases and ends in the deactivation handling, so the deactivated flag
            // gets set.
            case 13:
                Log.d(TAG, "UPDATE_ON_LICENSESTATECHANGED called and current activity: " +
                    currActivityName);
                if(currActivity instanceof MainActivity) {
                    ((MainActivity)currActivity).onLicenseStateChanged(msg.arg1);
                    break;
                }
                // falls through when MainActivity is not shown
            case QRSAppStatemachine.UPDATE_ON_ACTIVATE:
                // When MainActivity is shown, activation stops here with break. Any other screen
                // runs the deactivation block below.
                if(currActivity instanceof MainActivity) {
                    ((MainActivity)currActivity).onActivated(msg.arg1);
                    break;
                }
                // falls through to the deactivation handling when MainActivity is not shown
            case QRSAppStatemachine.UPDATE_ON_DEACTIVATE:
                // The flag is set before the screen check, so it is recorded even when
                // currActivity is null and the case only logs.
                TagCache.getTagCacheInstance().setIsDeactivated(true);
                if(currActivity instanceof MainActivity)
                    ((MainActivity)currActivity).onDeactivated();
                else if (currActivity != null)
                    currActivity.startActivity(new Intent(currActivity, MainActivity.class));
                else
                    Log.w(TAG, "Cannot handle deactivation: currActivity is null");
                break;
            case QRSAppStatemachine.UPDATE_ON_FETCHREADERCAP:
                // Both screen checks break on a match, and the final break covers every other
                // screen, so this case never falls into the scan-started case.
                Log.d(TAG, "UPDATE_ON_FETCHREADERCAP called from " +
                    currActivityName);
                if (currActivity instanceof ReaderCapibility_Screen) {
                    ((ReaderCapibility_Screen)currActivity).updateFetCapView();
                    break;
                }
                // Any other screen ignores the capabilities; they are not a scan start.
                if (currActivity instanceof MainActivity) {
                    ((MainActivity)currActivity).onReaderCapReceived();
                    break;
                }
                break;
            case QRSAppStatemachine.UPDATE_ON_SCANSTARTED:
            {
                if(currActivity instanceof MainActivity)
                {
                    Log.d(TAG, "UPDATE_ON_SCANSTARTED MainActivity arg1: " + msg.arg1);
                    // The tag cache is prepared only for the resumed and success results. Any
                    // other arg1 is passed to onScanStarted untouched.
                    if (msg.arg1 == QRSAppStatemachine.READER_RESUMED || msg.arg1 == QRSAppStatemachine.SUCCESS) {
                        // The cache survives only when nothing is running and the last operation
                        // was a scan. For example, current NO_OPERATION with previous
                        // SCAN_OPERATION keeps the accumulated tags. Previous SEARCH_OPERATION, or
                        // any current operation still set, clears them.
                        if (TagCache.getTagCacheInstance().getCurrentOperation() != TagCache.NO_OPERATION || TagCache.getTagCacheInstance().getPreviousOperation()!= TagCache.SCAN_OPERATION) {
                            Log.d(TAG, "QRSStatus.ON_RESUME: ");
                            TagCache.getTagCacheInstance().clearTagCache();
                        }
                        Log.d(TAG, "TagCache.getPreviousOperation(): "+TagCache.getTagCacheInstance().getPreviousOperation());
                        // Marks the scan as running after the clear decision, so that decision
                        // sees the state left by the earlier operation.
                        TagCache.getTagCacheInstance().setCurrentOperation(TagCache.SCAN_OPERATION);
                        Log.d(TAG, "TagCache.getCurrentOperation(): "+TagCache.getTagCacheInstance().getCurrentOperation());
                    }
                    ((MainActivity)currActivity).onScanStarted(msg.arg1);
                }
                else if(currActivity instanceof KPI_Screen)
                {
                    Log.d(TAG, "UPDATE_ON_SCANSTARTED kpiActivity arg1: " + msg.arg1);
                    // Repeats the MainActivity cache handling so the KPI screen starts from the
                    // same tag counts.
                    if (msg.arg1 == QRSAppStatemachine.READER_RESUMED || msg.arg1 == QRSAppStatemachine.SUCCESS) {
                        if (TagCache.getTagCacheInstance().getCurrentOperation() != TagCache.NO_OPERATION || TagCache.getTagCacheInstance().getPreviousOperation()!= TagCache.SCAN_OPERATION) {
                            Log.d(TAG, "QRSStatus.ON_RESUME: ");
                            TagCache.getTagCacheInstance().clearTagCache();
                        }
                        Log.d(TAG, "TagCache.getPreviousOperation(): "+TagCache.getTagCacheInstance().getPreviousOperation());
                        TagCache.getTagCacheInstance().setCurrentOperation(TagCache.SCAN_OPERATION);
                        Log.d(TAG, "TagCache.getCurrentOperation(): "+TagCache.getTagCacheInstance().getCurrentOperation());
                    }
                    ((KPI_Screen)currActivity).onScanStarted(msg.arg1);
                }
                else if(currActivity instanceof Inventory_Screen)
                {
                    ((Inventory_Screen)currActivity).onScanStarted(msg.arg1);
                }
                break;
            }
            case QRSAppStatemachine.UPDATE_ON_SEARCHSTARTED: {
                // Return here has the same effect as break, because nothing runs after the switch.
                if(!(currActivity instanceof Search_Screen))
                    return;
                Log.d(TAG, "UPDATE_ON_SEARCHSTARTED arg1" + msg.arg1);
                if (msg.arg1 == QRSAppStatemachine.READER_RESUMED || msg.arg1 == QRSAppStatemachine.SUCCESS) {
                    // Same keep-or-clear rule as for scans, keyed to SEARCH_OPERATION. A search
                    // directly after a finished search keeps its tags; a search after a scan
                    // starts empty.
                    if (TagCache.getTagCacheInstance().getCurrentOperation() != TagCache.NO_OPERATION || TagCache.getTagCacheInstance().getPreviousOperation()!= TagCache.SEARCH_OPERATION) {
                        Log.d(TAG, "QRSStatus.ON_RESUME: ");
                        TagCache.getTagCacheInstance().clearTagCache();
                    }
                    Log.d(TAG, "TagCache.getPreviousOperation(): "+TagCache.getTagCacheInstance().getPreviousOperation());
                    TagCache.getTagCacheInstance().setCurrentOperation(TagCache.SEARCH_OPERATION);
                    Log.d(TAG, "TagCache.getCurrentOperation(): "+TagCache.getTagCacheInstance().getCurrentOperation());
                }
                ((Search_Screen) currActivity).onSearchStarted(msg.arg1);
                break;
            }
            case QRSAppStatemachine.UPDATE_ON_SCANSTOPPED:
            {
                // The totals are copied into the previous-count fields before onScanStopped, so
                // the screen's callback can read the counts of the scan that just ended.
                if(currActivity instanceof MainActivity) {
                    Log.d(TAG, "UPDATE_ON_SCANSTOPPED arg1" + msg.arg1);
                    Log.d(TAG, "TagCache.getTagCacheInstance().getTotalReads(): "+ TagCache.getTagCacheInstance().getTotalReads());
                    TagCache.getTagCacheInstance().setPrevTotalCount(TagCache.getTagCacheInstance().getTotalReads());
                    Log.d(TAG, "TagCache.getTagCacheInstance().getUniqueCountInCurrentScan()" + TagCache.getTagCacheInstance().getUniqueCountInCurrentScan());
                    TagCache.getTagCacheInstance().setPrevUniqueCount(TagCache.getTagCacheInstance().getUniqueCountInCurrentScan());
                    ((MainActivity) currActivity).onScanStopped(msg.arg1);
                }
                if(currActivity instanceof KPI_Screen) {
                    Log.d(TAG, "TagCache.getTagCacheInstance().getTotalReads(): "+ TagCache.getTagCacheInstance().getTotalReads());
                    TagCache.getTagCacheInstance().setPrevTotalCount(TagCache.getTagCacheInstance().getTotalReads());
                    Log.d(TAG, "TagCache.getTagCacheInstance().getUniqueCountInCurrentScan()" + TagCache.getTagCacheInstance().getUniqueCountInCurrentScan());
                    TagCache.getTagCacheInstance().setPrevUniqueCount(TagCache.getTagCacheInstance().getUniqueCountInCurrentScan());
                    ((KPI_Screen) currActivity).onScanStopped(msg.arg1);
                }
                // These are separate if statements, not an else chain, so each matching screen
                // type gets its own stop callback.
                if(currActivity instanceof Inventory_Screen)
                {
                    ((Inventory_Screen)currActivity).onScanStopped(msg.arg1);
                }
                if(currActivity instanceof Settings_Screen)
                {
                    ((Settings_Screen)currActivity).onScanStopped(msg.arg1);
                }
                if(currActivity instanceof FetchRSSI_Screen)
                {
                    ((FetchRSSI_Screen)currActivity).onFetchRSSIStopped(msg.arg1);
                }
                if(currActivity instanceof Search_Screen)
                {
                    ((Search_Screen)currActivity).onSearchStopped(msg.arg1);
                }

                // Runs after the screen callbacks, so they still see the running operation. It
                // applies for any screen, including a null one, but only on SUCCESS. A failed stop
                // leaves the operation set, and a later start then clears the cache.
                if (msg.arg1 == QRSAppStatemachine.SUCCESS)
                {
                    TagCache.getTagCacheInstance().setCurrentOperation(TagCache.NO_OPERATION);
                    TagCache.getTagCacheInstance().setIsStopped();
                }
                break;
            }
            case QRSAppStatemachine.UPDATE_ON_TAGREPORT: {
                // Inventory_Screen is checked on its own, before the else chain that picks one of
                // the remaining screen types.
                if(currActivity instanceof Inventory_Screen) {
                    ((Inventory_Screen)currActivity).onTagReportReceived();
                }
                if(currActivity instanceof MainActivity) {
                    ((MainActivity)currActivity).onTagReportReceived();
                }
                else if(currActivity instanceof Access_Screen) {
                    ((Access_Screen)currActivity).onTagReportReceived();
                }
                else if(currActivity instanceof Search_Screen) {
                    ((Search_Screen)currActivity).onTagReportReceived();
                }
                else if(currActivity instanceof FetchRSSI_Screen) {
                    ((FetchRSSI_Screen)currActivity).onTagReportReceived();
                }
                break;
            }
            case QRSAppStatemachine.UPDATE_ON_CONFIG_APPLIED:
            {
                // Config_Screen and SetConfig_Screen receive a success boolean, while MainActivity
                // receives the raw result code.
                if(currActivity instanceof Config_Screen)
                    ((Config_Screen)currActivity).onConfigApplied(msg.arg1 == QRSAppStatemachine.SUCCESS);
                if(currActivity instanceof MainActivity)
                    ((MainActivity)currActivity).onConfigApplied(msg.arg1);
                if(currActivity instanceof SetConfig_Screen)
                    ((SetConfig_Screen)currActivity).onConfigApplied(msg.arg1 == QRSAppStatemachine.SUCCESS);

                // The configuration is committed only on SUCCESS, and after the screens are told.
                // A commit failure is logged and swallowed, so the screens are not told about it.
                if (msg.arg1 == QRSAppStatemachine.SUCCESS)
                {
                    try {
                        Config.getConfigInstance().commitToCache();
                        Log.d(TAG, "commitToCache successfull");
                    }
                    catch (IOException | JSONException e)
                    {
                        Log.d(TAG, " Exception during commitToCache  " + e.toString());
                    }
                }
                break;
            }
            case QRSAppStatemachine.UPDATE_ON_ACCESS_STARTED: {
                if(currActivity instanceof Access_Screen)
                    ((Access_Screen)currActivity).onAccessStarted();

                // The access configuration is committed whatever arg1 holds and whichever screen
                // is shown, including none.
                try {
                    Config.getConfigInstance().commitAccessConfigToCache();
                    Log.d(TAG, "commitAccessConfigToCache successfull");
                }
                catch (IOException | JSONException e)
                {
                    Log.d(TAG, " Exception during commitAccessConfigToCache  " + e.toString());
                }
                break;
            }
            case QRSAppStatemachine.UPDATE_ON_ACCESS_FAILED:
                // Only Access_Screen gets the failure code. Other screens are handled as a stop,
                // with the failure code still in arg1.
                if (currActivity instanceof Access_Screen) {
                    ((Access_Screen)currActivity).onAccessFailed(msg.arg1);
                    break;
                }
                // falls through to the access-stopped handling for other screens
            case QRSAppStatemachine.UPDATE_ON_ACCESS_STOPPED:
            {
                if(currActivity instanceof Access_Screen)
                    ((Access_Screen)currActivity).onAccessStopped();
                if(currActivity instanceof MainActivity)
                    ((MainActivity)currActivity).onAccessStopped();
                if(currActivity instanceof Settings_Screen)
                    ((Settings_Screen)currActivity).onAccessStopped();

                // A failure that falls through here carries a non-SUCCESS arg1, so the current
                // operation stays set.
                if (msg.arg1 == QRSAppStatemachine.SUCCESS) {
                    TagCache.getTagCacheInstance().setCurrentOperation(TagCache.NO_OPERATION);
                    TagCache.getTagCacheInstance().setIsStopped();
                }
                break;
            }
            case QRSAppStatemachine.UPDATE_ON_FETCHRSSISTARTED: {
                // Non-RSSI screens return early, so the tag cache and the operation are left as
                // they were.
                if(!(currActivity instanceof FetchRSSI_Screen))
                    return;
                Log.d(TAG, "UPDATE_ON_FETCHRSSISTARTED arg1" + msg.arg1);
                if (msg.arg1 == QRSAppStatemachine.READER_RESUMED || msg.arg1 == QRSAppStatemachine.SUCCESS) {
                    Log.d(TAG, "Calling TagCache UPDATE_ON_FETCHRSSISTARTED");
                    // Same keep-or-clear rule as scans and searches, keyed to FETCHRSSI_OPERATION.
                    if (TagCache.getTagCacheInstance().getCurrentOperation() != TagCache.NO_OPERATION || TagCache.getTagCacheInstance().getPreviousOperation()!= TagCache.FETCHRSSI_OPERATION) {
                        Log.d(TAG, "QRSStatus.ON_RESUME: ");
                        TagCache.getTagCacheInstance().clearTagCache();
                    }
                    Log.d(TAG, "TagCache.getPreviousOperation(): "+TagCache.getTagCacheInstance().getPreviousOperation());
                    TagCache.getTagCacheInstance().setCurrentOperation(TagCache.FETCHRSSI_OPERATION);
                    Log.d(TAG, "TagCache.getCurrentOperation(): "+TagCache.getTagCacheInstance().getCurrentOperation());
                }
                ((FetchRSSI_Screen) currActivity).onFetchRSSIStarted(msg.arg1);
                break;
            }
            case QRSAppStatemachine.UPDATE_ON_TAGDATARESOLVED: {
                // The flag is cleared before the screen check, so resolution counts as finished
                // even when the product screen is no longer shown.
                QRSAppStatemachine.getSMInstance().resolvingTagData = false;
                Log.d(TAG, ":resolvingTagData: " + QRSAppStatemachine.getSMInstance().resolvingTagData);
                if(!(currActivity instanceof ProductInfo_Screen))
                    return;
                Log.d(TAG, "UPDATE_ON_TAGDATARESOLVED arg1" + msg.arg1);
                ((ProductInfo_Screen)currActivity).onTagDataResolved();
                break;
            }
            case QRSAppStatemachine.UPDATE_ON_PRESETSOVERRIDDEN:
                if(!(currActivity instanceof OverridePresets_Screen))
                    return;
                Log.d(TAG, "UPDATE_ON_PRESETSOVERRIDDEN arg1" + msg.arg1);
                ((OverridePresets_Screen)currActivity).onPresetsOverridden(msg.arg1);
                break;
            // The cast needs msg.obj to be a QRSPresets or null. A message queued through postMsg
            // arrives with null here.
            case QRSAppStatemachine.UPDATE_ON_PRESETSRECEIVED:
                if(!(currActivity instanceof OverridePresets_Screen))
                    return;
                Log.d(TAG, "UPDATE_ON_PRESETSRECEIVED msg.obj" + (QRSPresets)msg.obj);
                ((OverridePresets_Screen)currActivity).updateCheckBoxes((QRSPresets)msg.obj);
                break;
            case QRSAppStatemachine.UPDATE_ON_FETCHTAGS_FAILED: {
                Log.d(TAG, "UPDATE_ON_FETCHTAGS_FAILED arg1: " + msg.arg1);
                // The failure is logged for every screen but delivered only to FetchTags_Screen.
                if (currActivity instanceof FetchTags_Screen) {
                    ((FetchTags_Screen)currActivity).onFetchTagsFailed(msg.arg1);
                }
                break;
            }
            case QRSAppStatemachine.UPDATE_ON_UNSUPPORTEDCONFIGURATION:
            {
                Log.d(TAG, "UPDATE_ON_UNSUPPORTEDCONFIGURATION");
                if(currActivity instanceof MainActivity)
                    ((MainActivity)currActivity).onUnsupportedConfigIndication();
                 // Each supporting screen type is tested in turn, and non-matching screens ignore
                 // the indication.
                 if(currActivity instanceof Config_Screen)
                    ((Config_Screen)currActivity).onUnsupportedConfigIndication();
                if(currActivity instanceof SetRFConfig_Screen)
                    ((SetRFConfig_Screen)currActivity).onUnsupportedConfigIndication();
                if(currActivity instanceof SetPreFilter_Screen)
                    ((SetPreFilter_Screen)currActivity).onUnsupportedConfigIndication();
                break;
            }
            case QRSAppStatemachine.UPDATE_ON_CONFIGREQUESTSUCCESS:
            {
                Log.d(TAG, "UPDATE_ON_CONFIGREQUESTSUCCESS");
                // Only the RF and pre-filter configuration screens react, and neither receives
                // arg1.
                if(currActivity instanceof SetRFConfig_Screen)
                    ((SetRFConfig_Screen)currActivity).onConfigRequestSuccess();
                if(currActivity instanceof SetPreFilter_Screen)
                    ((SetPreFilter_Screen)currActivity).onConfigRequestSuccess();
                break;
            }
            case QRSAppStatemachine.UPDATE_ON_FETCHCONFIG:
            {
                Log.d(TAG, "UPDATE_ON_FETCHCONFIG arg1: " + msg.arg1);
                // Other screens ignore the code, and any code without a case leaves the switch
                // after the log line above.
                if(currActivity instanceof Config_Screen)
                    ((Config_Screen)currActivity).onFetchConfig(msg.arg1);
                break;
            }
        }
    }
}
