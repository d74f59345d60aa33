/*
 * Serves as the reader configuration hub: it opens the set-config and reader-capability screens
 * and, once the reader is at least activated, asks the shared QRSAppStatemachine to apply all
 * saved configs or to fetch the current ones. The code returned by each request becomes a toast
 * right away, while outcomes arrive later through the public on* methods. The screen registers
 * with UIHandler in onPostResume and unregisters in onPause, so it is the current activity only
 * while resumed. Results from applying configs or from an unsupported config send the user back to
 * MainActivity, while a fetch result only shows a toast.
 */
package com.DRASANO.app_layout;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;

import com.DRASANO.statemachine.QRSAppStatemachine;

public class Config_Screen extends AppCompatActivity {

    private final String TAG = this.getClass().getSimpleName();

    // GUI elements in the activity
    Button setConfigButton, readerCapButton, getConfigButton, saveAllConfigButton;
    ImageView myArrow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_config_screen);
        myArrow = findViewById(R.id.my_arrow);
        // Returns to Settings and finishes, so this screen is not kept on the back stack.
        myArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reintent to Settings Screen
                Intent intentFromConfigToSettings = new Intent(Config_Screen.this, Settings_Screen.class);
                startActivity(intentFromConfigToSettings);
                finish();
            }
        });

        readerCapButton = findViewById(R.id.readerCapButton);
        setConfigButton = findViewById(R.id.setConfigButton);
        getConfigButton = findViewById(R.id.getConfigButton);
        saveAllConfigButton = findViewById(R.id.saveAllConfig);

        setConfigButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "setConfigButton: onClickListener");
                // Intent to Set Config Screen
                Intent intentFromConfigToSetConfig = new Intent(Config_Screen.this, SetConfig_Screen.class);
                startActivity(intentFromConfigToSetConfig);
                finish();
            }
        });

        saveAllConfigButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "saveAllConfigButton: onClickListener");
                int readerState = QRSAppStatemachine.getSMInstance().getQrsState();
                Log.d(TAG, "SaveAllConfig readerState = " + readerState);
                // Applying needs an activated reader; below that state the user gets the
                // reader-uninitialized toast through the same code mapping, and no request is
                // sent.
                if (readerState < QRSAppStatemachine.STATE_ACTIVATED) {
                    // Reader not yet initialized
                    sendToastMessage(QRSAppStatemachine.READER_UNINITIALIZED);
                    return;
                }
                int ret = QRSAppStatemachine.getSMInstance().QRSApplyAllConfig();
                sendToastMessage(ret);
            }
        });

        getConfigButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "getConfigButton: onClickListener");
                int readerState = QRSAppStatemachine.getSMInstance().getQrsState();
                Log.d(TAG, "GetConfig readerState = " + readerState);
                // Unlike save, this check returns without a toast when the reader is not
                // activated.
                if (readerState < QRSAppStatemachine.STATE_ACTIVATED) {
                    // Reader not yet initialized
                    return;
                }
                // The toast shows only whether the request was accepted; the fetched configs are
                // reported through onFetchConfig.
                int ret = QRSAppStatemachine.getSMInstance().QRSFetchConfig();
                sendToastMessage(ret);
            }
        });

        readerCapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "readerCapButton: onClickListener");
                // Intent to Reader Capability Screen
                Intent intentFromConfigToReaderCapability = new Intent(Config_Screen.this, ReaderCapibility_Screen.class);
                startActivity(intentFromConfigToReaderCapability);
                finish();
            }
        });
    }

    /**
     * Back goes to Settings_Screen explicitly and finishes, the same as the arrow.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, Settings_Screen.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Clears the registration made in onPostResume, so UIHandler holds this screen only while it
     * is resumed.
     */
    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
        UIHandler.getInstance().setCurrActivity(null);
    }

    @SuppressLint("LongLogTag")
    @Override
    protected void onPostResume(){
        super.onPostResume();
        Log.d(TAG, "onPostResume");
        UIHandler.getInstance().setCurrActivity(this);
    }

    /**
     * Uses the same mapping as Access_Screen, except that 51 is handled here and 26 is not, so 26
     * shows the default REQUEST_PROCESSING.
     */
    private void sendToastMessage(int status) {
        CharSequence toastMsg = "REQUEST_PROCESSING";
        switch(status) {
            case 3:
                toastMsg = "LIC_INVALID, INSTALL LICENSE";
                break;
            case 1:
                toastMsg = "OPERATION IN PROGRESS, WAIT";
                break;
            case 17:
                toastMsg = "INCORRECT STATE";
                break;
            case 16:
                toastMsg = "Reader Uninitialized";
                break;
            case 50:
                toastMsg = "UNSPECIFIED_ERROR";
                break;
            case 51:
                toastMsg = "UTC Time Error for Periodic Trigger";
                break;
        }
        Toast toast = Toast.makeText(getApplicationContext(), toastMsg, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Both outcomes show a toast and then leave for MainActivity; status false only changes the
     * text.
     */
    public void onConfigApplied(boolean status) {
        CharSequence toastMsg = "CONFIG APPLIED";
        if (!status)
            toastMsg = "CONFIG FAILED";
        Toast toast = Toast.makeText(getApplicationContext(), toastMsg, Toast.LENGTH_SHORT);
        toast.show();
        Intent intentFromConfigToMain = new Intent(Config_Screen.this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity and removes the activities above
        // it instead of stacking a new copy.
        intentFromConfigToMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intentFromConfigToMain);
        finish();
    }

    /**
     * Handled like a failed apply: a toast, then back to MainActivity with the same flags.
     */
    public void onUnsupportedConfigIndication() {
        CharSequence toastMsg = "UNSUPPORTED CONFIG";
        Toast toast = Toast.makeText(getApplicationContext(), toastMsg, Toast.LENGTH_SHORT);
        toast.show();
        Intent intentFromConfigToMain = new Intent(Config_Screen.this, MainActivity.class);
        intentFromConfigToMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intentFromConfigToMain);
        finish();
    }

    @SuppressLint("LongLogTag")
    public void onFetchConfig(int status) {
        Log.d(TAG, "onFetchConfig: status: " + status);
        CharSequence toastMsg = "CONFIGS FETCHED";
        if (status != QRSAppStatemachine.SUCCESS)
            toastMsg = "FETCH CONFIG FAILED";
        Toast toast = Toast.makeText(getApplicationContext(), toastMsg, Toast.LENGTH_SHORT);
        toast.show();
    }
}
