/*
 * Enumerates reader test setups as cartesian products of candidate parameter values and keeps the
 * combinations that are accepted. Each Combo subclass puts one candidate list per parameter into
 * comboLists and hands it, with a null-filled slot list, to allCombo. Its validCombo then reads
 * one picked value per candidate list, in list order, and builds a QRS object from them. Some
 * classes check validity before adding that object to their result list. TestingCombinations
 * crosses the valid RF configurations with a fixed pre-filter list, singulation control, trigger
 * and report setting, and stores each result both as a TestConfig and as a JSON entry that
 * writeToJSONFile saves. Loading and constructing the class read the Config and QRSAutoTestSM
 * singletons, so both must be ready first.
 */
package com.DRASANO.Combinations;

import android.content.Context;
import android.util.Log;

import com.DRASANO.Configs.Config;
import com.DRASANO.Configs.ConfigCache;
import com.DRASANO.statemachine.QRSAutoTestSM;
import com.qti.qrs.QRSAntennaID;
import com.qti.qrs.QRSGroup;
import com.qti.qrs.QRSMemoryBank;
import com.qti.qrs.QRSPhyModeTable;
import com.qti.qrs.QRSPostFilter;
import com.qti.qrs.QRSPostProcessing;
import com.qti.qrs.QRSPreFilterParam;
import com.qti.qrs.QRSRegionDomainBasedCapability;
import com.qti.qrs.QRSReportParams;
import com.qti.qrs.QRSSetReaderConfig;
import com.qti.qrs.QRSSingulationControl;
import com.qti.qrs.QRSStartStopTriggers;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.json.JSONException;
import org.json.JSONObject;

public class TestingCombinations extends Combo {

    public static final String TAG = "TestingCombinations";
    /**
     * Static, so every instance shares it. Each constructor replaces it with a new empty list, so
     * a list obtained from an earlier instance is no longer the shared one once another instance
     * is built.
     */
    private static List<TestConfig> configComboList;
    /**
     * Keys run testConfig0, testConfig1 and so on, in the order validCombo stores configurations.
     */
    JSONObject testComboJSONObject = new JSONObject();
    /**
     * Built once when the class is initialized, before any constructor runs, so Config must
     * already hold reader capabilities and QRSAutoTestSM an MCC at that moment. Every instance
     * crosses the same RF configurations.
     */
    private final static List<QRSSetReaderConfig> rfConfigComboList = new RFConfigCombo().getRFConfigComboList();
    /**
     * A one-element list whose only element is the pre-filter list itself, so the product offers
     * exactly one pre-filter choice, and that inner list may be empty.
     */
    private final List<List<QRSPreFilterParam>> preFilterComboList = Arrays.asList(singleQrsPreFilterParamList());
    /**
     * This field and the next two each hold one fixed object, so the number of stored TestConfigs
     * equals the number of valid RF configurations; for example, 12 valid RF configs give 12
     * entries, testConfig0 to testConfig11.
     */
    private final List<QRSSingulationControl> singulationComboList = Arrays.asList(singleQrsSingulationControl());
    private final List<QRSStartStopTriggers> triggerParamComboList = Arrays.asList(singleQrsStartStopTriggers());
    private final List<QRSReportParams> reportParamValidComboList = Arrays.asList(singleQrsReportParams());
    /**
     * Number of configurations stored so far, which is also the suffix of the next JSON key.
     */
    private int writeCount;

    /**
     * Instance field initializers, including the pre-filter capability lookup, run before this
     * body, so init sees all five candidate lists already filled.
     */
    public TestingCombinations() {
        configComboList = new ArrayList<>();
        writeCount = 0;
        init();
    }


    private List<QRSPreFilterParam> singleQrsPreFilterParamList() {
        int max_number_select_filters_per_query = Config.getConfigInstance()
                .getReaderCap().getqRSAirProtocolConfig().getMax_number_select_filters_per_query();

        // A maximum of 0 yields the empty list, which validCombo turns into an explicit empty
        // pre-filter spec; a maximum of 1 or more yields the single fixed filter built below.
        if ((max_number_select_filters_per_query - 1) < 0) {
            return new ArrayList<>(); // Return empty list if no filters supported
        }
        List<QRSPreFilterParam> singleQrsPreFilterParamList = new ArrayList<>();

        singleQrsPreFilterParamList.add(new QRSPreFilterParam(new QRSMemoryBank(1), 32, 3, Arrays.asList(224), 1, 0, 4, 0, true));
        return singleQrsPreFilterParamList;
    }

    private QRSSingulationControl singleQrsSingulationControl() {
        return new QRSSingulationControl(0, 0, 0, 0, 0);
    }

    private QRSStartStopTriggers singleQrsStartStopTriggers() {
        return new QRSStartStopTriggers(0, "NOT Applicable", -1, -1, 4, -1, 1, 1, 0, 0, 1_000);
    }

    private QRSReportParams singleQrsReportParams() {
        return new QRSReportParams(0, 1, false, false, false, false, false, false, false, new QRSPostProcessing());
    }


