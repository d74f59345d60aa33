/*
 * Runs the main reader screen. On each resume it reads a JSON file in the app's data directory to
 * choose one of two state machines. In the application mode it mirrors reader state and license
 * state into the activate, scan, license, clear and settings controls. QRSAppStatemachine is given
 * UIHandler as its event handler, and this activity registers itself with UIHandler while resumed;
 * the public on… methods refresh the controls after each outcome. Listeners and callbacks share
 * state through the QRSAppStatemachine, TagCache and Config singletons. Tag list rebuilds are
 * debounced on UIHandler, snapshotted on ListBuildExecutor and submitted back on the UI thread.
 */
package com.DRASANO.app_layout;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemProperties;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.DRASANO.Configs.Config;
import com.DRASANO.Tag.Tag;
import com.DRASANO.Tag.TagListAdapter;
import com.DRASANO.TagCache.TagCache;
import com.DRASANO.Utils.ListBuildExecutor;
import com.DRASANO.statemachine.QRSAppStatemachine;
import com.DRASANO.statemachine.QRSAutoTestSM;
import com.qti.qrs.QRSAntennaID;
import com.qti.qrs.QRSTagData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    private final String TAG=getClass().getSimpleName();
    /**
     * Gate for the settings icon click. It is recomputed by updateSettingsIcon and is true only
     * when licenseState is 18 and reader capabilities have been fetched.
     */
    boolean enableSettings = false;
    Spinner qrsModeSpinner;
    /**
     * These views are bound in onCreate, except qrsModeSpinner, which is bound in
     * updateQRSModeSpinner. Any method that reads the spinner therefore needs that call to have
     * run first.
     */
    Button startStopScanButton,clearTagButton,activateDeactivateButton,
            installRevokeLicenseButton,kpiButton;
    RecyclerView recyclerTagReports;
    TagListAdapter tagListAdapter;
    TextView UIITextView,RSSITextView, CountTextView, uniqueTagsView,scanStatusLabel;
    /**
     * preFilled is true when Config held a QRS mode other than -1 at resume. Only then does
     * updateQRSModeSpinner preselect qrsMode instead of leaving the first option.
     */
    private boolean preFilled;
    private int qrsMode;
    /**
     * Lower-cased values of the baseband property that get only the QRS_ONLY option in the mode
     * spinner.
     */
    private static final Set<String> dataServicesDisabledBands = new HashSet<>(
            Arrays.asList("apq", "sda", "qcs")
    );
    private static final String BASEBAND_PROPERTY    = "ro.baseband";
    /**
     * Values of the "QRSSMMode" key in the JSON file that select which state machine onPostResume
     * starts; any other value starts neither.
     */
    private static final int MODE_QRSAPPSM       = 0;
    private static final int MODE_QRSAUTOTESTSM  = 1;
    private static final String QRSSM_MODE_FILENAME = "QRSSMMode.json";
    ImageView settings;

    /**
     * Kept as one field so that the exact instance posted by scheduleRefresh can be removed from
     * UIHandler in onDestroy.
     */
    private final Runnable refreshRunnable = this::buildAndSubmitListOffMain;
    /**
     * Debounce flag: set when a refresh is posted and cleared when it runs. While it is set,
     * further scheduleRefresh calls are dropped.
     */
    private boolean refreshScheduled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both singletons get the application context, which outlives this activity, rather than
        // the activity itself.
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        Log.d(TAG, ": onCreate");
        setContentView(R.layout.activity_main);
        Config.getConfigInstance().setContext(getApplicationContext());
        QRSAutoTestSM.getSMInstance().setContext(getApplicationContext());

        activateDeactivateButton = findViewById(R.id.activateDeactivateButton);
        installRevokeLicenseButton = findViewById(R.id.installRevokeLicenseButton);
        startStopScanButton = findViewById(R.id.StartStopScanButton);
        recyclerTagReports=findViewById(R.id.recyclerTagReports);
        UIITextView = findViewById(R.id.UIITextView);
        RSSITextView = findViewById(R.id.RSSITextView);
        CountTextView = findViewById(R.id.CountTextView);
        clearTagButton = findViewById(R.id.clearTagButton);
        // Clear Tags starts disabled and white. checkAndEnableClearTagButton turns it on once the
        // cache holds tags from a scan.
        clearTagButton.setEnabled(false);
        clearTagButton.setBackgroundColor(getResources().getColor(R.color.white));
        settings = findViewById(R.id.settings);
        kpiButton=findViewById(R.id.KPIButton);
        scanStatusLabel = findViewById(R.id.scanStatusLabel);
        uniqueTagsView = findViewById(R.id.uniqueTagsView);
    }

    @Override
    protected void onPause() {
        Log.d(TAG,"onPause");
        super.onPause();
        // Drops this activity from UIHandler while paused. handleQRSAppSMMode registers it again
        // on the next resume in application mode.
        UIHandler.getInstance().setCurrActivity(null);
    }

    @Override
    public void onBackPressed() {
        // Asks for confirmation before leaving. "No" has a null listener, so it only dismisses the
        // dialog.
        new AlertDialog.Builder(this)
                .setMessage("Are you sure you want to close the app?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Exit the app completely
                        MainActivity.this.finish();
                        // finishAffinity also finishes the activities below this one in the task
                        // that share its affinity, so the whole app closes rather than just this
                        // screen.
                        MainActivity.this.finishAffinity();
                    }
                })
                .setNegativeButton("No", null)
                .show();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG,":onDestroy");
        int readerState = QRSAppStatemachine.getSMInstance().getQrsState();
        Log.d(TAG, "onDestroy readerState = " + readerState);
        // Deactivates only when the reader is activated or beyond. The Throwable catch lets
        // onDestroy continue to the cleanup below even if the call fails.
        if (readerState >= QRSAppStatemachine.STATE_ACTIVATED) {
            try {
                int ret = QRSAppStatemachine.getSMInstance().QRSDeactivate();
                Log.d(TAG,"QRSDeactivate() ret="+ret);
            }catch(Throwable e){
                Log.e(TAG,"QRSDeactivate failed");
            }
        }
        super.onDestroy();
        // Removing the pending refresh and shutting the executor down stop a debounced rebuild
        // from running against this destroyed activity.
        UIHandler.getInstance().removeCallbacks(refreshRunnable);
        ListBuildExecutor.shutdown();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        Log.d(TAG,"onPostResume");
        // A new adapter is built on every resume, so the list starts empty until updateTagView or
        // a refresh submits content.
        tagListAdapter = new TagListAdapter(new TagListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(Tag item) {
                // Handle item click event
                Log.d(TAG, "onItemClick: " + item);
                QRSTagData tagData = new QRSTagData();
                tagData.setUii(item.getUIIData());
                //Handling PeakRSSI = -1
                tagData.setRssi(item.getPeakRSSI() == Tag.INVALID ? 0 : item.getPeakRSSI());
                Log.d(TAG, "tagData: " + tagData);
                Intent intentFromMainToProductInfo = new Intent(MainActivity.this, ProductInfo_Screen.class);
                intentFromMainToProductInfo.putExtra("tagObject", item);
                startActivity(intentFromMainToProductInfo);
                // The product screen opens in all cases. The resolve request is sent only when the
                // resolver is enabled in Config and the state machine is not already resolving, so
                // a second click during resolution opens the screen without a second request.
                if (Config.getConfigInstance().isEnableProductResolver() &&
                        !QRSAppStatemachine.getSMInstance().resolvingTagData) {
                    int ret = QRSAppStatemachine.getSMInstance().QRSResolveTagData(tagData);
                    Log.d(TAG, "ret: QRSResolveTagData: " + ret);
                }
            }
        });
        recyclerTagReports.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        recyclerTagReports.setAdapter(tagListAdapter);
        // Fixed size and no item animator keep large list swaps cheap during fast tag reporting.
        recyclerTagReports.setHasFixedSize(true); // perf improvement
        recyclerTagReports.setItemAnimator(null); // prevents heavy animations during big updates
        int qrsSMMode=0;
        try {
            // The file is read and parsed again for each of the three keys. If it is missing or
            // unparsable, the exception leaves qrsSMMode at 0, so the application state machine
            // runs. If the first key reads but a later one fails, qrsSMMode keeps the value
            // already read.
            qrsSMMode = getQRSSMModeObject().getInt("QRSSMMode");
            // Read QRSMode & MCC from config object
            QRSAutoTestSM.getSMInstance().setQrsMode(getQRSSMModeObject().getInt("QRSMode"));
            QRSAutoTestSM.getSMInstance().setMcc(getQRSSMModeObject().getInt("MCC"));
        } catch (IOException e) {
            Log.e(TAG,"getQRSSMMode: IOException: " + e.getMessage());
        } catch (JSONException e) {
            Log.e(TAG,"getQRSSMMode: JSONException: " + e.getMessage());
        }
        Log.d(TAG,"getQRSSMMode: " + qrsSMMode);

        // Only 0 and 1 are handled; any other QRSSMMode value starts no state machine and leaves
        // the buttons without listeners.
        if (qrsSMMode == MODE_QRSAPPSM) {
            handleQRSAppSMMode();
        } else if (qrsSMMode == MODE_QRSAUTOTESTSM){
            handleQRSAutoTestSMMode();
        }
    }

    /*
      Purpose: Initializes UI and reader state when running in
               QRS Application State Machine mode.

      - Registers MainActivity with the UIHandler and the UIHandler as
        QRSEventHandler with QRSAppStatemachine.
      - Retrieves the current reader state and QRS license state.
      - If the reader is uninitialized, starts the QRS State Machine.
      - Re-fetches reader and license states after starting the SM.
      - Updates activate/deactivate, inventory, and license buttons
        based on the current state.
      - Applies button click listeners for user actions.
      - Triggers reading of reader capabilities (QRSFetchReaderCap()).
      - Updates settings icon based on reader/license status.
      - Loads and updates the selected QRS mode from configuration.
     */
    private void handleQRSAppSMMode()
    {
        // Registration with UIHandler happens before the state machine starts, so events raised
        // during start-up can find this activity.
        UIHandler.getInstance().setCurrActivity(this);
        int readerState = QRSAppStatemachine.getSMInstance().getQrsState();
        Log.d(TAG, "onPostResume readerState before = " + readerState);
        int licenseState = QRSAppStatemachine.getSMInstance().getQRSLicenseState();
        Log.d(TAG, "onPostResume licenseState before = " + licenseState);
        if (readerState == QRSAppStatemachine.STATE_NOT_STARTED) {
            // The event handler is set only on the first start. Later resumes reuse the handler
            // already held by the singleton.
            QRSAppStatemachine.getSMInstance().setQrsEventHandler(UIHandler.getInstance());
            QRSAppStatemachine.getSMInstance().startQRSSM();
        }
        // States are read again because startQRSSM may have moved them. The buttons below reflect
        // the post-start values.
        readerState = QRSAppStatemachine.getSMInstance().getQrsState();
        Log.d(TAG, "onPostResume readerState after = " + readerState);
        licenseState = QRSAppStatemachine.getSMInstance().getQRSLicenseState();
        Log.d(TAG, "onPostResume licenseState after = " + licenseState);
        updateActivateDeactivateButtons(readerState, licenseState);
        updateInventoryButtons(readerState);
        updateInstallRevokeLicenseButton(licenseState);

        // Listeners are attached here rather than in onCreate, so in auto-test mode the buttons
        // are never wired.
        udpateButtonListeners();

        int ret = QRSAppStatemachine.getSMInstance().QRSFetchReaderCap();
        Log.d(TAG, "onPostResume QRSFetchReaderCap = " + ret);
        // Computed now, and computed again in onReaderCapReceived, because getReaderCapFetched may
        // still be false right after QRSFetchReaderCap returns.
        updateSettingsIcon();

        preFilled = false;
        qrsMode = Config.getConfigInstance().getQRSMode();
        Log.d(TAG, "onPostResume: qrsMode: " + qrsMode);
        // Config returns -1 when no mode is stored. In that case the spinner keeps its default
        // first option.
        preFilled = (qrsMode != -1);
        updateQRSModeSpinner();
    }

    /*
      Purpose: Starts the QRS Automation Test State Machine.

       - Retrieves the current reader state (before and after starting SM).
       - If the reader is uninitialized, starts the QRS Auto Test SM.
       - Logs reader state transitions for debugging/automation testing.
     */
    private void handleQRSAutoTestSMMode()
    {
        int readerState = QRSAutoTestSM.getSMInstance().getQrsState();
        Log.d(TAG, "onPostResume readerState before = " + readerState);
        // Starts the auto-test machine only once. Later resumes in this mode only log the state.
        if (readerState == QRSAutoTestSM.STATE_NOT_STARTED) {
            QRSAutoTestSM.getSMInstance().startQRSSM();
        }
        readerState = QRSAutoTestSM.getSMInstance().getQrsState();
        Log.d(TAG, "onPostResume readerState after = " + readerState);
    }

    private JSONObject getQRSSMModeObject() throws IOException, JSONException {
        // The file sits in the parent of the cache directory, which is the app's private data
        // directory. A missing file surfaces as an IOException from FileReader.
        File qrsSMmModeFile = new File(getApplicationContext().getCacheDir().getParent(), QRSSM_MODE_FILENAME);
        StringBuilder stringBuilder = new StringBuilder();
        try (BufferedReader bufferedReader = new BufferedReader(new FileReader(qrsSMmModeFile))) {
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // Lines are rejoined with newlines, so the whole file must hold one JSON object
                // for the JSONObject constructor to succeed.
                stringBuilder.append(line).append("\n");
            }
        }
        String qrsSMModeResponse = stringBuilder.toString();
        return new JSONObject(qrsSMModeResponse);
    }

    /*
    Purpose: Updates the text and enabled state of the Install/Revoke License button based on the reader's license state.
     */
    private void updateInstallRevokeLicenseButton(int licenseState)
    {
        // Only license states 20, 18, 2 and 3 change the button. Any other value leaves its
        // previous text, color and enabled state in place. Only 18 and 3 enable it; they are the
        // two states the click listener acts on.
        Log.d(TAG, "updateInstallRevokeLicenseButton: licenseState: " + licenseState);
        switch(licenseState) {
            case 20:
                installRevokeLicenseButton.setText("Install \nLicense");
                installRevokeLicenseButton.setEnabled(false);
                installRevokeLicenseButton.setBackgroundColor(getResources().getColor(R.color.white));
                break;
            case 18:
                installRevokeLicenseButton.setText("Revoke \nLicense");
                installRevokeLicenseButton.setEnabled(true);
                installRevokeLicenseButton.setBackgroundColor(getResources().getColor(R.color.purple));
                break;
            case 2:
                installRevokeLicenseButton.setText("License \n Under Check");
                installRevokeLicenseButton.setEnabled(false);
                installRevokeLicenseButton.setBackgroundColor(getResources().getColor(R.color.white));
                break;
            case 3:
                installRevokeLicenseButton.setText("Install \nLicense");
                installRevokeLicenseButton.setEnabled(true);
                installRevokeLicenseButton.setBackgroundColor(getResources().getColor(R.color.purple));
                break;
        }
    }

    /**
     * Only updates the flag; the settings icon's look is not changed here. The click listener
     * checks the flag at click time.
     */
    private void updateSettingsIcon() {
        int licenseState = QRSAppStatemachine.getSMInstance().getQRSLicenseState();
        Log.d(TAG, "updateSettingsIcon: licenseState: " + licenseState);
        enableSettings = ((licenseState == 18) && QRSAppStatemachine.getSMInstance().getReaderCapFetched());
    }


    /*
      Purpose: Updates the state and label of the activate/deactivate button
               based on reader state and license state.

      - If license is valid:
            -> Enables the activate/deactivate button.
      - Otherwise:
            -> Disables the button.
      - In both cases the label follows the current reader state.
        - Note: In recovery, the current state does not tell whether the reader
                was activated. So to distinguish, it takes the previous state
                and acts accordingly.
     */
    private void updateActivateDeactivateButtons(int readerState, int licenseState)
    {
        // Only license state 18 enables the button. In both branches the label comes from the
        // reader state. For reader state 6 the previous state decides: for example, a previous
        // state of 4 shows Deactivate and a previous state of 2 shows Activate.
        if (licenseState == 18) {
            activateDeactivateButton.setEnabled(true);
            activateDeactivateButton.setBackgroundColor(getResources().getColor(R.color.purple));
            switch (readerState) {
                case 0:
                case 1:
                case 2:
                    activateDeactivateButton.setText("Activate");
                    break;
                case 3:
                case 4:
                case 5:
                    activateDeactivateButton.setText("Deactivate");
                    break;
                case 6:
                    int prevState = QRSAppStatemachine.getSMInstance().getQrsPrevState();
                    if (prevState >= 3) {
                        activateDeactivateButton.setText("Deactivate");
                    } else {
                        activateDeactivateButton.setText("Activate");
                    }
                    break;
                default:
                    break;
            }
        } else {
            activateDeactivateButton.setEnabled(false);
            activateDeactivateButton.setBackgroundColor(getResources().getColor(R.color.white));
            switch (readerState) {
                case 0:
                case 1:
                case 2:
                    activateDeactivateButton.setText("Activate");
                    break;
                case 3:
                case 4:
                    activateDeactivateButton.setText("Deactivate");
                    break;
                case 6:
                    int prevState = QRSAppStatemachine.getSMInstance().getQrsPrevState();
                    if (prevState >= 3) {
                        activateDeactivateButton.setText("Deactivate");
                    } else {
                        activateDeactivateButton.setText("Activate");
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /*
      Purpose: Updates the Start/Stop Scan buttons and tag display based on the reader state.

      - Enables/disables the Clear Tags button depending on the TagCache operation.
      - Disables the scan button if the current operation is neither 0 nor 1.
      - Otherwise, based on reader state:
            -> 0, 1, 5: Scan disabled.
            -> 2: Scan disabled; tag view cleared.
            -> 3, 6: Scan enabled only if config applied; tag view refreshed.
            -> 4: Stop Scan enabled; tag view refreshed.
     */

    private void updateInventoryButtons(int readerState) {

        // Checks if the Clear Tag button should be enabled or disabled
        checkAndEnableClearTagButton();

        // Any TagCache operation other than scan or none disables scanning whatever the reader
        // state is, so scanning cannot start while another cache operation is in progress.
        if (!((TagCache.getTagCacheInstance().getCurrentOperation() == TagCache.SCAN_OPERATION) ||
                TagCache.getTagCacheInstance().getCurrentOperation() == TagCache.NO_OPERATION)) {
            updateScanButtons(false, "Start Scan");
        } else {
            // Reader states not listed below leave the scan button unchanged.
            switch (readerState) {
                case QRSAppStatemachine.STATE_NOT_STARTED:
                case QRSAppStatemachine.STATE_UNREGISTERED:
                case QRSAppStatemachine.STATE_ACCESS_STARTED:
                    updateScanButtons(false, "Start Scan");
                    break;

                case QRSAppStatemachine.STATE_REGISTERED:
                    updateScanButtons(false, "Start Scan");
                    // Reaching the registered state clears the tag display, so deactivation or a
                    // failed activation wipes the visible list.
                    updateTagView(true);
                    break;
                case QRSAppStatemachine.STATE_ACTIVATED:
                case QRSAppStatemachine.STATE_CMD_PENDING:
                    // Scanning is allowed only after the state machine reports its configuration
                    // as applied; onConfigApplied enables the button once that completes.
                    if (QRSAppStatemachine.getSMInstance().isConfigApplied()) {
                        updateScanButtons(true, "Start Scan");
                    } else {
                        updateScanButtons(false, "Start Scan");
                    }
                    updateTagView(false);
                    break;
                case QRSAppStatemachine.STATE_SCAN_STARTED:
                    updateScanButtons(true, "Stop Scan");
                    updateTagView(false);
                    break;
            }
        }
    }


    private void updateScanButtons(boolean state,String buttonText){
        Log.d(TAG,"state: " + state);
        // On disable the label is forced to "Start Scan" whatever buttonText was given.
        if (state) {
            startStopScanButton.setEnabled(true);
            startStopScanButton.setText(buttonText);
            startStopScanButton.setBackgroundColor(getResources().getColor(R.color.purple));
        } else {
            startStopScanButton.setEnabled(false);
            startStopScanButton.setText("Start Scan");
            startStopScanButton.setBackgroundColor(getResources().getColor(R.color.white));
        }
    }

    /*
     Purpose: Sets up click listeners for all main UI buttons.
     */
    private void udpateButtonListeners() {
        kpiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG,"kpiButton: onClickListener");
                Intent intentFromMainActivityToKPI = new Intent(MainActivity.this, KPI_Screen.class);
                startActivity(intentFromMainActivityToKPI);
            }
        });

        clearTagButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "clearTagButton: onClickListener");
                // Clears the view before the cache. Later the re-check can then see the empty
                // cache and grey the button.
                updateTagView(true);
                TagCache.getTagCacheInstance().clearTagCache();
                // Timers are reset only when no scan is running. Clearing during a scan keeps the
                // scan's timing and only empties the collected tags.
                if (QRSAppStatemachine.getSMInstance().getQrsState() < QRSAppStatemachine.STATE_SCAN_STARTED) {
                    Log.d(TAG, "clearTagButton called when scan is stopped, resetting start stop time");
                    QRSAppStatemachine.getSMInstance().resetScanTimers();
                }
                checkAndEnableClearTagButton();
            }
        });


        startStopScanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG,"startStopScanButton: onClickListener");
                // The state is read once per click, so at most one of the start, stop or pending
                // branches below acts. For example, in STATE_ACTIVATED a click starts a scan with
                // the antenna stored in Config.
                int readerState = QRSAppStatemachine.getSMInstance().getQrsState();
                if (readerState < QRSAppStatemachine.STATE_ACTIVATED) {
                    Log.d(TAG, "Incorrect State");
                    return;
                }
                if (readerState == QRSAppStatemachine.STATE_ACTIVATED) {
                    QRSAppStatemachine.getSMInstance().QRSStartScan(Config.getConfigInstance().getConfigAntennaID());
                }
                if (readerState == QRSAppStatemachine.STATE_SCAN_STARTED){
                    // Stop uses antenna ID 0 rather than the configured antenna used for start.
                    QRSAppStatemachine.getSMInstance().QRSStopScan(new QRSAntennaID(0));
                }
                if (readerState == QRSAppStatemachine.STATE_CMD_PENDING) {
                    Log.d(TAG, " Operation in Progress ");
                    sendToastMessage("OPERATION IN PROGRESS");
                    return;
                }
            }
        });

        activateDeactivateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG,"activateDeactivateButton: onClickListener");
                int readerState = QRSAppStatemachine.getSMInstance().getQrsState();
                // A pending command whose previous state was below activated is an activation in
                // progress, so the click is refused. Otherwise the click continues to the checks
                // below with the pending state.
                if ((readerState == QRSAppStatemachine.STATE_CMD_PENDING)) {
                    int prevState = QRSAppStatemachine.getSMInstance().getQrsPrevState();
                    if (prevState < QRSAppStatemachine.STATE_ACTIVATED) {
                        sendToastMessage("OPERATION IN PROGRESS");
                        return;
                    }
                }
                // These two conditions are exclusive on the same readerState, so one click either
                // activates or deactivates, never both.
                if (readerState < QRSAppStatemachine.STATE_ACTIVATED) {
                    // The selected label is mapped to a mode constant, with the last branch as the
                    // fallback when neither of the first two matches.
                    String qrsModeSpinnerSelection = (String) qrsModeSpinner.getSelectedItem();
                    Log.d(TAG, "qrsModeSpinnerSelection: " + qrsModeSpinnerSelection);
                    int qrsMode;
                    if (qrsModeSpinnerSelection == "QRS_WWAN") {
                        qrsMode = QRSAppStatemachine.MODE_QRS_WWAN;
                    } else if (qrsModeSpinnerSelection == "QRS_ONLY") {
                        qrsMode = QRSAppStatemachine.MODE_QRS_ONLY;
                    } else {
                        qrsMode = QRSAppStatemachine.MODE_QRS_WWAN_QRS_UNINTERRUPTED;
                    }

                    Log.d(TAG, "qrsMode: " + qrsMode);
                    // A failed request is reported only by toast for these two return codes. The
                    // button label itself changes later through onActivated.
                    int ret = QRSAppStatemachine.getSMInstance().QRSActivate(qrsMode);
                    Log.d(TAG,"activateDeactivateButtonListener: ret: " + ret);
                    if (ret == QRSAppStatemachine.OPERATION_IN_PROGRESS) {
                        sendToastMessage(" OPERATION IN PROGRESS ");
                    }
                    if (ret == QRSAppStatemachine.INCORRECT_STATE) {
                        sendToastMessage(" INCORRECT STATE ");
                    }
                }
                if (readerState >= QRSAppStatemachine.STATE_ACTIVATED) {
                    int ret = QRSAppStatemachine.getSMInstance().QRSDeactivate();
                    if (ret == QRSAppStatemachine.OPERATION_IN_PROGRESS) {
                        sendToastMessage(" OPERATION IN PROGRESS, trying reset ");
                    }
                    if (ret == QRSAppStatemachine.READER_UNINITIALIZED) {
                        sendToastMessage(" READER UNINITIALIZED ");
                    }
                }
            }
        });

        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are ignored until enableSettings is true, so the settings screen opens
                // only with license state 18 and fetched reader capabilities.
                if(enableSettings) {
                    Log.d(TAG,"settingsButton: onClickListener");
                    Intent intentFromMainActivityToSettings = new Intent(MainActivity.this, Settings_Screen.class);
                    startActivity(intentFromMainActivityToSettings);
                }
            }
        });

        installRevokeLicenseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG,"installRevokeLicenseButton: onClickListener");
                int licenseState = QRSAppStatemachine.getSMInstance().getQRSLicenseState();
                Log.d(TAG,"licenseState: " + licenseState);
                // Only license states 2, 3 and 18 act: 2 only shows a toast, 3 installs and 18
                // revokes. Any return code not matched below shows no toast, and the button text
                // changes only when onLicenseStateChanged runs.
                switch (licenseState)
                {
                    case 2:
                        sendToastMessage("LICENSE_UNDER_CHECK");
                        break;
                    case 3:
                        int ret = QRSAppStatemachine.getSMInstance().QRSInstallLicense();
                        if (ret == 1) {
                            sendToastMessage(" OPERATION IN PROGRESS ");
                        }
                        if (ret == 50) {
                            sendToastMessage(" ERROR ");
                        }
                        if (ret == 17) {
                            sendToastMessage(" INCORRECT STATE ");
                        }
                        if (ret == 2) {
                            sendToastMessage(" LICENSE UNDER CHECK ");
                        }
                        if (ret == 18) {
                            sendToastMessage(" LICENSE VALID ");
                        }
                        break;
                    case 18:
                        // ret is the variable declared in the case 3 block. Java switch cases
                        // share one scope, so it is assigned here without a new declaration.
                        ret = QRSAppStatemachine.getSMInstance().QRSRevokeLicense();
                        if (ret == 49) {
                            sendToastMessage(" REVOKING LICENSE ");
                        }
                        if (ret == 1) {
                            sendToastMessage(" OPERATION IN PROGRESS ");
                        }
                        if (ret == 50) {
                            sendToastMessage(" ERROR ");
                        }
                        if (ret == 17) {
                            sendToastMessage(" INCORRECT STATE ");
                        }
                        if (ret == 2) {
                            sendToastMessage(" LICENSE UNDER CHECK ");
                        }
                        if (ret == 3) {
                            sendToastMessage(" LICENSE INVALID ");
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }

    // ---- UI refresh without blocking UI thread ----

    private void updateTagView(boolean clear)
    {
        // clear=true resets headers and the unique count to "0" and submits an empty list.
        // clear=false refreshes only while scanning, or when idle right after a scan, so the list
        // is left untouched during other cache operations.
        Log.d(TAG,"updateTagView called with clear = " + clear);

        if (clear) {
            UIITextView.setText("");
            RSSITextView.setText("");
            CountTextView.setText("");
            uniqueTagsView.setText("0");
            scanStatusLabel.setText("");
            tagListAdapter.submitList(java.util.Collections.emptyList());
        }
        else {
            Log.d(TAG,"TagCache.getPreviousOperation(): " +
                    TagCache.getTagCacheInstance().getPreviousOperation());
            Log.d(TAG,"TagCache.getCurrentOperation(): " +
                    TagCache.getTagCacheInstance().getCurrentOperation());

            if ((TagCache.getTagCacheInstance().getCurrentOperation() == TagCache.SCAN_OPERATION) ||
                    (TagCache.getTagCacheInstance().getCurrentOperation() == TagCache.NO_OPERATION
                            && TagCache.getTagCacheInstance().getPreviousOperation() == TagCache.SCAN_OPERATION)) {
                // An empty cache during or after a scan resets the display the same way as
                // clear=true and skips the refresh.
                if (TagCache.getTagCacheInstance().isTagCacheEmpty()) {
                    UIITextView.setText("");
                    RSSITextView.setText("");
                    CountTextView.setText("");
                    uniqueTagsView.setText("0");
                    scanStatusLabel.setText("");
                    tagListAdapter.submitList(java.util.Collections.emptyList());
                    return;
                }

                UIITextView.setText("UII");
                RSSITextView.setText("RSSI (dBm)");
                CountTextView.setText("Count");

                // The unique count is the number of entries in the cache map, so repeated reads of
                // one tag count once.
                int newUniqueTagsCount = TagCache.getTagCacheInstance().getTagCache().size();
                Log.d(TAG, "update unique count" + newUniqueTagsCount);
                uniqueTagsView.setText(Integer.toString(newUniqueTagsCount));

                // The status label is set only when the cache exceeds TagCache.MAX_TAGS. It is
                // reset to blank only by the clear and empty-cache paths above.
                if (TagCache.getTagCacheInstance().getTagCache().size() > TagCache.MAX_TAGS) {
                    scanStatusLabel.setText("UI Queue is Full, showing recent 1000 tags");
                }

                // Headers and count update right away, while the list itself is rebuilt through
                // the debounced refresh.
                scheduleRefresh();
            }
        }
    }

    private void scheduleRefresh() {
        Log.d(TAG,"scheduleRefresh");
        // For example, fifty tag reports arriving within 200 ms post a single refresh. The first
        // report schedules it and the other forty-nine return here.
        if (refreshScheduled) return;
        refreshScheduled = true;
        UIHandler.getInstance().postDelayed(refreshRunnable, 200L); // small debounce
    }

    private void buildAndSubmitListOffMain() {
        Log.d(TAG,"buildAndSubmitListOffMain");
        // Cleared before the rebuild starts, so a report that arrives while the snapshot is being
        // taken schedules a fresh refresh instead of being lost.
        refreshScheduled = false;

        ListBuildExecutor.getExecutor().submit(new Runnable() {
            @Override public void run() {

                // The snapshot is taken on the executor thread to keep list copying off the UI
                // thread.
                java.util.List<Tag> snapshot = TagCache.getTagCacheInstance().getTagListSnapshot();
                // Adapter and view updates must happen on the UI thread, so only the submit is
                // posted back.
                runOnUiThread(new Runnable() { // switch back to UI before touching views
                    @Override public void run() {
                        tagListAdapter.submitList(snapshot);
                    }
                });
            }
        });
    }

    private void checkAndEnableClearTagButton() {
        // Outside a scan, and outside the idle period right after one, the button is left exactly
        // as it was.
        if ((TagCache.getTagCacheInstance().getCurrentOperation() == TagCache.SCAN_OPERATION) ||
                ((TagCache.getTagCacheInstance().getCurrentOperation() == TagCache.NO_OPERATION) &&
                        (TagCache.getTagCacheInstance().getPreviousOperation() == TagCache.SCAN_OPERATION))) {
            if (!TagCache.getTagCacheInstance().isTagCacheEmpty()) {
                clearTagButton.setEnabled(true);
                clearTagButton.setBackgroundColor(getResources().getColor(R.color.purple));
            } else {
                clearTagButton.setEnabled(false);
                clearTagButton.setBackgroundColor(getResources().getColor(R.color.white));
            }
        }
    }

    /**
     * Status SUCCESS updates the buttons as activated, passing 3 alongside STATE_ACTIVATED, and
     * then applies all stored configuration. Scanning stays disabled until isConfigApplied or
     * onConfigApplied enables it.
     */
    public void onActivated(int status){
        int licenseState = QRSAppStatemachine.getSMInstance().getQRSLicenseState();
        Log.d(TAG,"onActivated: licenseState: " + licenseState);
        if (status == QRSAppStatemachine.SUCCESS) {
            updateActivateDeactivateButtons(3, licenseState);
            updateInventoryButtons(QRSAppStatemachine.STATE_ACTIVATED);
            if (QRSAppStatemachine.getSMInstance().QRSApplyAllConfig() == QRSAppStatemachine.UTCTIME_ERROR) {
                sendToastMessage("UTC Time Error for Periodic Trigger");
            }
        } else {
            // Any failure reverts the controls to the registered look, which also clears the tag
            // view. Airplane mode additionally gets a specific toast.
            if (status == QRSAppStatemachine.AIRPLANE_MODE_ACTIVATED) {
                sendToastMessage("Please turn OFF Airplane Mode");
            }
            updateActivateDeactivateButtons(2, licenseState);
            updateInventoryButtons(QRSAppStatemachine.STATE_REGISTERED);
        }
    }

    public void onDeactivated(){
        int licenseState = QRSAppStatemachine.getSMInstance().getQRSLicenseState();
        Log.d(TAG, "onDeactivated: licenseState: " + licenseState);
        // The cache is cleared before updateInventoryButtons runs, so its Clear Tags check sees an
        // empty cache and the registered state clears the tag view.
        TagCache.getTagCacheInstance().clearTagCache();
        updateActivateDeactivateButtons(2, licenseState);
        updateInventoryButtons(QRSAppStatemachine.STATE_REGISTERED);
    }

    public void onScanStarted(int status){
        // READER_RESUMED is handled like SUCCESS. Any other status leaves the controls as they
        // were.
        if ((status == QRSAppStatemachine.SUCCESS) || (status == QRSAppStatemachine.READER_RESUMED)) {
            updateInventoryButtons(QRSAppStatemachine.STATE_SCAN_STARTED);
            // If the cache is flagged as deactivated, the first scan after that starts from an
            // empty list and the flag is reset. Otherwise the previous results stay visible.
            if (TagCache.getTagCacheInstance().getIsDeactivated()) {
                TagCache.getTagCacheInstance().clearTagCache();
                updateTagView(true);
                TagCache.getTagCacheInstance().setIsDeactivated(false);
            } else {
                updateTagView(false);
            }
            checkAndEnableClearTagButton();
        }
    }

    public void onScanStopped(int status){
        if ((status == QRSAppStatemachine.SUCCESS) || (status == QRSAppStatemachine.READER_RESUMED)) {
            // Returning to the activated look re-enables Start Scan only if the configuration is
            // applied, and keeps the collected tags on screen.
            updateInventoryButtons(QRSAppStatemachine.STATE_ACTIVATED);
        }
    }

    public void onTagReportReceived()
    {
        // Runs for every report. The cheap header and count updates happen each time, while the
        // list rebuild is debounced by scheduleRefresh.
        checkAndEnableClearTagButton();
        updateTagView(false);
    }

    private void sendToastMessage(CharSequence toastMsg) {
        Toast toast = Toast.makeText(getApplicationContext(), toastMsg, Toast.LENGTH_SHORT);
        toast.show();
    }

    public void onConfigApplied(int status){
        Log.d(TAG,"onConfigApplied");
        if (status == QRSAppStatemachine.SUCCESS) {
            // The scan button's label is set to "Start Scan" on both outcomes; only the enabled
            // state and color differ.
            updateScanButtons(true,"Start Scan");
        } else {
            updateScanButtons(false,"Start Scan");
            sendToastMessage("SETCONFIG FAILED");
        }
    }

    public void onAccessStopped()
    {
        // Restores the activated look once an access operation ends.
        updateInventoryButtons(QRSAppStatemachine.STATE_ACTIVATED);
    }

    private void updateQRSModeSpinner() {
        // The spinner is bound here, so onReaderCapReceived and the activate listener rely on this
        // method having run first.
        qrsModeSpinner = findViewById(R.id.qrsModeSpinner);
        List<String> options = new ArrayList<>();

        // Basebands without data services only offer QRS_ONLY mode
        String basebandStr = SystemProperties.get(BASEBAND_PROPERTY);
        Log.d(TAG,"Update Spinner : BASEBAND_PROPERTY = " + basebandStr );
        // For example, a baseband of "SDA" lowercases to "sda", which is in the set, so options
        // become ["QRS_ONLY"]. Any value outside the set gives ["QRS_WWAN", "QRS_ONLY"].
        boolean contains = dataServicesDisabledBands.contains(basebandStr.toLowerCase());
        // Defaults to QRS_WWAN, so a preFilled mode that is neither QRS_ONLY nor uninterrupted
        // preselects the WWAN option.
        String modeStr = "QRS_WWAN";
        if (!contains) {
            options.add("QRS_WWAN");
        }
        options.add("QRS_ONLY");

        ArrayAdapter<String> rfidModeAdapter = new ArrayAdapter <>(this,
                android.R.layout.simple_spinner_item,options);
        qrsModeSpinner.setAdapter(rfidModeAdapter);

        if (preFilled) {
            Log.d(TAG, "updateQRSModeSpinner: qrsMode: " + qrsMode);
            if (qrsMode == QRSAppStatemachine.MODE_QRS_ONLY) {
                modeStr = "QRS_ONLY";
            } else if (qrsMode == QRSAppStatemachine.MODE_QRS_WWAN_QRS_UNINTERRUPTED) {
                modeStr = "QRS_WWAN_QRS_UNINTERRUPTED";
            }

            Log.d(TAG, "Mode string : " + modeStr);
            // If the chosen label is not among the options, only a warning is logged and the
            // spinner stays on its first option.
            int index = options.indexOf(modeStr);
            if (index >= 0) {
                qrsModeSpinner.setSelection(index);
            } else {
                Log.w(TAG, "Mode string not found in spinner options: " + modeStr);
            }
        }
        QRSModeSpinnerSelection qrsModeSpinnerSelection = new QRSModeSpinnerSelection();
        // Selections made from here on write straight into Config through the listener below.
        qrsModeSpinner.setOnItemSelectedListener(qrsModeSpinnerSelection);
    }

    private class QRSModeSpinnerSelection implements android.widget.AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(android.widget.AdapterView<?> adapterView, android.view.View view,
                                   int pos, long l) {
            // Labels other than the two checked below fall back to MODE_QRS_WWAN before being
            // stored in Config.
            String selectedItem = adapterView.getItemAtPosition(pos).toString();
            Log.d(TAG, "qrsModeSpinnerSelection: selectedItem = " + selectedItem);
            int mode;
            if (selectedItem.equals("QRS_ONLY")) {
                mode = QRSAppStatemachine.MODE_QRS_ONLY;
            } else if (selectedItem.equals("QRS_WWAN_QRS_UNINTERRUPTED")) {
                mode = QRSAppStatemachine.MODE_QRS_WWAN_QRS_UNINTERRUPTED;
            } else {
                mode = QRSAppStatemachine.MODE_QRS_WWAN;
            }
            Log.d(TAG, "qrsModeSpinnerSelection: mode = " + mode);
            Config.getConfigInstance().setQRSMode(mode);
        }

        @Override
        public void onNothingSelected(android.widget.AdapterView<?> adapterView) {
        }
    }

    public void onReaderCapReceived(){
        Log.d(TAG,"onReaderCapReceived");
        // The settings flag is recomputed now that capabilities have arrived.
        updateSettingsIcon();
        int ret = Config.getConfigInstance().loadFromCache();
        Log.d(TAG,"loadFormCache response: " + ret);
        // Config errors reset the QRS mode and config values, access errors reset only the access
        // values, and an unknown code resets all three.
        switch (ret) {
            case Config.LOADFROMCACHE_SUCCESS:
                Log.d(TAG, "Config Loaded from Cache");
                break;
            case Config.LOADCONFIGFROMCACHE_JSON_PARSING_ERROR:
                Log.d(TAG, "Error parsing config JSON from config file.");
                Config.getConfigInstance().setDummyQRSMode();
                Config.getConfigInstance().setDummyConfigValues();
                break;
            case Config.LOADCONFIGFROMCACHE_VALUES_NOT_SUPPORTED:
                Log.d(TAG, "Invalid values for config.");
                Config.getConfigInstance().setDummyQRSMode();
                Config.getConfigInstance().setDummyConfigValues();
                break;
            case Config.LOADACCESSFROMCACHE_JSON_PARSING_ERROR:
                Log.d(TAG, "Error parsing access JSON from config file.");
                Config.getConfigInstance().setDummyAccessConfigValues();
                break;
            case Config.LOADACCESSFROMCACHE_VALUES_NOT_SUPPORTED:
                Log.d(TAG, "Invalid values for access.");
                Config.getConfigInstance().setDummyAccessConfigValues();
                break;
            default:
                Log.d(TAG, "Unknown error occurred while loading config.");
                Config.getConfigInstance().setDummyQRSMode();
                Config.getConfigInstance().setDummyConfigValues();
                Config.getConfigInstance().setDummyAccessConfigValues();
                break;
        }
        // The mode is re-read after loading, so the spinner follows the cached value or the
        // fallback chosen above.
        qrsMode = Config.getConfigInstance().getQRSMode();
        Log.d(TAG, "updateQRSModeSpinner: qrsMode: " + qrsMode);
        String modeStr;
        if (qrsMode == QRSAppStatemachine.MODE_QRS_ONLY) {
            modeStr = "QRS_ONLY";
        } else if (qrsMode == QRSAppStatemachine.MODE_QRS_WWAN_QRS_UNINTERRUPTED) {
            modeStr = "QRS_WWAN_QRS_UNINTERRUPTED";
        } else {
            modeStr = "QRS_WWAN";
        }
        ArrayAdapter<String> adapter = (ArrayAdapter<String>) qrsModeSpinner.getAdapter();
        // getPosition returns -1 for a label not in the adapter, and that case only logs a
        // warning.
        int index = adapter.getPosition(modeStr);
        if (index >= 0) {
            qrsModeSpinner.setSelection(index);
        } else {
            Log.w(TAG, "Mode string not found in spinner options: " + modeStr);
        }
    }

    public void onLicenseStateChanged(int licenseState){
        Log.d(TAG, "onLicenseStateChanged: licenseState: " + licenseState);
        // A license change can alter every control, so the license button, settings flag, activate
        // button and scan controls are all refreshed from the current reader state.
        updateInstallRevokeLicenseButton(licenseState);
        updateSettingsIcon();
        int readerState = QRSAppStatemachine.getSMInstance().getQrsState();
        Log.d(TAG, "onLicenseStateChanged: readerState: " + readerState);
        updateActivateDeactivateButtons(readerState,licenseState);
        updateInventoryButtons(readerState);
        // License state 20 is the only one that shows this reboot toast.
        if (licenseState == 20) {
            CharSequence toastMsg = "License Installed, Please Reboot the Device";
            Toast toast = Toast.makeText(getApplicationContext(), toastMsg, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    public void onUnsupportedConfigIndication()
    {
        Log.d(TAG,"onUnsupportedConfigIndication");
        CharSequence toastMsg = "UNSUPPORTED CONFIG";
        // The toast is the only reaction; no controls are changed.
        sendToastMessage(toastMsg);
    }

}
