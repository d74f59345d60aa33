package com.DRASANO.Configs;

import android.content.Context;
import android.os.SystemProperties;
import android.util.Log;

import com.qti.qrs.QRSAccessFilter;
import com.qti.qrs.QRSAccessFilterCriterion;
import com.qti.qrs.QRSAccessParam;
import com.qti.qrs.QRSAccessSequence;
import com.qti.qrs.QRSAntennaID;
import com.qti.qrs.QRSAuthParam;
import com.qti.qrs.QRSGroup;
import com.qti.qrs.QRSLockParam;
import com.qti.qrs.QRSMemoryBank;
import com.qti.qrs.QRSOpcode;
import com.qti.qrs.QRSOtherParam;
import com.qti.qrs.QRSPhyModeTable;
import com.qti.qrs.QRSPostFilter;
import com.qti.qrs.QRSPostProcessing;
import com.qti.qrs.QRSPreFilterParam;
import com.qti.qrs.QRSReadParam;
import com.qti.qrs.QRSRegionDomainBasedCapability;
import com.qti.qrs.QRSReportParams;
import com.qti.qrs.QRSSetReaderConfig;
import com.qti.qrs.QRSSingulationControl;
import com.qti.qrs.QRSStartStopTriggers;
import com.qti.qrs.QRSUntraceableParam;
import com.qti.qrs.QRSWriteParam;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handler of the Config Cache File, a JSON cache which stores the config and access fields.
 * It has loader functions and writer functions.
 */
public class ConfigCache {

    private static final String TAG = "ConfigCache";


    /**
     * The default error code for exceptions created without an explicit one.
     */
    private static final int DEFAULT_ERROR_CODE = -1;
    public static final String CONFIGCACHE_FILENAME = "ConfigCache.json";
    private static final String BASEBAND_PROPERTY ="ro.baseband";
    /**
     * The entries are lowercase because qrsModeValid lowercases the baseband before comparing. The
     * match is on the whole string, not a prefix.
     */
    private static final List<String> dataServicesDisabledBands = new ArrayList<>(Arrays.asList("apq", "sda", "qcs"));


    /**
     * Reads the Config Cache File and load the Fields to Config singleton
     * while loading fields, also validate the field before loading it.
     *
     * @param configCacheDataFile
     *         the config cache file to read
     * @throws ValueInvalidException
     *         thrown if Invalid value is read from File
     * @throws ConfigCacheJSONException
     *         thrown if Invalid JSON is seen in File
     * @throws IOException
     *         any IO Exception, or problems with both config and access sections
     */
    public static void loadFromConfigCache(File configCacheDataFile)
            throws ValueInvalidException, ConfigCacheJSONException, IOException {
        // The whole file is read into memory because the JSON parser needs the complete text; the
        // newline keeps line breaks inside the text.
        FileReader reader = new FileReader(configCacheDataFile);
        BufferedReader bufferReader = new BufferedReader(reader);
        StringBuilder configCacheContentBuilder = new StringBuilder();
        String line = bufferReader.readLine();
        while (line != null) {
            configCacheContentBuilder.append(line).append("\n");
            line = bufferReader.readLine();
        }
        bufferReader.close();
        String configCacheResponse = configCacheContentBuilder.toString();
        JSONObject configJSONObject;
        try {
            configJSONObject = new JSONObject(configCacheResponse);
        } catch (JSONException e) {
            // Code 2 means the file is not a JSON object at all; neither section is attempted in
            // that case.
            throw new ConfigCacheJSONException("Invalid JSON structure: " + e.getMessage(), Config.LOADFROMCACHE_JSON_PARSING_ERROR);
        }

        // Error codes: 4 = both sections failed, 5/6 = config section, 7/8 = access section
        int failureReason = Config.LOADFROMCACHE_SUCCESS;
        // Both sections are always attempted, so a valid config section is applied to Config even
        // when the access section is rejected, and the reverse. Only when both fail is the
        // combined code 4 raised.
        try {
            JSONObject mainConfigJSONObject = configJSONObject.getJSONObject("config");
            loadConfigFromCache(mainConfigJSONObject);
        } catch (JSONException e) {
            Log.e(TAG, "Invalid JSON structure for Config Cache:  " + e.getMessage());
            failureReason = Config.LOADCONFIGFROMCACHE_JSON_PARSING_ERROR;
        } catch (ValueInvalidException e) {
            Log.e(TAG, "Invalid input for Config Cache:  " + e.getMessage());
            failureReason = Config.LOADCONFIGFROMCACHE_VALUES_NOT_SUPPORTED;
        }
        try {
            JSONObject accessConfigJSONObject = configJSONObject.getJSONObject("access");
            loadAccessConfigFromCache(accessConfigJSONObject);
        } catch (JSONException e) {
            Log.e(TAG, "Invalid JSON structure for Access Cache:  " + e.getMessage());
            if (failureReason == Config.LOADFROMCACHE_SUCCESS)
                failureReason = Config.LOADACCESSFROMCACHE_JSON_PARSING_ERROR;
            else failureReason = Config.LOADFROMCACHE_FAILURE;
        }catch (ValueInvalidException e) {
            Log.e(TAG, "Invalid input for Access Cache:  " + e.getMessage());
            if (failureReason == Config.LOADFROMCACHE_SUCCESS)
                failureReason = Config.LOADACCESSFROMCACHE_VALUES_NOT_SUPPORTED;
            else failureReason = Config.LOADFROMCACHE_FAILURE;
        }
        if (failureReason != Config.LOADFROMCACHE_SUCCESS) {
            switch (failureReason) {
                case Config.LOADCONFIGFROMCACHE_JSON_PARSING_ERROR ->
                        throw new ConfigCacheJSONException("Invalid JSON structure for Config Cache: ", Config.LOADCONFIGFROMCACHE_JSON_PARSING_ERROR);
                case Config.LOADCONFIGFROMCACHE_VALUES_NOT_SUPPORTED ->
                        throw new ValueInvalidException("Invalid input for Config Cache: ", Config.LOADCONFIGFROMCACHE_VALUES_NOT_SUPPORTED);
                case Config.LOADACCESSFROMCACHE_JSON_PARSING_ERROR ->
                        throw new ConfigCacheJSONException("Invalid JSON structure for Access Cache: ", Config.LOADACCESSFROMCACHE_JSON_PARSING_ERROR);
                case Config.LOADACCESSFROMCACHE_VALUES_NOT_SUPPORTED ->
                        throw new ValueInvalidException("Invalid input for Access Cache: ", Config.LOADACCESSFROMCACHE_VALUES_NOT_SUPPORTED);
                case Config.LOADFROMCACHE_FAILURE ->
                        throw new IOException("Problem with both Cache: ");
                default -> {
                }
            }
        }

        // QRSMode is applied only after both sections loaded without error. Its failures reuse the
        // config-section codes 5 and 6, so callers cannot tell them apart from other config
        // errors.
        try {
            JSONObject mainConfigJSONObject = configJSONObject.getJSONObject("config");
            loadQRSModeFromCache(mainConfigJSONObject);
        } catch (JSONException e) {
            Log.e(TAG, "Invalid JSON structure for QRSMode:  " + e.getMessage());
            throw new ConfigCacheJSONException("Invalid JSON structure for QRSMode: ", Config.LOADCONFIGFROMCACHE_JSON_PARSING_ERROR);
        } catch (ValueInvalidException e) {
            Log.e(TAG, "Invalid input for QRSMode:  " + e.getMessage());
            throw new ValueInvalidException("Invalid input for QRSMode: ", Config.LOADCONFIGFROMCACHE_VALUES_NOT_SUPPORTED);
        }
    }

    /**
     * Reads the QRSMode field from the ConfigCache JSON and sets it in the Config instance
     */
    public static void loadQRSModeFromCache(JSONObject mainConfigJSONObject)
            throws JSONException, ValueInvalidException {
        // A missing or non-integer key throws JSONException. Which values pass depends on the
        // device baseband property, so the same file can load on one device and fail on another.
        int qrsMode = mainConfigJSONObject.getInt("QRSMode");

        Log.d(TAG, "Attempting to read QRSMode: " + qrsMode);

        if (!qrsModeValid(qrsMode)) {
            throw new ValueInvalidException("QRSMode: " + qrsMode + " is Invalid");
        }

        Config.getConfigInstance().setQRSMode(qrsMode);
        Log.d(TAG, "QRSMode set successfully: " + qrsMode);
    }

    /**
     * Reads values from config cache JSON object and loads it to Config
     *
     * @param mainConfigJSONObject
     *         config cache JSON object
     * @throws JSONException
     *         thrown if JSON is not matching the spec
     * @throws ValueInvalidException
     *         thrown if invalid values are loaded
     */
    public static void loadConfigFromCache(JSONObject mainConfigJSONObject) throws JSONException, ValueInvalidException {
        // RFConfig load
        JSONObject RFConfigJSONObject = mainConfigJSONObject.getJSONObject("RFConfig");
        Log.d(TAG, "RFConfig JSON: " + RFConfigJSONObject.toString());
        QRSSetReaderConfig RFConfigJavaObject = rfConfigJSONObjectToJavaObject(RFConfigJSONObject);
        Log.d(TAG, "RFConfig converted to Java object: " + RFConfigJavaObject.toString());
        // PreFilterparam load
        JSONObject PreFilterparamJSONObject = mainConfigJSONObject.getJSONObject("PreFilterparam");
        Log.d(TAG, "PreFilterparam JSON: " + PreFilterparamJSONObject.toString());
        List<QRSPreFilterParam> PreFilterparamList =
                preFilterparamJSONObjectToListOfPreFilterparam(PreFilterparamJSONObject);
        Log.d(TAG, "PreFilterparam list size: " +
                (PreFilterparamList != null ? PreFilterparamList.size() : "null"));
        // SingulationControl load
        JSONObject SingulationControlJSONObject = mainConfigJSONObject.getJSONObject("SingulationControl");
        Log.d(TAG, "SingulationControl JSON: " + SingulationControlJSONObject.toString());
        QRSSingulationControl SingulationControlJavaObject =
                singulationControlJSONObjectToJavaObject(SingulationControlJSONObject);
        Log.d(TAG, "SingulationControl converted to Java object: " + SingulationControlJavaObject.toString());
        //TriggerParam load
        JSONObject TriggerParamJSONObject = mainConfigJSONObject.getJSONObject("TriggerParam");
        Log.d(TAG, "TriggerParam JSON: " + TriggerParamJSONObject.toString());
        QRSStartStopTriggers TriggerParamJavaObject = triggerParamJSONObjectToJavaObject(TriggerParamJSONObject);
        Log.d(TAG, "TriggerParam converted to Java object: " + TriggerParamJavaObject.toString());
        // ReportParam load
        JSONObject ReportParamJSONObject = mainConfigJSONObject.getJSONObject("ReportParam");
        Log.d(TAG, "ReportParam JSON: " + ReportParamJSONObject.toString());
        QRSReportParams ReportParamJavaObject = reportParamJSONObjectToJavaObject(ReportParamJSONObject);
        Log.d(TAG, "ReportParam converted to Java object: " + ReportParamJavaObject.toString());
        Log.d(TAG, "rfConfiguration.getMcc(): " + RFConfigJavaObject.getMcc());
        // Setting all read fields to Config
            Log.d(TAG, "Calling Config.getConfigInstance().setRFConfig()");
            Config.getConfigInstance().setRFConfig(RFConfigJavaObject);

        if(PreFilterparamList != null) {
            for (int i = 0; i < PreFilterparamList.size(); i++) {
                QRSPreFilterParam param = PreFilterparamList.get(i);
                Log.d(TAG, "Adding PreFilter at index " + i + ": " + (param != null ? param.toString() : "null"));
                Config.getConfigInstance().addPreFilter(param);
            }
        }
  else {
            Log.d(TAG, "PreFilterparamList is null, skipping prefilter");
        }

        Log.d(TAG, "Setting SingulationControl");
        Config.getConfigInstance().setSingulationControl(SingulationControlJavaObject);

        Log.d(TAG, "Setting TriggerParam");
        Config.getConfigInstance().setTriggerParam(TriggerParamJavaObject);

        Log.d(TAG, "Setting ReportParam");
        Config.getConfigInstance().setReportParam(ReportParamJavaObject);

        // These three keys are read after the setters above have run. A missing or mistyped key
        // throws JSONException while Config already holds the new RF, pre-filter, singulation,
        // trigger and report values.
        boolean enableProductResolver = mainConfigJSONObject.getBoolean("EnableProductResolver");
        Log.d(TAG, "Attempting to read enableProductResolver: " + enableProductResolver);

        Config.getConfigInstance().setEnableProductResolver(enableProductResolver);
        Log.d(TAG, "Product Resolver flag set successfully: " + Config.getConfigInstance().isEnableProductResolver());

        // This top-level AntennaID is stored without the 0/1 range check that the RFConfig and
        // AccessParam antenna IDs get.
        int AntennaID = mainConfigJSONObject.getInt("AntennaID");
        Log.d(TAG, "Attempting to read AntennaID: " + AntennaID);

        Config.getConfigInstance().setConfigAntennaID(new QRSAntennaID(AntennaID));

        Log.d(TAG, "Config Antenna ID set successfully: " + Config.getConfigInstance().getConfigAntennaID());

        boolean advancedSingulationControl = mainConfigJSONObject.getBoolean("AdvancedSingulationControl");
        Log.d(TAG, "Attempting to read advancedSingulationControl: " + advancedSingulationControl);

        Config.getConfigInstance().settagAdvancedSingulationControl(advancedSingulationControl);
        Log.d(TAG, "advancedSingulationControl set successfully: " + Config.getConfigInstance().getAdvancedSingulationControl());

        int activePreFilterCounter = 0;
        if(PreFilterparamList != null){
            for(int i = 0; i < PreFilterparamList.size(); i++){
                QRSPreFilterParam param = PreFilterparamList.get(i);
                if(param.getIsActive()){
                    activePreFilterCounter++;
                }
            }
        }
        // When qRSSelSl is 2, at least one pre-filter must have isActive set; inactive entries do
        // not count. The check runs after every setter, so when it throws, Config already holds
        // all values from this section. The value read back through Config is the object set just
        // above.
        if(activePreFilterCounter < 1 && Config.getConfigInstance().getSingulationControl().getqRSSelSl() == 2){
            Log.d(TAG, "All pre-filter disabled when singulation control set to sel = sel_select");
            throw new ValueInvalidException("All pre-filter disabled when singulation control set to sel = sel_select");
        }
        Log.d(TAG, "Configuration loading from Config cache completed successfully.");
    }

