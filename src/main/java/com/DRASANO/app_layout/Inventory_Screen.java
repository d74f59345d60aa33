/*
 * Screen for running an RFID inventory: it starts and stops scans on antenna 0, lists the tag
 * reports held in TagCache, and clears them on request. onPostResume registers the screen with
 * UIHandler and, only once the reader is at least STATE_ACTIVATED, sets the button states and
 * attaches their listeners. The public on* callbacks refresh the buttons and the tag list when
 * scan, deactivation or tag-report events arrive. Tapping a listed tag opens ProductInfo_Screen
 * with that Tag and closes this screen.
 */
package com.DRASANO.app_layout;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;

import com.DRASANO.Tag.Tag;
import com.DRASANO.Tag.TagAdapter;
import com.DRASANO.TagCache.TagCache;
import com.DRASANO.statemachine.QRSAppStatemachine;
import com.qti.qrs.QRSAntennaID;

import java.util.ArrayList;

public class Inventory_Screen extends AppCompatActivity {

    private final String TAG = this.getClass().getSimpleName();
    Button startStopScanButton;
    Button clearTagButton;
    ListView listviewTagReports;
    ImageView my_arrow;
    TextView inventoryTextView;
    ScrollView inventoryScrollView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_inventory_screen);

        // The tag list is found here, while the buttons are looked up in onPostResume.
        listviewTagReports = findViewById(R.id.listviewTagReports);
        my_arrow = findViewById(R.id.my_arrow);

        my_arrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intentFromInventoryToMain = new Intent(Inventory_Screen.this, MainActivity.class);
                startActivity(intentFromInventoryToMain);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
        UIHandler.getInstance().setCurrActivity(null);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        Log.d(TAG, "onPostResume");
        UIHandler.getInstance().setCurrActivity(this);
        int readerState = QRSAppStatemachine.getSMInstance().getQrsState();
        Log.d(TAG, "onPostResume readerState = " + readerState);
        // The buttons are looked up first, as the scan callbacks update them; below state 3 their
        // listeners are never set on this screen.
        startStopScanButton = findViewById(R.id.StartStopScanButton);
        clearTagButton = findViewById(R.id.clearTagButton);
        if (readerState < QRSAppStatemachine.STATE_ACTIVATED) {
            return;
        }
        // The clear button is only recoloured once the reader is activated.
        clearTagButton.setBackgroundColor(getResources().getColor(R.color.purple));

        updateButtons(readerState);
        udpateButtonListeners();
    }

    private void updateButtons(int readerState) {

        // Clearing stays possible in every reader state; only the scan button depends on the
        // state.
        clearTagButton.setEnabled(true);

        switch (readerState) {
            case QRSAppStatemachine.STATE_NOT_STARTED:
                // fall through
            case QRSAppStatemachine.STATE_UNREGISTERED:
                // fall through
            case QRSAppStatemachine.STATE_REGISTERED:
                startStopScanButton.setEnabled(false);
                break;
            case QRSAppStatemachine.STATE_ACTIVATED:
                // fall through
            case QRSAppStatemachine.STATE_CMD_PENDING:
                startStopScanButton.setEnabled(true);
                startStopScanButton.setText("Start Scan");
                startStopScanButton.setBackgroundColor(Color.rgb(0, 222, 0));
                break;
            case QRSAppStatemachine.STATE_SCAN_STARTED:
                startStopScanButton.setEnabled(true);
                startStopScanButton.setText("Stop Scan");
                startStopScanButton.setBackgroundColor(Color.rgb(227, 0, 0));
                break;
            default:
                break;
        }
    }

    private void udpateButtonListeners() {
        clearTagButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "clearTagButton: onClickListener");
                updateTagView(true);
                TagCache.getTagCacheInstance().clearTagCache();
            }
        });

        startStopScanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "startInventoryButton: onClickListener");
                // The live reader state, not the button label, decides the action, so a stale
                // label cannot start a second scan.
                int readerState = QRSAppStatemachine.getSMInstance().getQrsState();
                if (readerState < QRSAppStatemachine.STATE_ACTIVATED) {
                    Log.d(TAG, " Incorrect State ");
                    return;
                }

                if (readerState == QRSAppStatemachine.STATE_ACTIVATED) {
                    sendToastMessage("SCAN STARTED");
                    // Scans always use antenna 0; the button changes colour only when the
                    // onScanStarted callback arrives.
                    QRSAppStatemachine.getSMInstance().QRSStartScan(new QRSAntennaID(0));
                }
                if (readerState == QRSAppStatemachine.STATE_SCAN_STARTED) {
                    sendToastMessage("SCAN STOPPED");
                    QRSAppStatemachine.getSMInstance().QRSStopScan(new QRSAntennaID(0));
                }
                // The state is read once above, so at most one of these three branches runs per
                // tap.
                if (readerState == QRSAppStatemachine.STATE_CMD_PENDING) {
                    Log.d(TAG, " Operation in Progress ");
                    sendToastMessage("OPERATION IN PROGRESS");
                }
            }
        });
    }

    private void updateTagView(boolean clear) {
        if (clear) {
            // Clearing swaps in an empty adapter; the click handler clears the cache itself after
            // this call.
            ArrayList<Tag> emptyTags = new ArrayList<>();
            TagAdapter emptyAdapter = new TagAdapter(this, emptyTags);
            listviewTagReports.setAdapter(emptyAdapter);
            return;
        }

        // The whole list is rebuilt from the cache on each call.
        TagAdapter tagAdapter = TagCache.getTagCacheInstance().fetchTagListView(this);
        listviewTagReports.setAdapter(tagAdapter);
        listviewTagReports.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intentFromInventoryToProductInfo = new Intent(Inventory_Screen.this, ProductInfo_Screen.class);
                // Passing the Tag as an extra requires Tag to be Serializable or Parcelable.
                intentFromInventoryToProductInfo.putExtra("tagObject", (Tag) adapterView.getItemAtPosition(i));
                startActivity(intentFromInventoryToProductInfo);
                finish();
            }
        });
    }

    public void onScanStarted(int status) {
        // READER_RESUMED counts as success as well; any other status leaves the buttons as they
        // are.
        if (status == QRSAppStatemachine.SUCCESS || status == QRSAppStatemachine.READER_RESUMED) {
            updateButtons(QRSAppStatemachine.STATE_SCAN_STARTED);
        }
        return;
    }

    public void onScanStopped(int status) {
        if (status == QRSAppStatemachine.SUCCESS || status == QRSAppStatemachine.READER_RESUMED) {
            updateButtons(QRSAppStatemachine.STATE_ACTIVATED);
        }
        return;
    }

    public void onDeactivated() {
      // Deactivation disables the scan button and empties the list view, but the tag cache is left
      // as it is.
      updateButtons(QRSAppStatemachine.STATE_REGISTERED);
      updateTagView(true);
    }

    public void onTagReportReceived() {
      updateTagView(false);
    }

    private void sendToastMessage(CharSequence toastMsg)
    {
        // The application context keeps the toast independent of this activity's lifecycle.
        Toast toast = Toast.makeText(getApplicationContext(), toastMsg, Toast.LENGTH_SHORT);
        toast.show();
    }

}
