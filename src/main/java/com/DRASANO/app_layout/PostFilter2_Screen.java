/*
 * An Android activity that edits the second post-processing filter kept in the Config singleton,
 * the entry at index 1 of its filter list. On every resume it binds the input views, loads that
 * entry or creates a fresh QRSPostFilter, then builds both spinners and the done handler.
 * Selecting a filter type calls updateTextFields, which enables one group of inputs and fills it
 * from the stored filter when the stored type matches. The done button parses the enabled inputs
 * with IntParser, writes them into the filter, puts it back in the list, stores the list in Config
 * and returns to PostProcessing_Screen. The arrow and the back key return without writing
 * anything.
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

public class PostFilter2_Screen extends AppCompatActivity {
    /**
     * Log tag taken from the runtime class's simple name.
     */
    private final String TAG = this.getClass().getSimpleName();

    ImageView myArrow;
    Spinner filterTypeSpinner, memBankPostFilterSpinner;
    TextView maxRssiEditText, minRssiEditText, pointerPostFilterEditText, lengthPostFilterEditText, tagMaskPatternPostFilterEditText;
    Button donePostFilter2Button;
    /**
     * Filter list read from Config on each resume; it may be null or hold fewer than two entries.
     */
    List<QRSPostFilter> filters;
    /**
     * Filter being edited: entry 1 of filters when that exists, otherwise a new QRSPostFilter. The
     * field is not cleared on resume.
     */
    QRSPostFilter postFilter2;


    /**
     * Set true in onPostResume only when an existing filter was loaded; it gates restoring stored
     * values into the spinners and fields.
     */
    private boolean preFilled; // if preFilled, don't assign all the fields again. just retrieve

    /**
     * Only the layout and the back arrow are set up here; every other view is bound in
     * onPostResume, so those fields are null until the first resume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_post_filter2_screen);

        myArrow = findViewById(R.id.my_arrow);

        // Returns to PostProcessing_Screen and finishes this activity without touching Config.
        myArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intentFromPostFilter2ToPostProcessing = new Intent(PostFilter2_Screen.this, PostProcessing_Screen.class);
                PostFilter2_Screen.this.startActivity(intentFromPostFilter2ToPostProcessing);
                PostFilter2_Screen.this.finish();
            }
        });

    }

    /**
     * Does the same as the arrow, so the post-processing screen is started again and this one
     * finished.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, PostProcessing_Screen.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");

        super.onPause();
        UIHandler.getInstance().setCurrActivity(null);
    }

    /**
     * Runs on every return to the foreground, so the views, the filter and preFilled are reloaded
     * from Config each time and the spinners and done handler are rebuilt.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        Log.d(TAG, "onPostResume");

        // Show the entered text without any transformation
        pointerPostFilterEditText = findViewById(R.id.pointerPostFilterEditText);
        pointerPostFilterEditText.setTransformationMethod(null);

        lengthPostFilterEditText = findViewById(R.id.lengthPostFilterEditText);
        lengthPostFilterEditText.setTransformationMethod(null);

        tagMaskPatternPostFilterEditText = findViewById(R.id.tagMaskPatternPostFilterEditText);
        tagMaskPatternPostFilterEditText.setTransformationMethod(null);

        minRssiEditText = findViewById(R.id.minRssiEditText);
        minRssiEditText.setTransformationMethod(null);

        maxRssiEditText = findViewById(R.id.maxRssiEditText);
        maxRssiEditText.setTransformationMethod(null);

        donePostFilter2Button = findViewById(R.id.donePostFilter2Button);

        // Reset before loading so it reflects only the filter found on this resume.
        preFilled = false;

        filters = Config.getConfigInstance().getReportParam().getqRSPostProcessing().getFilter();
        // At least two entries are needed because index 1 is the second filter; with one entry,
        // for example, nothing is loaded here.
        if(filters != null && filters.size() > 1) {
            postFilter2 = filters.get(1);
            Log.d (TAG,"Filters list is not empty");
        } else {
            Log.d(TAG, "Filters list is null or has less size");
        }
        // With no stored filter a new one with default values is edited and the fields start
        // empty.
        if(postFilter2 == null) {
            postFilter2 = new QRSPostFilter();
            Log.d(TAG, "onPostResume postFilter2 is null");
        }
        else{
            preFilled = true;
            Log.d(TAG, "onPostResume postFilter2 is not null");
        }

        // updateTextFields, reached through the type spinner's listener, uses
        // memBankPostFilterSpinner from updateMemoryBankSpinner and the postFilter2 and preFilled
        // values set above.
        updateFilterTypeSpinner();
        updateMemoryBankSpinner();
        updateButtonListeners();
    }

    /**
     * The done handler branches on the type spinner position: 0 is RSSI and 1 is Memory Bank, the
     * same order as the spinner options and the stored filteringType values.
     */
    private void updateButtonListeners() {
        donePostFilter2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Log.d(TAG, "donePostFilter2Button: onClickListener");
                // The boxed position is compared with equals, which autoboxes the literal for the
                // check.
                Integer selectedIndex = filterTypeSpinner.getSelectedItemPosition();
                if (selectedIndex.equals(1)) {
                    // postFilter2 may be the config's own filter, so its type, bank and pointer
                    // are set only once every field has passed.

                    // memory bank stuff.
                    QRSMemoryBank memoryBank = new QRSMemoryBank();
                    // The bank number is the spinner position, so RESERVED is 0, UII 1, TID 2 and
                    // USER 3.
                    memoryBank.setMemBank(memBankPostFilterSpinner.getSelectedItemPosition());

                    // An empty pointer field keeps the stored pointer.
                    int pointer = postFilter2.getPointer();
                    String inputString = pointerPostFilterEditText.getText().toString();
                    if (!inputString.isEmpty()) {
                        // bound returns either the FAILED or NUMBER_TOO_LARGE marker or the parsed
                        // number; the cast below runs only after both markers are ruled out.
                        Object parseResp = IntParser.bound(inputString);
                        if (IntParser.FAILED.equals(parseResp)) {
                            Toast.makeText(PostFilter2_Screen.this, "Enter a valid pointer value", Toast.LENGTH_SHORT).show();
                            return;
                        } else if (IntParser.NUMBER_TOO_LARGE.equals(parseResp)) {
                            Toast.makeText(PostFilter2_Screen.this, "Pointer value is too large", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        pointer = (int) parseResp;
                    }

                    inputString = lengthPostFilterEditText.getText().toString();
                    String tagMaskPattern = tagMaskPatternPostFilterEditText.getText().toString();
                    // Length and mask are used only together; if either field is empty the mask is
                    // cleared and the stored length is left unchanged.
                    if (!inputString.isEmpty() && !tagMaskPattern.isEmpty()) {
                        Object parseResp = IntParser.bound(inputString);
                        if (IntParser.FAILED.equals(parseResp)) {
                            Toast.makeText(PostFilter2_Screen.this, "Enter a valid bit count", Toast.LENGTH_SHORT).show();
                            return;
                        } else if (IntParser.NUMBER_TOO_LARGE.equals(parseResp)) {
                            Toast.makeText(PostFilter2_Screen.this, "Bit count value is too large", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        int bitCount = (int) parseResp;
                        // Each mask character counts as four bits. For example, a mask "A1F0"
                        // gives 16, so a bit count of 16 passes and 17 is refused.
                        int maskBitCount = tagMaskPattern.length() * 4;
                        if (bitCount > maskBitCount) {
                            Toast.makeText(PostFilter2_Screen.this, "bitCount more than the maskPattern", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        postFilter2.setLength(bitCount);
                        postFilter2.setTagMaskToCompare(tagMaskPattern);

                    } else {
                        // bit count is ignored and tagMaskPattern is set to an empty string
                        postFilter2.setTagMaskToCompare("");
                    }
                    postFilter2.setFilteringType(1);
                    postFilter2.setQrsMemoryBank(memoryBank);
                    postFilter2.setPointer(pointer);
                } else if (selectedIndex.equals(0)) {
                    // Stored values are the defaults, so an empty RSSI field keeps its current
                    // bound.
                    int minRSSI = postFilter2.getMinRSSI();
                    int maxRSSI = postFilter2.getMaxRSSI();

                    String inputString = minRssiEditText.getText().toString();
                    if (!inputString.isEmpty()) {
                        Object parseResp = IntParser.bound(inputString);

                        if (IntParser.FAILED.equals(parseResp)) {
                            Toast.makeText(PostFilter2_Screen.this, "Enter a valid RSSI value", Toast.LENGTH_SHORT).show();
                            return;
                        } else if (IntParser.NUMBER_TOO_LARGE.equals(parseResp)) {
                            Toast.makeText(PostFilter2_Screen.this, "RSSI value is too large", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        minRSSI = (int) parseResp;
                    }
                    inputString = maxRssiEditText.getText().toString();

                    if (!inputString.isEmpty()) {
                        Object parseResp = IntParser.bound(inputString);
                        if (IntParser.FAILED.equals(parseResp)) {
                            Toast.makeText(PostFilter2_Screen.this, "Enter a valid RSSI value", Toast.LENGTH_SHORT).show();
                            return;
                        } else if (IntParser.NUMBER_TOO_LARGE.equals(parseResp)) {
                            Toast.makeText(PostFilter2_Screen.this, "RSSI value is too large", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        maxRSSI = (int) parseResp;
                    }

                    // An empty field counts as its stored value in this check. For example, min
                    // left empty with a stored -70 and max -40 is accepted. postFilter2 is changed
                    // only after the check passes.
                    if (minRSSI > maxRSSI) {
                        Toast.makeText(PostFilter2_Screen.this, "Min RSSI cannot be greater than Max RSSI", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    postFilter2.setFilteringType(0);
                    postFilter2.setMinRSSI(minRSSI);
                    postFilter2.setMaxRSSI(maxRSSI);

                    // RSSI filtering does not use a tag mask pattern
                    postFilter2.setTagMaskToCompare("");
                }

                // Index 1 holds the second post filter. It is replaced if present, otherwise
                // added after the entries there are (a missing list starts empty).
                if (filters == null) {
                    filters = new ArrayList<>();
                }
                if(filters.size() > 1) {
                    filters.set(1, postFilter2);
                } else {
                    filters.add(postFilter2);
                }
                // This call is the only place where edits reach Config; leaving by the arrow or
                // back key skips it.
                Config.getConfigInstance().getReportParam().getqRSPostProcessing().setFilter(filters);
                Log.d(TAG,"saving  postFilter2: " + postFilter2.toString());

                // After saving, control returns to the post-processing screen and this activity is
                // finished.
                Intent intentFromPostFilter2ToPostProcessing = new Intent(PostFilter2_Screen.this, PostProcessing_Screen.class);
                PostFilter2_Screen.this.startActivity(intentFromPostFilter2ToPostProcessing);
                PostFilter2_Screen.this.finish();
            }
        });
    }

    /**
     * The stored filteringType is used directly as the selection index, so type 1 selects "Memory
     * Bank" and type 0 selects "RSSI"; the option order must stay in step with those values.
     */
    private void updateFilterTypeSpinner() {
        filterTypeSpinner = findViewById(R.id.filterTypeSpinner);
        List<String> filterTypeOptions = Arrays.asList("RSSI", "Memory Bank");
        ArrayAdapter<String> filterTypeArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, filterTypeOptions);
        filterTypeSpinner.setAdapter(filterTypeArrayAdapter);

        if(preFilled) {
            int filterTypeIndex = postFilter2.getFilteringType();
            filterTypeSpinner.setSelection(filterTypeIndex);
        }

        filterTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The label text, not the position, is passed on; updateTextFields matches the
                // exact strings "RSSI" and "Memory Bank", so labels here and there must agree.
                String selected = parent.getItemAtPosition(position).toString();
                updateTextFields(selected);

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }

        });
    }

    /**
     * The option order must match the bank numbers stored by the done handler, because the stored
     * bank is used directly as the selection index.
     */
    private void updateMemoryBankSpinner() {
        memBankPostFilterSpinner = findViewById(R.id.memBankPostFilterSpinner);
        //Create adapters
        List<String> options = Arrays.asList("RESERVED", "UII", "TID", "USER");
        ArrayAdapter<String> memBankPostProcessingArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, options);

        //Set them to dropdowns
        memBankPostFilterSpinner.setAdapter(memBankPostProcessingArrayAdapter);

        // The stored bank, when there is one, is restored.
        if(preFilled && postFilter2.getQrsMemoryBank() != null) {
            int memBankIndex = postFilter2.getQrsMemoryBank().getMemBank();
            memBankPostFilterSpinner.setSelection(memBankIndex);
        }

    }

    /**
     * Enables the input group for the chosen type and disables the other, filling the disabled
     * fields with "NOT APPLICABLE". The done handler reads only the group for the selected type,
     * so that placeholder text is never parsed.
     */
    private void updateTextFields(String selected) {

        if (selected.equals("Memory Bank")) {
            memBankPostFilterSpinner.setEnabled(true);
            pointerPostFilterEditText.setEnabled(true);
            lengthPostFilterEditText.setEnabled(true);
            tagMaskPatternPostFilterEditText.setEnabled(true);

            // Memory bank values are shown only when the stored filter is of the Memory Bank type
            // and holds a tag mask.
            if(preFilled && postFilter2.getFilteringType() == 1 && postFilter2.getTagMaskToCompare() != null) {
                // Stored pointer, length and mask are shown as decimal text, ready to be parsed
                // again on done.
                pointerPostFilterEditText.setText(String.valueOf(postFilter2.getPointer()));
                lengthPostFilterEditText.setText(String.valueOf(postFilter2.getLength()));
                tagMaskPatternPostFilterEditText.setText(String.valueOf(postFilter2.getTagMaskToCompare()));
            } else {
                // Blank fields make the done handler keep the stored pointer and clear the mask.
                pointerPostFilterEditText.setText("");
                lengthPostFilterEditText.setText("");
                tagMaskPatternPostFilterEditText.setText("");
            }

            minRssiEditText.setText("NOT APPLICABLE");
            minRssiEditText.setEnabled(false);
            maxRssiEditText.setText("NOT APPLICABLE");
            maxRssiEditText.setEnabled(false);
        } else if (selected.equals("RSSI")) {

            minRssiEditText.setEnabled(true);
            maxRssiEditText.setEnabled(true);

            // Stored bounds are shown only when the stored filter is of the RSSI type; otherwise
            // the fields are blank and the stored bounds act as defaults on done.
            if(preFilled && postFilter2.getFilteringType() == 0) {
                minRssiEditText.setText(String.valueOf(postFilter2.getMinRSSI()));
                maxRssiEditText.setText(String.valueOf(postFilter2.getMaxRSSI()));
            } else {
                minRssiEditText.setText("");
                maxRssiEditText.setText("");
            }

            memBankPostFilterSpinner.setEnabled(false);
            pointerPostFilterEditText.setEnabled(false);
            lengthPostFilterEditText.setEnabled(false);
            tagMaskPatternPostFilterEditText.setEnabled(false);

            // The placeholder text sits in fields that the RSSI branch of the done handler does
            // not read.
            pointerPostFilterEditText.setText("NOT APPLICABLE");
            lengthPostFilterEditText.setText("NOT APPLICABLE");
            tagMaskPatternPostFilterEditText.setText("NOT APPLICABLE");
        }
    }
}
