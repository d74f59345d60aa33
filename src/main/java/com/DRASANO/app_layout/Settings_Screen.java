/*
 * Settings hub that enables only the actions the reader's current state allows and routes each
 * action to its screen. On every resume it looks up the buttons, reads the state from
 * QRSAppStatemachine and the current operation from TagCache, and passes both to updateButtons
 * before attaching the listeners. Most buttons open another screen and finish this one. Purge
 * instead calls the state machine directly and toasts its status. onScanStopped and
 * onAccessStopped are public hooks that redraw the buttons as if the reader were activated with no
 * operation running. The arrow and the back key return to an existing MainActivity.
 */
package com.DRASANO.app_layout;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;

import com.DRASANO.TagCache.TagCache;
import com.DRASANO.statemachine.QRSAppStatemachine;

public class Settings_Screen extends AppCompatActivity {
    private final String TAG = this.getClass().getSimpleName();
    ImageView myArrow;
    /**
     * Buttons are looked up in onPostResume, so they are null until the activity first resumes,
     * and updateButtons must not run before that.
     */
    Button configButton, accessButton, searchButton, fetchRSSIButton, setTagStorageButton,
            fetchTagsButton, purgeTagsButton, overridePresetsButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_settings_screen);
        Log.d(TAG, "onCreate");

        myArrow = findViewById(R.id.my_arrow);

        myArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentFromSettingsToMainActivity = new Intent(Settings_Screen.this, MainActivity.class);
                // CLEAR_TOP removes activities above an existing MainActivity, and SINGLE_TOP
                // hands the intent to that instance instead of creating a new one.
                intentFromSettingsToMainActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intentFromSettingsToMainActivity);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, MainActivity.class);
        // As the arrow: back to the existing MainActivity, not a new copy on top of it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        Log.d(TAG, "onPostResume");
        // The activity registers with UIHandler but never clears the registration in its own
        // onPause.
        UIHandler.getInstance().setCurrActivity(this);

        configButton = findViewById(R.id.configButton);
        accessButton = findViewById(R.id.accessButton);
        searchButton = findViewById(R.id.searchButton);
        fetchRSSIButton = findViewById(R.id.fetchRSSIButton);
        setTagStorageButton = findViewById(R.id.setTagStorageButton);
        fetchTagsButton = findViewById(R.id.fetchTagsButton);
        purgeTagsButton = findViewById(R.id.purgeTagsButton);
        overridePresetsButton = findViewById(R.id.overridePresetsButton);

        // State and operation are re-read on each resume, so returning from another screen
        // reflects any change made there.
        int readerState = QRSAppStatemachine.getSMInstance().getQrsState();
        int currentOperation = TagCache.getTagCacheInstance().getCurrentOperation();

        updateButtons(readerState, currentOperation);

        updateButtonListeners();
    }

    // Disables all buttons except config, then enables those allowed in the given reader state and operation
    private void updateButtons(int readerState, int currentOperation) {
        // Each button is first reset to disabled and white, so the branches below only need to
        // enable buttons. The config button is never touched and stays usable in every state.
        accessButton.setEnabled(false);
        accessButton.setBackgroundColor(getResources().getColor(R.color.white));
        searchButton.setEnabled(false);
        searchButton.setBackgroundColor(getResources().getColor(R.color.white));
        fetchRSSIButton.setEnabled(false);
        fetchRSSIButton.setBackgroundColor(getResources().getColor(R.color.white));
        setTagStorageButton.setEnabled(false);
        setTagStorageButton.setBackgroundColor(getResources().getColor(R.color.white));
        fetchTagsButton.setEnabled(false);
        fetchTagsButton.setBackgroundColor(getResources().getColor(R.color.white));
        purgeTagsButton.setEnabled(false);
        purgeTagsButton.setBackgroundColor(getResources().getColor(R.color.white));
        overridePresetsButton.setEnabled(false);
        overridePresetsButton.setBackgroundColor(getResources().getColor(R.color.white));


        // Registered reader: only override presets is available.
        if (readerState == QRSAppStatemachine.STATE_REGISTERED) {
            overridePresetsButton.setEnabled(true);
            overridePresetsButton.setBackgroundColor(getResources().getColor(R.color.purple));
        }
        else if (readerState == QRSAppStatemachine.STATE_ACTIVATED) {
            accessButton.setEnabled(true);
            accessButton.setBackgroundColor(getResources().getColor(R.color.purple));
            searchButton.setEnabled(true);
            searchButton.setBackgroundColor(getResources().getColor(R.color.purple));
            fetchRSSIButton.setEnabled(true);
            fetchRSSIButton.setBackgroundColor(getResources().getColor(R.color.purple));
            setTagStorageButton.setEnabled(true);
            setTagStorageButton.setBackgroundColor(getResources().getColor(R.color.purple));
            fetchTagsButton.setEnabled(true);
            fetchTagsButton.setBackgroundColor(getResources().getColor(R.color.purple));
        }
        else if (readerState == QRSAppStatemachine.STATE_ACCESS_STARTED) {
            accessButton.setEnabled(true);
            accessButton.setBackgroundColor(getResources().getColor(R.color.purple));
        }
        else if (readerState == QRSAppStatemachine.STATE_SCAN_STARTED) {
            fetchTagsButton.setEnabled(true);
            fetchTagsButton.setBackgroundColor(getResources().getColor(R.color.purple));
            purgeTagsButton.setEnabled(true);
            purgeTagsButton.setBackgroundColor(getResources().getColor(R.color.purple));

            switch (currentOperation) {
                case TagCache.SEARCH_OPERATION:
                    searchButton.setEnabled(true);
                    searchButton.setBackgroundColor(getResources().getColor(R.color.purple));
                    break;
                case TagCache.FETCHRSSI_OPERATION:
                    fetchRSSIButton.setEnabled(true);
                    fetchRSSIButton.setBackgroundColor(getResources().getColor(R.color.purple));
                    break;
            }
        }
    }

    /**
     * Every navigation listener finishes this activity after starting the target, so the screens
     * replace one another instead of stacking.
     */
    private void updateButtonListeners() {
        configButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "configButton: onClickListener");
                Intent intentFromSettingsToConfig = new Intent(Settings_Screen.this, Config_Screen.class);
                startActivity(intentFromSettingsToConfig);
                finish();
            }
        });
        accessButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "accessButton: onClickListener");
                Intent intentFromSettingsToAccess = new Intent(Settings_Screen.this, Access_Screen.class);
                startActivity(intentFromSettingsToAccess);
                finish();
            }
        });
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "searchButton: onClickListener");
                Intent intentFromSettingsToSearch = new Intent(Settings_Screen.this, Search_Screen.class);
                startActivity(intentFromSettingsToSearch);
                finish();
            }
        });
        fetchRSSIButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "fetchRSSIButton: onClickListener");
                Intent intentFromSettingsToFetchRSSI = new Intent(Settings_Screen.this, FetchRSSI_Screen.class);
                startActivity(intentFromSettingsToFetchRSSI);
                finish();
            }
        });
        setTagStorageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "setTagStorageButton: onClickListener");
                Intent intentFromSettingsToTagStorage = new Intent(Settings_Screen.this, SetTagStorageSettings_Screen.class);
                startActivity(intentFromSettingsToTagStorage);
                finish();
            }
        });
        purgeTagsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "purgeTagsButton: onClickListener");
                // Purge works in place: the user stays on this screen and only sees the toast for
                // the returned status.
                int ret = QRSAppStatemachine.getSMInstance().QRSPurgeTags();
                sendToastMessage(ret);
            }
        });
        fetchTagsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "fetchTagsButton: onClickListener");
                Intent intentFromSettingsToFetchTags = new Intent(Settings_Screen.this, FetchTags_Screen.class);
                startActivity(intentFromSettingsToFetchTags);
                finish();
            }
        });
        overridePresetsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "overridePresetsButton: onClickListener");
                Intent intentFromSettingsToOverridePresets = new Intent(Settings_Screen.this, OverridePresets_Screen.class);
                startActivity(intentFromSettingsToOverridePresets);
                finish();
            }
        });
    }

    /**
     * Only SUCCESS or READER_RESUMED redraw the buttons as activated with no operation, and any
     * other status leaves the current enablement as it is.
     */
    public void onScanStopped(int status) {
        Log.d(TAG, "onScanStopped");
        if (status == QRSAppStatemachine.SUCCESS || status == QRSAppStatemachine.READER_RESUMED)
        updateButtons(QRSAppStatemachine.STATE_ACTIVATED, TagCache.NO_OPERATION);
    }

    /**
     * Unlike onScanStopped, this takes no status and always resets to the activated layout.
     */
    public void onAccessStopped() {
        Log.d(TAG, "onAccessStopped");
        updateButtons(QRSAppStatemachine.STATE_ACTIVATED, TagCache.NO_OPERATION);
    }

    // Maps the state machine's status code to a user message
    private void sendToastMessage(int status) {
        // Any status not listed below keeps this default text.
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
        toast = Toast.makeText(getApplicationContext(), toastMsg, Toast.LENGTH_SHORT);
        toast.show();
    }
}
