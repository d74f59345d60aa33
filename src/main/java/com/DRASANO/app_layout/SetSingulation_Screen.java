/*
 * Lets the user edit the reader's singulation settings and passes them to the state machine.
 * onPostResume checks the reader state and takes the saved QRSSingulationControl from Config, or a
 * new one. It reads the advanced singulation flag and fills the session, target and sel spinners
 * and the two number fields. The save button copies the views into that object, validates the
 * numbers and the sel choice, stores the object in Config, calls QRSSetSingulationConfig and
 * returns to SetConfig_Screen. The back arrow and the back key leave without saving.
 */
package com.DRASANO.app_layout;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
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
import com.DRASANO.statemachine.QRSAppStatemachine;
import com.qti.qrs.QRSSingulationControl;

import java.util.Arrays;
import java.util.List;

public class SetSingulation_Screen extends AppCompatActivity {

    private final String TAG = this.getClass().getSimpleName();
    /**
     * Null until a resume passes the reader state check; while it is null the save button skips
     * saving and just returns to SetConfig_Screen.
     */
    QRSSingulationControl singulationControl;
    Spinner sessionsSpinner;
    Spinner targetSpinner;
    Spinner selSpinner;
    EditText tagCount;
    EditText tagInCoverageTimeMs;
    Button doneSingulationButton;
    ImageView myArrow;
    /**
     * Read from Config on each resume; when false the target and sel spinners offer a single NOT
     * APPLICABLE entry.
     */
    private boolean AdvancedSingulationControlVal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_set_singulation_screen);
        myArrow = findViewById(R.id.my_arrow);
        myArrow.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                Intent intentFromSetSingulationToSetConfig = new Intent(SetSingulation_Screen.this, SetConfig_Screen.class);
                startActivity(intentFromSetSingulationToSetConfig);
                finish();
            }
        });
        doneSingulationButton = findViewById(R.id.saveSingulationButton);
        doneSingulationButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                Log.d(TAG, "doneSingulationControlButton: onClickListener");
                if (singulationControl != null) {
                    // Spinner positions are stored as the session, target and sel values; with
                    // advanced control off, the single placeholder entry gives position 0 for
                    // target and sel.
                    singulationControl.setSession(sessionsSpinner.getSelectedItemPosition());
                    singulationControl.setqRSTarget(targetSpinner.getSelectedItemPosition());
                    singulationControl.setqRSSelSl(selSpinner.getSelectedItemPosition());

                    String inputStr = tagCount.getText().toString();
                    // An empty field keeps whatever tag count the object already holds, so on a
                    // new object a blank field keeps its constructor value.
                    if ( ! inputStr.isEmpty() ) {
                        Object parseResp = IntParser.bound(inputStr);
                        if (IntParser.FAILED.equals(parseResp)) {
                            Toast.makeText(SetSingulation_Screen.this, "Enter a valid tag count", Toast.LENGTH_SHORT).show();
                            return;
                        } else if (IntParser.NUMBER_TOO_LARGE.equals(parseResp)) {
                            Toast.makeText(SetSingulation_Screen.this, "Tag count value is too large", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // bound returns an IntParser marker or the parsed number; each marker
                        // stops the save with a toast before anything reaches Config.
                        singulationControl.setTag_count((int) parseResp);
                    }

                    // The same rule applies to the coverage time: empty input keeps the current
                    // value, and bad or too large input stops the save.
                    inputStr = tagInCoverageTimeMs.getText().toString();
                    if (! inputStr.isEmpty()) {
                        Object parseResp = IntParser.bound(inputStr);
                        if (IntParser.FAILED.equals(parseResp)) {
                            Toast.makeText(SetSingulation_Screen.this, "Enter a valid tagInCoverageTimeMs", Toast.LENGTH_SHORT).show();
                            return;
                        } else if (IntParser.NUMBER_TOO_LARGE.equals(parseResp)) {
                            Toast.makeText(SetSingulation_Screen.this, "tagInCoverageTimeMs value is too large",
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        singulationControl.setTag_in_coverage_time_ms((int) parseResp);
                    }
                    // Counts the active prefilters in Config and treats a missing list as zero.
                    int numOfActivePrefilters = 0;
                    if (Config.getConfigInstance().getActivePreFilter() != null) {
                        numOfActivePrefilters = Config.getConfigInstance().getActivePreFilter().size();
                    }
                    // Sel position 2, the entry the toast calls sel_select, needs at least one
                    // active prefilter; since the placeholder list has one entry, this check can
                    // only fail when advanced control is on.
                    if ((numOfActivePrefilters == 0) && (selSpinner.getSelectedItemPosition() == 2)) {
                        Toast.makeText(SetSingulation_Screen.this,
                                "Enable atleast 1 prefilter if sel = sel_select", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    Config.getConfigInstance().setSingulationControl(singulationControl);
                    QRSAppStatemachine.getSMInstance().QRSSetSingulationConfig();
                }
                // Also reached when singulationControl is null, so the button leaves the screen in
                // every case except a failed validation.
                Intent intentFromSetSingulationToSetConfig = new Intent(SetSingulation_Screen.this, SetConfig_Screen.class);
                startActivity(intentFromSetSingulationToSetConfig);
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
        UIHandler.getInstance().setCurrActivity(null);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        Log.d(TAG, "onPostResume");
        UIHandler.getInstance().setCurrActivity(this);

        int readerState = QRSAppStatemachine.getSMInstance().getQrsState();
        Log.d(TAG, "onPostResume readerState = " + readerState);

        // Below STATE_REGISTERED the views are left unfilled and no message is shown.
        if (readerState < QRSAppStatemachine.STATE_REGISTERED ) {
            return;
        }

        // Passed to each update method so that saved values are shown only when Config already had
        // a singulation control.
        boolean preFilled = false;
        singulationControl = Config.getConfigInstance().getSingulationControl();
        if ( singulationControl == null) {
            singulationControl = new QRSSingulationControl();
        } else {
            preFilled = true;
        }

        AdvancedSingulationControlVal = Config.getConfigInstance().getAdvancedSingulationControl();

        tagCount = findViewById(R.id.tagCountEditView);
        // Removes any transformation so the numbers display as typed; the coverage field gets the
        // same treatment below.
        tagCount.setTransformationMethod(null);

        tagInCoverageTimeMs = findViewById(R.id.tagTrnsitTimeEditView);
        tagInCoverageTimeMs.setTransformationMethod(null);

        updateSessionSpinner( preFilled );
        updateTargetSpinner( preFilled );
        updateSelSpinner( preFilled );
        updateTagPopulation( preFilled );
        updateTagInCoverageTimeMs( preFilled );
    }

    private void updateSessionSpinner( boolean preFilled ) {
        //spinner control for session
        sessionsSpinner = findViewById(R.id.sessionSpinner);
        // The session list comes from QRSSingulationControl and its positions are the stored
        // session values, so setSelection with the saved session picks the matching entry.
        ArrayAdapter<String> sessionAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, QRSSingulationControl.getSupportedSessionList());
        sessionsSpinner.setAdapter(sessionAdapter);
        if( preFilled) {
            sessionsSpinner.setSelection(singulationControl.getSession());
        }
    }

    private void updateTargetSpinner( boolean preFilled ) {
        //spinner control target
        targetSpinner = findViewById(R.id.targetSpinner);
        List<String> unSupportedList = Arrays.asList("NOT APPLICABLE");

        ArrayAdapter<String> targetAdapter;
        if (AdvancedSingulationControlVal) {
            targetAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                    QRSSingulationControl.getSupportedTargetList());
        } else {
            targetAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, unSupportedList);
        }
        targetSpinner.setAdapter(targetAdapter);

        // Restores the saved target only when the full list is shown; with the placeholder list,
        // position 0 stays selected.
        if( preFilled && AdvancedSingulationControlVal) {
            targetSpinner.setSelection(singulationControl.getqRSTarget());
        }
    }

    private void updateSelSpinner( boolean preFilled ) {
        //spinner control sel
        selSpinner = findViewById(R.id.selSpinner);
        List<String> unSupportedList = Arrays.asList("NOT APPLICABLE");
        ArrayAdapter<String> selAdapter;

        if (AdvancedSingulationControlVal) {
            selAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                QRSSingulationControl.getSupportedSelList());
        } else {
            selAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, unSupportedList);
        }
        selSpinner.setAdapter(selAdapter);

        // As with target, the saved sel is restored only when the full list is shown.
        if( preFilled && AdvancedSingulationControlVal) {
            selSpinner.setSelection(singulationControl.getqRSSelSl());
        }
    }

    /**
     * Shows the saved tag count; for a new object the field keeps its layout state.
     */
    private void updateTagPopulation( boolean preFilled ) {
        if (preFilled) {
            String tagCnt = String.valueOf(singulationControl.getTag_count());
            tagCount.setText(tagCnt);
        }
    }

    /**
     * Shows the saved coverage time; for a new object the field keeps its layout state, and
     * leaving it blank on save keeps the object's value.
     */
    private void updateTagInCoverageTimeMs( boolean preFilled ) {
        if (preFilled) {
            String coverageTime = String.valueOf(singulationControl.getTag_in_coverage_time_ms());
            tagInCoverageTimeMs.setText(coverageTime);
        }
    }
}
