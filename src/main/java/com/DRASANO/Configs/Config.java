/*
 * Keeps one shared, lazily created set of tag reader settings that callers build up and then
 * persist. The settings cover reader capabilities, the RF configuration, prefilters, singulation
 * control, start/stop triggers, report parameters, antenna IDs, and access filters and access
 * sequences. Reader capabilities must be set first, through setReaderCap or setDummyReaderCap,
 * because the add methods and the sample-value builders read their limits from them. Persisting
 * runs in two steps: prepareCacheToFile, saveCacheConfig or their access counterparts copy
 * references into the cache fields, then commitToCache or commitAccessConfigToCache hands those
 * fields and the context to ConfigCache. loadFromCache reads ConfigCache.json from the app files
 * directory back through ConfigCache and turns each failure into an int status code.
 */
package com.DRASANO.Configs;

import android.content.Context;
import android.util.Log;

import com.qti.qrs.QRSAccessFilter;
import com.qti.qrs.QRSAccessFilterCriterion;
import com.qti.qrs.QRSAccessParam;
import com.qti.qrs.QRSAccessSequence;
import com.qti.qrs.QRSAirProtocolConfig;
import com.qti.qrs.QRSAntennaID;
import com.qti.qrs.QRSMemoryBank;
import com.qti.qrs.QRSOpcode;
import com.qti.qrs.QRSPhyModeTable;
import com.qti.qrs.QRSPostProcessing;
import com.qti.qrs.QRSPreFilterParam;
import com.qti.qrs.QRSReadParam;
import com.qti.qrs.QRSReaderCapabilities;
import com.qti.qrs.QRSRegionDomainBasedCapability;
import com.qti.qrs.QRSRegulatoryConfig;
import com.qti.qrs.QRSReport;
import com.qti.qrs.QRSReportList;
import com.qti.qrs.QRSReportParams;
import com.qti.qrs.QRSSetReaderConfig;
import com.qti.qrs.QRSSingulationControl;
import com.qti.qrs.QRSStartStopTriggers;
import com.qti.qrs.QRSWriteParam;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * The constructor is private, so getConfigInstance hands out the only instance. Every synchronized
 * instance method locks that one object, which makes each bounds check and the list change that
 * follows it happen as one step.
 */
public class Config {

    /**
     * Set on the first getConfigInstance call. Nothing else assigns it, so all callers share the
     * same settings for the life of the class.
     */
    private static Config configInstance = null;
    /**
     * Stays null until setContext runs. loadFromCache reads the files directory from it, and both
     * commit methods pass it to ConfigCache, so it must be set before any of them is called.
     */
    private Context context;
    /**
     * The source of the limits that getMaxNumPrefilters, getMaxNumAccessSequence and
     * getMaxNumAccessFilter return. When it or its air protocol config is null, those limits are
     * 0, and every add to those lists is rejected.
     */
    private QRSReaderCapabilities readerCap = null;
    private QRSSetReaderConfig rfConfig = null;

    /**
     * The live prefilter list, which the index-based methods edit in place. prepareCacheToFile
     * shares this same list object, so later edits show up in the cache too.
     */
    private List<QRSPreFilterParam> preFilterParamList = null;
    private QRSSingulationControl singulationControl = null;
    private QRSStartStopTriggers triggerParam = null;
    private QRSReportParams reportParam = null;
    private QRSAntennaID configAntennaID = null;

    /**
     * Starts at -1 from the constructor until setQRSMode runs. commitToCache stores it as it
     * stands.
     */
    private int qrsMode;

    /**
     * Only written and read through its setter and getter. It is 0 until setMaxTagStored is
     * called.
     */
    private int maxTagStored;

        /**
         * These five are null until prepareCacheToFile or saveCacheConfig fills them.
         * commitToCache passes them to ConfigCache exactly as they are.
         */
        private QRSSetReaderConfig rfConfigCache;
        private List<QRSPreFilterParam> preFilterParamListCache;
        private QRSSingulationControl singulationControlCache;
        private QRSStartStopTriggers triggerParamCache;
        private QRSReportParams reportParamCache;

    //Access Config
    private  QRSAntennaID accessAntennaID = null;
    /**
     * The live access filter list. setDummyAccessConfigValues hands this same list to the access
     * param, so edits made here also reach that param.
     */
    private List<QRSAccessFilter> accessFilterList = null;
    /**
     * The live access sequence list, capped by getMaxNumAccessSequence when items are added.
     */
    private List<QRSAccessSequence> accessSeqeunceList = null;
    private QRSAccessParam qrsAccessParam = null;

    /**
     * Unlike the reader config caches, the access caches start as empty objects in the
     * constructor, so commitAccessConfigToCache never sees them as null unless a caller passes
     * null in.
     */
    private List<QRSAccessFilter> accessFilterListCache;

    private List<QRSAccessSequence> accessSeqeunceListCache;

    private QRSAccessParam qrsAccessParamCache;

    /**
     * The map is a LinkedHashMap behind a HashMap type, so it iterates in insertion order.
     * getCountryList and getCountryIndex depend on that order.
     */
    private HashMap<String, Integer> mccMap;

    /**
     * False by default. commitToCache stores its current value.
     */
    private boolean enableProductResolver;

    // To indicate the tag application whether the tag advanced singulation control
    // is supported or not
    //true->if tag advanced singulation is supported
    //false->if tag advanced singulation is not supported
    private boolean tagAdvancedSingulationControl;

    /**
     * Holds the runtime simple class name, so it reads "Config" for this class.
     */
    private final String TAG = this.getClass().getSimpleName();

