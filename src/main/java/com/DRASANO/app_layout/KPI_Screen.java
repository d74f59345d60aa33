/*
 * Displays live scan statistics for the reader: total reads, elapsed read time, reads per second
 * and unique tag count, plus one button that starts or stops a scan. onPostResume registers the
 * screen with UIHandler, styles the button from the state machine's current state and fills the
 * four values. While a scan runs, updateKPIView and scheduleKPIRefresh form a loop that reposts
 * itself every 200 ms through UIHandler. Counts come from the TagCache singleton and times from
 * QRSAppStatemachine; the read rate is then derived from the text already shown for reads and
 * time, so those two must be updated first. onScanStarted and onScanStopped are public callbacks
 * that restyle the button, and onScanStarted also starts the refresh loop.
 */
package com.DRASANO.app_layout;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;

import com.DRASANO.TagCache.TagCache;
import com.DRASANO.statemachine.QRSAppStatemachine;
import com.qti.qrs.QRSAntennaID;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class KPI_Screen extends AppCompatActivity {

    ImageView myArrow;

    TextView totalReadsValue;
    TextView readTimeValue;
    TextView readRateValue;
    TextView uniqueCountValue;
    Button StartStopScanButtonKpi;

    /**
     * Guards against posting kpiRefreshRunnable twice: set when a refresh is posted, cleared when
     * it runs and in onPause.
     */
    private boolean kpiRefreshScheduled = false;

    /**
     * One runnable instance is reused for every post, so each pending refresh is the same object.
     */
    private final Runnable kpiRefreshRunnable = this::updateKPIView;

    private final String TAG = getClass().getSimpleName();

    // Reader state 4: scan in progress
    private boolean isScanOngoing() {
        return QRSAppStatemachine.getSMInstance().getQrsState() == QRSAppStatemachine.STATE_SCAN_STARTED;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_kpi_screen);

        myArrow = findViewById(R.id.my_arrow);
        myArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts a fresh MainActivity and finishes this screen instead of returning
                // through the back stack; onBackPressed does the same.
                Intent intentFromKPIScreenToMain = new Intent(KPI_Screen.this, MainActivity.class);
                KPI_Screen.this.startActivity(intentFromKPIScreenToMain);
                KPI_Screen.this.finish();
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
    protected void onPostResume() {
        super.onPostResume();
        // enable syncing current activity
        UIHandler.getInstance().setCurrActivity(this);
        // The state is read once here and used only to style the button; the views are looked up
        // on every resume, before updateButtons or any update method writes to them.
        int readerState = QRSAppStatemachine.getSMInstance().getQrsState();

        totalReadsValue = findViewById(R.id.totalReadsValue);
        readTimeValue = findViewById(R.id.readTimeValue);
        readRateValue = findViewById(R.id.readRateValue);
        uniqueCountValue = findViewById(R.id.uniqueCountValue);
        StartStopScanButtonKpi = findViewById(R.id.StartStopScanButtonKpi);

        updateButtons(readerState);

        updateButtonListeners();

        // Values are filled only while a scan runs or right after one ended (current NO_OPERATION,
        // previous SCAN); otherwise the layout's own text stays.
        if (TagCache.getTagCacheInstance().getCurrentOperation() == TagCache.SCAN_OPERATION ||
                (TagCache.getTagCacheInstance().getPreviousOperation() == TagCache.SCAN_OPERATION &&
                TagCache.getTagCacheInstance().getCurrentOperation() == TagCache.NO_OPERATION)) {


            updateTotalReadsValue();
            updateReadTimeValue();
            updateReadRateValue();
            updateUniqueCountValue();
        }

        // An ongoing scan starts the refresh loop here, repeating the four updates once more and
        // then scheduling the next tick.
        if (isScanOngoing()) {
            updateKPIView();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only the flag is cleared; a refresh already posted to UIHandler still runs, and it
        // reschedules itself if a scan is still ongoing.
        kpiRefreshScheduled = false;
    }

    private void updateScanButtons(boolean state, String buttonText) {
        Log.d(TAG, "state: " + state);
        // When disabled, the text is always set to Start Scan and buttonText is ignored.
        if (state) {
            StartStopScanButtonKpi.setEnabled(true);
            StartStopScanButtonKpi.setText(buttonText);
            StartStopScanButtonKpi.setBackgroundColor(getResources().getColor(R.color.purple));
        } else {
            StartStopScanButtonKpi.setEnabled(false);
            StartStopScanButtonKpi.setText("Start Scan");
            StartStopScanButtonKpi.setBackgroundColor(getResources().getColor(R.color.white));
        }
    }

    private void updateButtonListeners() {

        // StartStop Scan button
        StartStopScanButtonKpi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "StartStopScanButtonKpi: onClickListener");
                int readerState = QRSAppStatemachine.getSMInstance().getQrsState();
                // The comparison relies on the state constants being ordered numerically: any
                // value below STATE_ACTIVATED means the reader cannot scan yet, so the click is
                // ignored.
                if (readerState < QRSAppStatemachine.STATE_ACTIVATED) {
                    Log.d(TAG, "Incorrect State");
                    return;
                }

                // At most one of the following branches matches, since readerState is fixed; both
                // commands use antenna ID 0, and the button is restyled later by onScanStarted or
                // onScanStopped, not here.
                if (readerState == QRSAppStatemachine.STATE_ACTIVATED) {
                    QRSAppStatemachine.getSMInstance().QRSStartScan(new QRSAntennaID(0));
                }

                if (readerState == QRSAppStatemachine.STATE_SCAN_STARTED) {
                    QRSAppStatemachine.getSMInstance().QRSStopScan(new QRSAntennaID(0));
                }

                if (readerState == QRSAppStatemachine.STATE_CMD_PENDING) {
                    Log.d(TAG, " Operation in Progress ");
                    sendToastMessage("OPERATION IN PROGRESS");
                    return;
                }
            }
        });
    }

    private void updateButtons(int readerState) {
        // STATE_ACTIVATED and STATE_CMD_PENDING enable Start Scan only when isConfigApplied
        // returns true; a state with no case leaves the button as it was.
        switch (readerState) {
            case QRSAppStatemachine.STATE_NOT_STARTED:
            case QRSAppStatemachine.STATE_UNREGISTERED:
            case QRSAppStatemachine.STATE_ACCESS_STARTED:
                updateScanButtons(false, "Start Scan");
                break;
            case QRSAppStatemachine.STATE_REGISTERED:
                updateScanButtons(false, "Start Scan");
                break;
            case QRSAppStatemachine.STATE_ACTIVATED:
            case QRSAppStatemachine.STATE_CMD_PENDING:
                if (QRSAppStatemachine.getSMInstance().isConfigApplied()) {
                    updateScanButtons(true, "Start Scan");
                } else {
                    updateScanButtons(false, "Start Scan");
                }
                break;
            case QRSAppStatemachine.STATE_SCAN_STARTED:
                updateScanButtons(true, "Stop Scan");
                break;
        }
    }

    // -------------------- KPI Screen Update --------------------
    private void scheduleKPIRefresh() {
        Log.d(TAG, "scheduleKPIRefresh called");
        // A second call while a refresh is pending does nothing, so onScanStarted and the loop
        // itself cannot stack extra posts.
        if (kpiRefreshScheduled) return;
        kpiRefreshScheduled = true;
        UIHandler.getInstance().postDelayed(kpiRefreshRunnable, 200);
    }

    private void updateKPIView() {
        Log.d(TAG, "updateKPIView called");

        // Cleared before the updates so the scheduleKPIRefresh call below can post the next tick;
        // the loop stops at the first tick that finds the state machine out of STATE_SCAN_STARTED.
        kpiRefreshScheduled = false;
        updateTotalReadsValue();
        updateReadTimeValue();
        updateReadRateValue();
        updateUniqueCountValue();

        if (isScanOngoing()) {
            scheduleKPIRefresh();
        }
    }

    private void updateTotalReadsValue() {
        Log.d(TAG, "updateTotalReadsValue called");

        // Right after a scan ends (current NO_OPERATION, previous SCAN), the total saved for that
        // scan is shown instead of the live count.
        if (TagCache.getTagCacheInstance().getCurrentOperation() == TagCache.NO_OPERATION &&
                TagCache.getTagCacheInstance().getPreviousOperation() == TagCache.SCAN_OPERATION) {

            Log.d(TAG, "Total Reads in NO_OPERATION ");
            totalReadsValue.setText(String.valueOf(TagCache.getTagCacheInstance().getPrevTotalCount()));
            return;
        }

        // Total Reads
        int totalReads = TagCache.getTagCacheInstance().getTotalReads();
        Log.d(TAG, "Total Reads: " + totalReads);
        totalReadsValue.setText(String.valueOf(totalReads));
    }

    private void updateReadTimeValue() {
        Log.d(TAG, "updateReadTimeValue called");

        Date startTime = QRSAppStatemachine.getSMInstance().getScanStartTime();
        Date stopTime = QRSAppStatemachine.getSMInstance().getScanStopTime();

        // A missing stop time, or one earlier than the start time, is replaced by the current
        // time, so the shown duration keeps growing on each refresh.
        if (stopTime == null || stopTime.before(startTime)) {
            stopTime = new Date();
            Log.d(TAG, "Stop time was before start time. Using current time: " +
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", java.util.Locale.getDefault()).format(stopTime));
        }

        // With no start time, the duration is stopTime minus itself, shown as 00:00:00.
        if (startTime == null) {
            startTime = stopTime;
        }

        String formattedTime;

        long diffInMillis = stopTime.getTime() - startTime.getTime();

        // Example: 3,725,000 ms is 3,725 s, giving seconds 5, minutes 2 and hours 1, shown as
        // 01:02:05; hours are not wrapped and can pass 99.
        long seconds = (diffInMillis / 1000) % 60;
        long minutes = (diffInMillis / (1000 * 60)) % 60;
        long hours = (diffInMillis / (1000 * 60 * 60));

        formattedTime = String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds);

        Log.d(TAG, "Read Time Duration: " + formattedTime);

        if (readTimeValue != null) {
            readTimeValue.setText(formattedTime);
        }
    }

    private void updateReadRateValue() {
        Log.d(TAG, "updateReadRateValue called");

        // Parsing Total Reads
        int totalReads = 0;
        // Reads back the value just written by updateTotalReadsValue, so empty or unparsable text
        // counts as zero reads.
        try {
            totalReads = Integer.parseInt(totalReadsValue.getText().toString());
        } catch (NumberFormatException e) {
            Log.e(TAG, "Failed to parse totalReadsValue", e);
        }

        // Parsing Read Time (HH:MM:SS)
        int hours = 0, minutes = 0, seconds = 0;
        // The duration likewise comes back from readTimeValue's text; anything that does not split
        // into exactly three parts leaves the duration at 0 seconds.
        String[] timeParts = readTimeValue.getText().toString().split(":");
        if (timeParts.length == 3) {
            try {
                hours = Integer.parseInt(timeParts[0]);
                minutes = Integer.parseInt(timeParts[1]);
                seconds = Integer.parseInt(timeParts[2]);
            } catch (NumberFormatException e) {
                Log.e(TAG, "Failed to parse readTimeValue", e);
            }
        }

        // Convert everything to total seconds
        int totalSeconds = hours * 3600 + minutes * 60 + seconds;

        // Compute read rate
        double readRate = 0;
        // Example: 150 reads over 00:01:15 is 75 s, giving 2.00; a zero duration keeps the rate at
        // 0 rather than dividing by zero.
        if (totalSeconds > 0) {
            readRate = (double) totalReads / totalSeconds;
        }

        Log.d(TAG, "Read Rate (reads/sec): " + readRate);

        // Update UI
        if (readRateValue != null) {
            readRateValue.setText(String.format(Locale.getDefault(), "%.2f", readRate));  // 2 decimal places
        }
    }

    private void updateUniqueCountValue() {
        Log.d(TAG, "updateUniqueCountValue called");

        // Mirrors updateTotalReadsValue: after a finished scan the saved unique count is shown,
        // otherwise the count for the scan in progress.
        if (TagCache.getTagCacheInstance().getCurrentOperation() == TagCache.NO_OPERATION &&
                TagCache.getTagCacheInstance().getPreviousOperation() == TagCache.SCAN_OPERATION) {

            Log.d(TAG, "Total Unique count in NO_OPERATION: " + TagCache.getTagCacheInstance().getPrevUniqueCount());
            uniqueCountValue.setText(String.valueOf(TagCache.getTagCacheInstance().getPrevUniqueCount()));
            return;
        }

        // Unique Count
        int totalUnique = TagCache.getTagCacheInstance().getUniqueCountInCurrentScan();
        Log.d(TAG, "Total Unique count in current scan: " + totalUnique);
        uniqueCountValue.setText(String.valueOf(totalUnique));
    }

    // -------------------- Callbacks' UI Update --------------------
    public void onScanStarted(int status) {
        Log.d(TAG, "onScanStarted");

        // Only SUCCESS or READER_RESUMED switch the button to Stop Scan, passing the state
        // directly rather than reading it from the state machine.
        if (status == QRSAppStatemachine.SUCCESS || status == QRSAppStatemachine.READER_RESUMED) {
            updateButtons(QRSAppStatemachine.STATE_SCAN_STARTED);
        }

        // Scheduled whatever the status; updateKPIView reschedules only while the state machine is
        // in STATE_SCAN_STARTED, otherwise the loop ends after one refresh.
        scheduleKPIRefresh();
    }

    public void onScanStopped(int status) {
        Log.d(TAG, "onScanStopped");

        // No refresh is scheduled here; a tick already pending runs once more and stops
        // rescheduling once the state has left STATE_SCAN_STARTED.
        if (status == QRSAppStatemachine.SUCCESS || status == QRSAppStatemachine.READER_RESUMED) {
            updateButtons(QRSAppStatemachine.STATE_ACTIVATED);
        }
    }

    private void sendToastMessage(CharSequence toastMsg) {
        Toast toast = Toast.makeText(getApplicationContext(), toastMsg, Toast.LENGTH_SHORT);
        toast.show();
    }
}
