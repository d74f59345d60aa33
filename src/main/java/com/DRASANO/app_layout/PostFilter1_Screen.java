/*
 * Edits the first post-processing filter held in Config, either as an RSSI range or as a
 * memory-bank tag-mask match. onPostResume binds the views, loads filter 0 from Config (or a new
 * QRSPostFilter) into postFilter1, sets preFilled, and builds both spinners. Choosing a type calls
 * updateTextFields, which enables one group of inputs, prefills it from postFilter1 and marks the
 * other group "NOT APPLICABLE". The done button validates only the group for the selected type,
 * writes it into postFilter1, puts that filter at index 0 of the list, stores the list in Config
 * and returns to PostProcessing_Screen. The back arrow and the back key return there without
 * saving.
 */
package com.DRASANO.app_layout;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;

import com.DRASANO.Configs.Config;
import com.DRASANO.Utils.IntParser;
import com.qti.qrs.QRSMemoryBank;
import com.qti.qrs.QRSPostFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/*
PostFilter1 Screen is the class that reads/writes from/to Config

* */

public class PostFilter1_Screen extends AppCompatActivity {
    /**
     * Tag for Log calls, taken from the runtime class's simple name.
     */
    private final String TAG = this.getClass().getSimpleName();

    /**
     * Filter list read from Config on each resume; only its first element is read or replaced
     * here, and the whole list is handed back to Config on save.
     */
    List<QRSPostFilter> filters;
    /**
     * Filter being edited: element 0 of filters, or a fresh QRSPostFilter when there is none; the
     * done button writes validated input into it before storing it.
     */
    QRSPostFilter postFilter1;

    // Spinners for dropdowns
    Spinner filterTypeSpinner;
    /**
     * Its position is saved directly as the memory bank number: 0 RESERVED, 1 UII, 2 TID, 3 USER.
     */
    Spinner memBankPostFilterSpinner;

    // UI Elements
    TextView pointerPostFilterEditText;
    /**
     * Input fields are read as strings on save and parsed with IntParser; an empty field means
     * keep the stored value.
     */
    TextView lengthPostFilterEditText;
    TextView tagMaskPatternPostFilterEditText;
    TextView minRssiEditText;
    TextView maxRssiEditText;
    Button   donePostFilter1Button;
    ImageView myArrow;