    public static void loadAccessConfigFromCache(JSONObject accessConfigJSONObject) throws ConfigCacheJSONException,ValueInvalidException {
        List<QRSAccessSequence> qRSAccessSequence;
        QRSAccessParam accessParam;
        try {
            // Load Access Sequence
            JSONObject accessSequenceObject = accessConfigJSONObject.getJSONObject("AccessSequence");
            qRSAccessSequence = accessSequenceJSONObjectToJavaObject(accessSequenceObject);

            // Load Access Param
            JSONObject accessParamJsonObject = accessConfigJSONObject.getJSONObject("AccessParam");
            accessParam = accessParamJSONObjectToJavaObject(accessParamJsonObject);

        } catch (JSONException e) {
            // This wrapper carries the default code -1; loadFromConfigCache assigns code 7 by
            // exception type. No sequence or filter reaches Config unless both the sequence list
            // and the access param parsed.
            throw new ConfigCacheJSONException("Invalid JSON structure for ACCESS: " + e.getMessage());
        }catch (ValueInvalidException e){
            throw new ValueInvalidException("Values from file is invalid" + e.getMessage());
        }

        // Sequences are added to Config in file order and before the access param is set.
        for(int i = 0; i < qRSAccessSequence.size(); i++){
            Config.getConfigInstance().addAccessSequence(qRSAccessSequence.get(i));
        }

        Config.getConfigInstance().setAccesParam(accessParam);
        // Filters reach Config twice: once inside the access param via setAccesParam, and once
        // each through addAccessFilter.
        for(int i = 0; i < accessParam.getqRSAccessFilter().size(); i++){
            Config.getConfigInstance().addAccessFilter(accessParam.getqRSAccessFilter().get(i));
        }

        Log.d(TAG, "Final AccessParam: " + Config.getConfigInstance().getAccessParam().toString());
    }

    /**
     * Parses the accessSequence node from the given JSONObject and converts it to a List of QRSAccessSequence objects.
     *
     * @return List<QRSAccessSequence> representing all access sequences defined in the input JSON.
     */
    public static List<QRSAccessSequence> accessSequenceJSONObjectToJavaObject(JSONObject accessSequenceObject)
            throws JSONException,ValueInvalidException {
        List<QRSAccessSequence> accessSequenceList = new ArrayList<>();

        JSONArray accessSequenceArray = accessSequenceObject.getJSONArray("accessSequenceList");

        // getJSONArray already throws when the key is missing. This check adds rejection of an
        // empty array, and throwing JSONException makes loadFromConfigCache report it as an access
        // structure error (7) rather than an invalid value (8).
        if (accessSequenceArray == null || accessSequenceArray.length() == 0) {
            throw new JSONException("accessSequenceList is empty or missing");
        }

        for (int i = 0; i < accessSequenceArray.length(); i++) {
            JSONObject sequenceJson = accessSequenceArray.getJSONObject(i);

            int accessCmdType = sequenceJson.getInt("accessCmdType");
            // The type is validated before the switch, so every accepted value 0 to 3 has a case.
            // Each case requires its own object key (readParam, writeParam, authParam or
            // otherParam), and a missing one throws JSONException.
            if(!accessCmdTypeValid(accessCmdType)){
                throw new ValueInvalidException("AccessSequence: accessCmdType " + accessCmdType + " is invalid");
            }
            Log.d(TAG, "AccessSequence: accessCmdType " + accessCmdType);
            QRSAccessSequence sequence = new QRSAccessSequence();
            sequence.setAccessCmdType(accessCmdType);
            Log.d(TAG, "AccessSequence[" + i + "]: accessCmdType = " + accessCmdType);

            boolean isActive = sequenceJson.getBoolean("isActive");
            sequence.setIsActive(isActive);
            Log.d(TAG, "AccessSequence: isActive: " + isActive);


            switch (accessCmdType) {
                case 0: {
                    JSONObject readJson = sequenceJson.getJSONObject("readParam");
                    QRSReadParam readParam = new QRSReadParam();
                    // Every readParam key is optional, and an absent key leaves the QRSReadParam
                    // default in place. When present, memoryBank must be 0 to 3 and opCode 0 to
                    // 11.
                    if (readJson.has("memoryBank")) {
                        int memBank = readJson.getInt("memoryBank");
                        if (!memoryBankValid(memBank)) {
                            throw new ValueInvalidException("AccessSeq: memoryBank " + memBank + " is invalid");
                        }
                        Log.d(TAG, "AccessSeq: memoryBank " + memBank);
                        readParam.setMemBank(new QRSMemoryBank(memBank));
                    }
                    if (readJson.has("opCode")) {
                        int opCode = readJson.getInt("opCode");
                        if (!opCodeValid(opCode)) {
                            throw new ValueInvalidException("AccessSeq: opCode " + opCode + " is invalid");
                        }
                        Log.d(TAG, "AccessSeq: opCode " + opCode);
                        readParam.setOpCode(new QRSOpcode(opCode));
                    }
                    if (readJson.has("wordPtr")) {
                        readParam.setWord_ptr(readJson.getInt("wordPtr"));
                    }
                    if (readJson.has("wordCount")) {
                        readParam.setWord_count(readJson.getInt("wordCount"));
                    }
                    if (readJson.has("accessPassword")) {
                        readParam.setAccess_password(readJson.getLong("accessPassword"));
                    }
                    sequence.setqRSReadParam(readParam);
                    Log.d(TAG, "AccessSequence[" + i + "]: ReadParam loaded: " + readParam);
                    break;

                }
                case 1: {
                    JSONObject writeJson = sequenceJson.getJSONObject("writeParam");
                    QRSWriteParam writeParam = new QRSWriteParam();
                    // As with readParam, all writeParam keys are optional. writeData must be an
                    // array of integer-coercible values.
                    if (writeJson.has("memoryBank")) {
                        int memBank = writeJson.getInt("memoryBank");
                        if (!memoryBankValid(memBank)) {
                            throw new ValueInvalidException("AccessSeq: memoryBank " + memBank + " is invalid");
                        }
                        Log.d(TAG, "AccessSeq: memoryBank " + memBank);
                        writeParam.setMemBank(new QRSMemoryBank(memBank));
                    }
                    if (writeJson.has("opCode")) {
                        int opCode = writeJson.getInt("opCode");
                        if (!opCodeValid(opCode)) {
                            throw new ValueInvalidException("AccessSeq: opCode " + opCode + " is invalid");
                        }
                        Log.d(TAG, "AccessSeq: opCode " + opCode);
                        writeParam.setOpCode(new QRSOpcode(opCode));
                    }
                    if (writeJson.has("wordPtr")) {
                        writeParam.setWord_ptr(writeJson.getInt("wordPtr"));
                    }
                    if (writeJson.has("accessPassword")) {
                        writeParam.setAccess_password(writeJson.getLong("accessPassword"));
                    }
                    if (writeJson.has("writeData")) {
                        writeParam.setWrite_data(jsonArrayToIntegerList(writeJson.getJSONArray("writeData")));
                    }
                    sequence.setqRSWriteParam(writeParam);
                    Log.d(TAG, "AccessSequence[" + i + "]: WriteParam loaded: " + writeParam);
                    break;
                }
                case 2: {
                    JSONObject authJson = sequenceJson.getJSONObject("authParam");
                    QRSAuthParam authParam = new QRSAuthParam();
                    // Auth fields carry no range checks; only their JSON types are enforced by the
                    // getters.
                    if (authJson.has("sendResponse")) {
                        authParam.setSendResponse(authJson.getBoolean("sendResponse"));
                    }
                    if (authJson.has("includeLength")) {
                        authParam.setIncludeLength(authJson.getInt("includeLength"));
                    }
                    if (authJson.has("cryptoSuite")) {
                        authParam.setCryptoSuite(authJson.getInt("cryptoSuite"));
                    }
                    if (authJson.has("cryptoMessageBitCount")) {
                        authParam.setCryptoMessageBitCount(authJson.getInt("cryptoMessageBitCount"));
                    }
                    if (authJson.has("cryptoMessage")) {
                        authParam.setCryptoMessage(jsonArrayToIntegerList(authJson.getJSONArray("cryptoMessage")));
                    }
                    if (authJson.has("respLen")) {
                        authParam.setRespLen(authJson.getInt("respLen"));
                    }

                    sequence.setqRSAuthParam(authParam);
                    Log.d(TAG, "AccessSequence[" + i + "]: AuthParam loaded: " + authParam);
                    break;
                }
                case 3: {
                    JSONObject otherJson = sequenceJson.getJSONObject("otherParam");
                    QRSOtherParam otherParam = new QRSOtherParam();

                    // opCode is mandatory
                    if (!otherJson.has("opCode")) {
                        throw new ValueInvalidException("AccessSeq: opCode is missing");
                    }

                    // opCode is parsed and validated first because each optional key below is
                    // allowed only for certain opcodes. Accepted values are 0, 3 to 9, and 11.
                    int opCode = otherJson.getInt("opCode");
                    if (!otherOpCodeValid(opCode)) {
                        throw new ValueInvalidException("AccessSeq: opCode " + opCode + " is invalid");
                    }
                    otherParam.setqRSOpcode(new QRSOpcode(opCode));
                    Log.d(TAG, "AccessSeq: opCode " + opCode);

                    // memoryBank: valid for opCode 5, 7, 8
                    if (otherJson.has("memoryBank")) {
                        if (opCode != 5 && opCode != 7 && opCode != 8) {
                            throw new ValueInvalidException("AccessSeq: Invalid opCode '" + opCode + "' when 'memBank' is present");
                        }
                        int memBank = otherJson.getInt("memoryBank");
                        if (!memoryBankValid(memBank)) {
                            throw new ValueInvalidException("AccessSeq: memoryBank " + memBank + " is invalid");
                        }
                        otherParam.setqRSMemoryBank(new QRSMemoryBank(memBank));
                        Log.d(TAG, "AccessSeq: memoryBank " + memBank);
                    }

                    // wordPtr: valid for opCode 5, 7, 8
                    if (otherJson.has("wordPtr")) {
                        if (opCode != 5 && opCode != 7 && opCode != 8) {
                            throw new ValueInvalidException("AccessSeq: Invalid opCode '" + opCode + "' when 'wordPtr' is present");
                        }
                        otherParam.setWordPtr(otherJson.getInt("wordPtr"));
                    }

                    // wordCount: valid for opCode 5, 7
                    if (otherJson.has("wordCount")) {
                        if (opCode != 5 && opCode != 7) {
                            throw new ValueInvalidException("AccessSeq: Invalid opCode '" + opCode + "' when 'wordCount' is present");
                        }
                        otherParam.setWordCount(otherJson.getInt("wordCount"));
                    }

                    // accessPassword: valid for opCode 3, 4, 5
                    if (otherJson.has("accessPassword")) {
                        if (opCode != 3 && opCode != 4 && opCode != 5) {
                            throw new ValueInvalidException("AccessSeq: Invalid opCode '" + opCode + "' when 'accessPassword' is present");
                        }
                        otherParam.setAccessPassword(otherJson.getLong("accessPassword"));
                    }

                    // killPassword: valid for opCode 3
                    if (otherJson.has("killPassword")) {
                        if (opCode != 3) {
                            throw new ValueInvalidException("AccessSeq: Invalid opCode '" + opCode + "' when 'killPassword' is present");
                        }
                        otherParam.setKillPassword(otherJson.getLong("killPassword"));
                    }

                    // blockMaskBitCount: valid for opCode 7
                    if (otherJson.has("blockMaskBitCount")) {
                        if (opCode != 7) {
                            throw new ValueInvalidException("AccessSeq: Invalid opCode '" + opCode + "' when 'blockMaskBitCount' is present");
                        }
                        otherParam.setBlockMaskBitCount(otherJson.getInt("blockMaskBitCount"));
                    }

                    // blockMask: valid for opCode 7
                    if (otherJson.has("blockMask")) {
                        if (opCode != 7) {
                            throw new ValueInvalidException("AccessSeq: Invalid opCode '" + opCode + "' when 'blockMask' is present");
                        }
                        otherParam.setBlockMask(jsonArrayToIntegerList(otherJson.getJSONArray("blockMask")));
                    }

                    // blockRange: valid for opCode 7
                    if (otherJson.has("blockRange")) {
                        if (opCode != 7) {
                            throw new ValueInvalidException("AccessSeq: Invalid opCode '" + opCode + "' when 'blockRange' is present");
                        }
                        otherParam.setBlockRange(otherJson.getInt("blockRange"));
                    }
                    // lockParam: valid for opcode 4
                    if (otherJson.has("lockParam")){
                        if (opCode != 4) {
                            throw new ValueInvalidException("AccessSeq: Invalid opCode '" + opCode + "' when 'lockParam' is present");
                        }
                        List<QRSLockParam> lockParams = new ArrayList<>();
                        JSONArray lockArray = otherJson.getJSONArray("lockParam");
                        for(int j = 0; j < lockArray.length(); j++){
                            JSONObject lockJson = lockArray.getJSONObject(j);
                            QRSLockParam lockParam = new QRSLockParam();

                            if(lockJson.has("action")){
                                int action = lockJson.getInt("action");
                                // action must be 0 to 3 and dataField 0 to 4. Both keys are
                                // optional, and an entry with neither key is still appended, so
                                // the list keeps the array's length and order.
                                if(action < 0 || action > 3){
                                    throw new ValueInvalidException("AccessSeq: lockParam[" + j + "] has invalid action: " + action);
                                }
                                lockParam.setAction(action);
                            }
                            if(lockJson.has("dataField")){
                                int dataField = lockJson.getInt("dataField");
                                if(dataField < 0 || dataField > 4){
                                    throw new ValueInvalidException("AccessSeq: lockParam[" + j + "] has invalid dataField: " + dataField);
                                }
                                lockParam.setData_field(dataField);
                            }
                            lockParams.add(lockParam);
                        }
                        otherParam.setLockParam(lockParams);
                    }
                    // untraceableParam: valid for opcode 9
                    if (otherJson.has("untraceableParam")) {
                        if (opCode != 9) {
                            throw new ValueInvalidException("AccessSeq: Invalid opCode '" + opCode + "' when 'untraceableParam' is present");
                        }
                        JSONObject untraceableJson = otherJson.getJSONObject("untraceableParam");
                        QRSUntraceableParam untraceable = new QRSUntraceableParam();

                        // Set u-bit
                        if (untraceableJson.has("u")) {
                            untraceable.setUbit(untraceableJson.getBoolean("u"));
                        }

                        // Set UII bits
                        if (untraceableJson.has("uii")) {
                            untraceable.setUii(untraceableJson.getInt("uii"));
                        }

                        // Set TID
                        if (untraceableJson.has("tid")) {
                            int tid = untraceableJson.getInt("tid");
                            // tid and range each accept 0, 1 or 2. u, uii and hideUser are taken
                            // as given.
                            if(!tidValid(tid)){
                                throw new ValueInvalidException("AccessSeq: tid " + tid + " is invalid");
                            }
                            untraceable.setqRSTid(tid);
                        }

                        // Set HideUser
                        if (untraceableJson.has("hideUser")) {
                            untraceable.setHideUser(untraceableJson.getBoolean("hideUser"));
                        }

                        // Set Range
                        if (untraceableJson.has("range")) {
                            int range = untraceableJson.getInt("range");
                            if(!rangeValid(range)){
                                throw new ValueInvalidException("AccessSeq: range " + range + " is invalid");
                            }
                            untraceable.setqRSRange(range);
                        }

                        // Set the untraceableParam into otherParam
                        otherParam.setUntraceableParam(untraceable);
                    }


                    sequence.setqRSOtherParam(otherParam);
                    Log.d(TAG, "AccessSequence[" + i + "]: OtherParam loaded: " + otherParam);
                    break;
                }
            }

            accessSequenceList.add(sequence);
        }

        Log.d(TAG, "Total Access Sequences loaded: " + accessSequenceList.size());
        return accessSequenceList;
    }


