/*
 * Lets the user choose a reader RF configuration (country code, region domain, antenna, transmit
 * power, frequency or hop table, fixed channels, phy mode and tari) and hands it to the state
 * machine. Each resume reads the reader capabilities from the Config singleton and fills the
 * spinners as a cascade: the region domain picks the matching capabilities, those supply the hop
 * table rows, and the chosen row sets the allowed transmit powers, the channel dialog and the
 * offered phy modes, whose entry then fills the detail fields and tari values. When Config already
 * holds a configuration, the screen restores those selections and skips the first automatic
 * spinner callbacks so the restore is not overwritten. matchingCapabilities, capabilityIndexMap,
 * selectedChnlFreqs, isHoppingEnabled and rfConfiguration are shared by all these steps. Saving
 * builds a fresh configuration, stores it in Config, calls QRSSetRfConfig and returns to
 * SetConfig_Screen unless the request is reported as processed.
 */
package com.DRASANO.app_layout;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.DRASANO.Configs.Config;
import com.DRASANO.Utils.UtilityMethods;
import com.DRASANO.statemachine.QRSAppStatemachine;
import com.qti.qrs.QRSAntennaID;
import com.qti.qrs.QRSPhyModeTable;
import com.qti.qrs.QRSReaderCapabilities;
import com.qti.qrs.QRSRegionDomainBasedCapability;
import com.qti.qrs.QRSSetReaderConfig;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class SetRFConfig_Screen extends AppCompatActivity {
    ImageView myArrow;
    private QRSReaderCapabilities readerCap;
    /**
     * Per-capability entries from the reader's regulatory config, assigned in onPostResume before
     * any spinner that reads it is built.
     */
    private List<QRSRegionDomainBasedCapability> regionDomainBasedList;
    private List<QRSPhyModeTable> phyModeTableList;
    /**
     * Written by updateHopTableIndex with the hopping flag of the selected region, and read when
     * the channel list and hop rows are rebuilt; the save handler uses its own local value
     * instead.
     */
    private Boolean isHoppingEnabled;
    Spinner mccSpinner;
    Spinner regionDomainSpinner;
    Spinner antennaIDSpinner;
    Spinner txPowerSpinner;

    Spinner hopTableSpinner;
    Spinner phyModeTableSpinner;
    Spinner tariSpinner;
    /**
     * Holds positions in the de-duplicated frequency list of the current capability, not frequency
     * values. For example, table [[5,6],[6,7]] flattens to [5,6,7], so choosing 5 and 7 stores
     * [0,2].
     */
    private List<Integer> selectedChnlFreqs = new ArrayList<>();
    /**
     * Sorted transmit powers not above the region's maximum; the power spinner's adapter is built
     * from this list, so its positions match the spinner's.
     */
    private List<Integer> allowedPowerValues = new ArrayList<>();
    /**
     * The configuration loaded from Config, or a new one when none is cached; its region, hop
     * table, channels, power, phy mode and tari decide what gets restored. The save handler
     * replaces it.
     */
    private QRSSetReaderConfig rfConfiguration;
    /**
     * Capabilities whose region domain code equals the selected region's code, rebuilt on each
     * region change.
     */
    List<QRSRegionDomainBasedCapability> matchingCapabilities = new ArrayList<>();
    /**
     * Maps each hop table spinner position to the index in matchingCapabilities that supplied that
     * row. With two matching capabilities holding 2 rows and 1 row, it becomes [0,0,1].
     */
    List<Integer> capabilityIndexMap = new ArrayList<>();

    Button saveButton;
    private TextView hopTextView;
    private TextView hopTableIndexTextView;
    private TextView channelIndexDropdown;
    private TextView DRView;
    private TextView BackscatterDataRateBpsView;
    private TextView MValView;
    private TextView PieValView;
    private TextView FLMView;
    private TextView SMLView;
    private TextView CertView;
    private final String TAG = getClass().getSimpleName();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Only wires the two buttons here; the spinners are filled in onPostResume, so the save
        // handler depends on that having run.
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_set_rfconfig_screen);
        myArrow = findViewById(R.id.my_arrow);
        // The back arrow opens SetConfig_Screen and finishes this screen instead of returning
        // through the back stack.
        myArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intentFromSetRFConfigToSetConfig = new Intent(SetRFConfig_Screen.this, SetConfig_Screen.class);
                startActivity(intentFromSetRFConfigToSetConfig);
                finish();
            }
        });

          saveButton = findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "saveButton: onClickListener");
                try {
                    // Starts from a new object, so any field not set below keeps the constructor's
                    // default rather than the cached value.
                    rfConfiguration = new QRSSetReaderConfig();

                    // Save MCC
                    String mccSelected = mccSpinner.getSelectedItem().toString();
                    // The spinner shows the Config country list, so the label is turned back into
                    // a numeric country code through the same singleton.
                    int mccCode = Config.getConfigInstance().getCountryCode(mccSelected);
                    rfConfiguration.setMcc(mccCode);
                    Log.d(TAG, "SAVE: MCC selected = " + mccSelected + ", code = " + mccCode);

                    // Save Region Domain
                    int regionDomainTblIndex = regionDomainSpinner.getSelectedItemPosition();
                    // Stored as a spinner position, which indexes the de-duplicated region labels,
                    // not as a region domain code.
                    rfConfiguration.setReg_domain_tbl_index(regionDomainTblIndex);
                    Log.d(TAG, "SAVE: RegionDomain index = " + regionDomainTblIndex + ", item = " + regionDomainSpinner.getSelectedItem().toString());

                    // Save Antenna ID
                    int antennaIdPos = antennaIDSpinner.getSelectedItemPosition();
                    // The antenna spinner lists IDs 0 and 1 in order, so its position is used
                    // directly as the antenna ID.
                    rfConfiguration.setqRSAntennaID(new QRSAntennaID(antennaIdPos));
                    Log.d(TAG, "SAVE: AntennaID position = " + antennaIdPos + ", item = " + antennaIDSpinner.getSelectedItem().toString());

                    // Save Tx Power
                    int txPower = Integer.parseInt(txPowerSpinner.getSelectedItem().toString());
                    rfConfiguration.setTx_power(txPower);
                    Log.d(TAG, "SAVE: TxPower = " + txPower + ", spinner position = " + txPowerSpinner.getSelectedItemPosition());

                    // Save Hop Table Index
                    int hopTableIndex = hopTableSpinner.getSelectedItemPosition();
                    rfConfiguration.setHop_table_index(hopTableIndex);
                    Log.d(TAG, "SAVE: HopTable index = " + hopTableIndex + ", item = " + hopTableSpinner.getSelectedItem().toString());

                    // Save Channel Indices - hopping disabled ? user-selected indices : empty list
                    boolean isHoppingEnabled = isHoppingEnabledForRegion(regionDomainTblIndex);
                    Log.d(TAG, "SAVE: isHoppingEnabled = " + isHoppingEnabled);
                    List<Integer> channelIndexListSelected = new ArrayList<>();

                    Log.d(TAG, "SAVE: isHoppingEnabled = " + isHoppingEnabled);
                    Log.d(TAG, "SAVE: selectedChnlFreqs (from UI state) = " + selectedChnlFreqs);
                    
                    // With hopping off, the fixed channels chosen through the dialog are copied,
                    // so later dialog edits do not change the saved list.
                    if (!isHoppingEnabled) {
                        // Channels hopping disabled - save channels selected by user
                        // (already tracked in selectedChnlFreqs by the AlertDialog)
                        channelIndexListSelected = new ArrayList<>(selectedChnlFreqs); // Create a copy
                        Log.d(TAG, "SAVE: Hopping disabled, saving channel selections = " + channelIndexListSelected);
                    } else {
                        Log.d(TAG, "SAVE: Hopping enabled, channel list will be empty");
                    }
                    // If hopping enabled, channelIndexListSelected remains empty
                    
                    rfConfiguration.setChannel_index(channelIndexListSelected);

                    // Save Phy Mode Index
                    int phyModeIndex = Integer.parseInt(phyModeTableSpinner.getSelectedItem().toString());
                    rfConfiguration.setPhy_mode_index(phyModeIndex);
                    Log.d(TAG, "SAVE: PhyMode index = " + phyModeIndex + ", spinner position = " + phyModeTableSpinner.getSelectedItemPosition());

                    // Save Tari
                    int tari = Integer.parseInt(tariSpinner.getSelectedItem().toString());
                    rfConfiguration.setTari(tari);
                    Log.d(TAG, "SAVE: Tari = " + tari + ", spinner position = " + tariSpinner.getSelectedItemPosition());

                    Log.d(TAG, "========== FINAL CONFIGURATION TO SAVE ==========");
                    Log.d(TAG, "MCC: " + rfConfiguration.getMcc());
                    Log.d(TAG, "RegionDomain Index: " + rfConfiguration.getReg_domain_tbl_index());
                    Log.d(TAG, "AntennaID: " + rfConfiguration.getqRSAntennaID());
                    Log.d(TAG, "TxPower: " + rfConfiguration.getTx_power());
                    Log.d(TAG, "HopTable Index: " + rfConfiguration.getHop_table_index());
                    Log.d(TAG, "Channel Indices: " + rfConfiguration.getChannel_index());
                    Log.d(TAG, "PhyMode Index: " + rfConfiguration.getPhy_mode_index());
                    Log.d(TAG, "Tari: " + rfConfiguration.getTari());
                    Log.d(TAG, "================================================");

                    // The configuration is put into Config before the state machine is asked to
                    // apply it.
                    Config.getConfigInstance().setRFConfig(rfConfiguration);
                    Log.d(TAG, "Configuration saved to Config");

                    int ret = QRSAppStatemachine.getSMInstance().QRSSetRfConfig();
                    Log.d(TAG, "QRSSetRfConfig() called: ret: " + ret);
                    // Any result other than REQ_PROCESSED sends the user back at once; when the
                    // request is processed the screen stays open until onConfigRequestSuccess or
                    // onUnsupportedConfigIndication is called.
                    if (ret != QRSAppStatemachine.REQ_PROCESSED) {
                        Intent intentFromSetRFConfigToSetConfig = new Intent(SetRFConfig_Screen.this, SetConfig_Screen.class);
                        startActivity(intentFromSetRFConfigToSetConfig);
                        finish();
                    }
                } catch (Exception e) {
                    // Any exception in the steps above, such as a missing spinner selection or a
                    // label that does not parse as a number, ends the save here with a toast and
                    // nothing is sent.
                    Log.e(TAG, "ERROR in save button: " + e.getMessage());
                    e.printStackTrace();
                    Toast.makeText(SetRFConfig_Screen.this, "An error occurred: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back always opens SetConfig_Screen explicitly and finishes, matching the arrow button.
        Intent intent = new Intent(this, SetConfig_Screen.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
        // Clears the UIHandler's current activity while paused; onPostResume registers this screen
        // again.
        UIHandler.getInstance().setCurrActivity(null);
    }

    @Override
    protected void onPostResume() {
        // All spinners are rebuilt on every resume, so returning to the screen discards unsaved
        // choices unless the cached configuration restores them.
        super.onPostResume();
        Log.d(TAG, "onPostResume");
        UIHandler.getInstance().setCurrActivity(this);
        int readerState = QRSAppStatemachine.getSMInstance().getQrsState();
        Log.d(TAG, "onPostResume readerState = " + readerState);

        // Below STATE_REGISTERED nothing beyond this point is filled, and the spinners stay empty.
        if(readerState < QRSAppStatemachine.STATE_REGISTERED) {
            // Shouldn't  have  allowed  to  navigate  here
            return;
        }

        // Default views
        updateMccView();

        // Without reader capabilities only the country spinner is filled; the region, hop table,
        // power and phy mode spinners stay empty.
        readerCap = Config.getConfigInstance().getReaderCap();

        if(readerCap == null) {
            Log.d(TAG, "onPostResume readerCap not fetched ");
            return;
        }
        regionDomainBasedList = readerCap.getqRSRegulatoryConfig().getqRRegionDomainBasedCapability();
        // The region listener is not attached here, because the listener reads rfConfiguration,
        // which is assigned just below.
        updateRegionDomainTableView(false);
        updateAntennaIdView();

        rfConfiguration = Config.getConfigInstance().getRfConfig();
        // With no cached configuration, the defaults of a new object are used and the region
        // listener is attached directly, so its first automatic callback builds the hop table and
        // its dependent views for the initial region.
        if(null == rfConfiguration) {
            rfConfiguration = new QRSSetReaderConfig();
            Log.d(TAG, "onPostResume rfConfiguration is null, calling constructor");
            // If no config is present, attach listener immediately and do NOT suppress first synthetic selection
            regionDomainSpinner.setOnItemSelectedListener(new RegDomainSpinnerSelection());
        } else {
            Log.d(TAG, "onPostResume rfConfiguration is not null, calling prefill logic: " + rfConfiguration.toString());
            // With a cached configuration, prefill builds the dependent views itself, so the first
            // automatic region callback is skipped to keep it from rebuilding them with default
            // choices.
            prefillRfConfigFromCache();
            // Attach region domain listener with suppression of first synthetic callback
            setListenerSkippingFirst(regionDomainSpinner, new RegDomainSpinnerSelection(), R.id.regDomainTableIndexSpinner);
            // Register phy mode listener for subsequent user interaction after restore completes
            phyModeTableSpinner = findViewById(R.id.phyModeIndexSpinner);
            if (phyModeTableSpinner != null) {
                setListenerSkippingFirst(phyModeTableSpinner, new PhyModeSpinnerSelection(), R.id.phyModeIndexSpinner);
            }
        }
    }

    /**
     * Restores the cached configuration in dependency order: country, region, antenna, hop table
     * and channel state, hop table selection, then power and phy mode, whose spinners exist only
     * after the hop table is built.
     */
    private void prefillRfConfigFromCache() {
         Log.d(TAG, "prefillRfConfigFromCache");
        //MCC
        int countryCode = rfConfiguration.getMcc();
        Log.d(TAG, "rfConfiguration.getMcc(): " + countryCode);
        int mccIndex = Config.getConfigInstance().getCountryIndex(countryCode);
        Log.d(TAG, "Config.getConfigInstance().getCountryIndex(countryCode): " + mccIndex);
        // An unknown cached country code stops the restore here, leaving the region, hop table,
        // power and phy mode spinners unfilled.
        if (mccIndex == -1) {
            return;
        }
        mccSpinner.setSelection(mccIndex);

        //Region Domain Index

        int regionDomianIndex = rfConfiguration.getReg_domain_tbl_index();
        Log.d(TAG, "regionDomianIndex: " + regionDomianIndex);
        // The region position is restored before updateHopTableIndex reads the label at that
        // position.
        regionDomainSpinner.setSelection(regionDomianIndex);

        //Antenna ID
        QRSAntennaID antennaID = rfConfiguration.getqRSAntennaID();
        Log.d(TAG, "antennaID: " + (antennaID != null ? antennaID.toString() : "null"));
        if (antennaID != null) {
            // The cached antenna ID is used as a spinner position, matching how the save handler
            // stores it.
            antennaIDSpinner.setSelection(antennaID.getAntenna_id());
        }

        //Determine if hopping is enabled for this region and cached config matches
        boolean isHoppingEnabledLocal = isHoppingEnabledForRegion(regionDomianIndex);
        Log.d(TAG, "isHoppingEnabledLocal: " + isHoppingEnabledLocal);
        List<Integer> preselected = null;

        // Use cached channel selections only if hopping is NOT enabled AND region matches cached region
        if (!isHoppingEnabledLocal && regionDomianIndex == rfConfiguration.getReg_domain_tbl_index()) {
            preselected = rfConfiguration.getChannel_index();
            Log.d(TAG, "RegionDomain matches cached value, using cached channel selections: " + preselected);
        } else {
            Log.d(TAG, "RegionDomain doesn't match or hopping enabled, will select all frequencies");
        }

        int phyModeIndex = rfConfiguration.getPhy_mode_index();
        int txPower = rfConfiguration.getTx_power();
        int hopTableIndex = rfConfiguration.getHop_table_index();
        //Phy Mode Table
        if (phyModeTableList == null) {
            phyModeTableList = readerCap.getqRSRegulatoryConfig().getqRSPhyModeTable();
        }
        QRSPhyModeTable phyModeTableSelected = null;
        for(QRSPhyModeTable table : phyModeTableList) {
            if(table.getPhy_mode_identifier() == phyModeIndex) {
                phyModeTableSelected = table;
                break;
            }
        }

        // Fills the phy mode detail fields and tari list for the cached identifier; an identifier
        // that is not in the table leaves them unchanged.
        if (phyModeTableSelected != null) {
            updatePhyModeAssociatedValues(phyModeTableSelected, this);
        }

        //Hop Table Index
        updateHopTableIndex(regionDomianIndex, this, preselected);

        // Prefill channel selection state only if hopping is NOT enabled
        if (!isHoppingEnabledLocal) {
            // Cached channel positions are copied as they are; without a cache, every frequency of
            // the capability behind the selected row is selected, e.g. 3 unique frequencies give
            // [0,1,2].
            if (preselected != null) {
                // Update state
                selectedChnlFreqs.clear();
                selectedChnlFreqs.addAll(preselected);
                Log.d(TAG, "Prefilled selectedChnlFreqs from cache: " + selectedChnlFreqs);
            } else {
                // No cached channel frequencies: select all frequencies of the current table
                hopTableSpinner = findViewById(R.id.hopTableIndexSpinner);
                int currentHopTablePos = hopTableSpinner.getSelectedItemPosition();
                // Guards the lookup because the position can be -1 or beyond the map when the
                // adapter is empty or has just been replaced.
                if (currentHopTablePos >= 0 && currentHopTablePos < capabilityIndexMap.size()) {
                    int matchingCapIndex = capabilityIndexMap.get(currentHopTablePos);
                    List<List<Integer>> supported_freq_table =
                            matchingCapabilities.get(matchingCapIndex).getSupported_freq_table();
                    Set<Integer> uniqueFreqs = flattenFrequencies(supported_freq_table);
                    populateAllFrequencyIndices(uniqueFreqs.size());
                    Log.d(TAG, "Populated selectedChnlFreqs with all frequencies (no preselected): " + selectedChnlFreqs);
                }
            }
        }

        //Hop Table Spinner
        hopTableSpinner = findViewById(R.id.hopTableIndexSpinner);
        Log.d(TAG, "prefill: hopTableSpinner index " + hopTableIndex);
        // A cached hop table index outside the new row count falls back to the first row; for
        // example, index 3 with only 2 rows becomes 0.
        if (hopTableIndex < 0 || hopTableIndex >= hopTableSpinner.getCount()) {
            hopTableIndex = 0;
        }
        // The hop table listener attached by updateHopTableIndex reacts to this selection,
        // rebuilding the dependent views and then restoring power and phy mode once more in a
        // posted step.
        hopTableSpinner.setSelection(hopTableIndex);
        Log.d(TAG, "Set hopTable spinner to index: " + hopTableIndex);

        Log.d(TAG, "=== PREFILL: Restoring spinner selections ===");

        // Restore txPower
        restoreTxPowerSelection(txPower);

        // Restore phyMode and its dependent values
        restorePhyModeSelection(phyModeIndex, this);

        Log.d(TAG, "=== END PREFILL ===");
    }

    /**
     * Rebuilds the power list, channel dialog and phy mode spinner for one hop table row, using
     * the capability that owns that row.
     */
    private void applyHopTableDependentUi(int hopTablePos, Context context, List<Integer> preselectedChnlFreqs) {
        Log.d(TAG, "applyHopTableDependentUi");
        if (capabilityIndexMap == null || capabilityIndexMap.isEmpty()) {
            return;
        }
        // An out-of-range row falls back to row 0, as long as the map is not empty.
        if (hopTablePos < 0 || hopTablePos >= capabilityIndexMap.size()) {
            hopTablePos = 0;
        }
        int matchingCapIndex = capabilityIndexMap.get(hopTablePos);
        updateTxPowerForHopTable(matchingCapabilities.get(matchingCapIndex), context);
        List<List<Integer>> supported_freq_table = matchingCapabilities.get(matchingCapIndex).getSupported_freq_table();
        Log.d(TAG, "hopTablePos: " + hopTablePos);
        // The cached channels are offered only when the row equals the cached hop table index; any
        // other row starts with all channels checked. The hopping flag is passed as the reset
        // argument, so with hopping on no channel list is built.
        if (hopTablePos == rfConfiguration.getHop_table_index()) {
            updateFixedFrequencyIndex(supported_freq_table, context, isHoppingEnabled, preselectedChnlFreqs);
        } else {
            updateFixedFrequencyIndex(supported_freq_table, context, isHoppingEnabled, null);
        }
        int phyModeTableMask = matchingCapabilities.get(matchingCapIndex).getSupported_phy_mode_tbl_msk();
        updatePhyModeTableView(phyModeTableMask, context);
    }

    /**
     * Wraps a listener so that its first onItemSelected call is dropped. A TRUE flag is stored in
     * the view tag under the spinner's resource id, as setTag(int, Object) requires; the first
     * callback turns it FALSE, and later callbacks pass through. onNothingSelected is always
     * forwarded.
     */
    private void setListenerSkippingFirst(Spinner spinner, AdapterView.OnItemSelectedListener realListener, int tagKeyForThisSpinner) {
        spinner.setTag(tagKeyForThisSpinner, Boolean.TRUE);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Object skip = parent.getTag(tagKeyForThisSpinner);
                if (Boolean.TRUE.equals(skip)) {
                    parent.setTag(tagKeyForThisSpinner, Boolean.FALSE);
                    Log.d(TAG, "First synthetic onItemSelected suppressed for spinner id=" + tagKeyForThisSpinner);
                    return;
                }
                realListener.onItemSelected(parent, view, position, id);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                realListener.onNothingSelected(parent);
            }
        });
    }

    private void updateAntennaIdView() {
        antennaIDSpinner = findViewById(R.id.antennaIDSpinner);
        // Two fixed entries whose positions 0 and 1 are the antenna IDs; the save handler and the
        // restore both rely on that order.
        String[] antennaID_array = new String[]{UtilityMethods.AntennasIdToString(0), UtilityMethods.AntennasIdToString(1)};
        ArrayAdapter antennaIDArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, antennaID_array);
        antennaIDSpinner.setAdapter(antennaIDArrayAdapter);

    }
    private void updateMccView() {
        mccSpinner = findViewById(R.id.mccSpinner);

        // Positions follow the order of the Config country list, which the restore relies on
        // through getCountryIndex.
        ArrayAdapter mccArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, Config.getConfigInstance().getCountryList());
        mccSpinner.setAdapter(mccArrayAdapter);
    }
    private void updatePhyModeTableView(int phyModeTableMask, Context context) {

        // Bit i of the mask offers the i-th entry of the phy mode table. For example, mask 0b101
        // offers the identifiers of entries 0 and 2.
        phyModeTableList = readerCap.getqRSRegulatoryConfig().getqRSPhyModeTable();
        phyModeTableSpinner = findViewById(R.id.phyModeIndexSpinner);
        List<Integer> phyModeIdentifierList = new ArrayList<>();
        for (int i = 0; i < phyModeTableList.size(); i++) {
            if ((phyModeTableMask & (1 << (i))) != 0) {
                phyModeIdentifierList.add(phyModeTableList.get(i).getPhy_mode_identifier());
            }
        }
        Log.d(TAG, "updatePhyModeTableView: phyModeTableList: " + phyModeTableList);
        Log.d(TAG, "updatePhyModeTableView: phyModeIdentifierList: " + phyModeIdentifierList);
        // Items stay Integer identifiers, so the listener and findPhyModeIndexInAdapter can cast
        // them back to int.
        ArrayAdapter phyModeTableAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, phyModeIdentifierList.toArray());
        phyModeTableSpinner.setAdapter(phyModeTableAdapter);
        // Attaches the plain listener each time, replacing any earlier one, including a skip-first
        // wrapper.
        phyModeTableSpinner.setOnItemSelectedListener(new PhyModeSpinnerSelection());

    }
    private void updateRegionDomainTableView(boolean attachListener) {
        Log.d(TAG, "updateRegionDomainTableView");
        // The LinkedHashSet keeps the first-seen order and drops repeated labels, so capabilities
        // sharing a domain, or codes that all map to UNSPECIFIED, appear as one entry.
        Set<String> regionDomaindSet = new LinkedHashSet<>();
        for(int i = 0; i < regionDomainBasedList.size(); i++) {
            regionDomaindSet.add(RegionDomainToString(regionDomainBasedList.get(i).getqRSRegionDomain()));
        }
        List<String> regionDomainList = new ArrayList<>();
        int i = 0;
        for(String regionDomain : regionDomaindSet) {
            // Each label gets a position prefix such as "0:FCC_15_247", which StringToRegionDomain
            // strips again. The spinner position therefore indexes this de-duplicated list, not
            // regionDomainBasedList.
            regionDomain = i + ":" + regionDomain;
            regionDomainList.add(regionDomain);
            i++;
        }
        regionDomainSpinner = findViewById(R.id.regDomainTableIndexSpinner);
        ArrayAdapter regionDomainArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, regionDomainList.toArray());
        regionDomainSpinner.setAdapter(regionDomainArrayAdapter);

        if(attachListener) {
            regionDomainSpinner.setOnItemSelectedListener(new RegDomainSpinnerSelection());
        }
    }

    /**
     * Handles a region change by rebuilding the hop table and everything that depends on it; it
     * reads rfConfiguration, so it is attached only after that field is set.
     */
    private class RegDomainSpinnerSelection implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {

            Log.d(TAG, "regDomainSpinnerSelection: pos = " + pos);

            // Determine if hopping is enabled for this region
            boolean isHoppingEnabledLocal = isHoppingEnabledForRegion(pos);
            Log.d(TAG, "isHoppingEnabledLocal: " + isHoppingEnabledLocal);

            List<Integer> preselected = null;

            // Use cached channel selections only if hopping is NOT enabled AND region matches cached region
            if (!isHoppingEnabledLocal && pos == rfConfiguration.getReg_domain_tbl_index()) {
                preselected = rfConfiguration.getChannel_index();
                Log.d(TAG, "RegionDomain matches cached value (pos=" + pos + "), using cached channel selections");
            } else {
                Log.d(TAG, "RegionDomain doesn't match (pos=" + pos + " vs cached=" + rfConfiguration.getReg_domain_tbl_index() + ") or hopping enabled, will select all frequencies");
            }

            updateHopTableIndex(pos, adapterView.getContext(), preselected);
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
            Log.d(TAG , "onNothingSelected");
        }
    }

    private class PhyModeSpinnerSelection implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {

            Log.d(TAG, "phyModeSpinnerSelection: pos = " + pos);

            QRSPhyModeTable phyModeTableSelected = null;
            // Items are Integer identifiers placed there by updatePhyModeTableView, so the cast
            // unboxes the identifier.
            int selectedPhyModeIdentifier = (int) adapterView.getItemAtPosition(pos);

            for (QRSPhyModeTable table : phyModeTableList) {
                if (table.getPhy_mode_identifier() == selectedPhyModeIdentifier) {
                    phyModeTableSelected = table;
                    break;
                }
            }

            // Fills the detail fields and rebuilds the tari spinner for the chosen identifier;
            // nothing changes if the identifier is not found.
            if (phyModeTableSelected != null) {
                updatePhyModeAssociatedValues(phyModeTableSelected, adapterView.getContext());
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    }
    /**
     * Finds every capability with the selected region's domain code, lists all of their frequency
     * rows in the hop table spinner, and fills the dependent views for the current row. Callers
     * pass the cached channels or null.
     */
    private void updateHopTableIndex(int pos, Context context, List<Integer> preselectedChnlFreqs) {
        Log.d(TAG, "updateHopTableIndex");
        // Resolves the code through the label, which drops the position prefix, so the position in
        // the de-duplicated list maps back to a domain code.
        int selectedDomainCode = StringToRegionDomain(regionDomainSpinner.getItemAtPosition(pos).toString());
        Log.d(TAG, "selectedDomainCode: " + selectedDomainCode);

        // Both the capability list and capabilityIndexMap are rebuilt, so positions from a
        // previous region are no longer valid.
        matchingCapabilities.clear();

        Log.d(TAG, "regionDomainBasedList size: " + regionDomainBasedList.size());
        for (QRSRegionDomainBasedCapability regionDomain : regionDomainBasedList) {
            Log.d(TAG, regionDomain.toString());
        }

        for (int i = 0; i < regionDomainBasedList.size(); i++) {
            QRSRegionDomainBasedCapability capability = regionDomainBasedList.get(i);
            // Compared through its label, as a code this screen does not know is listed as
            // UNSPECIFIED. The last matching capability wins.
            if (StringToRegionDomain(RegionDomainToString(capability.getqRSRegionDomain())) == selectedDomainCode) {
                isHoppingEnabled = capability.isHopping_enabled();
                matchingCapabilities.add(capability);
            }
        }

        Log.d(TAG, "matchingCapabilities: " + matchingCapabilities);
        Log.d(TAG, "matchingCapabilities size: " + matchingCapabilities.size());

        String hoppingEnabled = isHoppingEnabled ? "TRUE" : "FALSE";
        Log.d(TAG, "hoppingEnabled: " + hoppingEnabled);

        hopTextView = findViewById(R.id.hopValTextView);
        hopTextView.setText(hoppingEnabled);
        hopTableIndexTextView = findViewById(R.id.hopTableIndexTextView);
        hopTableSpinner = findViewById(R.id.hopTableIndexSpinner);

        if (!isHoppingEnabled) {
            hopTableIndexTextView.setText("FreQ Table:");
        } else {
            hopTableIndexTextView.setText("Hop Table Index:");
        }

        // Each row of each matching capability becomes one spinner item, and capabilityIndexMap
        // records its owner. Capabilities with 2 and 1 rows give items 0 to 2 and map [0,0,1].
        List<List<String>> freq_list = new ArrayList<>();
        capabilityIndexMap.clear();
        for (int i = 0; i < matchingCapabilities.size(); i++) {
            QRSRegionDomainBasedCapability capability = matchingCapabilities.get(i);
            List<List<Integer>> freqTable = capability.getSupported_freq_table();
            for (List<Integer> freqRow : freqTable) {
                List<String> freqStrings = new ArrayList<>();
                for (int freq : freqRow) {
                    freqStrings.add(String.valueOf(freq));
                }
                freq_list.add(freqStrings);
                capabilityIndexMap.add(i);
            }
        }
        Log.d(TAG, "capabilityIndexMap: " + capabilityIndexMap.toString());
        Log.d(TAG, "freq_list: " + freq_list.toString());

        List<String> spinnerItems = new ArrayList<>();
        for (int i = 0; i < freq_list.size(); i++) {
            // Labels take the form "1: 10,11", the position followed by that row's frequencies.
            String label = i + ": " + String.join(",", freq_list.get(i));
            spinnerItems.add(label);
        }

        ArrayAdapter<String> freqTblArrayAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, spinnerItems);
        hopTableSpinner.setAdapter(freqTblArrayAdapter);

        // The listener keeps the preselected channels given to this call for as long as this
        // adapter is in use.
        hopTableSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "hopTableSpinner onItemSelected: position=" + position);
                handleHopTableSelection(position, context, preselectedChnlFreqs);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        // Initialize with current selection
        int hopTablePos = hopTableSpinner.getSelectedItemPosition();
        Log.d(TAG, "hopTablePos: " + hopTablePos);
        // Maps the spinner row to its owning capability; the power limit, frequency table and phy
        // mode mask below all come from that capability.
        int matchingCapIndex = capabilityIndexMap.get(hopTablePos);
        Log.d(TAG, "matchingCapIndex: " + matchingCapIndex);
        updateTxPowerForHopTable(matchingCapabilities.get(matchingCapIndex), context);
        List<List<Integer>> supported_freq_table = matchingCapabilities.get(matchingCapIndex).getSupported_freq_table();
        // Same rule as applyHopTableDependentUi: the cached channels apply only on the cached hop
        // table row.
        if (hopTablePos == rfConfiguration.getHop_table_index()) {
            updateFixedFrequencyIndex(supported_freq_table, context, isHoppingEnabled, preselectedChnlFreqs);
        } else {
            updateFixedFrequencyIndex(supported_freq_table, context, isHoppingEnabled, null);
        }
        int phyModeTableMask = matchingCapabilities.get(matchingCapIndex).getSupported_phy_mode_tbl_msk();
        updatePhyModeTableView(phyModeTableMask, context);
    }

    /**
     * Limits the power spinner to table values not above the capability's maximum allowed power.
     */
    private void updateTxPowerForHopTable(QRSRegionDomainBasedCapability capability, Context context) {
        Log.d(TAG, "updateTxPowerForHopTable");
        int maxAllowedTxPower = capability.getMax_allowed_tx_power();
        List<Integer> txPowerTable = readerCap.getqRSRegulatoryConfig().getTx_power_table();
        // Sorting first makes the loop below stop at the first value above the limit, so every
        // earlier value is within it.
        txPowerTable.sort(java.util.Comparator.naturalOrder());


        int i;
        // Example: table [10,20,30] with maximum 25 stops at i = 2, leaving [10,20].
        for (i = 0; i < txPowerTable.size(); i++) {
            if (maxAllowedTxPower < txPowerTable.get(i)){
                break;
            }
        }

        // If even the smallest power exceeds the maximum, the spinner keeps its previous adapter
        // and allowedPowerValues keeps its previous contents.
        if (i == 0) {
            Log.d(TAG, "Min Tx Power exceeds max allowed for this Region Domain");
            return;
        }

        // subList returns a view of the sorted table, not a separate copy.
        allowedPowerValues = txPowerTable.subList(0, i);
        txPowerSpinner = findViewById(R.id.txPowerTableSpinner);
        ArrayAdapter<Integer> txPowerArrayAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, allowedPowerValues);
        txPowerSpinner.setAdapter(txPowerArrayAdapter);
    }

    /**
     * Builds the multi-choice channel dialog for one capability's frequencies. With hopping on
     * (isReset true), it clears the selection, shows NOT APPLICABLE and removes the click action.
     */
    private void updateFixedFrequencyIndex(List<List<Integer>> supported_freq_table, Context context, boolean isReset, List<Integer> preselectedChnlFreqs) {
        Log.d(TAG, "updateFixedFrequencyIndex");
        Log.d(TAG, "preselectedChnlFreqs: " + preselectedChnlFreqs);
        channelIndexDropdown = findViewById(R.id.channelIndexDropdown);

        if (isReset) {
            selectedChnlFreqs.clear();
            channelIndexDropdown.setText("NOT APPLICABLE");
            channelIndexDropdown.setOnClickListener(null);
            return;
        }
        channelIndexDropdown.setEnabled(true);
        // Dialog entries follow the flattened first-seen order, so a checked entry's position
        // matches the values kept in selectedChnlFreqs.
        Set<Integer> uniqueFreqs = flattenFrequencies(supported_freq_table);
        Log.d(TAG, "uniqueFreqs: " + uniqueFreqs);

        List<Integer> allFrequencies = new ArrayList<>(uniqueFreqs);
        Log.d(TAG, "allFrequencies: " + allFrequencies);

        List<Integer> storedChlIdx = null;
        if (preselectedChnlFreqs != null) {
            // The cached list is copied before sorting so the caller's list stays unchanged; its
            // values are channel positions, not frequencies.
            storedChlIdx = new ArrayList<>(preselectedChnlFreqs);
            storedChlIdx.sort(java.util.Comparator.naturalOrder());
        }
        Log.d(TAG, "storedChlIdx: " + storedChlIdx);
        // Add 1 for the "Select All" option
        String[] freqLabels = new String[allFrequencies.size() + 1];
        boolean[] checkedItemsWithSelectAll = new boolean[allFrequencies.size() + 1];

        // Add "Select All" option
        freqLabels[0] = "Select All";

        boolean allChecked = true;

        for (int i = 0; i < allFrequencies.size(); i++) {
            Log.d(TAG, "i: " + i);
            int freq = allFrequencies.get(i);
            Log.d(TAG, "freq: " + freq);

            freqLabels[i + 1] = String.valueOf(freq);

            // With no cached list every channel starts checked; otherwise position i is checked
            // only if it was cached. For example, cache [0,2] over 3 frequencies checks entries 1
            // and 3 and leaves Select All unchecked.
            boolean isChecked = (storedChlIdx == null || storedChlIdx.contains(i));
            Log.d(TAG, "isChecked: " + isChecked);

            checkedItemsWithSelectAll[i + 1] = isChecked;

            if (!isChecked) {
                allChecked = false;
            }
        }

        // Set "Select All" checkbox state
        checkedItemsWithSelectAll[0] = allChecked;
        Log.d(TAG, "checkedItemsWithSelectAll: " + checkedItemsWithSelectAll.toString());
        channelIndexDropdown.setText("Select Frequencies");

        // The label and checked arrays are captured by the click handler and changed in place by
        // the dialog, so reopening shows the last toggles even when the dialog was closed without
        // OK, while selectedChnlFreqs changes only on OK.
        channelIndexDropdown.setOnClickListener(v -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Select Frequencies");
            builder.setMultiChoiceItems(freqLabels, checkedItemsWithSelectAll,
                    (dialog, which, isChecked) -> {
                        Log.d(TAG, "checkedItemsWithSelectAll: " + checkedItemsWithSelectAll.toString());
                        // Select All sets every frequency entry to its new state and updates the
                        // visible list to match.
                        if (which == 0) {
                            // "Select All" was clicked/unclicked
                            for (int i = 1; i < checkedItemsWithSelectAll.length; i++) {
                                checkedItemsWithSelectAll[i] = isChecked;
                                ((AlertDialog)dialog).getListView().setItemChecked(i, isChecked);
                            }
                        } else {
                            // Regular frequency item was clicked/unclicked
                            checkedItemsWithSelectAll[which] = isChecked;

                            // Check if all individual items are selected
                            boolean allNowChecked = true;
                            for (int i = 1; i < checkedItemsWithSelectAll.length; i++) {
                                if (!checkedItemsWithSelectAll[i]) {
                                    allNowChecked = false;
                                    break;
                                }
                            }

                            // Update "Select All" checkbox state
                            checkedItemsWithSelectAll[0] = allNowChecked;
                            ((AlertDialog)dialog).getListView().setItemChecked(0, allNowChecked);
                        }
                    });

            // OK rebuilds the selection from the checked flags, turning entry i back into channel
            // position i - 1. For example, checked entries 1 and 3 save [0,2].
            builder.setPositiveButton("OK", (dialog, which) -> {
                selectedChnlFreqs.clear();
                // Start from index 1 to skip "Select All"
                for (int i = 1; i < checkedItemsWithSelectAll.length; i++) {
                    if (checkedItemsWithSelectAll[i]) {
                        // Subtract 1 to account for "Select All" offset
                        selectedChnlFreqs.add(i - 1);
                    }
                }
                channelIndexDropdown.setText("Select Frequencies");
            });

            builder.show();
        });
    }

    /**
     * Turns a spinner position into a domain code through its label, as updateHopTableIndex does.
     * It returns false when no capability has that code.
     */
    private boolean isHoppingEnabledForRegion(int regionDomainIndex) {
        int domainCode = StringToRegionDomain(regionDomainSpinner.getItemAtPosition(regionDomainIndex).toString());
        // Reads the capabilities from Config rather than from regionDomainBasedList and returns
        // the flag of the first capability with the matching code.
        for (QRSRegionDomainBasedCapability regDomain : Config.getConfigInstance().getReaderCap()
                .getqRSRegulatoryConfig().getqRRegionDomainBasedCapability()) {
            if (StringToRegionDomain(RegionDomainToString(regDomain.getqRSRegionDomain())) == domainCode) {
                return regDomain.isHopping_enabled();
            }
        }
        return false;
    }

    /**
     * Merges all rows into one set that keeps first-seen order and drops repeats. For example,
     * [[5,6],[6,7]] gives [5,6,7], whose positions are the channel positions used elsewhere.
     */
    private Set<Integer> flattenFrequencies(List<List<Integer>> supported_freq_table) {
        Set<Integer> uniqueFreqs = new LinkedHashSet<>();
        for (List<Integer> group : supported_freq_table) {
            uniqueFreqs.addAll(group);
        }
        return uniqueFreqs;
    }

    /**
     * Selects every channel position from 0 to frequencyCount - 1; a count of 0 leaves the
     * selection empty.
     */
    private void populateAllFrequencyIndices(int frequencyCount) {
        selectedChnlFreqs.clear();
        for (int i = 0; i < frequencyCount; i++) {
            selectedChnlFreqs.add(i);
        }
    }

    /**
     * Copies the chosen phy mode's properties into the detail fields and rebuilds the tari spinner
     * from its tari list.
     */
    private void updatePhyModeAssociatedValues(QRSPhyModeTable phyModeTableSelected, Context context) {
        Log.d(TAG, "updatePhyModeAssociatedValues");
        DRView = findViewById(R.id.qRSDRValueTextView);
        Log.d(TAG, "updatePhyModeAssociatedValues: DR: " + phyModeTableSelected.getqRSDR());
        DRView.setText(UtilityMethods.DRToString(phyModeTableSelected.getqRSDR()));
        BackscatterDataRateBpsView = findViewById(R.id.backScatterDataRateBpsValueTextView);
        Log.d(TAG, "updatePhyModeAssociatedValues: BackscatterDataRateBps: " + phyModeTableSelected.getbackscatter_data_rate_bps());
        BackscatterDataRateBpsView.setText(Integer.toString(phyModeTableSelected.getbackscatter_data_rate_bps()));
        MValView = findViewById(R.id.qRSMValueTextView);
        Log.d(TAG, "updatePhyModeAssociatedValues: M Value: " + phyModeTableSelected.getqRSM());
        MValView.setText(UtilityMethods.MToString(phyModeTableSelected.getqRSM()));
        PieValView = findViewById(R.id.pieValueTextView);
        Log.d(TAG, "updatePhyModeAssociatedValues: Pie: " + phyModeTableSelected.getPie());
        PieValView.setText(Integer.toString(phyModeTableSelected.getPie()));
        FLMView = findViewById(R.id.forwardLinkModulationValueTextView);
        Log.d(TAG, "updatePhyModeAssociatedValues: ForwardLinkModulation: " + phyModeTableSelected.getForward_link_modulation());
        FLMView.setText(UtilityMethods.FLMToString(phyModeTableSelected.getForward_link_modulation()));
        SMLView = findViewById(R.id.multiReaderCapabilityValueTextView);
        Log.d(TAG, "updatePhyModeAssociatedValues: SpectralMaskIndicator: " + phyModeTableSelected.getMulti_reader_capability());
        SMLView.setText(UtilityMethods.MRCToString(phyModeTableSelected.getMulti_reader_capability()));
        CertView = findViewById(R.id.certifiedValueTextView);
        Log.d(TAG, "updatePhyModeAssociatedValues: Certified: " + phyModeTableSelected.isCertified());
        CertView.setText(Boolean.toString(phyModeTableSelected.isCertified()));

        List<Integer> tariList = phyModeTableSelected.getTari();
        tariSpinner = findViewById(R.id.tariSpinner);

        Log.d(TAG, "updatePhyModeAssociatedValues: tari: " + tariList);
        // The tari items are the Integer values that the save handler parses back from the spinner
        // label.
        ArrayAdapter tariArrayAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, tariList.toArray());
        tariSpinner.setAdapter(tariArrayAdapter);
    }

    /**
     * Runs for each hop table selection. The cached channels are reused only when this row, the
     * current region and the preselected list all match the cached configuration; otherwise all
     * channels are selected.
     */
    private void handleHopTableSelection(int position, Context context, List<Integer> preselectedChnlFreqs) {
        int currentRegionDomainIndex = regionDomainSpinner.getSelectedItemPosition();
        int cachedRegionDomainIndex = rfConfiguration.getReg_domain_tbl_index();
        int cachedHopTableIndex = rfConfiguration.getHop_table_index();
        
        List<Integer> preselectedForThisHopTable = null;

        if (position == cachedHopTableIndex && currentRegionDomainIndex == cachedRegionDomainIndex && preselectedChnlFreqs != null) {
            preselectedForThisHopTable = preselectedChnlFreqs;
            Log.d(TAG, "hopTableSpinner: position=" + position + ", regionDomain matches (current=" + currentRegionDomainIndex + ", cached=" + cachedRegionDomainIndex + "), using cached channel selections");
        } else {
            Log.d(TAG, "hopTableSpinner: position=" + position + ", regionDomain or hopTable doesn't match (currentRegDomain=" + currentRegionDomainIndex + ", cachedRegDomain=" + cachedRegionDomainIndex + ", currentHopTable=" + position + ", cachedHopTable=" + cachedHopTableIndex + "), using default (all) channel selections");
        }

        // The views are rebuilt before the selection state is synced, so the dialog and
        // selectedChnlFreqs agree on the row.
        applyHopTableDependentUi(position, context, preselectedForThisHopTable);
        syncSelectedChannelFrequencies(position, preselectedForThisHopTable);

        // After the UI has settled for this hop selection, defer restoring cached
        // txPower and phyMode
        hopTableSpinner.post(() -> restoreCachedSpinnerValues(context));
    }

    private void syncSelectedChannelFrequencies(int position, List<Integer> preselectedForThisHopTable) {
        // Changes the selection only with hopping off and a valid row; with hopping on,
        // updateFixedFrequencyIndex has already cleared it.
        if (!isHoppingEnabled && position >= 0 && position < capabilityIndexMap.size()) {
            int matchingCapIndex = capabilityIndexMap.get(position);
            List<List<Integer>> supported_freq_table = matchingCapabilities.get(matchingCapIndex).getSupported_freq_table();
            Set<Integer> uniqueFreqs = flattenFrequencies(supported_freq_table);
            // Always clear first to avoid stale indices from previous hop tables
            selectedChnlFreqs.clear();
            if (preselectedForThisHopTable != null) {
                selectedChnlFreqs.addAll(preselectedForThisHopTable);
                Log.d(TAG, "selectedChnlFreqs set to cached values: " + selectedChnlFreqs);
            } else {
                populateAllFrequencyIndices(uniqueFreqs.size());
                Log.d(TAG, "selectedChnlFreqs set to all frequencies: " + selectedChnlFreqs);
            }
        }
    }

    // Restores the cached txPower and phyMode selections on the current adapters.
    private void restoreCachedSpinnerValues(Context context) {
        // Reads the cached values at the time the posted step runs, not when it was posted.
        int cachedTxPower = rfConfiguration.getTx_power();
        int cachedPhyModeIndex = rfConfiguration.getPhy_mode_index();

        Log.d(TAG, "Restoring cached values: txPower=" + cachedTxPower + ", phyModeIndex=" + cachedPhyModeIndex);

        restoreTxPowerSelection(cachedTxPower);
        restorePhyModeSelection(cachedPhyModeIndex, context);
    }

    private void restoreTxPowerSelection(int cachedTxPower) {
        txPowerSpinner = findViewById(R.id.txPowerTableSpinner);
        // The position in allowedPowerValues is the spinner position, since the adapter was built
        // from that list; -1 means the cached power is not allowed for this row and the selection
        // is left as it is.
        int txPowerIndex = allowedPowerValues.indexOf(cachedTxPower);

        Log.d(TAG, "Restoring txPower: value=" + cachedTxPower +
                ", index=" + txPowerIndex +
                ", adapter count=" + txPowerSpinner.getCount());

        if (txPowerIndex >= 0 && txPowerIndex < txPowerSpinner.getCount()) {
            txPowerSpinner.setSelection(txPowerIndex);
            Log.d(TAG, "Restored txPower to index " + txPowerIndex);
        } else {
            Log.d(TAG, "Could not restore txPower - not found in adapter");
        }
    }

    private void restorePhyModeSelection(int cachedPhyModeIndex, Context context) {
        phyModeTableSpinner = findViewById(R.id.phyModeIndexSpinner);
        // The cached value is a phy mode identifier, so it is looked up among the spinner items
        // rather than used as a position.
        int phyModeSpinnerIndex = findPhyModeIndexInAdapter(cachedPhyModeIndex);

        Log.d(TAG, "Restoring phyMode: identifier=" + cachedPhyModeIndex +
                ", index=" + phyModeSpinnerIndex +
                ", adapter count=" + phyModeTableSpinner.getCount());

        if (phyModeSpinnerIndex >= 0 && phyModeSpinnerIndex < phyModeTableSpinner.getCount()) {
            phyModeTableSpinner.setSelection(phyModeSpinnerIndex);
            Log.d(TAG, "Restored phyMode to index " + phyModeSpinnerIndex);

            // After setting phyMode selection, update dependent values and restore tari
            updatePhyModeDependentValues(cachedPhyModeIndex, context);
        } else {
            Log.d(TAG, "Could not restore phyMode - not found in adapter");
        }
    }

    /**
     * Linear search over the spinner's Integer items; returns -1 when the identifier is not
     * offered for the current row.
     */
    private int findPhyModeIndexInAdapter(int phyModeIdentifier) {
        for (int i = 0; i < phyModeTableSpinner.getCount(); i++) {
            int identifierAtPosition = (int) phyModeTableSpinner.getItemAtPosition(i);
            if (identifierAtPosition == phyModeIdentifier) {
                return i;
            }
        }
        return -1;
    }

    private void updatePhyModeDependentValues(int phyModeIdentifier, Context context) {
        QRSPhyModeTable phyModeTable = findPhyModeTable(phyModeIdentifier);
        if (phyModeTable != null) {
            // Update UI with phy mode associated values, including the tari spinner
            updatePhyModeAssociatedValues(phyModeTable, context);
            Log.d(TAG, "Updated phyMode associated values for identifier " + phyModeIdentifier);

            // Now restore tari to the cached value
            restoreTariSelection(phyModeTable);
        }
    }

    /**
     * Returns null when no table entry has the identifier, and callers then skip the update.
     */
    private QRSPhyModeTable findPhyModeTable(int phyModeIdentifier) {
        for(QRSPhyModeTable table : phyModeTableList) {
            if(table.getPhy_mode_identifier() == phyModeIdentifier) {
                return table;
            }
        }
        return null;
    }

    /**
     * Puts the tari spinner on the cached tari value, or on its first entry when that value is not
     * offered by the phy mode.
     */
    private void restoreTariSelection(QRSPhyModeTable phyModeTable) {
        int cachedTari = rfConfiguration.getTari();
        List<Integer> tariList = phyModeTable.getTari();
        tariSpinner = findViewById(R.id.tariSpinner);

        // The position in the phy mode's tari list equals the spinner position, because
        // updatePhyModeAssociatedValues has just built the adapter from that same list.
        int tariIndex = tariList.indexOf(cachedTari);
        Log.d(TAG, "Restoring Tari: value=" + cachedTari + ", index=" + tariIndex + ", available values=" + tariList);

        if (tariIndex >= 0 && tariIndex < tariSpinner.getCount()) {
            // Posted so the selection is applied after the freshly set adapter has been processed.
            tariSpinner.post(() -> {
                tariSpinner.setSelection(tariIndex);
                Log.d(TAG, "Restored Tari to index " + tariIndex);
            });
        } else if (tariSpinner.getCount() > 0) {
            tariSpinner.post(() -> {
                tariSpinner.setSelection(0);
                Log.d(TAG, "Cached Tari not found, set to index 0");
            });
        }
    }

    private String RegionDomainToString(int regDomain) {
        // Maps region domain codes 0 to 4 to labels; any other code becomes UNSPECIFIED, so
        // several unknown codes share one label.
        switch (regDomain) {
            case 0:
                return "UNSPECIFIED";
            case 1:
                return "FCC_15_247";
            case 2:
                return "CANADA_ISED_RSS_247";
            case 3:
                return "ETSI_302_208";
            case 4:
                return "CHINA_920_925";
            default:
                return "UNSPECIFIED";
        }
    }

    private int StringToRegionDomain(String region) {
        // Drops a position prefix first, so "2:ETSI_302_208" becomes "ETSI_302_208" and maps to 3.
        if (region.contains(":")) {
            region = region.substring(region.indexOf(":") + 1).trim();
        }

        // Reverses RegionDomainToString for the five known labels; any other text maps to 0.
        switch (region) {
            case "UNSPECIFIED":
                return 0;
            case "FCC_15_247":
                return 1;
            case "ETSI_302_208":
                return 3;
            case "CHINA_920_925":
                return 4;
            case "CANADA_ISED_RSS_247":
                return 2;
            default:
                return 0;
        }
    }

    public void onUnsupportedConfigIndication() {
        // Only shows a toast; the user stays on this screen with the current choices.
        CharSequence toastMsg = "UNSUPPORTED CONFIG";
        Toast toast = Toast.makeText(getApplicationContext(), toastMsg, Toast.LENGTH_SHORT);
        toast.show();
    }

    public void onConfigRequestSuccess() {

        // A successful request returns to SetConfig_Screen and closes this screen, the same way
        // the buttons do.
        Intent intentFromSetRFConfigToSetConfig = new Intent(SetRFConfig_Screen.this, SetConfig_Screen.class);
        startActivity(intentFromSetRFConfigToSetConfig);
        finish();
    }
}
