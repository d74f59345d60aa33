package com.DRASANO.app_layout;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;

import com.DRASANO.Configs.Config;
import com.DRASANO.Utils.UtilityMethods;
import com.DRASANO.statemachine.QRSAppStatemachine;
import com.qti.qrs.QRSPhyModeTable;
import com.qti.qrs.QRSReaderCapabilities;
import com.qti.qrs.QRSRegionDomainBasedCapability;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays reader capabilities to the user. Allows user to browse through them and navigate back to Config Screen.
 */
public class ReaderCapibility_Screen extends AppCompatActivity {

    /**
     * Tag for every log line in this screen; it is the simple name of the runtime class.
     */
    private final String TAG = this.getClass().getSimpleName();
    private ImageView myArrow;
    private TextView CertView, PieValView, SMLView, FLMView, MValView,
            DRView, BackscatterDataRateBpsView, hopTextView, maxTxPwrView,
            phyModeTblMaskView;
    private Spinner regionDomainSpinner, phyModeTableSpinner, txPowerSpinner,tariSpinner, freqTblSpinner;
    /**
     * Reloaded from Config each time updateFetCapView runs; while it is null, the detail views
     * keep their layout values.
     */
    private QRSReaderCapabilities readerCap;

    // Reader capability tables
    List<QRSPhyModeTable> phyModeTableList;
    /**
     * Spinner positions index these two lists directly, because each adapter is built from them in
     * list order. Reordering or filtering one list without the other would show details for the
     * wrong entry.
     */
    List<QRSRegionDomainBasedCapability> regionDomainBasedList;