    /**
     * Convert JSONObject accessParam into QRSAccessParam object.
     *
     * @param accessParamJson the JSONObject containing access parameters
     * @return constructed QRSAccessParam object
     * @throws JSONException thrown for missing or invalid fields
     */
    public static QRSAccessParam accessParamJSONObjectToJavaObject(JSONObject accessParamJson)
            throws JSONException,ValueInvalidException {

        QRSAccessParam qrsAccessParam = new QRSAccessParam();

        // Read "isMultiTag" (optional)
        if (accessParamJson.has("isMultiTag")) {
            boolean isMultiTag = accessParamJson.getBoolean("isMultiTag");
            qrsAccessParam.setIs_multi_tag(isMultiTag);
            Log.d(TAG, "AccessParam: isMultiTag = " + isMultiTag);
        }

        // Read "antennaID" (optional)
        if (accessParamJson.has("antennaID")) {
            // isMultiTag and antennaID are optional here, unlike the antennaID in RFConfig. When
            // antennaID is present, it must be 0 or 1.
            int antennaID = accessParamJson.getInt("antennaID");
            if(!antennaIDValid(antennaID)){
                throw new ValueInvalidException("AccessParam: antennaID "+antennaID+" is invalid");
            }
            qrsAccessParam.setqRSAntennaID(new QRSAntennaID(antennaID));
            Log.d(TAG, "AccessParam: antennaID = " + antennaID);
        }

        // Read "accessFilters" array (mandatory)
        if (!accessParamJson.has("accessFilters")) {
            throw new ValueInvalidException("AccessParam: 'accessFilters' is missing");
        }

        // The array may be empty; the method then succeeds and no filters are added.
        JSONArray filtersArray = accessParamJson.getJSONArray("accessFilters");
        List<QRSAccessFilter> accessFilters = new ArrayList<>();

        for (int i = 0; i < filtersArray.length(); i++) {
            JSONObject filterJson = filtersArray.getJSONObject(i);
            QRSAccessFilter filter = new QRSAccessFilter();

            // Missing required filter keys raise ValueInvalidException, which is reported as 8 at
            // the top level, not as a JSON structure error.
            if (!filterJson.has("isActive")) {
                throw new ValueInvalidException("AccessParam: isActive is missing in filter[" + i + "]");
            }
            boolean isActive = filterJson.getBoolean("isActive");
            filter.setIsActive(isActive);
            Log.d(TAG, "AccessParam: isActive " + isActive);

            if (!filterJson.has("memoryBank")) {
                throw new ValueInvalidException("AccessParam: memoryBank is missing in filter[" + i + "]");
            }
            int memBank = filterJson.getInt("memoryBank");
            if(!memoryBankValid(memBank)){
                throw new ValueInvalidException("AccessParam: QRSMemoryBank " + memBank + " is invalid");
            }
            filter.setqRSMemoryBank(new QRSMemoryBank(memBank));
            Log.d(TAG, "AccessParam: memoryBank " + memBank);

            if (!filterJson.has("msbPtr")) {
                throw new ValueInvalidException("AccessParam: msbPtr is missing in filter[" + i + "]");
            }
            filter.setMSBPtr(filterJson.getInt("msbPtr"));
            Log.d(TAG, "AccessParam: msbPtr " + filterJson.getInt("msbPtr"));

            if (!filterJson.has("tagPatternBitCount")) {
                throw new ValueInvalidException("AccessParam: tagPatternBitCount is missing in filter[" + i + "]");
            }
            filter.setTagPatternBitCount(filterJson.getInt("tagPatternBitCount"));
            Log.d(TAG, "AccessParam: tagPatternBitCount " + filterJson.getInt("tagPatternBitCount"));

            if (!filterJson.has("tagPattern")) {
                throw new ValueInvalidException("AccessParam: tagPattern is missing in filter[" + i + "]");
            }
            filter.setTagPattern(jsonArrayToIntegerList(filterJson.getJSONArray("tagPattern")));
            Log.d(TAG, "AccessParam: tagPattern " + jsonArrayToIntegerList(filterJson.getJSONArray("tagPattern")));

            if (!filterJson.has("tagPatternMask")) {
                throw new ValueInvalidException("AccessParam: tagPatternMask is missing in filter[" + i + "]");
            }
            filter.setTagPatternMask(jsonArrayToIntegerList(filterJson.getJSONArray("tagPatternMask")));
            Log.d(TAG, "AccessParam: tagPatternMask " + jsonArrayToIntegerList(filterJson.getJSONArray("tagPatternMask")));

            if (filterJson.has("criterion")) {
                int criterionVal = filterJson.getInt("criterion");
                // The check is applied to the value read back from the constructed criterion
                // object, and only 0 and 1 pass. When the key is absent, the filter keeps its
                // default criterion.
                QRSAccessFilterCriterion criterion = new QRSAccessFilterCriterion(criterionVal);
                if (!filterCriterionValid(criterion.getAccessFilterCriterion())) {
                    throw new ValueInvalidException("AccessParam: criterion "+criterion.getAccessFilterCriterion()+" is invalid");
                }
                filter.setqRSAccessFilterCriterion(criterion);
                Log.d(TAG, "AccessParam: criterion " + criterion.getAccessFilterCriterion());
            }

            accessFilters.add(filter);
            Log.d(TAG, "AccessParam: accessFilter[" + i + "] loaded");
        }

        qrsAccessParam.setqRSAccessFilter(accessFilters);
        return qrsAccessParam;
    }

    /**
     * check specified QRS mode is allowed; modes 0 and 2 are only allowed
     * when the baseband is not among the data-services-disabled bands
     */
    private static boolean qrsModeValid(int qrsMode) {
        List<Integer> qrsModeList = new ArrayList<>();
        qrsModeList.add(1);
        // Mode 1 is always allowed. Modes 0 and 2 are added only when the lowercased baseband
        // string is not exactly one of the entries in dataServicesDisabledBands. For example,
        // "SDA" lowercases to "sda" and allows only mode 1, while any value with extra characters
        // does not match and allows all three.
        String basebandStr = SystemProperties.get(BASEBAND_PROPERTY);
        Log.d(TAG, "Update Spinner : BASEBAND_PROPERTY = " + basebandStr);

        if (!dataServicesDisabledBands.contains(basebandStr.toLowerCase())) {
            qrsModeList.add(0);
            qrsModeList.add(2);
        }

        Log.d(TAG, "qrsModeList: " + qrsModeList);
        return qrsModeList.contains(qrsMode);
    }

    /**
     * Converts a JSONObject containing RF configuration fields into a QRSSetReaderConfig Java object and validates them
     *
     * @param RFConfigJSONObject the JSONObject containing RF configuration fields
     * @return a QRSSetReaderConfig object populated with validated configuration values
     * @throws JSONException         thrown if the JSON structure is invalid or missing required fields
     * @throws ValueInvalidException thrown if any field fails validation
     */
    public static QRSSetReaderConfig rfConfigJSONObjectToJavaObject(JSONObject RFConfigJSONObject)
            throws JSONException, ValueInvalidException {
        // Create a new QRSSetReaderConfig Java object
        QRSSetReaderConfig qrsSetReaderConfig = new QRSSetReaderConfig();
        // Set the country MCC
        int mcc = RFConfigJSONObject.getInt("mcc");
        qrsSetReaderConfig.setMcc(mcc);
        Log.d(TAG, "Read from File: RFConfig: mcc read: " + mcc);

        // Validate and set regulatoryTableIndex
        int regionDomainIndex = RFConfigJSONObject.getInt("regionDomainTblIndex");  // Index of the region domain table to apply
        // This check must stay ahead of the other region-dependent fields. txPower, hopTableIndex,
        // channelIndex and phyModeIndex all index the capability list with regionDomainIndex, and
        // an unchecked value there would raise IndexOutOfBoundsException instead of
        // ValueInvalidException.
        if (!regionDomainTblIndexValid(regionDomainIndex)) {
            throw new ValueInvalidException("Read from File: RFConfig: regionDomainTblIndex: " + regionDomainIndex +" Unsupported");
        }
        qrsSetReaderConfig.setReg_domain_tbl_index(regionDomainIndex);
        Log.d(TAG, "Read from File: RFConfig: regionDomainTblIndex read: " + regionDomainIndex);

        // Validate and set antennaID
        int antennaID = RFConfigJSONObject.getInt("antennaID");
        if (!antennaIDValid(antennaID)) {
            throw new ValueInvalidException("RFConfig: antennaID: " + antennaID + " is Invalid");
        }
        qrsSetReaderConfig.setqRSAntennaID(new QRSAntennaID(antennaID));
        Log.d(TAG, "Read from File: RFConfig: antennaID read: " + antennaID);

        // Validate and set txPower
        int txPower = RFConfigJSONObject.getInt("txPower");
        if (!txPowerValid(txPower, regionDomainIndex)) {
            throw new ValueInvalidException("RFConfig: txPower: " + txPower + " is Invalid");
        }
        qrsSetReaderConfig.setTx_power(txPower);
        Log.d(TAG, "Read from File: RFConfig: txPower read: " + txPower);

        // Validate and set hopTableIndex
        int hopTableIndex = RFConfigJSONObject.getInt("hopTableIndex");
        // hopTableIndex is checked before channelIndex because channelIndexValid reads
        // supportedFreqTable.get(hopTableIdx) without a bounds check of its own.
        if (!hopTableIndexValid(hopTableIndex, regionDomainIndex)) {
            throw new ValueInvalidException("RFConfig: hopTableIndex: " + hopTableIndex + " is Invalid");
        }
        qrsSetReaderConfig.setHop_table_index(hopTableIndex);
        Log.d(TAG, "Read from File: RFConfig: hopTableIndex read: " + hopTableIndex);

        // Validate and set channelIndex
        List<Integer> channelIndex;
        List<QRSRegionDomainBasedCapability> regulatoryCapList =
                Config.getConfigInstance().getReaderCap().getqRSRegulatoryConfig()
                        .getqRRegionDomainBasedCapability();
        boolean isHoppingEnabled = false;
        for (QRSRegionDomainBasedCapability regDomain : regulatoryCapList) {
            Log.d(TAG, "regDomain: "+regDomain);
            // Entries are matched by domain number, which is the zero-based table index plus one;
            // for example, regionDomainTblIndex 2 looks for getqRSRegionDomain() == 3. If no entry
            // matches, hopping counts as disabled and channelIndex becomes required.
            if (regDomain.getqRSRegionDomain() == regionDomainIndex + 1) {
                Log.d(TAG, "regDomain.isHopping_enabled(): "+regDomain.isHopping_enabled());
                isHoppingEnabled = regDomain.isHopping_enabled();
                break;
            }
        }
        Log.d(TAG, "isHoppingEnabled: "+isHoppingEnabled);
        // In a hopping region the channelIndex key is neither read nor required, and
        // setChannel_index is never called. The reader config then keeps whatever channel list it
        // was constructed with.
        if (isHoppingEnabled) {
            channelIndex = new ArrayList<>();
        } else {
            channelIndex = jsonArrayToListOfIntegers(RFConfigJSONObject.getJSONArray("channelIndex"));
            if (!channelIndexValid(channelIndex, hopTableIndex, regionDomainIndex)) {
                throw new ValueInvalidException("RFConfig: channelIndex: " + channelIndex + " is Invalid");
            }
            qrsSetReaderConfig.setChannel_index(channelIndex);
            Log.d(TAG, "Read from File: RFConfig: channelIndex read: " + channelIndex);
        }

        // Validate and set phyModeIndex
        int phyModeIndex = RFConfigJSONObject.getInt("phyModeIndex");
        // phyModeIndex is checked before tari because tariValid indexes the phy mode table with it
        // and does no bounds check.
        if (!phyModeIndexValid(phyModeIndex, regionDomainIndex)) {
            throw new ValueInvalidException("RFConfig: phyModeIndex: " + phyModeIndex + " is Invalid");
        }
        qrsSetReaderConfig.setPhy_mode_index(phyModeIndex);
        Log.d(TAG, "Read from File: RFConfig: phyModeIndex read: " + phyModeIndex);

        // Validate and set tari
        int tari = RFConfigJSONObject.getInt("tari");
        if (!tariValid(tari, phyModeIndex)) {
            throw new ValueInvalidException("RFConfig: tari: " + tari + " is Invalid");
        }
        qrsSetReaderConfig.setTari(tari);
        Log.d(TAG, "Read from File: RFConfig: tari read: " + tari);

        // Return the fully initialized and validated object
        return qrsSetReaderConfig;
    }

    /**
     * check specified regionDomainTblIndex is among the supported regulatoryTableIndex
     *
     * @param regionDomainTblIndex
     *         regionDomainTblIndex to check
     * @return is Valid or not
     */
    private static boolean regionDomainTblIndexValid(int regionDomainTblIndex) {
        List<QRSRegionDomainBasedCapability> regionDomiandBasedCapabilityList =
                Config.getConfigInstance().getReaderCap().getqRSRegulatoryConfig().getqRRegionDomainBasedCapability();
        Set<Integer> regDomainIdxList = new HashSet<>();
        for (QRSRegionDomainBasedCapability regDomain : regionDomiandBasedCapabilityList) {
            regDomainIdxList.add(regDomain.getqRSRegionDomain());
        }
        // Region domain numbers start at one while the table index starts at zero, so index 0 is
        // accepted only if some capability reports domain 1. The later txPower, hopTable, channel
        // and phyMode checks index the capability list by position, so they agree with this check
        // only while position i holds domain i + 1.
        return regDomainIdxList.contains(regionDomainTblIndex + 1);
    }