    /**
     * Seeds the country table in a fixed order and fills every live field with an empty object.
     * This lets getters return non-null values before any setter runs.
     */
    private Config() {
        Log.d(TAG, "Config constructor called");
        mccMap = new LinkedHashMap<>();
        mccMap.put("INDIA", 404);
        mccMap.put("US", 310);
        mccMap.put("CANADA", 302);
        mccMap.put("TAIWAN", 466);
        mccMap.put("CHINA", 460);
        mccMap.put("FRANCE", 208);
        mccMap.put("NETHERLANDS", 204);

        // These defaults are what commitToCache stores if no setter changes them.
        tagAdvancedSingulationControl = true;
        qrsMode = -1;
        enableProductResolver = false;
        readerCap = new QRSReaderCapabilities();
        rfConfig = new QRSSetReaderConfig();
        preFilterParamList = new ArrayList<>();
        singulationControl = new QRSSingulationControl();
        triggerParam = new QRSStartStopTriggers();
        reportParam = new QRSReportParams();
        configAntennaID = new QRSAntennaID();

        //ACCESS config
        accessAntennaID = new QRSAntennaID();
        accessFilterList = new ArrayList<>();
        accessSeqeunceList = new ArrayList<>();
        qrsAccessParam = new QRSAccessParam();

        accessFilterListCache = new ArrayList<>();
        accessSeqeunceListCache = new ArrayList<>();
        qrsAccessParamCache = new QRSAccessParam();
    }

    /**
     * The lock is on the class, so two threads calling this at the same time cannot each create
     * their own instance.
     */
    public synchronized static Config getConfigInstance() {
        if (configInstance == null) {
            configInstance = new Config();
        }
        return configInstance;
    }

    /**
     * Not synchronized. Call it once, before any cache load or commit, because both read this
     * field.
     */
    public void setContext(Context context){
        this.context = context;
    }

    public synchronized void setReaderCap(QRSReaderCapabilities readercap) {
        readerCap = readercap;
    }

    public synchronized QRSReaderCapabilities getReaderCap() {
        return readerCap;
    }

    /**
     * Stores the caller's object itself and drops the previous one. The argument must not be null,
     * because its getMcc is called for the log line before the assignment.
     */
    public synchronized void setRFConfig(QRSSetReaderConfig rfConfiguration) {
        Log.d(TAG, "setRFConfig called");
        if (rfConfig == null) {
            rfConfig = new QRSSetReaderConfig();
        }
        Log.d(TAG, "rfConfiguration.getMcc()" + rfConfiguration.getMcc());
        rfConfig = rfConfiguration;
    }

    public synchronized QRSSetReaderConfig getRfConfig() {
        return rfConfig;
    }

    public synchronized void clearPrefilters(){
        if (preFilterParamList==null){
            Log.d(TAG," Prefilter null ");
            return;
        }
        Log.v(TAG, "Before Prefilters present : "+preFilterParamList);
        preFilterParamList.clear();
        Log.v(TAG, "After Prefilters present : "+preFilterParamList);
    }

    /**
     * Reads capabilities through the singleton, which is this same object. For example, if the air
     * protocol config reports 2, at most two prefilters can be added.
     */
    public synchronized int getMaxNumPrefilters() {
        QRSReaderCapabilities caps = Config.getConfigInstance().getReaderCap();
        if (caps != null) {
            if (caps.getqRSAirProtocolConfig() != null) {
                return caps.getqRSAirProtocolConfig().getMax_number_select_filters_per_query();
            }
        }
        Log.i(TAG, "cannot get max number of filters");
        return 0;
    }

    /**
     * Only replaces an existing entry. An index equal to the size is rejected, so new entries must
     * go through addPreFilter.
     */
    public synchronized void setPreFilter(QRSPreFilterParam preFilter, int index) {
        if (preFilterParamList == null) {
            Log.i(TAG, "Prefilter not initialized, initializing");
            preFilterParamList = new ArrayList<>();
        }
        if (index < 0 || index >= preFilterParamList.size()) {
            Log.e(TAG,"Prefilter index out of bounds, use addPreFilter to add new prefilter");
            return;
        }
        preFilterParamList.set(index, preFilter);
    }

    /**
     * Drops the filter with only a log line once the list holds as many entries as
     * getMaxNumPrefilters allows. For example, with a limit of 2 and two filters stored, a third
     * call adds nothing.
     */
    public synchronized void addPreFilter(QRSPreFilterParam preFilter) {
        if (preFilterParamList == null) {
            Log.i(TAG, "Prefilter not initialized, initializing");
            preFilterParamList = new ArrayList<>();
        }
        if (preFilterParamList.size() >= getMaxNumPrefilters()) {
            Log.e(TAG,"Maximum number of prefilters reached, not adding");
            return;
        }
        preFilterParamList.add(preFilter);
    }

    /**
     * Removing an entry shifts every later entry down by one, so an index held from before the
     * call may now point at a different filter.
     */
    public synchronized void removePreFilter(int index) {
        if (preFilterParamList == null) {
            Log.i(TAG, "Prefilter not initialized, initializing");
            preFilterParamList = new ArrayList<>();
        }
        if (index < 0 || index >= preFilterParamList.size()) {
            Log.e(TAG,"Prefilter index out of bounds");
            return;
        }
        preFilterParamList.remove(index);
    }

    /**
     * Returns null both for an out-of-range index and for a null entry that was stored, so callers
     * cannot tell these two cases apart from the result.
     */
    public synchronized QRSPreFilterParam getPreFilter(int index) {
        if (preFilterParamList == null) {
            Log.i(TAG, "Prefilter not initialized, initializing");
            preFilterParamList = new ArrayList<>();
        }
        if (index < 0 || index >= preFilterParamList.size()) {
            Log.e(TAG,"Prefilter index out of bounds");
            return null;
        }
        return preFilterParamList.get(index);
    }

    public synchronized int getNumPreFilter() {
        if (preFilterParamList == null) {
            return 0;
        }
        return preFilterParamList.size();
    }

