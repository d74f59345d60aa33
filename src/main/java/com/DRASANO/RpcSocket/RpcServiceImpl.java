/*
 * Bridges a socket client to the reader state machine: each public method handles one remote
 * command and reads its arguments from a map of string values. The dispatch methods look up a
 * command by its name and either call it here, passing a JSON-derived map, or call the state
 * machine directly. Configuration methods fill QRS parameter objects and store them in the shared
 * Config singleton. The apply, scan, search and access calls then hand that stored configuration
 * to the state machine. Results usually go back as one JSON line holding status and msg on the
 * shared client socket. Tag results are rebuilt from a snapshot of TagCache into the static
 * tagData text, which inventorydata later returns.
 */
package com.DRASANO.RpcSocket;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.DRASANO.app_layout.R;

import com.DRASANO.Configs.Config;
import com.DRASANO.Configs.ConfigCache;
import com.DRASANO.Tag.TagReport;
import com.DRASANO.TagCache.TagCache;
import com.DRASANO.Utils.IntParser;
import com.DRASANO.Utils.UtilityMethods;
import com.DRASANO.statemachine.QRSAppStatemachine;
import com.qti.qrs.QRSAccessFilter;
import com.qti.qrs.QRSAccessFilterCriterion;
import com.qti.qrs.QRSAccessOpResult;
import com.qti.qrs.QRSAccessParam;
import com.qti.qrs.QRSAccessSequence;
import com.qti.qrs.QRSAntennaID;
import com.qti.qrs.QRSLockParam;
import com.qti.qrs.QRSMemoryBank;
import com.qti.qrs.QRSOpcode;
import com.qti.qrs.QRSOtherParam;
import com.qti.qrs.QRSPostProcessing;
import com.qti.qrs.QRSPreFilterParam;
import com.qti.qrs.QRSPresets;
import com.qti.qrs.QRSReadParam;
import com.qti.qrs.QRSReaderCapabilities;
import com.qti.qrs.QRSRegionDomainBasedCapability;
import com.qti.qrs.QRSReportParams;
import com.qti.qrs.QRSSetReaderConfig;
import com.qti.qrs.QRSSingulationControl;
import com.qti.qrs.QRSStartStopTriggers;
import com.qti.qrs.QRSWriteParam;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance per server, but the socket and context are static, so every instance writes to
 * whichever socket was passed to the most recent constructor call.
 */
class RpcServiceImpl {
    private static final String TAG = "RpcService_SnapTag";
    /**
     * Shared output target for send_response; it is replaced each time the constructor runs.
     */
    private static Socket client_Socket;
    /**
     * Needed by applyconfig and commit_to_cache, which dereference it without a null check, so
     * those calls require an instance built with a non-null context.
     */
    private static Context context;
    /**
     * Lazily created by getRpcImplInstance from the static socket and context values current at
     * that moment.
     */
    private static RpcServiceImpl rpcImplInstance = null;
    /**
     * Each instance fetches the state machine singleton, so sm_obj and
     * QRSAppStatemachine.getSMInstance() are used interchangeably throughout.
     */
    QRSAppStatemachine sm_obj =  QRSAppStatemachine.getSMInstance();
    /**
     * Reader state codes compared against getQrsState(); getstatename turns them into the names
     * that the scan, search and access guards test.
     */
    private static final int STATE_UNREGISTERED = 1;
    private static final int STATE_REGISTERED = 2;
    private static final int STATE_ACTIVATED = 3;
    private static final int STATE_SCAN_STARTED = 4;
    private static final int STATE_ACCESS_STARTED = 5;
    private static final int STATE_CMD_PENDING = 6;
    /**
     * Not handled by getstatename, so a not-started reader is reported as "STATE_UNREGISTERED".
     */
    private static final int STATE_NOT_STARTED = 0;
    private Handler eventHandler;

    /**
     * Builds the singleton from whatever socket and context were last stored, so a server should
     * construct an instance with its client socket first; otherwise the singleton holds a null
     * socket and send_response fails with a NullPointerException, which its IOException catch does
     * not handle.
     */
    public static RpcServiceImpl getRpcImplInstance() {
        if (rpcImplInstance == null) {
            rpcImplInstance = new RpcServiceImpl(client_Socket, context);
        }
        return rpcImplInstance;
    }

