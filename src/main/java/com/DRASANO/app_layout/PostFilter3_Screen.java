/*
 * Lets the user edit the third post-processing filter of the shared report configuration, either
 * as an RSSI range or as a memory-bank mask match, and writes it back on Done. Each resume reads
 * the filter list from Config, takes the entry at index 2 when there is one, and then builds the
 * type spinner, the memory bank spinner and the Done listener in that order. The type spinner's
 * selection drives updateTextFields. That method enables the fields of the chosen type, fills them
 * from the stored filter or clears them, and marks the other type's fields NOT APPLICABLE. The
 * Done handler checks the chosen type's fields through IntParser and stops with a toast on the
 * first bad value. Otherwise it stores the filter and returns to PostProcessing_Screen, as the
 * arrow and the back key also do.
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

/**
 * Keeps its views, the config's filter list and the filter being edited in fields, so the spinner
 * callbacks and the Done handler all work on the same postfilter3 object set up in onPostResume.
 */
public class PostFilter3_Screen extends AppCompatActivity {
    ImageView myArrow;

    Spinner memBankPostFilterSpinner;
    TextView lengthPostFilterEditText;
    TextView tagMaskPatternPostFilterEditText;
    TextView pointerPostFilterEditText;
    TextView minRssiEditText;
    TextView maxRssiEditText;
    Button donePostfilter3Button;
    Spinner filterTypeSpinner;
    /**
     * The list held by the report configuration's post-processing section, or a new list made on
     * save when that one is null; it is passed back through setFilter on Done.
     */
    List<QRSPostFilter> filters;
    /**
     * The filter being edited: the config's own entry at index 2 when one exists, so changes made
     * to it act on that shared object, or a fresh QRSPostFilter otherwise.
     */
    QRSPostFilter postfilter3;

