/*
 * Edits one access filter held in Config, either an existing one by index or a new one added on
 * save. onCreate reads the intent extras and wires the remove, back-arrow and save buttons.
 * onPostResume binds the input views and loads or creates the QRSAccessFilter, but only once the
 * reader state reaches STATE_ACTIVATED; updateFilter then copies a stored filter's fields into
 * those views. Save reads the spinners, the validated number and hex fields and the checkbox back
 * into that filter, writes it to Config and returns to SetAccessFilter_Screen, as remove, the
 * arrow and back also do.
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
import com.qti.qrs.QRSAccessFilter;
import com.qti.qrs.QRSAccessFilterCriterion;
import com.qti.qrs.QRSMemoryBank;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AccessFilter_Screen extends AppCompatActivity {
    private final String TAG = getClass().getSimpleName();
    /**
     * Index of the filter in Config; for a new filter onCreate sets it to the current filter
     * count.
     */
    int accessFilterId;
    boolean preFilled;
    TextView tvToolbarTitle;
    ImageView myArrow;
    Button removeButton;
    Button saveAccessFilterButton;
    // Spinners
    Spinner mbSpinner;
    Spinner criterionSpinner;

    // EditTexts
    EditText ptrEditView;
    EditText maskBitCountData;
    EditText tagPatternEditView;
    EditText tagDataEditView;

    // CheckBox
    CheckBox cbIsActive;

    /**
     * A spinner position is used directly as the criterion value, so 0 means MISMATCH and 1 means
     * MATCH, both when saving and when updateFilter selects it.
     */
    private ArrayList<String> criterionStringList = new ArrayList<>(Arrays.asList("MISMATCH", "MATCH"));

    QRSAccessFilter accessFilter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_access_filter_screen);

        // Get whether an existing filter is edited and its id from the intent
        preFilled = getIntent().getBooleanExtra("preFilled", true);
        // Also serves as the fallback id when an edit intent carries no accessFilterId.
        int accessFilterCount = Config.getConfigInstance().getNumAccessFilter();
        if (preFilled) {
            accessFilterId = getIntent().getIntExtra("accessFilterId", accessFilterCount);
        } else {
            accessFilterId = accessFilterCount;
        }
        Log.d(TAG, "prefilled: " + preFilled);
        Log.d(TAG, "accessFilterId: " + accessFilterId);
        // Initializing
        tvToolbarTitle = findViewById(R.id.toolbar_title);
        // Shown one-based, so id 0 appears as "Access Filter 1".
        tvToolbarTitle.setText("Access Filter " + (accessFilterId + 1));

        // Remove Button
        removeButton = findViewById(R.id.removeButton);
        // Set OnClickListener for the removeAccessFilterButton
        removeButton.setOnClickListener(view -> {
            // Removes by the id read in onCreate; the button is only made visible when editing an
            // existing filter.
            Config.getConfigInstance().removeAccessFilter(accessFilterId);
            Intent intent = new Intent(this, SetAccessFilter_Screen.class);
            startActivity(intent);
            finish();
        });
        if (preFilled) {
            removeButton.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE still takes up layout space, unlike GONE.
            removeButton.setVisibility(View.INVISIBLE);
        }

        // Set OnClickListener for the arrow icon
        myArrow = findViewById(R.id.my_arrow);
        myArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sets up the intent to go to the previous screen and starts it
                Intent intentFromAccessFilterToSetAccessFilter = new Intent(AccessFilter_Screen.this, SetAccessFilter_Screen.class);
                startActivity(intentFromAccessFilterToSetAccessFilter);
                finish();
            }
        });

        // Save Button
        saveAccessFilterButton = findViewById(R.id.saveButton);
        saveAccessFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "saveAccessFilterButton: onClickListener");
                // Nothing is bound below reader state 3 (see onPostResume), so there is nothing to save.
                if (accessFilter == null) {
                    return;
                }
                // The spinner position is stored as the memory bank number, the same value
                // updateFilter passes back to setSelection.
                int memoryBank = mbSpinner.getSelectedItemPosition();
                accessFilter.setqRSMemoryBank(new QRSMemoryBank(memoryBank));

                QRSAccessFilterCriterion criterion = new QRSAccessFilterCriterion();
                criterion.setAccessFilterCriterion(criterionSpinner.getSelectedItemPosition());
                accessFilter.setqRSAccessFilterCriterion(criterion);

                String ptrText = ptrEditView.getText().toString();
                // Empty text skips the setter without a toast and keeps the filter's current
                // value; text like "3000000000" shows the too-large toast and is also skipped.
                // Rejected fields never stop the save below.
                if (parseIntInput(ptrText, "MSB pointer")) {
                    accessFilter.setMSBPtr(Integer.parseInt(ptrText));
                }

                String bitCountText = maskBitCountData.getText().toString();
                if (parseIntInput(bitCountText, "Bit Count")) {
                    accessFilter.setTagPatternBitCount(Integer.parseInt(bitCountText));
                }

                String patternMaskText = tagPatternEditView.getText().toString();
                // An odd-length entry such as "ABC" is stored as [0xAB, 0xC0]. As above, a
                // rejected entry keeps the previous value.
                if (parseHexInput(patternMaskText, "Tag Pattern")) {
                    List<Integer> patternMask = hexStringToIntList(patternMaskText);
                    accessFilter.setTagPatternMask(patternMask);
                }

                String patternText = tagDataEditView.getText().toString();
                if (parseHexInput(patternText, "Tag Data")) {
                    List<Integer> pattern = hexStringToIntList(patternText);
                    accessFilter.setTagPattern(pattern);
                }

                accessFilter.setIsActive(cbIsActive.isChecked());
                Log.i(TAG, "accessFilter: " + accessFilter.toString());

                // Editing replaces the filter at its index; a new one goes through
                // addAccessFilter.
                if (preFilled) {
                    Config.getConfigInstance().setAccessFilter(accessFilter, accessFilterId);
                } else {
                    Config.getConfigInstance().addAccessFilter(accessFilter);
                }
                Log.d(TAG, "saved access filter successfully");
                // Sets up the intent to go to the Set Access Filter screen and starts it
                Intent intent = new Intent(AccessFilter_Screen.this, SetAccessFilter_Screen.class);
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Sets up the intent to go to the previous screen and starts it
        Intent intent = new Intent(this, SetAccessFilter_Screen.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        Log.d(TAG, "onPostResume");
        // Runs before the state check, so the activity is registered even when the setup below is
        // skipped.
        UIHandler.getInstance().setCurrActivity(this);
        int readerState = QRSAppStatemachine.getSMInstance().getQrsState();
        Log.d(TAG, "onPostResume readerState = " + readerState);
        // The setup below runs only when the reader state is 3 or more; otherwise these fields and
        // accessFilter stay unset and Save does nothing.
        if (readerState < QRSAppStatemachine.STATE_ACTIVATED) return;
        // initialize Spinners
        mbSpinner = findViewById(R.id.mbSpinner);

        // initialize EditTexts
        ptrEditView = findViewById(R.id.ptrEditView);
        // Clearing the transformation method shows typed characters as they are, removing any
        // masking such as a password transformation.
        ptrEditView.setTransformationMethod(null);
        maskBitCountData = findViewById(R.id.maskBitCountData);
        maskBitCountData.setTransformationMethod(null);
        tagPatternEditView = findViewById(R.id.tagPatternEditView);
        tagDataEditView = findViewById(R.id.tagDataEditView);

        criterionSpinner = findViewById(R.id.criterionSpinner);
        cbIsActive = findViewById(R.id.cbIsActive);

        ptrEditView.setHint("");
        maskBitCountData.setHint("");
        tagPatternEditView.setHint("");
        tagDataEditView.setHint("");

        // Get the existing filter from Config if prefilled, otherwise create a new one
        if (preFilled) {
            accessFilter = Config.getConfigInstance().getAccessFilter(accessFilterId);
        } else {
            // A new filter starts from QRSAccessFilter's defaults, which remain for any integer
            // field left empty on save.
            accessFilter = new QRSAccessFilter();
        }

        // Criterion
        ArrayAdapter<String> criterionAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, criterionStringList);
        criterionSpinner.setAdapter(criterionAdapter);

        // Memory Bank
        ArrayAdapter memoryBankAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, QRSMemoryBank.getMemoryBankList());
        mbSpinner.setAdapter(memoryBankAdapter);

        // isActive
        cbIsActive.setChecked(true);

        // New filters keep the spinners at their first entries and the fields empty.
        if (!preFilled) {
            return;
        }

        updateFilter();
    }

    /**
     * Assumes onPostResume has loaded accessFilter. Each getter result is written to its matching
     * view, with byte lists turned back into hex text.
     */
    private void updateFilter() {
        mbSpinner.setSelection(accessFilter.getqRSMemoryBank().getMemBank());

        criterionSpinner.setSelection(accessFilter.getqRSAccessFilterCriterion().getAccessFilterCriterion());

        ptrEditView.setText(String.valueOf(accessFilter.getMSBPtr()));

        maskBitCountData.setText(String.valueOf(accessFilter.getTagPatternBitCount()));

        tagPatternEditView.setText(intListToHexString(accessFilter.getTagPatternMask()));

        tagDataEditView.setText(intListToHexString(accessFilter.getTagPattern()));

        cbIsActive.setChecked(accessFilter.getIsActive());
    }

    /**
     * Returns true only for non-empty decimal text within int range, as checked by
     * IntParser.bound; the caller parses the text again to get the value. The result Object is
     * compared with equals, so a parsed Integer never matches either marker.
     */
    private boolean parseIntInput(String inputString, String objectName) {
        if (inputString.isEmpty()) {
            return false;
        }

        Object parseResp = IntParser.bound(inputString);
        if (IntParser.FAILED.equals(parseResp)) {
            Toast.makeText(this, "Enter a valid " + objectName + " value", Toast.LENGTH_SHORT).show();
            return false;
        } else if (IntParser.NUMBER_TOO_LARGE.equals(parseResp)) {
            Toast.makeText(this, objectName + " value is too large", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /** Returns true when the text holds only hex digits (or none); otherwise shows a toast. */
    private boolean parseHexInput(String inputString, String objectName) {
        // Empty text passes, so clearing a hex field saves an empty list and clears that value,
        // unlike the integer fields where empty keeps the old value.
        if (UtilityMethods.isHex(inputString)) {
            return true;
        }
        Toast.makeText(this, objectName + " must be hex characters", Toast.LENGTH_SHORT).show();
        return false;
    }

    /**
     * Reads two digits per byte, e.g. "1F3" gives [0x1F, 0x30]. The loop bound listLen - 1 stops
     * before a lone last digit, which is handled after the loop. Callers check isHex first, since
     * a non-hex pair would throw here.
     */
    public static List<Integer> hexStringToIntList(String hexString) {
        if (hexString.isEmpty()) {
            return new ArrayList<>();
        }

        List<Integer> intList = new ArrayList<>();

        int listLen = hexString.length();
        for (int i = 0; i < listLen - 1; i += 2) {
            int stringToIntByte = Integer.parseInt(hexString.substring(i, i + 2), 16);
            intList.add(stringToIntByte);
        }

        // An odd trailing digit is taken as the high nibble of the last byte
        if (listLen % 2 != 0) {
            int stringToIntByte = Integer.parseInt(hexString.charAt(listLen - 1) + "0", 16);
            intList.add(stringToIntByte);
        }

        return intList;
    }

    /**
     * Returns "" for null or empty lists, otherwise two uppercase digits per value, printed
     * without byte masking.
     */
    private String intListToHexString(List<Integer> intList) {
        if (intList == null || intList.isEmpty()) {
            Log.d(TAG, "intList is null or empty");
            return "";
        }

        StringBuilder hexString = new StringBuilder();
        for (int value : intList) {
            hexString.append(String.format("%02X", value));
        }

        // Dropping one trailing "0" undoes the padding that hexStringToIntList adds to odd input,
        // so [0x1F, 0x30] shows as "1F3". It also trims even data, e.g. [0xA0] shows as "A", which
        // saves back as [0xA0] again.
        if (hexString.toString().endsWith("0")) {
            hexString.setLength(hexString.length() - 1);
        }
        return hexString.toString();
    }
}