    private void init() {
        // The order here fixes where each value lands in validCombo: RF config in slot 0,
        // pre-filter list in 1, singulation in 2, trigger in 3, report in 4; the casts there
        // depend on it.
        List<Object> comboLists = Arrays.asList(rfConfigComboList, preFilterComboList, singulationComboList, triggerParamComboList, reportParamValidComboList);
        // Pre-filled with nulls so the slot list already has one position per candidate list
        // before allCombo writes into it.
        List<Object> combo = new ArrayList<>(Collections.nCopies(comboLists.size(), null));
        allCombo(comboLists, combo, 0);
    }

    @Override
    public void validCombo(List<Object> combo) {
        // Reads from a copy of the slot list.
        List<Object> comboObjectList = new ArrayList<>(combo);
        TestConfig testConfigValidObj = new TestConfig();
        testConfigValidObj.setRfConfig((QRSSetReaderConfig) comboObjectList.get(0));
        // An empty pre-filter choice still sets an explicit empty spec rather than leaving it
        // unset; otherwise each filter is added with its position, starting at 0.
        if (((List<?>) comboObjectList.get(1)).isEmpty()) {
            testConfigValidObj.setPreFilterSpec(new ArrayList<>());
        }
        for (int i = 0; i < ((List<?>) comboObjectList.get(1)).size(); i++) {
            testConfigValidObj.addPreFilter((QRSPreFilterParam) ((List<?>) comboObjectList.get(1)).get(i), i);
        }
        testConfigValidObj.setSingulationControl((QRSSingulationControl) comboObjectList.get(2));
        testConfigValidObj.setTriggerParam((QRSStartStopTriggers) comboObjectList.get(3));
        testConfigValidObj.setReportParam((QRSReportParams) comboObjectList.get(4));
        // Each part goes through its ConfigCache converter, and the whole entry is stored under
        // testConfig plus the current count, so the first config becomes testConfig0 and the
        // second testConfig1.
        try {
            JSONObject testConfigJSONObject = new JSONObject();
            testConfigJSONObject.put("RFConfig", ConfigCache.rfConfigJavaObjectToJSONObject(testConfigValidObj.getRfConfig()));
            testConfigJSONObject.put("PreFilter", ConfigCache.preFilterparamListToJSONObject(testConfigValidObj.getPreFilterSpec()));
            testConfigJSONObject.put("SingulationControl", ConfigCache.singulationControlJavaObjectToJSONObject(testConfigValidObj.getSingulationControl()));
            testConfigJSONObject.put("TriggerParam", ConfigCache.triggerParamJavaObjectToJSONObject(testConfigValidObj.getTriggerParam()));
            testConfigJSONObject.put("ReportParam", ConfigCache.reportParamJavaObjectToJSONObject(testConfigValidObj.getReportParam()));

            testComboJSONObject.put("testConfig" + writeCount, testConfigJSONObject);
        } catch (JSONException e) {
            // The exception is raised before the config is added to the list or counted, so the
            // list, the JSON object and writeCount stay in step; the unchecked exception also
            // stops the enumeration.
            e.printStackTrace();
            throw new RuntimeException("IOException or JSONException occurred", e);
        }
        // Count the configs added to the JSON object and keep each one in the list.
        configComboList.add(testConfigValidObj);
        writeCount++;
    }

