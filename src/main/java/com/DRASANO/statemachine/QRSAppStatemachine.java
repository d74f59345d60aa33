/*
 * Drives a QRSReader through registration, licensing, activation, configuration, scanning and tag
 * access as one singleton state machine. Public QRS* methods check currState, skip requests
 * already queued, and post REQ_* messages. The state objects handle these messages, call the
 * reader, and move into CmdPending once the reader accepts a command. Reader callbacks come back
 * as RSP_* messages, and CmdPending uses their status to pick the next state, usually the one
 * saved in prevState. Failed reader calls are retried once a second through *_RETRY messages, and
 * every outcome the app must see goes to eventHandler as an UPDATE_ON_* code.
 */
package com.DRASANO.statemachine;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.DRASANO.Configs.Config;
import com.DRASANO.TagCache.TagCache;
import com.DRASANO.Utils.ListBuildExecutor;
import com.qti.qrs.QRSAntennaID;
import com.qti.qrs.QRSCallback;
import com.qti.qrs.QRSLicenseCallback;
import com.qti.qrs.QRSPreFilterParam;
import com.qti.qrs.QRSPresets;
import com.qti.qrs.QRSProductData;
import com.qti.qrs.QRSReader;
import com.qti.qrs.QRSReaderCapabilities;
import com.qti.qrs.QRSReportList;
import com.qti.qrs.QRSReportParams;
import com.qti.qrs.QRSSetReaderConfig;
import com.qti.qrs.QRSSingulationControl;
import com.qti.qrs.QRSStartStopTriggers;
import com.qti.qrs.QRSStatus;
import com.qti.qrs.QRSTagData;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The private constructor and getSMInstance keep a single instance. The reader callbacks and the
 * inner state classes reach it through the static mSMInstance field rather than through an
 * outer-instance reference.
 */
public class QRSAppStatemachine extends StateMachine {

    //Lic State
    private int licenseState;

    //Operation State
    private int currState;
    /**
     * Copy of currState that QRSTransitionTo takes just before every transition. While the machine
     * is in CmdPending, it names the state that issued the command, and QRSTransitionToPrevState
     * returns there. It starts at 0, STATE_NOT_STARTED, which getState maps to UnRegistered.
     */
    private int prevState;
    /**
     * Stamped when a scan, search or RSSI fetch is confirmed started with SUCCESS or
     * READER_RESUMED. resetScanTimers overwrites it together with scanStopTime.
     */
    private Date scanStartTime;
    /**
     * Stamped when CmdPending gets a stop reply with SUCCESS or READER_RESUMED, or when
     * ScanStarted gets a stop reply with SUCCESS.
     */
    private Date scanStopTime;

    //Reader Availability
    private boolean readerCapFetched;
    /**
     * Only a successful RSP_CONFIGAPPLIED sets it true. It is cleared when an apply request is
     * handled, when UnRegistered or Registered is entered, and by startQRSSM. It therefore
     * reflects only an apply made since the latest activation.
     */
    private boolean configApplied;
    /**
     * QRSResolveTagData sets it true once a resolve request goes to the reader, and startQRSSM
     * resets it to false. It is public, so other code reads and writes it directly.
     */
    public boolean resolvingTagData; // Indicates if a tag is being resolved

    /**
     * Last failure code recorded by handleErrorResponse. startQRSSM seeds it with
     * UNSPECIFIED_ERROR, and afterwards only handleErrorResponse changes it, so a code stays until
     * another one replaces it.
     */
    private int errorState;

    /**
     * Log tag shared by the class, its callbacks and its states. A few CmdPending lines log under
     * that state's own TAG instead.
     */
    public static final String TAG_FILE = "QRSAppSM";

    // HandleEvent
    private Handler eventHandler;

    // Base State Machine Definition
    private CmdPending mCmdPendingState;
    /**
     * The state objects are created and registered in startQRSSM, so they are null until it runs.
     * getState maps STATE_* codes back to them.
     */
    private UnRegistered mUnRegisteredState;
    private Registered mRegisteredState;
    private Activated mActivatedState;
    private ScanStarted mScanStartedState;
    private AccessStarted mAccessStartedState;

    // Static Constant
    public  static final String smName = "QRSSM";
    /**
     * These status codes share a number space with QRSStatus.getStatus(). Handlers compare reader
     * and callback statuses to them directly, and the public QRS* methods return them as well.
     * SUCCESS is 0, the same value an unset Message arg1 holds.
     */
    public static final int SUCCESS = 0;
    public static final int OPERATION_IN_PROGRESS = 1;
    public static final int LIC_UNDER_CHECK = 2;
    public static final int LIC_INVALID = 3;
    public static final int NO_HW_SUPPORT = 4;
    public static final int AIRPLANE_MODE_ACTIVATED = 5;

    // Activation modes
    public static final int MODE_QRS_WWAN = 0;
    /**
     * Passed as arg1 of REQ_ACTIVATE. Registered turns MODE_QRS_WWAN into activate(0, false),
     * MODE_QRS_ONLY into activate(1, false), and MODE_QRS_WWAN_QRS_UNINTERRUPTED into activate(0,
     * true).
     */
    public static final int MODE_QRS_ONLY = 1;
    public static final int MODE_QRS_WWAN_QRS_UNINTERRUPTED = 2;

    // Radio based call status
    public static final int VOICE_CALL_ACTIVE = 6;
    /**
     * CmdPending sorts the call codes below, together with the license, hardware, airplane,
     * timeout and uninitialized codes, into one group. A start or stop reply with any of them
     * drops the machine to Registered.
     */
    public static final int EMERGENCY_CALL_ACTIVE = 7;
    public static final int EMERGENCY_CALL_HOLD_PERIOD_ONGOING = 8;
    public static final int DUAL_VOICE_CALL_ACTIVE = 9;
    /**
     * These two codes are recorded in errorState when the pause and resume callbacks arrive.
     * READER_RESUMED also counts as success for every start and stop reply that CmdPending
     * handles.
     */
    public static final int READER_PAUSED = 10;
    public static final int READER_RESUMED = 11;
    public static final int REGION_MISMATCH = 12;
    public static final int REGION_NOT_SUPPORTED = 13;
    public static final int INACTIVITY_TIMEOUT = 14;
    public static final int ARGUMENT_MISMATCH = 15;
    public static final int READER_UNINITIALIZED = 16;
    /**
     * The public methods return it when a request does not fit the current state.
     * handleCommonMessages also compares the reader's fetchConfig status against it and then
     * reports instead of retrying.
     */
    public static final int INCORRECT_STATE = 17;
    /**
     * When fetchTags returns this status, it is reported as UPDATE_ON_FETCHTAGS_FAILED and the
     * request is not retried.
     */
    public static final int CONFIG_IN_PROGRESS = 19;
    /**
     * LIC_VALID is set only when checkLicense succeeds or capabilities arrive. LIC_INSTALLED is
     * set after a successful install reply. QRSFetchReaderCap proceeds only on LIC_VALID and
     * returns any other license value as it stands.
     */
    public static final int LIC_VALID = 18;
    public static final int LIC_INSTALLED = 20;
    /**
     * UPDATE_* codes are sent only to eventHandler, never to this machine, so their values can
     * overlap REQ_* numbers and status codes without being confused. When a status goes along with
     * an update, it travels in arg1.
     */
    public static final int UPDATE_ON_ACTIVATE = 1;
    public static final int UPDATE_ON_DEACTIVATE = 2;
    public static final int UPDATE_ON_FETCHREADERCAP = 3;
    public static final int UPDATE_ON_SCANSTARTED = 4;
    public static final int UPDATE_ON_SEARCHSTARTED = 5;
    public static final int UPDATE_ON_SCANSTOPPED = 6;
    public static final int UPDATE_ON_TAGREPORT = 7;
    public static final int UPDATE_ON_CONFIG_APPLIED = 8;
    public static final int UPDATE_ON_ACCESS_STARTED = 9;
    public static final int UPDATE_ON_ACCESS_STOPPED = 10;
    public static final int UPDATE_BUFFERFULL_WARINING  = 11;
    public static final int UPDATE_BUFFERFULL  = 12;
    public static final int UPDATE_ON_LICENSESTATECHANGED = 13;
    public static final int UPDATE_ON_FETCHRSSISTARTED = 14;
    public static final int UPDATE_ON_TAGSTORAGESETTING = 15;
    public static final int UPDATE_ON_TAGDATARESOLVED = 16;
    public static final int UPDATE_ON_ACCESS_FAILED = 17;
    public static final int UPDATE_ON_PRESETSOVERRIDDEN = 18;
    public static final int UPDATE_ON_PRESETSRECEIVED = 19;
    public static final int UPDATE_ON_FETCHTAGS_FAILED = 20;
    public static final int UPDATE_ON_UNSUPPORTEDCONFIGURATION = 21;
    public static final int UPDATE_ON_CONFIGREQUESTSUCCESS = 22;
    public static final int UPDATE_ON_FETCHCONFIG = 23;
    /**
     * Returned by QRSApplyConfig and QRSApplyAllConfig when Config's trigger time cannot be
     * parsed, or lies more than 60 seconds in the past.
     */
    public static final int UTCTIME_ERROR = 51;

    // State identifiers
    public static final int STATE_NOT_STARTED = 0;
    /**
     * State codes are compared numerically with >= in several public methods. CmdPending has the
     * highest value, 6, so a test such as currState >= STATE_ACTIVATED also matches it unless
     * CmdPending has been checked first.
     */
    public static final int STATE_UNREGISTERED = 1;
    public static final int STATE_REGISTERED = 2;
    public static final int STATE_ACTIVATED = 3;
    public static final int STATE_SCAN_STARTED = 4;
    public static final int STATE_ACCESS_STARTED = 5;
    public static final int STATE_CMD_PENDING = 6;

    // UnRegistered State Message
    public static final int REQ_REGISTER_RETRY = 2001;
    /**
     * Each *_RETRY code equals its request code plus 2000; for example, REQ_ACTIVATE 3 becomes
     * 2003. Handlers treat the pair alike and count attempts in arg2.
     */
    public static final int REQ_REGISTER = 1;
    public static final int REQ_REGISTERFORLICENSE = 2;
    public static final int REQ_REGISTERFORLICENSE_RETRY = 2002;
    /**
     * RSP_* codes are posted by the reader callbacks. Many equal their request code plus 1000, but
     * not all: RSP_FETCHCONFIG is 1012 while REQ_FETCHCONFIG is 13.
     */
    public static final int RSP_REGISTER = 1001;
    public static final int RSP_REGISTERFORLICENSE = 1002;

    // Registered State Message
    public static final int REQ_ACTIVATE = 3;
    public static final int REQ_ACTIVATE_RETRY = 2003;
    public static final int REQ_FETCHCAP = 4;
    public static final int REQ_FETCHCAP_RETRY = 2004;
    public static final int RSP_ACTIVATE = 1003;
    public static final int RSP_FETCHCAP = 1004;
    /**
     * Posted only by CmdPending after license registration succeeds. It has no public method and
     * no retry code.
     */
    public static final int REQ_CHECKLICENSE = 26;

    // Activated State Message
    public static final int REQ_DEACTIVATE = 5;
    public static final int REQ_DEACTIVATE_RETRY = 2005;
    public static final int REQ_SETRFCONFIG = 6;
    public static final int REQ_SETRFCONFIG_RETRY = 2006;
    public static final int REQ_SETPREFILTERCONFIG = 7;
    public static final int REQ_SETPREFILTERCONFIG_RETRY = 2007;
    public static final int REQ_SETSINGULATIONCONFIG = 8;
    public static final int REQ_SETSINGULATIONCONFIG_RETRY = 2008;
    public static final int REQ_SETTRIGGERCONFIG = 9;
    public static final int REQ_SETTRIGGERCONFIG_RETRY = 2009;
    public static final int REQ_SETREPORTCONFIG = 10;
    public static final int REQ_SETREPORTCONFIG_RETRY = 2010;
    public static final int REQ_SETALLCONFIG = 11;
    public static final int REQ_SETALLCONFIG_RETRY = 2011;
    public static final int REQ_APPLYCONFIG = 12;
    public static final int REQ_APPLYCONFIG_RETRY = 2012;
    public static final int REQ_FETCHCONFIG = 13;
    public static final int REQ_FETCHCONFIG_RETRY = 2013;

    /**
     * Scan, search, RSSI and stop-scan requests carry a QRSAntennaID in msg.obj, and each retry
     * message carries the same object again.
     */
    public static final int REQ_STARTSCAN = 14;
    public static final int REQ_STARTSCAN_RETRY = 2014;
    public static final int REQ_STOPSCAN = 15;
    public static final int REQ_STOPSCAN_RETRY = 2015;
    public static final int REQ_STARTSEARCH = 16;
    public static final int REQ_STARTSEARCH_RETRY = 2016;
    public static final int REQ_STOPSEARCH = 17;
    public static final int REQ_STOPSEARCH_RETRY = 2017;
    public static final int REQ_FETCHRSSI = 18;
    public static final int REQ_FETCHRSSI_RETRY = 2018;

    /**
     * arg1 carries the tag count requested by QRSFetchTags, and every retry keeps it.
     */
    public static final int REQ_FETCHTAGS = 19;
    public static final int REQ_FETCHTAGS_RETRY = 2019;

    public static final int REQ_PURGETAGS = 20;
    public static final int REQ_PURGETAGS_RETRY = 2020;

    /**
     * arg1 carries the byte limit from QRSSetTagStorageSettings, and every retry keeps it.
     */
    public static final int REQ_SETTAGSTORAGESETTING = 21;
    public static final int REQ_SETTAGSTORAGESETTING_RETRY = 2021;

    public static final int REQ_STARTACCESS = 22;
    public static final int REQ_STARTACCESS_RETRY = 2022;
    public static final int REQ_STOPACCESS = 23;
    public static final int REQ_STOPACCESS_RETRY = 2023;

        //Lic msg
    public static final int REQ_INSTALLLICENSE = 24;
    /**
     * License install and revoke are handled in handleCommonMessages. Every state except
     * CmdPending, which defers them, can run them, but the public methods refuse them before
     * registration.
     */
    public static final int REQ_INSTALLLICENSE_RETRY = 2024;
    public static final int REQ_REVOKELICENSE = 25;
    public static final int REQ_REVOKELICENSE_RETRY = 2025;

    //Response Message
    public static final int RSP_DEACTIVATE = 1005;
    public static final int RSP_CONFIGAPPLIED = 1010;
    public static final int RSP_FETCHCONFIG = 1012;
    public static final int RSP_SCANSTART = 1013;
    public static final int RSP_SCANSTOP = 1014;
    public static final int RSP_SEARCHSTART = 1015;
    public static final int RSP_SEARCHSTOP = 1016;
    public static final int RSP_FETCHRSSISTART = 1017;
    public static final int RSP_FETCHRSSISTOP = 1018;
    public static final int RSP_TAGSTORAGESETTING = 1020;
    public static final int RSP_ACCESSSTART = 1021;
    public static final int RSP_ACCESSSTOP = 1022;
    public static final int RSP_READERPAUSE = 1023;
    public static final int RSP_READERRESUME = 1024;
    public static final int RSP_BUFFERFULLWARNING  = 1025;
    public static final int RSP_BUFFERFULL  = 1026;
    public static final int RSP_TAGREPORT = 1027;
    public static final int RSP_LICENSEINVALID = 1028;
    public static final int RSP_LICENSEINSTALLED = 1029;
    public static final int RSP_LICENSEREVOKED = 1030;

    //Common message
    public static final int REQ_PROCESSED = 49;
    public static final int UNSPECIFIED_ERROR = 50;

    // State Machine Instance
    private static QRSAppStatemachine mSMInstance = null;

    /**
     * True once RSP_FETCHCAP has been handled, and reset by startQRSSM. While it is set,
     * QRSFetchReaderCap answers SUCCESS without asking the reader again.
     */
    public boolean getReaderCapFetched() {
        return readerCapFetched;
    }