    /**
     * Writes the static fields, so building a second instance for a new client also redirects
     * responses from the existing singleton to that client.
     */
    public RpcServiceImpl(Socket client_Socket, Context context)  {
        this.client_Socket = client_Socket;
        this.context = context;
        // Config only receives the context when one is supplied; a null context leaves Config's
        // earlier value untouched.
        if (context != null)
            Config.getConfigInstance().setContext(context);
    }
    /**
     * Asks the state machine to fetch capabilities, then reads whatever capability object Config
     * holds afterwards and reports four of its parts as text; always sends status true and returns
     * true.
     */
    public boolean fetch_readercap() throws JSONException {
        JSONObject response = new JSONObject();
        HashMap<String,String> hashmap = new HashMap<String,String>();
        sm_obj.QRSFetchReaderCap();
        QRSReaderCapabilities readerCap = Config.getConfigInstance().getReaderCap();

        // Every part is flattened with toString, so the client receives descriptive text rather
        // than structured numbers.
        String tx_power_table = readerCap.getqRSRegulatoryConfig().getTx_power_table().toString();
        Log.v(TAG,tx_power_table);

        String regionDomainBasedList = readerCap.getqRSRegulatoryConfig().getqRRegionDomainBasedCapability().toString();
        Log.v(TAG,regionDomainBasedList);

        String RfModeTable = readerCap.getqRSRegulatoryConfig().getqRSPhyModeTable().toString();
        Log.v(TAG,RfModeTable);

        String Airprotocol = readerCap.getqRSAirProtocolConfig().toString();
        Log.v(TAG,Airprotocol);

        hashmap.put("tx_power_table",tx_power_table);
        hashmap.put("regionDomainBasedList",regionDomainBasedList);
        hashmap.put("RfModeTable",RfModeTable);
        hashmap.put("Airprotocol",Airprotocol);

        response.put("status",true);
        response.put("msg",hashmap);
        send_response(response.toString());
        return true;
    }
    /**
     * Writes one JSON text plus a line separator, so clients can read responses line by line. The
     * PrintWriter is not closed because closing it would also close the socket's output stream;
     * autoflush on println together with the explicit flush pushes the line out at once. Write
     * failures are only printed, and the caller is not told about them.
     */
    public void send_response(String response){
        try {
            Log.v(TAG,"Writing back to Client Socket :  "+response);
            PrintWriter out = new PrintWriter(client_Socket.getOutputStream(), true);
            out.println(response);
            out.flush();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Starts the state machine if needed and reports through the response whether it reached
     * REGISTERED; the boolean return is always true, so callers must read the sent status instead.
     */
    public boolean activate_QRSSM() throws JSONException {
        JSONObject response = new JSONObject();
        int readerState = sm_obj.getQrsState();

        boolean status = false;
        String msg = "QRSSM Failed to Registed";
        // The event handler is attached before startQRSSM so that events raised during startup
        // reach EventHandler.
        QRSAppStatemachine.getSMInstance().setQrsEventHandler(
                EventHandler.getInstance());

        if (readerState == STATE_NOT_STARTED) {
            Log.d(TAG, "Starting QRSSM ...!!!");
            sm_obj.startQRSSM();
            // Polls about once per millisecond, up to 1000 times, so the wait lasts at least about
            // one second when registration never arrives. An interrupt ends the wait early, and
            // the interrupt flag is not restored.
            int count = 1000;
            int i = 0;
            while (readerState != STATE_REGISTERED) {
                readerState = QRSAppStatemachine.getSMInstance().getQrsState();
                if(i >= count){
                    break;
                }
                i++;
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    break;
                }
            }
            // Re-reads the state after the loop, because the loop can end on a timeout or an
            // interrupt rather than on success.
            if(sm_obj.getQrsState() == STATE_REGISTERED) {
                status = true;
                msg = "QRSSM Registed";
            }
        } else if (readerState == STATE_REGISTERED) {
            status = true;
            msg = "QRSSM Registed";
        }
        response.put("status",status);
        response.put("msg",msg);
        send_response(response.toString());
        return true;
    }
    /**
     * Activates the reader in the mode given by params "mode", a decimal string. It starts the
     * state machine if needed, waits for capabilities, then calls QRSActivate and records the mode
     * in Config. Status and msg are derived from the resulting state.
     */
    public boolean activate_statemachine( Map<String, Object> params) throws JSONException{
        JSONObject response = new JSONObject();
        int readerState;
        String current_state;
        boolean status = false;
        String msg = "";

        params.forEach((key, value) -> {
            Log.v(TAG, "Key: " + key + ", Value: " + value);
        });

        Log.v(TAG, "activate statemachine  operations :  "+params.get("mode"));
        readerState = sm_obj.getQrsState();
        Log.d(TAG, "onPostResume readerState before = " + readerState);
        QRSAppStatemachine.getSMInstance().setQrsEventHandler(EventHandler.getInstance());
        // Same start-and-poll sequence as activate_QRSSM, but with a budget of 5000
        // one-millisecond waits, about five seconds.
        if (readerState == STATE_NOT_STARTED) {
            Log.d(TAG, "Starting QRSSM ...!!!");
            sm_obj.startQRSSM();
            int count = 5000;
            int i = 0;
            while (readerState != STATE_REGISTERED) {
                readerState = QRSAppStatemachine.getSMInstance().getQrsState();
                if(i >= count){
                    break;
                }
                i++;
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        readerState = QRSAppStatemachine.getSMInstance().getQrsState();
        Log.d(TAG, "Start QRSSM readerState = " + sm_obj.stateToString(readerState));

        Log.v(TAG, "Activate statemachine : " +params.get("mode"));
        // The value must be a String holding a decimal integer; a JSON number in the request would
        // fail this cast.
        int mode = Integer.parseInt((String)params.get("mode"));
        int count = 5000;
        // Activation needs the reader capabilities, so this waits up to about 5000 ms until they
        // are fetched and no command is pending; the loop makes count + 1 checks because of the <=
        // bound.
        for(int i = 0;i <= count;i++){
            if(sm_obj.getReaderCapFetched() && sm_obj.getQrsState() != STATE_CMD_PENDING){
                Log.v(TAG, "<<--------Fetched Readercap---->>");
                break;
            }
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                break;
            }
        }
        readerState = QRSAppStatemachine.getSMInstance().getQrsState();
        current_state = sm_obj.stateToString(readerState);
        if((sm_obj.getReaderCapFetched()== true)&&(current_state != "UNREGISTERED")) {
            Log.v(TAG,"QRSSM Activation state  : " + sm_obj.getReaderCapFetched());
            // The mode is stored in Config only after QRSActivate has been called, so Config
            // reflects the most recent activation request whatever state results.
            sm_obj.QRSActivate(mode);
            Config.getConfigInstance().setQRSMode(mode);
            readerState = QRSAppStatemachine.getSMInstance().getQrsState();
            Log.d(TAG, "OnActivate readerState after = " + readerState);

            if (readerState == 3) {
                msg = "LIC_INVALID";
            }
            if (readerState == STATE_CMD_PENDING) {
                msg = "OPERATION_IN_PROGRESS";
            }
            if (readerState == STATE_UNREGISTERED) {
                msg = "STATE_UNREGISTERED";
            }
            if (readerState == 17) {
                msg = " INCORRECT_STATE";
            }
            // A REGISTERED state just after activation is taken as success in progress, and the
            // state is re-read up to 5001 times to see whether it reaches ACTIVATED.
            if (readerState == STATE_REGISTERED) {
                status = true ;
                msg = " STATE_REGISTERED";
                int status_check = 5000;
                for(int j = 0;j <= status_check;j++){
                    readerState = QRSAppStatemachine.getSMInstance().getQrsState();
                    if(readerState == STATE_ACTIVATED){
                        status = true ;
                        msg = "STATE_ACTIVATED";
                        break;
                    }
                }
            }
            readerState = QRSAppStatemachine.getSMInstance().getQrsState();
            // Any state above ACTIVATED, for example scanning or command pending, overrides the
            // earlier result with INCORRECT_STATE and status false.
            if (readerState > STATE_ACTIVATED) {
                Log.e(TAG, " Current Reader state : " + sm_obj.stateToString(readerState));
                status = false ;
                msg = "INCORRECT_STATE";
            }
            try {
                response.put("status",status);
                response.put("msg",msg);
                return true;
            }
            catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }else {
            // Reached when capabilities were never reported within the wait; the message includes
            // the current state name to help diagnose.
            status = false ;
            readerState = QRSAppStatemachine.getSMInstance().getQrsState();
            current_state = sm_obj.stateToString(readerState);
            msg = "ReaderCap event not recevied and State : "+ current_state;
            Log.e(TAG,"ReaderCap Event not received yet ..!!");
        }
        try {
            response.put("status",status);
            response.put("msg",msg);
        }
        catch (JSONException e) {
            throw new RuntimeException(e);
        }
        send_response(response.toString());
        return false;
    }

    /**
     * Asks the state machine to purge tags; no response line is written, and the result is always
     * true.
     */
    public boolean purge_tag() {
        Log.d(TAG, "Purge Tags ...!!!");
        sm_obj.QRSPurgeTags();
        return true;
    }

    /**
     * Empties the local tag cache only; the reader itself is not contacted.
     */
    public boolean clear_list() throws JSONException {
        Log.d(TAG, "Clear List");
        TagCache.getTagCacheInstance().clearTagCache();
        Log.v(TAG,"Successfully Cleared List");
        JSONObject response = new JSONObject();
        response.put("status",true);
        response.put("msg","Successfully Cleared List");
        send_response(response.toString());
        return true;
    }
    /**
     * Only the already-unregistered case writes a response here; otherwise deactivation is
     * requested and no response is sent from this method.
     */
    public boolean deactivate() throws JSONException {
        JSONObject response = new JSONObject();
        int readerState = sm_obj.getQrsState();
        if (readerState == STATE_UNREGISTERED) {
            response.put("status",true);
            response.put("msg","Already in UNREGISTERED STATE");
            send_response(response.toString());
        } else {
            sm_obj.QRSDeactivate();
        }
        return true;
    }
    /**
     * Pushes one stored configuration group, chosen by params "config", to the state machine. It
     * then applies it to the antenna in "Antenna_ID" and persists the whole Config to the cache.
     * An unknown or empty group name still runs the apply and commit steps.
     */
    public boolean applyconfig( Map<String, Object> params){
        Log.v(TAG,"Apply Configurations ");
        params.forEach((key, value) -> {
            Log.v(TAG, "Key: " + key + ", Value: " + value);
        });

        // A missing "config" key makes the switch throw a NullPointerException, because switching
        // on a null String is not allowed.
        switch ((String)  params.get("config")) {
            case "report_config":
                QRSAppStatemachine.getSMInstance().QRSSetReportConfig();
                break;
            case "prefilter_config":
                QRSAppStatemachine.getSMInstance().QRSSetPreFilterConfig();
                break;
            case "singulation_config":
                QRSAppStatemachine.getSMInstance().QRSSetSingulationConfig();
                break;
            case "rf_config":
                QRSAppStatemachine.getSMInstance().QRSSetRfConfig();
                break;
            case "trigger_config":
                QRSAppStatemachine.getSMInstance().QRSSetTriggerConfig();
                break;
            default:
                Log.v(TAG,"Empty Apply Configuration");
        }
        // Antenna_ID must be a decimal string; a parse failure throws before the cache commit.
        QRSAppStatemachine.getSMInstance().QRSApplyConfig(new
                QRSAntennaID(Integer.parseInt((String)params.get("Antenna_ID"))));
        try {
            Log.v(TAG,context.getFilesDir().getParent());
            // Returns false only when persisting fails; the apply call above is not undone in that
            // case.
            Config.getConfigInstance().commitToCache();
            return true;
        }catch(IOException| JSONException e){
            Log.d(TAG," Exception during commitToCache  "+e.toString());
            return false;
        }
    }
    /**
     * Persists the current Config state without sending anything to the reader; a null context
     * throws before the commit is attempted.
     */
    public boolean commit_to_cache(){
        try {
            Log.v(TAG,context.getFilesDir().getParent());
            Config.getConfigInstance().commitToCache();
            return true;
        }catch(IOException| JSONException e){
            Log.d(TAG," Exception during commitToCache  "+e.toString());
            return false;
        }
    }
    /**
     * Builds an RF configuration from string parameters and stores it in Config. A success or
     * failure line is always sent, because every exception, including bad numbers and a missing
     * key, lands in the catch.
     */
    public boolean set_RF_config( Map<String, Object> params) throws JSONException {
        JSONObject response = new JSONObject();
        try {
            Log.v(TAG, "Setting RFConfigurations ");
            params.forEach((key, value) -> {
                Log.v(TAG, "Key: " + key + ", Value: " + value);
            });
            QRSSetReaderConfig rfConfiguration = new QRSSetReaderConfig();
            // RegDomain selects an entry of the reader's region-domain capability list; an index
            // outside that list throws and produces the failure response.
            QRSRegionDomainBasedCapability regionDomainBasedCapability=
                    Config.getConfigInstance().getReaderCap().getqRSRegulatoryConfig().
                            getqRRegionDomainBasedCapability().
                            get(Integer.parseInt((String)params.get("RegDomain")));
            // The hopping flag of the chosen region decides whether fixed frequencies are parsed
            // at all.
            boolean isHoppingEnabled = regionDomainBasedCapability.isHopping_enabled();
            rfConfiguration.setMcc(Integer.parseInt((String) params.get("MCC")));
            rfConfiguration.setReg_domain_tbl_index(Integer.parseInt((String) params.get("RegDomain")));
            rfConfiguration.setqRSAntennaID(new QRSAntennaID(Integer.parseInt((String)params.get("Antenna_ID"))));
            rfConfiguration.setTx_power(Integer.parseInt((String)params.get("TxPower")));
            rfConfiguration.setHop_table_index(Integer.parseInt((String)params.get("HopTable_Index")));

            String str = (String)params.get("fixedFreqList");
            // Accepts list text such as "[5, 7]", which becomes "5,7" and then [5, 7]. With
            // hopping enabled the list stays empty whatever the client sent. With hopping disabled
            // an empty string splits to [""], so parseInt throws and the failure response is sent.
            str = str.replaceAll("[\\[\\]\\s]", "");  // Remove brackets and spaces
            String[] strFreqArray = str.split(",");
            List<Integer> fixedFreqList= new ArrayList<>();
            if (isHoppingEnabled==false){
                for (String strFreq:strFreqArray){
                    fixedFreqList.add(Integer.parseInt(strFreq));
                }
            }
            Log.v(TAG, "Is Hopping Enabled  :" + isHoppingEnabled);
            Log.v(TAG, "Channel FreqList :" + fixedFreqList);
            rfConfiguration.setChannel_index(fixedFreqList);
            rfConfiguration.setPhy_mode_index(Integer.parseInt((String)params.get("PhyMode")));
            rfConfiguration.setTari(Integer.parseInt((String)params.get("Tari")));
            Config.getConfigInstance().setRFConfig(rfConfiguration);
            // Boolean.valueOf yields true only for "true" in any case; any other text, or a
            // missing key, gives false.
            Config.getConfigInstance().settagAdvancedSingulationControl(
                    Boolean.valueOf((String)params.get("AdvanceSingulationControl")));
            Config.getConfigInstance().setEnableProductResolver(false);
            // The Config antenna ID is reset to 0 here, independently of the Antenna_ID that went
            // into the RF configuration itself.
            Config.getConfigInstance().setConfigAntennaID(new QRSAntennaID(0));
            response.put("status", true);
            response.put("msg", "RF CONFIG Successfully Sent to MW ");
            send_response(response.toString());
            return true;
        }
        catch (Exception e) {
            // Reflection-style wrapping puts the real error in the cause, so the cause is logged
            // when present and the exception itself otherwise.
            Throwable actualException = e.getCause(); // Get the actual exception thrown by the method
            if (actualException != null) {
                Log.e(TAG, "Method threw an exception", actualException);
            } else {
                Log.e(TAG, "Exception occurred", e);
            }
            response.put("status", false);
            response.put("msg", "Failed to Send RF CONFIG to MW ");
            send_response(response.toString());
            return false;
        }
    }
    /**
     * Builds one select pre-filter from string parameters and either overwrites or appends it in
     * Config's pre-filter list. A validation failure sends a failure line; an index outside 0 to 3
     * returns false and writes nothing.
     */
    public boolean set_prefilterparam_config( Map<String, Object> params) throws JSONException {
        Log.v(TAG,"Set Pre Filter Params Configuration");
        JSONObject response = new JSONObject();
        params.forEach((key, value) -> {
            Log.v(TAG, "Key: " + key + ", Value: " + value);
        });
        Log.v(TAG, "Count Pre Filter :" + Config.getConfigInstance().getReaderCap().getqRSAirProtocolConfig().getMax_number_select_filters_per_query());

        // Proceeds only when the reader allows at least one select filter per query; a maximum of
        // 0 or less is rejected.
        if(0 > ((Config.getConfigInstance().getReaderCap().getqRSAirProtocolConfig().getMax_number_select_filters_per_query())-1))
        {	Log.v(TAG,"Only One Prefilter is supported");

            response.put("status",false);
            response.put("msg","Only One Prefilter is supported");
            send_response(response.toString());
            return false;
        }

        String tagMaskPattern = (String)params.get("MaskPattern");
        String bitCount = (String) params.get("MaskBitCount");
        QRSPreFilterParam filter = new QRSPreFilterParam();
        filter.setqRSMemoryBank(new QRSMemoryBank(Integer.parseInt((String)params.get("QRSMemoryBank"))));
        filter.setMsbPtr(Integer.parseInt((String)params.get("Ptr")));

        // An empty bit count skips setting a compare length, so the filter keeps the default of
        // QRSPreFilterParam.
        if(!bitCount.isEmpty()){
            Object parseResp = IntParser.bound(bitCount);
            // Each hex digit of the mask holds 4 bits, so the count may not exceed four times the
            // pattern length; with "A5" up to 8 bits are allowed and "9" is rejected.
            if(parseResp instanceof Integer && (Integer) parseResp > (tagMaskPattern.length() * 4)) {
                Log.e(TAG, "Failed : Bit Count is Greater than Mask Pattern Provided ..!! ");
                response.put("status",false);
                response.put("msg","Failure : Bit Count is Greater than Mask Pattern Provided ..!! ");
                send_response(response.toString());
                return false;
            }
            else if(IntParser.NUMBER_TOO_LARGE.equals(parseResp) || IntParser.NUMBER_TOO_LARGE.equals(bitCount)){
                Log.e(TAG, "Failed : Bit count value is too large ..!! ");
                response.put("status",false);
                response.put("msg","Failed : Bit count value is too large ..!! ");
                send_response(response.toString());
                return false;
            }else {
                filter.setTagMaskToCompareBitCount(Integer.parseInt(bitCount));
            }
        }

        List<Integer> tagPatternInt = new ArrayList<>();
        Log.v(TAG, "TagMaskPatter is Empty : " + tagMaskPattern.isEmpty());
        Log.v(TAG, "TagMaskPatter : " + tagMaskPattern);
        if(!tagMaskPattern.isEmpty()) {
            // Stores one value per hex digit rather than per byte: "A5" becomes [10, 5]. Any
            // non-hex character throws NumberFormatException.
            for (int i = 0; i < tagMaskPattern.length(); i++) {
                int stringToIntByte = Integer.parseInt(String.valueOf(tagMaskPattern.charAt(i)), 16);
                tagPatternInt.add(stringToIntByte);
            }
        }
        filter.setTagMaskToCompare(tagPatternInt);
        filter.setTruncate(Integer.parseInt((String)params.get("Truncate")));
        filter.setSelectSimplifiedAction((Integer.parseInt((String)params.get("Simplified"))));
        filter.setTarget(Integer.parseInt((String)params.get("Target")));
        filter.setAction(Integer.parseInt((String)params.get("Action")));
        filter.setIsActive(true);

        Log.v(TAG, "Prefilter Count :" + Config.getConfigInstance().getNumPreFilter());

        // filter_index is parsed again at each use; it must be a decimal string between 0 and 3.
        if (Integer.parseInt((String)params.get("filter_index")) <= 3 && Integer.parseInt((String)params.get("filter_index")) >= 0) {
            Log.v(TAG, "prefilter index : " + params.get("filter_index"));
            Log.v(TAG, "prefilter getNumPreFilter : " + (Config.getConfigInstance().getNumPreFilter()));

            // An index below the current count overwrites that slot. Any other valid index
            // appends, so with one stored filter an index of 3 lands at position 1.
            if ((Config.getConfigInstance().getNumPreFilter() >= 0) && (Integer.parseInt((String)params.get("filter_index")) < Config.getConfigInstance().getNumPreFilter())) {
                Log.v(TAG, "prefilter index already exists in list, --> over writing");
                Config.getConfigInstance().setPreFilter(filter, Integer.parseInt((String)params.get("filter_index")));
            } else {
                Log.d(TAG, "prefilter index not present in list  --> Adding new");
                Config.getConfigInstance().addPreFilter(filter);
            }
            Log.v(TAG, "Prefilter is supported");
            response.put("status",true);
            response.put("msg","Prefilter is Added");
            send_response(response.toString());
            return true;
        }
        return false;
    }
    /**
     * Accepts the exact text "NOT APPLICABLE", or an ISO zoned date-time that is no more than 60
     * seconds behind the current UTC time. If now is 12:00:00Z, then 11:58:30Z is 90 seconds
     * behind and fails, while 11:59:30Z or any future time passes. Unparsable text returns false.
     */
    private static boolean utcTimeValid(String utcTime) {
        if(utcTime.equals("NOT APPLICABLE")){
            return true;
        }
        DateTimeFormatter formatter = DateTimeFormatter.ISO_ZONED_DATE_TIME;
        try {
            ZonedDateTime date = ZonedDateTime.parse(utcTime, formatter);
            ZonedDateTime currentTime = ZonedDateTime.now(ZoneOffset.UTC);
            long ALLOWED_STARTUP_DELTA = 60;
            // Duration.between is negative for a future time, so future start times always pass
            // this check.
            if (Duration.between(date, currentTime).getSeconds() > ALLOWED_STARTUP_DELTA) {
                return false;
            }
            Log.d(TAG,"Parsed utcTime: " + date.toString());
        }catch (DateTimeParseException e){
            return false;
        }
        return true;
    }
    /**
     * Fills singulation control from five decimal string parameters and stores it in Config; a
     * missing or non-numeric value throws out of the method instead of returning false.
     */
    public boolean set_singulationControl_config( Map<String, Object> params){
        Log.v(TAG,"Set singulation Control Configuration");
        params.forEach((key, value) -> {
            Log.v(TAG, "Key: " + key + ", Value: " + value);
        });
        QRSSingulationControl singulationControl = new QRSSingulationControl();
        singulationControl.setSession(Integer.parseInt((String)params.get("Session")));
        singulationControl.setqRSTarget(Integer.parseInt((String)params.get("SingulationTarget")));
        singulationControl.setqRSSelSl(Integer.parseInt((String)params.get("Sel")));
        singulationControl.setTag_count(Integer.parseInt((String)params.get("TagCount")));
        singulationControl.setTag_in_coverage_time_ms(Integer.parseInt((String)params.get("TagCoverage")));
        Config.getConfigInstance().setSingulationControl(singulationControl);
        return true;
    }
    /**
     * Builds start and stop triggers and stores them in Config. Only start trigger type 1 reads a
     * UTC time and the offset, period and duration values. Other types keep -1 for those three and
     * the text "Not Applicable" as the time.
     */
    public boolean set_TriggerParam_config( Map<String, Object>  params) throws ConfigCache.ValueInvalidException {
        Log.v(TAG,"Set TriggerParam_config  Configuration");
        params.forEach((key, value) -> {
            Log.v(TAG, "Key: " + key + ", Value: " + value);
        });

        QRSStartStopTriggers startStopTriggers = new QRSStartStopTriggers();
        startStopTriggers.setStartTriggerType(Integer.parseInt((String)params.get("StartTrigger")));
        long offset = -1;
        long period = -1;
        long duration = -1;
        String utctime = "Not Applicable";
        if (Integer.parseInt((String)params.get("StartTrigger")) == 1) {
            utctime = (String) params.get("utctime");
            // Validate utcTime using utcTimeValid()
            if (utcTimeValid(utctime)) {
                startStopTriggers.setUtctime(utctime);
                Log.d(TAG, "Read from File: TriggerParams: utcTime read: " + utctime);
            } else {
                Log.d( TAG,"TriggerParams: utcTime: " + utctime + " is Invalid/behind current time. Setting Current time");
                ZonedDateTime nowUtc = ZonedDateTime.now(ZoneOffset.UTC);
                String currentUtcTime = nowUtc.format(DateTimeFormatter.ISO_ZONED_DATE_TIME);
                startStopTriggers.setUtctime(currentUtcTime);
                utctime = currentUtcTime;
                Log.d(TAG, "TriggerParams: utcTime fallback set to current time: " + currentUtcTime);
            }
            offset = Long.parseLong((String)params.get("OffSet"));
            period = Long.parseLong((String)params.get("Period"));
            duration = Long.parseLong((String)params.get("Duration"));
        }

        // Writes the chosen time again for every trigger type, so the default text is also stored
        // when the start trigger is not 1.
        startStopTriggers.setUtctime(utctime);
        startStopTriggers.setOffset(offset);
        startStopTriggers.setPeriod(period);
        startStopTriggers.setDuration(duration);
        startStopTriggers.setStopTriggerType(Integer.parseInt((String)params.get("StopTrigger")));
        startStopTriggers.setTimeout(Long.parseLong((String)params.get("Timeout")));
        startStopTriggers.setTagFoundtrigger(Integer.parseInt((String)params.get("TagFoundTrigger")));
        startStopTriggers.setNumber_of_tags(Integer.parseInt((String)params.get("NumTags")));
        startStopTriggers.setNum_of_attempts(Integer.parseInt((String)params.get("NumAttempts")));
        startStopTriggers.setIdle_time(Long.parseLong((String)params.get("IdleTime")));
        Log.v(TAG,"TriggerParams: configuring ..!!"+startStopTriggers);
        Config.getConfigInstance().setTriggerParam(startStopTriggers);
        return true;
    }
    /**
     * Converts the report flags with Boolean.valueOf, so only "true" in any case enables a field
     * and a missing key disables it. A fresh post-processing object with an empty group mask is
     * attached each time, replacing any earlier one.
     */
    public boolean set_ReportParam_config( Map<String, Object> params){
        Log.v(TAG,"Set ReportParam  Configuration");
        params.forEach((key, value) -> {
            Log.v(TAG, "Key: " + key + ", Value: " + value);
        });
        QRSReportParams reportParameters = new QRSReportParams();
        reportParameters.setTrigger_type(Integer.parseInt((String)params.get("ReportTrigger")));
        reportParameters.setNumber_of_trigger_event(Integer.parseInt((String)params.get("NvTrigger")));
        reportParameters.setReport_first_found_time_stamp(Boolean.valueOf((String)params.get("FirstScreen")));
        reportParameters.setReport_last_found_time_stamp(Boolean.valueOf((String)params.get("LastScreen")));
        reportParameters.setReport_peak_rssi(Boolean.valueOf((String)params.get("PeakRssi")));
        reportParameters.setReport_tag_found_count(Boolean.valueOf((String)params.get("SeenCount")));
        reportParameters.setReport_pc(Boolean.valueOf((String)params.get("PC")));
        reportParameters.setReport_crc(Boolean.valueOf((String)params.get("CRC")));
        reportParameters.setReport_xpc(Boolean.valueOf((String)params.get("XPC")));
        reportParameters.setReport_dup(Boolean.valueOf((String)params.get("ReportDup")));
        reportParameters.setqRSPostProcessing(new QRSPostProcessing());
        reportParameters.getqRSPostProcessing().getqRSGroup().setTagMaskToCompare("");
        Config.getConfigInstance().setReportParam(reportParameters);
        return true;
    }
    /**
     * Builds an access filter from decimal list strings and stores it in Config's access filter
     * list. The access parameters are then rebuilt around that whole list. Parse errors and
     * missing keys are logged and return false, and no response is sent.
     */
    public boolean add_AccessParam_config( Map<String, Object> params){
        Log.v(TAG,"Set AccessParam  Configuration");
        params.forEach((key, value) -> {
            Log.v(TAG, "Key: " + key + ", Value: " + value);
        });
        QRSAccessParam accessParam = new QRSAccessParam();
        accessParam.setqRSAntennaID(new QRSAntennaID(Integer.parseInt((String) params.get("Antenna_ID"))));
        accessParam.setIs_multi_tag(Boolean.valueOf((String)params.get("setIs_multi_tag")));

        QRSAccessFilter accessFilter = new QRSAccessFilter();
        accessFilter.setqRSMemoryBank(new QRSMemoryBank(Integer.parseInt((String)params.get("QRSMemoryBank"))));
        accessFilter.setMSBPtr(Integer.parseInt((String)params.get("setMSBPtr")));
        accessFilter.setTagPatternBitCount(Integer.parseInt((String)params.get("setTag_mask_bit_count")));
        String str = (String) params.get("setTag_data");
        // Tag data is a bracketed list of decimal values, for example "[1, 2]" becoming [1, 2];
        // hex text would fail to parse here.
        str = str.replaceAll("[\\[\\]\\s]", "");  // Remove brackets and spaces
        String[] strArray = str.split(",");
        try {
            List<Integer> accessTagData = new ArrayList<>();
            for (String s : strArray) {
                accessTagData.add(Integer.parseInt(s));
            }
            accessFilter.setTagPattern(accessTagData);

            str = (String) params.get("setTag_mask");
            str = str.replaceAll("[\\[\\]\\s]", "");  // Remove brackets and spaces
            strArray = str.split(",");
            List<Integer> accessTagMask = new ArrayList<>();
            for (String s : strArray) {
                accessTagMask.add(Integer.parseInt(s));
            }
            accessFilter.setTagPatternMask(accessTagMask);

            accessFilter.setqRSAccessFilterCriterion(new
                    QRSAccessFilterCriterion(Integer.parseInt((String)params.get("AccessFilterCriterion"))));

            // An index from 0 to 3 overwrites an existing slot or appends. An index out of range
            // skips storing this filter, yet the access parameters are still refreshed from the
            // current list below.
            if (Integer.parseInt((String)params.get("filter_index")) <= 3 && Integer.parseInt((String)params.get("filter_index")) >= 0) {
                Log.v(TAG, "Access is supported : " + params.get("filter_index"));
                if ((Config.getConfigInstance().getNumAccessFilter() >= 0) && (Integer.parseInt((String)params.get("filter_index")) < Config.getConfigInstance().getNumAccessFilter())) {
                    Log.d(TAG, "Access filter index already exists in list, --> over writing");
                    Config.getConfigInstance().setAccessFilter(accessFilter, Integer.parseInt((String)params.get("filter_index")));
                } else {
                    Log.d(TAG, "Access filter index not present in list, --> Adding new ");
                    Config.getConfigInstance().addAccessFilter(accessFilter);
                }
            }
            // The access parameters reference Config's full filter list, not just the filter built
            // in this call.
            accessParam.setqRSAccessFilter(Config.getConfigInstance().getAccessFilterList());
            Config.getConfigInstance().setAccesParam(accessParam);
            return true;
        } catch (Exception e) {
            Throwable actualException = e.getCause() != null ? e.getCause() : e;

            actualException.printStackTrace();
            Log.d(TAG, "Error: " + actualException.getMessage());
            return false;
        }

    }
    /**
     * Builds one access command, chosen by QRSOpCode: 2 write, 1 read, 4 lock, 3 kill. The command
     * is stored at filter_index in Config's access sequence list. Any other opcode stores a
     * sequence with no command parameters.
     */
    public boolean add_command_AccessSequence_config( Map<String, Object> params){
        Log.v(TAG,"Set AccessSequence  Configuration");
        params.forEach((key, value) -> {
            // Password values are masked so they never reach the log.
            Log.v(TAG, "Key: " + key + ", Value: "
                    + (key.equals("setAccess_password") || key.equals("kill_Pwd") ? "****" : value));
        });
        JSONObject response = new JSONObject();
        QRSAccessSequence accessSequence= new QRSAccessSequence();
        try {
            if( 2 == Integer.parseInt((String)params.get("QRSOpCode"))){
                QRSWriteParam access_config = new QRSWriteParam();
                access_config.setMemBank(new QRSMemoryBank(Integer.parseInt((String)params.get("QRSMemoryBank"))));
                access_config.setOpCode(new QRSOpcode(Integer.parseInt((String)params.get("QRSOpCode"))));

                long accessPsswrd;
                try {
                    // A password that fails validation aborts the whole command with false and no
                    // response line; the other opcode branches handle it the same way.
                    accessPsswrd = UtilityMethods.validateAndConvertPassword(
                            (String) params.get("setAccess_password"));
                    Log.d(TAG, "Access password validated");
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, "Access Password validation failed: " + e.getMessage());
                    return false;
                }
                access_config.setAccess_password(accessPsswrd);

                access_config.setWord_ptr(Integer.parseInt((String)params.get("setWord_ptr")));
                List<Integer> writeData = new ArrayList<Integer>();
                String data_pattern = (String) params.get("write_data");
                if(!data_pattern.isEmpty()) {
                    // Reads the hex text two digits at a time, one byte each, and a lone trailing
                    // digit becomes a single value. For example "ABC" gives [171, 12]. Odd-length
                    // input is therefore not padded.
                    for (int i = 0; i <data_pattern.length();) {
                        int stringToIntByte = 0;
                        if(i == (data_pattern.length()-1))
                        {
                            stringToIntByte = Integer.parseInt(String.valueOf(
                                    data_pattern.charAt(i)), 16);
                            i++;
                        }
                        else {
                            stringToIntByte = Integer.parseInt(data_pattern.substring(i,i+2), 16);
                            i+=2;
                        }
                        writeData.add(stringToIntByte);
                    }
                }
                access_config.setWrite_data(writeData);
                // Command type values follow the opcode: 0x01 for write, 0x00 for read, and 0x03
                // for both lock and kill, which differ only by the QRSOpcode inside QRSOtherParam.
                accessSequence.setAccessCmdType(0X01);
                accessSequence.setqRSWriteParam(access_config);
            }
            else if( 1 == Integer.parseInt((String)params.get("QRSOpCode"))){
                QRSReadParam access_config = new QRSReadParam();
                access_config.setMemBank(new QRSMemoryBank(Integer.parseInt((String)params.get("QRSMemoryBank"))));
                access_config.setOpCode(new QRSOpcode(Integer.parseInt((String)params.get("QRSOpCode"))));

                long accessPsswrd;
                try {
                    accessPsswrd = UtilityMethods.validateAndConvertPassword(
                            (String) params.get("setAccess_password"));
                    Log.d(TAG, "Access password validated");
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, "Access Password validation failed: " + e.getMessage());
                    return false;
                }
                access_config.setAccess_password(accessPsswrd);

                access_config.setWord_count(Integer.parseInt((String)params.get("setWord_count")));
                access_config.setWord_ptr(Integer.parseInt((String)params.get("setWord_ptr")));
                accessSequence.setAccessCmdType(0X00);

                accessSequence.setqRSReadParam(access_config);
            }
            else if( 4 == Integer.parseInt((String)params.get("QRSOpCode"))){
                QRSOtherParam lockParams= new QRSOtherParam();
                accessSequence.setAccessCmdType(0X03);
                lockParams.setqRSOpcode(new QRSOpcode(4));
                Log.v(TAG, "Lock Params : 0");
                long accessPsswrd;
                try {
                    accessPsswrd = UtilityMethods.validateAndConvertPassword(
                            (String) params.get("setAccess_password"));
                    Log.d(TAG, "Access password validated");
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, "Access Password validation failed: " + e.getMessage());
                    return false;
                }
                lockParams.setAccessPassword(accessPsswrd);
                Log.v(TAG, "Lock Params : 1");

                List<QRSLockParam> lockCmdParamList = new ArrayList<QRSLockParam>();
                List<Integer>  dataparams = new ArrayList<Integer>();
                int action = Integer.parseInt((String)params.get("LockAction"));
                Log.v(TAG, "Lock Params : 2 -- >>"+params.get("LockParams"));
                String str = (String)params.get("LockParams");
                // Remove brackets, spaces and quotes
                str = str.replaceAll("[\\[\\]\\s']", "");
                Log.v(TAG,"Lock Params : 3 -- >>"+str);

                String[] lock_params_list = str.split(",");
                Log.v(TAG,"Lock Params : 3 -- >>"+lock_params_list);
                for (String strlock : lock_params_list) {
                    dataparams.add(Integer.parseInt(strlock));
                }
                Log.v(TAG, "Lock Params : 3"+lock_params_list);
                Log.v(TAG, "Lock Params : 3"+dataparams);

                // Each selector from 0 to 4 becomes one lock entry paired with the same action, so
                // [0, 2] produces two entries. Values outside that range are skipped silently, and
                // duplicates produce duplicate entries.
                for (int param : dataparams){
                    if(0 == param){
                        lockCmdParamList.add(new QRSLockParam(action, 0));
                    }
                    if(1 == param){
                        lockCmdParamList.add(new QRSLockParam(action, 1));
                    }
                    if(2 == param){
                        lockCmdParamList.add(new QRSLockParam(action, 2));
                    }
                    if(3 == param){
                        lockCmdParamList.add(new QRSLockParam(action, 3));
                    }
                    if(4 == param){
                        lockCmdParamList.add(new QRSLockParam(action, 4));
                    }
                }
                lockParams.setLockParam(lockCmdParamList);
                Log.v(TAG, "Lock Params : "+lockCmdParamList);
                Log.v(TAG, "Lock action :"+action);
                accessSequence.setqRSOtherParam(lockParams);
            }
            else if( 3 == Integer.parseInt((String)params.get("QRSOpCode"))){
                accessSequence.setAccessCmdType(0X03);
                QRSOtherParam killParams = new QRSOtherParam();
                killParams.setqRSOpcode(new QRSOpcode(3));

                long accessPsswrd;
                try {
                    accessPsswrd = UtilityMethods.validateAndConvertPassword(
                            (String) params.get("setAccess_password"));
                    Log.d(TAG, "Access password validated");
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, "Access Password validation failed: " + e.getMessage());
                    return false;
                }
                killParams.setAccessPassword(accessPsswrd);

                // Kill requires both the access and kill passwords to validate; either failure
                // returns false before anything is stored.
                long killPsswrd;
                try {
                    killPsswrd = UtilityMethods.validateAndConvertPassword((String) params.get("kill_Pwd"));
                    Log.d(TAG, "saveKillParams kill password validated");
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, "Kill Password validation failed: " + e.getMessage());
                    return false;
                }