    /**
     * Builds a new list holding only the filters whose getIsActive is true. The filter objects
     * themselves are shared with the live list. A null live list gives a null result, not an empty
     * one.
     */
    public synchronized List<QRSPreFilterParam> getActivePreFilter(){
        List<QRSPreFilterParam> activePreFilterParam;

        if (preFilterParamList == null) {
            return preFilterParamList;
        }
        activePreFilterParam = new ArrayList<>();
        for(QRSPreFilterParam filter : preFilterParamList) {
            if (filter.getIsActive()) {
                activePreFilterParam.add(filter);
            }
        }
        return activePreFilterParam;
    }

    /**
     * Stores the caller's reference, null included. Later changes the caller makes to that object
     * show through getSingulationControl. The trigger and report setters below work the same way.
     */
    public synchronized void setSingulationControl(QRSSingulationControl singCtrl) {
        if (singulationControl == null) {
            singulationControl = new QRSSingulationControl();
        }
        singulationControl = singCtrl;
    }

    public synchronized QRSSingulationControl getSingulationControl() {
        return singulationControl;
    }

    public synchronized void setTriggerParam(QRSStartStopTriggers trigParam) {
        if (triggerParam == null) {
            triggerParam = new QRSStartStopTriggers();
        }
        triggerParam = trigParam;
    }

    public synchronized QRSStartStopTriggers getTriggerParam() {
        return triggerParam;
    }

    public synchronized void setReportParam(QRSReportParams rptParam) {
        Log.d(TAG, "setReportParam called");
        if (reportParam==null){
            reportParam = new QRSReportParams();
        }
        reportParam = rptParam;
    }

    public synchronized QRSReportParams getReportParam() {
        return reportParam;
    }

    /**
     * Copies references, not contents. After this call, edits made through addPreFilter,
     * removePreFilter or setPreFilter also change preFilterParamListCache, because both fields
     * point at the same list.
     */
    public synchronized void prepareCacheToFile() {
        rfConfigCache = this.rfConfig;
        preFilterParamListCache = this.preFilterParamList;
        singulationControlCache = this.singulationControl;
        triggerParamCache = this.triggerParam;
        reportParamCache = this.reportParam;
    }

    /**
     * Lets a caller stage a set of values for commitToCache without touching the live fields that
     * the getters return.
     */
    public synchronized void saveCacheConfig(QRSSetReaderConfig rfConfig, List<QRSPreFilterParam> preFilterParamList,
                                QRSSingulationControl singulationControl, QRSStartStopTriggers triggerParam, QRSReportParams reportParam) {
        rfConfigCache = rfConfig;
        preFilterParamListCache = preFilterParamList;
        singulationControlCache = singulationControl;
        triggerParamCache = triggerParam;
        reportParamCache = reportParam;
    }

    /**
     * Sets only the param and sequence caches. accessFilterListCache is left as it was.
     */
    public synchronized void saveAccessCacheConfig(QRSAccessParam qrsAccessParam, List<QRSAccessSequence> qrsAccessSequenceList ) {
        qrsAccessParamCache = qrsAccessParam;
        accessSeqeunceListCache = qrsAccessSequenceList;
    }

    /**
     * Call prepareCacheToFile or saveCacheConfig first, or the five cache fields are still null.
     * The mode, product resolver flag, config antenna id and advanced singulation flag are read
     * live, so configAntennaID must not be null.
     */
    public synchronized void commitToCache() throws JSONException, IOException {
        ConfigCache.storeToConfigCache(context, qrsMode, rfConfigCache, preFilterParamListCache, singulationControlCache,
                triggerParamCache, reportParamCache,enableProductResolver,configAntennaID.getAntenna_id(), tagAdvancedSingulationControl);
    }

    /**
     * Status codes returned by loadFromCache. Codes carried by the ConfigCache exceptions are
     * passed through unchanged, so callers should compare the result against all of these
     * constants.
     */
    public static final int LOADFROMCACHE_SUCCESS = 0;
    public static final int LOADFROMCACHE_FILE_NOT_FOUND = 1;
    public static final int LOADFROMCACHE_JSON_PARSING_ERROR = 2;
    public static final int LOADFROMCACHE_VALUES_NOT_SUPPORTED = 3;
    public static final int LOADFROMCACHE_FAILURE = 4;
    public static final int LOADCONFIGFROMCACHE_JSON_PARSING_ERROR = 5;
    public static final int LOADCONFIGFROMCACHE_VALUES_NOT_SUPPORTED = 6;
    public static final int LOADACCESSFROMCACHE_JSON_PARSING_ERROR = 7;
    public static final int LOADACCESSFROMCACHE_VALUES_NOT_SUPPORTED = 8;
    public synchronized int loadFromCache() {
        // The file name is fixed, and it is resolved against the app files directory from the
        // context.
        File cacheFile = new File(context.getFilesDir(), "ConfigCache.json");
        try {
            // Any IOException, not only a missing file, is reported as
            // LOADFROMCACHE_FILE_NOT_FOUND. Anything not caught by the earlier handlers becomes
            // LOADFROMCACHE_FAILURE.
            ConfigCache.loadFromConfigCache(cacheFile);
        } catch (IOException x) {
            Log.e(TAG, "loadFromCache: IOException: " + x.getMessage());
            return LOADFROMCACHE_FILE_NOT_FOUND;
        } catch (ConfigCache.ConfigCacheJSONException x) {
            Log.e(TAG, "loadFromCache: ConfigCacheJSONException: " + x.getMessage() + x.getErrorCode());
            return x.getErrorCode();
        } catch (ConfigCache.ValueInvalidException x) {
            Log.e(TAG, "loadFromCache: ValueInvalidException: " + x.getMessage() + x.getErrorCode());
            return x.getErrorCode();
        } catch (Exception x) {
            Log.e(TAG, "loadFromCache: Exception: " + x.getMessage());
            return LOADFROMCACHE_FAILURE;
        }
        return LOADFROMCACHE_SUCCESS;
    }