    /**
     * check specified antennaID is among the supported antennaIDs
     *
     * @param antennaID
     *         antennaID to check
     * @return is Valid or not
     */
    private static boolean antennaIDValid(int antennaID) {
        // Only antenna IDs 0 and 1 are accepted.
        return (antennaID == 0) || (antennaID == 1);
    }

    /**
     * check specified txPower is among the supported txPowers within region
     *
     * @param txPower
     *         txPower to check
     * @param regionDomainTblIndex
     *         regionDomainTblIndex
     * @return is Valid or not
     */
    public static boolean txPowerValid(int txPower, int regionDomainTblIndex) {
        QRSRegionDomainBasedCapability regionDomiandBasedCapability =
                Config.getConfigInstance().getReaderCap().getqRSRegulatoryConfig().getqRRegionDomainBasedCapability()
                        .get(regionDomainTblIndex);
        List<Integer> txPowerTable = Config.getConfigInstance().getReaderCap()
                .getqRSRegulatoryConfig().getTx_power_table();
        //  Max Transmit power supported by Reader within region
        int maxAllowedPower = regionDomiandBasedCapability.getMax_allowed_tx_power();
        if (txPower > maxAllowedPower) {
            return false;
        }
        // The table is sorted ascending so the loop can stop at the first entry above the region
        // maximum. For example, with table [10, 20, 30] and maximum 25, 20 is accepted, 15 is
        // rejected because it is not in the table, and 30 was already rejected by the check above.
        txPowerTable.sort(Comparator.naturalOrder());
        for (int i = 0; i < txPowerTable.size(); i++) {
            if (txPowerTable.get(i) > maxAllowedPower) {
                break;
            }
            if (txPower == txPowerTable.get(i)) {
                return true;
            }
        }
        return false;
    }

    /**
     * check specified hopTableIndex is among the supported frequencyHopTable
     *
     * @param hopTableIndex
     *         hopTableIndex to check
     * @param regionDomainTblIndex
     *         regionDomainTblIndex
     * @return is Valid or not
     */
    public static boolean hopTableIndexValid(int hopTableIndex, int regionDomainTblIndex) {
        List<List<Integer>> supportedFreqTable =
                Config.getConfigInstance().getReaderCap().getqRSRegulatoryConfig().getqRRegionDomainBasedCapability().
                        get(regionDomainTblIndex).getSupported_freq_table();
        // The index must fall inside the hop table list for the given region.
        return hopTableIndex >= 0 && hopTableIndex < supportedFreqTable.size();
    }

    /**
     * check specified channelIndex is among the supported channelIndexs
     *
     * @param channelIndex
     *         channelIndex to check
     * @param hopTableIdx
     *         hopTableIdx
     * @param regionDomainTblIndex
     *         regionDomainTblIndex
     * @return vaid or not
     */
    public static boolean channelIndexValid(List<Integer> channelIndex, int hopTableIdx,
                                            int regionDomainTblIndex) {
        QRSRegionDomainBasedCapability regionDomainBasedCapability =
                Config.getConfigInstance().getReaderCap().getqRSRegulatoryConfig().getqRRegionDomainBasedCapability().
                        get(regionDomainTblIndex);
        if (regionDomainBasedCapability.isHopping_enabled()) {
            return true;
        }
        List<List<Integer>> supportedFreqTable = regionDomainBasedCapability.getSupported_freq_table();
        for (int idx : channelIndex) {
            if (idx < 0) {
                return false;
            }
        }
        // An empty list names no channel and is invalid. Indexes are 0-based: with 10 entries in
        // the hop table, a largest index of 9 passes and 10 fails.
        if (channelIndex.isEmpty()) {
            return false;
        }
        int maxChannelIndex = Collections.max(channelIndex);
        return maxChannelIndex < supportedFreqTable.get(hopTableIdx).size();
    }

    /**
     * check specified phyModeIndex is among the supported physical table modes
     *
     * @param phyModeIndex
     *         phyModeIndex to check
     * @param regionDomainTblIndex
     *         regionDomainTblIndex
     * @return vaid or not
     */
    public static boolean phyModeIndexValid(int phyModeIndex, int regionDomainTblIndex) {
        List<QRSPhyModeTable> phyModeTable =
                Config.getConfigInstance().getReaderCap().getqRSRegulatoryConfig().getqRSPhyModeTable();
        int phyModeTableMask =
                Config.getConfigInstance().getReaderCap().getqRSRegulatoryConfig().getqRRegionDomainBasedCapability().
                        get(regionDomainTblIndex).getSupported_phy_mode_tbl_msk();
        return phyModeIndex >= 0 && phyModeIndex < phyModeTable.size() &&
                (1 << phyModeIndex & phyModeTableMask) != 0;
    }

    /**
     * check specified tari is among the supported Tari table.
     *
     * @param tari
     *         Tari to check
     * @param phyModeIdx
     *         Specified physical mode index.
     * @return vaid or not
     */
    public static boolean tariValid(int tari, int phyModeIdx) {
        List<Integer> tariList =
                Config.getConfigInstance().getReaderCap().getqRSRegulatoryConfig().getqRSPhyModeTable().
                        get(phyModeIdx).getTari();
        // tari must equal one of the listed values exactly for the chosen phy mode.
        return tariList.contains(tari);
    }

    /**
     * Converts a JSONObject containing a list of pre-filter parameters into a
     * list of QRSPreFilterParam Java objects and validates each entry.
     *
     * @param PreFilterparamJSONObject
     *         the JSONObject containing pre-filter parameters
     * @return a list of QRSPreFilterParam objects populated with validated values
     * @throws JSONException
     *         thrown if the JSON structure is invalid or required fields are missing
     * @throws ValueInvalidException
     *         thrown if any field fails validation
     */
    public static List<QRSPreFilterParam> preFilterparamJSONObjectToListOfPreFilterparam(
            JSONObject PreFilterparamJSONObject) throws JSONException, ValueInvalidException {
        // Prepare an empty list to hold the Java objects
        List<QRSPreFilterParam> preFilterparamList = new ArrayList<>();

        // Get the preFilterParam array length
        int numElements = PreFilterparamJSONObject.getJSONArray("preFilterParam").length();
        // The limit counts every entry, including inactive ones, and is checked before any entry
        // is parsed. For example, with a maximum of 4, four entries pass and five are rejected.
        int maxNumSelectFilterPerQuery = Config.getConfigInstance().getReaderCap().
                getqRSAirProtocolConfig().getMax_number_select_filters_per_query();
        if(maxNumSelectFilterPerQuery - numElements < 0){
            throw new ValueInvalidException("Max Number of Select Filter Per Query is " + maxNumSelectFilterPerQuery);
        }

        // Iterate through each pre-filter param and convert to Java object
        for (int i = 0; i < numElements; i++) {
            // Retrieve the JSONObject for the current pre-filter parameter
            JSONObject PreFilterParamJSONObject =
                    PreFilterparamJSONObject.getJSONArray("preFilterParam").getJSONObject(i);
            QRSPreFilterParam qrsPreFilterParam = new QRSPreFilterParam();

            int memBank = PreFilterParamJSONObject.getInt("memoryBank");
            if (!memoryBankValid(memBank)) {
                throw new ValueInvalidException("PreFilter[" + i + "]: memoryBank: " + memBank + " is Invalid");
            }
            qrsPreFilterParam.setqRSMemoryBank(new QRSMemoryBank(memBank));
            Log.d(TAG, "Read from File: Prefilter[" + i + "]: memoryBank read: " + memBank);

            int msbPtr = PreFilterParamJSONObject.getInt("msbPtr");
            qrsPreFilterParam.setMsbPtr(msbPtr);
            Log.d(TAG, "Read from File: Prefilter[" + i + "]: msbPtr read: " + msbPtr);

            int tagMaskBitCnt = PreFilterParamJSONObject.getInt("tagMaskBitCount");
            qrsPreFilterParam.setTagMaskToCompareBitCount(tagMaskBitCnt);
            Log.d(TAG, "Read from File: Prefilter[" + i + "]: tagMaskBitCount read: " + tagMaskBitCnt);

            List<Integer> tagMaskVal = jsonArrayToListOfIntegers(PreFilterParamJSONObject.getJSONArray("tagMask"));
            qrsPreFilterParam.setTagMaskToCompare(tagMaskVal);
            Log.d(TAG, "Read from File: Prefilter[" + i + "]: tagMask read: " + tagMaskVal.toString());

            int truncateVal = PreFilterParamJSONObject.getInt("truncate");
            // Truncate value 2 is allowed only with memory bank 1. Because this check comes before
            // the range check, it decides the error message for that combination.
            if (memBank != 1 && truncateVal == 2) {
                throw new ValueInvalidException("Truncate is only supported with MemBank = UII");
            }
            if (!truncateValid(truncateVal)) {
                throw new ValueInvalidException("PreFilter[" + i + "]: truncate: " +
                        truncateVal + " is Invalid");
            }
            qrsPreFilterParam.setTruncate(truncateVal);
            Log.d(TAG, "Read from File: Prefilter[" + i + "]: truncate read: " + truncateVal);

            int selectSimplifiedActionVal = PreFilterParamJSONObject.getInt("selectSimplifiedAction");
            if (!selectSimplifiedActionValid(selectSimplifiedActionVal)) {
                throw new ValueInvalidException("Prefilter[" + i + "]: selectSimplifiedAction: " +
                        selectSimplifiedActionVal + " is Invalid");
            }
            qrsPreFilterParam.setSelectSimplifiedAction(selectSimplifiedActionVal);
            Log.d(TAG, "Read from File: Prefilter[" + i + "]: selectSimplifiedAction read: " +
                    selectSimplifiedActionVal);

            int targetVal = PreFilterParamJSONObject.getInt("target");
            if (!targetValid(targetVal)) {
                throw new ValueInvalidException("Prefilter[" + i + "]: target: " +
                        targetVal + " is Invalid");
            }
            qrsPreFilterParam.setTarget(targetVal);
            Log.d(TAG, "Read from File: Prefilter[" + i + "]: target read: " + targetVal);

            int actionVal = PreFilterParamJSONObject.getInt("action");
            if (!actionValid(actionVal)) {
                throw new ValueInvalidException("Prefilter[" + i + "]: action: " +
                        actionVal + " is Invalid");
            }
            qrsPreFilterParam.setAction(actionVal);
            Log.d(TAG, "Read from File: Prefilter[" + i + "]: action read: " + actionVal);

            // Read and set isActive
            boolean isActive = PreFilterParamJSONObject.getBoolean("isActive");
            qrsPreFilterParam.setIsActive(isActive);
            Log.d(TAG, "Read from File: Prefilter[" + i + "]: isActive read: " + isActive);

            // Add initialized QRSPreFilterParam object to the list
            preFilterparamList.add(qrsPreFilterParam);
        }

        // Return the fully populated list of QRSPreFilterParam objects
        return preFilterparamList;
    }
    /**
     * check Memory bank is among the supported Memory bank values
     *
     * @param memoryBank
     *         memory bank to check
     * @return vaid or not
     */
    private static boolean memoryBankValid(int memoryBank) {
        // Memory banks are limited to 0 to 3 for pre-filters, post-filters, groups, access filters
        // and access sequences alike.
        return memoryBank == 0 ||
                memoryBank == 1 ||
                memoryBank == 2 ||
                memoryBank == 3;

    }

    private static boolean filterCriterionValid(int criterion) {
        return criterion == 0 ||
               criterion == 1;

    }

    private static boolean opCodeValid(int opCode) {
        // Read and write opcodes accept 0 to 11. The "other" command type uses otherOpCodeValid,
        // which excludes 1, 2 and 10.
        return opCode >= 0 && opCode <= 11;
    }

    private static boolean otherOpCodeValid(int opCode) {
    return (opCode >= 0 && opCode <= 11)
            && opCode != 1
            && opCode != 2
            && opCode != 10;
    }


    private static boolean tidValid(int tid) {
        return tid == 0 || tid == 1 || tid == 2;
    }

    private static boolean rangeValid(int range) {
        return range == 0 ||
                range == 1 ||
                range == 2;
    }

    private static boolean accessCmdTypeValid(int accessCmdType) {
        return accessCmdType == 0 ||
                accessCmdType == 1 ||
                accessCmdType == 2 ||
                accessCmdType == 3;
    }


    /**
     * check Pre-filter's truncate is among the list of possible truncateList values
     *
     * @param truncate
     *         truncate to check
     * @return vaid or not
     */
    private static boolean truncateValid(int truncate) {
        // Each of these range checks accepts 0 up to one less than the list size. For example, a
        // list of three names accepts 0, 1 and 2.
        List<String> truncateList = QRSPreFilterParam.getTruncateList();
        return truncate >= 0 && truncate < truncateList.size();
    }
    /**
     * check Pre-filter's selectSimplifiedAction is among the list of possible selectSimplifiedAction values
     *
     * @param selectSimplifiedAction
     *         selectSimplifiedAction to check
     * @return vaid or not
     */
    private static boolean selectSimplifiedActionValid(int selectSimplifiedAction) {
        List<String> selectSimplifiedActioneList = QRSPreFilterParam.getSelectSimplifiedActionList();
        return selectSimplifiedAction >= 0 && selectSimplifiedAction <
                selectSimplifiedActioneList.size();
    }

    /**
     * chek Pre-filters target is among the list of supported targetList
     *
     * @param target
     *         target to check
     * @return vaid or not
     */
    private static boolean targetValid(int target) {
        List<String> targetList = QRSPreFilterParam.getTargetList();
        return target >= 0 && target < targetList.size();
    }

    /**
     * chek Pre-filters action is among the list of supported actionList
     *
     * @param action
     *         action to check
     * @return vaid or not
     */

    private static boolean actionValid(int action) {
        List<String> actionList = QRSPreFilterParam.getActionList();
        return action >= 0 && action < actionList.size();
    }

