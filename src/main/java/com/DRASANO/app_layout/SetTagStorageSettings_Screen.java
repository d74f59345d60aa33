/*
 * Shows the current maximum tag storage value and lets the user submit a new one to the reader
 * state machine. onPostResume looks up the views, fills a read-only field from Config and attaches
 * the save listener. On save, the typed text goes through IntParser.bound; either failure marker
 * stops with a toast, and otherwise the Integer is sent to QRSAppStatemachine, its status is
 * toasted and the user is returned to Settings_Screen. The arrow and the back key also return to
 * Settings_Screen, and the activity registers itself with UIHandler only while resumed.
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

import com.DRASANO.Configs.Config;
import com.DRASANO.Utils.IntParser;
import com.DRASANO.statemachine.QRSAppStatemachine;

public class SetTagStorageSettings_Screen extends AppCompatActivity {
    private final String TAG = this.getClass().getSimpleName();
    ImageView myArrow;
    Button setStorageButton;
    EditText maxStorageViewEditView, viewMaxStorage;
    /**
     * Text shown instead of the number when Config reports 0, so an unset limit does not read as a
     * limit of zero.
     */
    private static final String notSet = "NOT_SET";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_set_tag_storage_screen);

        myArrow = findViewById(R.id.my_arrow);

        // Starts Settings_Screen and then finishes this activity, so this screen is not left
        // behind it on the back stack.
        myArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentFromSetTagStorageToSettings = new Intent(SetTagStorageSettings_Screen.this, Settings_Screen.class);
                startActivity(intentFromSetTagStorageToSettings);
                finish();
            }
        });
    }

    /**
     * Same navigation as the arrow: a fresh Settings_Screen, then finish, instead of the default
     * back behaviour.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, Settings_Screen.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
        // Cleared after super.onPause so UIHandler keeps no reference to an activity that is no
        // longer in the foreground.
        UIHandler.getInstance().setCurrActivity(null);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Registered on every resume, pairing with the null set in onPause.
        UIHandler.getInstance().setCurrActivity(this);

        maxStorageViewEditView = findViewById(R.id.setStorageEditView);
        // A null transformation method shows the text exactly as typed, overriding any
        // transformation such as masking set in the layout.
        maxStorageViewEditView.setTransformationMethod(null);

        viewMaxStorage = findViewById(R.id.viewMaxStorage);
        viewMaxStorage.setTransformationMethod(null);
        // The second field only displays the stored value and cannot take focus for editing.
        viewMaxStorage.setFocusable(false);

        int maxTagStored = Config.getConfigInstance().getMaxTagStored();
        Log.d(TAG, "getMaxTagStored: " + maxTagStored);
        // Example: a stored value of 0 shows "NOT_SET", and 250 shows "250".
        viewMaxStorage.setText(maxTagStored == 0 ? notSet : String.valueOf(maxTagStored));

        setStorageButton = findViewById(R.id.saveButton);

        // Listeners are attached here rather than in onCreate because the button is looked up on
        // each resume.
        updateButtonListeners();
    }

    private void updateButtonListeners() {
        setStorageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "SetStorage: onClickListener");

                String maxStorageValue = maxStorageViewEditView.getText().toString();
                // An empty field is submitted as 0 rather than rejected, so clearing the field and
                // saving sends 0.
                if (maxStorageValue.isEmpty()) maxStorageValue = "0";
                // Returns either the parsed Integer or an error marker string
                Object parseResp = IntParser.bound(maxStorageValue);

                // Both marker checks must come before the (Integer) cast below, since bound
                // returns a marker string instead of an Integer when parsing fails.
                if (IntParser.FAILED.equals(parseResp)) {
                    Toast.makeText(SetTagStorageSettings_Screen.this, "Enter a valid storage value",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                if (IntParser.NUMBER_TOO_LARGE.equals(parseResp)) {
                    Toast.makeText(SetTagStorageSettings_Screen.this, "Entered storage value is too large",
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                int ret = QRSAppStatemachine.getSMInstance().QRSSetTagStorageSettings((Integer) parseResp);

                // The status is toasted whatever its value, and the screen then returns to
                // Settings_Screen even when the request was refused.
                sendToastMessage(ret);

                Intent intent = new Intent(SetTagStorageSettings_Screen.this, Settings_Screen.class);
                startActivity(intent);
                finish();
            }
        });
    }

    // Maps the state machine's status code to a user message
    private void sendToastMessage(int status) {
        // Any status not listed below, such as 0 or 2, keeps this default text.
        CharSequence toastMsg = "REQUEST_PROCESSING";
        Toast toast;

            switch (status) {
                case 1:
                    toastMsg = "OPERATION IN PROGRESS, WAIT";
                    break;
                case 17:
                    toastMsg = "INCORRECT STATE";
                    break;
                case 3:
                    toastMsg = "LIC_INVALID, INSTALL LICENSE";
                                    break;
                case 16:
                    toastMsg = "Reader Uninitialized";
                    break;
                case 50:
                    toastMsg = "UNSPECIFIED_ERROR";
                    break;
            }
        // The application context is used because in the save path this activity is finished right
        // after the toast is shown.
        toast = Toast.makeText(getApplicationContext(), toastMsg, Toast.LENGTH_SHORT);
        toast.show();
    }
}