                killParams.setKillPassword(killPsswrd);
                accessSequence.setqRSOtherParam(killParams);

            }
            // The upper bound comes from the reader capability rather than a fixed 4, so this
            // needs capabilities to be fetched first.
            int max_access_seq_list_count = Config.getConfigInstance().getReaderCap().getqRSAirProtocolConfig().get_max_num_access_sequence();
            Log.v(TAG,"Max Access sequence : "+max_access_seq_list_count);
            if ((Integer.parseInt((String)params.get("filter_index")) < max_access_seq_list_count) && (Integer.parseInt((String)params.get("filter_index")) >= 0)) {
                // Same overwrite-or-append rule as the filters: a slot below the current count is
                // replaced, and otherwise the sequence is appended to the end.
                if ((Config.getConfigInstance().getNumAccessSequence() >= 0) &&
                        (Integer.parseInt((String)params.get("filter_index")) < Config.getConfigInstance().getNumAccessSequence())) {
                    Log.v(TAG, "Access Sequence index already exists in list , : --> over writing");
                    Config.getConfigInstance().setAccessSequence(accessSequence, Integer.parseInt((String)params.get("filter_index")));
                }
                else {
                    Log.v(TAG, "Access sequence index not present in list : --> Adding new");
                    Config.getConfigInstance().addAccessSequence(accessSequence);
                }
                Log.v(TAG,"Access sequence : " +Config.getConfigInstance().getNumAccessSequence());
                Log.v(TAG, "Access is supported");
                response.put("status",true);
                response.put("msg","Access Sequence is Added");
                send_response(response.toString());
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            Throwable actualException = e.getCause() != null ? e.getCause() : e;
            actualException.printStackTrace();
            Log.d(TAG, "Error: " + actualException.getMessage());
            return false;
        }
    }

    /**
     * Starts or stops an inventory scan according to params "operation"; any value other than
     * "start" is treated as stop. Returns the state machine's result, or 0 after sending a failure
     * line when the state does not allow the request.
     */
    public int inventory( Map<String, Object> params) throws JSONException {
        params.forEach((key, value) -> {
            Log.v(TAG, "Key: " + key + ", Value: " + value);
        });
        JSONObject response = new JSONObject();
        Log.v(TAG, "Inventory  operations :  "+params.get("operation"));
        int ret = 0;
        String state=getstatename(sm_obj.getQrsState());
        Log.v(TAG, "QRS CURRENT STATE  :" + state);
        if (((String) params.get("operation")).equalsIgnoreCase("start")) {
            // The == test works because getstatename returns string literals, which Java interns;
            // a name built at run time would never match here.
            if(state == "STATE_ACTIVATED") {
                // The cache is cleared before the scan starts so that results come only from this
                // scan.
                TagCache.getTagCacheInstance().clearTagCache();
                Log.d(TAG, "Successfully Cleared tags list");
                ret = sm_obj.QRSStartScan(new QRSAntennaID(Integer.parseInt((String) params.get("Antenna_ID"))));
            }else{
                response.put("status",false);
                response.put("msg", "QRS is not in proper state to start scan : " + state);
                send_response(response.toString());
                ret = 0;
            }
        } else {
            // Stopping is only allowed from the scan-started state.
            if(state == "STATE_SCAN_STARTED") {
                ret = sm_obj.QRSStopScan(new QRSAntennaID(Integer.parseInt((String) params.get("Antenna_ID"))));
            }else{
                response.put("status",false);
                response.put("msg", "QRS is not in proper state to stop scan : " + state);
                send_response(response.toString());
                ret = 0;
            }
        }
        return ret;
    }

    /**
     * Checks the requested storage size with IntParser before passing it on. FAILED and
     * NUMBER_TOO_LARGE send a failure line and return 0; other values go to the state machine,
     * whose result is returned.
     */
    public int set_MaxTagStorage( Map<String, Object> params) throws JSONException {
        Log.v(TAG, "Setting max tag storage ");
        params.forEach((key, value) -> {
            Log.v(TAG, "Key: " + key + ", Value: " + value);
        });
        JSONObject response = new JSONObject();
        Object parseResp =IntParser.bound((String) params.get("maxtagstorage"));

        if (IntParser.FAILED.equals(parseResp)) {
            Log.e(TAG, "Enter a valid storage value");
            response.put("status",false);
            response.put("msg", "Enter a valid storage value");
            send_response(response.toString());
            return 0;
        }
        else if (IntParser.NUMBER_TOO_LARGE.equals(parseResp)) {
            Log.e(TAG, "Entered storage value is too large");
            response.put("status",false);
            response.put("msg", "Entered storage value is too large");
            send_response(response.toString());
            return 0;
        }
        return sm_obj.QRSSetTagStorageSettings(Integer.parseInt((String) params.get("maxtagstorage")));
    }
    /**
     * tag_count must be a decimal string; the state machine's return value is passed straight
     * back, and no response line is written here.
     */
    public int fetch_tags( Map<String, Object> params) {
        Log.v(TAG, "Setting fetch tag");
        params.forEach((key, value) -> {
            Log.v(TAG, "Key: " + key + ", Value: " + value);
        });

        return sm_obj.QRSFetchTags(Integer.parseInt((String) params.get("tag_count")));
    }
    /**
     * Same start and stop rules as inventory, but for search. A stop is accepted only in the
     * scan-started state, and the stop call takes no antenna.
     */
    public int search( Map<String, Object> params) throws JSONException {
        params.forEach((key, value) -> {
            Log.v(TAG, "Key: " + key + ", Value: " + value);
        });
        JSONObject response = new JSONObject();
        Log.v(TAG, "Search  operations :  "+params.get("operation"));
        int ret = 0;
        String state=getstatename(sm_obj.getQrsState());
        Log.v(TAG, "QRS CURRENT STATE  :" + state);
        if (((String) params.get("operation")).equalsIgnoreCase("start")) {
            if(state == "STATE_ACTIVATED") {
                TagCache.getTagCacheInstance().clearTagCache();
                Log.d(TAG, "Successfully Cleared tags list");
                ret = sm_obj.QRSStartSearch(new QRSAntennaID(Integer.parseInt((String) params.get("Antenna_ID"))));
            }else{
                response.put("status",false);
                response.put("msg", "QRS is not in proper state to start search : " + state);
                send_response(response.toString());
                ret = 0;
            }
        } else {
            if(state == "STATE_SCAN_STARTED") {
                ret = sm_obj.QRSStopSearch();
            }else{
                response.put("status",false);
                response.put("msg", "QRS is not in proper state to stop search : " + state);
                send_response(response.toString());
                ret = 0;
            }
        }
        return ret;
    }
    /**
     * Only "true" in any case enables the charging preset; every other value, including a missing
     * key, disables it.
     */
    public int overpresets( Map<String, Object> params){
        Log.v(TAG,"Enable Presets  :"+Boolean.valueOf((String) params.get("disable_deactivation")));
        boolean disableDeactivationOnCharging = Boolean.valueOf((String) params.get("disable_deactivation"));
        QRSPresets overridePresets= new QRSPresets();
        overridePresets.enableChargingPreset(disableDeactivationOnCharging);
        int ret = QRSAppStatemachine.getSMInstance().QRSOverridePresets(overridePresets);
        Log.v(TAG,"QRS CURRENT STATE  :"+ret);
        return ret;
    }
    /**
     * Starts or stops tag access. The stored access configuration is committed to the cache before
     * either operation, and an IOException from that commit propagates to the caller.
     */
    public int access( Map<String, Object> params) throws JSONException, IOException {
        params.forEach((key, value) -> {
            Log.v(TAG, "Key: " + key + ", Value: " + value);
        });
        JSONObject response = new JSONObject();
        Log.v(TAG, "Search  operations :  "+params.get("operation"));
        int ret = 0;
        String state=getstatename(sm_obj.getQrsState());
        Log.v(TAG, "QRS CURRENT STATE  :" + state);
        Config.getConfigInstance().commitAccessConfigToCache();
        if (((String) params.get("operation")).equalsIgnoreCase("start")) {
            if(state == "STATE_ACTIVATED") {
                TagCache.getTagCacheInstance().clearTagCache();
                Log.d(TAG, "Successfully Cleared tags list");
                ret = sm_obj.QRSStartAccess();
            }else{
                response.put("status",false);
                response.put("msg", "QRS is not in proper state to start access : " + state);
                send_response(response.toString());
                ret = 0;
            }
        } else {
            // Stopping is accepted from either the scan-started or the access-started state.
            if((state == "STATE_SCAN_STARTED") || (state == "STATE_ACCESS_STARTED")){
                ret = sm_obj.QRSStopAccess();
            }else{
                response.put("status",false);
                response.put("msg", "QRS is not in proper state to stop access : " + state);
                send_response(response.toString());
                ret = 0;
            }
        }
        return ret;
    }
    /**
     * Pushes the stored pre-filters to the state machine and applies them to the antenna in
     * "Antenna_ID"; nothing is persisted or sent back.
     */
    public boolean save_all_prefilter( Map<String, Object> params) throws JSONException {
        params.forEach((key, value) -> {
            Log.v(TAG, "Key: " + key + ", Value: " + value);
        });
        QRSAppStatemachine.getSMInstance().QRSSetPreFilterConfig();
        QRSAppStatemachine.getSMInstance().QRSApplyConfig(new
                QRSAntennaID(Integer.parseInt((String) params.get("Antenna_ID"))));
        return true;
    }
    /**
     * Sends the state name and also returns it, so reflection callers get the same text the client
     * receives.
     */
    public String get_current_state() throws JSONException {
        Log.v("JsonRpcServer","In get current state  Method : ");
        JSONObject response = new JSONObject();
        String state = getstatename(sm_obj.getQrsState());
        response.put("status",true);
        response.put("msg",state);
        send_response(response.toString());
        return state;
    }
    /**
     * The fetched configuration only reaches the log; the client just gets a fixed confirmation
     * text.
     */
    public  boolean get_config() throws JSONException {
        Log.v("JsonRpcServer","In get config  Method : ");
        JSONObject response = new JSONObject();
        sm_obj.QRSFetchConfig();
        response.put("status",true);
        response.put("msg"," FetchConfig printed in Logcat Logs..!! ");
        send_response(response.toString());
        return true;
    }

    /**
     * Removes every stored pre-filter. Indexes run from the end down to 0 because each removal
     * shifts the later entries; removing from 0 upward would skip every second entry. maxCount is
     * only logged.
     */
    public  boolean reset_prefilters(){
        Log.v("JsonRpcServer","In get reset Prefilters Method : ");

        int maxCount = Config.getConfigInstance().getReaderCap().getqRSAirProtocolConfig().getMax_number_select_filters_per_query();
        List<QRSPreFilterParam> preFilterList;
        int prefilter_count = 0;
        if(Config.getConfigInstance().getAccessFilterList()!= null){
            prefilter_count = Config.getConfigInstance().getNumPreFilter();
        }
        prefilter_count = Config.getConfigInstance().getNumPreFilter();
        Log.v(TAG,"MaxCount : "+maxCount+" preFilterList :"+prefilter_count);

        if (prefilter_count == 0) {
            Log.d(TAG, " Prefilter empty ");
        } else if (prefilter_count > 0) {
            // The active pre-filter list gives the loop bound, and removal goes through Config by
            // index.
            preFilterList = Config.getConfigInstance().getActivePreFilter();
            Log.v(TAG,"preFilterList Size:"+preFilterList.size());

            for (int i = preFilterList.size() - 1; i >= 0; i--) {
                Config.getConfigInstance().removePreFilter(i);
            }
        }
        Log.v(TAG,"After Prefilters present : "+ Config.getConfigInstance().getNumPreFilter());
        return true;
    }
    /**
     * Same backward-removal pattern for access filters, working from the end so the indexes stay
     * valid.
     */
    public  boolean reset_accessfilters(){
        Log.v("JsonRpcServer","In get reset Accessfilters Method : ");
        int maxCount = Config.getConfigInstance().getMaxNumAccessFilter();
        List<QRSAccessFilter> AccessFilterList;
        int Accessfilter_count = 0;
        if(Config.getConfigInstance().getAccessFilterList()!= null){
            Accessfilter_count = Config.getConfigInstance().getNumAccessFilter();
        }
        Accessfilter_count = Config.getConfigInstance().getNumAccessFilter();
        Log.v(TAG,"MaxCount : "+maxCount+" AccessFilterList :"+Accessfilter_count);
        if (Accessfilter_count == 0) {
            Log.d(TAG, " Accessfilter empty ");
        } else if (Accessfilter_count > 0) {
            AccessFilterList = Config.getConfigInstance().getAccessFilterList();
            Log.v(TAG,"AccessfilterList Size:"+AccessFilterList.size());

            for (int i = AccessFilterList.size() - 1; i >= 0; i--) {
                Config.getConfigInstance().removeAccessFilter(i);
            }
        }
        Log.v(TAG,"After Accessfilters present : "+ Config.getConfigInstance().getNumAccessFilter());
        return true;
    }
    /**
     * Same backward-removal pattern for access sequences.
     */
    public  boolean reset_accesssequence(){
        Log.v("JsonRpcServer","In get reset AccessSequence Method : ");
        int maxCount = Config.getConfigInstance().getMaxNumAccessSequence();
        List<QRSAccessSequence> AccessSequenceList;
        int Accessseq_count = 0;
        if(Config.getConfigInstance().getAccessSeqeunceList()!= null){
            Accessseq_count = Config.getConfigInstance().getNumAccessSequence();
        }
        Accessseq_count = Config.getConfigInstance().getNumAccessSequence();
        Log.v(TAG,"MaxCount : "+maxCount+" AccessSequence :"+Accessseq_count);
        if (Accessseq_count == 0) {
            Log.d(TAG, " AccessSeq empty ");
        } else if (Accessseq_count > 0) {
            AccessSequenceList = Config.getConfigInstance().getAccessSeqeunceList();
            Log.v(TAG,"AccessSequenceList Size:"+AccessSequenceList.size());

            for (int i = AccessSequenceList.size() - 1; i >= 0; i--) {
                Config.getConfigInstance().removeAccessSequence(i);
            }
        }
        Log.v(TAG,"After AccessSequence present : "+ Config.getConfigInstance().getNumAccessSequence());
        return true;
    }
    /**
     * Maps state codes to the names used by the guards and by get_current_state; any unlisted
     * code, including the not-started 0, falls back to "STATE_UNREGISTERED".
     */
    private String getstatename(int mstate) {
        String retState = "STATE_UNREGISTERED";
        switch (mstate)
        {
            case STATE_UNREGISTERED:
                retState = "STATE_UNREGISTERED";
                break;
            case STATE_REGISTERED:
                retState = "STATE_REGISTERED";
                break;
            case STATE_ACTIVATED:
                retState = "STATE_ACTIVATED";
                break;
            case STATE_CMD_PENDING:
                retState = "STATE_CMD_PENDING";
                break;
            case STATE_SCAN_STARTED:
                retState = "STATE_SCAN_STARTED";
                break;
            case STATE_ACCESS_STARTED:
                retState = "STATE_ACCESS_STARTED";
                break;
            default:
                break;
        }
        return retState;
    }

    /**
     * Static, so the last rendered tag text is shared by all instances until update_inventorydata
     * replaces it.
     */
    static StringBuilder tagData = new StringBuilder();
    /**
     * Sends only the text from the last update_inventorydata call; nothing is read from the tag
     * cache here.
     */
    public boolean inventorydata() throws JSONException {
        Log.v("JsonRpcServer","In Inventory TagData  Method : ");
        Log.d("JsonRpcServer","TagData: "+tagData.toString());
        JSONObject response = new JSONObject();
        response.put("status",true);
        response.put("msg",tagData.toString());
        send_response(response.toString());
        return true;
    }

    /**
     * Matches the UII text against four fixed values and otherwise returns the default label; the
     * result is the label followed by ": " and the UII.
     */
    private String fetchTagName(String uiiDataString){
        String tagName = "Teddy Bear";
        if(uiiDataString.equals("0000000001020304")){
            tagName = "Women Slip On";
        }
        if(uiiDataString.equals("0000000005060708")){
            tagName = "Ray-Ban Burbank";
        }
        if(uiiDataString.equals("00000000090A0102")){
            tagName = "Water Bottle";
        }
        if(uiiDataString.equals("0000000003040506")){
            tagName = "T-Shirt";
        }
        return tagName+": "+uiiDataString;
    }
    /**
     * Same four fixed UIIs as fetchTagName, with 100 as the price for any other tag.
     */
    private int fetchTagPrice(String uiiDataString){
        int price = 100;
        if(uiiDataString.equals("0000000001020304")){
            price = 150;
        }
        if(uiiDataString.equals("0000000005060708")){
            price = 50;
        }
        if(uiiDataString.equals("00000000090A0102")){
            price = 80;
        }
        if(uiiDataString.equals("0000000003040506")){
            price = 200;
        }
        return price;
    }
    /**
     * Same fixed lookup pattern, returning a description text and the default description for any
     * other UII.
     */
    private String fetchProductDesc(String uiiDataString){
        String tagDesc = "The My First GUND Teddy Bear features classic design elements like soft plush fur, satin ears, and embroidered paw pads. It's gender-neutral, making it ideal for baby boys and girls. This teddy is machine washable, perfect for baby showers, and suitable from birth. GUND, a pioneer in soft toys, ensures quality and innovation in every bear.";
        if(uiiDataString.equals("0000000001020304")){
            tagDesc = "JENN ARDOR Women's high heels feature soft leather sides for style and comfort. With a 2-inch block heel and round toe, they ensure stable, comfortable walking. Available in US standard sizes, wide feet may need half a size up. Perfect for work, weddings, dates, and casual outings. For any queries, contact their customer service.";
        }
        if(uiiDataString.equals("0000000005060708")){
            tagDesc = "Ray-Ban Burbank sunglasses are a perfect blend of classic and contemporary style. The rectangle shape, crafted from durable acetate material, ensures a comfortable fit. The polished black frame color adds a touch of sophistication to your look, while the classic green lenses with a G-15 treatment provide excellent clarity and reduce glare. These shades feature a key bridge design for added style and comfort.";
        }
        if(uiiDataString.equals("00000000090A0102")){
            tagDesc = "This 30-ounce metal water bottle features double-wall vacuum insulation, keeping beverages hot for 6 hours or cold for 12. It has a leak-proof spout lid for easy one-handed drinking, durable steel construction, and a BPA-free hinge lock cap. Hand wash only; do not microwave. Ideal for home, school, or office, it offers ample hydration while remaining portable.";
        }
        if(uiiDataString.equals("0000000003040506")){
            tagDesc = "This lightweight, classic fit shirt features \"New York\" text, perfect for anyone who loves the city. Suitable for men, women, teens, boys, girls, and kids, it includes double-needle sleeves and bottom hem for added durability.";
        }

        return tagDesc;
    }
    /**
     * Reports the number of map entries in the tag cache, one per distinct key, as a decimal
     * string.
     */
    public boolean unique_tag_count() throws JSONException {
        int newUniqueTagsCount = TagCache.getTagCacheInstance().getTagCache().size();
        Log.v(TAG,"UniqueTagsCount : "+newUniqueTagsCount);
        JSONObject response = new JSONObject();
        response.put("status",true);
        response.put("msg",Integer.toString(newUniqueTagsCount));
        send_response(response.toString());
        return true;
    }
    private HashMap<String, TagFormat> tagDetailsHashMap;
    /**
     * Rebuilds tagData from a copy of the tag cache in a layout chosen by the current operation.
     * When no operation is running, the previous operation decides instead, so results stay
     * readable after a stop. RSSI and the default layout separate tags with newlines; search and
     * access use " , ".
     */
    public void update_inventorydata() {
        // Recreated on every call, so the lookup below starts empty each time.
        tagDetailsHashMap = new HashMap<>();
        ArrayList<TagFormat> tags = new ArrayList<>();
        String uiiString;

        Map<List<Integer>, TagReport> dataSnapshot;
        // The copy is made while holding the TagCache instance lock, so later iteration cannot be
        // disturbed by tags added during the loop; this assumes writers lock the same object.
        synchronized (TagCache.getTagCacheInstance()) {
            dataSnapshot = new HashMap<>(TagCache.getTagCacheInstance().getTagCache());
        }

        Log.v(TAG,"GetCurrentOperation :"+TagCache.getTagCacheInstance().getCurrentOperation());
        Log.v(TAG,"GetPreviousOperation :"+TagCache.getTagCacheInstance().getPreviousOperation());

        StringBuilder tagDisp = new StringBuilder();
        if (TagCache.getTagCacheInstance().getCurrentOperation() == TagCache.FETCHRSSI_OPERATION ||
                (TagCache.getTagCacheInstance().getCurrentOperation() == TagCache.NO_OPERATION &&
                        TagCache.getTagCacheInstance().getPreviousOperation() == TagCache.FETCHRSSI_OPERATION)) {

            for (Map.Entry<List<Integer>, TagReport> hmElement : dataSnapshot.entrySet()) {
                uiiString = convertuiiToString((hmElement.getValue()).getQrsReport().get_Uii_data());
                Log.d("tagData UII : ",uiiString);
                TagFormat tag = new TagFormat();
                tag.setUii(uiiString);
                // When the report marks peak RSSI as invalid, TagFormat.INVALID is stored instead
                // of a possibly meaningless number.
                if(hmElement.getValue().getQrsReport().get_Peak_rssi_valid()){
                    tag.setPeakRSSI(hmElement.getValue().getQrsReport().get_Peak_rssi_dbm100());
                }else{
                    tag.setPeakRSSI(TagFormat.INVALID);
                }
                tags.add(tag);
            }

            for (TagFormat ele:tags){
                tagDisp.append(ele.toString());
                tagDisp.append("\n");
            }
            Log.d(TAG,"Tag Data : " + tagDisp.toString());
            tagData = tagDisp;
            Log.d("tagData Cache : ",tagData.toString());
        } else if (TagCache.getTagCacheInstance().getCurrentOperation() == TagCache.SEARCH_OPERATION ||
                (TagCache.getTagCacheInstance().getCurrentOperation() == TagCache.NO_OPERATION &&
                        TagCache.getTagCacheInstance().getPreviousOperation() == TagCache.SEARCH_OPERATION)) {

            for (Map.Entry<List<Integer>, TagReport> hmElement : dataSnapshot.entrySet()) {

                Log.d(TAG,"tagReport: get_Peak_rssi_valid() : "+hmElement.getValue().getQrsReport().get_Peak_rssi_valid());
                Log.d(TAG,"tagReport: get_Peak_rssi_dbm100(): "+hmElement.getValue().getQrsReport().get_Peak_rssi_dbm100());

                uiiString = convertuiiToString((hmElement.getValue()).getQrsReport().get_Uii_data());
                TagFormat tag = new TagFormat();
                tag.setUii(uiiString);
                if(hmElement.getValue().getQrsReport().get_Peak_rssi_valid()){
                    tag.setPeakRSSI(hmElement.getValue().getQrsReport().get_Peak_rssi_dbm100());
                }else{
                    tag.setPeakRSSI(TagFormat.INVALID);
                }
                tags.add(tag);
            }
            for(TagFormat ele:tags){
                tagDisp.append(ele.toString());
                tagDisp.append(" , ");
            }
            Log.d(TAG,"Search Tags Data :: " + tagDisp.toString());
            tagData = tagDisp;
            Log.d("tagData Cache : ",tagData.toString());

        }else if(TagCache.getTagCacheInstance().getCurrentOperation() == TagCache.ACCESS_OPERATION ||
                (TagCache.getTagCacheInstance().getCurrentOperation() == TagCache.NO_OPERATION &&
                        TagCache.getTagCacheInstance().getPreviousOperation() == TagCache.ACCESS_OPERATION)) {

            for (Map.Entry<List<Integer>, TagReport> hmElement : dataSnapshot.entrySet()) {
                uiiString = convertuiiToString((hmElement.getValue()).getQrsReport().get_Uii_data());
                TagFormat tag = new TagFormat();
                tag.setUii(uiiString);
                // The shown count adds the current found count to the stored previous count; for
                // example 3 and 2 give 5.
                tag.setProductCount((hmElement.getValue().getQrsReport().get_Tag_found_count())+(hmElement.getValue().getPrevTagCount()));
                // The access results are stored as a JSON array text with four command slots,
                // built by update_access_results.
                tag.setQrsAccessOpResult(update_access_results(hmElement.getValue().getQrsReport().get_qRSOpResult()));
                tags.add(tag);
            }

            for(TagFormat ele:tags){
                tagDisp.append(ele.toString());
                tagDisp.append(" , ");
            }

            Log.d(TAG,"Access Tags Data :: " + tagDisp.toString());

            tagData = tagDisp;
            Log.d("tagData Cache : ",tagData.toString());
        }else{
            // Default layout: every tag gets placeholder product text, price 0, the combined found
            // count and each optional field. Fields such as PC, XPC words and CRC are set to
            // TagFormat.INVALID whenever the report marks them invalid.
            for (Map.Entry<List<Integer>, TagReport> hmElement : dataSnapshot.entrySet()) {
                uiiString = convertuiiToString((hmElement.getValue()).getQrsReport().get_Uii_data());
                if(tagDetailsHashMap.containsKey(uiiString)){
                    TagFormat tag = tagDetailsHashMap.get(uiiString);
                    tag.setProductCount((hmElement.getValue().getQrsReport().get_Tag_found_count())+(hmElement.getValue().getPrevTagCount()));
                    tag.setUii(uiiString);
                    tags.add(tag);
                    continue;
                }
                TagFormat tag = new TagFormat(R.drawable.blank, "Product Not Found",
                        "Product Description Not Found", 0,
                        (hmElement.getValue().getQrsReport().get_Tag_found_count())+(hmElement.getValue().getPrevTagCount()),
                        uiiString);
                if(hmElement.getValue().getQrsReport().get_Peak_rssi_valid()){
                    tag.setPeakRSSI(hmElement.getValue().getQrsReport().get_Peak_rssi_dbm100());
                }else{
                    tag.setPeakRSSI(TagFormat.INVALID);
                }
                if(hmElement.getValue().getQrsReport().get_PcValid()){
                    tag.setPc(hmElement.getValue().getQrsReport().get_PC());
                }else{
                    tag.setPc(TagFormat.INVALID);
                }
                if(hmElement.getValue().getQrsReport().get_XPC_W1_valid()){
                    tag.setXpcW1(hmElement.getValue().getQrsReport().get_XPC_W1());
                }else{
                    tag.setXpcW1(TagFormat.INVALID);
                }
                if(hmElement.getValue().getQrsReport().get_XPC_W2_valid()){
                    tag.setXpcW2(hmElement.getValue().getQrsReport().get_XPC_W2());
                }else{
                    tag.setXpcW2(TagFormat.INVALID);
                }
                if(hmElement.getValue().getQrsReport().get_CRC_valid()){
                    tag.setCrc(hmElement.getValue().getQrsReport().get_CRC());
                }else{
                    tag.setCrc(TagFormat.INVALID);
                }
                Log.d(TAG, "if case: hmElement.getValue().getQrsReport().get_qRSOpResult() :: " + hmElement.getValue().getQrsReport().get_qRSOpResult().toString());
                tags.add(tag);
            }
            for (TagFormat ele:tags){
                tagDisp.append(ele.toString());
                tagDisp.append("\n");
            }
            Log.d(TAG,"Tag Data : " + tagDisp.toString());

            JSONObject response = new JSONObject();
            try {
                response.put("status",tagDisp.toString());
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            tagData = tagDisp;
            Log.d("tagData Cache : ",tagData.toString());
        }
    }
    /**
     * Builds the same four-slot layout as update_access_results, but with numeric opcodes and
     * "N/A" for empty slots. It returns Map.toString output rather than JSON text.
     */
    private String update_access_results_bk(List<QRSAccessOpResult> qrsAccessOpResultList) {
        // Initialize the list to hold the full result
        List<Map<String, Map<String, Object>>> tagList = new ArrayList<>();
        int i =0;
        Log.d(TAG,"--> List size "+qrsAccessOpResultList.size());
        for (i = 0; i < 4; i++) {
            Map<String, Object> cmdDetails = new LinkedHashMap<>();

            // Check if the index exists in the list, otherwise fill with N/A
            if (i < qrsAccessOpResultList.size()) {
                int opcode = qrsAccessOpResultList.get(i).getOpcode();
                cmdDetails.put("opcode", opcode); // Add opcode as an integer
                cmdDetails.put("result", String.valueOf(opcodeToData(opcode,qrsAccessOpResultList.get(i))));
            } else {
                cmdDetails.put("opcode", null); // Add null if not present
                cmdDetails.put("result", "N/A");
            }

            // Wrap cmdDetails into a Map
            Map<String, Map<String, Object>> cmdMap = new LinkedHashMap<>();
            cmdMap.put("Cmd"+(i+1), cmdDetails);

            tagList.add(cmdMap);
        }
        Log.d(TAG,"Access Result :");
        tagList.forEach(ele->{
            Log.d(TAG,ele.toString());
        });
        return tagList.toString();
    }

    /**
     * Always emits exactly four entries, Cmd1 to Cmd4. Results beyond the fourth are dropped and
     * missing ones are padded. A single successful read gives Cmd1 with "Read Data" and its hex
     * text, then three entries with a null opcode and "None". On a JSON error the method returns
     * "[]".
     */
    private String update_access_results(List<QRSAccessOpResult> qrsAccessOpResultList) {
        JSONArray tagList = new JSONArray();
        int i = 0;
        try {
            for (i = 0; i < 4; i++) {
                JSONObject cmdDetails = new JSONObject();
                if (i < qrsAccessOpResultList.size()) {
                    int opcode = qrsAccessOpResultList.get(i).getOpcode();
                    String result = String.valueOf(opcodeToData(opcode, qrsAccessOpResultList.get(i)));
                    cmdDetails.put("opcode", opcodeToString(opcode));
                    cmdDetails.put("result", result);
                } else {
                    // JSONObject.NULL is used so the key is kept and written as null; a plain Java
                    // null would remove the key.
                    cmdDetails.put("opcode", JSONObject.NULL);
                    cmdDetails.put("result", "None");
                }
                JSONObject cmdMap = new JSONObject();
                cmdMap.put("Cmd" + (i + 1),cmdDetails);
                tagList.put(cmdMap);
            }
            Log.d(TAG, "Access Result: " + tagList.toString());
            return tagList.toString();
        } catch (JSONException e) {
            Log.e(TAG, "JSON error while building access results", e);
            return "[]"; // Return empty JSON array on error
        }
    }
    // Helper method to convert opcode to a string description
    private String opcodeToString(int opcode) {
        switch (opcode) {
            case 1:
                return "Read Data";
            case 3:
                return "Kill Status";
            case 4:
                return "Lock Status";
            case 2:
                return "Number Of Words Written";
            default:
                return "Command Not Found";
        }
    }
    /**
     * Lock and kill always report the result code as text. Read and write show their data only on
     * success, as a hex string or a word count, and otherwise show the result text.
     */
    private Object opcodeToData(int opcode,QRSAccessOpResult qrsAccessOpResult) {
        switch (opcode){
            case 4:
                return accessResultToString(qrsAccessOpResult.getResult());
            case 3:
                return accessResultToString(qrsAccessOpResult.getResult());
            case 1:
                // 24 is the SUCCESS access result
                if(qrsAccessOpResult.getResult() == 24) {
                    return updateReadData(qrsAccessOpResult.getRead_data());
                }else{
                    return accessResultToString(qrsAccessOpResult.getResult());
                }
            case 2:
                if(qrsAccessOpResult.getResult() == 24) {
                    return qrsAccessOpResult.getNum_words_written();
                }else{
                    return accessResultToString(qrsAccessOpResult.getResult());
                }

            default:
                return "No Command";
        }
    }

    /**
     * Each value is written as at least two uppercase hex digits, so [10, 255] becomes "0AFF"; a
     * value above 255 adds more digits and would shift later bytes.
     */
    private String updateReadData(List<Integer> readData) {
        String tagPattern = "";
        String hexString;

        for (int i = 0; i < readData.size(); i++) {
            hexString = String.format("%02X", readData.get(i));
            tagPattern = tagPattern + hexString;
        }
        return tagPattern;
    }

    /**
     * Lists the access result codes 0 to 24, with 24 meaning SUCCESS as opcodeToData relies on;
     * any other code gives a generic text.
     */
    private String accessResultToString(int result) {
        switch (result) {
            case 0: return "OTHER_ERROR";
            case 1: return "NOT_SUPPORTED";
            case 2: return "INSUFFICIENT_PRIVILEGE";
            case 3: return "TAG_MEMORY_OVERRUN";
            case 4: return "TAG_MEMORY_LOCKED";
            case 5: return "CRYPTO_SUITE_ERROR";
            case 6: return "COMMAND_NOT_ENCAPSULATED";
            case 7: return "RESPONSE_BUFFER_OVERFLOW";
            case 8: return "SECURITY_TIMEOUT";
            case 9: return "INSUFFICIENT_POWER";
            case 10: return "NON_SPECIFIC_TAG_ERROR";
            case 11: return "READER_INTERNAL_ERROR";
            case 12: return "NO_TAG_RESPONSE";
            case 13: return "WRONG_PASSWORD";
            case 14: return "KILL_PASSWORD_IS_ZERO";
            case 15: return "IN_PROCESS_ERROR_STORED_NO_LENGTH";
            case 16: return "IN_PROCESS_ERROR_STORED_WITH_LENGTH";
            case 17: return "IN_PROCESS_ERROR_RESPONSE_NO_LENGTH";
            case 18: return "IN_PROCESS_ERROR_RESPONSE_INCLUDE_LENGTH";
            case 19: return "IN_PROCESS_WORKING";
            case 20: return "IN_PROCESS_DONE_STORED_NO_LENGTH";
            case 21: return "IN_PROCESS_DONE_STORED_WITH_LENGTH";
            case 22: return "IN_PROCESS_DONE_RESPONSE_NO_LENGTH";
            case 23: return "IN_PROCESS_DONE_RESPONSE_WITH_LENGTH";
            case 24: return "SUCCESS";
            default: return "Unknown status code";
        }
    }

    /**
     * Invokes a public method of this class by name. Empty args call the no-argument method;
     * otherwise args must be a JSON object, whose entries become the Map parameter. Reflection
     * failures are logged and give null, malformed JSON is rethrown unchecked, and a null args
     * throws at isEmpty.
     */
    public Object internal_trigger_method(String method_name,String args) {
        try {
            Log.v(TAG, "method name : " + method_name);
            Log.v(TAG, "params : " + args);
            Method method = null;
            Object result = null;
            if (args.isEmpty()) {
                Log.v(TAG, "Calling RPC Service Implimentaion Methods : "+method_name);
                method = this.getClass().getMethod(method_name);
                result = method.invoke(this);
            } else {
                JSONObject jsonObj = new JSONObject(args);
                Map<String,Object> map = new HashMap<>();
                for (Iterator<String> iterator = jsonObj.keys(); iterator.hasNext(); ) {
                    String key = iterator.next();
                    // Values keep their JSON types, but the handlers cast them to String, so
                    // clients must quote numbers, sending {"mode":"1"} rather than {"mode":1}.
                    // Otherwise a ClassCastException arrives wrapped as InvocationTargetException,
                    // is logged, and null is returned.
                    map.put(key,jsonObj.get(key));
                }
                method = this.getClass().getMethod(method_name,Map.class);
                result= method.invoke(this,map);
            }
            return result;
        }
        catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            Log.e(TAG, String.valueOf(e));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return null;
    }
    /**
     * Calls a public state machine method by name: with null args the no-argument overload,
     * otherwise the overload taking one primitive int parsed from args. A non-numeric args throws
     * NumberFormatException, which is not caught here.
     */
    public Object trigger_method(String method_name,String args) {
        try {
            Log.v(TAG, "method name : " + method_name);
            Log.d(TAG, "params : " + args);
            Method method = null;
            Object result = null;
            if (args == null) {
                Log.d(TAG, "Params not available , So calling direct method : ");
                method = this.sm_obj.getClass().getMethod(method_name);
                result = method.invoke(this.sm_obj);
            } else {
                method = this.sm_obj.getClass().getMethod(method_name,int.class);
                result = method.invoke(this.sm_obj,Integer.parseInt(args));
            }
            return result;
        }
        catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            Log.e(TAG, String.valueOf(e));
        }
        return null;
    }

    /**
     * Builds the UII key text shown to clients, two uppercase hex digits per value, so [0, 1, 2]
     * becomes "000102".
     */
    private String convertuiiToString(List<Integer> uiiInt){
        StringBuilder uiiString = new StringBuilder();

        String hexString;
        for (int i = 0; i < uiiInt.size(); i++) {
            hexString = String.format("%02X", uiiInt.get(i));
            uiiString.append(hexString);
        }
        return uiiString.toString();
    }

    /**
     * Requests an RSSI fetch on the antenna given in "Antenna_ID"; no response is sent, and the
     * results are read later through update_inventorydata's RSSI layout.
     */
    public  boolean fetch_rssi(Map<String, Object> params){
        Log.v(TAG,"Apply Configurations ");
        params.forEach((key, value) -> {
            Log.v(TAG, "Key: " + key + ", Value: " + value);
        });
        QRSAppStatemachine.getSMInstance().QRSFetchRSSI(new
                QRSAntennaID(Integer.parseInt((String) params.get("Antenna_ID"))));
        return true;
    }
}
