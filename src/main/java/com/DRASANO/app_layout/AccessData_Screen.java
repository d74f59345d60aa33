/*
 * Shows up to four tag access-operation results carried by a Tag passed in the intent under
 * "tagObject". onCreate binds four heading/detail TextView pairs and fills one pair per result
 * through updateTextViews. There, opcodeToString and opcodeToData turn each opcode and result code
 * into a heading and a detail string. updateEmptyViews then gives any pair still blank a numbered
 * heading and the EMPTY marker. Back and the arrow both start the access screen and finish this
 * one.
 */
package com.DRASANO.app_layout;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.DRASANO.Tag.Tag;
import com.qti.qrs.QRSAccessOpResult;

import java.util.List;

public class AccessData_Screen extends AppCompatActivity {

    ImageView myArrow;
    /**
     * Each accessCommandN is the heading and accessCommandNTextView the detail text for result
     * slot N, filled in list order.
     */
    TextView accessCommand1;
    TextView accessCommand1TextView;
    TextView accessCommand2;
    TextView accessCommand2TextView;
    TextView accessCommand3;
    TextView accessCommand3TextView;
    TextView accessCommand4;
    TextView accessCommand4TextView;
    /**
     * Placeholder written into the detail views of slots that no result filled.
     */
    private final String emptyString = "EMPTY";

