/*
 * Runs a tag search on the reader and shows the matching tags with their RSSI values. Start and
 * stop go through the state machine; their results come back later through the public callbacks
 * such as onSearchStarted and onSearchStopped, and those callbacks update the buttons and the
 * list. The activity registers itself with UIHandler in onPostResume. All list content is read
 * from the shared TagCache singleton, and whether this screen shows it depends on TagCache's
 * current and previous operation. While a search runs, a Handler re-reads the cache every second;
 * the refresh is started on resume or when a search starts, and stopped on pause, stop or
 * deactivation.
 */
package com.DRASANO.app_layout;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;

import com.DRASANO.Tag.Tag;
import com.DRASANO.Tag.TagRSSIAdapter;
import com.DRASANO.TagCache.TagCache;
import com.DRASANO.Utils.UtilityMethods;
import com.DRASANO.statemachine.QRSAppStatemachine;
import com.qti.qrs.QRSAntennaID;

import java.util.ArrayList;

/**
 * Helps to perform search inside the field.
 * Has state machine communication to fetch data regarding tags, etc.
 */
public class Search_Screen extends AppCompatActivity {
    private final String TAG = this.getClass().getSimpleName();
    ImageView myArrow;
    ListView listViewSearchTagReports;
    Button startSearchButton, stopSearchButton, clearResultsButton;
    TextView RSSITextView, UIITextView;
    Spinner antennaID;

