/*
 * Lets the user create a new reader prefilter or edit one already stored in the shared Config,
 * then returns to SetPreFilter_Screen. onCreate picks the target slot from the "preFilled" and
 * "filterId" intent extras and wires the back arrow, remove and save buttons. onPostResume, once
 * the reader state reaches STATE_REGISTERED, loads the filter (the stored entry or a fresh
 * default) and runs the update helpers, which both look up the input views and fill them from the
 * filter. The save handler reads those same view fields, so it depends on onPostResume having
 * loaded a filter; it validates the input, copies it into the filter and stores it with
 * setPreFilter or addPreFilter.
 */
package com.DRASANO.app_layout;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;

import com.DRASANO.Configs.Config;
import com.DRASANO.Utils.IntParser;
import com.DRASANO.Utils.UtilityMethods;
import com.DRASANO.statemachine.QRSAppStatemachine;
import com.qti.qrs.QRSMemoryBank;
import com.qti.qrs.QRSPreFilterParam;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Filter_Screen extends AppCompatActivity {

    private final String TAG = this.getClass().getSimpleName();
    /**
     * True when editing the entry at filterId and false when creating one; a missing extra counts
     * as editing.
     */
    private boolean preFilled;

    Spinner mbSpinner;
    Spinner truncateSpinner;
    ImageView myArrow;
    EditText ptr;
    EditText bitCount;
    EditText maskPattern;
    CheckBox cbIsActive;
    Spinner targetSpinner;
    Spinner actionSpinner;
    Spinner stateSelectSimplifiedActionSpinner;
    TextView tvToolbarTitle;
    Button removeButton;
    Button saveButton;
    /**
     * Zero-based index into Config's prefilter list; for a new filter it equals the current
     * prefilter count.
     */
    private int filterId;
    /**
     * Read in onPostResume before the spinners are built; it decides whether the select-simplified
     * spinner or the target and action spinners get real choices, the others showing a single "NOT
     * APPLICABLE" entry.
     */
    private boolean AdvancedSingulationControlVal;

    /**
     * Stays null until onPostResume passes its reader-state check; the save handler does nothing
     * while it is null.
     */
    private QRSPreFilterParam filter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preFilled = getIntent().getBooleanExtra("preFilled", true);
        int filterCount = Config.getConfigInstance().getNumPreFilter();
        if (preFilled) {
            // With no "filterId" extra the index falls back to the count, e.g. 3 stored filters
            // gives filterId 3 and the title "Filter 4".
            filterId = getIntent().getIntExtra("filterId", filterCount);
        } else {
            filterId = filterCount;
        }

        Log.i(TAG,"prefilled: "+preFilled);
        Log.i(TAG,"filterId: "+filterId);

        EdgeToEdge.enable(Filter_Screen.this);
        setContentView(R.layout.activity_filter_screen);

        tvToolbarTitle = findViewById(R.id.toolbar_title);
        tvToolbarTitle.setText("Filter " + (filterId+1));

        myArrow = findViewById(R.id.my_arrow);

        myArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaves without saving, so any edits on the screen are dropped.
                Intent intentFromFilterToSetPreFilter = new Intent(Filter_Screen.this, SetPreFilter_Screen.class);
                startActivity(intentFromFilterToSetPreFilter);
                finish();
            }
        });

        removeButton = findViewById(R.id.removeButton);
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                int numOfActivePrefilters,effectiveFiltersifDeleted,currFilterState;
                if(Config.getConfigInstance().getActivePreFilter()==null){
                    numOfActivePrefilters = 0;
                }else{
                    numOfActivePrefilters = Config.getConfigInstance().getActivePreFilter().size();
                }

                if(Config.getConfigInstance().getPreFilter(filterId).getIsActive() == false){
                    currFilterState = 0;
                }else{
                    currFilterState = 1;
                }

                // Worked case: one active filter, and the one being removed is active, gives 1 - 1
                // = 0 remaining.
                effectiveFiltersifDeleted = numOfActivePrefilters-currFilterState;

                // Blocks the removal when no active filter would remain while the Sel/Sl setting
                // returned by getqRSSelSl is 2, the case the toast message names.
                if ( (effectiveFiltersifDeleted == 0) && (Config.getConfigInstance().getSingulationControl().getqRSSelSl() == 2))
                {
                    Toast.makeText(Filter_Screen.this,"Leave at least 1 prefilter active if sel == sel_select", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The removal goes straight to Config; the user is then sent back to the filter
                // list.
                Config.getConfigInstance().removePreFilter(filterId);
                Intent intentFromFilterToSetPreFilter = new Intent(Filter_Screen.this, SetPreFilter_Screen.class);
                startActivity(intentFromFilterToSetPreFilter);
                finish();
            }
        });

        // Hide remove button if we're creating a new QRSPreFilter
        if (preFilled) {
            removeButton.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the button's space in the layout.
            removeButton.setVisibility(View.INVISIBLE);
        }

        saveButton = findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "saveButton: onClickListener");
                // Below reader state 2 onPostResume loads nothing, so there is nothing to save.
                if (filter == null) {
                    return;
                }

                // The spinner position is used directly as the memory bank code; updateMBSpinner
                // uses the same mapping in reverse when it restores the selection.
                int memBankSelected = mbSpinner.getSelectedItemPosition();
                QRSMemoryBank memBankSelect = new QRSMemoryBank(memBankSelected);
                Log.d(TAG,"memBankSelected: "+memBankSelect);
                filter.setqRSMemoryBank(memBankSelect);

                String inputString = ptr.getText().toString();
                // An empty field leaves the filter's current MSB pointer as it is, which for a new
                // filter is the QRSPreFilterParam default.
                if (!inputString.isEmpty()) {
                    // bound returns either the FAILED or the NUMBER_TOO_LARGE marker, or otherwise
                    // an Integer, which is why the result is cast below.
                    Object parseResp = IntParser.bound(inputString);
                    if (IntParser.FAILED.equals(parseResp)) {
                        Toast.makeText(Filter_Screen.this, "Enter a valid MSB pointer value", Toast.LENGTH_SHORT).show();
                        return;
                    } else if (IntParser.NUMBER_TOO_LARGE.equals(parseResp)) {
                        Toast.makeText(Filter_Screen.this, "MSB pointer value is too large", Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        filter.setMsbPtr((Integer) parseResp);
                    }
                }

                inputString = bitCount.getText().toString();
                // The mask text is read before the bit count is checked, because the count is
                // bounded by the mask length.
                String tagMaskPattern = maskPattern.getText().toString();
                if (!inputString.isEmpty()) {
                    Object parseResp = IntParser.bound(inputString);
                    if (IntParser.FAILED.equals(parseResp)) {
                        Toast.makeText(Filter_Screen.this, "Enter a valid bit count", Toast.LENGTH_SHORT).show();
                        return;
                    } else if (IntParser.NUMBER_TOO_LARGE.equals(parseResp)) {
                        Toast.makeText(Filter_Screen.this, "Bit count value is too large", Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        int bitCountValue = (Integer) parseResp;
                        // Each hex character holds 4 bits, e.g. the mask "A5F" allows at most 12
                        // bits, so a count of 13 is rejected and 12 is accepted.
                        int maxBits = tagMaskPattern.length() * 4;
                        if (bitCountValue > maxBits) {   // maxBits implies multiple of hex value(4 bits)
                            Toast.makeText(Filter_Screen.this, "Bit count exceeds the mask pattern length", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        filter.setTagMaskToCompareBitCount(bitCountValue);
                    }
                }

                if (!UtilityMethods.isHex(tagMaskPattern)) {
                    Toast.makeText(Filter_Screen.this, "Mask pattern must be hex characters", Toast.LENGTH_SHORT).show();
                    return;
                }
                // each hex character of the pattern becomes one 4-bit entry
                List<Integer> tagPatternInt = new ArrayList<>();
                if (!tagMaskPattern.isEmpty()) {
                    for (int i = 0; i < tagMaskPattern.length(); i++) {
                        // Each character is parsed on its own, e.g. "A5" gives the list [10, 5].
                        int hexDigitValue = Integer.parseInt(String.valueOf(tagMaskPattern.charAt(i)), 16);
                        tagPatternInt.add(hexDigitValue);
                    }
                }
                Log.d(TAG, tagPatternInt.toString());
                // The whole compare list is replaced by the one just built.
                filter.setTagMaskToCompare(tagPatternInt);

                int truncateSelected = truncateSpinner.getSelectedItemPosition();
                Log.d(TAG,"truncateSelected: "+truncateSelected);

                int memBank = memBankSelect.getMemBank();
                if ((memBank != 1) && (truncateSelected == 2)) // truncate is only valid for mb=UII
                {
                    Toast.makeText(Filter_Screen.this, "Truncate is only supported with MemBank = UII", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The truncate choice is stored as its spinner position.
                filter.setTruncate(truncateSelected);

                // Spinner positions are stored directly as codes; a spinner showing only "NOT
                // APPLICABLE" has position 0, so 0 is stored for it.
                filter.setSelectSimplifiedAction(stateSelectSimplifiedActionSpinner.getSelectedItemPosition());
                filter.setTarget(targetSpinner.getSelectedItemPosition());
                filter.setAction(actionSpinner.getSelectedItemPosition());
                filter.setIsActive(cbIsActive.isChecked());

                /* Check for Select/Sl validation. */
                int numOfActivePrefilters,currFilterState,currToggleState,effectiveFiltersifSaved;
                if(Config.getConfigInstance().getActivePreFilter()==null){
                    numOfActivePrefilters = 0;
                }else{
                    numOfActivePrefilters = Config.getConfigInstance().getActivePreFilter().size();
                }
                // A new filter is not in Config yet, so it counts as 0 whatever its default state
                // is.
                currFilterState = (preFilled && Config.getConfigInstance().getPreFilter(filterId).getIsActive()) ? 1 : 0;
                currToggleState = (cbIsActive.isChecked()) ? 1 : 0;
                // Worked cases: 2 active and an active filter is unticked gives 2 - (1 - 0) = 1;
                // no active filters and a new unticked filter gives 0 - (0 - 0) = 0, which is
                // blocked below when Sel/Sl is 2.
                effectiveFiltersifSaved = numOfActivePrefilters - ( currFilterState - currToggleState );

                if ( (effectiveFiltersifSaved == 0) && (Config.getConfigInstance().getSingulationControl().getqRSSelSl() == 2))
                {
                    Toast.makeText(Filter_Screen.this,"Leave at least 1 prefilter active if sel == sel_select", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Add new QRSPreFilter to config
                if (preFilled) {
                    // Editing overwrites the entry at filterId; a new filter goes through
                    // addPreFilter instead.
                    Config.getConfigInstance().setPreFilter(filter, filterId);
                } else {
                    Config.getConfigInstance().addPreFilter(filter);
                }

                Intent intentFromFilterToSetPreFilter = new Intent(Filter_Screen.this, SetPreFilter_Screen.class);
                startActivity(intentFromFilterToSetPreFilter);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Goes back to the filter list explicitly and closes this screen, instead of relying on
        // the back stack.
        Intent intent = new Intent(this, SetPreFilter_Screen.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
        // Clears the registration made in onPostResume while this screen is not in the foreground.
        UIHandler.getInstance().setCurrActivity(null);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        Log.d(TAG, "onPostResume");
        // Registers this screen with UIHandler for as long as it is resumed.
        UIHandler.getInstance().setCurrActivity(this);
        int readerState = QRSAppStatemachine.getSMInstance().getQrsState();
        Log.d(TAG, "onPostResume readerState = " + readerState);
        // Below STATE_REGISTERED no views are filled and filter stays null, so the save handler
        // returns at once.
        if (readerState < QRSAppStatemachine.STATE_REGISTERED) {
            return;
        }

        if (preFilled) {
            filter = Config.getConfigInstance().getPreFilter(filterId);
        } else {
            filter = new QRSPreFilterParam(); // create default QRSPreFilter
        }

        ptr = findViewById(R.id.ptrEditTextView);
        // Passing null removes any transformation, such as masking, so the typed text shows as
        // entered; the same is done for the other two fields.
        ptr.setTransformationMethod(null);
        bitCount = findViewById(R.id.bitCountEditView);
        bitCount.setTransformationMethod(null);
        maskPattern = findViewById(R.id.maskPatternEditView);
        maskPattern.setTransformationMethod(null);

        // Must be read before the spinner helpers below, which branch on it.
        AdvancedSingulationControlVal = Config.getConfigInstance().getAdvancedSingulationControl();
        cbIsActive = findViewById(R.id.cbIsActive);

        // Each helper assigns its view field as well as filling it, so these calls must run before
        // the save handler can use the views.
        updateSelectSimplifiedActionSpinner();
        updateTruncateSpinner();
        updateTargetSpinner();
        updateActionSpinner();
        updateMBSpinner();
        updatePtr();
        udpateBitCount();
        updateMaskPattern();
        updateFilterActive();
    }

    private void updateFilterActive() {
        // For a new filter this shows the QRSPreFilterParam default state.
        cbIsActive.setChecked(filter.getIsActive());
    }

    private void updateSelectSimplifiedActionSpinner() {
        stateSelectSimplifiedActionSpinner = findViewById((R.id.selectSimplifiedSpinner));
        ArrayAdapter selectSimplifiedActionAdapter;
        // This is the inverse of the target and action spinners: real choices only when advanced
        // singulation control is off.
        if(AdvancedSingulationControlVal)
        {
            List<String> unSupportedList = Arrays.asList(new String[]{"NOT APPLICABLE"});
            selectSimplifiedActionAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, unSupportedList);
        }
        else
        {
            selectSimplifiedActionAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, QRSPreFilterParam.getSelectSimplifiedActionList());
        }
        stateSelectSimplifiedActionSpinner.setAdapter(selectSimplifiedActionAdapter);
        if (preFilled && !AdvancedSingulationControlVal) {
            // The stored value is restored only when the real list is shown, because the
            // placeholder has a single entry.
            stateSelectSimplifiedActionSpinner.setSelection(filter.getSelectSimplifiedAction());
        }
    }

    private void updateTruncateSpinner() {
        truncateSpinner =  findViewById((R.id.truncateSpinner));
        ArrayAdapter truncateApdater = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, QRSPreFilterParam.getTruncateList());
        truncateSpinner.setAdapter(truncateApdater);
        if (preFilled) {
            truncateSpinner.setSelection(filter.getTruncate());
        }
    }

    private void updateTargetSpinner() {
        targetSpinner = findViewById((R.id.targetSpinner));
        ArrayAdapter targetAdapter;
        if(AdvancedSingulationControlVal)
        {
            targetAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, QRSPreFilterParam.getTargetList());
        }
        else
        {
            List<String> unSupportedList = Arrays.asList(new String[]{"NOT APPLICABLE"});
            targetAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, unSupportedList);
        }
        targetSpinner.setAdapter(targetAdapter);
        if (preFilled && AdvancedSingulationControlVal) {
            targetSpinner.setSelection(filter.getTarget());
        }
    }

    private void updateActionSpinner() {
        actionSpinner = findViewById((R.id.actionSpinner));
        ArrayAdapter actionAdapter;
        if(AdvancedSingulationControlVal)
        {
            actionAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, QRSPreFilterParam.getActionList());
        }
        else
        {
            List<String> unSupportedList = Arrays.asList(new String[]{"NOT APPLICABLE"});
            actionAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, unSupportedList);
        }
        actionSpinner.setAdapter(actionAdapter);
        if (preFilled && AdvancedSingulationControlVal) {
            actionSpinner.setSelection(filter.getAction());
        }
    }

    private void updateMBSpinner() {
        mbSpinner = findViewById(R.id.memoryBankSpinner);
        ArrayAdapter membankAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, QRSMemoryBank.getMemoryBankList());
        mbSpinner.setAdapter(membankAdapter);
        if (preFilled) {
            // The stored memory bank code is used as the spinner position, mirroring how save
            // turns the position into a code.
            mbSpinner.setSelection(filter.getqRSMemoryBank().getMemBank());
        }
    }

    private void updatePtr() {
        if (preFilled) {
            // Only an edited filter fills the text fields; a new filter leaves them empty, so save
            // keeps the defaults.
            String cachedString = String.valueOf(filter.getMsbPtr());
            ptr.setText(cachedString);
        }
    }

    private void udpateBitCount() {
        if (preFilled) {
            String cachedString = String.valueOf(filter.getTagMaskToCompareBitCount());
            bitCount.setText(cachedString);
        }
    }

    private void updateMaskPattern() {
        if (preFilled) {
            List<Integer> tagMask = filter.getTagMaskToCompare();
            String tagPattern = "";
            for (int i = 0; i < tagMask.size(); i++) {
                // Each entry becomes uppercase hex, e.g. [10, 5] becomes "A5", which save parses
                // back to the same list; an entry above 15 would give more than one character.
                String hexString = String.format("%01X", tagMask.get(i));
                tagPattern = tagPattern + hexString;
            }
            Log.d(TAG, tagPattern);
            maskPattern.setText(tagPattern);
        }
    }
}