    /**
     * Works the same way as getMaxNumPrefilters, using the air protocol limit for access sequences
     * and returning 0 when capabilities are missing.
     */
    public synchronized int getMaxNumAccessSequence() {
        QRSReaderCapabilities caps = Config.getConfigInstance().getReaderCap();
        if (caps != null) {
            if (caps.getqRSAirProtocolConfig() != null) {
                return caps.getqRSAirProtocolConfig().get_max_num_access_sequence();
            }
        }
        Log.i(TAG, "cannot get max number of AccessSequence");
        return 0;
    }

    public synchronized void setAccessSequence(QRSAccessSequence accessSequence, int index) {
        if (accessSeqeunceList == null) {
            Log.i(TAG, "AccessSequenceList not initialized, initializing");
            accessSeqeunceList = new ArrayList<>();
        }
        if (index < 0 || index >= accessSeqeunceList.size()) {
            Log.e(TAG,"AccessSequence index out of bounds, use addAccessSequence to add new Access Sequence");
            return;
        }
        accessSeqeunceList.set(index, accessSequence);
    }

    /**
     * Drops the sequence with a log line once the list size reaches getMaxNumAccessSequence. For
     * example, with a limit of 1, only the first sequence is kept.
     */
    public synchronized void addAccessSequence(QRSAccessSequence accessSequence) {
        if (accessSeqeunceList == null) {
            Log.i(TAG, "AccessSequenceList not initialized, initializing");
            accessSeqeunceList = new ArrayList<>();
        }

        if (accessSeqeunceList.size() >= getMaxNumAccessSequence()) {
            Log.e(TAG,"Maximum number of AccessSequence reached, not adding");
            return;
        }
        accessSeqeunceList.add(accessSequence);
    }

    public synchronized void removeAccessSequence(int index) {
        if (accessSeqeunceList == null) {
            Log.i(TAG, "AccessSequenceList not initialized, initializing");
            accessSeqeunceList = new ArrayList<>();
        }
        if (index < 0 || index >= accessSeqeunceList.size()) {
            Log.e(TAG,"AccessSequence index out of bounds");
            return;
        }
        accessSeqeunceList.remove(index);
    }

    public synchronized QRSAccessSequence getAccessSequence(int index) {
        if (accessSeqeunceList == null) {
            Log.i(TAG, "AccessSequenceList not initialized, initializing");
            accessSeqeunceList = new ArrayList<>();
        }
        if (index < 0 || index >= accessSeqeunceList.size()) {
            Log.e(TAG,"AccessSequence index out of bounds");
            return null;
        }
        return accessSeqeunceList.get(index);
    }

    public synchronized int getNumAccessSequence() {
        if (accessSeqeunceList == null) {
            return 0;
        }
        return accessSeqeunceList.size();
    }

/**
 * Returns the live list, so changes a caller makes to it skip the limit check in
 * addAccessSequence.
 */
public synchronized List<QRSAccessSequence> getAccessSeqeunceList(){
        return accessSeqeunceList;
}

    /**
     * Like getActivePreFilter, it returns a new list of the active sequences, or null when the
     * live list is null.
     */
    public synchronized List<QRSAccessSequence> getActiveAccessSeqeunceList(){
        List<QRSAccessSequence> activeAccessSequenceList;

        if (accessSeqeunceList == null) {
            return accessSeqeunceList;
        }
        activeAccessSequenceList = new ArrayList<>();
        for(QRSAccessSequence item : accessSeqeunceList) {
            if (item.getIsActive()) {
                activeAccessSequenceList.add(item);
            }
        }
        return activeAccessSequenceList;
    }

    /**
     * Stores the reference as given. The filter list inside it may be the live accessFilterList.
     */
    public synchronized void setAccesParam(QRSAccessParam accessParam){
        qrsAccessParam = accessParam;
    }

    public synchronized QRSAccessParam getAccessParam(){
        return qrsAccessParam;
    }

    /**
     * Builds a new param that keeps the multi-tag flag and antenna ID but holds only the active
     * filters. If the param or its filter list is null, it returns the stored param itself instead
     * of a copy.
     */
    public synchronized QRSAccessParam getActiveAccessParam() {
        List<QRSAccessFilter> qRSActiveAccessFilter;
        QRSAccessParam activeAccessParam;

        if (qrsAccessParam == null || qrsAccessParam.getqRSAccessFilter() == null) {
            return qrsAccessParam;
        }
        qRSActiveAccessFilter = new ArrayList<>();
        for (QRSAccessFilter item : qrsAccessParam.getqRSAccessFilter()) {
            if (item.getIsActive()) {
                    qRSActiveAccessFilter.add(item);
            }
        }
            activeAccessParam = new QRSAccessParam(qrsAccessParam.isIs_multi_tag(), qrsAccessParam.getqRSAntennaID(), qRSActiveAccessFilter);
            return activeAccessParam;
    }
    /**
     * Shares references in the same way as prepareCacheToFile, so later edits to the live access
     * sequence list also reach the cache.
     */
    public synchronized void prepareAccessCacheToFile() {
        this.accessSeqeunceListCache = this.accessSeqeunceList;
        this.qrsAccessParamCache = this.qrsAccessParam;

    }

    /**
     * The two sizes are logged only so the live list and the cache can be compared. Only the
     * cached sequences and param are written.
     */
    public synchronized void commitAccessConfigToCache() throws JSONException, IOException {
        int accessSeqeunceListsize =0;
        int cacheListsize =0;
        if (accessSeqeunceList != null){
            accessSeqeunceListsize= this.accessSeqeunceList.size();
        }
        if (accessSeqeunceListCache != null){
            cacheListsize = this.accessSeqeunceListCache.size();
        }
        Log.d(TAG, "commitAccessConfigToCache accessSeqeunceList size before: commitAccessConfigToCache: "+accessSeqeunceListsize);
        Log.d(TAG, "commitAccessConfigToCache accessSeqeunceListCache size before: commitAccessConfigToCache: "+cacheListsize);
        ConfigCache.storeAccessToConfigCache(context, accessSeqeunceListCache, qrsAccessParamCache);
    }

    public synchronized void setMaxTagStored(int numTag) {
        maxTagStored = numTag;
    }

