/*
 * Lets the user edit the reader's report parameters and sends them to the state machine. Each time
 * the screen resumes, onPostResume checks the reader state and takes the saved QRSReportParams
 * from Config, or a new one. It then fills the trigger spinner, the N field and the checkboxes
 * from that object, and the spinner's listener decides whether N applies. The save button reads
 * these views back into the same object, stores it and the product resolver flag in Config, calls
 * QRSSetReportConfig and returns to SetConfig_Screen. The back arrow, the back key and the
 * post-processing button leave without saving.
 */
package com.DRASANO.app_layout;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;

import com.DRASANO.Configs.Config;
import com.DRASANO.Utils.IntParser;
import com.DRASANO.statemachine.QRSAppStatemachine;
import com.qti.qrs.QRSReportParams;

import java.util.Arrays;
import java.util.List;

public class SetReportParam_Screen extends AppCompatActivity {

    private final String TAG = this.getClass().getSimpleName();

    Spinner reportTrigSpinner;
    EditText nValue;
    Button addPostProcessingButton;
    Button doneSetReportParamButton;
    ImageView myArrow;
    /**
     * Loaded or created in onPostResume and written back by the save button; it stays null until a
     * resume passes the reader state check.
     */
    QRSReportParams reportParameters;

    CheckBox firstFoundTime;
    CheckBox lastFoundTime;
    CheckBox peakRssiDbm100;
    CheckBox tagFoundCount;
    CheckBox pc,crc,xpc,dupCheckBox;
    CheckBox productResolverCheckBox;
    /**
     * True when Config already held report parameters, so the views show the saved values instead
     * of defaults.
     */
    private boolean preFilled;
    /**
     * Shown in the N field for triggers that take no N; the save button treats it like an empty
     * field and stores 0.
     */
    private final String notApplicableStr = "NOT Applicable";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_set_report_param_screen);
        myArrow = findViewById(R.id.my_arrow);
        myArrow.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                Intent intentFromSetReportParamToSetConfig = new Intent(SetReportParam_Screen.this, SetConfig_Screen.class);
                startActivity(intentFromSetReportParamToSetConfig);
                finish();
            }
        });

        addPostProcessingButton = findViewById(R.id.addPostFiltering);
        addPostProcessingButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                Log.d(TAG, "addPostProcessingButton: onClickListener");
                Intent intentFromSetReportParamsToPostProcessing = new Intent(SetReportParam_Screen.this, PostProcessing_Screen.class);
                startActivity(intentFromSetReportParamsToPostProcessing);
                finish();
            }
        });
        doneSetReportParamButton = findViewById(R.id.saveReportParam);
        doneSetReportParamButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                Log.d(TAG, "doneSetReportParamButton: onClickListener");
                // Below reader state 2 onPostResume loads nothing, so there is nothing to save.
                if (reportParameters == null) {
                    return;
                }

                // The spinner position is stored as the trigger type, so the list order in
                // updateTrigValSpinner must match the trigger values; choosing CONTINUOUS, at
                // position 3, stores 3.
                reportParameters.setTrigger_type(reportTrigSpinner.getSelectedItemPosition());

                String inputStr = nValue.getText().toString();
                if ( ! inputStr.isEmpty() && ! inputStr.equals(notApplicableStr)) {
                    // bound returns either one of the IntParser marker objects or the parsed
                    // number, which is cast to int below; each marker stops the save with a toast
                    // before anything is stored in Config.
                    Object parseResp = IntParser.bound(inputStr);
                    if (IntParser.FAILED.equals(parseResp)) {
                        Toast.makeText(SetReportParam_Screen.this, "Enter valid value of N", Toast.LENGTH_SHORT).show();
                        return;
                    } else if (IntParser.NUMBER_TOO_LARGE.equals(parseResp)) {
                        Toast.makeText(SetReportParam_Screen.this, "Entered value of N is too large", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    reportParameters.setNumber_of_trigger_event((int)parseResp);
                } else {
                    // An empty field or the placeholder stores 0, which updateTrigNVal later shows
                    // as an empty field, so the value survives a round trip unchanged.
                    reportParameters.setNumber_of_trigger_event(0);
                }

                reportParameters.setReport_first_found_time_stamp(firstFoundTime.isChecked());
                reportParameters.setReport_last_found_time_stamp(lastFoundTime.isChecked());
                reportParameters.setReport_peak_rssi(peakRssiDbm100.isChecked());
                reportParameters.setReport_tag_found_count(tagFoundCount.isChecked());
                reportParameters.setReport_pc(pc.isChecked());
                reportParameters.setReport_crc(crc.isChecked());
                reportParameters.setReport_xpc(xpc.isChecked());
                reportParameters.setReport_dup(dupCheckBox.isChecked());

                Config.getConfigInstance().setReportParam(reportParameters);
                // This log runs before the next line, so it prints the flag as it was before this
                // save.
                Log.d(TAG, "updateAllCheckBoxes productResolverCheckBox: " +
                        Config.getConfigInstance().isEnableProductResolver());
                // The product resolver flag is kept in Config itself, not in reportParameters.
                Config.getConfigInstance().setEnableProductResolver(productResolverCheckBox.isChecked());

                // The returned status is shown through sendToastMessage, but the screen returns to
                // SetConfig_Screen whatever the status is.
                int ret = QRSAppStatemachine.getSMInstance().QRSSetReportConfig();
                sendToastMessage(ret);

                Intent intentFromSetReportParamToSetConfig = new Intent(SetReportParam_Screen.this, SetConfig_Screen.class);
                startActivity(intentFromSetReportParamToSetConfig);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, SetConfig_Screen.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
        // Cleared on pause and set again in onPostResume, so UIHandler does not keep pointing at
        // this screen while it is paused.
        UIHandler.getInstance().setCurrActivity(null);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        Log.d(TAG, "onPostResume");
        UIHandler.getInstance().setCurrActivity(this);

        // Views are looked up below rather than in onCreate, so a resume with the reader below
        // STATE_REGISTERED leaves them as they were and only shows the INCORRECT_STATE message.
        int readerState = QRSAppStatemachine.getSMInstance().getQrsState();
        Log.d(TAG, "onPostResume readerState = " + readerState);
        if (readerState < QRSAppStatemachine.STATE_REGISTERED ) {
            sendToastMessage(QRSAppStatemachine.INCORRECT_STATE);
            return;
        }

        // Reset on each resume, since Config may have gained saved parameters since the last
        // visit.
        preFilled = false;
        reportParameters =  Config.getConfigInstance().getReportParam();
        if ( reportParameters == null) {
            reportParameters = new QRSReportParams();
            Log.d(TAG, "onPostResume reportParameters is null, calling constructor");
        } else {
            preFilled = true;
            Log.d(TAG, "onPostResume reportParameters is not null");
        }

        reportTrigSpinner = findViewById(R.id.reportTrigValSpinner);
        nValue = findViewById(R.id.nValView);
        // Removes any transformation so the N value is displayed as typed.
        nValue.setTransformationMethod(null);
        // Fills the spinner, whose listener in turn sets the N field through updateTrigNVal.
        updateTrigValSpinner();


        updateAllCheckBoxes();
    }

    private void updateAllCheckBoxes() {

        firstFoundTime = findViewById(R.id.firstFoundTimestampCheckbox);
        lastFoundTime = findViewById(R.id.lastFoundTimestampCheckbox);
        peakRssiDbm100 = findViewById(R.id.peakRssiCheckBox);
        tagFoundCount = findViewById(R.id.tagFoundCountCheckBox);
        pc = findViewById(R.id.pcCheckBox);
        crc = findViewById(R.id.crcCheckBox);
        xpc = findViewById(R.id.xpcCheckBox);
        dupCheckBox = findViewById(R.id.dupCheckBox);
        productResolverCheckBox = findViewById((R.id.productResolverCheckBox));
        // Saved parameters restore every report flag; a fresh object starts with peak RSSI and tag
        // found count checked, and the other boxes keep their layout state.
        if ( preFilled) {
            firstFoundTime.setChecked(reportParameters.isEnable_first_found_time_stamp());
            lastFoundTime.setChecked(reportParameters.isEnable_last_found_time_stamp());
            peakRssiDbm100.setChecked(reportParameters.isEnable_peak_rssi());
            tagFoundCount.setChecked(reportParameters.isEnable_tag_found_count());
            pc.setChecked(reportParameters.isEnable_pc());
            crc.setChecked(reportParameters.isEnable_crc());
            xpc.setChecked(reportParameters.isEnable_xpc());
            dupCheckBox.setChecked(reportParameters.isEnable_dup());
        } else {
            peakRssiDbm100.setChecked(true);
            tagFoundCount.setChecked(true);
        }
        Log.d(TAG, "updateAllCheckBoxes productResolverCheckBox: " +
                Config.getConfigInstance().isEnableProductResolver());
        // The product resolver box is taken from Config whether or not report parameters were
        // saved.
        productResolverCheckBox.setChecked(Config.getConfigInstance().isEnableProductResolver());
    }

    /**
     * Keeps the N field in step with the selected trigger: positions 0 to 2 take a count, while
     * positions 3 and 4 show the placeholder.
     */
    private class ReportTriggerSelection implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
            Log.d(TAG, "ReportTriggerSelection onItemSelected: pos = " + pos);

            //pos less thn 3 meanns user chose one of the below 3 values
            //"REPORT_AFTER_N_TAGS"
            //"REPORT_AFTER_N_MS"
            //"REPORT_AFTER_N_INVENTORY_ROUNDS"
            updateTrigNVal( (pos < 3) );
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
            Log.d(TAG, "onNothingSelected");
        }
    }

    private void updateTrigValSpinner() {
        // The order of this list defines the trigger type values stored by the save button and
        // read back by setSelection below.
        List<String> reportTriggList = Arrays.asList("REPORT_AFTER_N_TAGS",
                "REPORT_AFTER_N_MS", "REPORT_AFTER_N_INVENTORY_ROUNDS",
                        "CONTINUOUS", "USER_FETCH" );
        ArrayAdapter<String> reportTriggListAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, reportTriggList);
        reportTrigSpinner.setAdapter(reportTriggListAdapter);

        ReportTriggerSelection triggerListener = new ReportTriggerSelection();
        reportTrigSpinner.setOnItemSelectedListener(triggerListener);

        if ( preFilled) {
            // Restores the saved trigger; the selection is reported to ReportTriggerSelection,
            // which then sets up the N field.
            reportTrigSpinner.setSelection(reportParameters.getTrigger_type());
        }
    }

    /**
     * isSelected is true when the trigger takes an N. The field is cleared first so switching back
     * from a placeholder trigger gives an empty field; with saved parameters a stored N of 0 stays
     * empty, while a stored 50 is shown as 50.
     */
    private void updateTrigNVal(boolean isSelected) {
        if (! isSelected) {
            nValue.setText(notApplicableStr);
            return;
        }

        nValue.getText().clear();

        if (preFilled) {
            int n = reportParameters.getNumber_of_trigger_event();
            if (n == 0) {
                nValue.getText().clear();
                return;
            }
            nValue.setText(String.valueOf(n));
        }
    }

    /**
     * Maps a status code from the state machine to a short toast; any code not listed shows
     * REQUEST_PROCESSING.
     */
    private void sendToastMessage(int status) {
        CharSequence toastMsg = "REQUEST_PROCESSING";
        switch (status) {
            case 50:
                toastMsg = "UNSPECIFIED_ERROR";
                break;
            case 17:
                toastMsg = "INCORRECT STATE";
                break;
            case 16:
                toastMsg = "Reader Uninitialized";
                break;
            case 3:
                toastMsg = "LIC_INVALID, INSTALL LICENSE";
                break;
            case 1:
                toastMsg = "OPERATION IN PROGRESS, WAIT";
                break;
            default:
                break;
        }
        Toast toast = Toast.makeText(getApplicationContext(), toastMsg, Toast.LENGTH_SHORT);
        toast.show();
    }
}
