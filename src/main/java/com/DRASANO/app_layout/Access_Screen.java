/*
 * Runs the access screen: it lists the configured access commands, lets the user pick an antenna
 * and a multi-tag mode, starts and stops access through the shared QRSAppStatemachine, and shows
 * the tags gathered in the TagCache singleton. onCreate builds the command list and the navigation
 * controls. onPostResume registers the screen with UIHandler, then binds the control buttons and
 * sets their states only once the reader is at least activated. Start saves the spinner choices
 * into Config as a QRSAccessParam before asking the state machine to begin. The public on* methods
 * take access events and redraw the buttons and tag list, and every navigation here finishes this
 * activity.
 */
package com.DRASANO.app_layout;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.DRASANO.Configs.Config;
import com.DRASANO.Tag.Tag;
import com.DRASANO.Tag.TagAdapter;
import com.DRASANO.TagCache.TagCache;
import com.DRASANO.Utils.UtilityMethods;
import com.DRASANO.statemachine.QRSAppStatemachine;
import com.qti.qrs.QRSAccessParam;
import com.qti.qrs.QRSAntennaID;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Access_Screen extends AppCompatActivity {

    private final String TAG = this.getClass().getSimpleName();

    // GUI elements in the activity
    Button addAccessFilterButton, startAccessButton, stopAccessButton, clearTagButton, addNewAccessCommandButton;
    TextView UIITextView, uniqueTagsView;
    ListView listviewTagReports;
    Spinner multiTagSpinner, antennaIdSpinner;
    ImageView myArrow;
    SimpleListAdapter accessCommandAdapter;
    /**
     * True when Config already held an access param at the last onPostResume; both spinners read
     * it to restore the saved choices instead of showing defaults.
     */
    boolean accessParamCached;

    RecyclerView rvAccessCommand;

    @SuppressLint("LongLogTag")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_access_screen);

        // The list is sized by how many access sequences Config holds at creation, with each row
        // built from item_simple_list_button_data.
        accessCommandAdapter = new SimpleListAdapter(this, R.layout.item_simple_list_button_data, Config.getConfigInstance().getNumAccessSequence());
        rvAccessCommand = findViewById(R.id.rv_access_command_list);
        rvAccessCommand.setAdapter(accessCommandAdapter);
        rvAccessCommand.setLayoutManager(new LinearLayoutManager(this));


        myArrow = findViewById(R.id.my_arrow);
        // Starting Settings and then finishing keeps this screen off the back stack; every
        // navigation in this class follows the same pattern.
        myArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reintent to Settings Screen
                Intent intentFromAccessToSettings = new Intent(Access_Screen.this, Settings_Screen.class);
                startActivity(intentFromAccessToSettings);
                finish();
            }
        });

        addNewAccessCommandButton = findViewById(R.id.addNewAccessCommandButton);
        addNewAccessCommandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "addNewFilterButton: onClickListener");
                // Intent to new Access Command Screen
                Intent intentFromAccessToAccessCommand = new Intent(Access_Screen.this, AccessCommand_Screen.class);
                // preFilled false with no accessCommandId extra asks AccessCommand_Screen for a
                // blank command, unlike onAccessCommandButtonClick.
                intentFromAccessToAccessCommand.putExtra("preFilled", false);
                startActivity(intentFromAccessToAccessCommand);
                finish();
            }
        });
        // The button is hidden, not disabled, once the count reaches the Config maximum; for
        // example, 4 sequences with a maximum of 4 hides it. The count is read only here, so the
        // check runs again only when the screen is recreated.
        if (Config.getConfigInstance().getNumAccessSequence() >= Config.getConfigInstance().getMaxNumAccessSequence()) {
            addNewAccessCommandButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Opens AccessCommand_Screen filled in for an existing command: it passes the accessCommandId
     * and preFilled true as extras, then finishes this screen.
     */
    void onAccessCommandButtonClick(int accessCommandId) {
        Log.d(TAG, "access command " + accessCommandId + ": onAccessCommandButtonClick");
        // Intent to Access Command Screen, to preFill the page
        Intent intentFromAccessToAccessCommand = new Intent(Access_Screen.this, AccessCommand_Screen.class);
        intentFromAccessToAccessCommand.putExtra("accessCommandId", accessCommandId);
        intentFromAccessToAccessCommand.putExtra("preFilled", true);
        startActivity(intentFromAccessToAccessCommand);
        finish();
    }

    /**
     * Back goes to Settings_Screen and finishes, the same as the arrow, rather than popping the
     * back stack.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, Settings_Screen.class);
        startActivity(intent);
        finish();
    }

    @SuppressLint("LongLogTag")
    @Override
    protected void onPostResume() {
        super.onPostResume();
        Log.d(TAG, "onPostResume");

        // Registration happens on every resume and before the state check, so this screen is
        // registered even while the reader is not activated.
        UIHandler.getInstance().setCurrActivity(this);

        int readerState = QRSAppStatemachine.getSMInstance().getQrsState();
        Log.d(TAG, "onPostResume readerState = " + readerState);

        // Returning here leaves the buttons, TextViews and list unbound; updateButtons and
        // updateTagView use those fields, so they need an earlier resume to have passed this
        // check.
        if (readerState < QRSAppStatemachine.STATE_ACTIVATED) {
            // Reader not yet initialized
            return;
        }

        // This must be set before the spinner setup below, which reads it to decide whether to
        // restore saved choices.
        accessParamCached = Config.getConfigInstance().getAccessParam() != null;

        updateAntennaIdSpinner();
        updateMultiTagSpinner();

        addAccessFilterButton = findViewById(R.id.addAccessFilterButton);
        startAccessButton = findViewById(R.id.startAccessButton);
        stopAccessButton = findViewById(R.id.stopAccessButton);
        UIITextView = findViewById(R.id.UIITextView);
        uniqueTagsView = findViewById(R.id.uniqueTagsView);
        clearTagButton = findViewById(R.id.clearTagButton);
        // Clear starts out disabled and white; checkAndEnableClearTagButton, reached through
        // updateButtons, re-enables it only when the cache holds access results.
        clearTagButton.setEnabled(false);
        clearTagButton.setBackgroundColor(getResources().getColor(R.color.white));
        listviewTagReports = findViewById(R.id.listviewTagReports);


        updateButtons(readerState);
        updateButtonListeners();
    }

    /**
     * Sets the filter, start and stop buttons from a reader state. With STATE_ACTIVATED, the
     * filter button stays enabled, start is purple and enabled, and stop is white and disabled.
     * With ACCESS_STARTED or CMD_PENDING, only stop is enabled. Below ACTIVATED or in
     * SCAN_STARTED, all three are disabled. Each matching branch also redraws the tag list without
     * clearing it.
     */
    @SuppressLint("LongLogTag")
    private void updateButtons(int readerState) {
        Log.d(TAG, "updateButtons readerState = " + readerState);

        int maxCount = Config.getConfigInstance().getReaderCap().getqRSAirProtocolConfig().get_max_num_access_sequence();

        Log.d(TAG, "maxCount = " + maxCount);
        // The filter button is enabled first so the branches only have to disable it; the
        // ACTIVATED branch never touches it.
        addAccessFilterButton.setEnabled(true);
        checkAndEnableClearTagButton();

        if (readerState < QRSAppStatemachine.STATE_ACTIVATED || readerState == QRSAppStatemachine.STATE_SCAN_STARTED) {
            addAccessFilterButton.setEnabled(false);

            startAccessButton.setEnabled(false);
            startAccessButton.setBackgroundColor(getResources().getColor(R.color.white));

            stopAccessButton.setEnabled(false);
            stopAccessButton.setBackgroundColor(getResources().getColor(R.color.white));

            updateTagView(false);
        }

        if (readerState == QRSAppStatemachine.STATE_ACTIVATED) {
            startAccessButton.setEnabled(true);
            startAccessButton.setBackgroundColor(getResources().getColor(R.color.purple));

            stopAccessButton.setEnabled(false);
            stopAccessButton.setBackgroundColor(getResources().getColor(R.color.white));

            updateTagView(false);
        }

        if (readerState == QRSAppStatemachine.STATE_ACCESS_STARTED || readerState == QRSAppStatemachine.STATE_CMD_PENDING) {
            addAccessFilterButton.setEnabled(false);

            startAccessButton.setEnabled(false);
            startAccessButton.setBackgroundColor(getResources().getColor(R.color.white));

            stopAccessButton.setEnabled(true);
            stopAccessButton.setBackgroundColor(getResources().getColor(R.color.purple));
            updateTagView(false);
        }
    }
    /**
     * Treats the cache as access results when access is the current operation, or when nothing is
     * running and the last operation was access. In that case the button is purple and enabled
     * only if the cache is non-empty. For any other operation, such as a scan, the button is left
     * as it was.
     */
    @SuppressLint("LongLogTag")
    private void checkAndEnableClearTagButton() {
        if (TagCache.getTagCacheInstance().getCurrentOperation() == TagCache.ACCESS_OPERATION ||
                (TagCache.getTagCacheInstance().getCurrentOperation() == TagCache.NO_OPERATION && TagCache.getTagCacheInstance().getPreviousOperation() == TagCache.ACCESS_OPERATION)) {
            // Enable Clear button
            if (!TagCache.getTagCacheInstance().isTagCacheEmpty()) {
                clearTagButton.setEnabled(true);
                clearTagButton.setBackgroundColor(getResources().getColor(R.color.purple));
            } else {
                clearTagButton.setEnabled(false);
                clearTagButton.setBackgroundColor(getResources().getColor(R.color.white));
            }
        }
    }

    @SuppressLint("LongLogTag")
    private void updateButtonListeners() {

        addAccessFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "addAccessFilterButton: onClickListener");
                // Intent to AccessFilter Screen
                Intent intentFromAccessToAccessFilter = new Intent(Access_Screen.this, SetAccessFilter_Screen.class);
                startActivity(intentFromAccessToAccessFilter);
                finish();
            }
        });

        startAccessButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("LongLogTag")
            @Override
            public void onClick(View v) {
                Log.d(TAG, "startAccessButton: onClickListener");
                // The params are saved first so that Config holds the current spinner choices when
                // QRSStartAccess is called. The returned code only feeds a toast; this listener
                // does not change any buttons.
                fetchAndSaveAccessParams();
                int ret = QRSAppStatemachine.getSMInstance().QRSStartAccess();
                sendToastMessage(ret);
            }
        });

        stopAccessButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("LongLogTag")
            @Override
            public void onClick(View v) {
                Log.d(TAG, "stopAccessButton: onClickListener");
                // As with start, only the returned code is shown; the button states change in
                // onAccessStopped.
                int ret = QRSAppStatemachine.getSMInstance().QRSStopAccess();
                sendToastMessage(ret);
            }
        });

        clearTagButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("LongLogTag")
            @Override
            public void onClick(View v) {
                Log.d(TAG, "clearTagButton: onClickListener");
                // The view is blanked first, while checkAndEnableClearTagButton still sees a full
                // cache. The check runs again after clearing so the button turns disabled and
                // white for the now-empty cache.
                updateTagView(true);
                TagCache.getTagCacheInstance().clearTagCache();
                checkAndEnableClearTagButton();
            }
        });
    }

    // This method sets up the antennaId dropdown
    private void updateAntennaIdSpinner() {
        antennaIdSpinner = findViewById(R.id.antennaIdSpinner);

        // Positions 0 and 1 hold the names for antenna ids 0 and 1, so the position equals the id
        // both when restoring with getAntenna_id and when saving in fetchAndSaveAccessParams.
        String[] antennaID_array = {UtilityMethods.AntennasIdToString(0), UtilityMethods.AntennasIdToString(1)};
        ArrayAdapter antennaIDArrayAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, antennaID_array);
        antennaIdSpinner.setAdapter(antennaIDArrayAdapter);
        if (accessParamCached) {
            antennaIdSpinner.setSelection(Config.getConfigInstance().getAccessParam().getqRSAntennaID().getAntenna_id());
        }
    }

    // This method sets up the multiTag dropdown
    private void updateMultiTagSpinner() {
        multiTagSpinner = findViewById(R.id.multiTagSpinner);

        // Position 0 is YES and position 1 is NO; NO is chosen when no param is cached or the
        // cached one is not multi-tag.
        List<String> options = Arrays.asList("YES", "NO");
        ArrayAdapter multiTagAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, options);
        multiTagSpinner.setAdapter(multiTagAdapter);
        boolean isMultiTag = false;
        if (accessParamCached) {
            isMultiTag = Config.getConfigInstance().getAccessParam().isIs_multi_tag();
        }
        if (isMultiTag) {
            multiTagSpinner.setSelection(0);
        } else {
            multiTagSpinner.setSelection(1);
        }
    }

    @SuppressLint("LongLogTag")
    private void updateTagView(boolean clear) {
        Log.d(TAG, "updateTagView called with clear = " + clear);
        checkAndEnableClearTagButton();
        if (clear) {
            UIITextView.setText("");
            uniqueTagsView.setText("0");
            ArrayList<Tag> emptyTags = new ArrayList<Tag>();
            TagAdapter emptyAdapter = new TagAdapter(this, emptyTags);
            listviewTagReports.setAdapter(emptyAdapter);
            return;
        }
        Log.d(TAG, "TagCache.getPreviousOperation(): " + TagCache.getTagCacheInstance().getPreviousOperation());
        Log.d(TAG, "TagCache.getCurrentOperation(): " + TagCache.getTagCacheInstance().getCurrentOperation());
        if (TagCache.getTagCacheInstance().getCurrentOperation() == TagCache.ACCESS_OPERATION ||
                (TagCache.getTagCacheInstance().getCurrentOperation() == TagCache.NO_OPERATION && TagCache.getTagCacheInstance().getPreviousOperation() == TagCache.ACCESS_OPERATION)) {
            if (TagCache.getTagCacheInstance().isTagCacheEmpty()) {
                UIITextView.setText("");
                uniqueTagsView.setText("0");
                ArrayList<Tag> emptyTags = new ArrayList<Tag>();
                TagAdapter emptyAdapter = new TagAdapter(this, emptyTags);
                listviewTagReports.setAdapter(emptyAdapter);
            } else {
                UIITextView.setText("UII");
                int newUniqueTagsCount = TagCache.getTagCacheInstance().getTagCache().size();
                Log.d(TAG, "update unique count" + newUniqueTagsCount);
                uniqueTagsView.setText(Integer.toString(newUniqueTagsCount));
                TagAdapter tagAdapter = TagCache.getTagCacheInstance().fetchTagListView(this);
                listviewTagReports.setAdapter(tagAdapter);
                // The click listener is attached only when tags exist. Tapping a row opens
                // AccessData_Screen with that Tag under "tagObject" and finishes this screen.
                listviewTagReports.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @SuppressLint("LongLogTag")
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Show the access data of the selected tag
                        Intent intentFromAccessToAccessData = new Intent(Access_Screen.this, AccessData_Screen.class);
                        Tag currTag = (Tag) (parent.getItemAtPosition(position));
                        intentFromAccessToAccessData.putExtra("tagObject", currTag);
                        startActivity(intentFromAccessToAccessData);
                        finish();
                    }
                });
            }
        }
    }

    /**
     * Builds a QRSAccessParam from the spinner positions and Config's access filter list and
     * stores it so the next resume restores it. For example, antenna position 1 and multi-tag
     * position 0 give antenna id 1 with multi-tag true.
     */
    private void fetchAndSaveAccessParams() {
        // Get AccessParams
        QRSAntennaID selectedAntennaId = new QRSAntennaID(antennaIdSpinner.getSelectedItemPosition());
        boolean isMultiTag;
        if (multiTagSpinner.getSelectedItemPosition() == 0) {
            isMultiTag = true;
        } else {
            isMultiTag = false;
        }
        QRSAccessParam accessParam = new QRSAccessParam(isMultiTag, selectedAntennaId, Config.getConfigInstance().getAccessFilterList());
        Config.getConfigInstance().setAccesParam(accessParam);
    }

    /**
     * Maps a status code from the state machine to a short toast; any code not listed, 0 for
     * example, shows REQUEST_PROCESSING.
     */
    private void sendToastMessage(int status) {
        CharSequence toastMsg = "REQUEST_PROCESSING";
        switch (status) {
            case 3:
                toastMsg = "LIC_INVALID, INSTALL LICENSE";
                break;
            case 1:
                toastMsg = "OPERATION IN PROGRESS, WAIT";
                break;
            case 17:
                toastMsg = "INCORRECT STATE";
                break;
            case 26:
                toastMsg = "Unsupported Configuration";
                break;
            case 16:
                toastMsg = "Reader Uninitialized";
                break;
            case 50:
                toastMsg = "UNSPECIFIED_ERROR";
                break;
        }
        Toast toast = Toast.makeText(getApplicationContext(), toastMsg, Toast.LENGTH_SHORT);
        toast.show();
    }

    public void onAccessStarted() {
        // A fixed state is passed instead of reading the state machine, so the buttons show the
        // event being reported.
        updateButtons(QRSAppStatemachine.STATE_ACCESS_STARTED);
    }

    public void onAccessStopped() {
        updateButtons(QRSAppStatemachine.STATE_ACTIVATED);
    }

    public void onAccessFailed(int errorCode) {
        // Failure codes use the same mapping as the codes returned by start and stop.
        sendToastMessage(errorCode);
    }

    public void onDeactivated() {
        updateButtons(QRSAppStatemachine.STATE_REGISTERED);
    }

    // Issue a request to update the UI once the callback has been received
    @SuppressLint("LongLogTag")
    public void onTagReportReceived() {
        Log.d(TAG, "onTagReportReceived");
        updateTagView(false);
    }
}