    public synchronized int getMaxTagStored() {
        return maxTagStored;
    }

    /**
     * Not synchronized, unlike most setters here. commitToCache reads whatever value is current
     * when it runs.
     */
    public void setQRSMode(int qrsMode) {
        this.qrsMode = qrsMode;
    }

    public int getQRSMode() {
        return qrsMode;
    }

    /**
     * Replaces readerCap with a fixed capability set, so that the limit checks and
     * setDummyConfigValues have data to work on.
     */
    public synchronized void setDummyReaderCap() {

       {
            // Sixteen power entries, from -500 to 1000 in steps of 100.
            List<Integer> txPowerTable = Arrays.asList(-500,-400,-300,-200,-100,0,100,200,300,400,500,600,700,800,900,1000);

            List<Integer> freq1 = Arrays.asList(902250,1804500,2706750,3609000,4511250,5413500,6315750,7218000,8120250);
            List<Integer> freq2 = Arrays.asList(2,4,6);
            List<Integer> freq3 = Arrays.asList(906250,1812500,2718750,3625000,4531250,5437500,6343750,7250000,8156250);
            List<Integer> freq4 = Arrays.asList(8,10,12);
            List<Integer> freq5 = Arrays.asList(910250,1820500,2730750,3641000,4551250,5461500,6371750,7282000,8192250);
            List<Integer> freq7 = Arrays.asList(914250,1828500,2742750,3657000,4571250,5485500,6399750,7314000,822825);

            // regionDomain1 uses the four odd tables and regionDomain3 the two even ones.
            List<List<Integer>> odd_freq_table = Arrays.asList(freq1,freq3,freq5,freq7);
            List<List<Integer>> even_freq_table = Arrays.asList(freq2,freq4);

            QRSRegionDomainBasedCapability regionDomain1 = new QRSRegionDomainBasedCapability(1,true ,odd_freq_table,1000,2);
            QRSRegionDomainBasedCapability regionDomain3 = new QRSRegionDomainBasedCapability(3,true ,even_freq_table,30,55);

            // The capability list holds regionDomain1 alone. That is why get(0) in
            // setDummyConfigValues returns it.
            List<QRSRegionDomainBasedCapability> qRSRegionDomainBasedCapability = Arrays.asList(regionDomain1);

            List<Integer> tari1 = Arrays.asList(25000);
            List<Integer> tari2 = Arrays.asList(20000,25000);
            List<Integer> tari3 = Arrays.asList(25000);

            QRSPhyModeTable phyModeTbl1 = new QRSPhyModeTable(1,2,3,4,5,6,tari1,7,true);
            QRSPhyModeTable phyModeTbl2 = new QRSPhyModeTable(10,20,30,40,50,60,tari2,70,false);
            QRSPhyModeTable phyModeTbl3 = new QRSPhyModeTable(10,20,30,40,50,60,tari3,70,false);
            // Entry order in this list is the phy mode index used by setDummyConfigValues. For
            // example, index 1 gives phyModeTbl2, whose tari values are 20000 and 25000.
            List<QRSPhyModeTable> qRSPhyModeTable = Arrays.asList(phyModeTbl1,phyModeTbl2,phyModeTbl3);

            QRSRegulatoryConfig regCap = new QRSRegulatoryConfig(txPowerTable,qRSRegionDomainBasedCapability,qRSPhyModeTable);

            QRSAirProtocolConfig airCap = new QRSAirProtocolConfig(false,true,false,
                    false,true,false,false,false,false,false,
                    false,false,true,true,true,4,4,false,
                    true,true,true);

            // Any earlier capabilities are discarded, so limits read afterwards come from airCap.
            readerCap = new QRSReaderCapabilities(regCap,airCap);
        }
    }

