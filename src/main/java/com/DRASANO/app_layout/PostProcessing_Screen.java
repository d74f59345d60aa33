/*
 * Lets the user edit the post-processing grouping of the report parameters held in the shared
 * Config singleton, then go on to one of four filter screens or back to the report-parameter
 * screen. Each time the screen resumes, it binds its views again and loads the stored
 * QRSPostProcessing, or a new one if none is stored. It then sets up two spinners whose selection
 * shows, enables and pre-fills the matching input fields, and enables filter buttons 2 to 4 by how
 * many filters already exist. Each of the five buttons first calls savePostProcessingData, which
 * checks the inputs, builds a fresh QRSGroup and writes the object back into Config. The screen
 * moves on only if that call returns true. Grouping type 0 means RSSI values and 1 means memory
 * bank.
 */
package com.DRASANO.app_layout;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.qti.qrs.QRSGroup;
import com.qti.qrs.QRSMemoryBank;
import com.qti.qrs.QRSPostFilter;
import com.qti.qrs.QRSPostProcessing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PostProcessing_Screen  extends AppCompatActivity {

    /**
     * Built from the runtime class, so the log tag follows the class name.
     */
    private final String TAG =  getClass().getSimpleName();

    Button donePostProcessingButton, postFilter1Button, postFilter2Button, postFilter3Button, postFilter4Button;
    Spinner groupTypeSpinner;
    Spinner memBankPostProcessingSpinner;
    TextView pointerPostProcessingEditText, lengthPostProcessingEditText, tagMaskPatternPostProcessingEditText, rssiGroupEditText;

    /**
     * The object being edited: either the one already in Config or a new one. It reaches Config
     * only through savePostProcessingData.
     */
    QRSPostProcessing qRSPostProcessing;
    /**
     * Taken from qRSPostProcessing; its size, with null counted as zero, decides which filter
     * buttons are enabled.
     */
    List<QRSPostFilter> filters;
    ImageView myArrow;
    /**
     * True only when Config already held a post-processing object; it decides whether the spinners
     * and fields are seeded from stored values or left blank.
     */
    private boolean preFilled;

    /**
     * Only inflates the layout and wires the arrow; every other view lookup and all loading happen
     * in onPostResume, so they are redone on each resume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_post_processing_screen);

        myArrow = findViewById(R.id.my_arrow);
        // The arrow leaves without saving, and finish() drops this screen so the back stack does
        // not build up.
        myArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentFromPostProcessingToSetReportParam = new Intent(PostProcessing_Screen.this, SetReportParam_Screen.class);
                startActivity(intentFromPostProcessingToSetReportParam);
                finish();
            }
        });
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
        // Passes null to UIHandler so this paused screen is no longer the registered current
        // activity.
        UIHandler.getInstance().setCurrActivity(null);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        Log.d(TAG, "onPostResume");
        // The text fields are looked up before the spinners are set up, because the group
        // spinner's selection callback writes into them.
        pointerPostProcessingEditText = findViewById(R.id.pointerPostProcessingEditText);
        // A null transformation method shows the text exactly as typed, even if the layout set
        // one.
        pointerPostProcessingEditText.setTransformationMethod(null);

        lengthPostProcessingEditText = findViewById(R.id.lengthPostProcessingEditText);
        lengthPostProcessingEditText.setTransformationMethod(null);

        tagMaskPatternPostProcessingEditText = findViewById(R.id.tagMaskPatternPostProcessingEditText);
        tagMaskPatternPostProcessingEditText.setTransformationMethod(null);

        rssiGroupEditText = findViewById(R.id.rssiGroupEditText);
        rssiGroupEditText.setTransformationMethod(null);

        postFilter1Button = findViewById(R.id.postFilter1Button);
        postFilter2Button = findViewById(R.id.postFilter2Button);
        postFilter3Button = findViewById(R.id.postFilter3Button);
        postFilter4Button = findViewById(R.id.postFilter4Button);
        donePostProcessingButton = findViewById(R.id.donePostProcessingButton);

        // Reset on every resume so a stale flag cannot seed fields when Config no longer holds an
        // object.
        preFilled = false;
        qRSPostProcessing = Config.getConfigInstance().getReportParam().getqRSPostProcessing();
        if(qRSPostProcessing == null) {
            qRSPostProcessing = new QRSPostProcessing();
            Log.d(TAG, "onPostResume qRSPostProcessing is null");
        } else {
            preFilled = true;
            Log.d(TAG, "onPostResume qRSPostProcessing is not null");
        }

        filters = qRSPostProcessing.getFilter();

        // The group spinner's callback uses memBankPostProcessingSpinner, which the next call
        // assigns; both run here before that callback is delivered.
        updateGroupTypeSpinner();
        updateMemoryBankSpinner();

        updateButtons();
        updateButtonListeners();
    }

    /**
     * Filter 1 is always reachable; button N+1 opens only once N filters exist, so filters are
     * added in order. For example, size 2 enables buttons 2 and 3 in purple and leaves button 4
     * disabled and white.
     */
    private void updateButtons() {
        int size = 0;
        if(filters != null) {
            size = filters.size(); 
        }

        if(size >= 1) {
            postFilter2Button.setEnabled(true);
            postFilter2Button.setBackgroundColor(getResources().getColor(R.color.purple));
        } else {
            postFilter2Button.setEnabled(false);
            postFilter2Button.setBackgroundColor(getResources().getColor(R.color.white));
        }

        if(size >= 2) {
            postFilter3Button.setEnabled(true);
            postFilter3Button.setBackgroundColor(getResources().getColor(R.color.purple));
        } else {
            postFilter3Button.setEnabled(false);
            postFilter3Button.setBackgroundColor(getResources().getColor(R.color.white));
        }

        if(size >= 3) {
            postFilter4Button.setEnabled(true);
            postFilter4Button.setBackgroundColor(getResources().getColor(R.color.purple));
        } else {
            postFilter4Button.setEnabled(false);
            postFilter4Button.setBackgroundColor(getResources().getColor(R.color.white));
        }
    }

    /**
     * Each button saves first. When the save fails, the screen stays open with the entered values,
     * and the filter buttons add a generic toast after the specific one.
     */
    private void updateButtonListeners() {
        postFilter1Button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d(TAG, "postFilter1Button: onClickListener");
                if(savePostProcessingData()) {
                    Intent intentFromPostProcessingToPostFilter1 = new Intent(PostProcessing_Screen.this, PostFilter1_Screen.class);
                    startActivity(intentFromPostProcessingToPostFilter1);
                    finish();
                } else {
                    Toast.makeText(PostProcessing_Screen.this, "Check Data entered", Toast.LENGTH_SHORT).show();
                }
            }
        });

        postFilter2Button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d(TAG, "postFilter2Button: onClickListener");
                if(savePostProcessingData()) {
                    Intent intentFromPostProcessingToPostFilter2 = new Intent(PostProcessing_Screen.this, PostFilter2_Screen.class);
                    startActivity(intentFromPostProcessingToPostFilter2);
                    finish();
                } else {
                    Toast.makeText(PostProcessing_Screen.this, "Check Data entered", Toast.LENGTH_SHORT).show();
                }
            }
        });

        postFilter3Button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d(TAG, "postFilter3Button: onClickListener");
                if(savePostProcessingData()) {
                    Intent intentFromPostProcessingToPostFilter3 = new Intent(PostProcessing_Screen.this, PostFilter3_Screen.class);
                    startActivity(intentFromPostProcessingToPostFilter3);
                    finish();
                } else {
                    Toast.makeText(PostProcessing_Screen.this, "Check Data entered", Toast.LENGTH_SHORT).show();
                }
            }
        });

        postFilter4Button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d(TAG, "postFilter4Button: onClickListener");
                if(savePostProcessingData()) {
                    Intent intentFromPostProcessingToPostFilter4 = new Intent(PostProcessing_Screen.this, PostFilter4_Screen.class);
                    startActivity(intentFromPostProcessingToPostFilter4);
                    finish();
                } else {
                    Toast.makeText(PostProcessing_Screen.this, "Check Data entered", Toast.LENGTH_SHORT).show();
                }
            }
        });

        donePostProcessingButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d(TAG, "donePostProcessingButton: onClickListener");
                if(savePostProcessingData()) {
                    Intent intentFromPostProcessingToSetReportParams = new Intent(PostProcessing_Screen.this, SetReportParam_Screen.class);
                    startActivity(intentFromPostProcessingToSetReportParams);
                    finish();
                }
            }
        });
    }

    /**
     * Back returns to the report-parameter screen and discards unsaved edits, like the arrow.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, SetReportParam_Screen.class);
        startActivity(intent);
        finish();
    }

    /**
     * Builds a new QRSGroup on every call, so any stored group is replaced completely. Returning
     * false before the end leaves Config as it was.
     */
    private boolean savePostProcessingData() { // to intermediate storage
        QRSGroup qrsGroup = new QRSGroup();
        int selectedIndex = groupTypeSpinner.getSelectedItemPosition();
        if(selectedIndex == 1) {
            qrsGroup.setGroupingType(1);

            QRSMemoryBank memoryBank = new QRSMemoryBank();
            // The spinner position is stored directly as the bank value: 0 RESERVED, 1 UII, 2 TID,
            // 3 USER, in option-list order.
            memoryBank.setMemBank(memBankPostProcessingSpinner.getSelectedItemPosition());
            qrsGroup.setqRSMemoryBank(memoryBank);

            // Get text from pointerPostProcessingEditText
            String inputString = pointerPostProcessingEditText.getText().toString();
            // An empty pointer field leaves the pointer on the new group unset.
            if(!inputString.isEmpty()) {
                // bound returns the sentinel FAILED or NUMBER_TOO_LARGE on bad input; any other
                // result is cast to int below.
                Object parseResp = IntParser.bound(inputString);
                if(IntParser.FAILED.equals(parseResp)) {
                    Toast.makeText(this, "Enter a valid pointer value", Toast.LENGTH_SHORT).show();
                    return false;
                } else if(IntParser.NUMBER_TOO_LARGE.equals(parseResp)) {
                    Toast.makeText(this, "Pointer value is too large", Toast.LENGTH_SHORT).show();
                    return false;
                }
                qrsGroup.setPointer((int)parseResp);
            }

            String bitCountText;
            bitCountText = lengthPostProcessingEditText.getText().toString();
            String tagMaskPattern = tagMaskPatternPostProcessingEditText.getText().toString();
            // Length and mask are applied only when both are filled. If either is blank, the mask
            // becomes an empty string and the length stays unset.
            if (!bitCountText.isEmpty() && !tagMaskPattern.isEmpty()) {
                Object parseResp = IntParser.bound(bitCountText);
                if (IntParser.FAILED.equals(parseResp)) {
                    Toast.makeText(this, "Enter a valid bit count", Toast.LENGTH_SHORT).show();
                    return false;
                } else if (IntParser.NUMBER_TOO_LARGE.equals(parseResp)) {
                    Toast.makeText(this, "Bit count value is too large", Toast.LENGTH_SHORT).show();
                    return false;
                }

                int bitCount = (int) parseResp;  // Bit count entered by the user
                // Each hex character holds four bits. For example, the mask "A1F" allows 12 bits,
                // so a bit count of 12 passes and 13 is rejected.
                int maxBits = tagMaskPattern.length() * 4;  // Convert hex characters to bits

                // Check: Bit count can't exceed mask bit length
                if (bitCount > maxBits) {
                    Toast.makeText(this, "Bit count exceeds the mask pattern length", Toast.LENGTH_SHORT).show();
                    return false;
                }

                qrsGroup.setLength(bitCount);
                qrsGroup.setTagMaskToCompare(tagMaskPattern);
            } else {
                qrsGroup.setTagMaskToCompare("");
            }
            // Memory-bank grouping stores an empty RSSI list rather than leaving it unset.
            qrsGroup.setRssiGroup(new ArrayList<Integer>());
        } else if(selectedIndex == 0) {
            qrsGroup.setGroupingType(0);
            String inputString = rssiGroupEditText.getText().toString(); 

            List<Integer> numberList;
            try {
                numberList = rssiStringToList(inputString);
                // The list comes from a set, so duplicates are already gone; sorting makes it
                // ascending. For example, "-40, -70, -55" is stored as [-70, -55, -40].
                Collections.sort(numberList);
            } catch(Exception e) {
                // rssiStringToList reports format problems as IllegalArgumentException, and its
                // message is shown to the user.
                Toast.makeText(this, "Problem with RSSI values entered: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                return false;
            }

            qrsGroup.setRssiGroup(numberList);
            qrsGroup.setTagMaskToCompare("");
        }

        qRSPostProcessing.setqRSGroup(qrsGroup);
        // The group is attached to the edited object, which is then written back into the report
        // parameters in Config.
        Config.getConfigInstance().getReportParam().setqRSPostProcessing(qRSPostProcessing);
        Log.d(TAG, "saving qRSPostProcessing: " + qRSPostProcessing.toString());
        return true;
    }

    private void updateGroupTypeSpinner() {
        groupTypeSpinner = findViewById(R.id.groupTypeSpinner);
        // Option positions equal the grouping type values, 0 RSSI and 1 Memory Bank, so a stored
        // type is used directly as the selection index.
        List<String> options = Arrays.asList("RSSI", "Memory Bank");
        ArrayAdapter<String> groupTypeArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, options);
        groupTypeSpinner.setAdapter(groupTypeArrayAdapter);

        if(preFilled) {
            int groupIndex = qRSPostProcessing.getqRSGroup().getGroupingType();
            groupTypeSpinner.setSelection(groupIndex);
        }

        // The selected label is passed on as a string, so the labels compared in updateTextFields
        // must match these options exactly.
        groupTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String selected = parent.getItemAtPosition(position).toString();
                updateTextFields(selected);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // do nothing
            }
        });
    }

    private void updateMemoryBankSpinner() {
        memBankPostProcessingSpinner = findViewById(R.id.memBankPostProcessingSpinner);
        // Position equals the stored memory-bank value, so save and restore need no mapping.
        List<String> options = Arrays.asList("RESERVED", "UII", "TID", "USER");
 
        ArrayAdapter<String> memBankPostProcessingArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, options);
        memBankPostProcessingSpinner.setAdapter(memBankPostProcessingArrayAdapter);

        // A stored bank is restored only when the stored grouping was memory bank; otherwise the
        // spinner keeps its default first item.
        if(preFilled && qRSPostProcessing.getqRSGroup().getGroupingType() == 1) {
            int memBankIndex = qRSPostProcessing.getqRSGroup().getqRSMemoryBank().getMemBank();
            memBankPostProcessingSpinner.setSelection(memBankIndex);
        }
    }

    /**
     * Enables the fields of the chosen grouping, and disables the others after filling them with
     * "NOT APPLICABLE". Switching modes reloads stored values when preFilled, or clears the
     * fields, so edits made in the other mode are lost.
     */
    private void updateTextFields(String selected) {
        if(selected.equals("Memory Bank")) {
            memBankPostProcessingSpinner.setEnabled(true);
            pointerPostProcessingEditText.setEnabled(true);
            lengthPostProcessingEditText.setEnabled(true);
            tagMaskPatternPostProcessingEditText.setEnabled(true);

            // Only a non-null mask is tested, but pointer and length are shown too, as whatever
            // the stored group returns.
            if(preFilled && qRSPostProcessing.getqRSGroup().getTagMaskToCompare() != null) {
                pointerPostProcessingEditText.setText(String.valueOf(qRSPostProcessing.getqRSGroup().getPointer()));
                lengthPostProcessingEditText.setText(String.valueOf(qRSPostProcessing.getqRSGroup().getLength()));
                tagMaskPatternPostProcessingEditText.setText(String.valueOf(qRSPostProcessing.getqRSGroup().getTagMaskToCompare()));
            } else {
                pointerPostProcessingEditText.setText("");
                lengthPostProcessingEditText.setText("");
                tagMaskPatternPostProcessingEditText.setText("");
            }

            // savePostProcessingData never reads the RSSI field in memory-bank mode, so this
            // placeholder is never parsed.
            rssiGroupEditText.setText("NOT APPLICABLE");
            rssiGroupEditText.setEnabled(false);
        } else if(selected.equals("RSSI")) {
            rssiGroupEditText.setEnabled(true);

            if(preFilled && qRSPostProcessing.getqRSGroup().getRssiGroup() != null) {
                rssiGroupEditText.setText(TextUtils.join(",", qRSPostProcessing.getqRSGroup().getRssiGroup()));
            } else {
                rssiGroupEditText.setText("");
            }

            memBankPostProcessingSpinner.setEnabled(false);
            pointerPostProcessingEditText.setEnabled(false);
            lengthPostProcessingEditText.setEnabled(false);
            tagMaskPatternPostProcessingEditText.setEnabled(false);

            // In RSSI mode these placeholders are not read by savePostProcessingData either.
            pointerPostProcessingEditText.setText("NOT APPLICABLE");
            lengthPostProcessingEditText.setText("NOT APPLICABLE");
            tagMaskPatternPostProcessingEditText.setText("NOT APPLICABLE");
        }
    }

    /**
     * Parses comma-separated integers into a list without duplicates; null or empty input gives an
     * empty list. For example, "-50, -60,-50" becomes the set {-50, -60}, which is accepted. The
     * list follows HashSet order, so the caller sorts it.
     */
    private List<Integer> rssiStringToList(String rssiList) throws IllegalArgumentException {
        if (rssiList == null || rssiList.isEmpty()) {
            return new ArrayList<>();
        }
        // Check for trailing commas and empty values
        if (rssiList.trim().endsWith(",") || rssiList.contains(",,")) {
            throw new IllegalArgumentException("Invalid format: no trailing commas or empty values allowed.");
        }

        Set<Integer> numberSet = new HashSet<>();
        String[] parts = rssiList.split(",");

        for (String part : parts) {
            part = part.trim(); // Remove whitespace around numbers
            if (part.isEmpty()) {
                throw new IllegalArgumentException("Invalid entry");
            }
            try {
                // Non-numeric text or a value outside the int range throws NumberFormatException,
                // which is rethrown as the same IllegalArgumentException as an empty part.
                int number = Integer.parseInt(part);

                numberSet.add(number);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Invalid entry");
            }
        }

        // A single unique value is rejected; "-50,-50" fails here. Zero values cannot reach this
        // point, because empty input returns early and blank parts throw above.
        if (numberSet.size() == 1) {
            throw new IllegalArgumentException("Either empty or at least two unique numbers are required. Found: " + numberSet.size());
        }
        List<Integer> numberList = new ArrayList<>(numberSet);
        return numberList;
    }

}