    @Override
    public void onBackPressed() {
        // Starts a new Access_Screen and finishes this one without calling super, so the default
        // back handling never runs.
        Intent intent = new Intent(this, Access_Screen.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_access_data_screen);

        myArrow = findViewById(R.id.my_arrow);
        // The arrow does the same as back.
        myArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intentFromAccessDataToAccess = new Intent(AccessData_Screen.this, Access_Screen.class);
                startActivity(intentFromAccessDataToAccess);
                finish();
            }
        });

        accessCommand1 = findViewById(R.id.accessCommand1);
        accessCommand1TextView = findViewById(R.id.accessCommand1TextView);
        accessCommand2 = findViewById(R.id.accessCommand2);
        accessCommand2TextView = findViewById(R.id.accessCommand2TextView);
        accessCommand3 = findViewById(R.id.accessCommand3);
        accessCommand3TextView = findViewById(R.id.accessCommand3TextView);
        accessCommand4 = findViewById(R.id.accessCommand4);
        accessCommand4TextView = findViewById(R.id.accessCommand4TextView);

        Intent intent = getIntent();
        // The Tag must arrive as a parcelable extra; its access result list goes straight to
        // updateTextViews, which marks that parameter NonNull.
        Tag tag = intent.getParcelableExtra("tagObject");

        // Filling must come before updateEmptyViews, which decides emptiness from the detail text
        // these calls set.
        updateTextViews(tag.getQrsAccessOpResult());
        updateEmptyViews();

    }

    private void updateTextViews(@NonNull List<QRSAccessOpResult> qrsAccessOpResultList) {
        // Stops at four, the number of view pairs. Extra results are ignored, and a shorter list
        // leaves the later slots for updateEmptyViews.
        for (int i = 0; i < qrsAccessOpResultList.size() && i < 4; i++) {
            int opcode = qrsAccessOpResultList.get(i).getOpcode();
            int result = qrsAccessOpResultList.get(i).getResult();

            // The loop index picks the view pair, so a result's position in the list fixes which
            // slot shows it.
            switch (i) {
                case 0:
                    accessCommand1.setText(opcodeToString(opcode, result));
                    accessCommand1TextView.setText(opcodeToData(opcode, qrsAccessOpResultList.get(i)));
                    break;

                case 1:
                    accessCommand2.setText(opcodeToString(opcode, result));
                    accessCommand2TextView.setText(opcodeToData(opcode, qrsAccessOpResultList.get(i)));
                    break;

                case 2:
                    accessCommand3.setText(opcodeToString(opcode, result));
                    accessCommand3TextView.setText(opcodeToData(opcode, qrsAccessOpResultList.get(i)));
                    break;

                case 3:
                    accessCommand4.setText(opcodeToString(opcode, result));
                    accessCommand4TextView.setText(opcodeToData(opcode, qrsAccessOpResultList.get(i)));
                    break;
            }
        }
    }

    // Result 24 is the success status
    private String opcodeToString(int opcode, int result) {
        // Only read and write headings depend on the result; kill and lock headings are fixed and
        // show their outcome in the detail view instead. E.g. opcode 2 with result 13 gives "Write
        // Failed:".
        switch (opcode) {
            case 1:
                return result == 24 ? "Read Data:" : "Read Failed:";
            case 2:
                return result == 24 ? "Write Data:" : "Write Failed:";
            case 3:
                return "Kill Status:";
            case 4:
                return "Lock Status:";
            default:
                return "Command Not Found";
        }
    }


    /**
     * Builds the detail text: reads show status plus hex data, writes show status plus the written
     * word count, and kill and lock show status alone. E.g. a read with result 24 and data [0x30,
     * 0x0A] gives "Result: SUCCESS\nData: 300A".
     */
    private String opcodeToData(int opcode, QRSAccessOpResult qrsAccessOpResult) {
        switch (opcode) {
            case 1:
                String readResult = accessResultToString(qrsAccessOpResult.getResult());
                String readData = readDataToHexString(qrsAccessOpResult.getRead_data());
                return  "Result: " + readResult + "\nData: " + readData;

            case 2:
                String writeResult = accessResultToString(qrsAccessOpResult.getResult());
                int numWordsWritten = qrsAccessOpResult.getNum_words_written();
                return "Result: " + writeResult + "\nNumber of Words Written: " + numWordsWritten;

            case 3:
            case 4:
                return accessResultToString(qrsAccessOpResult.getResult());

            default:
                return "No Command";
        }
    }

    /**
     * Each value is printed with %02X and no masking, so 10 gives "0A" but 300 gives "12C"; an
     * empty list yields "".
     */
    private String readDataToHexString(@NonNull List<Integer> readData) {
        String tagPattern = "";

        for (int i = 0; i < readData.size(); i++) {
            String hexString = String.format("%02X", readData.get(i));
            tagPattern = tagPattern + hexString;
        }

        return tagPattern;
    }

    /**
     * Maps result codes 0 through 24 to status names, with 24 as SUCCESS; any other code gives
     * "Unknown status code".
     */
    private String accessResultToString(int result) {
        switch (result) {
            case 0:
                return "OTHER_ERROR";

            case 1:
                return "NOT_SUPPORTED";

            case 2:
                return "INSUFFICIENT_PRIVILEGE";

            case 3:
                return "TAG_MEMORY_OVERRUN";

            case 4:
                return "TAG_MEMORY_LOCKED";

            case 5:
                return "CRYPTO_SUITE_ERROR";

            case 6:
                return "COMMAND_NOT_ENCAPSULATED";

            case 7:
                return "RESPONSE_BUFFER_OVERFLOW";

            case 8:
                return "SECURITY_TIMEOUT";

            case 9:
                return "INSUFFICIENT_POWER";

            case 10:
                return "NON_SPECIFIC_TAG_ERROR";

            case 11:
                return "READER_INTERNAL_ERROR";

            case 12:
                return "NO_TAG_RESPONSE";

            case 13:
                return "WRONG_PASSWORD";

            case 14:
                return "KILL_PASSWORD_IS_ZERO";

            case 15:
                return "IN_PROCESS_ERROR_STORED_NO_LENGTH";

            case 16:
                return "IN_PROCESS_ERROR_STORED_WITH_LENGTH";

            case 17:
                return "IN_PROCESS_ERROR_RESPONSE_NO_LENGTH";

            case 18:
                return "IN_PROCESS_ERROR_RESPONSE_INCLUDE_LENGTH";

            case 19:
                return "IN_PROCESS_WORKING";

            case 20:
                return "IN_PROCESS_DONE_STORED_NO_LENGTH";

            case 21:
                return "IN_PROCESS_DONE_STORED_WITH_LENGTH";

            case 22:
                return "IN_PROCESS_DONE_RESPONSE_NO_LENGTH";

            case 23:
                return "IN_PROCESS_DONE_RESPONSE_WITH_LENGTH";

            case 24:
                return "SUCCESS";

            default:
                return "Unknown status code";
        }
    }

    private void updateEmptyViews() {
        // A slot counts as unused when its detail view has no text after updateTextViews, and it
        // then gets a numbered heading. E.g. two results leave slots 3 and 4 reading "Access
        // Command 3:" and "Access Command 4:" with EMPTY.
        if (accessCommand1TextView.getText().length() == 0) {
            accessCommand1.setText("Access Command 1:");
            accessCommand1TextView.setText(emptyString);
        }
        if (accessCommand2TextView.getText().length() == 0) {
            accessCommand2.setText("Access Command 2:");
            accessCommand2TextView.setText(emptyString);
        }
        if (accessCommand3TextView.getText().length() == 0) {
            accessCommand3.setText("Access Command 3:");
            accessCommand3TextView.setText(emptyString);
        }
        if (accessCommand4TextView.getText().length() == 0) {
            accessCommand4.setText("Access Command 4:");
            accessCommand4TextView.setText(emptyString);
        }
    }
}