    public void setDummyQRSMode() {
        setQRSMode(1);
    }
    /**
     * Requires readerCap to hold a regulatory config with at least one region domain entry, a
     * non-empty frequency table, a phy mode table, and an air protocol config; otherwise a chained
     * getter or list access throws. It is not synchronized itself, but each setter it calls is.
     */
    public void setDummyConfigValues() {
        QRSSetReaderConfig rfConfiguration = new QRSSetReaderConfig();
        String mccSelected = "US";
        int maxBits;
        /* Setting mcc code of US as Default */
        rfConfiguration.setMcc(getCountryCode(mccSelected));
        rfConfiguration.setReg_domain_tbl_index(0) /*Set index of chosen Region domain table*/;
        rfConfiguration.setqRSAntennaID(new QRSAntennaID(0));


        //Optimal settings can change based on the region
        QRSRegionDomainBasedCapability regionDomainBasedList =
                readerCap.getqRSRegulatoryConfig().
                        getqRRegionDomainBasedCapability().get(0);
        /* index can change */

        /* Give tx_power in multiples of 100*dbm (to avoid float type) example 15 dbm can be given as (15*100) */
        int txPower = 1000;
        Log.d(TAG, "setDummyConfigValues: txPower: " + txPower);
        rfConfiguration.setTx_power(txPower);

        /*Choose from supported_freq_table of Region table and give its index*/
        List<List<Integer>> supportedFreqTable = regionDomainBasedList.getSupported_freq_table();
        // indexOf finds the first element equal to this one, and get(0) is always equal to itself,
        // so the hop table index is always 0.
        List<Integer> hopTable = supportedFreqTable.get(0);
        Log.d(TAG, "setDummyConfigValues: hopTableIdx: " + supportedFreqTable.indexOf(hopTable));
        rfConfiguration.setHop_table_index(supportedFreqTable.indexOf(hopTable));

        List<Integer> fixedFreqListIndices = new ArrayList<Integer> (); // channel_index that we give to SDK is the index of the frequency in the hop_table
        // When hopping is off, every channel of the first table is chosen. For example, a table of
        // 9 frequencies gives the indices 0 to 8. When hopping is on, an empty list is set.
        if (regionDomainBasedList.isHopping_enabled() == false) {
            /* pick desired frequency indices from the supported_freq_table of Region domain table */
            List<Integer> freqList = supportedFreqTable.get(0);
            for (int i = 0; i < freqList.size(); i++) {
                fixedFreqListIndices.add(i);
            }
        }
        Log.d(TAG, "setDummyConfigValues: channelIdx: " + fixedFreqListIndices);
        rfConfiguration.setChannel_index(fixedFreqListIndices);

        /*Physical mode table index which chosen based on region, it depends on Region domain table index selected earlier,
        * So be carefull of this combination */
        int phyModeTableIdx = 0;
        int supportedPhyModeTableMask = regionDomainBasedList.getSupported_phy_mode_tbl_msk();
        Log.d(TAG, "setDummyConfigValues: supportedPhyModeTableMask: " + supportedPhyModeTableMask);
        // Finds the smallest maxBits where 2 to that power is larger than the mask. For example, a
        // mask of 2 gives maxBits 2, and a mask of 0 or below gives 0.
        for (maxBits = 0; Math.pow(2, maxBits) <= supportedPhyModeTableMask; maxBits++);
        Log.d(TAG, "setDummyConfigValues: maxBits: " + maxBits);
        // Picks the lowest set bit of the mask. For a mask of 2, bit 0 is clear and bit 1 is set,
        // so the index is 1. A mask of 0 leaves the index at 0.
        for (phyModeTableIdx = 0; phyModeTableIdx < maxBits && (supportedPhyModeTableMask & (1 << phyModeTableIdx)) == 0; phyModeTableIdx++);
        Log.d(TAG, "setDummyConfigValues: phyModeIdx: " + phyModeTableIdx);
        rfConfiguration.setPhy_mode_index(phyModeTableIdx);

        /*Set tari to max/min(based on requirement ) tari from physical mode table index chosen above */
        QRSPhyModeTable phyModeTable = readerCap.getqRSRegulatoryConfig().
                        getqRSPhyModeTable().get(phyModeTableIdx);
        // Collections.max throws on an empty list, so the chosen phy mode table must list at least
        // one tari.
        int tari = Collections.max(phyModeTable.getTari());
        Log.d(TAG, "setDummyConfigValues: tari: " + tari);
        rfConfiguration.setTari(tari);
        Log.d(TAG, "rfConfiguration.getMcc(): " + rfConfiguration.getMcc());
        Log.d(TAG, "Calling Config.getConfigInstance().setRFConfig()");

        // Only after this call does getRfConfig return the new configuration.
        setRFConfig(rfConfiguration);

        {

            /////////////////PRE FILTER//////////////////////////////////////////////////////
            /*One examplary prefilter is set using addPreFilter[index=0],
            please check maxFilter assert conditions in its api and set accordingly */
            int maxFilters = getConfigInstance().getReaderCap().getqRSAirProtocolConfig().getMax_number_select_filters_per_query();
            // Only tries the add when the limit is at least 1. addPreFilter checks the current
            // list size again, so a second call to this method adds no filter once the list is
            // full.
            if (maxFilters-1 >= 0) {
                QRSPreFilterParam preFilter = new QRSPreFilterParam();
                preFilter.setqRSMemoryBank(new QRSMemoryBank(1));/* Filter memory bank */
                preFilter.setMsbPtr(0x20);/*[Used for pattern to compare] Bit Ptr*/
                preFilter.setTagMaskToCompareBitCount(0x0);/*Count of tag pattern*/
                List<Integer> tagPatternInt = new ArrayList<Integer>();/*Tag pattern data list of integer */
                preFilter.setTagMaskToCompare(tagPatternInt);
                preFilter.setTruncate(0x01);/*Truncate enable or not enum*/
                preFilter.setSelectSimplifiedAction(0x00);/*SL flag action(assert|deassert)*/
                preFilter.setTarget(0x04);/*Select target inv flag|SL flag*/
                preFilter.setAction(0x00);/*Select state action*/
                preFilter.setIsActive(true); /*Active status*/
                this.addPreFilter(preFilter);/*Add this filter to current config instance*/
            }

            // These two values are stored live and are what commitToCache writes for the advanced
            // singulation flag and the antenna id.
            settagAdvancedSingulationControl(true);
            setConfigAntennaID(new QRSAntennaID(0));
            ////////////////SINGULATION CONTROL/////////////////////////////////////////////////////////////
            QRSSingulationControl singulationControl = new QRSSingulationControl();
            singulationControl.setSession(0x0);/*Session enum*/
            singulationControl.setqRSTarget(0x0);/*Target Enum*/
            singulationControl.setqRSSelSl(0x0);/*Sl selection enum*/
            singulationControl.setTag_count(0x0);/*Tag population count*/
            singulationControl.setTag_in_coverage_time_ms(0x0);/*Tag in coverage time*/
            this.setSingulationControl(singulationControl);/*Set to current config instance*/

            //////////////START STOP TRIGGERS//////////////////////////////////////////////////
            QRSStartStopTriggers startStopTriggers = new QRSStartStopTriggers();

            // The int literal 0xFFFFFFFF used below equals -1 in Java.
            startStopTriggers.setStartTriggerType(0x0);/*Start trigger mode enum*/
            startStopTriggers.setUtctime("NOT Applicable");/*UTC time format example 10:30 AM GMT +05:30*/
            startStopTriggers.setOffset(-1L);
            startStopTriggers.setPeriod(-1L);
            startStopTriggers.setDuration(-1L);
            startStopTriggers.setStopTriggerType(0x2);/*Stop trigger mode enum*/
            startStopTriggers.setTimeout(-1L);/*Timeout value in ms*/
            startStopTriggers.setTagFoundtrigger(0xFFFFFFFF);/*Tags found this much*/
            startStopTriggers.setNumber_of_tags(0xFFFFFFFF);/*Number of tags found*/
            startStopTriggers.setNum_of_attempts(0xFFFFFFFF);/*Number of attempts*/
            startStopTriggers.setIdle_time(-1L);/*Waiting time in ms between each tries*/
            this.setTriggerParam(startStopTriggers);/*Sets to current config instance*/

            //////////////REPORT PARAMS///////////////////////////////////////////////////////////////
            QRSReportParams reportParameters = new QRSReportParams();
            // A new QRSPostProcessing is set before the group line below, because that line
            // reaches the group through this object.
            reportParameters.setTrigger_type(0);/*Report should be generated to the App when*/
            reportParameters.setNumber_of_trigger_event(1);/*If the above trigger type is idle time*/
            reportParameters.setReport_first_found_time_stamp(false);/*Report first found time stamp*/
            reportParameters.setReport_last_found_time_stamp(false);/*Report last found time stamp*/
            reportParameters.setReport_peak_rssi(false);/*Report peak rssi value*/
            reportParameters.setReport_tag_found_count(false);/*Report tag found count*/
            reportParameters.setReport_pc(true);/*Report pc*/
            reportParameters.setReport_crc(true);/*report crc*/
            reportParameters.setReport_xpc(false);/*Report xpc*/
            reportParameters.setReport_dup(false);/*Report duplicate*/
            //Post processing
            reportParameters.setqRSPostProcessing(new QRSPostProcessing());

            //Grouping
            reportParameters.getqRSPostProcessing().getqRSGroup().setTagMaskToCompare("");
            this.setReportParam(reportParameters);/*Sets to current config ins*/

        }
    }

