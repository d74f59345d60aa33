/*
 * An Android screen for editing reader start and stop triggers. The user picks a start trigger, a
 * stop trigger and, for tag observation, a tag-found condition. On each resume it checks the
 * reader state, loads the QRSStartStopTriggers held by Config (or creates a new one), binds the
 * views and fills the start and stop spinners. Spinner listeners then enable or disable the
 * dependent fields and, when values were stored, copy them back in. Saving maps spinner positions
 * to trigger codes, parses the text fields, writes -1 for unused parameters, stores the object in
 * Config and asks the state machine to apply it. After a save, or on the arrow or back press, it
 * starts SetConfig_Screen and finishes itself.
 */
package com.DRASANO.app_layout;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;

import com.DRASANO.Configs.Config;
import com.DRASANO.Utils.IntParser;
import com.DRASANO.Utils.UtilityMethods;
import com.DRASANO.statemachine.QRSAppStatemachine;
import com.qti.qrs.QRSStartStopTriggers;

import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.List;

public class SetTriggerParam_Screen extends AppCompatActivity {

    Button saveTriggerButton;
    /**
     * The trigger object being edited. It stays null until onPostResume gets past the reader state
     * check, and the save button checks for that null before calling saveConfiguration.
     */
    private QRSStartStopTriggers startStopTriggers;
    /**
     * True only when Config already held a trigger object on the latest resume; every update
     * method uses it to decide whether to copy stored values into its field.
     */
    private boolean preFilled;
    /**
     * These views are looked up in onPostResume, not onCreate, so the listeners and update methods
     * depend on onPostResume having bound them first.
     */
    Spinner startTrigSpinner, stopTrigSpinner,tagFoundSpinner;
    EditText offset,period,duration,utcTime,timeout,numTags, numAttempts, idleTimeout;
    ImageView myArrow;
    private final String TAG = getClass().getSimpleName();
    /**
     * Text written into disabled fields and used as the last tag-found entry. saveTagFoundConfig
     * turns a field holding exactly this text into -1, and updateUtcTime compares it with the
     * stored UTC time ignoring case.
     */
    private final String notApplicableStr = "NOT Applicable";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_set_trigger_param_screen);

        myArrow = findViewById(R.id.my_arrow);

        // The arrow leaves without saving; finish() removes this screen, so the started
        // SetConfig_Screen does not sit on top of it.
        myArrow.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                Intent intentFromSetTriggerParamToSetConfig = new Intent(SetTriggerParam_Screen.this, SetConfig_Screen.class);
                startActivity(intentFromSetTriggerParamToSetConfig);
                finish();
            }
        });

        saveTriggerButton = findViewById(R.id.saveTriggerButton);

        saveTriggerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               Log.d(TAG,"saveTriggerParamButton: onClickListener");
                // Below reader state 2 onPostResume loads nothing, so there is nothing to save.
                if (startStopTriggers == null) {
                    return;
                }
                saveConfiguration();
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
        // Undoes the registration made in onPostResume, so UIHandler holds this screen as current
        // only between its resume and its pause.
        UIHandler.getInstance().setCurrActivity(null);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        Log.d(TAG, "onPostResume");
        UIHandler.getInstance().setCurrActivity(SetTriggerParam_Screen.this);
        int readerState = QRSAppStatemachine.getSMInstance().getQrsState();

        Log.d(TAG, "onPostResume readerState = " + readerState);
        // Below STATE_REGISTERED the method shows a toast and returns before any view is bound or
        // any trigger is loaded, so startStopTriggers keeps whatever it held before, which is null
        // on a first resume.
        if (readerState < QRSAppStatemachine.STATE_REGISTERED) {
            sendToastMessage(QRSAppStatemachine.INCORRECT_STATE);
            return;
        }


        // Reset on every resume because the branch below only ever sets it to true; without this,
        // a true value from an earlier resume would survive when Config now returns null.
        preFilled = false;
        //checking if start stop trigger params are already saved in Config
        startStopTriggers = Config.getConfigInstance().getTriggerParam();

        if (null == startStopTriggers) {
            // A fresh object is edited when Config holds none; Config receives it only when
            // saveConfiguration reaches setTriggerParam.
            startStopTriggers = new QRSStartStopTriggers();
        } else {
            preFilled = true;
        }

        Log.d(TAG, "TriggerParams: " + startStopTriggers.toString());

        startTrigSpinner = findViewById(R.id.starTrigSpinner);


        utcTime = findViewById(R.id.utcTimeValView);

        offset = findViewById(R.id.offsetValView);
        // Passing null removes any transformation set in the layout, so the numbers show as typed.
        // The same is done for each numeric field below.
        offset.setTransformationMethod(null);

        period = findViewById(R.id.periodValView);
        period.setTransformationMethod(null);

        duration = findViewById(R.id.durationValView);
        duration.setTransformationMethod(null);

        stopTrigSpinner = findViewById(R.id.stopTriggerSpinner);


        timeout = findViewById(R.id.timeoutValView);
        timeout.setTransformationMethod(null);

        tagFoundSpinner = findViewById(R.id.tagFoundSpinner);

        numTags = findViewById(R.id.numTagValView);
        numTags.setTransformationMethod(null);

        numAttempts = findViewById(R.id.numAttemptValView);
        numAttempts.setTransformationMethod(null);

        idleTimeout = findViewById(R.id.idleTimeValView);
        idleTimeout.setTransformationMethod(null);



        // Both spinners are filled only after every view is bound, because their listeners write
        // into the text fields and into tagFoundSpinner.
        updateStartTriggerSpinner();
        updateStopTriggerSpinner();

    }


    /**
     * Builds a new adapter on each resume and attaches the listener that calls the four
     * start-field update methods. Position 0 is IMMEDIATE and position 1 is PERIODIC, which match
     * the type codes 0 and 1 that saveConfiguration stores.
     */
    private void updateStartTriggerSpinner() {
        Log.d(TAG, "updateStartTriggerSpinner called with prefilled = " + preFilled);
        // create List for filling the content of the Spinners
        List<String> startTriggerList = Arrays.asList("IMMEDIATE", "PERIODIC");

        ArrayAdapter<String> startTriggerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, startTriggerList);
        startTrigSpinner.setAdapter(startTriggerAdapter);

        TriggerSpinnerSelection triggerListener = new TriggerSpinnerSelection();
        startTrigSpinner.setOnItemSelectedListener(triggerListener);

        // If Triggers are already configured , display the previous configuration on the screen
        if (preFilled) {
            int startTrigValSelected = startStopTriggers.getStartTriggerType();
            // A stored type outside 0..1 falls back to IMMEDIATE, so setSelection always gets a
            // valid position; a stored 5, for example, shows IMMEDIATE.
            if(startTrigValSelected < 0 || startTrigValSelected > 1) {
                startTrigValSelected = 0;
            }

            startTrigSpinner.setSelection(startTrigValSelected);
        }

    }


    /**
     * Receives true only for PERIODIC. Otherwise it writes notApplicableStr and disables the
     * field. When enabled and preFilled, it shows the stored text, but blanks it when that text is
     * the not-applicable value saved under IMMEDIATE. For example, stored "not applicable" also
     * blanks, since the check ignores case.
     */
    private void updateUtcTime(boolean isPeriodicSelected) {

        Log.d(TAG, "updateUtcTime called with isPeriodicSelected = " + isPeriodicSelected + " prefilled = " + preFilled);
        if(!isPeriodicSelected) {
            utcTime.setText(notApplicableStr);
            utcTime.setEnabled(false);
            return;
        }

        utcTime.setEnabled(true);
        // Clearing first means that switching from IMMEDIATE to PERIODIC with nothing stored
        // leaves an empty box rather than the not-applicable text.
        utcTime.getText().clear();
        if (preFilled) {
            utcTime.setText(startStopTriggers.getUtctime());
            int index = startTrigSpinner.getSelectedItemPosition();
            Log.d(TAG, "fetching UTCtime  " + utcTime.getText().toString() + " index: " + index);
            if ( index == 1 && (startStopTriggers.getUtctime().toUpperCase()).equals(notApplicableStr.toUpperCase())) {
                utcTime.setText("");
            }
        }
    }

    /**
     * Same pattern as updateUtcTime. Here the stored sentinel is -1, which saveConfiguration
     * writes under IMMEDIATE. For example, after saving IMMEDIATE and then choosing PERIODIC, the
     * field shows empty rather than "-1", and saving it empty stores 0.
     */
    private void updateOffset(boolean isPeriodicSelected) {
        if(!isPeriodicSelected) {
            offset.setText(notApplicableStr);
            offset.setEnabled(false);
            return;
        }
        offset.setEnabled(true);
        offset.getText().clear();
        // If Triggers are already configured , display the previous configuration on the screen
        if (preFilled) {
            offset.setText(String.valueOf(startStopTriggers.getOffset()));
            int index = startTrigSpinner.getSelectedItemPosition();
            if ( index == 1 && startStopTriggers.getOffset() == -1) {
                offset.setText("");
            }
        }
    }

    /**
     * Same enable, clear and restore steps as updateOffset, applied to the period field with -1
     * shown as empty.
     */
    private void updatePeriod(boolean isPeriodicSelected) {
        if(!isPeriodicSelected) {
            period.setText(notApplicableStr);
            period.setEnabled(false);
            return;
        }
        period.setEnabled(true);
        period.getText().clear();
        // If Triggers are already configured , display the previous configuration on the screen
        if (preFilled) {
            period.setText(String.valueOf(startStopTriggers.getPeriod()));
            int index = startTrigSpinner.getSelectedItemPosition();
            if ( index == 1 && startStopTriggers.getPeriod() == -1) {
                period.setText("");
            }
        }
    }

    /**
     * Same enable, clear and restore steps as updateOffset, applied to the duration field with -1
     * shown as empty.
     */
    private void updateDuration(boolean isPeriodicSelected) {
        if(!isPeriodicSelected) {
            duration.setText(notApplicableStr);
            duration.setEnabled(false);
            return;
        }
        duration.setEnabled(true);
        duration.getText().clear();
        // If Triggers are already configured , display the previous configuration on the screen
        if (preFilled) {
            duration.setText(String.valueOf(startStopTriggers.getDuration()));
            int index = startTrigSpinner.getSelectedItemPosition();
            if ( index == 1 && startStopTriggers.getDuration() == -1) {
                duration.setText("");
            }
        }
    }

    /**
     * Positions 0, 1 and 2 stand for stop types 2, 3 and 4, as written by saveConfiguration. The
     * switch below inverts that mapping, and a stored type outside 2..4 leaves index at 0
     * (IMMEDIATE).
     */
    private void updateStopTriggerSpinner() {
        Log.d(TAG, "updateStopTriggerSpinner called with prefilled = " + preFilled);
        // create List for filling the content of the second Spinner
        List<String> stopTriggerList = Arrays.asList("IMMEDIATE", "DURATION", "TAG OBSERVATION");
        ArrayAdapter<String> stopTriggerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, stopTriggerList);
        stopTrigSpinner.setAdapter(stopTriggerAdapter);

        StopTriggerSpinnerSelection stopTriggerListener = new StopTriggerSpinnerSelection();
        stopTrigSpinner.setOnItemSelectedListener(stopTriggerListener);

        if (preFilled) {
            int stopTrigValSelected = startStopTriggers.getStopTriggerType();
            int index = 0;

            // stop trigger types: 2 = IMMEDIATE, 3 = DURATION, 4 = TAG OBSERVATION
            switch (stopTrigValSelected) {
                case 2:
                    index = 0;
                    break;
                case 3:
                    index = 1;
                    break;
                case 4:
                    index = 2;
                    break;
            }

            stopTrigSpinner.setSelection(index);
        }

    }

    /**
     * Enabled for DURATION and TAG OBSERVATION. A stored -1, which is what IMMEDIATE saves, is
     * shown as an empty box under either of those positions.
     */
    private void updateTimeout(boolean isSelected) {
        if(!isSelected) {
            timeout.setText(notApplicableStr);
            timeout.setEnabled(false);
            return;
        }
        timeout.setEnabled(true);
        timeout.getText().clear();
        // If Triggers are already configured , display the previous configuration on the screen
        if (preFilled) {
            timeout.setText(String.valueOf(startStopTriggers.getTimeout()));
            int index = stopTrigSpinner.getSelectedItemPosition();
            if ( (index == 1 || index == 2 ) && startStopTriggers.getTimeout() == -1) {
                timeout.setText("");
            }
        }
    }

    /**
     * Rebuilds the tag-found adapter every time the stop spinner reports a selection. When the
     * stop trigger is not TAG OBSERVATION, it selects the not-applicable entry and writes the
     * three dependent fields directly. Otherwise it enables them and attaches the listener that
     * fills them.
     */
    private void updateTagFoundSpinner(boolean isSelected) {
        Log.d(TAG, "updateTagFoundSpinner called with isSelected = " + isSelected+ " prefilled = " + preFilled);
        List<String> tagFoundList = Arrays.asList("N_TAGS_OR_TIMEOUT", "NO_MORE_NEW_TAGS_OR_TIMEOUT",
                "N_ATTEMPTS_OR_TIMEOUT", "N_UNIQUE_TAGS_OR_TIMEOUT", "NO_MORE_UNIQUE_TAGS_OR_TIMEOUT", notApplicableStr);
        ArrayAdapter<String> tagFoundAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, tagFoundList);

        tagFoundSpinner.setAdapter(tagFoundAdapter);
        tagFoundSpinner.setEnabled(true);
        if(!isSelected) {
            // Position 5 is the notApplicableStr entry at the end of tagFoundList.
            tagFoundSpinner.setSelection(5);
            tagFoundSpinner.setEnabled(false);

            numTags.setText(notApplicableStr);
            numTags.setEnabled(false);
            numAttempts.setText(notApplicableStr);
            numAttempts.setEnabled(false);
            idleTimeout.setText(notApplicableStr);
            idleTimeout.setEnabled(false);
            return;
        }

        tagFoundSpinner.setEnabled(true);
        numTags.setEnabled(true);
        numAttempts.setEnabled(true);
        idleTimeout.setEnabled(true);
        TagFoundSpinnerSelection tagFoundListener = new TagFoundSpinnerSelection();
        // From now on, selections on the tag-found spinner call updateNumTags, updateNumAttempts
        // and updateIdleTimeout with the flags for that condition.
        tagFoundSpinner.setOnItemSelectedListener(tagFoundListener);

        // If Triggers are already configured , display the previous configuration on the screen
        if (preFilled) {
            // The stored tag-found value is used directly as a spinner position, matching
            // saveTagFoundConfig, which stores the position itself.
            tagFoundSpinner.setSelection(startStopTriggers.getTagFoundtrigger());
        }

    }

    /**
     * Enabled for N_TAGS_OR_TIMEOUT and N_UNIQUE_TAGS_OR_TIMEOUT (positions 0 and 3). A stored -1
     * is shown empty only under those positions.
     */
    private void updateNumTags(boolean isSelected) {
        Log.d(TAG, "updateNumTags called with isSelected = " + isSelected + " prefilled = " + preFilled);
        if(!isSelected) {
            numTags.setText(notApplicableStr);
            numTags.setEnabled(false);
            return;
        }
        numTags.setEnabled(true);
        numTags.getText().clear();
        if (preFilled) {
            numTags.setText(String.valueOf(startStopTriggers.getNumber_of_tags()));
            int index = tagFoundSpinner.getSelectedItemPosition();
            if ((index == 0 || index == 3) && (startStopTriggers.getNumber_of_tags() == -1)) {
                numTags.setText("");
            }
        }

    }

    /**
     * Enabled for N_TAGS_OR_TIMEOUT and N_ATTEMPTS_OR_TIMEOUT (positions 0 and 2). A stored -1 is
     * shown empty only under those positions.
     */
    private void updateNumAttempts(boolean isSelected) {
        Log.d(TAG, "updateNumAttempts called with isSelected = " + isSelected + " prefilled = " + preFilled);
        if(!isSelected) {
            numAttempts.setText(notApplicableStr);
            numAttempts.setEnabled(false);
            return;
        }

        numAttempts.setEnabled(true);
        numAttempts.getText().clear();
        if (preFilled) {
            numAttempts.setText(String.valueOf(startStopTriggers.getNum_of_attempts()));
            int index = tagFoundSpinner.getSelectedItemPosition();
            if ((index == 0 || index ==2) && (startStopTriggers.getNum_of_attempts() == -1)) {
                numAttempts.setText("");
            }
        }

    }

    /**
     * Enabled for the two no-more-tags conditions (positions 1 and 4). A stored -1 is shown empty
     * under those positions, as logged just before the check.
     */
    private void updateIdleTimeout(boolean isSelected) {
        Log.d(TAG, "updateIdleTimeout called with isSelected = " + isSelected + " prefilled = " + preFilled);
        if(!isSelected) {
            idleTimeout.setText(notApplicableStr);
            idleTimeout.setEnabled(false);
            return;
        }
        idleTimeout.setEnabled(true);
        idleTimeout.getText().clear();
        if (preFilled) {
            idleTimeout.setText(String.valueOf(startStopTriggers.getIdle_time()));
            int index = tagFoundSpinner.getSelectedItemPosition();
            Log.d(TAG, "idleTimeout = " + idleTimeout.getText().toString() + " index = " + index);
            if ((index == 1 || index == 4) &&(startStopTriggers.getIdle_time() == -1)) {
                idleTimeout.setText("");
            }
        }
    }


    /**
     * Writes start fields, then stop fields, into startStopTriggers, and only then hands the
     * object to Config and the state machine. Any rejected input returns early with a toast. In
     * that case fields already written on the object stay changed, but setTriggerParam,
     * QRSSetTriggerConfig and the screen change are all skipped.
     */
    private void saveConfiguration() {

        //setting all the necessary params in QRSStartStopTriggers based on what start and stop triggers were selected from the spinner drop down

        int index = startTrigSpinner.getSelectedItemPosition();

        // IMMEDIATE stores sentinels: notApplicableStr for the time and -1 for the numbers. The
        // update methods turn these back into empty boxes when PERIODIC is chosen later.
        switch(index) {
            case 0: //* case when startTrigSpinner index is 0 (IMMEDIATE)
                startStopTriggers.setStartTriggerType(0);
                startStopTriggers.setUtctime(notApplicableStr);
                startStopTriggers.setOffset(-1);
                startStopTriggers.setPeriod(-1);
                startStopTriggers.setDuration(-1);
                break;

            case 1: //* case when startTrigSpinner index is 1 (PERIODIC)
                startStopTriggers.setStartTriggerType(1);

                String inputstring = utcTime.getText().toString();
                // ISO_ZONED_DATE_TIME needs a date, a time and an offset or zone. Text without an
                // offset, or the not-applicable text, fails parsing and shows the format toast.
                DateTimeFormatter formatter = DateTimeFormatter.ISO_ZONED_DATE_TIME;
                try {
                    ZonedDateTime enteredTime = ZonedDateTime.parse(inputstring, formatter);
                    ZonedDateTime currentTime = ZonedDateTime.now(ZoneOffset.UTC);

                    // The difference is positive when the entered time is in the past. For
                    // example, 90 seconds before now gives 90 > 60 and is rejected, while 30
                    // seconds before now, or any future time, gives 30 or a negative value and
                    // passes.
                    long secondsDifference = Duration.between(enteredTime, currentTime).getSeconds();
                    if(secondsDifference > 60) {
                        Toast.makeText(this, "Entered time is more than 60 seconds behind current time", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    startStopTriggers.setUtctime(inputstring);
                } catch(DateTimeParseException e) {
                    Toast.makeText(this, "Invalid UTC time format", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Offset, period and duration follow one rule: empty text stores 0, text that
                // UtilityMethods.parseLong cannot parse (null result) shows a toast and returns,
                // and anything else stores the parsed Long.
                inputstring = offset.getText().toString();
                if(!inputstring.isEmpty()) {
                    //check if the input is valid Long
                    Object parseResp = UtilityMethods.parseLong(inputstring);
                    if(null == parseResp) {
                        Toast.makeText(this,"Enter a valid offset value",Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        startStopTriggers.setOffset((Long) parseResp);
                    }

                } else {
                    startStopTriggers.setOffset(0);
                }

                inputstring = period.getText().toString();
                if(!inputstring.isEmpty()) {
                    //check if the input is valid Long
                    Object parseResp = UtilityMethods.parseLong(inputstring);
                    if(null == parseResp) {
                        Toast.makeText(this,"Enter a valid period value",Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        startStopTriggers.setPeriod((Long) parseResp);
                    }

                } else {
                    startStopTriggers.setPeriod(0);
                }

                inputstring = duration.getText().toString();
                if(!inputstring.isEmpty()) {
                    //check if the input is valid Long
                    Object parseResp = UtilityMethods.parseLong(inputstring);
                    if(null == parseResp) {
                        Toast.makeText(this,"Enter a valid duration value",Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        startStopTriggers.setDuration((Long) parseResp);
                    }

                } else {
                    startStopTriggers.setDuration(0);
                }
                break;

        }

        //* case when stopTrigSpinner index is (0: IMMEDIATE, 1: DURATION, 2:TAG OBSERVE)
        index = stopTrigSpinner.getSelectedItemPosition();

        // Stop positions 0, 1 and 2 become type codes 2, 3 and 4, and each case passes that same
        // code to saveTagFoundConfig.
        switch (index) {
            case 0: // IMMEDIATE
                startStopTriggers.setStopTriggerType(2);
                startStopTriggers.setTimeout(-1);
                // The result is ignored for codes 2 and 3, because for those codes
                // saveTagFoundConfig only writes -1 values and returns true.
                saveTagFoundConfig(2);
                break;

            case 1:  // DURATION
                startStopTriggers.setStopTriggerType(3);
                // For DURATION, empty text stores 0 and an unparseable value returns with a toast
                // before Config is touched.
                String inputstring = timeout.getText().toString();
                if(!inputstring.isEmpty()) {
                    //check if the input is valid Long
                    Object parseResp = UtilityMethods.parseLong(inputstring);
                    if(null == parseResp) {
                        Toast.makeText(this,"Enter a valid timeout value",Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        startStopTriggers.setTimeout((Long) parseResp);
                    }
                } else {
                    startStopTriggers.setTimeout(0);
                }
                saveTagFoundConfig(3);
                break;

            case 2: // TAG OBSERVE
                startStopTriggers.setStopTriggerType(4);
                inputstring = timeout.getText().toString();

                if(!inputstring.isEmpty()) {
                    //check if the input is valid Long
                    Object parseResp = UtilityMethods.parseLong(inputstring);
                    if(null == parseResp) {
                        Toast.makeText(this,"Enter a valid timeout value",Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        startStopTriggers.setTimeout((Long) parseResp);
                    }

                } else {
                    startStopTriggers.setTimeout(0);
                }
                // Only code 4 can be rejected in saveTagFoundConfig. Its false result ends the
                // save here, after its toast, before Config is updated.
                if (!saveTagFoundConfig(4)) {
                    return;
                }
                break;

        }

        //setting all the necessary params in Config
        Config.getConfigInstance().setTriggerParam(startStopTriggers);
        // Reads the object back from Config to log what was stored.
        Log.d(TAG, Config.getConfigInstance().getTriggerParam().toString());

        //Making the call to SetTriggerParam
        int ret = QRSAppStatemachine.getSMInstance().QRSSetTriggerConfig();
        // The state machine's result code is shown as a toast, and the screen returns to
        // SetConfig_Screen whatever that code is.
        sendToastMessage(ret);

        //Ending this activity and returning to Config Screen
        Intent intentFromSetTriggerParamsToSetConfig = new Intent(SetTriggerParam_Screen.this, SetConfig_Screen.class);
        startActivity(intentFromSetTriggerParamsToSetConfig);
        finish();

    }

    /**
     * Writes the tag-found fields for the given stop trigger type (2, 3 or 4). Parameters not used
     * by the chosen condition are set to -1. For other types nothing is written. Returns false,
     * after its toast, when an entered value is rejected.
     */
    private boolean saveTagFoundConfig(int stopTrigTypeSelected) {

        // stop trigger types: 2 = IMMEDIATE, 3 = DURATION, 4 = TAG OBSERVATION
        if(stopTrigTypeSelected == 2 || stopTrigTypeSelected == 3) {
            startStopTriggers.setTagFoundtrigger(-1); // IGNORE tag found params else points to previously stored values
            startStopTriggers.setNumber_of_tags(-1);
            startStopTriggers.setNum_of_attempts(-1);
            startStopTriggers.setIdle_time(-1);
        }

        // continue following if the tag found selection is valid for all other cases
        if(stopTrigTypeSelected == 4) {
            // The spinner position itself is stored as the tag-found trigger, so the order of
            // tagFoundList in updateTagFoundSpinner defines the stored codes 0 to 4. If position 5
            // (not applicable) is chosen, 5 is stored and no case below runs, leaving the three
            // parameters as they were.
            int tagFoundTypeSelected = tagFoundSpinner.getSelectedItemPosition();
            // set tag found trigger type into start stop param set
            startStopTriggers.setTagFoundtrigger(tagFoundTypeSelected);

            switch (tagFoundTypeSelected) {
                // Reads both the tag count and the attempts, and sets idle time to -1. For each
                // field, empty text stores 0, the not-applicable text stores -1, and anything else
                // goes through IntParser.bound.
                case 0: // N_TAGS_OR_TIMEOUT
                    //get value by parsing textbox
                    String inputstring = numTags.getText().toString();

                    if(!inputstring.isEmpty()) {
                        if(inputstring.equals(notApplicableStr)) {
                            startStopTriggers.setNumber_of_tags(-1);
                        } else {
                            // bound returns either one of the two IntParser sentinels or a value
                            // that is cast to Integer. Both sentinels must be checked before the
                            // cast.
                            Object parseResp = IntParser.bound(inputstring);
                            if(IntParser.FAILED.equals(parseResp)) {
                                Toast.makeText(this,"Enter a valid num tags value",Toast.LENGTH_SHORT).show();
                                return false;
                            }

                            if(IntParser.NUMBER_TOO_LARGE.equals(parseResp)) {
                                Toast.makeText(this,"Num tags  value is too large",Toast.LENGTH_SHORT).show();
                                return false;
                            }

                            startStopTriggers.setNumber_of_tags((Integer)parseResp);
                        }
                    } else {
                        startStopTriggers.setNumber_of_tags(0);
                    }


                    //get value by parsing textbox
                    String nTagsAttemptsString = numAttempts.getText().toString();

                    if(!nTagsAttemptsString.isEmpty()) {
                        if(nTagsAttemptsString.equals(notApplicableStr)) {
                            startStopTriggers.setNum_of_attempts(-1);
                        } else {

                            // check if input is valid
                            Object parseResp = IntParser.bound(nTagsAttemptsString);
                            if(IntParser.FAILED.equals(parseResp)) {
                                Toast.makeText(this,"Enter a valid num attempts value",Toast.LENGTH_SHORT).show();
                                return false;
                            }

                            if(IntParser.NUMBER_TOO_LARGE.equals(parseResp)) {
                                Toast.makeText(this,"Num attempts value is too large",Toast.LENGTH_SHORT).show();
                                return false;
                            }

                            startStopTriggers.setNum_of_attempts((Integer)parseResp);

                        }
                    } else {
                        startStopTriggers.setNum_of_attempts(0);
                    }



                    // Idle time is not part of this condition, so it is marked unused with -1.
                    startStopTriggers.setIdle_time(-1);
                    break;

                // Both no-more-tags conditions use only the idle time, which is parsed as a Long;
                // the tag count and attempts are marked -1.
                case 1: // NO_MORE_NEW_TAGS_OR_TIMEOUT
                case 4: // NO_MORE_UNIQUE_TAGS_OR_TIMEOUT
                    //get value by parsing idle_time textbox
                    startStopTriggers.setNumber_of_tags(-1);
                    startStopTriggers.setNum_of_attempts(-1);
                    String idleTimeString = idleTimeout.getText().toString();

                    if(!idleTimeString.isEmpty()) {
                        if(idleTimeString.equals(notApplicableStr)) {
                            startStopTriggers.setIdle_time(-1);
                        } else {
                            //check if the input is valid Long
                            Object parseResp = UtilityMethods.parseLong(idleTimeString);
                            if(null == parseResp) {
                                Toast.makeText(this,"Enter a valid offset value",Toast.LENGTH_SHORT).show();
                                return false;
                            } else {
                                startStopTriggers.setIdle_time((Long) parseResp);
                            }

                        }
                    } else {
                        startStopTriggers.setIdle_time(0);
                    }


                    break;

                // Uses only the attempts count, with the same empty, not-applicable and IntParser
                // rules as above; tag count and idle time become -1.
                case 2: // N_ATTEMPTS_OR_TIMEOUT
                    startStopTriggers.setNumber_of_tags(-1);
                    String nAttemptsString = numAttempts.getText().toString();

                    if(!nAttemptsString.isEmpty()) {
                        if(nAttemptsString.equals(notApplicableStr)) {
                            startStopTriggers.setNum_of_attempts(-1);
                        } else {
                            // check if input is valid
                            Object parseResp = IntParser.bound(nAttemptsString);
                            if(IntParser.FAILED.equals(parseResp)) {
                                Toast.makeText(this,"Enter a valid num attempts value",Toast.LENGTH_SHORT).show();
                                return false;
                            }
                            if(IntParser.NUMBER_TOO_LARGE.equals(parseResp)) {
                                Toast.makeText(this,"Num attempts value is too large",Toast.LENGTH_SHORT).show();
                                return false;
                            }
                            startStopTriggers.setNum_of_attempts((Integer)parseResp);
                        }

                    } else {
                        startStopTriggers.setNum_of_attempts(0);
                    }


                    startStopTriggers.setIdle_time(-1);
                    break;

                // Uses only the tag count, with the same empty, not-applicable and IntParser rules
                // as N_TAGS_OR_TIMEOUT; attempts and idle time become -1.
                case 3: // N_UNIQUE_TAGS_OR_TIMEOUT
                    //get value by parsing textbox
                    String nUniqueTagsString = numTags.getText().toString();
                    if(!nUniqueTagsString.isEmpty()) {
                        if(nUniqueTagsString.equals(notApplicableStr)) {
                            startStopTriggers.setNumber_of_tags(-1);
                        } else {
                            // check if input is valid
                            Object parseResp = IntParser.bound(nUniqueTagsString);
                            if(IntParser.FAILED.equals(parseResp)) {
                                Toast.makeText(this,"Enter a valid num tags value",Toast.LENGTH_SHORT).show();
                                return false;
                            }

                            if(IntParser.NUMBER_TOO_LARGE.equals(parseResp)) {
                                Toast.makeText(this,"Num tags value is too large",Toast.LENGTH_SHORT).show();
                                return false;
                            }

                            startStopTriggers.setNumber_of_tags((Integer)parseResp);
                        }

                    } else {
                        startStopTriggers.setNumber_of_tags(0);
                    }


                    startStopTriggers.setNum_of_attempts(-1);
                    startStopTriggers.setIdle_time(-1);
                    break;

            }

        }
        return true;
    }

    /**
     * Maps the listed status codes to fixed texts. Any other value shows REQUEST_PROCESSING. It is
     * called both with the state machine's result after a save and with INCORRECT_STATE from
     * onPostResume.
     */
    private void sendToastMessage(int status) {
        CharSequence toastMsg = "REQUEST_PROCESSING";
        switch (status) {
            case 16:
                toastMsg = "Reader Uninitialized";
                break;
            case 17:
                toastMsg = "INCORRECT STATE";
                break;
            case 1:
                toastMsg = "OPERATION IN PROGRESS, WAIT";
                break;
            case 3:
                toastMsg = "LIC_INVALID, INSTALL LICENSE";
                break;
            case 50:
                toastMsg = "UNSPECIFIED_ERROR";
                break;
        }

        Toast toast = Toast.makeText(getApplicationContext(), toastMsg, Toast.LENGTH_SHORT);
        toast.show();

    }


    /**
     * The start-field update methods are called only from here. A selection at position 1
     * (PERIODIC) enables the four fields, and any other position disables them and writes
     * notApplicableStr.
     */
    private class TriggerSpinnerSelection implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
            Log.d(TAG, "TriggerSpinnerSelection onItemSelected: pos = " + pos);
            updateUtcTime(pos == 1);
            updateOffset(pos == 1);
            updatePeriod(pos == 1);
            updateDuration(pos == 1);
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
            Log.d(TAG, "onNothingSelected");

        }

    }

    /**
     * Attached once TAG OBSERVATION is chosen, and setAdapter does not remove it. A later
     * selection of position 5 passes false to all three updates, which write notApplicableStr into
     * each field.
     */
    private class TagFoundSpinnerSelection implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
            Log.d(TAG, "TagFoundSpinnerSelection onItemSelected: pos = " + pos);
            // The booleans follow the tag-found list order: counts for 0 and 3, attempts for 0
            // and 2, idle time for 1 and 4.
            updateNumTags(pos == 0 || pos == 3);
            updateNumAttempts(pos == 0 || pos == 2);
            updateIdleTimeout(pos == 1 || pos == 4);
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
            Log.d(TAG, "onNothingSelected");
        }

    }

    /**
     * Timeout is enabled for DURATION and TAG OBSERVATION, and the tag-found controls only for TAG
     * OBSERVATION. For example, position 1 enables timeout while updateTagFoundSpinner moves to
     * position 5 and disables the rest.
     */
    private class StopTriggerSpinnerSelection implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
            Log.d(TAG, "StopTriggerSpinnerSelection onItemSelected: pos = " + pos);
            updateTimeout(pos == 1 || pos == 2);
            updateTagFoundSpinner(pos == 2);
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
            Log.d(TAG, "onNothingSelected");
        }

    }

}
