/*
 * Lets the user edit the fourth post-processing filter in the shared report configuration, either
 * as an RSSI range or as a memory bank mask match, then returns to the post-processing screen.
 * Each time the screen resumes, onPostResume finds the views and takes entry 3 of the config's
 * filter list, or a new filter. It then sets up both spinners and the done button. Choosing a
 * filter type runs updateTextFields, which enables one group of inputs, fills it from the saved
 * filter when the types match, and marks the other group NOT APPLICABLE. The done button validates
 * the enabled group, writes the values into the filter and stores the list back in the config.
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

public class PostFilter4_Screen extends AppCompatActivity {
    private final String TAG = getClass().getSimpleName();
    TextView tagMaskPatternPostFilterEditText;
    TextView minRssiEditText;
    TextView maxRssiEditText;

    Button donePostfilter4Button;
    Spinner filterTypeSpinner;
    Spinner memBankPostFilterSpinner;
    TextView pointerPostFilterEditText;
    TextView lengthPostFilterEditText;
    /**
     * The filter being edited. onPostResume never resets it, so its value carries over from one
     * resume to the next.
     */
    QRSPostFilter postfilter4;
    /**
     * Read from the config on each resume. It can be null, in which case saving creates a new
     * list.
     */
    List<QRSPostFilter> filters;
    /**
     * True when an existing filter was found to edit. Only then do the spinners and text fields
     * restore its saved values.
     */
    private boolean preFilled;

    ImageView myArrow;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_post_filter4_screen);
        // Only the arrow is wired here. Every other view is looked up again in onPostResume.
        myArrow = findViewById(R.id.my_arrow);
        myArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Navigates back to the post-processing screen when the arrow is clicked
                Intent intentFromPostfilter4ToPostProcessing = new Intent(PostFilter4_Screen.this, PostProcessing_Screen.class);
                startActivity(intentFromPostfilter4ToPostProcessing);
                // Ending this activity keeps it from staying beneath the new post-processing
                // screen.
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The back key does the same as the arrow: it opens a new post-processing screen instead
        // of using the default back behaviour, then finishes this one.
        Intent intent = new Intent(this, PostProcessing_Screen.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
        // While this screen is not in the foreground, UIHandler's current activity is cleared.
        UIHandler.getInstance().setCurrActivity(null);

    }

    @Override
    protected void onPostResume(){
        // Setup lives here rather than in onCreate, so each return to this screen rereads the
        // config and refreshes the fields.
        super.onPostResume();
        Log.d(TAG, "onPostResume");

        // Retrieving the saved post-filter 4 details from system and displaying them in designated areas
        pointerPostFilterEditText = findViewById(R.id.pointerPostFilterEditText);
        // Removing the transformation method shows the typed characters as they are, whatever
        // masking the layout may declare.
        pointerPostFilterEditText.setTransformationMethod(null);

        lengthPostFilterEditText = findViewById(R.id.lengthPostFilterEditText);
        lengthPostFilterEditText.setTransformationMethod(null);

        tagMaskPatternPostFilterEditText = findViewById(R.id.tagMaskPatternPostFilterEditText);
        tagMaskPatternPostFilterEditText.setTransformationMethod(null);

        minRssiEditText = findViewById(R.id.minRssiEditText);
        minRssiEditText.setTransformationMethod(null);

        maxRssiEditText = findViewById(R.id.maxRssiEditText);
        maxRssiEditText.setTransformationMethod(null);

        donePostfilter4Button = findViewById(R.id.donePostFilter4Button);
        // Reset on every resume and worked out again below from whether a filter exists.
        preFilled = false;
        filters = Config.getConfigInstance().getReportParam().getqRSPostProcessing().getFilter();
        // The size check must come before get(3). With three or fewer entries, this screen's slot
        // has no filter yet.
        if (filters!=null && filters.size()>3){
            postfilter4 = filters.get(3);
            Log.d(TAG, "Filters list is not empty");
        }else {
            Log.d(TAG, "Filters list is null or has less size");
        }
        // A null entry at index 3 leads to a fresh filter. Because postfilter4 is not cleared
        // above, a later resume with a short list reuses the object from the previous pass and
        // counts it as prefilled.
        if(postfilter4 == null){
            postfilter4 = new QRSPostFilter();
            Log.d(TAG, "onPostResume postfilter4 is null");

        }else{
            preFilled = true;
            Log.d(TAG, "onPostResume postfilter4 is not null");

        }

        // preFilled and postfilter4 must be settled before these calls, since the spinners and
        // text fields restore from them.
        updateFilterTypeSpinner();
        updateMemoryBankSpinner();
        updateButtonListeners();
    }

    private void updateButtonListeners(){
        donePostfilter4Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving the details to system as well as redirecting to previous screen on selection of done post-filter 4 button
                Log.d(TAG, "donepostfilter4Button: onClickListener");

                //capture Memory Bank details
                Integer selectedIndex = filterTypeSpinner.getSelectedItemPosition();

                if(selectedIndex.equals(1)){
                    // postfilter4 may be the config's own filter, so its type, bank and pointer
                    // are set only once every field has passed.

                    QRSMemoryBank qrsMemoryBank = new QRSMemoryBank();
                    // The bank spinner's position is stored as the bank number: RESERVED 0, UII 1,
                    // TID 2, USER 3.
                    qrsMemoryBank.setMemBank(memBankPostFilterSpinner.getSelectedItemPosition());

                    // Starts from the stored pointer, so an empty field keeps it.
                    int pointer = postfilter4.getPointer();

                    String pointerInput = pointerPostFilterEditText.getText().toString();
                    if(!pointerInput.isEmpty()){
                        // IntParser.bound returns the FAILED or NUMBER_TOO_LARGE marker on bad
                        // input, and any other result is cast to Integer. Each failure shows a
                        // toast and returns before anything is written to the filter.
                        Object resp = IntParser.bound(pointerInput);
                        if(IntParser.FAILED.equals(resp)){
                            Toast.makeText(PostFilter4_Screen.this, "Enter a valid pointer value",Toast.LENGTH_SHORT).show();
                            return;
                        }else if(IntParser.NUMBER_TOO_LARGE.equals(resp)){
                            Toast.makeText(PostFilter4_Screen.this, "Pointer value is too large",Toast.LENGTH_SHORT).show();
                            return;
                        }
                        pointer = (Integer)resp;
                    }

                    String lengthInput = lengthPostFilterEditText.getText().toString();
                    String tagMaskPattern = tagMaskPatternPostFilterEditText.getText().toString();

                    // If either the bit count or the mask is empty, the mask is cleared and the
                    // stored length stays as it was.
                    if(lengthInput.isEmpty() || tagMaskPattern.isEmpty()) {
                        postfilter4.setTagMaskToCompare("");
                    }else{

                        Object resp = IntParser.bound(lengthInput);
                        if(IntParser.FAILED.equals(resp)){
                            Toast.makeText(PostFilter4_Screen.this, "Enter a valid bit count",Toast.LENGTH_SHORT).show();
                            return;
                        }else if(IntParser.NUMBER_TOO_LARGE.equals(resp)){
                            Toast.makeText(PostFilter4_Screen.this, "Bit count value is too large",Toast.LENGTH_SHORT).show();
                            return;
                        }

                        int bitCount = (Integer)resp;
                        // Each hex character of the mask pattern holds 4 bits
                        int maskPatternSizeInBit = tagMaskPattern.length() * 4;
                        // Example: the mask E200 has 4 characters, so 16 bits. A bit count of 16
                        // passes and 17 is rejected.
                        if(bitCount > maskPatternSizeInBit){
                            Toast.makeText(PostFilter4_Screen.this, "bitCount more than the maskPattern",Toast.LENGTH_SHORT).show();
                            return;
                        }

                        postfilter4.setLength(bitCount);
                        postfilter4.setTagMaskToCompare(tagMaskPattern);

                    }
                    // These setters run only after every check in this branch has passed.
                    postfilter4.setFilteringType(1);
                    postfilter4.setQrsMemoryBank(qrsMemoryBank);
                    postfilter4.setPointer(pointer);

                }else if(selectedIndex.equals(0)) {
                    //capture RSSI details; an empty field keeps the stored value, in the check too
                    int minRssi = postfilter4.getMinRSSI();
                    int maxRssi = postfilter4.getMaxRSSI();

                    String minRssiStr = minRssiEditText.getText().toString();
                    if (!minRssiStr.isEmpty()) {
                        Object resp = IntParser.bound(minRssiStr);
                        if (IntParser.FAILED.equals(resp)) {
                            Toast.makeText(PostFilter4_Screen.this, "Enter a valid RSSI value", Toast.LENGTH_SHORT).show();
                            return;
                        } else if (IntParser.NUMBER_TOO_LARGE.equals(resp)) {
                            Toast.makeText(PostFilter4_Screen.this, "RSSI value is too large", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        minRssi = (int) resp;
                    }

                    String maxRssiStr = maxRssiEditText.getText().toString();
                    if (!maxRssiStr.isEmpty()) {
                        Object resp = IntParser.bound(maxRssiStr);
                        if (IntParser.FAILED.equals(resp)) {
                            Toast.makeText(PostFilter4_Screen.this, "Enter a valid RSSI value", Toast.LENGTH_SHORT).show();
                            return;
                        } else if (IntParser.NUMBER_TOO_LARGE.equals(resp)) {
                            Toast.makeText(PostFilter4_Screen.this, "RSSI value is too large", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        maxRssi = (int) resp;
                    }

                    // The check runs after the empty-field fallback. A typed min of -40 with a
                    // stored max of -70 is rejected even when the max field was left blank.
                    if (minRssi > maxRssi) {
                        Toast.makeText(PostFilter4_Screen.this, "Min RSSI cannot be greater than Max RSSI", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    postfilter4.setFilteringType(0);
                    postfilter4.setMinRSSI(minRssi);
                    postfilter4.setMaxRSSI(maxRssi);
               //set filter string
                    postfilter4.setTagMaskToCompare("");//Filler string
            }
                // Index 3 is this screen's slot in the shared filter list. An existing entry there
                // is replaced; otherwise the filter is added after the entries there are (a missing
                // list starts empty).
                if (filters == null) {
                    filters = new ArrayList<>();
                }
                if (filters.size() > 3) {
                    filters.set(3, postfilter4);
                } else {
                    // Example: with two entries already in the list, add puts this filter at index
                    // 2. A later resume needs more than three entries to read index 3, so it will
                    // not find the filter there.
                    filters.add(postfilter4);
                }
                // The list is written back in every case, which also covers a list created just
                // above.
                Config.getConfigInstance().getReportParam().getqRSPostProcessing().setFilter(filters);
                Log.d(TAG, "saving  postfilter4: " + postfilter4.toString());




                // Returning to the post-processing screen happens only after a successful save.
                // Failed checks returned earlier and keep this screen open.
                Intent intentFromPostfilter4ToPostProcessing = new Intent(PostFilter4_Screen.this, PostProcessing_Screen.class);
                startActivity(intentFromPostfilter4ToPostProcessing);
                finish();
            }
        });
    }

    private void updateFilterTypeSpinner(){
        // Initializing the post-filter type spinner and restoring the saved filter type
        filterTypeSpinner = findViewById(R.id.filterTypeSpinner);

        // The order of these labels fixes the index used as the filtering type. updateTextFields
        // compares against the same label text, so renaming a label changes which branch runs.
        List<String> list = Arrays.asList("RSSI", "Memory Bank");

        ArrayAdapter<String> filterTypeArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, list);
        filterTypeSpinner.setAdapter(filterTypeArrayAdapter);

        if(preFilled){
            int filteringType = postfilter4.getFilteringType();
            // The saved filtering type is used directly as the spinner position, relying on 0 and
            // 1 matching the label order.
            filterTypeSpinner.setSelection(filteringType);
        }

        // determine the event when the value selected in the post-filter type spinner changes
        filterTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            // Register a listener to detect when the selection in the post-filter type spinner changes
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The label text, not the position, is what updateTextFields branches on.
                String filterType = parent.getItemAtPosition(position).toString();

                updateTextFields(filterType);
                // Updates UI elements based on the selected post-filter type (e.g., disable or enable other inputs)
            }

            // Trigger when no item is selected in the post-filter type spinner
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void updateMemoryBankSpinner(){
        memBankPostFilterSpinner = findViewById(R.id.memBankPostFilterSpinner);
        // Positions 0 to 3 in this list are the values saved and restored as the bank number.
        List<String> list = Arrays.asList("RESERVED", "UII", "TID", "USER");

        ArrayAdapter<String> memBankPostProcessingArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, list);
        memBankPostFilterSpinner.setAdapter(memBankPostProcessingArrayAdapter);

        // The saved bank, when there is one, is restored.
        if(preFilled && postfilter4.getQrsMemoryBank() != null){
            int memBank = postfilter4.getQrsMemoryBank().getMemBank();
            memBankPostFilterSpinner.setSelection(memBank);
        }
    }

    private void updateTextFields(String filterType){
        // A label other than these two changes nothing.
        if(filterType.equals("Memory Bank")){
            memBankPostFilterSpinner.setEnabled(true);
            pointerPostFilterEditText.setEnabled(true);
            lengthPostFilterEditText.setEnabled(true);
            tagMaskPatternPostFilterEditText.setEnabled(true);

            // Saved memory bank values are restored only for a saved filter of the Memory Bank type
            // with a mask. Otherwise the fields are cleared.
            if (preFilled && postfilter4.getFilteringType() == 1 && postfilter4.getTagMaskToCompare()!= null) {
                pointerPostFilterEditText.setText(String.valueOf(postfilter4.getPointer()));
                lengthPostFilterEditText.setText(String.valueOf(postfilter4.getLength()));
                tagMaskPatternPostFilterEditText.setText(String.valueOf(postfilter4.getTagMaskToCompare()));
            }else {
                pointerPostFilterEditText.setText("");
                lengthPostFilterEditText.setText("");
                tagMaskPatternPostFilterEditText.setText("");
            }
            // Disabled fields show NOT APPLICABLE. The save path reads only the fields of the
            // selected type, so this text is never parsed.
            minRssiEditText.setText("NOT APPLICABLE");
            minRssiEditText.setEnabled(false);
            maxRssiEditText.setText("NOT APPLICABLE");
            maxRssiEditText.setEnabled(false);
        }else if(filterType.equals("RSSI")){
            minRssiEditText.setEnabled(true);
            maxRssiEditText.setEnabled(true);

            // RSSI values are restored only for a saved filter of the RSSI type. A Memory Bank
            // filter leaves these fields empty, and saving them empty keeps its stored min and
            // max.
            if (preFilled && postfilter4.getFilteringType() == 0){
                minRssiEditText.setText(String.valueOf(postfilter4.getMinRSSI()));
                maxRssiEditText.setText(String.valueOf(postfilter4.getMaxRSSI()));
            } else {
                minRssiEditText.setText("");
                maxRssiEditText.setText("");
            }
            memBankPostFilterSpinner.setEnabled(false);
            pointerPostFilterEditText.setEnabled(false);
            lengthPostFilterEditText.setEnabled(false);
            tagMaskPatternPostFilterEditText.setEnabled(false);
            // Switching back to Memory Bank replaces this text with the saved values or blanks, so
            // it never reaches the pointer parser.
            pointerPostFilterEditText.setText("NOT APPLICABLE");
            lengthPostFilterEditText.setText("NOT APPLICABLE");
            tagMaskPatternPostFilterEditText.setText("NOT APPLICABLE");
        }
    }

}