    /**
     * Called only from CmdPending on a SUCCESS or READER_RESUMED start reply, just before moving
     * to ScanStarted. The SimpleDateFormat is built on each call and serves only the log line.
     */
    private void setScanStartTime(){
        scanStartTime = new Date();
        Log.d(TAG_FILE, "Scan started at: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(scanStartTime));
    }

    /**
     * Called on a confirmed stop, either in CmdPending before returning to Activated, or in
     * ScanStarted when the stop status is SUCCESS.
     */
    private void setScanStopTime(){
        scanStopTime = new Date();
        Log.d(TAG_FILE, "Scan stopped at: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(scanStopTime));
    }

    public Date getScanStartTime(){
        return scanStartTime;
    }

    public Date getScanStopTime(){
        return scanStopTime;
    }

    /**
     * Sets both times to the same instant, so a duration computed as stop minus start reads zero
     * until a new start and stop are stamped.
     */
    public void resetScanTimers(){
        Log.d(TAG_FILE,"resetScanTimers");
        scanStartTime = new Date();
        scanStopTime = new Date();
    }

    public boolean isConfigApplied(){
        return configApplied;
    }

    public int getQRSLicenseState() {
        return licenseState;
    }

    public int getErrorState() {
        return errorState;
    }

    /**
     * Returns a STATE_* code. While a command is outstanding it reads STATE_CMD_PENDING, and
     * getQrsPrevState then names the state that issued the command.
     */
    public int getQrsState() {
        return currState;
    }

    public int getQrsPrevState() {
        return prevState;
    }

    /**
     * Callbacks such as onTagDataResolved and onPresetsReceived post to this handler directly,
     * outside the machine's message flow. It must therefore stay set for as long as the reader can
     * call back.
     */
    public void setQrsEventHandler(Handler mHandler) {
        eventHandler = mHandler;
    }

    // QRSReader
    private QRSReader mReader;

    /**
     * Synchronized, so concurrent first calls create only one machine. Only this method assigns
     * the instance, and nothing clears it, so after quitQRSM the same object is returned again.
     */
    public static synchronized QRSAppStatemachine getSMInstance() {
        if (mSMInstance == null) {
            mSMInstance = new QRSAppStatemachine(smName);
        }

        return mSMInstance;
    }

    /**
     * currState starts as STATE_NOT_STARTED, which stateToString handles before any State object
     * exists.
     */
    private QRSAppStatemachine(String name) {
        super(name);

        this.currState = QRSAppStatemachine.STATE_NOT_STARTED;
    }

    // Callback function to be implemented to get response/async message from QRS
    private QRSCallback mReaderCallback = new QRSCallback() {
        private static final String TAG = "QRSCallback";
        // Each callback copies the status into arg1 of an RSP_* message and posts it to the
        // machine. The reply is then handled by whichever state is current when the message is
        // processed, not inside the callback.
        @Override
        public void onRegisterQRSService(QRSStatus mStatus) {

            Log.d(TAG_FILE, "QRSCallback:onRegisterQRSService status = " + mStatus.getStatus());

            Message msg = obtainMessage(RSP_REGISTER, mStatus.getStatus(), 0);
            mSMInstance.sendMessage(msg);
        }

        @Override
        public void onActivate(QRSStatus mStatus) {
            Log.d(TAG_FILE, "QRSCallback:onActivate status = " + mStatus.getStatus());

            Message msg = obtainMessage(RSP_ACTIVATE, mStatus.getStatus(), 0);
            mSMInstance.sendMessage(msg);
        }

        @Override
        public void onDeactivate(QRSStatus mStatus) {
            Log.d(TAG_FILE, "QRSCallback:onDeactivate status = " + mStatus.getStatus());

            Message msg = obtainMessage(RSP_DEACTIVATE, mStatus.getStatus(), 0);
            mSMInstance.sendMessage(msg);
        }

        @Override
        public void onTagReport(List<QRSReportList> qRSReports) {
            Log.d(TAG_FILE, "QRSCallback:onTagReport qRSReports.size() = " +
                    Integer.toString(qRSReports.size()));
            // The report list travels in msg.obj. The state that handles RSP_TAGREPORT merges it
            // into TagCache: CmdPending does this itself, and every other state does it through
            // handleCommonMessages.
            Message msg = obtainMessage(RSP_TAGREPORT, qRSReports);

            mSMInstance.sendMessage(msg);
        }

        @Override
        public void onFetchReaderCap(QRSReaderCapabilities qRSReaderCapabilities) {
            // Capabilities are stored in Config before RSP_FETCHCAP is posted, so they are already
            // in place when CmdPending marks them fetched. The message itself carries no status.
            Config.getConfigInstance().setReaderCap(qRSReaderCapabilities);
            Message msg = obtainMessage(RSP_FETCHCAP);

            mSMInstance.sendMessage(msg);
        }

        @Override
        public void onConfigApplied(QRSStatus mStatus) {
            Log.d(TAG_FILE, "QRSCallback:onConfigApplied status = " + mStatus.getStatus());

            Message msg = obtainMessage(RSP_CONFIGAPPLIED, mStatus.getStatus(), 0);
            mSMInstance.sendMessage(msg);
        }

        @Override
        public void onFetchConfig(QRSStatus mStatus, QRSSetReaderConfig qRSetReaderConfig,
                                  List<QRSPreFilterParam> qRSPreFilterparam,
                                  QRSSingulationControl qRSSingulationControl,
                                  QRSStartStopTriggers qRSStartStopTriggers,
                                  QRSReportParams qRSReportParam) {
            Log.d(TAG_FILE, "QRSCallback:onFetchConfig status = " + mStatus.getStatus());
            // Only a successful fetch is logged and written to Config's cache. RSP_FETCHCONFIG is
            // posted either way, so CmdPending always leaves the pending state, with the status in
            // arg1.
            if (mStatus.getStatus() == SUCCESS) {
                Log.d(TAG_FILE,"QRSCallback:onFetchConfig qRSetReaderConfig = " +
                    (qRSetReaderConfig != null ? qRSetReaderConfig.toString() : "null"));
                Log.d(TAG_FILE,"QRSCallback:onFetchConfig qRSPreFilterparam = " +
                    (qRSPreFilterparam != null ? qRSPreFilterparam.toString() : "null"));
                Log.d(TAG_FILE, "QRSCallback:onFetchConfig qRSSingulationControl = " +
                    (qRSSingulationControl != null ? qRSSingulationControl.toString() : "null"));
                Log.d(TAG_FILE, "QRSCallback:onFetchConfig qRSStartStopTriggers = " +
                    (qRSStartStopTriggers != null ? qRSStartStopTriggers.toString() : "null"));
                Log.d(TAG_FILE,"QRSCallback:onFetchConfig qRSReportParam = " + (qRSReportParam != null ?
                    (qRSReportParam.getqRSPostProcessing() != null ?
                    qRSReportParam.toString() + ", " + qRSReportParam.getqRSPostProcessing() :
                    qRSReportParam.toString() + ", postprocessing is null") : "null"));

                //caching logic
                Config.getConfigInstance().saveCacheConfig(qRSetReaderConfig,
                                                           qRSPreFilterparam,
                                                           qRSSingulationControl,
                                                           qRSStartStopTriggers,
                                                           qRSReportParam);
            }
            Message msg = obtainMessage(RSP_FETCHCONFIG, mStatus.getStatus(), 0);
            mSMInstance.sendMessage(msg);
        }

        @Override
        public void onReaderPause(QRSStatus mStatus) {
            Log.d(TAG_FILE, "QRSCallback:onReaderPause status = " + mStatus.getStatus());

            // handleCommonMessages only records READER_PAUSED in errorState for this message and
            // does not read the status in arg1. CmdPending defers pause and resume messages rather
            // than handling them.
            Message msg = obtainMessage(RSP_READERPAUSE, mStatus.getStatus(), 0);
            mSMInstance.sendMessage(msg);
        }

        @Override
        public void onReaderResume() {
            Log.d(TAG_FILE, "QRSCallback:onReaderResume");

            Message msg = obtainMessage(RSP_READERRESUME);
            mSMInstance.sendMessage(msg);
        }

        @Override
        public void onScanStarted(QRSStatus mStatus) {
            Log.d(TAG_FILE, "QRSCallback:onScanStarted status = " + mStatus.getStatus());

            Message msg = obtainMessage(RSP_SCANSTART, mStatus.getStatus(), 0);
            mSMInstance.sendMessage(msg);
        }

        @Override
        public void onScanCompleted(QRSStatus mStatus) {
            Log.d(TAG_FILE, "QRSCallback:onScanCompleted status = " + mStatus.getStatus());

            Message msg = obtainMessage(RSP_SCANSTOP, mStatus.getStatus(), 0);
            mSMInstance.sendMessage(msg);
        }

        @Override
        public void onAccessOperationStarted(QRSStatus mStatus) {
            Log.d(TAG_FILE, "QRSCallback:onAccessOperationStarted status = " + mStatus.getStatus());

            Message msg = obtainMessage(RSP_ACCESSSTART, mStatus.getStatus(), 0);
            mSMInstance.sendMessage(msg);
        }

        @Override
        public void onAccessOperationCompleted(QRSStatus mStatus) {
            Log.d(TAG_FILE, "QRSCallback:onAccessOperationCompleted status = " + mStatus.getStatus());

            Message msg = obtainMessage(RSP_ACCESSSTOP, mStatus.getStatus(), 0);
            mSMInstance.sendMessage(msg);
        }

        @Override
        public void onSearchStarted(QRSStatus mStatus) {
            Log.d(TAG_FILE, "QRSCallback:onSearchStarted status = " + mStatus.getStatus());

            Message msg = obtainMessage(RSP_SEARCHSTART, mStatus.getStatus(), 0);
            mSMInstance.sendMessage(msg);
        }

        @Override
        public void onSearchStopped(QRSStatus mStatus) {
            Log.d(TAG_FILE, "QRSCallback:onSearchStopped status = " + mStatus.getStatus());

            Message msg = obtainMessage(RSP_SEARCHSTOP, mStatus.getStatus(), 0);
            mSMInstance.sendMessage(msg);
        }

        @Override
        public void onFetchTagRSSIStarted(QRSStatus mStatus) {
            Log.d(TAG_FILE, "QRSCallback:onFetchTagRSSIStarted status = " + mStatus.getStatus());

            Message msg = obtainMessage(RSP_FETCHRSSISTART, mStatus.getStatus(), 0);
            mSMInstance.sendMessage(msg);
        }

        @Override
        public void onFetchTagRSSIStopped(QRSStatus mStatus) {
            Log.d(TAG_FILE, "QRSCallback:onFetchTagRSSIStopped status = " + mStatus.getStatus());

            Message msg = obtainMessage(RSP_FETCHRSSISTOP, mStatus.getStatus(), 0);
            mSMInstance.sendMessage(msg);
        }

        @Override
        public void onBufferFullWarning(int tagStored, int maxTagStored){
            Log.d(TAG_FILE, "QRSCallback:onBufferFullWarning  tagStored = "+ tagStored + "MaxTag = " + maxTagStored);
            // tagStored goes in arg1 and maxTagStored in arg2. handleCommonMessages only logs them
            // and changes no state.
            Message msg = obtainMessage(RSP_BUFFERFULLWARNING,tagStored, maxTagStored);
            mSMInstance.sendMessage(msg);
        }

        @Override
        public void onBufferFull(){
            Log.d(TAG_FILE, "QRSCallback:onBufferFull ");
            Message msg = obtainMessage(RSP_BUFFERFULL);
            mSMInstance.sendMessage(msg);
        }

        @Override
        public void onTagStorageSettings(int maxTagStored){
            Log.d(TAG_FILE, "QRSCallback:onTagStorageSettings MaxTag = " + maxTagStored);
            // The reader's confirmed maximum goes in arg1. CmdPending stores it in Config and
            // returns to the state that issued the storage request.
            Message msg = obtainMessage(RSP_TAGSTORAGESETTING,maxTagStored, 0);
            mSMInstance.sendMessage(msg);
        }

        @Override
        public void onTagDataResolved(QRSProductData productData) {
            Log.d(TAG_FILE, "QRSCallback:onTagDataResolved productData: " + productData);

            // Bypasses the machine: the product data is merged into TagCache on the thread that
            // delivers the callback, and eventHandler is told directly, whatever state is current.
            TagCache.getTagCacheInstance().updateProductData(productData);

            eventHandler.sendMessage(eventHandler.obtainMessage(UPDATE_ON_TAGDATARESOLVED));
        }

        @Override
        public void onPresetsOverridden(QRSStatus mStatus) {
            Log.d(TAG_FILE, "QRSCallback:onPresetsOverridden status: " + mStatus);

            // Preset results also go straight to eventHandler. An override carries its status in
            // arg1, and a read carries the QRSPresets object in obj.
            eventHandler.sendMessage(eventHandler.obtainMessage(UPDATE_ON_PRESETSOVERRIDDEN, mStatus.getStatus(), 0));
        }

        @Override
        public void onPresetsReceived(QRSPresets presets) {
            Log.d(TAG_FILE, "QRSCallback:onPresetsReceived presets: " + presets);

            eventHandler.sendMessage(eventHandler.obtainMessage(UPDATE_ON_PRESETSRECEIVED,presets));
        }

    };

    /**
     * Second callback set, registered through registerQRSServiceForLicense in the second
     * registration step. Like the first set, it only turns reader events into RSP_* messages.
     */
    private QRSLicenseCallback mReaderLicenseCallback = new QRSLicenseCallback() {
        private static final String TAG = "QRSCallback";

        @Override
        public void onLicenseRegisterQRSService(QRSStatus mStatus) {
            Log.d(TAG_FILE, "QRSCallback:onLicenseRegisterQRSService status = " + mStatus.getStatus());

            Message msg = obtainMessage(RSP_REGISTERFORLICENSE, mStatus.getStatus(), 0);
            mSMInstance.sendMessage(msg);
        }

        @Override
        public void onLicenseInValid() {
            Log.d(TAG_FILE, "QRSCallback:onLicenseInvalid");

            // Posted without arguments, so arg1 is 0 (SUCCESS). Both handlers of
            // RSP_LICENSEINVALID therefore set licenseState to LIC_INVALID for this event.
            Message msg = obtainMessage(RSP_LICENSEINVALID);
            mSMInstance.sendMessage(msg);
        }

        @Override
        public void onLicenseInstalled(QRSStatus mStatus) {
            Log.d(TAG_FILE, "QRSCallback:onLicenseInstalled: status: " + mStatus.getStatus());

            Message msg = obtainMessage(RSP_LICENSEINSTALLED,mStatus.getStatus(),0);
            mSMInstance.sendMessage(msg);
        }

        @Override
        public void onLicenseRevoked(QRSStatus mStatus) {
            Log.d(TAG_FILE, "QRSCallback:onLicenseRevoked: status: " + mStatus.getStatus());

            Message msg = obtainMessage(RSP_LICENSEREVOKED,mStatus.getStatus(),0);
            mSMInstance.sendMessage(msg);
        }
    };

    // State machine APIs
    public int QRSInstallLicense() {
        // A pending command or an unregistered machine blocks the request. A license already
        // LIC_VALID, or still LIC_UNDER_CHECK, is returned as it stands. Otherwise the request is
        // queued, and a later license reply reports the result as UPDATE_ON_LICENSESTATECHANGED.
        // The pending check runs first, so OPERATION_IN_PROGRESS wins over the license values.
        Log.d(TAG_FILE, ":QRSInstallLicense currState = " + stateToString(currState));

        if (mSMInstance == null)
            return UNSPECIFIED_ERROR;

        if (currState == STATE_CMD_PENDING)
            return OPERATION_IN_PROGRESS;

        if (currState == STATE_UNREGISTERED)
            return INCORRECT_STATE;

        if (hasMessage(REQ_INSTALLLICENSE)) {
            Log.d(TAG_FILE, "QRSInstallLicense hasMessage: REQ_INSTALLLICENSE");
            return REQ_PROCESSED;
        }

        if (getQRSLicenseState() == LIC_VALID)
            return LIC_VALID;

        if (getQRSLicenseState() == LIC_UNDER_CHECK)
            return LIC_UNDER_CHECK;

        Log.d(TAG_FILE, "QRSInstallLicense sendMessage: REQ_INSTALLLICENSE");
        Message msg = obtainMessage(REQ_INSTALLLICENSE);
        sendMessage(msg);
        return REQ_PROCESSED;
    }

    public int QRSRevokeLicense() {
        // Mirror of QRSInstallLicense, except that a license already LIC_INVALID is returned
        // instead of queuing a revoke. A successful revoke leaves licenseState LIC_INVALID and the
        // machine in Registered.
        Log.d(TAG_FILE, ":QRSRevokeLicense currState = " + stateToString(currState));

        if (mSMInstance == null)
            return UNSPECIFIED_ERROR;

        if (currState == STATE_CMD_PENDING)
            return OPERATION_IN_PROGRESS;

        if (currState == STATE_UNREGISTERED)
            return INCORRECT_STATE;

        if (hasMessage(REQ_REVOKELICENSE)) {
            Log.d(TAG_FILE, "QRSRevokeLicense hasMessage: REQ_REVOKELICENSE");
            return REQ_PROCESSED;
        }

        if (getQRSLicenseState() == LIC_INVALID)
            return LIC_INVALID;

        if (getQRSLicenseState() == LIC_UNDER_CHECK)
            return LIC_UNDER_CHECK;

        Log.d(TAG_FILE, "QRSRevokeLicense sendMessage: REQ_REVOKELICENSE");
        Message msg = obtainMessage(REQ_REVOKELICENSE);
        sendMessage(msg);
        return REQ_PROCESSED;
    }

    public int QRSActivate(int mode) {
        // The license check runs first, so LIC_INVALID is reported even while a command is
        // pending. Among the running states, only Registered reaches the send. The mode goes in
        // arg1, and the reply arrives as UPDATE_ON_ACTIVATE with the reader status in arg1.
        Log.d(TAG_FILE, ":QRSActivate currState = " + stateToString(currState));

        if (mSMInstance == null)
            return UNSPECIFIED_ERROR;

        if (getQRSLicenseState() == LIC_INVALID)
            return LIC_INVALID;

        if (currState == STATE_CMD_PENDING)
            return OPERATION_IN_PROGRESS;

        if (currState == STATE_UNREGISTERED)
            return INCORRECT_STATE;

        if (currState >= STATE_ACTIVATED)
            return INCORRECT_STATE;

        // If a REQ_ACTIVATE is already queued, the method reports REQ_PROCESSED without queuing a
        // second one. The earlier request's mode is then the one used.
        if (hasMessage(REQ_ACTIVATE)) {
            Log.d(TAG_FILE, "QRSActivate hasMessage: REQ_ACTIVATE");
            return REQ_PROCESSED;
        }

        Log.d(TAG_FILE, "QRSActivate sendMessage: REQ_ACTIVATE");
        Message msg = obtainMessage(REQ_ACTIVATE, mode, 0);
        sendMessage(msg);
        return REQ_PROCESSED;
    }

    /**
     * Unlike the other requests, a pending command does not block deactivation. The message is
     * still queued and OPERATION_IN_PROGRESS is returned, and CmdPending calls deactivate on the
     * reader at once without leaving the pending state. From Activated, ScanStarted or
     * AccessStarted, the request goes through handleCommonMessages.
     */
    public int QRSDeactivate() {
        Log.d(TAG_FILE, ":QRSDeactivate currState = " + stateToString(currState));

        if (mSMInstance == null)
            return READER_UNINITIALIZED;

        if (hasMessage(REQ_DEACTIVATE))
            return REQ_PROCESSED;

        if (currState == STATE_CMD_PENDING) {
            Message msg = obtainMessage(REQ_DEACTIVATE);
            sendMessage(msg);
            return OPERATION_IN_PROGRESS;
        }

        if (currState >= STATE_ACTIVATED) {
            Message msg = obtainMessage(REQ_DEACTIVATE);
            sendMessage(msg);
            return REQ_PROCESSED;
        }

        return READER_UNINITIALIZED;
    }

    public int QRSFetchReaderCap() {
        // Returns the license value itself when it is not LIC_VALID; for example, it returns
        // LIC_UNDER_CHECK (2) while startup is still checking. Only Registered handles
        // REQ_FETCHCAP. CmdPending defers it, and the other states pass it to
        // handleCommonMessages, which has no case for it.
        Log.d(TAG_FILE, ":QRSFetchReaderCap currState = " + stateToString(currState) +
                " readerCapFetched = " + readerCapFetched);

        if (mSMInstance == null)
            return READER_UNINITIALIZED;

        if (licenseState != LIC_VALID)
            return licenseState;

        if (hasMessage(REQ_FETCHCAP))
            return REQ_PROCESSED;

        if (readerCapFetched)
            return SUCCESS;

        sendEmptyMessage(REQ_FETCHCAP);
        return REQ_PROCESSED;
    }

    public int QRSSetRfConfig() {
        // The five single-part setters share one pattern. Each is refused while a command is
        // pending, skipped if already queued, queued from Activated upward, and otherwise answered
        // READER_UNINITIALIZED. handleCommonMessages runs them without entering CmdPending.
        Log.d(TAG_FILE, ":QRSSetRfConfig currState = " + stateToString(currState));

        if (mSMInstance == null)
            return READER_UNINITIALIZED;

        if (currState == STATE_CMD_PENDING)
            return OPERATION_IN_PROGRESS;

        if (hasMessage(REQ_SETRFCONFIG))
            return REQ_PROCESSED;

        if (currState >= STATE_ACTIVATED) {
            Message msg = obtainMessage(REQ_SETRFCONFIG);
            sendMessage(msg);
            return REQ_PROCESSED;
        }

        return READER_UNINITIALIZED;
    }

    public int QRSSetPreFilterConfig() {
        // Sends Config's active prefilter. As with the RF setter, reader status 26 becomes
        // UPDATE_ON_UNSUPPORTEDCONFIGURATION and success becomes UPDATE_ON_CONFIGREQUESTSUCCESS.
        Log.d(TAG_FILE, ":QRSSetPreFilterConfig currState = " + stateToString(currState));

        if (mSMInstance == null)
            return READER_UNINITIALIZED;

        if (currState == STATE_CMD_PENDING)
            return OPERATION_IN_PROGRESS;

        if (hasMessage(REQ_SETPREFILTERCONFIG))
            return REQ_PROCESSED;

        if (currState >= STATE_ACTIVATED) {
            Message msg = obtainMessage(REQ_SETPREFILTERCONFIG);
            sendMessage(msg);
            return REQ_PROCESSED;
        }

        return READER_UNINITIALIZED;
    }

    public int QRSSetSingulationConfig() {
        // Sends Config's singulation control. Failures are retried, but neither success nor final
        // failure is reported to eventHandler.
        Log.d(TAG_FILE, ":QRSSetSingulationConfig currState = " + stateToString(currState));

        if (mSMInstance == null)
            return READER_UNINITIALIZED;

        if (currState == STATE_CMD_PENDING)
            return OPERATION_IN_PROGRESS;

        if (hasMessage(REQ_SETSINGULATIONCONFIG))
            return REQ_PROCESSED;

        if (currState >= STATE_ACTIVATED) {
            Message msg = obtainMessage(REQ_SETSINGULATIONCONFIG);
            sendMessage(msg);
            return REQ_PROCESSED;
        }

        return READER_UNINITIALIZED;
    }

    public int QRSSetTriggerConfig() {
        // Sends Config's trigger parameters as they stand. The trigger-time check that the apply
        // methods perform is not repeated here.
        Log.d(TAG_FILE, ":QRSSetTriggerConfig currState = " + stateToString(currState));

        if (mSMInstance == null)
            return READER_UNINITIALIZED;

        if (currState == STATE_CMD_PENDING)
            return OPERATION_IN_PROGRESS;

        if (hasMessage(REQ_SETTRIGGERCONFIG))
            return REQ_PROCESSED;

        if (currState >= STATE_ACTIVATED) {
            Message msg = obtainMessage(REQ_SETTRIGGERCONFIG);
            sendMessage(msg);
            return REQ_PROCESSED;
        }

        return READER_UNINITIALIZED;
    }

    public int QRSSetReportConfig() {
        // Sends Config's report parameters with the same retry-only handling as the singulation
        // and trigger settings.
        Log.d(TAG_FILE, ":QRSSetReportConfig currState = " + stateToString(currState));

        if (mSMInstance == null)
            return READER_UNINITIALIZED;

        if (currState == STATE_CMD_PENDING)
            return OPERATION_IN_PROGRESS;

        if (hasMessage(REQ_SETREPORTCONFIG))
            return REQ_PROCESSED;

        if (currState >= STATE_ACTIVATED) {
            Message msg = obtainMessage(REQ_SETREPORTCONFIG);
            sendMessage(msg);
            return REQ_PROCESSED;
        }

        return READER_UNINITIALIZED;
    }

    public int QRSApplyConfig(QRSAntennaID antennaID) {
        // Only Activated queues the request, after Config's trigger time passes the check and
        // Config has prepared its cache file. The antenna goes in msg.obj, and CmdPending reports
        // the result as UPDATE_ON_CONFIG_APPLIED with the status in arg1.
        Log.d(TAG_FILE, ":QRSApplyConfig currState = " + stateToString(currState));

        if (mSMInstance == null)
            return READER_UNINITIALIZED;

        if (hasMessage(REQ_APPLYCONFIG))
            return REQ_PROCESSED;

        switch (currState) {
            case STATE_UNREGISTERED:
            case STATE_REGISTERED:
                return READER_UNINITIALIZED;
            case STATE_ACTIVATED: {
                // Reject trigger times that lie more than a minute in the past
                if (!Config.getConfigInstance().getTriggerParam().getUtctime().toUpperCase()
                        .equals("NOT APPLICABLE")) {
                    DateTimeFormatter formatter = DateTimeFormatter.ISO_ZONED_DATE_TIME;
                    try {
                        ZonedDateTime date = ZonedDateTime.parse(Config.getConfigInstance().getTriggerParam()
                                .getUtctime(), formatter);
                        ZonedDateTime currentTime = ZonedDateTime.now(ZoneOffset.UTC);
                        // Worked case: a trigger time 90 seconds in the past gives diffInSeconds
                        // 90, which is above 60, so the result is UTCTIME_ERROR. A time 60.9
                        // seconds back truncates to 60 and passes, and any future time gives a
                        // negative difference and passes.
                        long diffInSeconds = Duration.between(date, currentTime).getSeconds();
                        if (diffInSeconds > 60L) {
                            Log.d(TAG_FILE, "Difference in seconds: " + diffInSeconds);
                            return UTCTIME_ERROR;
                        }
                        Log.d(TAG_FILE, "Parsed utcTime: " + date.toString());
                    } catch (DateTimeParseException e) {
                        return UTCTIME_ERROR;
                    }
                }
                // Runs only after the time check has passed, so a rejected request does not reach
                // prepareCacheToFile.
                Config.getConfigInstance().prepareCacheToFile();
                Message msg = obtainMessage(REQ_APPLYCONFIG, 0, 0, antennaID);
                sendMessage(msg);
                return REQ_PROCESSED;
            }
            case STATE_SCAN_STARTED:
            case STATE_ACCESS_STARTED:
            case STATE_CMD_PENDING:
                return OPERATION_IN_PROGRESS;
            default:
                return UNSPECIFIED_ERROR;
        }
    }

    public int QRSApplyAllConfig() {
        // Uses the same gate and time check as QRSApplyConfig, but first makes sure a trigger
        // parameter exists. If not, Config is loaded from its cache, or it falls back to
        // setDummyConfigValues. Activated then sends every part in one setAllConfig call.
        Log.d(TAG_FILE, ":QRSApplyAllConfig currState = " + stateToString(currState));

        if (mSMInstance == null)
            return READER_UNINITIALIZED;

        if (hasMessage(REQ_SETALLCONFIG))
            return REQ_PROCESSED;

        switch (currState) {
            case STATE_UNREGISTERED:
            case STATE_REGISTERED:
                return READER_UNINITIALIZED;
            case STATE_ACTIVATED: {
                Config mConfig = Config.getConfigInstance();

                // Load the configuration from cache when it is not in memory
                if (mConfig.getTriggerParam() != null) {
                    Log.d(TAG_FILE, "mConfig.getTriggerParam().getUtctime().toUpperCase(): "
                            + mConfig.getTriggerParam().getUtctime().toUpperCase());
                } else {
                    Log.e(TAG_FILE, "mConfig.getTriggerParam().getUtctime().toUpperCase() is null");
                    // loadFromCache counts as successful only when it returns SUCCESS (0). Any
                    // other value replaces the configuration with setDummyConfigValues.
                    int resp = Config.getConfigInstance().loadFromCache();
                    Log.d(TAG_FILE, "loadFormCache response: " + resp);
                    if (resp != SUCCESS) {
                        Config.getConfigInstance().setDummyConfigValues();
                    } else
                        Log.d(TAG_FILE, "Config Loaded from Cache");
                }

                // Reject trigger times that lie more than a minute in the past
                if (!Config.getConfigInstance().getTriggerParam().getUtctime().toUpperCase()
                        .equals("NOT APPLICABLE")) {
                    DateTimeFormatter formatter = DateTimeFormatter.ISO_ZONED_DATE_TIME;
                    try {
                        ZonedDateTime date = ZonedDateTime.parse(Config.getConfigInstance().getTriggerParam()
                                .getUtctime(), formatter);
                        ZonedDateTime currentTime = ZonedDateTime.now(ZoneOffset.UTC);
                        long diffInSeconds = Duration.between(date, currentTime).getSeconds();
                        if (diffInSeconds > 60L) {
                            Log.d(TAG_FILE, "Difference in seconds: " + diffInSeconds);
                            return UTCTIME_ERROR;
                        }
                        Log.d(TAG_FILE, "Parsed utcTime: " + date.toString());
                    } catch (DateTimeParseException e) {
                        return UTCTIME_ERROR;
                    }
                }
                Config.getConfigInstance().prepareCacheToFile();
                Message msg = obtainMessage(REQ_SETALLCONFIG);
                sendMessage(msg);
                return REQ_PROCESSED;
            }
            case STATE_SCAN_STARTED:
            case STATE_ACCESS_STARTED:
            case STATE_CMD_PENDING:
                return OPERATION_IN_PROGRESS;
            default:
                return UNSPECIFIED_ERROR;
        }
    }

    public int QRSFetchConfig() {
        // Also allowed while a scan or access is running. Once the reader accepts, the machine
        // enters CmdPending with prevState holding that running state, so RSP_FETCHCONFIG brings
        // it back there. For example, a fetch during a scan goes ScanStarted, then CmdPending,
        // then ScanStarted again.
        Log.d(TAG_FILE, ":QRSFetchConfig currState = " + stateToString(currState));

        if (mSMInstance == null)
            return READER_UNINITIALIZED;

        if (hasMessage(REQ_FETCHCONFIG))
            return REQ_PROCESSED;

        switch (currState) {
            case STATE_UNREGISTERED:
            case STATE_REGISTERED:
                return READER_UNINITIALIZED;
            case STATE_ACTIVATED:
            case STATE_SCAN_STARTED:
            case STATE_ACCESS_STARTED: {
                Message msg = obtainMessage(REQ_FETCHCONFIG);
                sendMessage(msg);
                return REQ_PROCESSED;
            }
            case STATE_CMD_PENDING:
                return OPERATION_IN_PROGRESS;
            default:
                return UNSPECIFIED_ERROR;
        }
    }

    public int QRSStartScan(QRSAntennaID antennaID) {
        // Queued only from Activated; ScanStarted, AccessStarted and CmdPending all report
        // OPERATION_IN_PROGRESS. The reply arrives as UPDATE_ON_SCANSTARTED with the reader status
        // in arg1.
        Log.d(TAG_FILE, ":QRSStartScan currState = " + stateToString(currState));

        if (mSMInstance == null)
            return READER_UNINITIALIZED;

        if (hasMessage(REQ_STARTSCAN))
            return REQ_PROCESSED;

        switch (currState) {
            case STATE_UNREGISTERED:
            case STATE_REGISTERED:
                return READER_UNINITIALIZED;
            case STATE_ACTIVATED: {
                Message msg = obtainMessage(REQ_STARTSCAN, 0, 0, antennaID);
                sendMessage(msg);
                return REQ_PROCESSED;
            }
            case STATE_SCAN_STARTED:
            case STATE_ACCESS_STARTED:
            case STATE_CMD_PENDING:
                return OPERATION_IN_PROGRESS;
            default:
                return UNSPECIFIED_ERROR;
        }
    }

    public int QRSResolveTagData(QRSTagData tagData) {
        // Calls the reader directly on the caller's thread instead of queuing a message, and does
        // so from Registered upward, which includes CmdPending (6). The tag must already be in
        // TagCache, because its entry is looked up by UII and asked isResolved first. A resolved
        // tag returns at once without a reader call.
        Log.d(TAG_FILE, ":QRSResolveTagData currState = " + stateToString(currState));

        if (mSMInstance == null)
            return READER_UNINITIALIZED;

        if (TagCache.getTagCacheInstance().getTagCache()
                .get(convertStringToUIIIntList(tagData.getUii())).isResolved()) {
            Log.d(TAG_FILE, ":QRSResolveTagData tag is resolved");
            return REQ_PROCESSED;
        }

        Log.d(TAG_FILE, ":QRSResolveTagData resolvingTagData?: " + resolvingTagData);
        if (currState >= STATE_REGISTERED) {
            mReader.resolveTagData(tagData);
            resolvingTagData = true;
            Log.d(TAG_FILE, "resolvingTagData: " + resolvingTagData);
        }
        return REQ_PROCESSED;
    }

    // Converts a hex UII string into a list of byte values
    private List<Integer> convertStringToUIIIntList(String uiiString) {
        List<Integer> uiiIntList = new ArrayList<>();
        // Reads two characters per step, so a UII of 4A0F gives [74, 15]. An empty string gives an
        // empty list. An odd length makes the last substring throw
        // StringIndexOutOfBoundsException, and a non-hex pair makes parseInt throw
        // NumberFormatException.
        for (int i = 0; i < uiiString.length(); i += 2) {
            uiiIntList.add(Integer.parseInt(uiiString.substring(i, i + 2), 16));
        }
        return uiiIntList;
    }

    public int QRSOverridePresets(QRSPresets presets) {
        // Also bypasses the queue and calls the reader at once from Registered upward. The result
        // arrives only through onPresetsOverridden. REQ_PROCESSED is returned even when the state
        // check skips the call.
        Log.d(TAG_FILE, ":QRSOverridePresets currState = " + stateToString(currState));

        if (mSMInstance == null)
            return READER_UNINITIALIZED;

        if (currState >= STATE_REGISTERED) {
            Log.d(TAG_FILE, "QRSOverridePresets: presets: " + presets);
            mReader.overridePresets(presets);
        }
        return REQ_PROCESSED;
    }

    public int QRSGetPresets() {
        // Takes the same direct path. The presets come back through onPresetsReceived as the obj
        // of UPDATE_ON_PRESETSRECEIVED.
        Log.d(TAG_FILE, ":QRSGetPresets currState = " + stateToString(currState));

        if (mSMInstance == null)
            return READER_UNINITIALIZED;

        if (currState >= STATE_REGISTERED) {
            Log.d(TAG_FILE, "QRSGetPresets");
            mReader.getPresets();
        }
        return REQ_PROCESSED;
    }

    public int QRSStopScan(QRSAntennaID antennaID) {
        // Has no duplicate check, because hasMessage is only logged, so each call made in
        // ScanStarted queues another REQ_STOPSCAN. The first stop the reader accepts moves the
        // machine to CmdPending, which defers the rest.
        Log.d(TAG_FILE, ":QRSStopScan currState = " + stateToString(currState));

        if (mSMInstance == null)
            return READER_UNINITIALIZED;

        switch (currState) {
            case STATE_UNREGISTERED:
            case STATE_REGISTERED:
                return READER_UNINITIALIZED;
            case STATE_ACTIVATED:
            case STATE_ACCESS_STARTED:
                return INCORRECT_STATE;
            case STATE_SCAN_STARTED: {
                Log.d(TAG_FILE, " hasMessage " + hasMessage(REQ_STOPSCAN));
                Message msg = obtainMessage(REQ_STOPSCAN, 0, 0, antennaID);
                sendMessage(msg);
                return REQ_PROCESSED;
            }
            case STATE_CMD_PENDING:
                return OPERATION_IN_PROGRESS;
            default:
                return UNSPECIFIED_ERROR;
        }
    }

    public int QRSStartSearch(QRSAntennaID antennaID) {
        // Uses the same gating as QRSStartScan. A confirmed search also lives in ScanStarted, so
        // it ends through QRSStopSearch or a stop reported by the reader.
        Log.d(TAG_FILE, ":QRSStartSearch currState = " + stateToString(currState));

        if (mSMInstance == null)
            return READER_UNINITIALIZED;

        if (hasMessage(REQ_STARTSEARCH))
            return REQ_PROCESSED;

        switch (currState) {
            case STATE_UNREGISTERED:
            case STATE_REGISTERED:
                return READER_UNINITIALIZED;
            case STATE_ACTIVATED: {
                Message msg = obtainMessage(REQ_STARTSEARCH, 0, 0, antennaID);
                sendMessage(msg);
                return REQ_PROCESSED;
            }
            case STATE_SCAN_STARTED:
            case STATE_ACCESS_STARTED:
            case STATE_CMD_PENDING:
                return OPERATION_IN_PROGRESS;
            default:
                return UNSPECIFIED_ERROR;
        }
    }

    public int QRSStopSearch() {
        // Accepted only in ScanStarted, the state that a search shares with a scan and an RSSI
        // fetch. ScanStarted calls stopSearchTag whichever of them is running.
        Log.d(TAG_FILE, ":QRSStopSearch currState = " + stateToString(currState));

        if (mSMInstance == null)
            return READER_UNINITIALIZED;

        if (hasMessage(REQ_STOPSEARCH))
            return REQ_PROCESSED;

        switch (currState) {
            case STATE_UNREGISTERED:
            case STATE_REGISTERED:
                return READER_UNINITIALIZED;
            case STATE_ACTIVATED:
            case STATE_ACCESS_STARTED:
                return INCORRECT_STATE;
            case STATE_SCAN_STARTED: {
                Message msg = obtainMessage(REQ_STOPSEARCH);
                sendMessage(msg);
                return REQ_PROCESSED;
            }
            case STATE_CMD_PENDING:
                return OPERATION_IN_PROGRESS;
            default:
                return UNSPECIFIED_ERROR;
        }
    }

    public int QRSFetchRSSI(QRSAntennaID antennaID) {
        // Queued from Activated only. A confirmed RSSI start also moves the machine into
        // ScanStarted and stamps scanStartTime.
        Log.d(TAG_FILE, ":QRSFetchRSSI currState = " + stateToString(currState));

        if (mSMInstance == null)
            return READER_UNINITIALIZED;

        if (hasMessage(REQ_FETCHRSSI))
            return REQ_PROCESSED;

        switch (currState) {
            case STATE_UNREGISTERED:
            case STATE_REGISTERED:
                return READER_UNINITIALIZED;
            case STATE_ACTIVATED: {
                Message msg = obtainMessage(REQ_FETCHRSSI, 0, 0, antennaID);
                sendMessage(msg);
                return REQ_PROCESSED;
            }
            case STATE_SCAN_STARTED:
            case STATE_ACCESS_STARTED:
            case STATE_CMD_PENDING:
                return OPERATION_IN_PROGRESS;
            default:
                return UNSPECIFIED_ERROR;
        }
    }

    public int QRSStartAccess() {
        // Asks Config to prepare its access cache file before queuing. Activated then starts
        // access with Config's active access sequence list and access parameters, and reader
        // status 26 becomes UPDATE_ON_ACCESS_FAILED.
        Log.d(TAG_FILE, ":QRSStartAccess currState = " + stateToString(currState));

        if (mSMInstance == null)
            return READER_UNINITIALIZED;

        if (hasMessage(REQ_STARTACCESS))
            return REQ_PROCESSED;

        switch (currState) {
            case STATE_UNREGISTERED:
            case STATE_REGISTERED:
                return READER_UNINITIALIZED;
            case STATE_ACTIVATED: {
                Config.getConfigInstance().prepareAccessCacheToFile();
                Message msg = obtainMessage(REQ_STARTACCESS);
                sendMessage(msg);
                return REQ_PROCESSED;
            }
            case STATE_SCAN_STARTED:
            case STATE_ACCESS_STARTED:
            case STATE_CMD_PENDING:
                return OPERATION_IN_PROGRESS;
            default:
                return UNSPECIFIED_ERROR;
        }
    }

    public int QRSStopAccess() {
        // Accepted only in AccessStarted. Once the reader accepts the stop, leaving AccessStarted
        // already posts UPDATE_ON_ACCESS_STOPPED. That comes ahead of the RSP_ACCESSSTOP, which
        // CmdPending later turns into UPDATE_ON_SCANSTOPPED.
        Log.d(TAG_FILE, ":QRSStopAccess currState = " + stateToString(currState));

        if (mSMInstance == null)
            return READER_UNINITIALIZED;

        if (hasMessage(REQ_STOPACCESS))
            return REQ_PROCESSED;

        switch (currState) {
            case STATE_UNREGISTERED:
            case STATE_REGISTERED:
                return READER_UNINITIALIZED;
            case STATE_ACTIVATED:
            case STATE_SCAN_STARTED:
                return INCORRECT_STATE;
            case STATE_ACCESS_STARTED: {
                Message msg = obtainMessage(REQ_STOPACCESS);
                sendMessage(msg);
                return REQ_PROCESSED;
            }
            case STATE_CMD_PENDING:
                return OPERATION_IN_PROGRESS;
            default:
                return UNSPECIFIED_ERROR;
        }
    }

    public int QRSPurgeTags() {
        // Allowed while a scan or access is running as well as in Activated. handleCommonMessages
        // calls purgeTags without entering CmdPending, and success is not reported to
        // eventHandler.
        Log.d(TAG_FILE, ":QRSPurgeTags currState = " + stateToString(currState));

        if (mSMInstance == null)
            return READER_UNINITIALIZED;

        if (hasMessage(REQ_PURGETAGS))
            return REQ_PROCESSED;

        switch (currState) {
            case STATE_UNREGISTERED:
            case STATE_REGISTERED:
                return READER_UNINITIALIZED;
            case STATE_ACTIVATED:
            case STATE_SCAN_STARTED:
            case STATE_ACCESS_STARTED: {
                Message msg = obtainMessage(REQ_PURGETAGS);
                sendMessage(msg);
                return REQ_PROCESSED;
            }
            case STATE_CMD_PENDING:
                return OPERATION_IN_PROGRESS;
            default:
                return UNSPECIFIED_ERROR;
        }
    }

    public int QRSFetchTags(int num) {
        // num goes to fetchTags unchanged in arg1. The request never enters CmdPending, and a
        // CONFIG_IN_PROGRESS status is reported as UPDATE_ON_FETCHTAGS_FAILED.
        Log.d(TAG_FILE, ":QRSFetchTags currState = " + stateToString(currState));
        Log.d(TAG_FILE, ":num of tags = " + num);

        if (mSMInstance == null)
            return READER_UNINITIALIZED;

        if (hasMessage(REQ_FETCHTAGS))
            return REQ_PROCESSED;

        switch (currState) {
            case STATE_UNREGISTERED:
            case STATE_REGISTERED:
                return READER_UNINITIALIZED;
            case STATE_ACTIVATED:
            case STATE_SCAN_STARTED:
            case STATE_ACCESS_STARTED: {
                Message msg = obtainMessage(REQ_FETCHTAGS, num, 0);
                sendMessage(msg);
                return REQ_PROCESSED;
            }
            case STATE_CMD_PENDING:
                return OPERATION_IN_PROGRESS;
            default:
                return UNSPECIFIED_ERROR;
        }
    }

    public int QRSSetTagStorageSettings(int maxMBLenInBytes) {
        // The byte limit goes in arg1. Once the reader accepts it, the machine waits in CmdPending
        // for RSP_TAGSTORAGESETTING, which saves the reader's confirmed maximum in Config and
        // returns to the issuing state.
        Log.d(TAG_FILE, ":QRSSetTagStorageSettings currState = " + stateToString(currState) +
                "maxMBLen = " + maxMBLenInBytes);

        if (mSMInstance == null)
            return READER_UNINITIALIZED;

        if (hasMessage(REQ_SETTAGSTORAGESETTING))
            return REQ_PROCESSED;

        switch (currState) {
            case STATE_UNREGISTERED:
            case STATE_REGISTERED:
                return READER_UNINITIALIZED;
            case STATE_ACTIVATED:
            case STATE_SCAN_STARTED:
            case STATE_ACCESS_STARTED: {
                Message msg = obtainMessage(REQ_SETTAGSTORAGESETTING, maxMBLenInBytes, 0);
                sendMessage(msg);
                return REQ_PROCESSED;
            }
            case STATE_CMD_PENDING:
                return OPERATION_IN_PROGRESS;
            default:
                return UNSPECIFIED_ERROR;
        }
    }

    public boolean quitQRSM() {
        // Always returns true. The singleton itself is kept, so a later startQRSSM works on the
        // same object.
        quitSMNow();

        return true;
    }
    /**
     * setQrsEventHandler must be called first, because an update is posted to eventHandler before
     * the machine starts. REQ_REGISTER is followed by the licence registration, the licence check
     * and, with a valid licence, the capability fetch.
     */
    public boolean startQRSSM() {
        Log.d(TAG_FILE, ":startQRSSM");

        // New State objects are built on every call and registered before the initial state is
        // chosen.
        mCmdPendingState = new CmdPending("CMD_PENDING");
        mUnRegisteredState = new UnRegistered("UNREGISTERED");
        mRegisteredState = new Registered("REGISTERED");
        mActivatedState = new Activated("ACTIVATED");
        mScanStartedState = new ScanStarted("SCAN_STARTED");
        mAccessStartedState = new AccessStarted("ACCESS_STARTED");

        addState(mCmdPendingState);
        addState(mUnRegisteredState);
        addState(mRegisteredState);
        addState(mActivatedState);
        addState(mScanStartedState);
        addState(mAccessStartedState);
        setInitialState(mUnRegisteredState);

        // Fields are reset here rather than in enter(). A restart therefore clears the capability,
        // config and tag-resolution flags and reseeds the error code.
        currState = QRSAppStatemachine.STATE_UNREGISTERED;
        licenseState = QRSAppStatemachine.LIC_UNDER_CHECK;
        eventHandler.sendMessage(eventHandler.obtainMessage(QRSAppStatemachine.UPDATE_ON_LICENSESTATECHANGED, licenseState, 0));
        readerCapFetched = false;
        configApplied = false;
        resolvingTagData = false;
        errorState = UNSPECIFIED_ERROR;

        if(mSMInstance == null)
            return false;

        startSM();

        // Create QRSReader API
        mReader = new QRSReader();

        // Posted only after mReader exists, because UnRegistered handles it by calling
        // registerQRSService. The return value is whatever sendEmptyMessage reports.
        return sendEmptyMessage(REQ_REGISTER);
    }

    /**
     * Every transition must go through this method. It copies currState into prevState before
     * moving, and QRSTransitionToPrevState relies on that copy to return from CmdPending to the
     * state that issued the command. currState itself is set by the destination's enter(), which
     * runs inside this call, so code after it in the same handler already sees the new value.
     */
    private void QRSTransitionTo(State mCurrState, State mDestState) {
        // mCurrState serves only this log line; the transition starts from whatever state the
        // machine is actually in.
        Log.d(TAG_FILE, ":QRSTransitionTo " + mCurrState.getName() +
                " --> " + mDestState.getName());
        prevState = currState;
        transitionTo(mDestState);
    }

    // Utility function to different strings to be logged
    public String stateToString(int mState) {
        // STATE_NOT_STARTED is answered without calling getState, because the State objects do not
        // exist before startQRSSM. Any other code without a state falls back to UnRegistered's
        // name.
        if(mState == STATE_NOT_STARTED)
            return "NOT_STARTED";
        else
            return getState(mState).getName();
    }

    private String msgToString(int msg_what) {
        // Used only for logging. A code with no case, such as 9999, comes back as UNKNOWN = 9999.
        switch(msg_what) {
            // Request From Host
            case REQ_REGISTER:
                return "REQ_REGISTER";
            case REQ_REGISTERFORLICENSE:
                return "REQ_REGISTERFORLICENSE";
            case REQ_REGISTER_RETRY:
                return "REQ_REGISTER_RETRY";
            case REQ_REGISTERFORLICENSE_RETRY:
                return "REQ_REGISTERFORLICENSE_RETRY";
            case REQ_ACTIVATE:
                return "REQ_ACTIVATE";
            case REQ_ACTIVATE_RETRY:
                return "REQ_ACTIVATE_RETRY";
            case REQ_FETCHCAP:
                return "REQ_FETCHCAP";
            case REQ_FETCHCAP_RETRY:
                return "REQ_FETCHCAP_RETRY";
            case REQ_DEACTIVATE:
                return "REQ_DEACTIVATE";
            case REQ_DEACTIVATE_RETRY:
                return "REQ_DEACTIVATE_RETRY";
            case REQ_SETRFCONFIG:
                return "REQ_SETRFCONFIG";
            case REQ_SETRFCONFIG_RETRY:
                return "REQ_SETRFCONFIG_RETRY";
            case REQ_SETPREFILTERCONFIG:
                return "REQ_SETPREFILTERCONFIG";
            case REQ_SETPREFILTERCONFIG_RETRY:
                return "REQ_SETPREFILTERCONFIG_RETRY";
            case REQ_SETSINGULATIONCONFIG:
                return "REQ_SETSINGULATIONCONFIG";
            case REQ_SETSINGULATIONCONFIG_RETRY:
                return "REQ_SETSINGULATIONCONFIG_RETRY";
            case REQ_SETTRIGGERCONFIG:
                return "REQ_SETTRIGGERCONFIG";
            case REQ_SETTRIGGERCONFIG_RETRY:
                return "REQ_SETTRIGGERCONFIG_RETRY";
            case REQ_SETREPORTCONFIG:
                return "REQ_SETREPORTCONFIG";
            case REQ_SETREPORTCONFIG_RETRY:
                return "REQ_SETREPORTCONFIG_RETRY";
            case REQ_SETALLCONFIG:
                return "REQ_SETALLCONFIG";
            case REQ_SETALLCONFIG_RETRY:
                return "REQ_SETALLCONFIG_RETRY";
            case REQ_APPLYCONFIG:
                return "REQ_APPLYCONFIG";
            case REQ_APPLYCONFIG_RETRY:
                return "REQ_APPLYCONFIG_RETRY";
            case REQ_FETCHCONFIG:
                return "REQ_FETCHCONFIG";
            case REQ_FETCHCONFIG_RETRY:
                return "REQ_FETCHCONFIG_RETRY";
            case REQ_STARTSCAN:
                return "REQ_STARTSCAN";
            case REQ_STARTSCAN_RETRY:
                return "REQ_STARTSCAN_RETRY";
            case REQ_STOPSCAN:
                return "REQ_STOPSCAN";
            case REQ_STOPSCAN_RETRY:
                return "REQ_STOPSCAN_RETRY";
            case REQ_STARTSEARCH:
                return "REQ_STARTSEARCH";
            case REQ_STARTSEARCH_RETRY:
                return "REQ_STARTSEARCH_RETRY";
            case REQ_STOPSEARCH:
                return "REQ_STOPSEARCH";
            case REQ_STOPSEARCH_RETRY:
                return "REQ_STOPSEARCH_RETRY";
            case REQ_FETCHRSSI:
                return "REQ_FETCHRSSI";
            case REQ_FETCHRSSI_RETRY:
                return "REQ_FETCHRSSI_RETRY";
            case REQ_FETCHTAGS:
                return "REQ_FETCHTAGS";
            case REQ_FETCHTAGS_RETRY:
                return "REQ_FETCHTAGS_RETRY";
            case REQ_PURGETAGS:
                return "REQ_PURGETAGS";
            case REQ_PURGETAGS_RETRY:
                return "REQ_PURGETAGS_RETRY";
            case REQ_SETTAGSTORAGESETTING:
                return "REQ_SETTAGSTORAGESETTING";
            case REQ_SETTAGSTORAGESETTING_RETRY:
                return "REQ_SETTAGSTORAGESETTING_RETRY";
            case REQ_STARTACCESS:
                return "REQ_STARTACCESS";
            case REQ_STARTACCESS_RETRY:
                return "REQ_STARTACCESS_RETRY";
            case REQ_STOPACCESS:
                return "REQ_STOPACCESS";
            case REQ_STOPACCESS_RETRY:
                return "REQ_STOPACCESS_RETRY";
            case REQ_INSTALLLICENSE:
                return "REQ_INSTALLLICENSE";
            case REQ_INSTALLLICENSE_RETRY:
                return "REQ_INSTALLLICENSE_RETRY";
            case REQ_REVOKELICENSE:
                return "REQ_REVOKELICENSE";
            case REQ_REVOKELICENSE_RETRY:
                return "REQ_REVOKELICENSE_RETRY";
            case REQ_CHECKLICENSE:
                return "REQ_CHECKLICENSE";

            // Response From Host
            case RSP_REGISTER:
                return "RSP_REGISTER";
            case RSP_REGISTERFORLICENSE:
                return "RSP_REGISTERFORLICENSE";
            case RSP_ACTIVATE:
                return "RSP_ACTIVATE";
            case RSP_FETCHCAP:
                return "RSP_FETCHCAP";
            case RSP_DEACTIVATE:
                return "RSP_DEACTIVATE";
            case RSP_CONFIGAPPLIED:
                return "RSP_CONFIGAPPLIED";
            case RSP_FETCHCONFIG:
                return "RSP_FETCHCONFIG";
            case RSP_SCANSTART:
                return "RSP_SCANSTART";
            case RSP_SCANSTOP:
                return "RSP_SCANSTOP";
            case RSP_SEARCHSTART:
                return "RSP_SEARCHSTART";
            case RSP_SEARCHSTOP:
                return "RSP_SEARCHSTOP";
            case RSP_FETCHRSSISTART:
                return "RSP_FETCHRSSISTART";
            case RSP_FETCHRSSISTOP:
                return "RSP_FETCHRSSISTOP";
            case RSP_TAGSTORAGESETTING:
                return "RSP_TAGSTORAGESETTING";
            case RSP_ACCESSSTART:
                return "RSP_ACCESSSTART";
            case RSP_ACCESSSTOP:
                return "RSP_ACCESSSTOP";
            case RSP_READERPAUSE:
                return "RSP_READERPAUSE";
            case RSP_READERRESUME:
                return "RSP_READERRESUME";
            case RSP_BUFFERFULLWARNING:
                return "RSP_BUFFERFULLWARNING";
            case RSP_BUFFERFULL:
                return "RSP_BUFFERFULL";
            case RSP_TAGREPORT:
                return "RSP_TAGREPORT";
            case RSP_LICENSEINVALID:
                return "RSP_LICENSEINVALID";
            case RSP_LICENSEINSTALLED:
                return "RSP_LICENSEINSTALLED";
            case RSP_LICENSEREVOKED:
                return "RSP_LICENSEREVOKED";

            default:
                return ("UNKNOWN = "+ Integer.toString(msg_what));
        }
    }

    private State getState(int mState) {
        // Falls back to UnRegistered for any code without a state, including STATE_NOT_STARTED
        // (0). A return to prevState before any transition would therefore land in UnRegistered.
        State retState = mUnRegisteredState;
        switch(mState) {
            case QRSAppStatemachine.STATE_UNREGISTERED:
                retState = mUnRegisteredState;
                break;
            case QRSAppStatemachine.STATE_REGISTERED:
                retState = mRegisteredState;
                break;
            case QRSAppStatemachine.STATE_ACTIVATED:
                retState = mActivatedState;
                break;
            case QRSAppStatemachine.STATE_SCAN_STARTED:
                retState = mScanStartedState;
                break;
            case QRSAppStatemachine.STATE_ACCESS_STARTED:
                retState = mAccessStartedState;
                break;
            case QRSAppStatemachine.STATE_CMD_PENDING:
                retState = mCmdPendingState;
                break;
            default:
                break;
        }
        return retState;
    }

    private void QRSTransitionToPrevState(State mCurrState) {
        // Relies on prevState having been saved when CmdPending was entered. QRSTransitionTo
        // overwrites prevState again, so after this call prevState reads STATE_CMD_PENDING, and a
        // second call in a row would go back to CmdPending.
        Log.d(TAG_FILE, "QRSTransitionToPrevState: " + mCurrState.getName() +
                " --> " + stateToString(prevState));

        QRSTransitionTo(mCurrState, getState(prevState));
    }

    /**
     * Called from the exit() of every state except CmdPending, so a retry scheduled by a failed
     * attempt does not fire after the machine has left that state. Only retries of requests
     * handled in handleCommonMessages are listed; license install and revoke retries are not.
     */
    private void removeCommonMessages() {
        // Add checks as we need to remove retry msgs
        if(mSMInstance.hasMessage(REQ_DEACTIVATE_RETRY))
            mSMInstance.removeMessage(REQ_DEACTIVATE_RETRY);

        if(mSMInstance.hasMessage(REQ_SETRFCONFIG_RETRY))
            mSMInstance.removeMessage(REQ_SETRFCONFIG_RETRY);

        if(mSMInstance.hasMessage(REQ_SETPREFILTERCONFIG_RETRY))
            mSMInstance.removeMessage(REQ_SETPREFILTERCONFIG_RETRY);

        if(mSMInstance.hasMessage(REQ_SETSINGULATIONCONFIG_RETRY))
            mSMInstance.removeMessage(REQ_SETSINGULATIONCONFIG_RETRY);

        if(mSMInstance.hasMessage(REQ_SETTRIGGERCONFIG_RETRY))
            mSMInstance.removeMessage(REQ_SETTRIGGERCONFIG_RETRY);

        if(mSMInstance.hasMessage(REQ_SETREPORTCONFIG_RETRY))
            mSMInstance.removeMessage(REQ_SETREPORTCONFIG_RETRY);

        if(mSMInstance.hasMessage(REQ_FETCHCONFIG_RETRY))
            mSMInstance.removeMessage(REQ_FETCHCONFIG_RETRY);

        if(mSMInstance.hasMessage(REQ_PURGETAGS_RETRY))
            mSMInstance.removeMessage(REQ_PURGETAGS_RETRY);

        if(mSMInstance.hasMessage(REQ_FETCHTAGS_RETRY))
            mSMInstance.removeMessage(REQ_FETCHTAGS_RETRY);

        if(mSMInstance.hasMessage(REQ_SETTAGSTORAGESETTING_RETRY))
            mSMInstance.removeMessage(REQ_SETTAGSTORAGESETTING_RETRY);

    }

    private boolean handleCommonMessages(Message msg) {
        // Fallback for requests and replies that several states share. Every state's default case
        // passes unhandled messages here, while CmdPending passes only RSP_DEACTIVATE. The method
        // always returns true, and messages without a case are only logged.
        Log.d(TAG_FILE, " handleCommonMessages: msg = " + msgToString(msg.what) +
                " currState= " + stateToString(currState));

        QRSStatus retStatus = new QRSStatus(SUCCESS);

        switch(msg.what) {
            case REQ_DEACTIVATE: {
                // On success the machine waits in CmdPending for RSP_DEACTIVATE. A failure is only
                // retried and never reported.
                retStatus = mReader.deactivate();
                if ((retStatus.getStatus() != SUCCESS)) {
                    // arg2 counts attempts: the first message has 0 and each retry adds one.
                    // Attempts run with arg2 from 0 to 11, so a request gives up after its twelfth
                    // attempt, about eleven seconds after the first.
                    if (msg.arg2 <= 10)
                        mSMInstance.sendMessageDelayed(obtainMessage(REQ_DEACTIVATE_RETRY, 0, msg.arg2 + 1), 1000);
                } else {
                    QRSTransitionTo(getState(currState), mCmdPendingState);
                }
                break;
            }
            case REQ_DEACTIVATE_RETRY: {
                retStatus = mReader.deactivate();
                if ((retStatus.getStatus() != SUCCESS)) {
                    if (msg.arg2 <= 10)
                        mSMInstance.sendMessageDelayed(obtainMessage(REQ_DEACTIVATE_RETRY, 0, msg.arg2 + 1), 1000);
                } else {
                    QRSTransitionTo(getState(currState), mCmdPendingState);
                }
                break;
            }

            case REQ_SETRFCONFIG:
            case REQ_SETRFCONFIG_RETRY: {
                retStatus = mReader.setRFConfig(Config.getConfigInstance().getRfConfig());

                if (retStatus.getStatus() != SUCCESS) {
                    // Reader status 26 goes to eventHandler as UPDATE_ON_UNSUPPORTEDCONFIGURATION
                    // and is not retried. Any other failure retries.
                    if(retStatus.getStatus() == 26) {
                        eventHandler.sendMessage(eventHandler.obtainMessage(UPDATE_ON_UNSUPPORTEDCONFIGURATION));
                    } else {
                        if (msg.arg2 <= 10)
                            mSMInstance.sendMessageDelayed(obtainMessage(REQ_SETRFCONFIG_RETRY, 0, msg.arg2 + 1), 1000);
                    }
                }
                else
                    eventHandler.sendMessage(eventHandler.obtainMessage(UPDATE_ON_CONFIGREQUESTSUCCESS));
                break;
            }

            case REQ_SETPREFILTERCONFIG:
            case REQ_SETPREFILTERCONFIG_RETRY: {
                retStatus = mReader.setPreFilter(Config.getConfigInstance().getActivePreFilter());

                if (retStatus.getStatus() != SUCCESS) {
                    if(retStatus.getStatus() == 26) {
                        eventHandler.sendMessage(eventHandler.obtainMessage(UPDATE_ON_UNSUPPORTEDCONFIGURATION));
                    } else {
                        if (msg.arg2 <= 10)
                            mSMInstance.sendMessageDelayed(obtainMessage(REQ_SETPREFILTERCONFIG_RETRY, 0, msg.arg2 + 1), 1000);
                    }
                }
                else
                    eventHandler.sendMessage(eventHandler.obtainMessage(UPDATE_ON_CONFIGREQUESTSUCCESS));
                break;
            }

            case REQ_SETSINGULATIONCONFIG:
            case REQ_SETSINGULATIONCONFIG_RETRY:
                // Singulation, trigger and report settings only retry on failure. They send
                // nothing to eventHandler, whether the call succeeds or not.
                retStatus = mReader.setSingulationControl(Config.getConfigInstance().getSingulationControl());

                if (retStatus.getStatus() != SUCCESS) {
                    if (msg.arg2 <= 10)
                        mSMInstance.sendMessageDelayed(obtainMessage(REQ_SETSINGULATIONCONFIG_RETRY, 0, msg.arg2 + 1), 1000);
                }
                break;

            case REQ_SETTRIGGERCONFIG:
            case REQ_SETTRIGGERCONFIG_RETRY:
               retStatus = mReader.setTriggerParams(Config.getConfigInstance().getTriggerParam());

                if (retStatus.getStatus() != SUCCESS) {
                    if (msg.arg2 <= 10)
                        mSMInstance.sendMessageDelayed(obtainMessage(REQ_SETTRIGGERCONFIG_RETRY, 0, msg.arg2 + 1), 1000);
                }
                break;

            case REQ_SETREPORTCONFIG:
            case REQ_SETREPORTCONFIG_RETRY:
                retStatus = mReader.setReportParams(Config.getConfigInstance().getReportParam());

                if (retStatus.getStatus() != SUCCESS) {
                    if (msg.arg2 <= 10)
                        mSMInstance.sendMessageDelayed(obtainMessage(REQ_SETREPORTCONFIG_RETRY, 0, msg.arg2 + 1), 1000);
                }
                break;

            case REQ_FETCHCONFIG:
            case REQ_FETCHCONFIG_RETRY: {

                retStatus = mReader.fetchConfig(true,
                        true,
                        true,
                        true,
                        true);

                // INCORRECT_STATE goes straight to eventHandler as UPDATE_ON_FETCHCONFIG and is
                // not retried. Success waits in CmdPending for RSP_FETCHCONFIG.
                if (retStatus.getStatus() == INCORRECT_STATE) {
                    Log.d(TAG_FILE, "REQ_FETCHCONFIG retStatus = " + retStatus.getStatus());
                    eventHandler.sendMessage(eventHandler.obtainMessage(UPDATE_ON_FETCHCONFIG, retStatus.getStatus(), 0));
                }
                else if (retStatus.getStatus() != SUCCESS) {
                    if (msg.arg2 <= 10)
                        mSMInstance.sendMessageDelayed(obtainMessage(REQ_FETCHCONFIG_RETRY, 0, msg.arg2 + 1), 1000);
                }
                else {
                    QRSTransitionTo(getState(currState), mCmdPendingState);
                }
                break;
            }

            case REQ_FETCHTAGS:
            case REQ_FETCHTAGS_RETRY: {
                // msg.arg1 is the tag count. The retry below sends it again, so every attempt asks
                // for the same number.
                retStatus = mReader.fetchTags(msg.arg1);

                if (retStatus.getStatus() == CONFIG_IN_PROGRESS) {
                    Log.d(TAG_FILE, "REQ_FETCHTAGS retStatus = " + retStatus.getStatus());
                    eventHandler.sendMessage(eventHandler.obtainMessage(UPDATE_ON_FETCHTAGS_FAILED, retStatus.getStatus(), 0));
                }
                else if (retStatus.getStatus() != SUCCESS) {
                    if (msg.arg2 <= 10)
                        mSMInstance.sendMessageDelayed(obtainMessage(REQ_FETCHTAGS_RETRY, msg.arg1, msg.arg2 + 1), 1000);
                }
                break;
            }

            case REQ_PURGETAGS:
            case REQ_PURGETAGS_RETRY: {
                retStatus = mReader.purgeTags();

                if (retStatus.getStatus() != SUCCESS) {
                    if (msg.arg2 <= 10)
                        mSMInstance.sendMessageDelayed(obtainMessage(REQ_PURGETAGS_RETRY, 0, msg.arg2 + 1), 1000);
                }
                break;
            }

            case REQ_SETTAGSTORAGESETTING:
            case REQ_SETTAGSTORAGESETTING_RETRY: {
                // arg1 holds the byte limit, and each retry sends it again. Success waits in
                // CmdPending for RSP_TAGSTORAGESETTING.
                retStatus = mReader.setTagStorageSettings(msg.arg1);

                if (retStatus.getStatus() != SUCCESS) {
                    if (msg.arg2 <= 10)
                        mSMInstance.sendMessageDelayed(obtainMessage(REQ_SETTAGSTORAGESETTING_RETRY, msg.arg1, msg.arg2 + 1), 1000);
                }

                else {
                    QRSTransitionTo(getState(currState), mCmdPendingState);
                }
                break;
            }

            case REQ_INSTALLLICENSE:
            case REQ_INSTALLLICENSE_RETRY: {
                retStatus = mReader.installLicense();

                // NO_HW_SUPPORT ends the request silently: no retry, no transition and no
                // eventHandler update.
                if(retStatus.getStatus() == NO_HW_SUPPORT) {
                    break;
                }
                else if (retStatus.getStatus() != SUCCESS) {
                    if (msg.arg2 <= 10)
                        mSMInstance.sendMessageDelayed(obtainMessage(REQ_INSTALLLICENSE_RETRY, 0, msg.arg2 + 1), 1000);
                } else {
                    QRSTransitionTo(getState(currState), mCmdPendingState);
                }
                break;

            }

            case REQ_REVOKELICENSE:
            case REQ_REVOKELICENSE_RETRY: {
                retStatus = mReader.revokeLicense();
                // Handles NO_HW_SUPPORT the same way as install. Success waits in CmdPending for
                // RSP_LICENSEREVOKED.
                if(retStatus.getStatus() == NO_HW_SUPPORT) {
                    break;
                }
                else if (retStatus.getStatus() != SUCCESS)
                {
                    if (msg.arg2 <= 10)
                        mSMInstance.sendMessageDelayed(obtainMessage(REQ_REVOKELICENSE_RETRY, 0, msg.arg2 + 1), 1000);
                }
                else {
                    QRSTransitionTo(getState(currState), mCmdPendingState);
                }
                break;

            }

            case RSP_READERPAUSE: {
                // Pause and resume only record a code in errorState; the machine stays in its
                // current state.
                handleErrorResponse(READER_PAUSED);
                break;
            }
            case RSP_READERRESUME: {
                handleErrorResponse(READER_RESUMED);
                break;
            }
            case RSP_BUFFERFULLWARNING: {
                Log.d(TAG_FILE, "BUFFER_FULL_WARNING tagStored = " + msg.arg1 + " MaxTag = " + msg.arg2);
                break;
            }
            case RSP_BUFFERFULL: {
                Log.d(TAG_FILE, " BufferFull");
                break;
            }
            case RSP_TAGREPORT:
                // msg.obj is the list posted by onTagReport. The unchecked cast relies on
                // RSP_TAGREPORT always being posted with that list.
                List<QRSReportList> tagList = (List<QRSReportList>)msg.obj;
                TagCache.getTagCacheInstance().updateTagCache(tagList);
                eventHandler.sendMessage(eventHandler.obtainMessage(UPDATE_ON_TAGREPORT));
                break;
            case RSP_DEACTIVATE:
                // Parsed as (pending and issued from below Registered) or (currently below
                // Registered), so a deactivate reply arriving before registration has finished is
                // deferred. Example: in CmdPending with prevState ACTIVATED (3), both parts are
                // false, so the operation is cleared, the machine drops to Registered, and a
                // non-zero status is recorded.
                if (currState == STATE_CMD_PENDING && prevState < STATE_REGISTERED || currState < STATE_REGISTERED) {
                    deferMessage(msg);
                } else {
                    TagCache.getTagCacheInstance().setCurrentOperation(TagCache.NO_OPERATION);
                    QRSTransitionTo(getState(currState), mRegisteredState);
                    handleErrorResponse(msg.arg1);
                    eventHandler.sendMessage(eventHandler.obtainMessage(UPDATE_ON_DEACTIVATE));
                }
                break;
            case RSP_LICENSEINVALID: {
                // Handles the event when it arrives outside CmdPending. onLicenseInValid leaves
                // arg1 at 0, so licenseState becomes LIC_INVALID and the machine drops to
                // Registered.
                if (msg.arg1 == SUCCESS) {
                    licenseState = QRSAppStatemachine.LIC_INVALID;
                }
                else
                    handleErrorResponse(msg.arg1);

                QRSTransitionTo(getState(currState), mRegisteredState);
                eventHandler.sendMessage(eventHandler.obtainMessage(UPDATE_ON_LICENSESTATECHANGED, licenseState, 0));

                break;
            }

            case RSP_LICENSEINSTALLED: {
                // Serves install replies that arrive while no command is pending; CmdPending
                // handles the same reply itself. On success it sets LIC_INSTALLED, not LIC_VALID.
                if (msg.arg1 == SUCCESS) {
                    licenseState = QRSAppStatemachine.LIC_INSTALLED;
                }
                else
                    mSMInstance.handleErrorResponse(msg.arg1);

                QRSTransitionToPrevState(getState(currState));
                eventHandler.sendMessage(eventHandler.obtainMessage(UPDATE_ON_LICENSESTATECHANGED, licenseState, 0));

                break;
            }

            case RSP_LICENSEREVOKED: {
                // On success the license is gone and the machine falls back to Registered. On
                // failure the status is recorded and the machine moves to prevState.
                if (msg.arg1 == SUCCESS) {
                    licenseState = QRSAppStatemachine.LIC_INVALID;
                    QRSTransitionTo(getState(currState), mRegisteredState);
                }
                else {
                    mSMInstance.handleErrorResponse(msg.arg1);
                    QRSTransitionToPrevState(getState(currState));
                }
                eventHandler.sendMessage(eventHandler.obtainMessage(UPDATE_ON_LICENSESTATECHANGED, licenseState, 0));

                break;
            }

            default:
                Log.d(TAG_FILE, "MSG not handled ");
        }

        return true;
    }

    private void handleErrorResponse(int error) {
        // Sorts a status into the field it belongs to. LIC_INVALID and LIC_UNDER_CHECK update
        // licenseState, and the listed reader and call conditions update errorState. Anything
        // else, SUCCESS included, changes nothing. Example: VOICE_CALL_ACTIVE (6) sets errorState
        // to 6, while INCORRECT_STATE (17) is ignored.
        Log.d(TAG_FILE, "handleErrorResponse = " + error);

        switch(error) {
            case OPERATION_IN_PROGRESS:
                errorState = OPERATION_IN_PROGRESS;
                break;
            case REGION_MISMATCH:
                errorState = REGION_MISMATCH;
                break;
            case REGION_NOT_SUPPORTED:
                errorState = REGION_NOT_SUPPORTED;
                break;
            case INACTIVITY_TIMEOUT:
                errorState = INACTIVITY_TIMEOUT;
                break;
            case ARGUMENT_MISMATCH:
                errorState = ARGUMENT_MISMATCH;
                break;
            case READER_UNINITIALIZED:
                errorState = READER_UNINITIALIZED;
                break;
            case AIRPLANE_MODE_ACTIVATED:
                errorState = AIRPLANE_MODE_ACTIVATED;
                break;
            case NO_HW_SUPPORT:
                errorState = NO_HW_SUPPORT;
                break;
            case VOICE_CALL_ACTIVE:
                errorState = VOICE_CALL_ACTIVE;
                break;
            case EMERGENCY_CALL_ACTIVE:
                errorState = EMERGENCY_CALL_ACTIVE;
                break;
            case EMERGENCY_CALL_HOLD_PERIOD_ONGOING:
                errorState = EMERGENCY_CALL_HOLD_PERIOD_ONGOING;
                break;
            case DUAL_VOICE_CALL_ACTIVE:
                errorState = DUAL_VOICE_CALL_ACTIVE;
                break;
            case LIC_INVALID:
                licenseState = LIC_INVALID;
                break;
            case LIC_UNDER_CHECK:
                licenseState = LIC_UNDER_CHECK;
                break;
            case READER_PAUSED:
                errorState = READER_PAUSED;
                break;
            case READER_RESUMED:
                errorState = READER_RESUMED;
                break;
            default:
                break;
        }
    }


    // State Machine State Definitions
    // UnRegistered State Definition
    public class UnRegistered extends State {
        /**
         * Initial state. CmdPending also returns here after the first registration reply, before
         * license registration runs from here as the second step.
         */
        public final String TAG = this.getClass().getSimpleName();

        public UnRegistered(String name) {
            super(name);
        }

        @Override
        public void enter() {
            Log.d(TAG_FILE, TAG + " :enter");

            // Entering clears configApplied, so isConfigApplied reads false after any fall back to
            // this state.
            currState = STATE_UNREGISTERED;
            configApplied = false;
        }

        @Override
        public void exit() {
            Log.d(TAG_FILE, TAG +":exit");

            // A registration retry still waiting is dropped when the machine leaves, so it does
            // not run after registerQRSService has been accepted.
            if(mSMInstance.hasMessage(REQ_REGISTER_RETRY))
                mSMInstance.removeMessage(REQ_REGISTER_RETRY);

            removeCommonMessages();
        }

        @Override
        public boolean processMessage(Message msg) {
            Log.d(TAG_FILE, TAG + " :processMessage :msg.what =" + msgToString(msg.what) + " arg1 :" +
                    msg.arg1);

            switch(msg.what) {
                case REQ_REGISTER:
                case REQ_REGISTER_RETRY: {
                    // A false result schedules a retry one second later, up to arg2 10. A true
                    // result means the request was accepted, and the machine waits in CmdPending
                    // for RSP_REGISTER.
                    if ( !mReader.registerQRSService(mReaderCallback)) {
                        if (msg.arg2 <= 10)
                            mSMInstance.sendMessageDelayed(obtainMessage(REQ_REGISTER_RETRY, 0, msg.arg2 + 1), 1000);
                    } else {
                        mSMInstance.QRSTransitionTo(mUnRegisteredState, mCmdPendingState);
                    }
                    break;
                }
                case REQ_REGISTERFORLICENSE:
                case REQ_REGISTERFORLICENSE_RETRY: {
                    // Second step, posted by CmdPending after RSP_REGISTER succeeds. Acceptance
                    // again waits in CmdPending, this time for RSP_REGISTERFORLICENSE.
                    if (!mReader.registerQRSServiceForLicense(mReaderLicenseCallback)) {
                        if (msg.arg2 <= 10)
                            mSMInstance.sendMessageDelayed(obtainMessage(REQ_REGISTERFORLICENSE_RETRY, 0, msg.arg2 + 1), 1000);
                    } else {
                        mSMInstance.QRSTransitionTo(mUnRegisteredState, mCmdPendingState);
                    }
                    break;
                }
                case REQ_ACTIVATE: {
                    // Only Registered handles activation. Here it is deferred rather than passed
                    // to handleCommonMessages, which has no case for it.
                    deferMessage(msg);
                    break;
                }

                default:
                    mSMInstance.handleCommonMessages(msg);
            }

            return true;
        }
    }

    // Registered State Definition
    public class Registered extends State {
        /**
         * Reached after both registrations succeed, and again after a deactivation or a start or
         * stop reply with a license, hardware, call or similar status. Activation, the capability
         * fetch and the license check are handled only in this state.
         */
        public final String TAG = this.getClass().getSimpleName();

        public Registered(String name) {
            super(name);
        }

        @Override
        public void enter() {
            Log.d(TAG_FILE, TAG + " :enter");

            // Entering clears configApplied, so a new activation starts with no configuration
            // counted as applied.
            currState = QRSAppStatemachine.STATE_REGISTERED;
            configApplied = false;
        }

        @Override
        public void exit() {
            Log.d(TAG_FILE, TAG + " :exit");

            if(mSMInstance.hasMessage(REQ_FETCHCAP_RETRY))
                mSMInstance.removeMessage(REQ_FETCHCAP_RETRY);

            if(mSMInstance.hasMessage(REQ_ACTIVATE_RETRY))
                mSMInstance.removeMessage(REQ_ACTIVATE_RETRY);

            removeCommonMessages();
        }

        @Override
        public boolean processMessage(Message msg) {
            Log.d(TAG_FILE, TAG + " :processMessage :msg.what ="
            + msgToString(msg.what) + " arg1 :" + msg.arg1);
            QRSStatus retStatus = null;

            switch(msg.what) {
                case REQ_ACTIVATE:
                case REQ_ACTIVATE_RETRY: {
                    switch (msg.arg1) {
                        case MODE_QRS_WWAN:
                            retStatus = mReader.activate(0,
                                    false);
                            break;
                        case MODE_QRS_ONLY:
                            retStatus = mReader.activate(1,
                                    false);
                            break;
                        case MODE_QRS_WWAN_QRS_UNINTERRUPTED:
                            retStatus = mReader.activate(0,
                                    true);
                            break;
                        default:
                            break;
                    }

                    // LIC_INVALID ends the attempt without a retry and is reported as a license
                    // change, and the machine stays in Registered. Other failures retry with the
                    // same mode in arg1.
                    if(retStatus.getStatus() == LIC_INVALID) {
                        licenseState = QRSAppStatemachine.LIC_INVALID;
                        eventHandler.sendMessage(eventHandler.obtainMessage(QRSAppStatemachine.UPDATE_ON_LICENSESTATECHANGED, licenseState, 0));
                    } else if (retStatus.getStatus() != SUCCESS) {
                        if (msg.arg2 <= 10)
                            mSMInstance.sendMessageDelayed(obtainMessage(REQ_ACTIVATE_RETRY, msg.arg1, msg.arg2 + 1), 1000);
                    }
                    else //retStatus Success
                        mSMInstance.QRSTransitionTo(mRegisteredState, mCmdPendingState);

                    break;
                }

                case REQ_FETCHCAP:
                case REQ_FETCHCAP_RETRY: {

                    retStatus = mReader.fetchReaderCap();

                    // NO_HW_SUPPORT ends the fetch silently and LIC_INVALID updates the license
                    // state. Other failures retry, and success waits in CmdPending for
                    // RSP_FETCHCAP.
                    if(retStatus.getStatus() == NO_HW_SUPPORT) {
                        break;
                    } else if(retStatus.getStatus() == LIC_INVALID) {
                        licenseState = QRSAppStatemachine.LIC_INVALID;
                        eventHandler.sendMessage(eventHandler.obtainMessage(QRSAppStatemachine.UPDATE_ON_LICENSESTATECHANGED, licenseState, 0));
                    } else if (retStatus.getStatus() != SUCCESS) {
                        if (msg.arg2 <= 10)
                            mSMInstance.sendMessageDelayed(obtainMessage(REQ_FETCHCAP_RETRY, 0, msg.arg2 + 1), 1000);

                    } else {
                        mSMInstance.QRSTransitionTo(mRegisteredState, mCmdPendingState);
                    }
                    break;
                }
                case REQ_CHECKLICENSE: {
                    // licenseState must be LIC_VALID before QRSFetchReaderCap runs, because that
                    // method returns the license value instead of queuing when it is anything
                    // else. The fetch it queues is then handled by this state.
                    QRSStatus status = mReader.checkLicense();

                    if(status.getStatus() == SUCCESS) {
                        licenseState = LIC_VALID;
                        mSMInstance.QRSFetchReaderCap();
                    } else {
                        licenseState = QRSAppStatemachine.LIC_INVALID;
                    }
                    eventHandler.sendMessage(eventHandler.obtainMessage(QRSAppStatemachine.UPDATE_ON_LICENSESTATECHANGED,licenseState, 0));
                    break;
                }
                default:
                    mSMInstance.handleCommonMessages(msg);
                    break;
            }

            return true;
        }
    }

    // CmdPending State Definition
    public class CmdPending extends State {
        /**
         * Holds the machine while a reader command is outstanding. Reader replies choose the next
         * state, REQ_DEACTIVATE goes to the reader at once, and every message without a case is
         * deferred.
         */
        public final String TAG = this.getClass().getSimpleName();

        public CmdPending(String name) {
            super(name);
        }

        @Override
        public void enter() {
            Log.d(TAG_FILE, TAG + " :enter");

            currState = QRSAppStatemachine.STATE_CMD_PENDING;
        }

        @Override
        public void exit() {
            Log.d(TAG_FILE, TAG + " :exit");
        }

        @Override
        public boolean processMessage(Message msg) {
            Log.d(TAG_FILE, TAG + " :processMessage :msg.what =" + msgToString(msg.what) +
                    " arg1 :" + msg.arg1);

            switch (msg.what) {
                case REQ_DEACTIVATE: {
                    // Calls the reader directly, with no transition and no retry, and does not
                    // check the returned status.
                    mReader.deactivate();
                    break;
                }
                case RSP_REGISTER: {
                    // Returns to UnRegistered in both cases. Only a successful status continues
                    // with license registration, so a failed one leaves the machine there without
                    // a retry.
                    mSMInstance.QRSTransitionTo(mCmdPendingState, mUnRegisteredState);

                    if (msg.arg1 == SUCCESS)
                    {
                        sendEmptyMessage(REQ_REGISTERFORLICENSE);
                    }
                    break;
                }
                case RSP_REGISTERFORLICENSE: {
                    if (msg.arg1 == SUCCESS) {
                        // Success lands in Registered and checks the license at once; a valid
                        // license in turn queues the capability fetch. Failure returns to
                        // UnRegistered without a retry.
                        mSMInstance.QRSTransitionTo(mCmdPendingState, mRegisteredState);
                        sendEmptyMessage(REQ_CHECKLICENSE);
                    } else {
                        mSMInstance.QRSTransitionTo(mCmdPendingState, mUnRegisteredState);
                    }
                    break;
                }
                case RSP_ACTIVATE:
                {
                    // UPDATE_ON_ACTIVATE is sent after the transition in both branches, with the
                    // reader status in arg1. The app can tell success (0) from the error recorded
                    // by handleErrorResponse.
                    if (msg.arg1 == SUCCESS) {
                        mSMInstance.QRSTransitionTo(mCmdPendingState, mActivatedState);
                    } else {
                        mSMInstance.handleErrorResponse(msg.arg1);
                        mSMInstance.QRSTransitionToPrevState(mCmdPendingState);
                    }
                    eventHandler.sendMessage(eventHandler.obtainMessage(QRSAppStatemachine.UPDATE_ON_ACTIVATE, msg.arg1, 0));
                    break;
                }
                case RSP_TAGREPORT:
                {
                    Log.d(TAG_FILE, "RSP_TAGREPORT in CmdPending");

                    List<QRSReportList> tagList = (List<QRSReportList>) msg.obj;
                    TagCache.getTagCacheInstance().updateTagCache(tagList);

                    eventHandler.sendMessage(eventHandler.obtainMessage(UPDATE_ON_TAGREPORT));
                    break;
                }


                case RSP_FETCHCAP: {

                    // licenseState is set to LIC_VALID along with the flag. The license update
                    // goes out before the return to prevState, normally Registered, and the
                    // capability update after it, so the app sees LIC_VALID first.
                    readerCapFetched = true;

                    licenseState = LIC_VALID;

                    eventHandler.sendMessage(eventHandler.obtainMessage(QRSAppStatemachine.UPDATE_ON_LICENSESTATECHANGED,
                            licenseState, 0));
                    mSMInstance.QRSTransitionToPrevState(mCmdPendingState);
                    eventHandler.sendMessage(eventHandler.obtainMessage(QRSAppStatemachine.UPDATE_ON_FETCHREADERCAP));

                    break;
                }

                case RSP_CONFIGAPPLIED: {
                    if (msg.arg1 == SUCCESS) {
                        // configApplied changes only on success. After a failed apply it stays
                        // false, as REQ_APPLYCONFIG left it, and the status is recorded. Either
                        // way the machine returns to prevState, normally Activated.
                        mSMInstance.configApplied = true;
                    } else {
                        mSMInstance.handleErrorResponse(msg.arg1);
                    }
                    eventHandler.sendMessage(eventHandler.obtainMessage(QRSAppStatemachine.UPDATE_ON_CONFIG_APPLIED,
                            msg.arg1, 0));
                    mSMInstance.QRSTransitionToPrevState(mCmdPendingState);
                    break;
                }

                case RSP_FETCHCONFIG: {
                    if (msg.arg1 != SUCCESS) {
                        mSMInstance.handleErrorResponse(msg.arg1);
                    }
                    eventHandler.sendMessage(eventHandler.obtainMessage(UPDATE_ON_FETCHCONFIG, msg.arg1, 0));
                    mSMInstance.QRSTransitionToPrevState(mCmdPendingState);
                    break;
                }

                case RSP_SCANSTART: {
                    eventHandler.sendMessage(eventHandler.obtainMessage(QRSAppStatemachine.UPDATE_ON_SCANSTARTED,
                            msg.arg1, 0));
                    // Success or READER_RESUMED starts the scan. OPERATION_IN_PROGRESS, region,
                    // argument and state errors return to prevState, Activated. License, hardware,
                    // airplane, call, timeout and uninitialized codes fall to Registered, where
                    // scan calls answer READER_UNINITIALIZED until a new activation. Any other
                    // code, such as UNSPECIFIED_ERROR, leaves the machine in CmdPending. None of
                    // these statuses go through handleErrorResponse.
                    switch (msg.arg1) {
                        case SUCCESS:
                        case READER_RESUMED:
                            setScanStartTime();
                            mSMInstance.QRSTransitionTo(mCmdPendingState, mScanStartedState);
                            break;
                        case OPERATION_IN_PROGRESS:
                        case REGION_MISMATCH:
                        case REGION_NOT_SUPPORTED:
                        case ARGUMENT_MISMATCH:
                        case INCORRECT_STATE:
                            mSMInstance.QRSTransitionToPrevState(mCmdPendingState);
                            break;

                        case LIC_INVALID:
                        case NO_HW_SUPPORT:
                        case AIRPLANE_MODE_ACTIVATED:
                        case VOICE_CALL_ACTIVE:
                        case EMERGENCY_CALL_ACTIVE:
                        case EMERGENCY_CALL_HOLD_PERIOD_ONGOING:
                        case DUAL_VOICE_CALL_ACTIVE:
                        case INACTIVITY_TIMEOUT:
                        case READER_UNINITIALIZED:
                            mSMInstance.QRSTransitionTo(mCmdPendingState, mRegisteredState);
                            break;
                        default:
                            break;
                    }
                    break;
                }

                case RSP_SCANSTOP:
                case RSP_SEARCHSTOP:
                case RSP_FETCHRSSISTOP:
                case RSP_ACCESSSTOP: {
                    Log.d(TAG_FILE, "RSP_SCANSTOP in CmdPending");
                    eventHandler.sendMessage(eventHandler.obtainMessage(UPDATE_ON_SCANSTOPPED, msg.arg1, 0));
                    // Stops of a scan, search, RSSI fetch or access share one rule set. Success or
                    // READER_RESUMED stamps the stop time and goes to Activated. Recoverable
                    // errors return to prevState, the running ScanStarted or AccessStarted. The
                    // license, hardware and call group falls to Registered, and any other code
                    // stays pending.
                    switch (msg.arg1) {
                        case SUCCESS:
                        case READER_RESUMED:
                            setScanStopTime();
                            mSMInstance.QRSTransitionTo(mCmdPendingState, mActivatedState);
                            break;
                        case OPERATION_IN_PROGRESS:
                        case REGION_MISMATCH:
                        case REGION_NOT_SUPPORTED:
                        case ARGUMENT_MISMATCH:
                        case INCORRECT_STATE:
                            mSMInstance.QRSTransitionToPrevState(mCmdPendingState);
                            break;

                        case LIC_INVALID:
                        case NO_HW_SUPPORT:
                        case AIRPLANE_MODE_ACTIVATED:
                        case VOICE_CALL_ACTIVE:
                        case EMERGENCY_CALL_ACTIVE:
                        case EMERGENCY_CALL_HOLD_PERIOD_ONGOING:
                        case DUAL_VOICE_CALL_ACTIVE:
                        case INACTIVITY_TIMEOUT:
                        case READER_UNINITIALIZED:
                            mSMInstance.QRSTransitionTo(mCmdPendingState, mRegisteredState);
                            break;
                        default:
                            break;
                    }
                    break;
                }

                case RSP_SEARCHSTART: {
                    eventHandler.sendMessage(eventHandler.obtainMessage(UPDATE_ON_SEARCHSTARTED, msg.arg1, 0));
                    // Same grouping as RSP_SCANSTART; a confirmed search also lives in ScanStarted
                    // and stamps scanStartTime.
                    switch (msg.arg1) {
                        case SUCCESS:
                        case READER_RESUMED:
                            setScanStartTime();
                            mSMInstance.QRSTransitionTo(mCmdPendingState, mScanStartedState);
                            break;
                        case OPERATION_IN_PROGRESS:
                        case REGION_MISMATCH:
                        case REGION_NOT_SUPPORTED:
                        case ARGUMENT_MISMATCH:
                        case INCORRECT_STATE:
                            mSMInstance.QRSTransitionToPrevState(mCmdPendingState);
                            break;

                        case LIC_INVALID:
                        case NO_HW_SUPPORT:
                        case AIRPLANE_MODE_ACTIVATED:
                        case VOICE_CALL_ACTIVE:
                        case EMERGENCY_CALL_ACTIVE:
                        case EMERGENCY_CALL_HOLD_PERIOD_ONGOING:
                        case DUAL_VOICE_CALL_ACTIVE:
                        case INACTIVITY_TIMEOUT:
                        case READER_UNINITIALIZED:
                            mSMInstance.QRSTransitionTo(mCmdPendingState, mRegisteredState);
                            break;
                        default:
                            break;
                    }
                    break;
                }

                case RSP_FETCHRSSISTART: {
                    eventHandler.sendMessage(eventHandler.obtainMessage(UPDATE_ON_FETCHRSSISTARTED, msg.arg1, 0));

                    // Same grouping again, reported as UPDATE_ON_FETCHRSSISTARTED; a confirmed
                    // RSSI fetch also uses ScanStarted.
                    switch (msg.arg1) {
                        case SUCCESS:
                        case READER_RESUMED:
                            setScanStartTime();
                            mSMInstance.QRSTransitionTo(mCmdPendingState, mScanStartedState);
                            break;
                        case OPERATION_IN_PROGRESS:
                        case REGION_MISMATCH:
                        case REGION_NOT_SUPPORTED:
                        case ARGUMENT_MISMATCH:
                        case INCORRECT_STATE:
                            mSMInstance.QRSTransitionToPrevState(mCmdPendingState);
                            break;

                        case LIC_INVALID:
                        case NO_HW_SUPPORT:
                        case AIRPLANE_MODE_ACTIVATED:
                        case VOICE_CALL_ACTIVE:
                        case EMERGENCY_CALL_ACTIVE:
                        case EMERGENCY_CALL_HOLD_PERIOD_ONGOING:
                        case DUAL_VOICE_CALL_ACTIVE:
                        case INACTIVITY_TIMEOUT:
                        case READER_UNINITIALIZED:
                            mSMInstance.QRSTransitionTo(mCmdPendingState, mRegisteredState);
                            break;
                        default:
                            break;
                    }
                    break;
                }

                case RSP_TAGSTORAGESETTING: {
                    Log.d(TAG, "Setting Maximum Tag storage setMaxTagStored: " + msg.arg1);
                    // Config receives the reader's maximum before the transition, and eventHandler
                    // gets the same value in arg1 after it.
                    Config.getConfigInstance().setMaxTagStored(msg.arg1);
                    mSMInstance.QRSTransitionToPrevState(mCmdPendingState);
                    eventHandler.sendMessage(eventHandler.obtainMessage(UPDATE_ON_TAGSTORAGESETTING,msg.arg1, 0));
                    break;
                }
                case RSP_ACCESSSTART: {
                    // On failure the status is recorded and the machine returns to prevState,
                    // normally Activated, and no eventHandler update is sent here. On success,
                    // entering AccessStarted sends UPDATE_ON_ACCESS_STARTED.
                    if(msg.arg1 == SUCCESS) {
                        // Keep the cache only when continuing right after an access
                        if(TagCache.getTagCacheInstance().getCurrentOperation() != TagCache.NO_OPERATION
                                || TagCache.getTagCacheInstance().getPreviousOperation() != TagCache.ACCESS_OPERATION) {
                            Log.d(TAG, "RSP_ACCESSSTART: QRSStatus.SUCCESS: clearing tagcache");
                            TagCache.getTagCacheInstance().clearTagCache();
                            // ListBuildExecutor is reset every time the tag cache is cleared here,
                            // so the two start over together.
                            ListBuildExecutor.reset();
                        }
                        mSMInstance.QRSTransitionTo(mCmdPendingState, mAccessStartedState);
                    } else {
                        mSMInstance.handleErrorResponse(msg.arg1);
                        mSMInstance.QRSTransitionToPrevState(mCmdPendingState);
                    }

                    break;
                }

                case RSP_LICENSEINVALID: {
                    // Same handling as in handleCommonMessages: arg1 0 from onLicenseInValid gives
                    // LIC_INVALID, and the machine ends in Registered whichever command was
                    // pending.
                    if (msg.arg1 == SUCCESS) {
                        licenseState = QRSAppStatemachine.LIC_INVALID;
                    }
                    else
                        handleErrorResponse(msg.arg1);

                    QRSTransitionTo(mCmdPendingState, mRegisteredState);
                    eventHandler.sendMessage(eventHandler.obtainMessage(QRSAppStatemachine.UPDATE_ON_LICENSESTATECHANGED, licenseState, 0));

                    break;
                }

                case RSP_LICENSEINSTALLED: {
                    // LIC_INSTALLED is set on success, and the machine returns to the state that
                    // sent the install request.
                    if (msg.arg1 == SUCCESS) {
                        licenseState = QRSAppStatemachine.LIC_INSTALLED;
                    }
                    else
                        mSMInstance.handleErrorResponse(msg.arg1);

                    mSMInstance.QRSTransitionToPrevState(mCmdPendingState);
                    eventHandler.sendMessage(eventHandler.obtainMessage(QRSAppStatemachine.UPDATE_ON_LICENSESTATECHANGED, licenseState, 0));

                    break;
                }

                case RSP_LICENSEREVOKED: {
                    if (msg.arg1 == SUCCESS) {
                        licenseState = QRSAppStatemachine.LIC_INVALID;
                        mSMInstance.QRSTransitionTo(mCmdPendingState, mRegisteredState);
                    }
                    else {
                        mSMInstance.handleErrorResponse(msg.arg1);
                        // currState is STATE_CMD_PENDING inside this state, so getState(currState)
                        // returns this state and the move goes to prevState, like the other
                        // failure paths.
                        QRSTransitionToPrevState(getState(currState));
                    }

                    eventHandler.sendMessage(eventHandler.obtainMessage(QRSAppStatemachine.UPDATE_ON_LICENSESTATECHANGED, licenseState, 0));
                    break;
                }

                case RSP_DEACTIVATE: {
                    // handleCommonMessages defers the reply when the pending command came from
                    // below Registered. Otherwise it drops the machine to Registered and posts
                    // UPDATE_ON_DEACTIVATE.
                    handleCommonMessages(msg);
                    break;
                }

                default:
                    Log.d(TAG_FILE, TAG + " MSG deferred ");
                    // Anything else, including requests posted internally, retries, and pause,
                    // resume or buffer events, is deferred rather than handled while a command is
                    // outstanding.
                    deferMessage(msg);
                    break;
            }

            return true;
        }
    }

    // Activated State Definition
    public class Activated extends State {
        /**
         * Configuration, scan, search, RSSI and access commands start from this state. Each moves
         * to CmdPending once the reader accepts it.
         */
        public final String CLASS_NAME = this.getClass().getSimpleName();

        public Activated(String name) {
            super(name);
        }

        @Override
        public void enter() {
            Log.d(TAG_FILE, CLASS_NAME + " :enter");

            currState = QRSAppStatemachine.STATE_ACTIVATED;
        }

        @Override
        public void exit() {
            Log.d(TAG_FILE, CLASS_NAME + ":exit");

            // Retries of requests that only this state handles are removed on exit, together with
            // the common ones.
            if(mSMInstance.hasMessage(REQ_APPLYCONFIG_RETRY))
                mSMInstance.removeMessage(REQ_APPLYCONFIG_RETRY);

            if(mSMInstance.hasMessage(REQ_SETALLCONFIG_RETRY))
                mSMInstance.removeMessage(REQ_SETALLCONFIG_RETRY);

            if(mSMInstance.hasMessage(REQ_STARTSCAN_RETRY))
                mSMInstance.removeMessage(REQ_STARTSCAN_RETRY);

            if(mSMInstance.hasMessage(REQ_STARTSEARCH_RETRY))
                mSMInstance.removeMessage(REQ_STARTSEARCH_RETRY);

            if(mSMInstance.hasMessage(REQ_FETCHRSSI_RETRY))
                mSMInstance.removeMessage(REQ_FETCHRSSI_RETRY);

            if(mSMInstance.hasMessage(REQ_STARTACCESS_RETRY))
                mSMInstance.removeMessage(REQ_STARTACCESS_RETRY);

            removeCommonMessages();
        }

        @Override
        public boolean processMessage(Message msg) {
            Log.d(TAG_FILE, CLASS_NAME + " :processMessage :msg.what =" + msgToString(msg.what) +
                    " arg1 :" + msg.arg1);
            switch(msg.what) {
                case REQ_SETALLCONFIG:
                case REQ_SETALLCONFIG_RETRY:{
                    Config mConfig = Config.getConfigInstance();

                    // Verify if configuration is loaded into memory
                    // If not load from cache/disk
                    if (mConfig.getRfConfig() != null) {
                        Log.d(TAG_FILE, "mConfig.getRfConfig().getMcc(): " + Integer.toString(mConfig.getRfConfig().getMcc()));
                    } else {
                        Log.e(TAG_FILE, "mConfig.getRfConfig() is null");
                        // Same fallback as QRSApplyAllConfig, but triggered by a missing RF
                        // configuration. loadFromCache runs, and any result other than SUCCESS
                        // installs dummy values.
                        int resp = Config.getConfigInstance().loadFromCache();
                        Log.d(TAG_FILE, "loadFormCache response: " + resp);
                        if (resp != SUCCESS) {
                            // hardcode default values
                            Config.getConfigInstance().setDummyConfigValues();
                        } else
                            Log.d(TAG_FILE, "Config Loaded from Cache");
                    }

                    Log.d(TAG_FILE, "mConfig.getRfConfig(): " + mConfig.getRfConfig());
                    // All parts, including the advanced singulation control, go in one call.
                    // Status 26 becomes UPDATE_ON_UNSUPPORTEDCONFIGURATION, other failures retry,
                    // and success waits in CmdPending for the reader's reply.
                    QRSStatus retStatus = mReader.setAllConfig(mConfig.getRfConfig(),
                                                                mConfig.getActivePreFilter(),
                                                                mConfig.getSingulationControl(),
                                                                mConfig.getTriggerParam(),
                                                                mConfig.getReportParam(),
                                                                mConfig.getAdvancedSingulationControl());

                    if (retStatus.getStatus() != SUCCESS) {
                        if(retStatus.getStatus() == 26) {
                            eventHandler.sendMessage(eventHandler.obtainMessage(UPDATE_ON_UNSUPPORTEDCONFIGURATION));
                        } else {
                            if (msg.arg2 <= 10)
                                mSMInstance.sendMessageDelayed(obtainMessage(REQ_SETALLCONFIG_RETRY, 0, msg.arg2 + 1), 1000);
                        }
                    } else {
                        mSMInstance.QRSTransitionTo(mActivatedState, mCmdPendingState);
                    }
                    break;
                }

                case REQ_APPLYCONFIG:
                case REQ_APPLYCONFIG_RETRY: {
                    // Cleared before the call, so isConfigApplied reads false until a successful
                    // RSP_CONFIGAPPLIED, even when this attempt fails.
                    configApplied = false;
                    QRSAntennaID antennaID = (QRSAntennaID)msg.obj;
                    Config mConfig = Config.getConfigInstance();
                    QRSStatus retStatus = mReader.applyConfig(antennaID,
                            mConfig.getAdvancedSingulationControl());


                    // The retry keeps arg1 and the antenna object, so a later attempt applies to
                    // the same antenna.
                    if (retStatus.getStatus() != SUCCESS) {
                        if (msg.arg2 <= 10)
                            mSMInstance.sendMessageDelayed(obtainMessage(REQ_APPLYCONFIG_RETRY, msg.arg1, msg.arg2 + 1, antennaID), 1000);
                    } else {
                        mSMInstance.QRSTransitionTo(mActivatedState, mCmdPendingState);
                    }
                    break;
                }
                case REQ_STARTSCAN:
                case REQ_STARTSCAN_RETRY: {
                    QRSAntennaID antennaID=(QRSAntennaID)msg.obj;
                    QRSStatus retStatus = mReader.startScan(antennaID);

                    if (retStatus.getStatus() != SUCCESS) {
                        if (msg.arg2 <= 10)
                            mSMInstance.sendMessageDelayed(obtainMessage(REQ_STARTSCAN_RETRY, 0, msg.arg2 + 1, antennaID), 1000);
                    } else {
                        mSMInstance.QRSTransitionTo(mActivatedState, mCmdPendingState);
                    }
                    break;
                }

                case REQ_STARTSEARCH:
                case REQ_STARTSEARCH_RETRY: {
                    QRSAntennaID antennaID=(QRSAntennaID)msg.obj;
                    QRSStatus retStatus = mReader.startSearchTag(antennaID);

                    if (retStatus.getStatus() != SUCCESS) {
                        if (msg.arg2 <= 10)
                            mSMInstance.sendMessageDelayed(obtainMessage(REQ_STARTSEARCH_RETRY, 0, msg.arg2 + 1, antennaID), 1000);
                    } else
                        mSMInstance.QRSTransitionTo(mActivatedState, mCmdPendingState);

                    break;
                }

                case REQ_FETCHRSSI:
                case REQ_FETCHRSSI_RETRY: {
                    QRSAntennaID antennaID=(QRSAntennaID)msg.obj;
                    QRSStatus retStatus = mReader.getTagRSSI(antennaID);

                    if (retStatus.getStatus() != SUCCESS) {
                        if (msg.arg2 <= 10)
                            mSMInstance.sendMessageDelayed(obtainMessage(REQ_FETCHRSSI_RETRY, 0, msg.arg2 + 1, antennaID), 1000);

                    } else
                        mSMInstance.QRSTransitionTo(mActivatedState, mCmdPendingState);

                    break;
                }

                case REQ_STARTACCESS:
                case REQ_STARTACCESS_RETRY: {
                    Config mConfig = Config.getConfigInstance();

                    QRSStatus retStatus = mReader.startAccess(mConfig.getActiveAccessSeqeunceList(),
                            mConfig.getActiveAccessParam());

                    // Status 26 is reported as UPDATE_ON_ACCESS_FAILED with the status in arg1 and
                    // is not retried. Other failures retry, and success waits in CmdPending for
                    // RSP_ACCESSSTART.
                    if (retStatus.getStatus() == 26) {
                        Log.d(TAG_FILE, " retStatus: " + retStatus);
                        eventHandler.sendMessage(eventHandler.obtainMessage(UPDATE_ON_ACCESS_FAILED,
                                retStatus.getStatus(),0));
                    } else if (retStatus.getStatus() != SUCCESS) {
                        if (msg.arg2 <= 10)
                            mSMInstance.sendMessageDelayed(obtainMessage(REQ_STARTACCESS_RETRY, 0, msg.arg2 + 1), 1000);

                    } else
                        mSMInstance.QRSTransitionTo(mActivatedState, mCmdPendingState);
                    break;
                }

                default:
                    mSMInstance.handleCommonMessages(msg);
            }

            return true;
        }
    }

    // ScanStarted State Definition
    public class ScanStarted extends State {
        /**
         * Shared by scans, searches and RSSI fetches. The scan and search stop requests are
         * handled here, and a stop reported without a request takes the machine straight back to
         * Activated.
         */
        public final String CLASS_NAME = this.getClass().getSimpleName();

        public ScanStarted(String name) {
            super(name);
        }

        @Override
        public void enter() {
            Log.d(TAG_FILE, CLASS_NAME + " :enter");

            currState = QRSAppStatemachine.STATE_SCAN_STARTED;
        }

        @Override
        public void exit() {
            Log.d(TAG_FILE, CLASS_NAME + " :exit");

            if(mSMInstance.hasMessage(REQ_STOPSCAN_RETRY)) {
                Log.d(TAG_FILE, "removing REQ_STOPSCAN_RETRY");
                mSMInstance.removeMessage(REQ_STOPSCAN_RETRY);
            }

            if(mSMInstance.hasMessage(REQ_STOPSEARCH_RETRY))
                mSMInstance.removeMessage(REQ_STOPSEARCH_RETRY);

            removeCommonMessages();
        }

        @Override
        public boolean processMessage(Message msg) {
            Log.d(TAG_FILE, CLASS_NAME + " :processMessage :msg.what =" +
                    msgToString(msg.what) + " arg1 :" + msg.arg1);

            switch(msg.what) {
                case REQ_STOPSCAN:
                case REQ_STOPSCAN_RETRY: {
                    QRSAntennaID antennaID=(QRSAntennaID)msg.obj;
                    QRSStatus retStatus = mReader.stopScan();
                    if (retStatus.getStatus() != SUCCESS) {
                        if (msg.arg2 <= 10)
                            mSMInstance.sendMessageDelayed(obtainMessage(REQ_STOPSCAN_RETRY, 0, msg.arg2 + 1, antennaID), 1000);
                    } else
                        mSMInstance.QRSTransitionTo(mScanStartedState, mCmdPendingState);
                    break;
                }

                case REQ_STOPSEARCH:
                case REQ_STOPSEARCH_RETRY: {
                    QRSStatus retStatus = mReader.stopSearchTag();

                    if (retStatus.getStatus() != SUCCESS) {
                        if (msg.arg2 <= 10)
                            mSMInstance.sendMessageDelayed(obtainMessage(REQ_STOPSEARCH_RETRY, 0, msg.arg2 + 1), 1000);
                    } else
                        mSMInstance.QRSTransitionTo(mScanStartedState, mCmdPendingState);
                    break;
                }

                case RSP_SCANSTOP:
                case RSP_FETCHRSSISTOP:
                case RSP_SEARCHSTOP: {
                    Log.d(TAG_FILE, "RSP_SCANSTOP in ScanStarted");
                    // A stop that reaches this state came without a pending stop request. The
                    // machine records any error, stamps the stop time only on SUCCESS, clears
                    // TagCache's current operation and returns directly to Activated. The
                    // UPDATE_ON_SCANSTOPPED sent here carries no status, so arg1 is 0 whatever the
                    // reader reported.
                    if (msg.arg1 != SUCCESS) {
                        mSMInstance.handleErrorResponse(msg.arg1);
                    }
                    if (msg.arg1 == SUCCESS)
                        setScanStopTime();
                    eventHandler.sendMessage(eventHandler.obtainMessage(UPDATE_ON_SCANSTOPPED));
                    TagCache.getTagCacheInstance().setCurrentOperation(TagCache.NO_OPERATION);
                    mSMInstance.QRSTransitionTo(mScanStartedState, mActivatedState);
                    break;
                }

                default:
                    mSMInstance.handleCommonMessages(msg);
            }

            return true;
        }
    }

    // AccessStarted State Definition
    public class AccessStarted extends State {
        /**
         * Entered only after a successful RSP_ACCESSSTART. It marks TagCache's operation as
         * access, which the next RSP_ACCESSSTART reads to decide whether to keep the cache.
         */
        public final String CLASS_NAME = this.getClass().getSimpleName();

        public AccessStarted(String name) {
            super(name);
        }

        @Override
        public void enter() {
            Log.d(TAG_FILE, CLASS_NAME + " :enter");

            // In this class, only a deactivate reply and a stop seen in ScanStarted set the
            // operation back to NO_OPERATION.
            TagCache.getTagCacheInstance().setCurrentOperation(TagCache.ACCESS_OPERATION);

            currState = QRSAppStatemachine.STATE_ACCESS_STARTED;

            eventHandler.sendMessage(eventHandler.obtainMessage(UPDATE_ON_ACCESS_STARTED));
        }

        @Override
        public void exit() {
            Log.d(TAG_FILE, CLASS_NAME + " :exit");

            if(mSMInstance.hasMessage(REQ_STOPACCESS_RETRY))
                mSMInstance.removeMessage(REQ_STOPACCESS_RETRY);

            removeCommonMessages();

            // Sent on every exit: the move to CmdPending when a stop is accepted, the direct move
            // to Activated on RSP_ACCESSSTOP, and the drop to Registered on deactivation.
            eventHandler.sendMessage(eventHandler.obtainMessage(UPDATE_ON_ACCESS_STOPPED));
        }

        @Override
        public boolean processMessage(Message msg) {
            Log.d(TAG_FILE, CLASS_NAME + " :processMessage :msg.what =" +
                    msgToString(msg.what) + " arg1 :" + msg.arg1);

            // processed is cleared only in the default case, which then hands the message to
            // handleCommonMessages. The method still returns true in every case.
            boolean processed = true;

            switch (msg.what) {
                case REQ_STOPACCESS:
                case REQ_STOPACCESS_RETRY: {
                    QRSStatus retStatus = mReader.stopAccess();

                    if (retStatus.getStatus() != SUCCESS) {
                        if (msg.arg2 <= 10)
                            mSMInstance.sendMessageDelayed(obtainMessage(REQ_STOPACCESS_RETRY, 0, msg.arg2 + 1), 1000);
                    } else
                        mSMInstance.QRSTransitionTo(mAccessStartedState, mCmdPendingState);
                    break;
                }
                case RSP_ACCESSSTOP: {
                    // An access stop that arrives while still in AccessStarted records any error
                    // status and returns straight to Activated, without the UPDATE_ON_SCANSTOPPED
                    // that CmdPending would send.
                    if (msg.arg1 != SUCCESS) {
                        mSMInstance.handleErrorResponse(msg.arg1);
                    }
                    mSMInstance.QRSTransitionTo(mAccessStartedState, mActivatedState);
                    break;
                }
                default:
                    processed = false;
            }

            if(processed == false) {
                //Handle the common messages in QRS
                mSMInstance.handleCommonMessages(msg);
            }

            return true;
        }
    }
}