    /**
     * Needs reader capabilities with an air protocol config, because it reads the access sequence
     * limit through chained getters. Each add is still checked against its limit, so calling this
     * again on full lists adds nothing.
     */
    public void setDummyAccessConfigValues(){

        {
        QRSAccessParam accessParam = new QRSAccessParam();
            accessParam.setqRSAntennaID(new QRSAntennaID(0));
            accessParam.setIs_multi_tag(false);
        QRSAccessFilter accessFilter = new QRSAccessFilter();
        accessFilter.setqRSMemoryBank(new QRSMemoryBank(1));
        accessFilter.setMSBPtr(10);
        accessFilter.setTagPatternBitCount(16);
         List<Integer> mask = Arrays.asList(16,16,16,16);
        List<Integer> accessTagdata = Arrays.asList(1,2,3,4);
        accessFilter.setTagPattern(accessTagdata);
        accessFilter.setTagPatternMask(mask);
        accessFilter.setqRSAccessFilterCriterion(new QRSAccessFilterCriterion(0));
        // getMaxNumAccessFilter returns 4 when capabilities are present and 0 otherwise. In the
        // second case this filter is dropped.
        addAccessFilter(accessFilter);

        // The param gets the live filter list, so later changes through addAccessFilter or
        // removeAccessFilter also show up in its filters.
        accessParam.setqRSAccessFilter(getAccessFilterList());

        setAccesParam(accessParam);

        //QRS Access Sequence List
                int maxCount = getConfigInstance().getReaderCap().getqRSAirProtocolConfig().get_max_num_access_sequence();
                        // The read sequence needs a limit of at least 1, and the write sequence
                        // below needs at least 2, so a limit of 1 keeps only the read.
                        if(maxCount > 0)
                        {
                            QRSReadParam readParam = new QRSReadParam();
                            readParam.setMemBank(new QRSMemoryBank(1));
                            readParam.setOpCode(new QRSOpcode(1));
                            readParam.setAccess_password(1234L);
                            readParam.setWord_count(4);
                            readParam.setWord_ptr(0);
                            QRSAccessSequence accessSequenceRead = new QRSAccessSequence();
                            // 0->QRSRead 1->QRSWrite
                            accessSequenceRead.setAccessCmdType(0);
                            accessSequenceRead.setqRSReadParam(readParam);
                            addAccessSequence(accessSequenceRead);
                }
                        if(maxCount > 1) {
                            QRSWriteParam writeParam = new QRSWriteParam();
                            writeParam.setMemBank(new QRSMemoryBank(1));
                            writeParam.setOpCode(new QRSOpcode(2));
                            writeParam.setAccess_password(5678L);
                            writeParam.setWord_ptr(1);

                            List<Integer> writeData = new ArrayList<>();
                            writeData.add(10);
                            writeData.add(20);
                            writeData.add(30);
                            writeData.add(40);
                            writeData.add(50);
                            writeData.add(60);
                            writeParam.setWrite_data(writeData);

                            QRSAccessSequence accessSequenceWrite = new QRSAccessSequence();
                            accessSequenceWrite.setAccessCmdType(1);
                            accessSequenceWrite.setqRSWriteParam(writeParam);
                            addAccessSequence(accessSequenceWrite);
                        }
                        }

    // End of Access Param//
    }

    /**
     * Shared by all calls and instances, so consecutive getDummyTagReport calls keep counting from
     * where the last call stopped.
     */
    static int uiiLastNum=1;
    /**
     * Each report gets four zero values and then four counter values. Everything goes into a
     * single QRSReportList, and a count of 0 gives one list with no reports.
     */
    public List<QRSReportList> getDummyTagReport(int numReports) {
        List<QRSReportList> reportists = new ArrayList<>();
        List<QRSReport> reports = new ArrayList<>();
        for (int i = 0; i < numReports; ++i) {
            QRSReport tagReport = new QRSReport();
            List<Integer> uii = new ArrayList<>();
            for(int j=0; j<4; ++j){
                uii.add(0); //PC+XPC
            }
            for(int j=0; j<4; ++j){
                uii.add(uiiLastNum);
                // This moves the counter up by one until it reaches 10 and then resets it to 1.
                // Starting from 1, the first report gets 1, 2, 3, 4 with a counter of 5
                // afterwards, and the third report gets 9, 10, 1, 2.
                uiiLastNum = uiiLastNum+1 <= 10? ++uiiLastNum : 1;
            }
            tagReport.set_Uii_data(uii);
            tagReport.set_Tag_found_count(5);
            tagReport.set_Peak_rssi_valid(true);
            // Uses the counter after this report's values were taken. For example, the first
            // report gets -500 and the second -900.
            tagReport.set_Peak_rssi_dbm100(uiiLastNum*100*-1);
            reports.add(tagReport);
        }
        QRSReportList tagList = new QRSReportList(reports);
        reportists.add(tagList);
        return reportists;
    }