    /**
     * Serializes every stored entry with 4-space indentation and writes TestCombo.json in the
     * parent of the app's cache directory, replacing any earlier file. Failures are only printed,
     * so the caller gets no error back.
     */
    public void writeToJSONFile(Context context) {
        Log.d(TAG, "writeCount: " + writeCount);
        try {
            String testComboJSONObjectString = testComboJSONObject.toString(4);
            File file = new File(context.getCacheDir().getParent(), "TestCombo.json");
            // try-with-resources closes the writer, flushing its buffer, even when write throws.
            try (BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(file))) {
                bufferedWriter.write(testComboJSONObjectString);
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
    }


    public int getWriteCount() {
        return writeCount;
    }


    /**
     * Returns the live static list, not a copy, so changes made by the caller affect it; a later
     * constructor call swaps in a fresh list.
     */
    public List<TestConfig> getConfigComboList() {
        return configComboList;
    }

    public void printRfConfigCombo() {
    }

    /**
     * Builds candidate RF settings from the reader capabilities in Config and keeps only those
     * that all five ConfigCache checks accept.
     */
    private static class RFConfigCombo extends Combo {
        private final List<QRSSetReaderConfig> rfConfigValidComboList;

        public RFConfigCombo() {
            Log.d("Combo", "RFConfigCombo Constructor called");
            this.rfConfigValidComboList = new ArrayList<>();
            init();
        }

        private void init() {
            Log.d("Combo", "RFConfigCombo init() called");
            List<Object> comboLists = new ArrayList<>();
            Config configInstance = Config.getConfigInstance();
            List<Integer> mccVal = Arrays.asList(QRSAutoTestSM.getSMInstance().getMcc());
            Log.d("Combo", "RFConfig: mccValues: " + mccVal);
            comboLists.add(mccVal);

            // Region candidates are indexes 0..n-1, one per region-domain capability; with 2
            // regions they are 0 and 1.
            List<Integer> regDomainTableVal = IntStream.range(0,
                            configInstance.getReaderCap().getqRSRegulatoryConfig().getqRRegionDomainBasedCapability().size())
                    .boxed().collect(Collectors.toList());
            Log.d("Combo", "RFConfig: regionDomainTblIdxValues: " + regDomainTableVal);
            comboLists.add(regDomainTableVal);

            // Only antenna 0 is tried.
            List<QRSAntennaID> antennaIDVal = Arrays.asList(new QRSAntennaID(0));
            Log.d("Combo", "RFConfig: antennaIDValues: " + antennaIDVal);
            comboLists.add(antennaIDVal);

            // Tx power candidates are the table values themselves, not indexes into the table;
            // txPowerValid later pairs each one with a region.
            List<Integer> txPowerTableVal = configInstance.getReaderCap().getqRSRegulatoryConfig().getTx_power_table();
            Log.d("Combo", "RFConfig: txPowerValues: " + txPowerTableVal);
            comboLists.add(txPowerTableVal);

            List<QRSRegionDomainBasedCapability> regionDomainBasedCapabilities = configInstance.getReaderCap().getqRSRegulatoryConfig().getqRRegionDomainBasedCapability();
            List<List<List<Integer>>> supportedFreqTable = regionDomainBasedCapabilities.stream()
                    .map(QRSRegionDomainBasedCapability::getSupported_freq_table)
                    .collect(Collectors.toList());
            // Hop-table candidates span the largest region table. With regions of 3 and 5 tables
            // the range is 0..4 for every region, and hopTableIndexValid in validCombo decides
            // which region and index pairs remain. With no regions, orElse gives 0 and the range
            // is empty.
            int maxSupportedFreqTableSize = supportedFreqTable.stream().mapToInt(List::size).max().orElse(0);
            List<Integer> supportedFreqTableSizeList = IntStream.range(0, maxSupportedFreqTableSize).boxed().collect(Collectors.toList());
            Log.d("Combo", "RFConfig: hopTableIdxValues: " + supportedFreqTableSizeList);
            comboLists.add(supportedFreqTableSizeList);


            // Every channel list of every region's table becomes one candidate (a List<Integer>,
            // not a single index): the indexes of all its frequencies, 0..size-1. channelIndexValid
            // keeps only lists that fit the chosen hop table and region.
            List<List<Integer>> channelIndices = supportedFreqTable.stream().flatMap(List::stream)
                    .map(freqs -> IntStream.range(0, freqs.size()).boxed().collect(Collectors.toList())).distinct().collect(Collectors.toList());
            Log.d("Combo", "RFConfig: channelIdxValues: " + channelIndices);
            // distinct merges equal index lists: frequency lists of sizes 4, 4 and 2 give two
            // candidates, [0,1,2,3] and [0,1].
            comboLists.add(channelIndices);

            List<QRSPhyModeTable> qrsPhyModeTable = configInstance.getReaderCap().getqRSRegulatoryConfig()
                    .getqRSPhyModeTable();

            // Phy mode candidates are indexes 0..n-1 into the phy mode table.
            List<Integer> phyModeTableIndices = IntStream.range(0, qrsPhyModeTable.size()).boxed().collect(Collectors.toList());
            Log.d("Combo", "RFConfig: phyModeTable: " + phyModeTableIndices);
            comboLists.add(phyModeTableIndices);

            // Tari candidates are the distinct tari values of all phy modes combined; tariValid
            // then checks each one against the chosen phy mode index rather than the region.
            List<Integer> tariList = qrsPhyModeTable.stream()
                    .map(QRSPhyModeTable::getTari)
                    .flatMap(List::stream)
                    .distinct()
                    .collect(Collectors.toList());
            Log.d("Combo", "RFConfig: tariValues: " + tariList);
            comboLists.add(tariList);

            // The number of combinations is the product of the eight list sizes; for example, 1
            // MCC × 2 regions × 1 antenna × 3 powers × 5 hop indexes × 2 channel lists × 3 phy
            // modes × 4 taris gives 720.
            List<Object> combo = new ArrayList<>(Collections.nCopies(comboLists.size(), null));
            allCombo(comboLists, combo, 0);
        }

        @Override
        public void validCombo(List<Object> obj) {
            List<Object> comboObjectList = new ArrayList<>(obj);
            QRSSetReaderConfig rfConfigValidObj = new QRSSetReaderConfig();
            // Each (int) cast unboxes an Integer slot; a slot holding any other type throws
            // ClassCastException.
            rfConfigValidObj.setMcc(((int) comboObjectList.get(0)));
            rfConfigValidObj.setReg_domain_tbl_index((int) comboObjectList.get(1));
            rfConfigValidObj.setqRSAntennaID((QRSAntennaID) comboObjectList.get(2));
            rfConfigValidObj.setTx_power((int) comboObjectList.get(3));
            rfConfigValidObj.setHop_table_index((int) comboObjectList.get(4));
            // Slot 5 holds a whole list of channel indexes, not a single channel.
            rfConfigValidObj.setChannel_index((List<Integer>) comboObjectList.get(5));
            rfConfigValidObj.setPhy_mode_index((int) comboObjectList.get(6));
            rfConfigValidObj.setTari((int) comboObjectList.get(7));

            // && short-circuits, so a later check runs only when the earlier ones pass. The hop,
            // channel and phy mode checks depend on the region, while tariValid depends on the phy
            // mode index.
            if (ConfigCache.txPowerValid(rfConfigValidObj.getTx_power(), rfConfigValidObj.getReg_domain_tbl_index()) &&
                    ConfigCache.hopTableIndexValid(rfConfigValidObj.getHop_table_index(), rfConfigValidObj.getReg_domain_tbl_index()) &&
                    ConfigCache.channelIndexValid(rfConfigValidObj.getChannel_index(), rfConfigValidObj.getHop_table_index(), rfConfigValidObj.getReg_domain_tbl_index()) &&
                    ConfigCache.phyModeIndexValid(rfConfigValidObj.getPhy_mode_index(), rfConfigValidObj.getReg_domain_tbl_index()) &&
                    ConfigCache.tariValid(rfConfigValidObj.getTari(), rfConfigValidObj.getPhy_mode_index()))
                rfConfigValidComboList.add(rfConfigValidObj);
        }

        public List<QRSSetReaderConfig> getRFConfigComboList() {
            return rfConfigValidComboList;
        }
    }

    /**
     * Enumerates report settings with no filtering: 5 trigger types × 1 event count × 2^7 flag
     * settings × 1 post-processing gives 640 QRSReportParams, all kept.
     */
    private static class ReportParamCombo extends Combo {
        private final List<QRSPostProcessing> postProcessingValidComboList;
        private final List<QRSReportParams> reportParamValidComboList;

        public ReportParamCombo() {
            // One default QRSPostProcessing object, which every generated report setting shares by
            // reference.
            this.postProcessingValidComboList =
                    Arrays.asList(
                            new QRSPostProcessing()
                    );
            this.reportParamValidComboList = new ArrayList<>();
            init();
        }

        private void init() {
            List<Object> comboLists = new ArrayList<>();
            // Slot order must match validCombo: trigger type, event count, then seven flags
            // (first-seen time, last-seen time, peak RSSI, found count, PC, CRC, XPC), then
            // post-processing.
            comboLists.add(Arrays.asList(0, 1, 2, 3, 4));
            comboLists.add(Arrays.asList(1));
            comboLists.add(Arrays.asList(true, false));
            comboLists.add(Arrays.asList(true, false));
            comboLists.add(Arrays.asList(true, false));
            comboLists.add(Arrays.asList(true, false));
            comboLists.add(Arrays.asList(true, false));
            comboLists.add(Arrays.asList(true, false));
            comboLists.add(Arrays.asList(true, false));
            comboLists.add(postProcessingValidComboList);

            List<Object> combo = new ArrayList<>(Collections.nCopies(comboLists.size(), null));
            allCombo(comboLists, combo, 0);
        }

        @Override
        public void validCombo(List<Object> obj) {
            List<Object> comboObjectList = new ArrayList<>(obj);
            QRSReportParams reportFieldSpecValidObj = new QRSReportParams();
            reportFieldSpecValidObj.setTrigger_type((int) comboObjectList.get(0));
            reportFieldSpecValidObj.setNumber_of_trigger_event((int) comboObjectList.get(1));
            reportFieldSpecValidObj.setReport_first_found_time_stamp((boolean) comboObjectList.get(2));
            reportFieldSpecValidObj.setReport_last_found_time_stamp((boolean) comboObjectList.get(3));
            reportFieldSpecValidObj.setReport_peak_rssi((boolean) comboObjectList.get(4));
            reportFieldSpecValidObj.setReport_tag_found_count((boolean) comboObjectList.get(5));
            reportFieldSpecValidObj.setReport_pc((boolean) comboObjectList.get(6));
            reportFieldSpecValidObj.setReport_crc((boolean) comboObjectList.get(7));
            reportFieldSpecValidObj.setReport_xpc((boolean) comboObjectList.get(8));
            reportFieldSpecValidObj.setqRSPostProcessing((QRSPostProcessing) comboObjectList.get(9));
            reportParamValidComboList.add(reportFieldSpecValidObj);
        }

        public List<QRSReportParams> getReportParamValidComboList() {
            return reportParamValidComboList;
        }

        /**
         * Crosses every four-filter list with every group: 4096 filter lists × 8 groups gives
         * 32768 QRSPostProcessing objects, all kept.
         */
        private static class PostProcessingCombo extends Combo {
            private final List<List<QRSPostFilter>> postFilterComboListValidComboList;
            private final List<QRSGroup> groupValidComboList;
            private final List<QRSPostProcessing> postProcessingValidComboList;


            public PostProcessingCombo() {
                // Both sub-enumerations finish inside these constructor calls, before init runs,
                // because init's candidate lists are their results.
                postFilterComboListValidComboList = new PostFilterComboList().getPostFilterComboListValidComboList();
                groupValidComboList = new GroupCombo().getGroupValidComboList();
                postProcessingValidComboList = new ArrayList<>();
                init();
            }

            private void init() {
                List<Object> comboLists = new ArrayList<>();
                comboLists.add(postFilterComboListValidComboList);
                comboLists.add(groupValidComboList);

                List<Object> combo = new ArrayList<>(Collections.nCopies(comboLists.size(), null));
                allCombo(comboLists, combo, 0);
            }

            @Override
            public void validCombo(List<Object> obj) {
                List<Object> comboObjectList = new ArrayList<>(obj);
                QRSPostProcessing postProcessingValidObj = new QRSPostProcessing();
                // Unchecked cast; slot 0 holds a list built by PostFilterComboList.
                postProcessingValidObj.setFilter((List<QRSPostFilter>) comboObjectList.get(0));
                postProcessingValidObj.setqRSGroup((QRSGroup) comboObjectList.get(1));
                postProcessingValidComboList.add(postProcessingValidObj);
            }

            public List<QRSPostProcessing> getPostProcessingValidComboList() {
                return postProcessingValidComboList;
            }

            /**
             * Builds lists of four filters, one taken from each PostFilterCombo result; with 8
             * filters per source the product is 8^4 = 4096 lists.
             */
            private static class PostFilterComboList extends Combo {
                private final List<QRSPostFilter> postFilter1ValidComboList;
                private final List<QRSPostFilter> postFilter2ValidComboList;
                private final List<QRSPostFilter> postFilter3ValidComboList;
                private final List<QRSPostFilter> postFilter4ValidComboList;
                private final List<List<QRSPostFilter>> postFilterComboListValidComboList;

                public PostFilterComboList() {
                    // Each PostFilterCombo builds its own filter objects, but one filter object is
                    // reused by every list that picks it, so changing it changes all of those
                    // lists.
                    this.postFilter1ValidComboList = new PostFilterCombo(1).getPostFilterValidComboList();
                    this.postFilter2ValidComboList = new PostFilterCombo(2).getPostFilterValidComboList();
                    this.postFilter3ValidComboList = new PostFilterCombo(3).getPostFilterValidComboList();
                    this.postFilter4ValidComboList = new PostFilterCombo(4).getPostFilterValidComboList();
                    this.postFilterComboListValidComboList = new ArrayList<>();
                    init();
                }

                private void init() {
                    List<Object> comboLists = new ArrayList<>();
                    comboLists.add(postFilter1ValidComboList);
                    comboLists.add(postFilter2ValidComboList);
                    comboLists.add(postFilter3ValidComboList);
                    comboLists.add(postFilter4ValidComboList);

                    List<Object> combo = new ArrayList<>(Collections.nCopies(comboLists.size(), null));
                    allCombo(comboLists, combo, 0);
                }

                @Override
                public void validCombo(List<Object> obj) {
                    // Position k of the result comes from the (k+1)th candidate list, so the
                    // filters follow the constructor's 1 to 4 order.
                    List<QRSPostFilter> qrsPostFilterList = obj.stream().map(item -> (QRSPostFilter) item).collect(Collectors.toList());
                    postFilterComboListValidComboList.add(qrsPostFilterList);
                }

                public List<List<QRSPostFilter>> getPostFilterComboListValidComboList() {
                    return postFilterComboListValidComboList;
                }

                /**
                 * Makes 2 filtering types × 4 memory banks = 8 filters; the RSSI bounds, pointer,
                 * length and mask each have a single value.
                 */
                private static class PostFilterCombo extends Combo {
                    private final int num;
                    private final List<QRSPostFilter> postFilterValidComboList;

                    public PostFilterCombo(int num) {
                        this.num = num;
                        this.postFilterValidComboList = new ArrayList<>();
                        init();
                    }

                    private void init() {
                        List<Object> comboLists = new ArrayList<>();
                        comboLists.add(Arrays.asList(0, 1));
                        comboLists.add(Arrays.asList(10));
                        comboLists.add(Arrays.asList(10));
                        // Each QRSMemoryBank here is one object that both filtering types share
                        // when they pick it.
                        comboLists.add(Arrays.asList(new QRSMemoryBank(0), new QRSMemoryBank(1), new QRSMemoryBank(2), new QRSMemoryBank(3)));
                        comboLists.add(Arrays.asList(10));
                        comboLists.add(Arrays.asList(10));
                        comboLists.add(Arrays.asList("ABCD"));

                        List<Object> combo = new ArrayList<>(Collections.nCopies(comboLists.size(), null));
                        allCombo(comboLists, combo, 0);
                    }

                    @Override
                    public void validCombo(List<Object> obj) {
                        List<Object> comboObjectList = new ArrayList<>(obj);
                        QRSPostFilter postFilterValidObj = new QRSPostFilter();
                        postFilterValidObj.setFilteringType((int) comboObjectList.get(0));
                        postFilterValidObj.setMinRSSI((int) comboObjectList.get(1));
                        postFilterValidObj.setMaxRSSI((int) comboObjectList.get(2));
                        postFilterValidObj.setQrsMemoryBank((QRSMemoryBank) comboObjectList.get(3));
                        postFilterValidObj.setPointer((int) comboObjectList.get(4));
                        postFilterValidObj.setLength((int) comboObjectList.get(5));
                        postFilterValidObj.setTagMaskToCompare((String) comboObjectList.get(6));
                        postFilterValidComboList.add(postFilterValidObj);
                    }

                    public List<QRSPostFilter> getPostFilterValidComboList() {
                        return postFilterValidComboList;
                    }
                }
            }

            /**
             * Makes 2 grouping types × 4 memory banks = 8 groups; the other fields have one value
             * each.
             */
            private static class GroupCombo extends Combo {
                private final List<QRSGroup> groupValidComboList;

                public GroupCombo() {
                    this.groupValidComboList = new ArrayList<>();
                    init();
                }

                private void init() {
                    List<Object> comboLists = new ArrayList<>();
                    comboLists.add(Arrays.asList(0, 1));
                    comboLists.add(Arrays.asList(new QRSMemoryBank(0), new QRSMemoryBank(1), new QRSMemoryBank(2), new QRSMemoryBank(3)));
                    comboLists.add(Arrays.asList(10));
                    comboLists.add(Arrays.asList(10));
                    comboLists.add(Arrays.asList("ABCD"));
                    // A single candidate that is itself the list [1, 2, 3]; every group receives
                    // that same list object as its RSSI group.
                    comboLists.add(Arrays.asList(Arrays.asList(1, 2, 3)));

                    List<Object> combo = new ArrayList<>(Collections.nCopies(comboLists.size(), null));
                    allCombo(comboLists, combo, 0);
                }

                @Override
                public void validCombo(List<Object> obj) {
                    List<Object> comboObjectList = new ArrayList<>(obj);
                    QRSGroup groupValidObj = new QRSGroup();
                    groupValidObj.setGroupingType((int) comboObjectList.get(0));
                    groupValidObj.setqRSMemoryBank((QRSMemoryBank) comboObjectList.get(1));
                    groupValidObj.setPointer((int) comboObjectList.get(2));
                    groupValidObj.setLength((int) comboObjectList.get(3));
                    groupValidObj.setTagMaskToCompare((String) comboObjectList.get(4));
                    // Raw List cast, with no check on the element type.
                    groupValidObj.setRssiGroup((List) comboObjectList.get(5));
                    groupValidComboList.add(groupValidObj);
                }

                public List<QRSGroup> getGroupValidComboList() {
                    return groupValidComboList;
                }
            }
        }
    }

    /**
     * Tries 2 × 1 × 1 × 1 × 1 × 3 × 2 × 6 × 2 × 2 × 2 = 576 trigger settings and keeps those whose
     * fields agree with the start and stop trigger types, where -1 marks a field that does not
     * apply.
     */
    private static class TriggerParamCombo extends Combo {
        private final List<QRSStartStopTriggers> triggerParamValidComboList;

        public TriggerParamCombo() {
            this.triggerParamValidComboList = new ArrayList<>();
            init();
        }

        private void init() {
            List<Object> comboLists = new ArrayList<>();
            List<Integer> startTriggerTypeVal = Arrays.asList(0, 1);
            Log.d("Combo", "TriggerParam: startTriggerTypeValues: " + startTriggerTypeVal);
            comboLists.add(startTriggerTypeVal);

            List<String> utcTimeVal = Arrays.asList("NOT Applicable");
            Log.d("Combo", "TriggerParam: utcTimeValues: " + utcTimeVal);
            comboLists.add(utcTimeVal);

            List<Long> offsetVal = Arrays.asList(-1L);
            Log.d("Combo", "TriggerParam: offsetValues: " + offsetVal);
            comboLists.add(offsetVal);

            List<Long> periodVal = Arrays.asList(-1L);
            Log.d("Combo", "TriggerParam: periodValues: " + periodVal);
            comboLists.add(periodVal);

            List<Long> durationVal = Arrays.asList(-1L);
            Log.d("Combo", "TriggerParam: durationValues: " + durationVal);
            comboLists.add(durationVal);

            List<Integer> stopTriggerTypeVal = Arrays.asList(2, 3, 4);
            Log.d("Combo", "TriggerParam: stopTriggerTypeValues: " + stopTriggerTypeVal);
            comboLists.add(stopTriggerTypeVal);

            List<Long> timeoutVal = Arrays.asList(-1L, 1_000L);
            Log.d("Combo", "TriggerParam: timeoutValues: " + timeoutVal);
            comboLists.add(timeoutVal);

            List<Integer> tagFoundTriggerVal = Arrays.asList(-1, 0, 1, 2, 3, 4);
            Log.d("Combo", "TriggerParam: tagFoundTriggerValues: " + tagFoundTriggerVal);
            comboLists.add(tagFoundTriggerVal);

            List<Integer> numOfTagsVal = Arrays.asList(-1, 1);
            Log.d("Combo", "TriggerParam: numOfTagsValues: " + numOfTagsVal);
            comboLists.add(numOfTagsVal);

            List<Integer> numOfAttemptsVal = Arrays.asList(-1, 0);
            Log.d("Combo", "TriggerParam: numOfAttemptsValues: " + numOfAttemptsVal);
            comboLists.add(numOfAttemptsVal);

            List<Long> idleTimeVal = Arrays.asList(-1L, 0L);
            Log.d("Combo", "TriggerParam: idleTimeValues: " + idleTimeVal);
            comboLists.add(idleTimeVal);

            List<Object> combo = new ArrayList<>(Collections.nCopies(comboLists.size(), null));
            allCombo(comboLists, combo, 0);
        }

        @Override
        public void validCombo(List<Object> obj) {
            List<Object> comboObjectList = new ArrayList<>(obj);
            QRSStartStopTriggers triggerParamValidObj = new QRSStartStopTriggers();
            // Every cast must match the candidate's boxed type: the Long slots (offset, period,
            // duration, timeout, idle time) unbox through (long), and an Integer there would throw
            // ClassCastException.
            triggerParamValidObj.setStartTriggerType((int) comboObjectList.get(0));
            triggerParamValidObj.setUtctime((String) comboObjectList.get(1));
            triggerParamValidObj.setOffset((long) comboObjectList.get(2));
            triggerParamValidObj.setPeriod((long) comboObjectList.get(3));
            triggerParamValidObj.setDuration((long) comboObjectList.get(4));
            triggerParamValidObj.setStopTriggerType((int) comboObjectList.get(5));
            triggerParamValidObj.setTimeout((long) comboObjectList.get(6));
            triggerParamValidObj.setTagFoundtrigger((int) comboObjectList.get(7));
            triggerParamValidObj.setNumber_of_tags((int) comboObjectList.get(8));
            triggerParamValidObj.setNum_of_attempts((int) comboObjectList.get(9));
            triggerParamValidObj.setIdle_time((long) comboObjectList.get(10));

            // Start type 1 needs a UTC time, offset, period and duration other than the only
            // candidates offered, so only start type 0 survives. Of the 576 settings, 7 pass: stop
            // 2 with timeout -1, stop 3 with timeout 1000, and stop 4 with timeout 1000 once for
            // each tag-found value from 0 to 4.
            if (
                    isUTCTimeValid(triggerParamValidObj.getStartTriggerType(), triggerParamValidObj.getUtctime()) &&
                            isOffsetValid(triggerParamValidObj.getStartTriggerType(), triggerParamValidObj.getOffset()) &&
                            isPeriodValid(triggerParamValidObj.getStartTriggerType(), triggerParamValidObj.getPeriod()) &&
                            isDurationValid(triggerParamValidObj.getStartTriggerType(), triggerParamValidObj.getDuration()) &&
                            isTimeoutValid(triggerParamValidObj.getStopTriggerType(), triggerParamValidObj.getTimeout()) &&
                            isTagFoundTypeValid(triggerParamValidObj.getStopTriggerType(), triggerParamValidObj.getTagFoundtrigger()) &&
                            isNumOfTagsValid(triggerParamValidObj.getStopTriggerType(), triggerParamValidObj.getTagFoundtrigger(), triggerParamValidObj.getNumber_of_tags()) &&
                            isNumOfAttemptsValid(triggerParamValidObj.getStopTriggerType(), triggerParamValidObj.getTagFoundtrigger(), triggerParamValidObj.getNum_of_attempts()) &&
                            isIdleTimeValid(triggerParamValidObj.getStopTriggerType(), triggerParamValidObj.getTagFoundtrigger(), triggerParamValidObj.getIdle_time())
            ) {
                triggerParamValidComboList.add(triggerParamValidObj);
            }
        }

        /**
         * Start type 0 requires the placeholder text, type 1 requires any other text, and any
         * other start type fails. A null utctime would throw NullPointerException.
         */
        private boolean isUTCTimeValid(int startTriggerType, String utctime) {
            return (startTriggerType == 0 && utctime.equals("NOT Applicable")) ||
                    (startTriggerType == 1 && !utctime.equals("NOT Applicable"));
        }

        /**
         * The offset, period and duration checks share one rule: -1 with start type 0, and any
         * other value with start type 1.
         */
        private boolean isOffsetValid(int startTriggerType, long offset) {
            return (startTriggerType == 0 && offset == -1) ||
                    (startTriggerType == 1 && offset != -1);
        }

        private boolean isPeriodValid(int startTriggerType, long period) {
            return (startTriggerType == 0 && period == -1) ||
                    (startTriggerType == 1 && period != -1);
        }

        private boolean isDurationValid(int startTriggerType, long duration) {
            return (startTriggerType == 0 && duration == -1) ||
                    (startTriggerType == 1 && duration != -1);
        }

        /**
         * Stop type 2 takes no timeout (-1); any other stop type needs one, such as the 1000
         * candidate.
         */
        private boolean isTimeoutValid(int stopTriggerType, long timeout) {
            return (stopTriggerType == 2 && timeout == -1) ||
                    (stopTriggerType != 2 && timeout != -1);
        }

        /**
         * Only stop type 4 carries a tag-found trigger; stop types 2 and 3 need -1.
         */
        private boolean isTagFoundTypeValid(int stopTriggerType, int tagFoundtrigger) {
            return  (stopTriggerType != 4 && tagFoundtrigger == -1) || (stopTriggerType == 4 && tagFoundtrigger != -1);
        }

        /**
         * With stop type 4, only tag-found values 0 and 3 need a tag count. Stop types 2 and 3
         * need -1 for both values, and stop types other than 2, 3 and 4 always fail.
         */
        private boolean isNumOfTagsValid(int stopTriggerType, int tagFoundtrigger, int number_of_tags) {
            return ((stopTriggerType == 2 || stopTriggerType == 3) && (tagFoundtrigger == -1 && number_of_tags == -1)) ||
                    (stopTriggerType == 4 && ((tagFoundtrigger == 4 && number_of_tags == -1) ||
                            (tagFoundtrigger == 3 && number_of_tags != -1) ||
                            (tagFoundtrigger == 2 && number_of_tags == -1) ||
                            (tagFoundtrigger == 1 && number_of_tags == -1) ||
                            (tagFoundtrigger == 0 && number_of_tags != -1)));
        }

        /**
         * With stop type 4, only tag-found values 0 and 2 need an attempt count; the other values
         * need -1.
         */
        private boolean isNumOfAttemptsValid(int stopTriggerType, int tagFoundtrigger, int num_of_attempts) {
            return ((stopTriggerType == 2 || stopTriggerType == 3) && (tagFoundtrigger == -1 && num_of_attempts == -1)) ||
                    (stopTriggerType == 4 && ((tagFoundtrigger == 4 && num_of_attempts == -1) ||
                            (tagFoundtrigger == 3 && num_of_attempts == -1) ||
                            (tagFoundtrigger == 2 && num_of_attempts != -1) ||
                            (tagFoundtrigger == 1 && num_of_attempts == -1) ||
                            (tagFoundtrigger == 0 && num_of_attempts != -1)));
        }

        /**
         * With stop type 4, only tag-found values 1 and 4 need an idle time; the other values need
         * -1.
         */
        private boolean isIdleTimeValid(int stopTriggerType, int tagFoundtrigger, long idle_time) {
            return ((stopTriggerType == 2 || stopTriggerType == 3) && (tagFoundtrigger == -1 && idle_time == -1)) ||
                    (stopTriggerType == 4 && ((tagFoundtrigger == 4 && idle_time != -1) ||
                            (tagFoundtrigger == 3 && idle_time == -1) ||
                            (tagFoundtrigger == 2 && idle_time == -1) ||
                            (tagFoundtrigger == 1 && idle_time != -1) ||
                            (tagFoundtrigger == 0 && idle_time == -1)));
        }

        public List<QRSStartStopTriggers> getTriggerParamValidComboList() {
            return triggerParamValidComboList;
        }
    }

    /**
     * Makes 4 sessions × 1 tag count × 1 coverage time × 2 targets × 3 sel values = 24 singulation
     * controls, all kept.
     */
    private static class SingulationCombo extends Combo {
        private final List<QRSSingulationControl> singulationControlValidComboList;

        public SingulationCombo() {
            this.singulationControlValidComboList = new ArrayList<>();
            init();
        }

        private void init() {
            List<Object> comboLists = new ArrayList<>();
            List<Integer> sessionVal = Arrays.asList(0, 1, 2, 3);
            Log.d("Combo", "SingulationControl: sessionValues: " + sessionVal);
            comboLists.add(sessionVal); //session

            List<Integer> tagCountVal = Arrays.asList(0);
            Log.d("Combo", "SingulationControl: tagCountValues: " + tagCountVal);
            comboLists.add(tagCountVal); //tagCount

            List<Integer> tagIcTimeMSVal = Arrays.asList(0);
            Log.d("Combo", "SingulationControl: tagInCoverageTimeMsValues: " + tagIcTimeMSVal);
            comboLists.add(tagIcTimeMSVal); //tag_in_coverage_time_ms

            List<Integer> targetVal = Arrays.asList(0, 1);
            Log.d("Combo", "SingulationControl: targetValues: " + targetVal);
            comboLists.add(targetVal); //qRSTarget

            List<Integer> selSlVal = Arrays.asList(0, 1, 2);
            Log.d("Combo", "SingulationControl: selSlValues: " + selSlVal);
            comboLists.add(selSlVal); //sel_sl

            List<Object> combo = new ArrayList<>(Collections.nCopies(comboLists.size(), null));
            allCombo(comboLists, combo, 0);
        }

        @Override
        public void validCombo(List<Object> obj) {
            List<Object> comboObjectList = new ArrayList<>(obj);
            QRSSingulationControl singulationControlValidObj = new QRSSingulationControl();
            // The casts follow the slot order set in init: session, tag count, coverage time,
            // target, then sel value.
            singulationControlValidObj.setSession((int) comboObjectList.get(0));
            singulationControlValidObj.setTag_count((int) comboObjectList.get(1));
            singulationControlValidObj.setTag_in_coverage_time_ms((int) comboObjectList.get(2));
            singulationControlValidObj.setqRSTarget((int) comboObjectList.get(3));
            singulationControlValidObj.setqRSSelSl((int) comboObjectList.get(4));
            singulationControlValidComboList.add(singulationControlValidObj);
        }

        public List<QRSSingulationControl> getSingulationControlValidComboList() {
            return singulationControlValidComboList;
        }
    }

}
