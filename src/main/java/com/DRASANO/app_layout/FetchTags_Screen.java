/*
 * Lets the user request a number of tags from the reader, then returns to Settings. The count
 * typed in the text field is validated by IntParser before it is passed to the state machine's
 * fetch. The returned status, or a later failure reported through onFetchTagsFailed, is turned
 * into a toast. The activity hands itself to UIHandler on resume and clears that on pause. The
 * button is only disabled while a command is pending.
 */
package com.DRASANO.app_layout;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;

import com.DRASANO.Utils.IntParser;
import com.DRASANO.statemachine.QRSAppStatemachine;

public class FetchTags_Screen extends AppCompatActivity {
    private final String TAG = this.getClass().getSimpleName();
    Button fetchTagsButton;
    EditText tagFetchEditView;
    ImageView myArrow;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_fetch_tags_screen);
        myArrow = findViewById(R.id.my_arrow);
        myArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both the arrow and Back go to Settings and finish this screen.
                Intent intentFromFetchTagsToSettings = new Intent(FetchTags_Screen.this,com.DRASANO.app_layout.Settings_Screen.class);
                startActivity(intentFromFetchTagsToSettings);
                finish();
            }
        });
    }
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, com.DRASANO.app_layout.Settings_Screen.class);
        startActivity(intent);
        finish();
    }
    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
        // Clearing the current activity on pause pairs with setting it in onPostResume.
        UIHandler.getInstance().setCurrActivity(null);
    }
    @Override
    protected void onPostResume() {
        super.onPostResume();
        UIHandler.getInstance().setCurrActivity(this);
        tagFetchEditView = findViewById(R.id.tagFetchEditView);
        // Removing the transformation method shows the typed count without any masking.
        tagFetchEditView.setTransformationMethod(null);
        fetchTagsButton = findViewById(R.id.fetchTagsButton);
        updateButtons();
        updateButtonListeners();

    }

    private void updateButtons() {
        // Only STATE_CMD_PENDING disables the button; every other state enables it.
        if (QRSAppStatemachine.getSMInstance().getQrsState() == QRSAppStatemachine.STATE_CMD_PENDING) {
            fetchTagsButton.setEnabled(false);
            fetchTagsButton.setBackgroundColor(getResources().getColor(R.color.white));
        } else {
            fetchTagsButton.setEnabled(true);
            fetchTagsButton.setBackgroundColor(getResources().getColor(R.color.purple));
        }

    }

    private void updateButtonListeners() {
        fetchTagsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "fetchTagsButton: onClickListener");
                String tagCount = tagFetchEditView.getText().toString();
                // An empty field is read as a count of 0 rather than rejected.
                if (tagCount.isEmpty()) {
                    tagCount = "0";
                }
                // IntParser.bound returns FAILED, NUMBER_TOO_LARGE, or a value used as the Integer
                // count. Both error results stop before any request is sent.
                Object parseResp = IntParser.bound(tagCount);
                if (IntParser.FAILED.equals(parseResp)) {
                    Toast.makeText(FetchTags_Screen.this,"Enter a valid tag count", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (IntParser.NUMBER_TOO_LARGE.equals(parseResp)) {
                    Toast.makeText(FetchTags_Screen.this,"Tag count value is too large", Toast.LENGTH_SHORT).show();
                    return;
                }
                int ret = QRSAppStatemachine.getSMInstance().QRSFetchTags((Integer) parseResp);

                // The toast shows the request's status, and the screen returns to Settings
                // whatever the result.
                sendToastMessage(ret);
                Intent intent = new Intent(FetchTags_Screen.this, com.DRASANO.app_layout.Settings_Screen.class);
                startActivity(intent);
                finish();
            }
        });
    }

    public void onFetchTagsFailed(int status) {
        // This public callback is not called in this class. It reuses the same status-to-text
        // mapping as the click handler.
        sendToastMessage(status);
    }

    private void sendToastMessage(int status) {
        // This matches the RSSI screen's mapping with one more case: 19 means no tags to fetch.
        // Any unlisted status falls back to "REQUEST_PROCESSING".
        CharSequence toastMsg = "REQUEST_PROCESSING";
        switch (status) {
            case 1:
                toastMsg = "OPERATION IN PROGRESS, WAIT";
                break;
            case 3:
                toastMsg = "LIC_INVALID, INSTALL LICENSE";
                break;
            case 19:
                toastMsg = "No Tags to Fetch";
                break;
            case 16:
                toastMsg = "Reader Uninitialized";
                break;
            case 17:
                toastMsg = "INCORRECT STATE";
                break;
            case 50:
                toastMsg = "UNSPECIFIED_ERROR";
                break;

        }
        Toast toast = Toast.makeText(getApplicationContext(), toastMsg, Toast.LENGTH_SHORT);
        toast.show();
    }
}