    /**
     * True when postFilter1 came from Config; the spinners and text fields show stored values only
     * when it is set.
     */
    private boolean preFilled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);

        setContentView(R.layout.activity_post_filter1_screen);

        /**
         * On clicks for top left arrow
         * Goes back to Post Processing Screen
         * */

        myArrow = findViewById(R.id.my_arrow);

        // Setting click listener
        myArrow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Returns to PostProcessing_Screen without saving; finish() removes this screen so
                // it is not left behind that screen.
                Intent intentFromPostFilter1ToPostProcessing = new Intent(PostFilter1_Screen.this, PostProcessing_Screen.class);
                startActivity(intentFromPostFilter1ToPostProcessing);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The system back key takes the same route as the arrow, so nothing entered here is saved.
        Intent intentFromPostFilter1ToPostProcessing = new Intent(this, PostProcessing_Screen.class);
        startActivity(intentFromPostFilter1ToPostProcessing);
        finish();
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
        // Nothing in this class sets a current activity on UIHandler again; this only clears it on
        // pause.
        UIHandler.getInstance().setCurrActivity(null);
    }

    @Override
    protected void onPostResume() {
        // Views are bound and the form is rebuilt on every resume, not once in onCreate, so each
        // return to this screen reloads the filter from Config.
        super.onPostResume();
        Log.d(TAG, "onPostResume");


        // Initialization of UI elements
        pointerPostFilterEditText = findViewById(R.id.pointerPostFilterEditText);
        // Removing the transformation method makes each field show its text as typed, without any
        // masking the layout may set.
        pointerPostFilterEditText.setTransformationMethod(null);
        lengthPostFilterEditText = findViewById(R.id.lengthPostFilterEditText);
        lengthPostFilterEditText.setTransformationMethod(null);
        tagMaskPatternPostFilterEditText = findViewById(R.id.tagMaskPatternPostFilterEditText);
        tagMaskPatternPostFilterEditText.setTransformationMethod(null);
        minRssiEditText = findViewById(R.id.minRssiEditText);
        minRssiEditText.setTransformationMethod(null);
        maxRssiEditText = findViewById(R.id.maxRssiEditText);
        maxRssiEditText.setTransformationMethod(null);
        donePostFilter1Button = findViewById(R.id.donePostFilter1Button);

        // Fields are only prefilled when an existing filter is found
        preFilled = false;

        // A null list is treated like an empty one here and replaced by a new list on save.
        filters = Config.getConfigInstance().getReportParam().getqRSPostProcessing().getFilter();


        /**
         * Prefills information from the first filter in the Config
         * so on repeat visits we don't have to re-enter previous selections
         * */

        if (filters == null || filters.size() == 0) {
            Log.d(TAG, "Filters list is null or empty");
        } else{
            // Only the first filter is edited; any later filters in the list stay as they are.
            postFilter1 = filters.get(0);
            Log.d(TAG, "Filters list is not empty");
        }
        // postFilter1 will be null if it is on its first visit
        if (postFilter1 == null) {
            postFilter1 = new QRSPostFilter(); // gives default values
            Log.d(TAG, "onPostResume postFilter1 is null");
        } else {
            preFilled = true;
            Log.d(TAG, "onPostResume postFilter1 is not null");
        }

        // Additional method call to update Dropdown Spinner
        // Responsible for handling user's filter selections
        updateFilterTypeSpinner();
        // Additional method call to update Dropdown Spinner
        updateMemoryBankSpinner();

        // Sets the listener that validates and saves the filter
        updateButtonListeners();
    }


    ///////////////////// Private Methods /////////////////////

    private void updateButtonListeners() {
        // Each failed check shows a Toast and returns before the list or Config is touched, so the
        // user stays on this screen to correct the input.
        donePostFilter1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "donePostFilter1Button: onClickListener");

                //  Checks according to the filter type spinner, as some fields depend on this selection

                Integer selectedIndex = filterTypeSpinner.getSelectedItemPosition();

                // Index 1 is "Memory Bank" and 0 is "RSSI", matching the order of
                // filterTypeOptions; any other position skips both branches and postFilter1 is
                // saved unchanged.
                if (selectedIndex.equals(1)) {
                    // Case Memory Bank Selected
                    // postFilter1 may be the config's own filter, so its type, bank and pointer are
                    // set only once every field has passed.
                    QRSMemoryBank qrsMemoryBank1 = new QRSMemoryBank();

                    qrsMemoryBank1.setMemBank(memBankPostFilterSpinner.getSelectedItemPosition());

                    // An empty pointer field keeps the stored pointer; a new QRSPostFilter
                    // supplies its default.
                    int pointer = postFilter1.getPointer();
                    String pointerInput = pointerPostFilterEditText.getText().toString();

                    if(!pointerInput.isEmpty())
                    {
                        // IntParser.bound returns either a sentinel (FAILED or NUMBER_TOO_LARGE)
                        // or the parsed number, so both sentinels are checked before the cast.
                        Object pointerInputObj = IntParser.bound(pointerInput);
                        if (IntParser.FAILED.equals(pointerInputObj)){
                            Toast.makeText(PostFilter1_Screen.this, "Enter a valid pointer value", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (IntParser.NUMBER_TOO_LARGE.equals(pointerInputObj)){
                            Toast.makeText(PostFilter1_Screen.this, "Pointer value is too large", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        pointer = (int) pointerInputObj;
                    }

                    String lengthInput = lengthPostFilterEditText.getText().toString();
                    String tagMaskPatternInput = tagMaskPatternPostFilterEditText.getText().toString();
                    // If either field is empty the mask is cleared and the stored length is left
                    // as it was.
                    if (lengthInput.isEmpty() || tagMaskPatternInput.isEmpty())
                    {
                        // IMPORTANT CASE -> Used when length or mask pattern is empty
                        postFilter1.setTagMaskToCompare("");
                    } else {
                        Object lengthInputObj = IntParser.bound(lengthInput);
                        if (IntParser.FAILED.equals(lengthInputObj)){
                            Toast.makeText(PostFilter1_Screen.this, "Enter a valid bit count", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (IntParser.NUMBER_TOO_LARGE.equals(lengthInputObj)){
                            Toast.makeText(PostFilter1_Screen.this, "Bit count value is too large", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        int length = (int) lengthInputObj;
                        // Each hex character of the mask pattern holds 4 bits
                        int tagMaskPatternLength = tagMaskPatternInput.length() * 4;

                        // Example: mask "ABCD" gives 4 * 4 = 16 bits, so a length of 16 passes and
                        // 17 is rejected.
                        if (length > tagMaskPatternLength)
                        {
                            Toast.makeText(PostFilter1_Screen.this, "Bit count exceeds the mask pattern length", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // Length and mask are written only here, after the bit count has passed
                        // every check.
                        postFilter1.setLength(length);
                        postFilter1.setTagMaskToCompare(tagMaskPatternInput);
                    }
                    // Type 1 is stored with the bank and pointer; any RSSI values already in
                    // postFilter1 are left in place.
                    postFilter1.setFilteringType(1);
                    postFilter1.setQrsMemoryBank(qrsMemoryBank1);
                    postFilter1.setPointer(pointer);
                    
                } else if (selectedIndex.equals(0)) {
                    // Case RSSI Selected
                    // An empty field keeps the stored value, in the check below as well
                    int minRssi = postFilter1.getMinRSSI(), maxRssi = postFilter1.getMaxRSSI();

                    String minRssiInput = minRssiEditText.getText().toString();
                    if (!minRssiInput.isEmpty()) {
                        // Same sentinel checks as the pointer field, applied to each RSSI bound on
                        // its own.
                        Object minRssiInputObj = IntParser.bound(minRssiInput);
                        if (IntParser.FAILED.equals(minRssiInputObj)){
                            Toast.makeText(PostFilter1_Screen.this, "Enter a valid RSSI value", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (IntParser.NUMBER_TOO_LARGE.equals(minRssiInputObj)){
                            Toast.makeText(PostFilter1_Screen.this, "RSSI value is too large", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        minRssi = (int) minRssiInputObj;
                    }

                    String maxRssiInput = maxRssiEditText.getText().toString();
                    if (!maxRssiInput.isEmpty()) {
                        Object maxRssiInputObj = IntParser.bound(maxRssiInput);
                        if (IntParser.FAILED.equals(maxRssiInputObj)){
                            Toast.makeText(PostFilter1_Screen.this, "Enter a valid RSSI value", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (IntParser.NUMBER_TOO_LARGE.equals(maxRssiInputObj)){
                            Toast.makeText(PostFilter1_Screen.this, "RSSI value is too large", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        maxRssi = (int) maxRssiInputObj;
                    }
                    // Edge case: Validate min RSSI <= max RSSI
                    if (minRssi > maxRssi) {
                        // Example: with stored min -70 and max -30, entering only -20 as min
                        // compares -20 with the stored -30 and is rejected.
                        Toast.makeText(PostFilter1_Screen.this, "Min RSSI cannot be greater than Max RSSI", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Type 0 is stored with the RSSI range; the memory bank, pointer and length
                    // keep their stored values.
                    postFilter1.setFilteringType(0);
                    postFilter1.setMinRSSI(minRssi);
                    postFilter1.setMaxRSSI(maxRssi);
                    
                    // The mask is cleared so an RSSI filter carries no tag pattern.
                    postFilter1.setTagMaskToCompare("");
                }

                // Replace the first filter, or add it if the list is empty or missing
                if (filters == null) {
                    // A missing list is replaced with a new one so the filter can still be stored.
                    filters = new ArrayList<>();
                }
                if(filters.size() > 0){
                    // Replacing index 0 keeps the list length; add is used only when the list is
                    // empty.
                    filters.set(0, postFilter1);
                } else {
                    filters.add(0, postFilter1);
                }

                // Setting the list back is what makes a newly created list reach Config; otherwise
                // the list from getFilter is passed back.
                Config.getConfigInstance().getReportParam().getqRSPostProcessing().setFilter(filters);

                // Log what was saved
                Log.d(TAG, "saving  postFilter1: " + postFilter1.toString());

                // After done, return to previous screen.
                Intent intentFromPostFilter1ToPostProcessing = new Intent(PostFilter1_Screen.this, PostProcessing_Screen.class);
                // Saving ends like the back arrow: PostProcessing_Screen is started and this
                // screen finishes.
                startActivity(intentFromPostFilter1ToPostProcessing);
                finish();

            }
        });
    }

    private void updateFilterTypeSpinner() {
        filterTypeSpinner = findViewById(R.id.filterTypeSpinner);
        // The option order defines the filtering type numbers: position 0 is RSSI and 1 is Memory
        // Bank.
        List<String> filterTypeOptions = Arrays.asList("RSSI", "Memory Bank");
        ArrayAdapter<String> filterTypeArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, filterTypeOptions);
        filterTypeSpinner.setAdapter(filterTypeArrayAdapter);

        if(preFilled == true)
        {
            int filterTypeIndex = postFilter1.getFilteringType();
            // The stored type is used directly as the spinner position.
            filterTypeSpinner.setSelection(filterTypeIndex);
        }

        // Set after the prefilled selection, so the spinner's report of its initial selection
        // reaches updateTextFields, which also uses memBankPostFilterSpinner assigned by
        // updateMemoryBankSpinner in the same onPostResume.
        filterTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String selectedType = parent.getItemAtPosition(position).toString();
                // The label text, not the position, decides which fields updateTextFields enables.
                updateTextFields(selectedType);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    // Additional method call to update Another Dropdown Spinner
    // Responsible for handling user's filter selections
    private void updateMemoryBankSpinner() {
        memBankPostFilterSpinner = findViewById(R.id.memBankPostFilterSpinner);
        // Positions 0 to 3 are the bank numbers saved by the done button.
        List<String> memoryBankOptions = Arrays.asList("RESERVED", "UII", "TID", "USER");
        ArrayAdapter<String> memBankPostProcessingArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, memoryBankOptions);
        memBankPostFilterSpinner.setAdapter(memBankPostProcessingArrayAdapter);


        // filling up default values (for repeat visit)
        // Only filled if a memory bank is saved
        if(preFilled == true && postFilter1.getQrsMemoryBank() != null)
        {
            // The stored bank number is used directly as the spinner position.
            int memBankIndex = postFilter1.getQrsMemoryBank().getMemBank();
            memBankPostFilterSpinner.setSelection(memBankIndex);
        }
    }

    // Additional method call is used to react to user's selections
    // [ EITHER RSSI OR Memory Bank is selected ]
    private void updateTextFields(String selectedType) {
        // Each switch of type rewrites the text of both groups, so values typed before switching
        // are replaced by stored values or blanks.
        if (selectedType.equals("Memory Bank")) {
            memBankPostFilterSpinner.setEnabled(true);
            pointerPostFilterEditText.setEnabled(true);
            lengthPostFilterEditText.setEnabled(true);
            tagMaskPatternPostFilterEditText.setEnabled(true);

            // Stored values are shown only when the stored filter is of the Memory Bank type (1).
            if(preFilled == true && postFilter1.getFilteringType() == 1 && postFilter1.getTagMaskToCompare() != null)
            {
                pointerPostFilterEditText.setText(String.valueOf(postFilter1.getPointer()));
                lengthPostFilterEditText.setText(String.valueOf(postFilter1.getLength()));
                tagMaskPatternPostFilterEditText.setText(String.valueOf(postFilter1.getTagMaskToCompare()));
            } else {
                // Blank fields make the done button keep the stored pointer and clear the mask.
                pointerPostFilterEditText.setText("");
                lengthPostFilterEditText.setText("");
                tagMaskPatternPostFilterEditText.setText("");
            }

            // The disabled RSSI fields show this text, which is never parsed because the done
            // button reads them only when RSSI is selected.
            minRssiEditText.setText("NOT APPLICABLE");
            minRssiEditText.setEnabled(false);
            maxRssiEditText.setText("NOT APPLICABLE");
            maxRssiEditText.setEnabled(false);
        } else if (selectedType.equals("RSSI")) {
            minRssiEditText.setEnabled(true);
            maxRssiEditText.setEnabled(true);

            if(preFilled == true && postFilter1.getFilteringType() == 0)
            {
                minRssiEditText.setText(String.valueOf(postFilter1.getMinRSSI()));
                maxRssiEditText.setText(String.valueOf(postFilter1.getMaxRSSI()));
            } else {
                // Blank RSSI fields make the done button fall back to the stored min and max.
                minRssiEditText.setText("");
                maxRssiEditText.setText("");
            }

            memBankPostFilterSpinner.setEnabled(false);
            pointerPostFilterEditText.setEnabled(false);
            lengthPostFilterEditText.setEnabled(false);
            tagMaskPatternPostFilterEditText.setEnabled(false);

            // As with the RSSI fields above, this placeholder is only shown; the memory-bank
            // branch of the done button does not run while RSSI is selected.
            pointerPostFilterEditText.setText("NOT APPLICABLE");
            lengthPostFilterEditText.setText("NOT APPLICABLE");
            tagMaskPatternPostFilterEditText.setText("NOT APPLICABLE");
        }
    }

}