    /**
     * Names come back in insertion order: INDIA, US, CANADA, TAIWAN, CHINA, FRANCE, NETHERLANDS.
     */
    public String[] getCountryList(){
        return mccMap.keySet().toArray(new String[mccMap.keySet().size()]);
    }

    /**
     * Keys must match exactly, case included. For example, "US" gives 310, while "us" or an
     * unknown name gives 0.
     */
    public int getCountryCode(String country){
        int countryCode = 0;

        if (mccMap.containsKey(country)) {
            countryCode = mccMap.get(country);
            return countryCode;
        }
        return countryCode;
    }
    /**
     * The int is autoboxed and compared by value against the stored codes.
     */
    public boolean isCountryCodeSupported(int countryCode){
        boolean isCountryCodeSuported = false;

        if (mccMap.containsValue(countryCode)){
            isCountryCodeSuported = true;
            return isCountryCodeSuported;
        }
        return isCountryCodeSuported;
    }

    /**
     * Returns the position in insertion order. For example, 310 gives 1, and a code that is not in
     * the table gives -1.
     */
    public int getCountryIndex(int mccCode){
        int index = 0;
        for(Map.Entry<String, Integer> entry : mccMap.entrySet()) {
            if(entry.getValue().equals(mccCode)){
                return index;
            }
            index++;
        }
        return -1;
    }

    public boolean getAdvancedSingulationControl() {
        return (tagAdvancedSingulationControl);
    }

    public void settagAdvancedSingulationControl(boolean check) {
        tagAdvancedSingulationControl = check;
    }

    public QRSAntennaID getConfigAntennaID() {
        return configAntennaID;
    }

    /**
     * Stores the argument as is. commitToCache calls getAntenna_id on this field, so a null value
     * makes that commit fail.
     */
    public void setConfigAntennaID(QRSAntennaID antID) {
        if (configAntennaID == null) {
            configAntennaID = new QRSAntennaID();
        }
        this.configAntennaID = antID;
    }


    public QRSAntennaID getAccessAntennaID() {
        return accessAntennaID;
    }

    public void setAccessAntennaID(QRSAntennaID antID) {
        if (accessAntennaID == null) {
            accessAntennaID = new QRSAntennaID();

        }
        this.accessAntennaID = antID;
    }

    /**
     * The cap is the constant 4 whenever capabilities with an air protocol config exist, not a
     * value read from them.
     */
    public synchronized int getMaxNumAccessFilter() {
        QRSReaderCapabilities caps = Config.getConfigInstance().getReaderCap();
        if (caps != null) {
            if (caps.getqRSAirProtocolConfig() != null) {
                return (4);
            }
        }
        Log.i(TAG, "cannot get max number of AccessFilter");
        return 0;
    }


    /**
     * Only replaces existing entries, like setPreFilter. New filters must be added through
     * addAccessFilter.
     */
    public synchronized void setAccessFilter(QRSAccessFilter accessFilter, int index) {
        if (accessFilterList == null) {
            Log.i(TAG, "accessFilterList not initialized, initializing");
            accessFilterList = new ArrayList<>();
        }
        if (index < 0 || index >= accessFilterList.size()) {
            Log.e(TAG,"accessFilter index out of bounds, use addAccessFilter to add new accessFilter");
            return;
        }
        accessFilterList.set(index, accessFilter);
    }

    /**
     * Drops the filter once four are stored, or always when getMaxNumAccessFilter returns 0.
     */
    public synchronized void addAccessFilter(QRSAccessFilter accessFilter) {
        if (accessFilterList == null) {
            Log.i(TAG, "accessFilterList not initialized, initializing");
            accessFilterList = new ArrayList<>();
        }
        if (accessFilterList.size() >= getMaxNumAccessFilter()) {
            Log.e(TAG,"Maximum number of AccessFilter reached, not adding");
            return;
        }
        accessFilterList.add(accessFilter);
    }

    /**
     * Later filters shift down by one index, and an access param sharing this list sees the
     * removal too.
     */
    public synchronized void removeAccessFilter(int index) {
        if (accessFilterList == null) {
            Log.i(TAG, "accessFilterList not initialized, initializing");
            accessFilterList = new ArrayList<>();
        }
        if (index < 0 || index >= accessFilterList.size()) {
            Log.e(TAG,"accessFilter index out of bounds");
            return;
        }
        accessFilterList.remove(index);
    }

    /**
     * Returns null for an out-of-range index, in the same way as getPreFilter.
     */
    public synchronized QRSAccessFilter getAccessFilter(int index) {
        if (accessFilterList == null) {
            Log.i(TAG, "accessFilterList not initialized, initializing");
            accessFilterList = new ArrayList<>();
        }
        if (index < 0 || index >= accessFilterList.size()) {
            Log.e(TAG,"accessFilter index out of bounds");
            return null;
        }
        return accessFilterList.get(index);
    }

    public synchronized int getNumAccessFilter() {
        if (accessFilterList == null) {
            return 0;
        }
        return accessFilterList.size();
    }
    /**
     * Returns the live list itself, which setDummyAccessConfigValues stores inside the access
     * param.
     */
    public synchronized List<QRSAccessFilter> getAccessFilterList() {

        return accessFilterList;
    }

    public boolean isEnableProductResolver() {
        return enableProductResolver;
    }

    /**
     * Not synchronized. The value is read when commitToCache runs.
     */
    public void setEnableProductResolver(boolean enableProductResolver) {
        this.enableProductResolver = enableProductResolver;
    }
}
