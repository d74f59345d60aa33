/*
 * Drives a screen that asks the reader state machine to fetch RSSI on a chosen antenna and shows
 * the resulting tag list. Views and listeners are looked up again in onPostResume, which then sets
 * the fetch button from the state machine's current state. A click first checks the cached JSON
 * config and sends the request only if peak RSSI reporting is on; the result code becomes a toast.
 * The public callbacks onFetchRSSIStarted, onFetchRSSIStopped and onTagReportReceived are not
 * called inside this class. They map reader events onto the same button and tag-table updates.
 */
package com.DRASANO.app_layout;

import android.content.Intent;
import android.os.Bundle;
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

import com.DRASANO.Tag.TagRSSIAdapter;
import com.DRASANO.TagCache.TagCache;
import com.DRASANO.Utils.UtilityMethods;
import com.DRASANO.statemachine.QRSAppStatemachine;
import com.qti.qrs.QRSAntennaID;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import org.json.JSONObject;

public class FetchRSSI_Screen extends AppCompatActivity {
    private final String TAG = this.getClass().getSimpleName();
    TextView UIITextView;
    TextView RSSITextView;
    ListView listViewFetchRSSITagReports;
    Button fetchRSSIFetchButton;
    ImageView myArrow;
    Spinner antennaID;
    TextView tagCountView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_fetch_rssi_screen);
        myArrow = findViewById(R.id.my_arrow);
        myArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving by the arrow opens Settings and finishes this screen rather than keeping
                // it underneath.
                Intent intentFromFetchRSSIToSettings = new Intent(FetchRSSI_Screen.this,com.DRASANO.app_layout.Settings_Screen.class);
                startActivity(intentFromFetchRSSIToSettings);
                finish();
            }
        });

    }

    @Override
    public void onBackPressed() {
        // Back behaves exactly like the arrow, so this screen is never resumed from the back
        // stack.
        Intent intent = new Intent(this, com.DRASANO.app_layout.Settings_Screen.class);
        startActivity(intent);
        finish();
    }
    @Override
    protected void onPostResume() {
        super.onPostResume();
        // This activity is handed to UIHandler before any state is read, on every resume.
        UIHandler.getInstance().setCurrActivity(this);
        int readerState = QRSAppStatemachine.getSMInstance().getQrsState();
        // Views are looked up on each resume, not in onCreate, so each resume refreshes these
        // fields before updateButtons and the listeners use them.
        fetchRSSIFetchButton = findViewById(R.id.fetchRSSIfetchButton);
        UIITextView = findViewById(R.id.UIITextView);
        RSSITextView = findViewById(R.id.RSSITextView);
        listViewFetchRSSITagReports = findViewById(R.id.listviewFetchRSSITagReports);
        tagCountView = findViewById(R.id.tagsView);

        updateAntennaIdSpinner();

        updateButtons(readerState);
        updateButtonListeners();
    }

    private void updateAntennaIdSpinner() {
        antennaID = findViewById(R.id.antennaID);
        // The labels are built from ids 0 and 1 in that order, so the selected spinner position
        // equals the antenna id sent in the fetch request.
        String[] antennaID_array = {UtilityMethods.AntennasIdToString(0), UtilityMethods.AntennasIdToString(1)};
        ArrayAdapter antennaIDArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, antennaID_array);
        antennaID.setAdapter(antennaIDArrayAdapter);
    }

    private void updateButtons(int readerState) {
        Log.d(TAG, "updateButtons of fetchRSSIActivity readerState = "+readerState);

        // This relies on the numeric order of the state constants: every state below
        // STATE_ACTIVATED disables the button. States above it other than those checked below
        // leave the button as it was.
        if (readerState < QRSAppStatemachine.STATE_ACTIVATED) {
            fetchRSSIFetchButton.setEnabled(false);
            fetchRSSIFetchButton.setBackgroundColor(getResources().getColor(R.color.white));
        }

        if (readerState == QRSAppStatemachine.STATE_ACTIVATED) {
            fetchRSSIFetchButton.setEnabled(true);
            fetchRSSIFetchButton.setBackgroundColor(getResources().getColor(R.color.purple));
            updateTagView();
        }

        // While a scan runs or a command is pending, the button is disabled but the table keeps
        // refreshing.
        if (readerState == QRSAppStatemachine.STATE_SCAN_STARTED || readerState == QRSAppStatemachine.STATE_CMD_PENDING) {
            fetchRSSIFetchButton.setEnabled(false);
            fetchRSSIFetchButton.setBackgroundColor(getResources().getColor(R.color.white));
            updateTagView();
        }

    }

    private void updateButtonListeners() {
        fetchRSSIFetchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "fetchRSSIButton: onClickListener");
                try {
                    // Construct the full path to the file
                    File file = new File(getFilesDir(), "ConfigCache.json");

                    // Read and process the JSON
                    FileInputStream fis = new FileInputStream(file);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
                    StringBuilder jsonBuilder = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        jsonBuilder.append(line);
                    }
                    reader.close();

                    // Parse JSON
                    String jsonString = jsonBuilder.toString();
                    JSONObject jsonObject = new JSONObject(jsonString);
                    JSONObject configObject = jsonObject.getJSONObject("config");
                    JSONObject reportParamObject = configObject.getJSONObject("ReportParam");
                    boolean isPeakRssiEnabled = reportParamObject.getBoolean("reportPeakRssiDbm100");

                    if(!isPeakRssiEnabled){
                        Toast.makeText(FetchRSSI_Screen.this, "Please enable peak RSSI in ReportParams and save Config", Toast.LENGTH_SHORT).show();
                        return;
                    }
                } catch (Exception e) {
                    Toast.makeText(FetchRSSI_Screen.this, "Please enable peak RSSI in ReportParams and save Config", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                    return;
                }


                // The spinner position, 0 or 1, is used directly as the antenna id. The state
                // machine's return code is shown whether or not it succeeded.
                int ret = QRSAppStatemachine.getSMInstance().QRSFetchRSSI(new QRSAntennaID(antennaID.getSelectedItemPosition()));
                sendToastMessage(ret);
            }
        });
    }



    public void onFetchRSSIStarted(int status)  {
        Log.d(TAG, "onFetchRSSIStarted: status: " + status);
        // Only SUCCESS or READER_RESUMED moves the buttons to the scanning layout. Any other
        // status leaves them unchanged.
        if (status == QRSAppStatemachine.SUCCESS || status == QRSAppStatemachine.READER_RESUMED) {
            updateButtons(QRSAppStatemachine.STATE_SCAN_STARTED);
        }
    }

    public void onFetchRSSIStopped(int status) {
        if (status == QRSAppStatemachine.SUCCESS || status == QRSAppStatemachine.READER_RESUMED) {
            updateButtons(QRSAppStatemachine.STATE_ACTIVATED);
        }
    }

    private void updateTagView() {
        Log.d(TAG, "getTagCacheInstance().getCurrentOperation(): status: " + TagCache.getTagCacheInstance().getCurrentOperation());
        // The table is drawn while a fetch-RSSI operation runs, or after one has just finished
        // with nothing newer started. During any other operation the view is left untouched.
        if (TagCache.getTagCacheInstance().getCurrentOperation() == TagCache.FETCHRSSI_OPERATION ||
                (TagCache.getTagCacheInstance().getCurrentOperation() == TagCache.NO_OPERATION &&
                        TagCache.getTagCacheInstance().getPreviousOperation() == TagCache.FETCHRSSI_OPERATION)) {
            if (TagCache.getTagCacheInstance().isTagCacheEmpty()) {
                // no tags found, no table to be shown
                UIITextView.setText("");
                RSSITextView.setText("");
                // With an empty cache, the headers are blanked and the count shows "0". The list
                // adapter is not replaced.
                tagCountView.setText("0");

            } else {
                UIITextView.setText("UII");
                RSSITextView.setText("RSSI");
                // The count is the size of the whole tag cache. For example, 5 cached tags display
                // "5".
                int tagsCount = TagCache.getTagCacheInstance().getTagCache().size();
                Log.d(TAG, "tagsCount" + tagsCount);
                tagCountView.setText(Integer.toString(tagsCount));
                TagRSSIAdapter tagRSSIAdapter = TagCache.getTagCacheInstance().fetchTagRSSIListView(this);
                listViewFetchRSSITagReports.setAdapter(tagRSSIAdapter);
            }
        }
    }

    private void sendToastMessage(int status) {
        // Any status not listed below, for example 0, shows "REQUEST_PROCESSING".
        CharSequence toastMsg = "REQUEST_PROCESSING";
        switch (status) {
            case 1:
                toastMsg = "OPERATION IN PROGRESS, WAIT";
                break;
            case 3:
                toastMsg = "LIC_INVALID, INSTALL LICENSE";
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

    public void onTagReportReceived() {
        Log.d(TAG, "updateButtons multiple times : onTagReportReceived");
        // Each tag report redraws the whole table from the cache.
        updateTagView();

    }
}