    /**
     * Converts a JSONObject containing singulation control fields into a QRSSingulationControl Java object and validates them.
     *
     * @param SingulationControlJSONObject the JSONObject containing singulation control fields
     * @return a QRSSingulationControl object populated with validated values
     * @throws JSONException thrown if the JSON structure is invalid or required fields are missing
     * @throws ValueInvalidException thrown if any field fails validation
     */
    public static QRSSingulationControl singulationControlJSONObjectToJavaObject(JSONObject SingulationControlJSONObject)
            throws JSONException, ValueInvalidException {
        // Create an object to hold the singulation control data
        QRSSingulationControl qrsSingulationControl = new QRSSingulationControl();

        // Retrieve and validate the "session" value
        int session = SingulationControlJSONObject.getInt("session");
        if (!sessionValid(session)) {
            throw new ValueInvalidException("SingulationControl: session: " + session + " is Invalid");
        }
        qrsSingulationControl.setSession(session);
        Log.d(TAG, "Read from File: SingulationControl: session  read: " + session);

        // Retrieve the "tagCount" value
        int tagCount = SingulationControlJSONObject.getInt("tagCount");
        // tagCount and tagInCoverageTimeMs are stored without range checks; only session,
        // qRSTarget and qRSSelSl are validated.
        qrsSingulationControl.setTag_count(tagCount);
        Log.d(TAG, "Read from File: SingulationControl: tagCount  read: " + tagCount);

        // Retrieve the "tagInCoverageTimeMs" value
        int tagInCoverageTimeMs = SingulationControlJSONObject.getInt("tagInCoverageTimeMs");

        Log.d(TAG, "Read from File: SingulationControl: tagInCoverageTimeMs  read: "
                + tagInCoverageTimeMs);

        qrsSingulationControl.setTag_in_coverage_time_ms(tagInCoverageTimeMs);

        // Validate and set the "qRSTarget" value
        int qRSTarget = SingulationControlJSONObject.getInt("qRSTarget");
        if (!qRSTargetValid(qRSTarget)) {
            throw new ValueInvalidException("SingulationControl: qRSTarget: " + qRSTarget + " is Invalid");
        }
        qrsSingulationControl.setqRSTarget(qRSTarget);
        Log.d(TAG, "Read from File: SingulationControl: qRSTarget  read: " + qRSTarget);

        // Validate and set the "qRSSelSl" value
        int qRSSelSl = SingulationControlJSONObject.getInt("qRSSelSl");
        if (!qRSSelSlValid(qRSSelSl)) {
            throw new ValueInvalidException("SingulationControl: qRSSelSl: " + qRSSelSl + " is Invalid");
        }
        qrsSingulationControl.setqRSSelSl(qRSSelSl);
        Log.d(TAG, "Read from File: SingulationControl: qRSSelSl  read " + qRSSelSl);

        // Return the fully populated QRSSingulationControl object
        return qrsSingulationControl;
    }

    /**
     * check session is among the supported session list
     *
     * @param session
     *         session to check
     * @return vaid or not
     */
    private static boolean sessionValid(int session) {
        List<String> sessionList = QRSSingulationControl.getSupportedSessionList();
        return session >= 0 && session < sessionList.size();
    }

    /**
     * check specified qRSTarget is among the supported Target list
     *
     * @param qRSTarget
     *         qRSTarget to check
     * @return vaid or not
     */
    private static boolean qRSTargetValid(int qRSTarget) {
        List<String> qRSTargetList = QRSSingulationControl.getSupportedTargetList();
        return qRSTarget >= 0 && qRSTarget < qRSTargetList.size();
    }

    /**
     * check specified qRSSelSl is among the supported Sel list
     *
     * @param qRSSelSl
     *         qRSSelSl to check
     * @return vaid or not
     */
    private static boolean qRSSelSlValid(int qRSSelSl) {
        List<String> qRSSelSlList = QRSSingulationControl.getSupportedSelList();
        return qRSSelSl >= 0 && qRSSelSl < qRSSelSlList.size();
    }

    /**
     * Converts a JSONObject containing trigger parameters into a QRSStartStopTriggers Java object and validates them.
     *
     * @param TriggerParamJSONObject the JSONObject containing trigger parameters
     * @return a QRSStartStopTriggers object populated with validated values
     * @throws JSONException thrown if the JSON structure is invalid or required fields are missing
     * @throws ValueInvalidException thrown if any field fails validation
     */
    public static QRSStartStopTriggers triggerParamJSONObjectToJavaObject(JSONObject TriggerParamJSONObject)
            throws JSONException, ValueInvalidException {
        // Prepare an instance to store the trigger parameters
        QRSStartStopTriggers qrsStartStopTriggers = new QRSStartStopTriggers();

        // Retrieve and validate the "startTriggerType"
        int startTriggerType = TriggerParamJSONObject.getInt("startTriggerType");
        if (!startTriggerTypeValid(startTriggerType)) {
            throw new ValueInvalidException("TriggerParams: startTriggerType: " + startTriggerType + " is Invalid");
        }
        qrsStartStopTriggers.setStartTriggerType(startTriggerType);
        Log.d(TAG, "Read from File: TriggerParams: startTriggerType read: " + startTriggerType);

        // Retrieve and validate the "utcTime" string
        String utcTime = TriggerParamJSONObject.getString("utcTime");
        // Uppercasing lets "not applicable" match the constant and lets lowercase 't' or 'z' in an
        // ISO timestamp parse.
        utcTime = utcTime.toUpperCase();
        // An unparsable or stale time does not fail the load; it is replaced by the current UTC
        // time in ISO_ZONED_DATE_TIME form. A saved start time therefore turns into "now" on any
        // reload more than a minute after it.
        if (utcTimeValid(utcTime)) {
            qrsStartStopTriggers.setUtctime(utcTime);
            Log.d(TAG, "Read from File: TriggerParams: utcTime read: " + utcTime);
        }
        else {
            Log.d(TAG, "TriggerParams: utcTime: " + utcTime + " is Invalid/behind current time. Setting Current time");
            // Fallback to current UTC time if invalid
            String currentUtcTime = ZonedDateTime.now(ZoneOffset.UTC)
                    .format(DateTimeFormatter.ISO_ZONED_DATE_TIME);

            qrsStartStopTriggers.setUtctime(currentUtcTime);
            Log.d(TAG, "TriggerParams: utcTime fallback set to current time: " + currentUtcTime);
        }

        // Retrieve the "offset" value
        int offset = TriggerParamJSONObject.getInt("offset");
        qrsStartStopTriggers.setOffset(offset);
        Log.d(TAG, "Read from File: TriggerParams: offset read: " + offset);

        // Retrieve the "period" value
        int period = TriggerParamJSONObject.getInt("period");
        qrsStartStopTriggers.setPeriod(period);
        Log.d(TAG, "Read from File: TriggerParams: period read: " + period);

        // Validate the "duration" based on the "period"
        int duration = TriggerParamJSONObject.getInt("duration");
        // Equal values are allowed: period 1000 with duration 1000 passes, and duration 1001
        // fails. offset, period and timeout themselves have no range checks.
        if (!durationValid(duration, period)) {
            throw new ValueInvalidException("TriggerParams: duration: " + duration +
                    " should be less than or equal to period: " + period);
        }
        qrsStartStopTriggers.setDuration(duration);
        Log.d(TAG, "Read from File: TriggerParams: duration read: " + duration);

        // Retrieve and validate the "stopTriggerType"
        int stopTriggerType = TriggerParamJSONObject.getInt("stopTriggerType");
        if (!stopTriggerTypeValid(stopTriggerType)) {
            throw new ValueInvalidException("TriggerParams: stopTriggerType: " + stopTriggerType + " is Invalid");
        }
        qrsStartStopTriggers.setStopTriggerType(stopTriggerType);
        Log.d(TAG, "Read from File: TriggerParams: stopTriggerType read: " + stopTriggerType);

        // Retrieve the "timeout" value
        int timeout = TriggerParamJSONObject.getInt("timeout");
        qrsStartStopTriggers.setTimeout(timeout);
        Log.d(TAG, "Read from File: TriggerParams: timeout read: " + timeout);

        // Retrieve and validate the "tagFoundTrigger" value
        int tagFoundTrigger = TriggerParamJSONObject.getInt("tagFoundTrigger");
        if (!tagFoundTriggerValid(tagFoundTrigger)) {
            throw new ValueInvalidException("TriggerParams: tagFoundTrigger: " + tagFoundTrigger + " is Invalid");
        }
        qrsStartStopTriggers.setTagFoundtrigger(tagFoundTrigger);
        Log.d(TAG, "Read from File: TriggerParams: tagFoundTrigger read: " + tagFoundTrigger);

        // Retrieve the "numberOfTags" value
        int numberOfTags = TriggerParamJSONObject.getInt("numberOfTags");
        qrsStartStopTriggers.setNumber_of_tags(numberOfTags);
        Log.d(TAG, "Read from File: TriggerParams: numberOfTags read: " + numberOfTags);

        // Retrieve the "numOfAttempts" value
        int numOfAttempts = TriggerParamJSONObject.getInt("numOfAttempts");
        qrsStartStopTriggers.setNum_of_attempts(numOfAttempts);
        Log.d(TAG, "Read from File: TriggerParams: numOfAttempts read: " + numOfAttempts);

        // Retrieve the "idleTime" value
        int idleTime = TriggerParamJSONObject.getInt("idleTime");
        qrsStartStopTriggers.setIdle_time(idleTime);
        Log.d(TAG, "Read from File: TriggerParams: idleTime read: " + idleTime);

        // Return the filled-out trigger parameters object
        return qrsStartStopTriggers;
    }

    /**
     * check speciifed startTriggerType is among the supported types
     *
     * @param startTriggerType
     *         startTriggerType to check
     * @return vaid or not
     */
    private static boolean startTriggerTypeValid(int startTriggerType) {
        return startTriggerType == 0
                || startTriggerType == 1;
    }

    /**
     * check valid for UTC Time; a time more than 60 seconds in the past is invalid
     *
     * @param utcTime
     *         utcTime to check
     * @return vaid or not
     */
    private static boolean utcTimeValid(String utcTime) {
        // check for the constant value "NOT APPLICABLE"
        if (utcTime.equals("NOT APPLICABLE")) {
            return true;
        }

        DateTimeFormatter formatter = DateTimeFormatter.ISO_ZONED_DATE_TIME;
        try {
            ZonedDateTime date = ZonedDateTime.parse(utcTime, formatter);
            // Get current UTC time
            ZonedDateTime currentTime = ZonedDateTime.now(ZoneOffset.UTC);
            // getSeconds truncates to whole seconds, so a time 60.9 seconds in the past gives 60
            // and is still accepted, while 61 seconds is rejected. Times in the future always
            // pass.
            if (Duration.between(date, currentTime).getSeconds() > 60) {
                return false;
            }
            Log.d(TAG, "Parsed utcTime: " + date.toString());
            return true;
        }
        catch (DateTimeParseException e) {
            return false;
        }
    }

    /**
     * check specified duration is not longer than the period
     *
     * @param duration
     *         duration to check
     * @return vaid or not
     */
    private static boolean durationValid(int duration, int period) {
        return duration <= period;
    }

    /**
     * check specified stoptriggertype type is among the supported types
     *
     * @param stopTriggerType
     *         stopTriggerType to check
     * @return vaid or not
     */
    private static boolean stopTriggerTypeValid(int stopTriggerType) {
        // Only stop types 2, 3 and 4 are accepted; 0 and 1 are rejected.
        return stopTriggerType == 2 ||
                stopTriggerType == 3 ||
                stopTriggerType == 4;
    }

    /**
     * check specified tagfoundtriggertype is among the supported types
     *
     * @param tagFoundTrigger
     *         tagFoundTrigger to check
     * @return vaid or not
     */
    private static boolean tagFoundTriggerValid(int tagFoundTrigger) {
        // -1 is accepted alongside 0 to 4.
        return tagFoundTrigger == -1 ||
                tagFoundTrigger == 0 ||
                tagFoundTrigger == 1 ||
                tagFoundTrigger == 2 ||
                tagFoundTrigger == 3 ||
                tagFoundTrigger == 4;
    }

    /**
     * Converts a JSONObject containing report parameters into a QRSReportParams Java object and validates them.
     *
     * @param ReportParamJSONObject the JSONObject containing report parameters
     * @return a QRSReportParams object populated with validated values
     * @throws JSONException thrown if the JSON structure is invalid or required fields are missing
     * @throws ValueInvalidException thrown if any field fails validation
     */
    public static QRSReportParams reportParamJSONObjectToJavaObject(JSONObject ReportParamJSONObject)
            throws JSONException, ValueInvalidException {
        // Create an object to store the report parameters
        QRSReportParams qrsReportParam = new QRSReportParams();

        // Retrieve and validate the "triggerType" value
        int triggerType = ReportParamJSONObject.getInt("triggerType");
        if (!triggerTypeValid(triggerType)) {
            throw new ValueInvalidException("ReportParam: triggerType: " + triggerType + " is Invalid");
        }
        qrsReportParam.setTrigger_type(triggerType);
        Log.d(TAG, "Read from File: ReportParam: triggerType read: " + triggerType);

        // Retrieve the "numberOfTriggerEvent" value
        int numberOfTriggerEvent = ReportParamJSONObject.getInt("numberOfTriggerEvent");
        qrsReportParam.setNumber_of_trigger_event(numberOfTriggerEvent);
        Log.d(TAG, "Read from File: ReportParam: numberOfTriggerEvent read: " + numberOfTriggerEvent);

        // Retrieve the "reportFirstFoundTimeStamp" value
        boolean reportFirstFoundTimeStamp = ReportParamJSONObject.getBoolean("reportFirstFoundTimeStamp");
        Log.d(TAG, "Read from File: ReportParam: reportFirstFoundTimeStamp read: " + reportFirstFoundTimeStamp);
        qrsReportParam.setReport_first_found_time_stamp(reportFirstFoundTimeStamp);

        // Retrieve the "reportLastFoundTimeStamp" value
        boolean reportLastFoundTimeStamp = ReportParamJSONObject.getBoolean("reportLastFoundTimeStamp");
        qrsReportParam.setReport_last_found_time_stamp(reportLastFoundTimeStamp);
        Log.d(TAG, "Read from File: ReportParam: reportLastFoundTimeStamp read: " + reportLastFoundTimeStamp);

        // Retrieve the "reportPeakRssiDbm100" value
        boolean reportPeakRssiDbm100 = ReportParamJSONObject.getBoolean("reportPeakRssiDbm100");
        qrsReportParam.setReport_peak_rssi(reportPeakRssiDbm100);
        Log.d(TAG, "Read from File: ReportParam: reportLastFoundTimeStamp read: " + reportPeakRssiDbm100);

        // Retrieve the "reportTagFoundCount" value
        boolean reportTagFoundCount = ReportParamJSONObject.getBoolean("reportTagFoundCount");
        qrsReportParam.setReport_tag_found_count(reportTagFoundCount);
        Log.d(TAG, "Read from File: ReportParam: reportTagFoundCount read: " + reportTagFoundCount);

        // Retrieve the "reportPc" value
        boolean reportPc = ReportParamJSONObject.getBoolean("reportPc");
        qrsReportParam.setReport_pc(reportPc);
        Log.d(TAG, "Read from File: ReportParam: reportPc read: " + reportPc);

        // Retrieve the "reportCrc" value
        boolean reportCrc = ReportParamJSONObject.getBoolean("reportCrc");
        qrsReportParam.setReport_crc(reportCrc);
        Log.d(TAG, "Read from File: ReportParam: reportCrc read: " + reportCrc);

        // Retrieve the "reportXpc" value
        boolean reportXpc = ReportParamJSONObject.getBoolean("reportXpc");
        qrsReportParam.setReport_xpc(reportXpc);
        Log.d(TAG, "Read from File: ReportParam: reportXpc read: " + reportXpc);

        // Retrieve the "reportDup" value
        boolean reportDup = ReportParamJSONObject.getBoolean("reportDup");
        qrsReportParam.setReport_dup(reportDup);
        Log.d(TAG, "Read from File: ReportParam: reportDup read: " + reportDup);

        // Convert the nested "qRSPostProcessing" JSON object to a Java object
        qrsReportParam.setqRSPostProcessing(
                postProcessingJSONObjectToJavaObject(ReportParamJSONObject.getJSONObject("qRSPostProcessing")));

        // Return the filled QRSReportParams object
        return qrsReportParam;
    }

