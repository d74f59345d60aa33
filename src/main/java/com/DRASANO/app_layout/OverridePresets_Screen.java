/*
 * Lets the user view and override the reader's charging preset through one checkbox. Each resume
 * registers the screen with UIHandler and requests the current presets with QRSGetPresets,
 * toasting the immediate return code; updateCheckBoxes is the public entry that copies a received
 * QRSPresets into the checkbox. Saving builds a new QRSPresets from the checkbox, sends it with
 * QRSOverridePresets and toasts the return code, while onPresetsOverridden toasts a final status.
 * onPause unregisters the screen from UIHandler.
 */
package com.DRASANO.app_layout;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;

import com.DRASANO.statemachine.QRSAppStatemachine;
import com.qti.qrs.QRSPresets;

public class OverridePresets_Screen extends AppCompatActivity {

    ImageView myArrow;
    CheckBox disableDeactivationOnChargingCheckbox;
    Button savePresetsButton;

    private final String TAG = getClass().getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_override_presets_screen);

        myArrow = findViewById(R.id.my_arrow);
        myArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns to Settings_Screen by starting it anew and finishing this screen;
                // onBackPressed does the same.
                Intent intentFromOverridePresetsToSettings = new Intent(OverridePresets_Screen.this, Settings_Screen.class);
                OverridePresets_Screen.this.startActivity(intentFromOverridePresetsToSettings);
                OverridePresets_Screen.this.finish();
            }
        });


        savePresetsButton = findViewById(R.id.savePresetsButton);
        savePresetsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "savePresetsButton: onClickListener");
                // Starts from a new QRSPresets, so the charging preset is the only value set here,
                // taken as-is from the checkbox state.
                QRSPresets overridePresets = new QRSPresets();

                boolean disableDeactivationOnCharging = disableDeactivationOnChargingCheckbox.isChecked();
                Log.d(TAG, "disableDeactivationOnCharging: " + disableDeactivationOnCharging);
                overridePresets.enableChargingPreset(disableDeactivationOnCharging);


                // sendToastMessage maps this immediate return code; onPresetsOverridden separately
                // toasts a success or failure status.
                int ret = QRSAppStatemachine.getSMInstance().QRSOverridePresets(overridePresets);
                sendToastMessage(ret);
            }
        });

        // Looked up after the listener is attached; this works because the click handler reads the
        // field only when clicked, after onCreate has finished.
        disableDeactivationOnChargingCheckbox = findViewById(R.id.disableDeactivationOnChargingCheckbox);
    }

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
        // disable syncing current activity
        UIHandler.getInstance().setCurrActivity(null);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        Log.d(TAG, "onPostResume");
        // enable syncing current activity
        UIHandler.getInstance().setCurrActivity(this);

        int ret = QRSAppStatemachine.getSMInstance().QRSGetPresets();
        sendToastMessage(ret);
    }

    public void updateCheckBoxes(QRSPresets presets) {
        Log.d(TAG, "updateCheckBoxes: presets:" + presets);

        // presets must not be null, since it is dereferenced; only the charging flag is reflected
        // in the view.
        disableDeactivationOnChargingCheckbox.setChecked(presets.isChargingPresetEnabled());
    }

    public void onPresetsOverridden(int status) {
        CharSequence toastMsg;
        // Any status other than SUCCESS is logged and reported as a failure.
        if (status == QRSAppStatemachine.SUCCESS) {
            toastMsg = "Presets Overriden";
        } else {
            Log.d(TAG, "Override Presets Failed: status:" + status);
            toastMsg = "Override Presets Failed";
        }
        Toast toast = Toast.makeText(getApplicationContext(), toastMsg, Toast.LENGTH_SHORT);
        toast.show();
    }

    private void sendToastMessage(int status) {
        CharSequence toastMsg = "REQUEST_PROCESSING";

        // Maps return codes 1, 3, 16, 17 and 50 to messages; any other value keeps
        // REQUEST_PROCESSING.
        switch (status) {
            case 1 -> {
                toastMsg = "OPERATION IN PROGRESS, WAIT";
            }
            case 3 -> {
                toastMsg = "LIC_INVALID, INSTALL LICENSE";
            }
            case 16 -> {
                toastMsg = "Reader Uninitialized";
            }
            case 17 -> {
                toastMsg = "INCORRECT STATE";
            }

            case 50 -> {
                toastMsg = "UNSPECIFIED_ERROR";
            }
            default -> {
            }
        }

        Toast toast = Toast.makeText(getApplicationContext(), toastMsg, Toast.LENGTH_SHORT);
        toast.show();
    }
}