    private final String TAG = this.getClass().getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_post_filter3_screen);

        myArrow = findViewById(R.id.my_arrow);

        // The arrow leaves without saving, so nothing typed here is written to the config, and
        // finish removes this screen so it is not left under PostProcessing_Screen.
        myArrow.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                Intent intentFromPostfilter3ToPostProcessing =
                        new Intent(PostFilter3_Screen.this,
                                PostProcessing_Screen.class);
                startActivity(intentFromPostfilter3ToPostProcessing);
                finish();
            }

        });
    }

    @Override
    public void onBackPressed(){
        // Back behaves like the arrow: it starts the post processing screen explicitly and closes
        // this one, without saving.
        Intent intent = new Intent(this, PostProcessing_Screen.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
        // Passing null leaves UIHandler with no current activity while this screen is paused.
        UIHandler.getInstance().setCurrActivity(null);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        Log.d(TAG, "onPostResume");

        // Views are looked up on every resume rather than in onCreate, and they are ready before
        // the spinners and listener below use them.
        pointerPostFilterEditText = findViewById(R.id.pointerPostFilterEditText);
        pointerPostFilterEditText.setTransformationMethod(null); // show the entered text as typed
        lengthPostFilterEditText = findViewById(R.id.lengthPostFilterEditText);
        lengthPostFilterEditText.setTransformationMethod(null); // show the entered text as typed
        tagMaskPatternPostFilterEditText = findViewById(R.id.tagMaskPatternPostFilterEditText);
        tagMaskPatternPostFilterEditText.setTransformationMethod(null); // show the entered text as typed
        minRssiEditText = findViewById(R.id.minRssiEditText);
        minRssiEditText.setTransformationMethod(null); // show the entered text as typed
        maxRssiEditText = findViewById(R.id.maxRssiEditText);
        maxRssiEditText.setTransformationMethod(null); // show the entered text as typed

        donePostfilter3Button = findViewById(R.id.donePostFilter3Button);

        // preFilled must be settled before the spinner set-up below, since both spinners and
        // updateTextFields read it to choose between stored values and empty fields.
        preFilled = false; //no prefilling is done
        filters = Config.getConfigInstance().getReportParam().getqRSPostProcessing().getFilter();
        // the third post filter lives at index 2
        if (filters != null && filters.size() > 2) {
            // Index 2 is read only when there are at least three entries; with two or fewer the
            // stored filter is not read.
            postfilter3 = filters.get(2);
            Log.d(TAG, "Filters list is not empty");
        }
        else {
            Log.d(TAG, "Filters list is null or has less size");
        }

        // A missing entry gives a default filter, so the Done handler can read its pointer and
        // RSSI values as fallbacks without a null check, and preFilled stays false so the fields
        // start empty.
        if (postfilter3 == null) {
            postfilter3 = new QRSPostFilter();
            Log.d(TAG, "onPostResume postfilter3 is null");
        } else {
            preFilled = true;
            Log.d(TAG, "onPostResume postfilter3 is not null");
        }
        // Order matters: updateFilterTypeSpinner reads postfilter3 and preFilled, and
        // updateTextFields toggles the memory bank spinner that updateMemoryBankSpinner looks up,
        // so both set-ups finish before the type spinner reports its first selection.
        updateFilterTypeSpinner();
        updateMemoryBankSpinner();
        updateButtonListeners();
    }

    /**
     * Installs the Done handler. It branches on the type spinner position and checks only that
     * type's fields. On the first failure it returns early with a toast and saves nothing;
     * otherwise it writes the filter into the list and leaves.
     */
    private void updateButtonListeners() {
        donePostfilter3Button.setOnClickListener(new View.OnClickListener() {
                                                     @Override
                                                     public void onClick(View view) {
                                                         Log.d(TAG, "donePostfilter3Button: onClickListener");

                                                         // 0 = RSSI filter, 1 = memory bank filter
                                                         Integer selectedIndex = filterTypeSpinner.getSelectedItemPosition();
                                                         // The disabled fields of the other type hold NOT
                                                         // APPLICABLE, but they are never parsed, since each
                                                         // branch reads only its own fields.
                                                         if (selectedIndex.equals(1)) {
                                                             // postfilter3 may be the config's own filter, so its type,
                                                             // bank and pointer are set only once every field has passed.
                                                             QRSMemoryBank memoryBank = new QRSMemoryBank();
                                                             // The spinner position is the bank number: RESERVED
                                                             // 0, UII 1, TID 2, USER 3, the same order
                                                             // updateMemoryBankSpinner restores from.
                                                             memoryBank.setMemBank(memBankPostFilterSpinner.getSelectedItemPosition());

                                                             // An empty pointer field keeps the stored pointer,
                                                             // or the default of a fresh filter.
                                                             int pointer = postfilter3.getPointer();
                                                             String inputString = pointerPostFilterEditText.getText().toString();
                                                             if (!inputString.isEmpty()) {
                                                                 // IntParser.bound gives back FAILED,
                                                                 // NUMBER_TOO_LARGE or the parsed Integer, so the
                                                                 // cast below is reached only after both markers are
                                                                 // ruled out.
                                                                 Object parseResp = IntParser.bound(inputString);
                                                                 if (IntParser.FAILED.equals(parseResp)) {
                                                                     Toast.makeText(PostFilter3_Screen.this, "Enter a valid pointer value", Toast.LENGTH_SHORT).show();
                                                                     return;
                                                                 } else if (IntParser.NUMBER_TOO_LARGE.equals(parseResp)) {
                                                                     Toast.makeText(PostFilter3_Screen.this, "Pointer value is too large", Toast.LENGTH_SHORT).show();
                                                                     return;
                                                                 } else {
                                                                     pointer = (Integer) parseResp;
                                                                 }
                                                             }

                                                             inputString = lengthPostFilterEditText.getText().toString();
                                                             String tagMaskPattern = tagMaskPatternPostFilterEditText.getText().toString();
                                                             // Length and mask are taken only when both are
                                                             // filled; if either is empty the mask is cleared and
                                                             // the stored length is left as it was.
                                                             if (!inputString.isEmpty() && !tagMaskPattern.isEmpty()) {
                                                                 Object parseResp = IntParser.bound(inputString);
                                                                 if (IntParser.FAILED.equals(parseResp)) {
                                                                     Toast.makeText(PostFilter3_Screen.this, "Enter a valid bit count", Toast.LENGTH_SHORT).show();
                                                                     return;
                                                                 } else if (IntParser.NUMBER_TOO_LARGE.equals(parseResp)) {
                                                                     Toast.makeText(PostFilter3_Screen.this, "Bit count value is too large", Toast.LENGTH_SHORT).show();
                                                                     return;
                                                                 } else {
                                                                     int bitCount = (Integer) parseResp;
                                                                     // For the mask "ABCD", maxBits is 16: a bit count of
                                                                     // 16 passes and 17 is rejected.
                                                                     int maxBits = tagMaskPattern.length() * 4; // 1 hex char = 4 bits
                                                                     if (bitCount > maxBits) {
                                                                         Toast.makeText(PostFilter3_Screen.this, "bitCount more than the maskPattern", Toast.LENGTH_SHORT).show();
                                                                         return;
                                                                     } else {
                                                                         postfilter3.setLength(bitCount);
                                                                         postfilter3.setTagMaskToCompare(tagMaskPattern);
                                                                     }
                                                                 }
                                                             } else {
                                                                 postfilter3.setTagMaskToCompare(""); // Not applicable - empty input is not applicable
                                                             }
                                                             // Type, bank and pointer are written together here,
                                                             // after every check in this branch has passed.
                                                             postfilter3.setFilteringType(1);
                                                             postfilter3.setQrsMemoryBank(memoryBank);
                                                             postfilter3.setPointer(pointer);
                                                         } else if (selectedIndex.equals(0))
                                                         {
                                                             // An empty RSSI field counts as its stored value in the
                                                             // min/max check below. A min of -30 with an empty max
                                                             // and a stored max of -40 is rejected (-30 > -40).
                                                             int minRssi = postfilter3.getMinRSSI(), maxRssi = postfilter3.getMaxRSSI();

                                                             // Each RSSI field is parsed the same way as the
                                                             // pointer; a blank field keeps the stored value read
                                                             // above.
                                                             String inputString = minRssiEditText.getText().toString();
                                                             if (!inputString.isEmpty()) {
                                                                 Object parseResp = IntParser.bound(inputString);
                                                                 if (IntParser.FAILED.equals(parseResp)) {
                                                                     Toast.makeText(PostFilter3_Screen.this, "Enter a valid RSSI value", Toast.LENGTH_SHORT).show();
                                                                     return;
                                                                 } else if (IntParser.NUMBER_TOO_LARGE.equals(parseResp)) {
                                                                     Toast.makeText(PostFilter3_Screen.this, "RSSI value is too large", Toast.LENGTH_SHORT).show();
                                                                     return;
                                                                 }
                                                                 else {
                                                                     minRssi = (Integer)parseResp;
                                                                 }
                                                             }

                                                             inputString = maxRssiEditText.getText().toString();
                                                             if (!inputString.isEmpty()) {
                                                                 Object parseResp = IntParser.bound(inputString);
                                                                 if (IntParser.FAILED.equals(parseResp)) {
                                                                     Toast.makeText(PostFilter3_Screen.this, "Enter a valid RSSI value", Toast.LENGTH_SHORT).show();
                                                                     return;
                                                                 } else if (IntParser.NUMBER_TOO_LARGE.equals(parseResp)) {
                                                                     Toast.makeText(PostFilter3_Screen.this, "RSSI value is too large", Toast.LENGTH_SHORT).show();
                                                                     return;
                                                                 }
                                                                 else {
                                                                     maxRssi = (Integer)parseResp;
                                                                 }
                                                             }
                                                             // also a sanity check
                                                             if (minRssi > maxRssi) {
                                                                 Toast.makeText(PostFilter3_Screen.this, "Min RSSI cannot be greater than Max RSSI", Toast.LENGTH_SHORT).show();
                                                                 return;
                                                             }
                                                             // Equal bounds pass the check, so a min and max of
                                                             // -50 save a single-value range.
                                                             postfilter3.setFilteringType(0);
                                                             postfilter3.setMinRSSI(minRssi);
                                                             postfilter3.setMaxRSSI(maxRssi);

                                                             // An RSSI filter saves an empty mask.
                                                             postfilter3.setTagMaskToCompare("");
                                                         }

                                                         // The filter replaces the entry at index 2 when one
                                                         // exists, so the first two filters are kept. Otherwise it
                                                         // is added after the entries there are.
                                                         if (filters == null) {
                                                             // A null list from the config is replaced here so
                                                             // the add below has a list to add to.
                                                             filters = new ArrayList<>();
                                                         }
                                                         // With one stored filter, this one is added at index
                                                         // 1; with none, it becomes the only entry.
                                                         if (filters.size() > 2) {
                                                             filters.set(2, postfilter3);
                                                         }
                                                         else {
                                                             filters.add(postfilter3);
                                                         }
                                                         // The list is handed back to the configuration even
                                                         // when it is the same object fetched in
                                                         // onPostResume, so a newly made list reaches the
                                                         // config too.
                                                         Config.getConfigInstance().getReportParam().getqRSPostProcessing().setFilter(filters);

                                                         Log.d(TAG, "saving  postfilter3: " + postfilter3.toString());
                                                         // switch back to the post processing screen
                                                         Intent intentFromPostfilter3ToPostProcessing =
                                                                 new Intent(PostFilter3_Screen.this,
                                                                         PostProcessing_Screen.class);
                                                         startActivity(intentFromPostfilter3ToPostProcessing);
                                                         // finish closes this screen after the post
                                                         // processing screen is started, the same as on the
                                                         // arrow and back paths.
                                                         finish();
                                                     }
                                                 }
        );
    }

    /**
     * Builds the filter type spinner. The option order matches the stored filtering type, RSSI at
     * 0 and Memory Bank at 1, so a stored type is restored by setSelection with that number.
     */
    private void updateFilterTypeSpinner() {
        filterTypeSpinner = findViewById(R.id.filterTypeSpinner);

        List<String> options = Arrays.asList("RSSI", "Memory Bank");

        ArrayAdapter<String> filterTypeArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, options);

        filterTypeSpinner.setAdapter(filterTypeArrayAdapter);
        if (preFilled) {
            int filterTypeIndex = this.postfilter3.getFilteringType();
            filterTypeSpinner.setSelection(filterTypeIndex);
        }

        // Every selection, including the one the spinner starts with, goes through
        // updateTextFields, which fills or clears the fields when the screen opens.
        filterTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String selected = parent.getItemAtPosition(position).toString();
                // The label text, not the position, is passed on, so updateTextFields compares
                // against these exact strings.
                updateTextFields(selected);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Builds the memory bank spinner, whose positions are the bank numbers saved by the Done
     * handler.
     */
    private void updateMemoryBankSpinner() {
        // set up logic for the Memory Bank spinner
        memBankPostFilterSpinner = findViewById(R.id.memBankPostFilterSpinner);
        List<String> options = Arrays.asList("RESERVED", "UII", "TID", "USER");
        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<String> memBankPostProcessingArrayAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, options);

        memBankPostFilterSpinner.setAdapter(memBankPostProcessingArrayAdapter);
        // The stored bank, when there is one, is restored.
        if (preFilled && (postfilter3.getQrsMemoryBank() != null)) {
            int memBankIndex = postfilter3.getQrsMemoryBank().getMemBank();
            memBankPostFilterSpinner.setSelection(memBankIndex);
        }
    }

    /**
     * Switches the form between the two filter types. Only the chosen type's inputs stay enabled;
     * the others are disabled and show NOT APPLICABLE. Stored values are shown only when the
     * stored filter has the type now chosen, so switching types clears what the user typed.
     */
    private void updateTextFields(String selected) {
        if (selected.equals("Memory Bank")) {
            // Enable all text fields and the memory bank spinner
            memBankPostFilterSpinner.setEnabled(true);
            pointerPostFilterEditText.setEnabled(true);
            lengthPostFilterEditText.setEnabled(true);
            tagMaskPatternPostFilterEditText.setEnabled(true);

            // Prefill happens only for a stored filter of type 1 with a mask, even an empty one.
            // The pointer and length are shown as stored.
            if (preFilled && postfilter3.getFilteringType() == 1 && postfilter3.getTagMaskToCompare()!=null)
            {
                // The length is shown even when the mask is empty, since the Done handler leaves
                // the length in place when it clears the mask.
                pointerPostFilterEditText.setText(String.valueOf(postfilter3.getPointer()));
                lengthPostFilterEditText.setText(String.valueOf(postfilter3.getLength()));
                tagMaskPatternPostFilterEditText.setText(String.valueOf(postfilter3.getTagMaskToCompare()));
            }
            else
            {
                pointerPostFilterEditText.setText("");
                lengthPostFilterEditText.setText("");
                tagMaskPatternPostFilterEditText.setText("");
            }

            // Set minRssiEditText and maxRssiEditText as "NOT APPLICABLE" and disable them
            minRssiEditText.setText("NOT APPLICABLE");
            // Switching back to RSSI overwrites these placeholders with the stored values or with
            // empty text.
            minRssiEditText.setEnabled(false);
            maxRssiEditText.setText("NOT APPLICABLE");
            maxRssiEditText.setEnabled(false);
        } else if (selected.equals("RSSI")) {
            // Enable only the RSSI text fields
            minRssiEditText.setEnabled(true);
            maxRssiEditText.setEnabled(true);
            // For example, a stored RSSI filter of -70 to -30 shows those two numbers, while a
            // stored memory bank filter leaves both fields empty.
            if (preFilled && postfilter3.getFilteringType() == 0){
                minRssiEditText.setText(String.valueOf(postfilter3.getMinRSSI()));
                maxRssiEditText.setText(String.valueOf(postfilter3.getMaxRSSI()));
            }
            else {
                minRssiEditText.setText("");
                maxRssiEditText.setText("");
            }

            // Disable all unrelated text fields and spinner
            memBankPostFilterSpinner.setEnabled(false);
            // Disabling the spinner keeps its selection, so the bank chosen earlier is still there
            // if the user switches back.
            pointerPostFilterEditText.setEnabled(false);
            lengthPostFilterEditText.setEnabled(false);
            tagMaskPatternPostFilterEditText.setEnabled(false);

            // Mark the unrelated fields as not applicable
            pointerPostFilterEditText.setText("NOT APPLICABLE");
            lengthPostFilterEditText.setText("NOT APPLICABLE");
            tagMaskPatternPostFilterEditText.setText("NOT APPLICABLE");
        }
    }

    /**
     * Set in onPostResume: true only when an existing filter was found at index 2. It is read by
     * the spinner set-up and updateTextFields to choose between stored values and empty fields.
     */
    private boolean preFilled;
}