    /**
     * check specified triggerType is among the supported types
     *
     * @param triggerType
     *         triggerType to check
     * @return vaid or not
     */
    private static boolean triggerTypeValid(int triggerType) {

        return triggerType == 0 ||
                triggerType == 1 ||
                triggerType == 2 ||
                triggerType == 3 ||
                triggerType == 4;
    }

    /**
     * Converts a JSONObject containing post-processing parameters into a QRSPostProcessing Java object and validates them.
     *
     * @param PostProcessingJSONObject the JSONObject containing post-processing parameters
     * @return a QRSPostProcessing object populated with validated values
     * @throws JSONException thrown if the JSON structure is invalid or required fields are missing
     * @throws ValueInvalidException thrown if any field fails validation
     */
    private static QRSPostProcessing postProcessingJSONObjectToJavaObject(JSONObject PostProcessingJSONObject)
            throws JSONException, ValueInvalidException {
        // Create a list to hold multiple post-filter parameters from JSON
        List<QRSPostFilter> postFilterList = new ArrayList<>();

        // Iterate over each post-filter object in the JSON array
        for (int i = 0; i < PostProcessingJSONObject.getJSONArray("postFilter").length(); i++) {
            // Retrieve the current post-filter JSON object
            JSONObject postFilterJSONObject = PostProcessingJSONObject.getJSONArray("postFilter").getJSONObject(i);

            // Initialize a QRSPostFilter object to store the filter parameters
            QRSPostFilter postFilter = new QRSPostFilter();

            // Retrieve and validate the filtering type
            int filteringType = postFilterJSONObject.getInt("filteringType");
            // filteringType must be 0 or 1. minRSSI and maxRSSI are not compared with each other.
            if (!filteringTypeValid(filteringType)) {
                throw new ValueInvalidException("PostProcessing: filteringType: " + filteringType + " is Invalid");
            }
            postFilter.setFilteringType(filteringType);
            Log.d(TAG, "Read from File: PostProcessing: filteringType read: " + filteringType);

            // Retrieve the minimum RSSI value
            int minRSSI = postFilterJSONObject.getInt("minRSSI");
            postFilter.setMinRSSI(minRSSI);
            Log.d(TAG, "Read from File: PostProcessing: minRSSI read: " + minRSSI);

            // Retrieve the maximum RSSI value
            int maxRSSI = postFilterJSONObject.getInt("maxRSSI");
            postFilter.setMaxRSSI(maxRSSI);
            Log.d(TAG, "Read from File: PostProcessing: maxRSSI read: " + maxRSSI);

            // Retrieve and validate the memory bank for filtering
            int memoryBank = postFilterJSONObject.getInt("memoryBank");
            if (!memoryBankValid(memoryBank)) {
                throw new ValueInvalidException("PostProcessing: memoryBank: " + memoryBank + " is Invalid");
            }
            postFilter.setQrsMemoryBank(new QRSMemoryBank(memoryBank));
            Log.d(TAG, "Read from File: PostProcessing: memoryBank read: " + memoryBank);

            // Retrieve the pointer (offset within the memory)
            int pointer = postFilterJSONObject.getInt("pointer");
            postFilter.setPointer(pointer);
            Log.d(TAG, "Read from File: PostProcessing: pointer read: " + pointer);

            // Retrieve the length of the filter
            int length = postFilterJSONObject.getInt("length");
            postFilter.setLength(length);
            Log.d(TAG, "Read from File: PostProcessing: length read: " + length);

            // Retrieve the tag mask pattern to compare
            String tagMaskPattern = postFilterJSONObject.getString("tagMaskPattern");
            postFilter.setTagMaskToCompare(tagMaskPattern);
            Log.d(TAG, "Read from File: PostProcessing: tagMaskPattern read: " + tagMaskPattern);

            // Add the filter to the list
            postFilterList.add(postFilter);
        }

        // Extract the qRSGroup object from the JSON
        JSONObject qRSGroupJSONObject = PostProcessingJSONObject.getJSONObject("qRSGroup");
        // qRSGroup is required even when the postFilter array is empty. Its groupingType must be 0
        // or 1, and its memoryBank 0 to 3.
        QRSGroup qrsGroup = new QRSGroup();

        // Retrieve and validate the grouping type
        int groupingType = qRSGroupJSONObject.getInt("groupingType");
        if (!groupingTypeValid(groupingType)) {
            throw new ValueInvalidException("PostProcessing: groupingType: " + groupingType + " is Invalid");
        }
        qrsGroup.setGroupingType(groupingType);
        Log.d(TAG, "Read from File: PostProcessing: groupingType read: " + groupingType);

        // Retrieve and validate the memory bank for grouping
        int qrsGroupMemoryBank = qRSGroupJSONObject.getInt("memoryBank");
        if (!memoryBankValid(qrsGroupMemoryBank)) {
            throw new ValueInvalidException("PostProcessing: qrsGroupMemoryBank: " + qrsGroupMemoryBank + " is Invalid");
        }
        qrsGroup.setqRSMemoryBank(new QRSMemoryBank(qrsGroupMemoryBank));
        Log.d(TAG, "Read from File: PostProcessing: qrsGroupMemoryBank read: " + qrsGroupMemoryBank);

        // Retrieve the pointer for the group
        int qrsGroupPointer = qRSGroupJSONObject.getInt("pointer");
        qrsGroup.setPointer(qrsGroupPointer);
        Log.d(TAG, "Read from File: PostProcessing: qrsGroupPointer read: " + qrsGroupPointer);

        // Retrieve the length of the group
        int qrsGroupLength = qRSGroupJSONObject.getInt("length");
        qrsGroup.setLength(qrsGroupLength);
        Log.d(TAG, "Read from File: PostProcessing: qrsGroupLength read: " + qrsGroupLength);

        // Retrieve the tag mask pattern to compare for the group
        String qrsGroupTagMaskPattern = qRSGroupJSONObject.getString("tagMaskPattern");
        qrsGroup.setTagMaskToCompare(qrsGroupTagMaskPattern);
        Log.d(TAG, "Read from File: PostProcessing: qrsGroupTagMaskPattern read: " + qrsGroupTagMaskPattern);

        // Retrieve and set the RSSI groups (list of RSSI values)
        List<Integer> rssiGroups = jsonArrayToListOfIntegers(qRSGroupJSONObject.getJSONArray("rssiGroups"));
        // rssiGroups must be present as an array, though it may be empty.
        qrsGroup.setRssiGroup(rssiGroups);
        Log.d(TAG, "Read from File: PostProcessing: rssiGroups read: " + rssiGroups);

        // Return the filled QRSPostProcessing object
        return new QRSPostProcessing(postFilterList, qrsGroup);
    }

    /**
     * check specified filteringType is among the supported types
     *
     * @param filteringType
     *         filteringType to check
     * @return vaid or not
     */
    private static boolean filteringTypeValid(int filteringType) {
        return filteringType == 0 ||
                filteringType == 1;
    }

    /**
     * check specified groupingType is among the supported types
     *
     * @param groupingType
     *         groupingType to check
     * @return vaid or not
     */
    private static boolean groupingTypeValid(int groupingType) {
        return groupingType == 0 ||
                groupingType == 1;
    }

    /**
     * Converts a JSONArray containing integer values into a List<Integer>.
     *
     * @param jsonArray the JSONArray containing integer values
     * @return a List<Integer> containing the integer values extracted from the JSONArray
     * @throws JSONException if there's an issue retrieving integers from the JSONArray
     */
    private static List<Integer> jsonArrayToListOfIntegers(JSONArray jsonArray) throws JSONException {
        // Create an empty list to store the integer values
        List<Integer> listOfInt = new ArrayList<>();

        // Iterate over each element in the JSON array
        for (int i = 0; i < jsonArray.length(); i++) {
            // Retrieve the integer from each index and add it to the list
            listOfInt.add(jsonArray.getInt(i));
        }

        // Return the completed list of integers
        return listOfInt;
    }

    public static class ConfigCacheJSONException extends JSONException {


        /**
         * Exceptions built with only a message keep -1. loadFromConfigCache passes 2, 5, 6, 7 or 8
         * explicitly.
         */
        private int errorCode=DEFAULT_ERROR_CODE;

        public ConfigCacheJSONException(String msg) {
            super(msg);
        }

        public int getErrorCode(){ return errorCode;}

        public ConfigCacheJSONException(String message, int errorCode) {
            super(message);
            this.errorCode=errorCode;
        }
    }


    /**
     * validation of field failed
     */
    public static class ValueInvalidException extends Exception {

        /**
         * Same default as ConfigCacheJSONException: -1 unless a code is passed.
         */
        private int errorCode=DEFAULT_ERROR_CODE;

        public ValueInvalidException() {
        }

        public int getErrorCode(){ return errorCode;}

        public ValueInvalidException(String msg) {
            super(msg);
        }

        public ValueInvalidException(String message, int errorCode) {
            super(message);
            this.errorCode=errorCode;
        }
    }


    /**
     * Writes all values of config fields to the config cache file as JSON,
     * keeping the existing "access" section if present.
     *
     * @param context the application Context
     * @param qrsMode the QRS mode
     * @param qrsSetReaderConfig RF configuration fields, may be null
     * @param preFilterparamArrayList List of pre-filter parameters to be stored.
     * @param qrsSingulationControl Singulation control parameters.
     * @param qrsStartStopTriggers Start/Stop trigger parameters.
     * @param qrsReportParam Report-related parameters.
     * @param enableProductResolver A flag indicating whether product resolver is enabled.
     * @param configAntennaID The antenna ID for the configuration.
     * @param advancedSingulationControl A flag indicating whether advanced singulation control is enabled.
     * @throws IOException if an I/O error occurs while reading the existing file or writing the new one.
     * @throws JSONException if JSON parsing fails during configuration storage.
     */
    public static void storeToConfigCache(Context context, int qrsMode,
                                          QRSSetReaderConfig qrsSetReaderConfig,
                                          List<QRSPreFilterParam> preFilterparamArrayList,
                                          QRSSingulationControl qrsSingulationControl,
                                          QRSStartStopTriggers qrsStartStopTriggers,
                                          QRSReportParams qrsReportParam,
                                          boolean enableProductResolver,
                                          int configAntennaID,
                                          boolean advancedSingulationControl) throws IOException, JSONException {
        File configCacheDataFile = new File(context.getFilesDir(), CONFIGCACHE_FILENAME);

        // Preserve the existing access JSON object
        JSONObject existingAccessJSON = null;
        // The existing file is read only to carry its "access" section forward; the config section
        // is always rebuilt from the arguments. An existing file that is not valid JSON makes
        // JSONException propagate here, so nothing is written.
        if (configCacheDataFile.exists()) {
            Log.d(TAG, "Existing access config file found. Attempting to read");
            StringBuilder existingContent = new StringBuilder();
            BufferedReader bufferReader = new BufferedReader(new FileReader(configCacheDataFile));
            String line;
            while ((line = bufferReader.readLine()) != null) {
                existingContent.append(line);
            }
            bufferReader.close();
            JSONObject existingJSON = new JSONObject(existingContent.toString());
            if (existingJSON.has("access")) {
                existingAccessJSON = existingJSON.getJSONObject("access");
                Log.d(TAG, "Access section loaded from existing config.");
            }
        }

        Log.d(TAG,"Creating RFConfig JSON object.");
        // Null arguments are replaced with default objects so every key that loadConfigFromCache
        // requires is written.
        JSONObject RFConfigJSONObject = rfConfigJavaObjectToJSONObject(qrsSetReaderConfig != null ? qrsSetReaderConfig : new QRSSetReaderConfig());
        Log.d(TAG,"RFConfig JSON: " + RFConfigJSONObject.toString());

        Log.d(TAG,"Creating PreFilterparam JSON object.");
        JSONObject PreFilterparamJSONObject = preFilterparamListToJSONObject(preFilterparamArrayList != null ? preFilterparamArrayList : new ArrayList<>());
        Log.d(TAG,"PreFilterparam JSON: " + PreFilterparamJSONObject.toString());

        Log.d(TAG,"Creating SingulationControl JSON object.");
        JSONObject SingulationControlJSONObject = singulationControlJavaObjectToJSONObject(qrsSingulationControl != null ? qrsSingulationControl : new QRSSingulationControl());
        Log.d(TAG,"SingulationControl JSON: " + SingulationControlJSONObject.toString());

        Log.d(TAG,"Creating TriggerParam JSON object.");
        // The empty utcTime will not parse on the next load, so the loader substitutes the current
        // UTC time for it.
        JSONObject TriggerParamJSONObject = triggerParamJavaObjectToJSONObject(qrsStartStopTriggers != null ? qrsStartStopTriggers : new QRSStartStopTriggers(0, "", 0L, 0L, 0, 0L, 0, 0, 0, 0L, 0L));
        Log.d(TAG,"TriggerParam JSON: " + TriggerParamJSONObject.toString());

        Log.d(TAG,"Creating ReportParam JSON object.");
        JSONObject ReportParamJSONObject = reportParamJavaObjectToJSONObject(qrsReportParam != null ? qrsReportParam : new QRSReportParams());
        Log.d(TAG,"ReportParam JSON: " + ReportParamJSONObject.toString());

        // Combine all into the "config" JSONObject
        JSONObject configJSONObject = new JSONObject();
        configJSONObject.put("QRSMode", qrsMode);
        configJSONObject.put("RFConfig", RFConfigJSONObject);
        configJSONObject.put("PreFilterparam", PreFilterparamJSONObject);
        configJSONObject.put("SingulationControl", SingulationControlJSONObject);
        configJSONObject.put("TriggerParam", TriggerParamJSONObject);
        configJSONObject.put("ReportParam", ReportParamJSONObject);
        configJSONObject.put("EnableProductResolver", enableProductResolver);
        configJSONObject.put("AntennaID", configAntennaID);
        configJSONObject.put("AdvancedSingulationControl", advancedSingulationControl);
        Log.d(TAG,"Config JSON: " + configJSONObject.toString());

        // Combine into the final JSON object
        JSONObject finalJSONObject = new JSONObject();
        finalJSONObject.put("config", configJSONObject);

        // Re-add the existing access JSON object if it exists
        if (existingAccessJSON != null) {
            finalJSONObject.put("access", existingAccessJSON);
            Log.d(TAG, "Access section added to final JSON.");
        }

        // Write to file
        try (FileOutputStream outputStream = new FileOutputStream(configCacheDataFile, false)) {
            byte[] fileContentToBeWritten = finalJSONObject.toString(4).getBytes(StandardCharsets.UTF_8);
            outputStream.write(fileContentToBeWritten);
            outputStream.flush();
            outputStream.getFD().sync(); // Ensure physical storage write
            Log.d(TAG, "Config successfully written.");
        } catch (IOException e) {
            Log.e(TAG, "Error writing config", e);
            throw e;
        }
    }