    /**
     * Only the back arrow is wired here. Capabilities are fetched in onPostResume, so they are
     * refreshed every time the screen comes back to the foreground.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_reader_capibility_screen);

        myArrow = findViewById(R.id.my_arrow);
        myArrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                // Config_Screen is started and this screen is finished, so no copy of it stays on
                // the back stack. System back does the same.
                Intent intentFromReaderCapibilityToConfig = new Intent(ReaderCapibility_Screen.this, Config_Screen.class);
                startActivity(intentFromReaderCapibilityToConfig);
                finish();
            }
        });
    }

    // Handling back navigation from Reader Capibility Screen via Navigate Back
    @Override
    public void onBackPressed() {
        // super is not called, so back always goes to Config_Screen rather than to whatever screen
        // opened this one.
        Intent intent = new Intent(ReaderCapibility_Screen.this, Config_Screen.class);
        startActivity(intent);
        finish(); // Finish current activity
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
        // The UIHandler registration is cleared while paused and set again in onPostResume.
        UIHandler.getInstance().setCurrActivity(null);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        Log.d(TAG, "onPostResume");
        UIHandler.getInstance().setCurrActivity(this);

        int readerState = QRSAppStatemachine.getSMInstance().getQrsState();
        Log.d(TAG, "onPostResume readerState = " + readerState);

        // Below reader state 2 no fetch is attempted, and code 17 shows "INCORRECT STATE".
        if (readerState < QRSAppStatemachine.STATE_REGISTERED) {
            sendToastMessage(QRSAppStatemachine.INCORRECT_STATE);
            return;
        }

        int ret = QRSAppStatemachine.getSMInstance().QRSFetchReaderCap();
        Log.d(TAG, "onPostResume QRSFetchReaderCap = " + ret);

        // Only 0 fills the views. Any other result is shown: 49 has no case in sendToastMessage,
        // so it shows the default "REQUEST_PROCESSING".
        if (ret == 0) {
            updateFetCapView();
        } else {
            sendToastMessage(ret);
        }
    }

    public void updateFetCapView() {
        readerCap = Config.getConfigInstance().getReaderCap();

        if (readerCap == null) {
            return;
        }

        // Transmit power values are shown as they are stored, one spinner row per entry.
        List<Integer> txPowerTable = readerCap.getqRSRegulatoryConfig().getTx_power_table();
        txPowerSpinner = findViewById(R.id.txPwrSpinner);
        ArrayAdapter<Object> txPowerArrayAdapter = new ArrayAdapter<Object>(
                this,
                android.R.layout.simple_spinner_item,
                txPowerTable.toArray()

        );
        txPowerSpinner.setAdapter(txPowerArrayAdapter);

        // Fetch the List<QRRegionDomainBasedCapability> ...
        regionDomainBasedList = readerCap.getqRSRegulatoryConfig().getqRRegionDomainBasedCapability();
        List<String> regionDomiandList = new ArrayList<>();
        // Building an "index:name" label for each region domain
        for (int i = 0; i < regionDomainBasedList.size(); i++) {
            // The label is the list index plus the domain name. For example, index 0 holding
            // domain 1 gives "0:FCC_15_247". The index keeps rows apart when two entries share a
            // domain.
            String regionDomian = Integer.toString(i);
            regionDomian += ":";
            regionDomian += RegionDomainToString(regionDomainBasedList.get(i).getqRSRegionDomain());
            regionDomiandList.add(regionDomian);
        }

        // Spinner for Region Domains
        regionDomainSpinner = findViewById(R.id.regionDomainSpinner);
        ArrayAdapter<Object> regionDomainArrayAdapter = new ArrayAdapter<>(
                this,
                android.R.layout.simple_spinner_item,
                regionDomiandList.toArray()
        );
        regionDomainSpinner.setAdapter(regionDomainArrayAdapter);

        // Detail views are filled only when this spinner reports a selection, including the
        // initial one after the adapter is set.
        ReaderCapibility_Screen.RegDomainSpinnerSelection regionDomainSpinnerListener = new ReaderCapibility_Screen.RegDomainSpinnerSelection();
        regionDomainSpinner.setOnItemSelectedListener(regionDomainSpinnerListener);


        // Fetch the List<QRSPhyModeTable> ...
        phyModeTableList = readerCap.getqRSRegulatoryConfig().getqRSPhyModeTable();
        phyModeTableSpinner = findViewById(R.id.phyModeTableSpinner);

        // Create a list of integer phy mode identifiers
        List<Integer> phyModeIdentifierList = new ArrayList<>();
        // Identifiers are added in list order, so spinner position equals the phyModeTableList
        // index.
        for (int i = 0; i < phyModeTableList.size(); i++) {
            // Fetch the phy mode identifier and add it to the list
            phyModeIdentifierList.add(phyModeTableList.get(i).getPhy_mode_identifier());
        }
        ArrayAdapter<Object> phyModeTableAdapter = new ArrayAdapter<>(
                this,
                android.R.layout.simple_spinner_item,
                phyModeIdentifierList.toArray()
        );
        phyModeTableSpinner.setAdapter(phyModeTableAdapter);
        ReaderCapibility_Screen.PhyModeSpinnerSelection phyModeSpinnerSelection = new ReaderCapibility_Screen.PhyModeSpinnerSelection();
        phyModeTableSpinner.setOnItemSelectedListener(phyModeSpinnerSelection);
    }


    // Method to convert QRRegionDomain values to strings
    private String RegionDomainToString(int regDomain) {
        // Initialize a variable to hold the default string value that should be returned on default case.
        String regDomainStr = "UNSPECIFIED";

        // Switch statement to determine which region domain is selected and return its corresponding string
        switch (regDomain) {
            // If the region domain is UNSPECIFIED, set the string to "UNSPECIFIED"
            case 0:
                regDomainStr = "UNSPECIFIED";
                break;

            // If the region domain is FCC_15_247, set the string to "FCC_15_247"
            case 1:
                regDomainStr = "FCC_15_247";
                break;

            // If the region domain is CANADA_ISED_RSS_247, set the string to "CANADA_ISED_RSS_247"
            case 2:
                regDomainStr = "CANADA_ISED_RSS_247";
                break;

            // If the region domain is ETSI_302_208, set the string to "ETSI_302_208"
            case 3:
                regDomainStr = "ETSI_302_208";
                break;

            // If the region domain is CHINA_920_925, set the string to "CHINA_920_925"
            case 4:
                regDomainStr = "CHINA_920_925";
                break;
        }

        // Codes outside 0 to 4 have no case and fall back to "UNSPECIFIED".
        return regDomainStr;
    }


    /**
     * Every call shows a toast. Codes other than 1, 3, 16, 17 and 50, including 0 and 49, show
     * "REQUEST_PROCESSING".
     */
    private void sendToastMessage(int status) {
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
    /**
     * pos indexes regionDomainBasedList. Each selection refreshes the hopping flag, the frequency
     * table, the max power and the phy mode mask for that domain.
     */
    private class RegDomainSpinnerSelection implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
            Log.d(TAG, "regDomainSpinnerSelection: pos = " + pos);

            String hoppingEnabled = "FALSE";
            if (regionDomainBasedList.get(pos).isHopping_enabled()) {
                hoppingEnabled = "TRUE";
            }
            hopTextView = findViewById(R.id.hopValTextView);
            hopTextView.setText(hoppingEnabled);

            // Each inner list becomes one spinner row. An empty inner list gives a row holding
            // only a single space.
            List<List<Integer>> supported_freq_table = regionDomainBasedList.get(pos).getSupported_freq_table();
            List<String> freq_list = new ArrayList<>();

            for (int j = 0; j < supported_freq_table.size(); j++) {
                String frequencies = " ";
                for (int i = 0; i < supported_freq_table.get(j).size(); i++) {
                    // Appending into a string the values inside each sublist
                    // i.e., for example [860,861] becomes " 860, 861, "
                    frequencies += Integer.toString(supported_freq_table.get(j).get(i));
                    frequencies += ", ";
                }
                freq_list.add(frequencies);
            }

            ArrayAdapter<Object> freqTblArrayAdapter = new ArrayAdapter<>(
                    adapterView.getContext(),
                    android.R.layout.simple_spinner_item,
                    freq_list.toArray()
            );


            freqTblSpinner = findViewById(R.id.freqTblSpinner);
            // The adapter is replaced on every selection, so the frequency rows always belong to
            // the current region domain.
            freqTblSpinner.setAdapter(freqTblArrayAdapter);

            maxTxPwrView = findViewById(R.id.maxTxmitPwrValView);
            maxTxPwrView.setText(Integer.toString(regionDomainBasedList.get(pos).getMax_allowed_tx_power()));

            phyModeTblMaskView = findViewById(R.id.phyModeTblMaskValView);
            // The mask is shown as a decimal number; for example, a mask of 5 displays "5".
            phyModeTblMaskView.setText(Integer.toString(regionDomainBasedList.get(pos).getSupported_phy_mode_tbl_msk()));
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
            // Called when no item is selected
            Log.d(TAG, "onNothingSelected");
        }
    }

    /**
     * pos indexes phyModeTableList. Each selection rewrites every phy mode field and rebuilds the
     * tari spinner.
     */
    private class PhyModeSpinnerSelection implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
            Log.d(TAG, "phyModeSpinnerSelection: pos = " + pos);
            QRSPhyModeTable phyModeTableSelected = phyModeTableList.get(pos);

            // TextView for DR
            DRView = findViewById(R.id.drValView);
            DRView.setText(UtilityMethods.DRToString(phyModeTableSelected.getqRSDR()));

            // TextView for Backscatter Data Rate in bps
            BackscatterDataRateBpsView = findViewById(R.id.BackScatterDataRateBpsValView);
            BackscatterDataRateBpsView.setText(Integer.toString(phyModeTableSelected.getbackscatter_data_rate_bps()));

            // TextView for M_Value
            MValView = findViewById(R.id.MvalView);
            MValView.setText(UtilityMethods.MToString(phyModeTableSelected.getqRSM()));

            // TextView for FLM (Forward Link Modulation)
            FLMView = findViewById(R.id.FLMValView);
            FLMView.setText(UtilityMethods.FLMToString(phyModeTableSelected.getForward_link_modulation()));

            // TextView for PIE
            PieValView = findViewById(R.id.PieValView);
            PieValView.setText(Integer.toString(phyModeTableSelected.getPie()));

            // TextView for Multi Reader Capability
            SMLView = findViewById(R.id.SMLValView);
            SMLView.setText(UtilityMethods.MRCToString(phyModeTableSelected.getMulti_reader_capability()));

            // TextView for Certification Status
            CertView = findViewById(R.id.certValView);
            CertView.setText(Boolean.toString(phyModeTableSelected.isCertified()));

            // Fetch the List<Integer> for the selected phyModeTableList item
            List<Integer> tariList = phyModeTableSelected.getTari();

            tariSpinner = findViewById(R.id.tariValSpinner);

            // Populating this Spinner using the List<Integer> we got from above
            ArrayAdapter<Object> tariArrayAdapter = new ArrayAdapter<>(
                    adapterView.getContext(),
                    android.R.layout.simple_spinner_item,
                    tariList.toArray()
            );
            // The previous tari entries are dropped and replaced by those of the selected phy
            // mode.
            tariSpinner.setAdapter(tariArrayAdapter);


        }

        /**
         * Nothing is cleared here, so the last shown phy mode values stay on screen.
         */
        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    }

}