    // Auto-refresh handler
    private Handler refreshHandler;
    private Runnable refreshRunnable;
    private static final long REFRESH_INTERVAL_MS = 1000; // 1 second

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_search_screen);

        // Initialize refresh handler
        refreshHandler = new Handler();
        // The runnable re-posts itself on every run, whatever the operation is, so the chain lasts
        // until removeCallbacks is called. It only redraws the list while a search is running.
        refreshRunnable = new Runnable() {
            @Override
            public void run() {
                // Only refresh tag view if we're in searching state
                if (TagCache.getTagCacheInstance().getCurrentOperation() == TagCache.SEARCH_OPERATION) {
                    Log.d(TAG, "Periodic refresh: updating tag view");
                    updateTagView(false);
                }
                // Schedule next refresh
                refreshHandler.postDelayed(this, REFRESH_INTERVAL_MS);
            }
        };


        myArrow = findViewById(R.id.my_arrow);
        myArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intentFromSearchToSettings= new Intent(Search_Screen.this, Settings_Screen.class);
                startActivity(intentFromSearchToSettings);
                finish();
            }
        });

    }

    // Handling back navigation from Search Screen via Navigate Back button
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(Search_Screen.this, Settings_Screen.class);
        startActivity(intent);
        finish(); // Finish current activity
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // Registering here lets UIHandler route the asynchronous search callbacks to this
        // instance.
        UIHandler.getInstance().setCurrActivity(this);

        int readerState = QRSAppStatemachine.getSMInstance().getQrsState();

        startSearchButton = findViewById(R.id.startSearchButton);
        stopSearchButton = findViewById(R.id.stopSearchButton);
        UIITextView = findViewById(R.id.UIITextView);
        RSSITextView = findViewById(R.id.RSSITextView);
        listViewSearchTagReports = findViewById(R.id.listviewSearchTagReports);

        clearResultsButton = findViewById(R.id.clearResultsButton);
        // The clear button starts out disabled because checkAndEnableClearListButton only changes
        // it when the cache holds search results. In any other case it keeps whatever state it had
        // before.
        clearResultsButton.setEnabled(false);
        clearResultsButton.setBackgroundColor(getResources().getColor(R.color.white));

        // Antenna IDs 0 and 1 are offered for searching
        updateAntennaIdSpinner();

        updateButtons(readerState);

        updateButtonListeners();

        // Start auto-refresh if search is already running
        if (TagCache.getTagCacheInstance().getCurrentOperation() == TagCache.SEARCH_OPERATION) {
            // Covers returning to the screen mid-search, since onPause stopped the refresh chain.
            startPeriodicRefresh();
        }
    }

    private void updateAntennaIdSpinner(){
        antennaID = findViewById(R.id.antennaID);
        // The spinner's position doubles as the antenna number: position 0 or 1 is wrapped in a
        // QRSAntennaID when a search starts.
        String[] antennaID_array = {UtilityMethods.AntennasIdToString(0),
                UtilityMethods.AntennasIdToString(1)};
        ArrayAdapter<String> antennaIDArrayAdapter= new ArrayAdapter<>(
                this, android.R.layout.simple_spinner_item, antennaID_array);
        antennaID.setAdapter(antennaIDArrayAdapter);
    }

    private void updateButtons(int readerState) {
        Log.d(TAG,"updateButtons readerState = " + readerState);

        checkAndEnableClearListButton();

        // The state machine's current state is compared against fixed thresholds. Any state that
        // matches none of the three branches leaves both buttons as they already were.
        if (readerState < QRSAppStatemachine.STATE_ACTIVATED) {
            startSearchButton.setEnabled(false);
            startSearchButton.setBackgroundColor(getResources().getColor(R.color.white));
            stopSearchButton.setEnabled(false);
            stopSearchButton.setBackgroundColor(getResources().getColor(R.color.white));
        }

        if (readerState == QRSAppStatemachine.STATE_ACTIVATED) {
            startSearchButton.setEnabled(true);
            startSearchButton.setBackgroundColor(getResources().getColor(R.color.purple)); // Change to desired enabled background color
            stopSearchButton.setEnabled(false);
            stopSearchButton.setBackgroundColor(getResources().getColor(R.color.white)); // Change to desired disabled background color
            updateTagView(false);
        }

        // During a scan or a pending command, the buttons depend on which operation TagCache
        // reports. While a scan runs, both search buttons are disabled and the list is blanked,
        // because the cache then holds scan results.
        if((readerState == QRSAppStatemachine.STATE_SCAN_STARTED) || (readerState == QRSAppStatemachine.STATE_CMD_PENDING)) {
            if(TagCache.getTagCacheInstance().getCurrentOperation() == TagCache.SEARCH_OPERATION) {
                startSearchButton.setEnabled(false);
                startSearchButton.setBackgroundColor(getResources().getColor(R.color.white));
                stopSearchButton.setEnabled(true);
                stopSearchButton.setBackgroundColor(getResources().getColor(R.color.purple));
                updateTagView(false);
            } else if(TagCache.getTagCacheInstance().getCurrentOperation() == TagCache.SCAN_OPERATION) {
                startSearchButton.setEnabled(false);
                startSearchButton.setBackgroundColor(getResources().getColor(R.color.white));
                stopSearchButton.setEnabled(false);
                stopSearchButton.setBackgroundColor(getResources().getColor(R.color.white));
                updateTagView(true);
            }
        }
    }

    private void checkAndEnableClearListButton() {
        // The button counts as search context only while searching, or while idle directly after a
        // search. After a scan, the button keeps its previous enabled state.
        if(TagCache.getTagCacheInstance().getCurrentOperation() == TagCache.SEARCH_OPERATION ||
                (TagCache.getTagCacheInstance().getCurrentOperation() == TagCache.NO_OPERATION &&
                        TagCache.getTagCacheInstance().getPreviousOperation() == TagCache.SEARCH_OPERATION)) {
            if (!TagCache.getTagCacheInstance().isTagCacheEmpty()) {
                clearResultsButton.setEnabled(true);
                clearResultsButton.setBackgroundColor(getResources().getColor(R.color.purple));
            } else {
                clearResultsButton.setEnabled(false);
                clearResultsButton.setBackgroundColor(getResources().getColor(R.color.white));
            }
        }
    }

    private void updateButtonListeners() {
        startSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "startSearchButton: onClickListener");
                // The return value only reports whether the request was accepted, so a 0 produces
                // the default "REQUEST_PROCESSING" toast. The real outcome arrives later through
                // onSearchStarted.
                int ret = QRSAppStatemachine.getSMInstance().QRSStartSearch(new QRSAntennaID(antennaID.getSelectedItemPosition()));
                sendToastMessage(ret);
            }
        });

        stopSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "stopSearchButton: onClickListener");
                int ret = QRSAppStatemachine.getSMInstance().QRSStopSearch();
                sendToastMessage(ret);
            }
        });

        clearResultsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "clearResultsButton: onClickListener");
                // The order matters here. The view is blanked first, and the cache is cleared only
                // after that. The call below then sees an empty cache and disables the button, at
                // least in search context.
                updateTagView(true);
                TagCache.getTagCacheInstance().clearTagCache();
                checkAndEnableClearListButton();
            }
        });
    }

    private void updateTagView(boolean clear) {
        Log.d(TAG, "updateTagView called with clear = " + clear);
        checkAndEnableClearListButton();

        // With clear set, the headers are blanked and an empty adapter is installed, but TagCache
        // is left untouched.
        if(clear) {
            UIITextView.setText("");
            RSSITextView.setText("");
            ArrayList<Tag> emptyTags = new ArrayList<>();
            TagRSSIAdapter emptyAdapter = new TagRSSIAdapter(this, emptyTags, true);
            listViewSearchTagReports.setAdapter(emptyAdapter);
            return;
        }

        Log.d(TAG,"getTagCacheInstance().getCurrentOperation(): status: " + TagCache.getTagCacheInstance().getCurrentOperation());

        if(TagCache.getTagCacheInstance().getCurrentOperation() == TagCache.SEARCH_OPERATION ||
                (TagCache.getTagCacheInstance().getCurrentOperation() == TagCache.NO_OPERATION &&
                        TagCache.getTagCacheInstance().getPreviousOperation() == TagCache.SEARCH_OPERATION)) {
            // With an empty cache, only the headers are blanked. The adapter set earlier stays on
            // the ListView.
            if (TagCache.getTagCacheInstance().isTagCacheEmpty()) {
                UIITextView.setText("");
                RSSITextView.setText("");
            } else {
                UIITextView.setText("UII");
                RSSITextView.setText("RSSI");
                TagRSSIAdapter tagRSSIAdapter = TagCache.getTagCacheInstance().fetchTagRSSIListView(this);
                listViewSearchTagReports.setAdapter(tagRSSIAdapter);
            }
        }
    }

    private void sendToastMessage(int status) {
        // Status codes with no case below keep this default text, including 0 and any unknown
        // code.
        CharSequence toastMsg = "REQUEST_PROCESSING";

        switch (status) {
            case 1: {
                toastMsg = "OPERATION IN PROGRESS, WAIT";
                break;
            }
            case 3: {
                toastMsg = "LIC_INVALID, INSTALL LICENSE";
                break;
            }
            case 16: {
                toastMsg = "Reader Uninitialized";
                break;
            }
            case 17: {
                toastMsg = "INCORRECT STATE";
                break;
            }
            case 50: {
                toastMsg = "UNSPECIFIED_ERROR";
                break;
            }
        }

        Toast toast = Toast.makeText(getApplicationContext(), toastMsg, Toast.LENGTH_SHORT);
        toast.show();
    }

    public void onSearchStarted(int status) {
        Log.d(TAG,"onSearchStarted: status: " + status);
        // Incase start search returns failure, display a toast message.
        if((status != QRSAppStatemachine.SUCCESS) && (status != QRSAppStatemachine.READER_RESUMED)) {
            Toast toast = Toast.makeText(getApplicationContext(), "Search Failed to Start", Toast.LENGTH_SHORT);
            toast.show();
        } else {
            updateButtons(QRSAppStatemachine.STATE_SCAN_STARTED);
            startPeriodicRefresh(); // Start auto-refresh when search starts
        }
    }

    public void onSearchStopped(int status) {
        // Any other status leaves the buttons, the refresh chain and the list unchanged.
        if((status == QRSAppStatemachine.SUCCESS) || (status == QRSAppStatemachine.READER_RESUMED)) {
            updateButtons(QRSAppStatemachine.STATE_ACTIVATED);
            stopPeriodicRefresh(); // Stop auto-refresh when search stops
            // The refresh chain stops at once. One more redraw is posted for 3000 ms later, so
            // results that reach the cache after the stop still appear.
            scheduleFinalRefresh(); // Schedule final refresh after 3 seconds
        }
    }

    public void onDeactivated() {
        updateButtons(QRSAppStatemachine.STATE_REGISTERED);
        stopPeriodicRefresh(); // Ensure refresh is stopped when deactivated
    }

    public void onTagReportReceived() {
        updateTagView(false);
    }

    // Auto-refresh methods
    private void startPeriodicRefresh() {
        Log.d(TAG, "Starting periodic refresh");
        // Removing first keeps repeated starts from running two chains at once, which would redraw
        // twice per interval.
        stopPeriodicRefresh(); // Stop any existing refresh
        refreshHandler.postDelayed(refreshRunnable, REFRESH_INTERVAL_MS);
    }

    private void stopPeriodicRefresh() {
        Log.d(TAG, "Stopping periodic refresh");
        // This only removes refreshRunnable, so a runnable posted by scheduleFinalRefresh still
        // runs.
        refreshHandler.removeCallbacks(refreshRunnable);
    }

    private void scheduleFinalRefresh() {
        Log.d(TAG, "Scheduling final refresh after 3 seconds");
        // A new anonymous Runnable is posted on each call. Neither stopPeriodicRefresh nor onPause
        // cancels it, so it fires even after the screen is paused.
        refreshHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Final refresh: resetting all progress bars to 0");
                updateTagView(false);
            }
        }, 3000); // 3 seconds delay
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only the periodic chain is stopped here. onPostResume restarts it if a search is still
        // running.
        stopPeriodicRefresh(); // Stop refresh when activity is paused
    }
}