    /**
     * Stores access sequence and parameters to the configuration cache JSON file while preserving the existing config section.
     *
     * @param context The application context.
     * @param accessSequenceList The list of QRSAccessSequence objects.
     * @param qrsAccessParam The QRSAccessParam object.
     * @throws IOException if an I/O error occurs while writing to the file.
     * @throws JSONException if JSON parsing fails.
     */
    public static void storeAccessToConfigCache(Context context, List<QRSAccessSequence> accessSequenceList,
                                                QRSAccessParam qrsAccessParam) throws IOException, JSONException {
        File configCacheDataFile = new File(context.getFilesDir(), CONFIGCACHE_FILENAME);

        // Only the "config" key is carried over from the existing file; everything else is rebuilt
        // or dropped.
        JSONObject finalJSONObject = new JSONObject();

        Log.d(TAG, "accessSeqeunceList size before: " + (accessSequenceList != null ? accessSequenceList.size() : 0));

        // Check if existing file exists and read the 'config' section if present
        if (configCacheDataFile.exists()) {
            Log.d(TAG, "Existing config file found. Attempting to read 'config' section.");
            // A read or parse failure of the existing file is only logged. The file is then
            // rewritten with the access section alone, and any previous config section is lost.
            try (BufferedReader brReader = new BufferedReader(new FileReader(configCacheDataFile))) {
                StringBuilder fileContentBuilder = new StringBuilder();
                String line;
                while ((line = brReader.readLine()) != null) {
                    fileContentBuilder.append(line);
                }
                JSONObject existingJSONObject = new JSONObject(fileContentBuilder.toString());
                if (existingJSONObject.has("config")) {
                    finalJSONObject.put("config", existingJSONObject.getJSONObject("config"));
                    Log.d(TAG, "'config' section loaded from existing file.");
                } else {
                    Log.d(TAG, "'config' section not found in existing file.");
                }
            } catch (IOException | JSONException e) {
                Log.e(TAG, "Error reading existing config file: " + e.getMessage());
            }
        } else {
            Log.d(TAG, "No existing config file found. Creating new JSON structure.");
        }

        // Build the "access" JSON section
        Log.d(TAG, "Converting access sequence and access param to JSON.");
        JSONObject accessJSONObject = new JSONObject();
        JSONObject accessSequenceObject = accessSequenceToJSONObject(accessSequenceList != null ? accessSequenceList : new ArrayList<>());
        Log.d(TAG, "AccessSequence JSON: " + accessSequenceObject.toString());

        JSONObject accessParamObject = accessParamToJSONObject(qrsAccessParam != null ? qrsAccessParam : new QRSAccessParam());
        Log.d(TAG, "AccessParam JSON: " + accessParamObject.toString());

        accessJSONObject.put("AccessSequence", accessSequenceObject);
        accessJSONObject.put("AccessParam", accessParamObject);

        // Add the "access" section to the final JSON object
        finalJSONObject.put("access", accessJSONObject);
        Log.d(TAG, "Access section added to final JSON.");

        // Write the final JSON object to the file
        Log.d(TAG, "Writing final JSON to file.");
        // Opening with append false replaces the whole file. As in storeToConfigCache, write
        // exceptions propagate to the caller.
        BufferedWriter configBufferWriter = new BufferedWriter(new FileWriter(configCacheDataFile, false));
        configBufferWriter.write(finalJSONObject.toString(4));
        configBufferWriter.close();

        Log.d(TAG, "Access configuration successfully written to cache.");
    }

    /**
     * Converts a list of QRSAccessSequence objects to a JSONObject.
     *
     * @param accessSeqeunceList A list of QRSAccessSequence objects.
     * @return A JSONObject representing the access sequence configuration.
     * @throws JSONException if JSON conversion fails.
     */
    public static JSONObject accessSequenceToJSONObject(List<QRSAccessSequence> accessSeqeunceList) throws JSONException {
        JSONObject accessSequenceJSONObject = new JSONObject();
        JSONArray accessSequenceArray = new JSONArray();

        Log.d(TAG, "Size before adding" + (accessSeqeunceList != null ? accessSeqeunceList.size() : 0));

        // Each entry always gets accessCmdType and isActive. The type-specific param object is
        // omitted when it is null.
        for (QRSAccessSequence sequence : accessSeqeunceList) {
            Log.d(TAG, "Sequence with accessCmdType: " + sequence.getAccessCmdType());
            JSONObject sequenceJson = new JSONObject();
            sequenceJson.put("accessCmdType", sequence.getAccessCmdType());

            sequenceJson.put("isActive", sequence.getIsActive());

            switch (sequence.getAccessCmdType()) {
                case 0: { // Read
                    QRSReadParam readParam = sequence.getqRSReadParam();
                    if (readParam != null) {
                        Log.d(TAG, "Adding readParam");
                        JSONObject readJson = new JSONObject();
                        // All readParam keys are written, although the loader treats each of them
                        // as optional.
                        readJson.put("memoryBank", readParam.getMemBank().getMemBank());
                        readJson.put("opCode", readParam.getOpCode().getOpcode());
                        readJson.put("accessPassword", readParam.getAccess_password());
                        readJson.put("wordCount", readParam.getWord_count());
                        readJson.put("wordPtr", readParam.getWord_ptr());
                        sequenceJson.put("readParam", readJson);
                    }
                    break;
                }
                case 1: { // Write
                    QRSWriteParam writeParam = sequence.getqRSWriteParam();
                    if (writeParam != null) {
                        Log.d(TAG, "Adding writeParam");
                        JSONObject writeJson = new JSONObject();
                        writeJson.put("memoryBank", writeParam.getMemBank().getMemBank());
                        writeJson.put("opCode", writeParam.getOpCode().getOpcode());
                        writeJson.put("accessPassword", writeParam.getAccess_password());
                        writeJson.put("wordPtr", writeParam.getWord_ptr());
                        writeJson.put("writeData", listOfIntegersToJSONArray(writeParam.getWrite_data()));
                        sequenceJson.put("writeParam", writeJson);
                    }
                    break;
                }
                case 2: { // Auth
                    QRSAuthParam authParam = sequence.getqRSAuthParam();
                    if (authParam != null) {
                        Log.d(TAG, "Adding authParam");
                        JSONObject authJson = new JSONObject();
                        authJson.put("sendResponse", authParam.isSendResponse());
                        authJson.put("includeLength", authParam.getIncludeLength());
                        authJson.put("cryptoSuite", authParam.getCryptoSuite());
                        authJson.put("cryptoMessageBitCount", authParam.getCryptoMessageBitCount());
                        authJson.put("cryptoMessage", new JSONArray(authParam.getCryptoMessage()));
                        authJson.put("respLen", authParam.getRespLen());
                        sequenceJson.put("authParam", authJson);
                    }
                    break;
                }
                case 3: { // Other
                    QRSOtherParam otherParam = sequence.getqRSOtherParam();
                    if (otherParam != null) {
                        Log.d(TAG, "Adding otherParam");
                        JSONObject otherJson = new JSONObject();
                        // Only the keys accessSequenceJSONObjectToJavaObject allows for this opcode
                        // are written, so the entry loads back.
                        int opCode = otherParam.getqRSOpcode().getOpcode();
                        otherJson.put("opCode", opCode);
                        if (opCode == 5 || opCode == 7 || opCode == 8) {
                            otherJson.put("memoryBank", otherParam.getqRSMemoryBank().getMemBank());
                            otherJson.put("wordPtr", otherParam.getWordPtr());
                        }
                        if (opCode == 5 || opCode == 7) {
                            otherJson.put("wordCount", otherParam.getWordCount());
                        }
                        if (opCode == 3 || opCode == 4 || opCode == 5) {
                            otherJson.put("accessPassword", otherParam.getAccessPassword());
                        }
                        if (opCode == 3) {
                            otherJson.put("killPassword", otherParam.getKillPassword());
                        }
                        JSONArray lockArray = new JSONArray();
                        for(QRSLockParam lock : otherParam.getLockParam()){
                            Log.d(TAG, "Adding lockParam");
                            JSONObject lockJson = new JSONObject();
                            lockJson.put("action", lock.getAction());
                            lockJson.put("dataField", lock.getData_field());
                            lockArray.put(lockJson);
                        }
                        if (opCode == 4) {
                            otherJson.put("lockParam", lockArray);
                        }
                        if (opCode == 7) {
                            otherJson.put("blockMaskBitCount", otherParam.getBlockMaskBitCount());
                            otherJson.put("blockMask", new JSONArray(otherParam.getBlockMask()));
                            otherJson.put("blockRange", otherParam.getBlockRange());
                        }
                        QRSUntraceableParam untraceable = otherParam.getUntraceableParam();
                        if (untraceable != null) {
                            Log.d(TAG, "Adding untraceableParam");
                            JSONObject untraceableJson = new JSONObject();
                            untraceableJson.put("u", untraceable.isUbit());
                            untraceableJson.put("uii", untraceable.getUii());
                            untraceableJson.put("tid", untraceable.getqRSTid());
                            untraceableJson.put("hideUser", untraceable.isHideUser());
                            untraceableJson.put("range", untraceable.getqRSRange());
                            otherJson.put("untraceableParam", untraceableJson);
                        }

                        sequenceJson.put("otherParam", otherJson);
                    }
                    break;
                }
            }

            accessSequenceArray.put(sequenceJson);
        }

        accessSequenceJSONObject.put("accessSequenceList", accessSequenceArray);
        Log.d(TAG, "Final accessSequence JSON created");
        return accessSequenceJSONObject;
    }

    /**
     * Converts QRSAccessParam to JSONObject.
     *
     * @param qrsAccessParam The QRSAccessParam object to be converted.
     * @return A JSONObject representing the QRSAccessParam object.
     * @throws JSONException if JSON conversion fails.
     */
    public static JSONObject accessParamToJSONObject(QRSAccessParam qrsAccessParam) throws JSONException {
        JSONObject accessParamJson = new JSONObject();

        Log.d(TAG, "Converting QRSAccessParam to JSON");

        Log.d(TAG, "isMultiTag: " + qrsAccessParam.isIs_multi_tag());
        Log.d(TAG, "antennaID: " + qrsAccessParam.getqRSAntennaID().getAntenna_id());

        accessParamJson.put("isMultiTag", qrsAccessParam.isIs_multi_tag());
        accessParamJson.put("antennaID", qrsAccessParam.getqRSAntennaID().getAntenna_id());

        // Convert the List<QRSAccessFilter> to JSONArray
        JSONArray filtersArray = new JSONArray();
        List<QRSAccessFilter> filters = qrsAccessParam.getqRSAccessFilter();

        if (filters != null) {
            Log.d(TAG, "Number of access filters: " + filters.size());
            for (QRSAccessFilter filter : filters) {
                JSONObject filterJson = new JSONObject();
                Log.d(TAG, "Adding filter memoryBank: " + filter.getqRSMemoryBank().getMemBank());
                filterJson.put("memoryBank", filter.getqRSMemoryBank().getMemBank());

                Log.d(TAG, "Adding filter msbPtr: " + filter.getMSBPtr());
                filterJson.put("msbPtr", filter.getMSBPtr());

                Log.d(TAG, "Adding filter tagPatternBitCount: " + filter.getTagPatternBitCount());
                filterJson.put("tagPatternBitCount", filter.getTagPatternBitCount());

                Log.d(TAG, "Adding filter tagPattern: " + filter.getTagPattern().toString());
                filterJson.put("tagPattern", new JSONArray(filter.getTagPattern()));

                Log.d(TAG, "Adding filter tagPatternMask: " + filter.getTagPatternMask().toString());
                filterJson.put("tagPatternMask", new JSONArray(filter.getTagPatternMask()));

                Log.d(TAG, "Adding filter criterion: " + filter.getqRSAccessFilterCriterion().getAccessFilterCriterion());
                filterJson.put("criterion", filter.getqRSAccessFilterCriterion().getAccessFilterCriterion());

                Log.d(TAG, "Adding isActive: " + filter.getIsActive());
                filterJson.put("isActive", filter.getIsActive());

                filtersArray.put(filterJson);
            }
        }

        // Add the filters array to the JSON object
        accessParamJson.put("accessFilters", filtersArray);

        return accessParamJson;
    }



    /**
     * Converts a QRSSetReaderConfig Java object to a JSONObject.
     *
     * @param RFConfigJavaObject the QRSSetReaderConfig object containing RF configuration fields
     * @return a JSONObject representing the RF configuration fields
     * @throws JSONException if JSON conversion fails
     */
    public static JSONObject rfConfigJavaObjectToJSONObject(QRSSetReaderConfig RFConfigJavaObject)
            throws JSONException {

        // Create a new JSONObject to store the RF configuration fields
        JSONObject RFConfigJSONObject = new JSONObject();

        // Add MCC value to the JSON
        RFConfigJSONObject.put("mcc", RFConfigJavaObject.getMcc());

        // Add Regulatory Table Index
        RFConfigJSONObject.put("regionDomainTblIndex", RFConfigJavaObject.getReg_domain_tbl_index());

        // Add Antenna ID
        RFConfigJSONObject.put("antennaID", RFConfigJavaObject.getqRSAntennaID().getAntenna_id());

        // Add Transmit Power
        RFConfigJSONObject.put("txPower", RFConfigJavaObject.getTx_power());

        // Add Hop Table Index
        RFConfigJSONObject.put("hopTableIndex", RFConfigJavaObject.getHop_table_index());

        // Add Channel Index (List to JSONArray)
        RFConfigJSONObject.put("channelIndex", listOfIntegersToJSONArray(RFConfigJavaObject.getChannel_index()));

        // Add Physical Mode Index
        RFConfigJSONObject.put("phyModeIndex", RFConfigJavaObject.getPhy_mode_index());

        // Add Tari
        RFConfigJSONObject.put("tari", RFConfigJavaObject.getTari());

        // Return the constructed JSONObject
        return RFConfigJSONObject;
    }

    /**
     * Converts a List of QRSPreFilterParam objects into a JSONObject.
     *
     * @param PreFilterparam the List containing QRSPreFilterParam objects
     * @return a JSONObject representing the pre-filter parameters
     * @throws JSONException if JSON conversion fails
     */
    public static JSONObject preFilterparamListToJSONObject(List<QRSPreFilterParam> PreFilterparam)
            throws JSONException {

        // Prepare a JSONObject to hold the entire pre-filter configuration
        JSONObject PreFilterparamJSONObject = new JSONObject();

        // Prepare a JSONArray to store individual pre-filter param objects
        JSONArray PreFilterparamJSONArray = new JSONArray();

        // Loop through each pre-filter object and add it to the array
        for (int i = 0; i < PreFilterparam.size(); i++) {
            JSONObject PreFilterParamJSONObject = new JSONObject();

            // Populate each pre-filter parameter into the JSON object
            PreFilterParamJSONObject.put("memoryBank", PreFilterparam.get(i).getqRSMemoryBank().getMemBank());
            PreFilterParamJSONObject.put("msbPtr", PreFilterparam.get(i).getMsbPtr());
            PreFilterParamJSONObject.put("tagMaskBitCount", PreFilterparam.get(i).getTagMaskToCompareBitCount());
            PreFilterParamJSONObject.put("tagMask",
                    listOfIntegersToJSONArray(PreFilterparam.get(i).getTagMaskToCompare()));
            PreFilterParamJSONObject.put("truncate", PreFilterparam.get(i).getTruncate());
            PreFilterParamJSONObject.put("selectSimplifiedAction",
                    PreFilterparam.get(i).getSelectSimplifiedAction());
            PreFilterParamJSONObject.put("target", PreFilterparam.get(i).getTarget());
            PreFilterParamJSONObject.put("action", PreFilterparam.get(i).getAction());
            PreFilterParamJSONObject.put("isActive", PreFilterparam.get(i).getIsActive());

            // Add the populated pre-filter object to the JSON array
            PreFilterparamJSONArray.put(i, PreFilterParamJSONObject);
        }

        // Insert the array of pre-filter objects into the main JSONObject
        PreFilterparamJSONObject.put("preFilterParam", PreFilterparamJSONArray);

        // Return the final JSONObject representing all pre-filter parameters
        return PreFilterparamJSONObject;
    }

    /**
     * Converts a QRSSingulationControl Java object to a JSONObject.
     *
     * @param SingulationControlJavaObject the QRSSingulationControl object containing singulation control fields
     * @return a JSONObject representing the singulation control fields
     * @throws JSONException if JSON conversion fails
     */
    public static JSONObject singulationControlJavaObjectToJSONObject(QRSSingulationControl SingulationControlJavaObject)
            throws JSONException {

        // Create a new JSONObject to store the singulation control fields
        JSONObject SingulationControlJSONObject = new JSONObject();

        // Add Session value to the JSON object
        SingulationControlJSONObject.put("session", SingulationControlJavaObject.getSession());

        // Add Tag Count value to the JSON object
        SingulationControlJSONObject.put("tagCount", SingulationControlJavaObject.getTag_count());

        // Add Tag in Coverage Time (in milliseconds) to the JSON object
        SingulationControlJSONObject.put("tagInCoverageTimeMs",
                SingulationControlJavaObject.getTag_in_coverage_time_ms());

        // Add Target value to the JSON object
        SingulationControlJSONObject.put("qRSTarget", SingulationControlJavaObject.getqRSTarget());

        // Add Select value to the JSON object
        SingulationControlJSONObject.put("qRSSelSl", SingulationControlJavaObject.getqRSSelSl());

        // Return the constructed JSONObject
        return SingulationControlJSONObject;
    }

    /**
     * Converts a QRSStartStopTriggers Java object to a JSONObject.
     *
     * @param TriggerParamJavaObject the QRSStartStopTriggers object containing start/stop trigger fields
     * @return a JSONObject representing the trigger parameters
     * @throws JSONException if JSON conversion fails
     */
    public static JSONObject triggerParamJavaObjectToJSONObject(QRSStartStopTriggers TriggerParamJavaObject)
            throws JSONException {

        // Create a new JSONObject to store the trigger parameter fields
        JSONObject TriggerParamJSONObject = new JSONObject();

        // Add the start trigger type
        TriggerParamJSONObject.put("startTriggerType", TriggerParamJavaObject.getStartTriggerType());

        // Add the UTC time for the trigger event
        TriggerParamJSONObject.put("utcTime", TriggerParamJavaObject.getUtctime());

        // Add the offset value
        TriggerParamJSONObject.put("offset", TriggerParamJavaObject.getOffset());

        // Add the period of the trigger
        TriggerParamJSONObject.put("period", TriggerParamJavaObject.getPeriod());

        // Add the duration of the trigger
        TriggerParamJSONObject.put("duration", TriggerParamJavaObject.getDuration());

        // Add the stop trigger type
        TriggerParamJSONObject.put("stopTriggerType", TriggerParamJavaObject.getStopTriggerType());

        // Add the timeout value
        TriggerParamJSONObject.put("timeout", TriggerParamJavaObject.getTimeout());

        // Add the tag found trigger type
        TriggerParamJSONObject.put("tagFoundTrigger", TriggerParamJavaObject.getTagFoundtrigger());

        // Add the number of tags to trigger on
        TriggerParamJSONObject.put("numberOfTags", TriggerParamJavaObject.getNumber_of_tags());

        // Add the number of attempts for the trigger
        TriggerParamJSONObject.put("numOfAttempts", TriggerParamJavaObject.getNum_of_attempts());

        // Add the idle time value
        TriggerParamJSONObject.put("idleTime", TriggerParamJavaObject.getIdle_time());

        // Return the complete TriggerParamJSONObject
        return TriggerParamJSONObject;
    }

    /**
     * Converts a QRSReportParams Java object to a JSONObject.
     *
     * @param ReportParamJavaObject the QRSReportParams object containing report parameter fields
     * @return a JSONObject representing the report parameters
     * @throws JSONException if JSON conversion fails
     */
    public static JSONObject reportParamJavaObjectToJSONObject(QRSReportParams ReportParamJavaObject)
            throws JSONException {

        // Create a new JSONObject to hold the report parameter fields
        JSONObject ReportParamJSONObject = new JSONObject();

        // Add the trigger type for the report
        ReportParamJSONObject.put("triggerType", ReportParamJavaObject.getTrigger_type());

        // Add the number of trigger events for the report
        ReportParamJSONObject.put("numberOfTriggerEvent", ReportParamJavaObject.getNumber_of_trigger_event());

        // Add the option for reporting the first found timestamp
        ReportParamJSONObject.put("reportFirstFoundTimeStamp",
                ReportParamJavaObject.isEnable_first_found_time_stamp());

        // Add the option for reporting the last found timestamp
        ReportParamJSONObject.put("reportLastFoundTimeStamp",
                ReportParamJavaObject.isEnable_last_found_time_stamp());

        // Add the option for reporting peak RSSI (Received Signal Strength Indicator)
        ReportParamJSONObject.put("reportPeakRssiDbm100", ReportParamJavaObject.isEnable_peak_rssi());

        // Add the option for reporting the tag found count
        ReportParamJSONObject.put("reportTagFoundCount",
                ReportParamJavaObject.isEnable_tag_found_count());

        // Add the option for reporting the PC (Protocol Control bits)
        ReportParamJSONObject.put("reportPc", ReportParamJavaObject.isEnable_pc());

        // Add the option for reporting the CRC (Cyclic Redundancy Check)
        ReportParamJSONObject.put("reportCrc", ReportParamJavaObject.isEnable_crc());

        // Add the option for reporting the XPC
        ReportParamJSONObject.put("reportXpc", ReportParamJavaObject.isEnable_xpc());


        // Add the option for reporting duplicates
        ReportParamJSONObject.put("reportDup", ReportParamJavaObject.isEnable_dup());

        // Add postprocessing object

        if (ReportParamJavaObject.getqRSPostProcessing() != null) {
            ReportParamJSONObject.put("qRSPostProcessing",
                    postProcessingJavaObjectToJSONObject(ReportParamJavaObject.getqRSPostProcessing()));
        } else {
            ReportParamJSONObject.put("qRSPostProcessing",
                    postProcessingJavaObjectToJSONObject(
                            new QRSPostProcessing(new ArrayList<>(), new QRSGroup(0, new QRSMemoryBank(), 0, 0, "", new ArrayList<>()))
                    )
            );
        }

        // Return the complete ReportParamJSONObject
        return ReportParamJSONObject;
    }

    /**
     * Converts a QRSPostProcessing Java object to a JSONObject.
     *
     * @param PostProcessingJavaObject the QRSPostProcessing object containing post-processing fields
     * @return a JSONObject representing the post-processing configuration
     * @throws JSONException if JSON conversion fails
     */
    private static JSONObject postProcessingJavaObjectToJSONObject(QRSPostProcessing PostProcessingJavaObject)
            throws JSONException {

        // Create a new JSONObject to store the post-processing data
        JSONObject PostProcessingJSONObject = new JSONObject();

        // Create a JSONArray to hold the list of QRSPostFilter objects
        JSONArray PostFilterJSONArray = new JSONArray();

        // Loop through each post filter object and add it to the JSON array
        List<QRSPostFilter> postFilters = PostProcessingJavaObject.getFilter();
        if (postFilters != null && !postFilters.isEmpty()) {
            for (QRSPostFilter PostFilterJavaObject : postFilters) {
                // Null filters are skipped. A null memory bank is written as 0 and a null pattern
                // as an empty string, and both pass the loader's checks.
                if (PostFilterJavaObject != null) {
                    // Create a new JSON object for each individual post filter
                    JSONObject PostFilterJSONObject = new JSONObject();

                    // Populate the post filter object with data
                    PostFilterJSONObject.put("filteringType", PostFilterJavaObject.getFilteringType());
                    PostFilterJSONObject.put("minRSSI", PostFilterJavaObject.getMinRSSI());
                    PostFilterJSONObject.put("maxRSSI", PostFilterJavaObject.getMaxRSSI());

                    // Memory bank information
                    QRSMemoryBank memoryBank = PostFilterJavaObject.getQrsMemoryBank();
                    PostFilterJSONObject.put("memoryBank", memoryBank != null ? memoryBank.getMemBank() : 0);

                    PostFilterJSONObject.put("pointer", PostFilterJavaObject.getPointer());
                    PostFilterJSONObject.put("length", PostFilterJavaObject.getLength());
                    PostFilterJSONObject.put("tagMaskPattern", PostFilterJavaObject.getTagMaskToCompare() != null ?
                            PostFilterJavaObject.getTagMaskToCompare() : "");

                    // Add the populated filter object to the JSON array
                    PostFilterJSONArray.put(PostFilterJSONObject);
                }
            }
        }

        // Prepare the QRSGroup object
        JSONObject qRSGroupJSONObject = new JSONObject();
        QRSGroup qRSGroupJavaObject = PostProcessingJavaObject.getqRSGroup();

        if (qRSGroupJavaObject != null) {
            qRSGroupJSONObject.put("groupingType", qRSGroupJavaObject.getGroupingType());

            // Handle potential null in qRSGroupMemoryBank
            QRSMemoryBank groupMemoryBank = qRSGroupJavaObject.getqRSMemoryBank();
            qRSGroupJSONObject.put("memoryBank", groupMemoryBank != null ? groupMemoryBank.getMemBank() : 0);

            qRSGroupJSONObject.put("pointer", qRSGroupJavaObject.getPointer());
            qRSGroupJSONObject.put("length", qRSGroupJavaObject.getLength());
            qRSGroupJSONObject.put("tagMaskPattern", qRSGroupJavaObject.getTagMaskToCompare() != null ?
                    qRSGroupJavaObject.getTagMaskToCompare() : "");

            // Handle null RSSI groups
            List<Integer> rssiGroups = qRSGroupJavaObject.getRssiGroup();
            qRSGroupJSONObject.put("rssiGroups", rssiGroups != null ?
                    listOfIntegersToJSONArray(rssiGroups) : listOfIntegersToJSONArray(new ArrayList<>()));
        } else {
            // Default/empty group object
            qRSGroupJSONObject.put("groupingType", 0);
            // These zero defaults pass groupingTypeValid and memoryBankValid on reload.
            qRSGroupJSONObject.put("memoryBank", 0);
            qRSGroupJSONObject.put("pointer", 0);
            qRSGroupJSONObject.put("length", 0);
            qRSGroupJSONObject.put("tagMaskPattern", "");
            qRSGroupJSONObject.put("rssiGroups", listOfIntegersToJSONArray(new ArrayList<>()));
        }

        // Add the array of filters to the post-processing JSON object
        PostProcessingJSONObject.put("postFilter", PostFilterJSONArray);

        // Add the group JSON object to the post-processing JSON object
        PostProcessingJSONObject.put("qRSGroup", qRSGroupJSONObject);

        // Return the complete PostProcessingJSONObject
        return PostProcessingJSONObject;
    }

    /**
     * Converts a List of Integers to a JSONArray.
     *
     * @param listOfInt the List of Integer objects to be converted
     * @return a JSONArray representing the List of Integers
     * @throws JSONException if JSON conversion fails
     */
    private static JSONArray listOfIntegersToJSONArray(List<Integer> listOfInt) throws JSONException {

        // Create an empty JSONArray to hold the integers
        JSONArray jsonArray = new JSONArray();

        // Loop through the List of Integers and add each to the JSONArray
        for (int i = 0; i < listOfInt.size(); i++) {
            jsonArray.put(listOfInt.get(i));
        }

        // Return the resulting JSONArray
        return jsonArray;
    }

    /**
     * Behaves the same as jsonArrayToListOfIntegers.
     */
    private static List<Integer> jsonArrayToIntegerList(JSONArray jsonArray) throws JSONException {
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            list.add(jsonArray.getInt(i));
        }
        return list;
    }
}
