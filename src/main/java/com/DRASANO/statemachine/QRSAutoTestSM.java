/*
 * Runs an automated test of a QRSReader. It registers with the reader service and then its license
 * service, checks the license, fetches reader capabilities and generates and saves a set of test
 * configurations. It then activates the reader and, for each configuration in turn, applies it,
 * scans with antenna 0 until the first tag report or a 30-second timer, stops the scan and moves
 * on, deactivating once all have been tried. Init and Enabled make the reader calls and, when a
 * call is accepted, move to CmdPending; the reader callbacks turn each asynchronous result into an
 * RSP_ message, and CmdPending moves back and queues the next request. The singleton, the
 * readCount index, the activated flag and the parsed test file are shared by all three states, and
 * setContext and setQrsMode must be called before capabilities are fetched.
 */
package com.DRASANO.statemachine;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.DRASANO.Combinations.TestConfig;
import com.DRASANO.Combinations.TestingCombinations;
import com.DRASANO.Configs.Config;
import com.DRASANO.Configs.ConfigCache;
import com.DRASANO.TagCache.TagCache;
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

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import static com.DRASANO.statemachine.QRSAppStatemachine.SUCCESS;

/**
 * Only one instance exists, because the constructor is private and only getSMInstance calls it;
 * the reader callbacks post their results to that instance through mSMInstance.
 */
public class QRSAutoTestSM extends StateMachine {

    public static final String TAG_FILE =  "QRSAutoTestSM";
    /**
     * Name of the generated test file, which readFromTestConfig looks for in the parent of the
     * app's cache directory.
     */
    public static final String TESTCOMBO_FILENAME = "TestCombo.json";

    /**
     * Set through setContext and needed both when RSP_FETCHCAP writes the test file and when
     * readFromTestConfig reads it back, so it must be set before capabilities are fetched.
     */
    private Context context;

    /********************************************************************************************
     * States
     *******************************************************************************************/
    public static final int STATE_NOT_STARTED            = 0;
    /**
     * Codes held in currState and prevState; each state's enter writes its own code, and getState
     * maps a code back to its state object. STATE_NOT_STARTED is the value before startQRSSM and
     * has no state object.
     */
    public static final int STATE_INIT                   = 1;
    public static final int STATE_ENABLED                = 2;
    public static final int STATE_CMD_PENDING            = 3;

    /********************************************************************************************
     * Requests
     *******************************************************************************************/
    public static final int REQ_ENABLE                 = STATE_INIT + 0;
    /**
     * Request codes run from 1 to 9 and are handled in Init or Enabled; a request whose reader
     * call is accepted moves the machine to CmdPending to wait for the matching response.
     */
    public static final int REQ_ENABLEFORLICENSE       = STATE_INIT + 1;
    public static final int REQ_FETCHCAP               = STATE_ENABLED + 1;
    public static final int REQ_ACTIVATE               = STATE_ENABLED + 2;
    public static final int REQ_DEACTIVATE             = STATE_ENABLED + 3;
    public static final int REQ_SETALLCONFIG           = STATE_ENABLED + 4;
    public static final int REQ_STARTSCAN              = STATE_ENABLED + 5;
    public static final int REQ_STOPSCAN               = STATE_ENABLED + 6;
    public static final int REQ_CHECKLICENSE           = STATE_ENABLED + 7;

    /**
     * Retry codes, 2001 to 2009, are queued one second after a reader call fails and run the same
     * case as the plain request, with arg2 counting the attempts so far. Each value differs from
     * every request and response code, so msgToString can name each one.
     */
    public static final int REQ_ENABLE_RETRY           = 2000 + REQ_ENABLE;
    public static final int REQ_ENABLEFORLICENSE_RETRY = 2000 + REQ_ENABLEFORLICENSE;
    public static final int REQ_FETCHCAP_RETRY         = 2000 + REQ_FETCHCAP;
    public static final int REQ_ACTIVATE_RETRY         = 2000 + REQ_ACTIVATE;
    public static final int REQ_DEACTIVATE_RETRY       = 2008;
    public static final int REQ_SETALLCONFIG_RETRY     = 2005;
    public static final int REQ_STARTSCAN_RETRY        = 2006;
    public static final int REQ_STOPSCAN_RETRY         = 2007;
    public static final int REQ_CHECKLICENSE_RETRY     = 2000 + REQ_CHECKLICENSE;

    /********************************************************************************************
     * Responses
     *******************************************************************************************/
    public static final int RSP_ENABLE              = 1000 + REQ_ENABLE;
    /**
     * Response codes are posted by the callbacks, most with the reader's status in arg1. The first
     * eight are 1000 plus their request, e.g. RSP_ACTIVATE is 1000 + 4 = 1004, while the tag
     * report, timer and license codes take 1009 to 1013.
     */
    public static final int RSP_ENABLEFORLICENSE    = 1000 + REQ_ENABLEFORLICENSE;
    public static final int RSP_FETCHCAP            = 1000 + REQ_FETCHCAP;
    public static final int RSP_ACTIVATE            = 1000 + REQ_ACTIVATE;
    public static final int RSP_DEACTIVATE          = 1000 + REQ_DEACTIVATE;
    public static final int RSP_CONFIGAPPLIED       = 1000 + REQ_SETALLCONFIG;
    public static final int RSP_SCANSTART           = 1000 + REQ_STARTSCAN;
    public static final int RSP_SCANSTOP            = 1000 + REQ_STOPSCAN;
    public static final int RSP_TAGREPORT           = 1009;
    public static final int RSP_DUMMY_TAGREPORT     = 1010;
    /**
     * Queued by the machine to itself 30 seconds after a scan starts; when it fires the scan is
     * stopped, and a tag report that arrives first removes it.
     */
    public static final int RSP_TAGREPORT_TIMER     = 1011;
    public static final int RSP_LICENSEINVALID      = 1012;
    public static final int RSP_CHECKLICENSE        = 1013;

    /**
     * Written in each state's enter, not when a transition is requested, so while a handler runs
     * it still names the state handling the message; QRSTransitionTo copies it into prevState.
     */
    private int currState = STATE_NOT_STARTED;
    private int prevState;

    /********************************************************************************************
     * State Machine Management
     *******************************************************************************************/
    public static final String smName    = "QRSAutoTestSM";
    /**
     * The shared instance that every callback and every state posts to.
     */
    private static QRSAutoTestSM mSMInstance = null;
    private boolean readerCapFetched;

    /********************************************************************************************
     * State Machine Objects and variable
     *******************************************************************************************/
    private CmdPending mCmdPendingState;
    private Init       mInitState;
    private Enabled     mEnabledState;

    private QRSReader mReader;

    /**
     * The method is synchronized, so concurrent first calls still create a single instance.
     */
    public static synchronized QRSAutoTestSM getSMInstance() {
        if (null == mSMInstance) {
            mSMInstance = new QRSAutoTestSM(smName);
        }
        return mSMInstance;
    }

    /**
     * True once any test config has been applied since Init was last entered; startQRSSM and
     * Init.enter are the only places that clear it.
     */
    public boolean isConfigApplied() {
        return configApplied;
    }
    private boolean configApplied;

    public int getQrsState() {
        return currState;
    }
    public int getQrsPrevState() {
        return prevState;
    }
    /**
     * Returns true in every case, so the result does not report whether quitting worked.
     */
    public boolean quitQRSM () {
        quitSMNow();
        return true;
    }

    /**
     * Builds fresh state objects and a new QRSReader, makes Init the initial state and queues
     * REQ_ENABLE, which starts the chain of requests. Call it on the instance from getSMInstance;
     * it returns the result of queuing that first request.
     */
    public boolean startQRSSM() {

        Log.d(TAG_FILE, ":startQRSSM");
        mCmdPendingState = new CmdPending("CMD_PENDING");
        mInitState       = new Init("INIT");
        mEnabledState     = new Enabled("ENABLED");

        addState(mCmdPendingState);
        addState(mInitState);
        addState(mEnabledState);

        setInitialState(mInitState);
        currState = QRSAutoTestSM.STATE_INIT;
        readerCapFetched = false;
        configApplied=false;

        // The reader must exist before startSM, because the first message handled calls
        // registerQRSService on it.
        mReader = new QRSReader();
        if (mSMInstance == null) return false;

        startSM();
        return this.sendEmptyMessage(QRSAutoTestSM.REQ_ENABLE);
    }
    private QRSAutoTestSM(String name){ super(name); }

    /**
     * Gives a log name for each request, retry and response code; any other value prints as
     * "UNKNOWN = " plus the number, e.g. 42 gives "UNKNOWN = 42".
     */
    private String msgToString(int msg_what) {
        switch (msg_what) {
            case REQ_ENABLE:               return "REQ_ENABLE";
            case REQ_ENABLEFORLICENSE:     return "REQ_ENABLEFORLICENSE";
            case REQ_FETCHCAP:             return "REQ_FETCHCAP";
            case REQ_ACTIVATE:             return "REQ_ACTIVATE";
            case REQ_DEACTIVATE:           return "REQ_DEACTIVATE";
            case REQ_SETALLCONFIG:         return "REQ_SETALLCONFIG";
            case REQ_STARTSCAN:            return "REQ_STARTSCAN";
            case REQ_STOPSCAN:             return "REQ_STOPSCAN";
            case REQ_CHECKLICENSE:         return "REQ_CHECKLICENSE";
            case RSP_ENABLE:               return "RSP_ENABLE";
            case RSP_FETCHCAP:             return "RSP_FETCHCAP";
            case RSP_ACTIVATE:             return "RSP_ACTIVATE";
            case RSP_DEACTIVATE:           return "RSP_DEACTIVATE";
            case RSP_CONFIGAPPLIED:        return "RSP_CONFIGAPPLIED";
            case RSP_SCANSTART:            return "RSP_SCANSTART";
            case RSP_SCANSTOP:             return "RSP_SCANSTOP";
            case RSP_TAGREPORT:            return "RSP_TAGREPORT";
            case RSP_DUMMY_TAGREPORT:      return "RSP_DUMMY_TAGREPORT";
            case RSP_TAGREPORT_TIMER:      return "RSP_TAGREPORT_TIMER";
            case RSP_LICENSEINVALID:       return "RSP_LICENSEINVALID";
            case RSP_CHECKLICENSE:         return "RSP_CHECKLICENSE";
            case RSP_ENABLEFORLICENSE:     return "RSP_ENABLEFORLICENSE";
            case REQ_ENABLE_RETRY:         return "REQ_ENABLE_RETRY";
            case REQ_ENABLEFORLICENSE_RETRY: return "REQ_ENABLEFORLICENSE_RETRY";
            case REQ_FETCHCAP_RETRY:       return "REQ_FETCHCAP_RETRY";
            case REQ_ACTIVATE_RETRY:       return "REQ_ACTIVATE_RETRY";
            case REQ_CHECKLICENSE_RETRY:   return "REQ_CHECKLICENSE_RETRY";
            case REQ_SETALLCONFIG_RETRY:   return "REQ_SETALLCONFIG_RETRY";
            case REQ_STARTSCAN_RETRY:      return "REQ_STARTSCAN_RETRY";
            case REQ_STOPSCAN_RETRY:       return "REQ_STOPSCAN_RETRY";
            case REQ_DEACTIVATE_RETRY:     return "REQ_DEACTIVATE_RETRY";
            default:                       return "UNKNOWN = " + msg_what;
        }
    }

    /**
     * STATE_NOT_STARTED is answered before the lookup because getState has no state of this
     * machine for that code.
     */
    private String stateToString(int mState) {
        if(mState == STATE_NOT_STARTED) return "NOT_STARTED";
        return getState(mState).getName();
    }

    /**
     * Maps a state code to its state object; any other code, STATE_NOT_STARTED included, yields a
     * new plain State that is not one of the three added states.
     */
    private State getState(int mState){
        State retState = new State();
        switch (mState) {
            case STATE_INIT:
                retState = mInitState;
                break;
            case STATE_CMD_PENDING:
                retState = mCmdPendingState;
                break;
            case STATE_ENABLED:
                retState = mEnabledState;
                break;
            default:
                break;
        }
        return retState;
    }

    /**
     * Records the state being left in prevState before asking for the change; mCurrState is used
     * only in the log. Example: Enabled sending setAllConfig calls this with Enabled and
     * CmdPending, leaving prevState at STATE_ENABLED so that a failed RSP_CONFIGAPPLIED can go
     * back there.
     */
    private void QRSTransitionTo(State mCurrState, State mDestState){
        Log.d(TAG_FILE, ":QRSTransitionTo " + mCurrState.getName() + " --> " + mDestState.getName());
        prevState = currState;
        this.transitionTo(mDestState);
    }

    /**
     * Returns to the state left by the last QRSTransitionTo. Because that call overwrites
     * prevState with the current code, two returns in a row alternate between two states rather
     * than walking further back.
     */
    private void QRSTransitionToPrevState(State mCurrState){
        Log.d(TAG_FILE, "QRSTransitionToPrevState: " + mCurrState.getName() + " --> " + stateToString(prevState));
        this.QRSTransitionTo(mCurrState, getState(prevState));
    }

    /**
     * Each handled event becomes a message to the singleton, so the state that processes the
     * message, not the callback, decides what comes next; the status goes into arg1 with arg2
     * zero, which is the form the RSP_ handlers read.
     */
    private QRSCallback mReaderCallback = new QRSCallback() {
        private static final String TAG = "QRSCallback";
        @Override
        public void onRegisterQRSService(QRSStatus mStatus) {
            Log.d(TAG_FILE, "QRSCallback:onRegisterQRSService status = " + mStatus.getStatus());
            Message msg = obtainMessage(RSP_ENABLE, mStatus.getStatus(),0);
            mSMInstance.sendMessage(msg);
        }

        @Override
        public void onActivate(QRSStatus mStatus) {
            Log.d(TAG_FILE, "QRSCallback:onActivate status = " + mStatus.getStatus());
            Message msg = obtainMessage (RSP_ACTIVATE, mStatus.getStatus(),0);
            mSMInstance.sendMessage(msg);
        }

        @Override
        public void onDeactivate(QRSStatus mStatus) {
            Log.d(TAG_FILE, "QRSCallback:onDeactivate status = " + mStatus.getStatus());
            Message msg = obtainMessage (RSP_DEACTIVATE, mStatus.getStatus(),0);
            mSMInstance.sendMessage(msg);
        }

        @Override
        public void onTagReport(List<QRSReportList> qRSReports) {
            Log.d(TAG_FILE, "QRSCallback:onTagReport qRSReports.size() = " + Integer.toString(qRSReports.size()));
            Message msg = obtainMessage (RSP_TAGREPORT,qRSReports);
            mSMInstance.sendMessage(msg);
        }

        @Override
        public void onFetchReaderCap(QRSReaderCapabilities qRSReaderCapabilities) {
            // The capabilities are stored in Config before RSP_FETCHCAP is posted, and the message
            // itself carries no status argument.
            Config.getConfigInstance().setReaderCap(qRSReaderCapabilities);
            Message msg = obtainMessage(RSP_FETCHCAP);
            mSMInstance.sendMessage(msg);
        }

        @Override
        public void onConfigApplied(QRSStatus mStatus) {
            Log.d(TAG_FILE, "QRSCallback:onConfigApplied status = " + mStatus.getStatus());
            Message msg = obtainMessage(RSP_CONFIGAPPLIED, mStatus.getStatus(),0);
            mSMInstance.sendMessage(msg);
        }

        // This event is only logged and no message is posted, so the machine takes no step on it;
        // the same holds for the other callbacks below that only log.
        @Override
        public void onFetchConfig(QRSStatus mStatus, QRSSetReaderConfig qRSetReaderConfig, List<QRSPreFilterParam> qRSPreFilterSpec, QRSSingulationControl qRSSingulationControl, QRSStartStopTriggers qRSBoundarySpec, QRSReportParams qRSReportFieldSpec) {
            Log.d(TAG_FILE, "QRSCallback:onFetchConfig status = " + mStatus.getStatus());
        }

        @Override
        public void onBufferFullWarning(int tagStored, int maxTagStored) {
            Log.d(TAG_FILE, "QRSCallback:onBufferFullWarning  tagStored = " + tagStored + "MaxTag = " + maxTagStored);
        }

        @Override
        public void onBufferFull() {
        }

        @Override
        public void onReaderPause(QRSStatus mStatus) {
            Log.d(TAG_FILE, "QRSCallback:onReaderPause status = " + mStatus.getStatus());
        }

        @Override
        public void onReaderResume() {
            Log.d(TAG_FILE, "QRSCallback:onReaderResume");
        }

        @Override
        public void onScanStarted(QRSStatus mStatus) {
            Log.d(TAG_FILE, "QRSCallback:onScanStarted status = " + mStatus.getStatus());
            Message msg = obtainMessage (RSP_SCANSTART, mStatus.getStatus(),0);
            mSMInstance.sendMessage(msg);
        }

        @Override
        public void onScanCompleted(QRSStatus mStatus) {
            Log.d(TAG_FILE, "QRSCallback:onScanCompleted status = " + mStatus.getStatus());
            Message msg = obtainMessage (RSP_SCANSTOP, mStatus.getStatus(),0);
            mSMInstance.sendMessage(msg);
        }

        @Override
        public void onAccessOperationStarted(QRSStatus mStatus) {
            Log.d(TAG_FILE, "QRSCallback:onAccessOperationStarted status = " + mStatus.getStatus());
        }

        @Override
        public void onAccessOperationCompleted(QRSStatus mStatus) {
            Log.d(TAG_FILE, "QRSCallback:onAccessOperationCompleted status = " + mStatus.getStatus());
        }

        @Override
        public void onSearchStarted(QRSStatus mStatus) {
            Log.d(TAG_FILE, "QRSCallback:onSearchStarted status = " + mStatus.getStatus());
        }

        @Override
        public void onSearchStopped(QRSStatus mStatus) {
            Log.d(TAG_FILE, "QRSCallback:onSearchStopped status = " + mStatus.getStatus());
        }


        @Override
        public void onFetchTagRSSIStarted(QRSStatus mStatus) {
            Log.d(TAG_FILE, "QRSCallback:onFetchTagRSSIStarted status = " + mStatus.getStatus());
        }

        @Override
        public void onFetchTagRSSIStopped(QRSStatus mStatus) {
            Log.d(TAG_FILE, "QRSCallback:onFetchTagRSSIStopped status = " + mStatus.getStatus());
        }

        @Override
        public void onTagStorageSettings(int maxTagStored) {
            Log.d(TAG_FILE, "QRSCallback:onTagStorageSettings MaxTag = " + maxTagStored);
        }

        @Override
        public void onTagDataResolved(QRSProductData productData) {
            Log.d(TAG_FILE, "QRSCallback:onTagDataResolved productData: "+ productData);
        }

        @Override
        public void onPresetsOverridden(QRSStatus mStatus) {
            Log.d(TAG_FILE, "QRSCallback:onTagDataResolved mStatus: "+ mStatus);
        }

        @Override
        public void onPresetsReceived(QRSPresets qRSPresets) {
            Log.d(TAG_FILE, "QRSCallback:onPresetsReceived qRSPresets: "+ qRSPresets);
        }
    };

    /**
     * Handles the license side of start-up: registration status becomes RSP_ENABLEFORLICENSE, and
     * an invalid license becomes RSP_LICENSEINVALID with no status argument, while installed and
     * revoked events are only logged.
     */
    private QRSLicenseCallback mReaderLicenseCallback = new QRSLicenseCallback() {
        private static final String TAG = "QRSCallback";

        @Override
        public void onLicenseRegisterQRSService(QRSStatus mStatus) {
            Log.d(TAG_FILE, "QRSCallback:onLicenseRegisterQRSService status = " + mStatus.getStatus());
            Message msg = obtainMessage(RSP_ENABLEFORLICENSE, mStatus.getStatus(),0);
            mSMInstance.sendMessage(msg);
        }

        @Override
        public void onLicenseInValid() {
            Log.d(TAG_FILE, "QRSCallback:onLicenseInvalid");
            Message msg = obtainMessage(RSP_LICENSEINVALID);
            mSMInstance.sendMessage(msg);
        }

        @Override
        public void onLicenseInstalled(QRSStatus mStatus) {
            Log.d(TAG_FILE, "QRSCallback:onLicenseInstalled: status: "+mStatus.getStatus());
        }

        @Override
        public void onLicenseRevoked(QRSStatus mStatus) {
            Log.d(TAG_FILE, "QRSCallback:onLicenseRevoked: status: "+mStatus.getStatus());
        }
    };
    /**
     * Start state, and the state returned to after deactivation, a failed registration or an
     * invalid license; it registers the reader service and then the license service, moving to
     * CmdPending after each registration call that is accepted.
     */
    public class Init extends State {

        public final String TAG = getClass().getSimpleName();

        public Init(String name) { super(name);}

        /**
         * Clearing configApplied here makes isConfigApplied reflect only configs applied after the
         * latest return to Init.
         */
        @Override
        public void enter() {

            Log.d(TAG_FILE, TAG + ": enter");
            currState = QRSAutoTestSM.STATE_INIT;
            configApplied=false;
        }

        @Override
        public void exit() {

            Log.d(TAG_FILE, TAG + ": exit");
            // The enable retry is removed when Init is left after a successful registration.
            if (mSMInstance.hasMessage(QRSAutoTestSM.REQ_ENABLE_RETRY)) {
                mSMInstance.removeMessage(QRSAutoTestSM.REQ_ENABLE_RETRY);
            }
        }

        /**
         * Returns true for every message, including the ones it ignores.
         */
        @Override
        public boolean processMessage(Message msg) {

            boolean ret = true;
            Log.d(TAG_FILE, TAG + ": processMessage: msg.what = " + msgToString(msg.what) + " arg1: " + msg.arg1);
            switch (msg.what) {
                case REQ_ENABLE:
                case REQ_ENABLE_RETRY:
                        // arg2 carries the retry count; give up after 11 retries
                        if (!mReader.registerQRSService(mReaderCallback)){
                            // With arg2 above 10 no retry is queued, and the machine stays in Init
                            // with nothing pending.
                            if(msg.arg2 > 10) return ret;
                            // arg1 is zeroed and the count goes in arg2, e.g. a failure at arg2 3
                            // queues a retry with arg2 4 one second later.
                            mSMInstance.sendMessageDelayed(obtainMessage(REQ_ENABLE_RETRY,0,msg.arg2+1),1000);
                            break;
                        }
                        // A true return only means the call was accepted; the outcome arrives
                        // later as RSP_ENABLE, which only CmdPending acts on, so this transition
                        // is needed to receive it.
                        mSMInstance.QRSTransitionTo(mInitState, mCmdPendingState);
                        break;
                case REQ_ENABLEFORLICENSE:
                case REQ_ENABLEFORLICENSE_RETRY:
                    // Reached from CmdPending's RSP_ENABLE after a successful service
                    // registration, and retried on the same terms as REQ_ENABLE.
                    if (!mReader.registerQRSServiceForLicense(mReaderLicenseCallback)){
                        if(msg.arg2 > 10) return ret;
                        mSMInstance.sendMessageDelayed(obtainMessage(REQ_ENABLEFORLICENSE_RETRY,0,msg.arg2+1),1000);
                        break;
                    }
                    mSMInstance.QRSTransitionTo(mInitState, mCmdPendingState);
                    break;
                // An activate request that reaches Init is deferred instead of dropped, since Init
                // never activates the reader.
                case REQ_ACTIVATE:
                    deferMessage(msg);
                    break;
                default:
                    break;
            }
            return ret;
        }
    }
    /**
     * Makes the reader calls that follow registration: license check, capability fetch, activate,
     * config, scan start, scan stop and deactivate. It also handles tag reports and the scan
     * timer, and a call the reader accepts moves the machine to CmdPending.
     */
    public class Enabled extends State {

        public final String TAG = getClass().getSimpleName();

        public Enabled(String name) { super(name);}

        @Override
        public void enter() {

            Log.d(TAG_FILE, TAG + ": enter");
            currState = QRSAutoTestSM.STATE_ENABLED;
        }

        @Override
        public void exit() {

            // A retry that was scheduled here but is still queued when Enabled is left is removed,
            // so it is not delivered to CmdPending or Init, where these codes fall to the default
            // case.
            Log.d(TAG_FILE, TAG + ": exit");
            if (mSMInstance.hasMessage(QRSAutoTestSM.REQ_FETCHCAP_RETRY)) {
                mSMInstance.removeMessage(QRSAutoTestSM.REQ_FETCHCAP_RETRY);
            }
            if (mSMInstance.hasMessage(QRSAutoTestSM.REQ_ACTIVATE_RETRY)) {
                mSMInstance.removeMessage(QRSAutoTestSM.REQ_ACTIVATE_RETRY);
            }
            if (mSMInstance.hasMessage(QRSAutoTestSM.REQ_SETALLCONFIG_RETRY)) {
                mSMInstance.removeMessage(QRSAutoTestSM.REQ_SETALLCONFIG_RETRY);
            }
            if (mSMInstance.hasMessage(QRSAutoTestSM.REQ_STARTSCAN_RETRY)) {
                mSMInstance.removeMessage(QRSAutoTestSM.REQ_STARTSCAN_RETRY);
            }
            if (mSMInstance.hasMessage(QRSAutoTestSM.REQ_DEACTIVATE_RETRY)) {
                mSMInstance.removeMessage(QRSAutoTestSM.REQ_DEACTIVATE_RETRY);
            }

        }

        /**
         * Returns true for every message; each case that calls the reader checks the returned
         * status and either schedules a retry or moves to CmdPending to await the callback.
         */
        @Override
        public boolean processMessage(Message msg) {

            boolean ret  = true;
            QRSStatus retStatus = null;
            Log.d(TAG_FILE, TAG + " :processMessage :msg.what =" + msgToString(msg.what) + " arg1 :" + msg.arg1);
            // A fresh TestConfig is built on every message, and REQ_SETALLCONFIG takes only its
            // advanced singulation control.
            TestConfig mTestConfig = new TestConfig();
            QRSAntennaID antennaID = new QRSAntennaID(0);
            QRSAntennaID scanAntennaID;
            // A stop-scan message for antenna 0 is built on every call, but only the tag report
            // and timer cases send it.
            Message msgStopScan = obtainMessage(REQ_STOPSCAN,0,0, antennaID );
            switch (msg.what) {
                case REQ_FETCHCAP:
                case REQ_FETCHCAP_RETRY:
                    retStatus = mReader.fetchReaderCap();
                    Log.d(TAG_FILE, TAG + ": processMessage: " + msgToString(msg.what) + ": retStatus: "+retStatus.getStatus());
                    if(retStatus.getStatus() != SUCCESS) {
                        if (msg.arg2 > 10) return ret;
                        mSMInstance.sendMessageDelayed(obtainMessage(REQ_FETCHCAP_RETRY, 0, msg.arg2 + 1), 1000);
                        break;
                    }
                    mSMInstance.QRSTransitionTo(mEnabledState, mCmdPendingState);
                    break;
                case REQ_ACTIVATE:
                case REQ_ACTIVATE_RETRY:
                    // arg1 picks the activate arguments: MODE_QRS_WWAN gives activate(0, false),
                    // MODE_QRS_ONLY gives activate(1, false) and MODE_QRS_WWAN_QRS_UNINTERRUPTED
                    // gives activate(0, true).
                    switch (msg.arg1){
                        case MODE_QRS_WWAN:
                            retStatus = mReader.activate(0,false);
                            Log.d(TAG_FILE, TAG + ": processMessage: " + msgToString(msg.what) +" qrsMode: "+msg.arg1 + " retStatus: "+retStatus.getStatus());
                            break;
                        case MODE_QRS_ONLY:
                            retStatus = mReader.activate(1,false);
                            Log.d(TAG_FILE, TAG + ": processMessage: " + msgToString(msg.what) +" qrsMode: "+msg.arg1 + " retStatus: "+retStatus.getStatus());
                            break;
                        case MODE_QRS_WWAN_QRS_UNINTERRUPTED:
                            retStatus = mReader.activate(0,true);
                            Log.d(TAG_FILE, TAG + ": processMessage: " + msgToString(msg.what) +" qrsMode: "+msg.arg1 + " retStatus: "+retStatus.getStatus());
                            break;
                    }
                    if(retStatus.getStatus() != SUCCESS) {
                        if (msg.arg2 > 10) return ret;
                        // The retry keeps arg1, so every attempt uses the same mode.
                        mSMInstance.sendMessageDelayed(obtainMessage(REQ_ACTIVATE_RETRY, msg.arg1, msg.arg2 + 1), 1000);
                        break;
                    }
                    mSMInstance.QRSTransitionTo(mEnabledState, mCmdPendingState);
                    break;
                case REQ_CHECKLICENSE:
                    retStatus = mReader.checkLicense();
                    // A zero status queues the capability fetch, which Enabled handles itself; any
                    // other status returns to Init and nothing more is queued.
                    if(retStatus.getStatus() == 0){
                        QRSAutoTestSM.this.sendEmptyMessage(REQ_FETCHCAP);
                    }
                    else {
                        mSMInstance.QRSTransitionTo(mEnabledState, mInitState);
                    }
                    break;
                case REQ_SETALLCONFIG :
                case REQ_SETALLCONFIG_RETRY:
                    Log.d(TAG_FILE,"readCount: "+ readCount);
                    // Runs once per test config. readCount moves in CmdPending's
                    // RSP_CONFIGAPPLIED, or below past an unreadable entry, so retries of this
                    // request resend the same index. Once readCount reaches the written count,
                    // e.g. 12 of 12, the run ends by deactivating.
                    if(readCount >= mTestingCombinations.getWriteCount()){
                        Log.d(TAG_FILE, TAG + ": processMessage: " + msgToString(msg.what) + " Read all the TestConfig, Sending REQ_DEACTIVATE");
                        QRSAutoTestSM.this.sendEmptyMessage(REQ_DEACTIVATE);
                        break;
                    }
                    try {
                        // Each entry is looked up by index, e.g. readCount 3 reads "testConfig3",
                        // and must hold the RFConfig, PreFilter, SingulationControl, TriggerParam
                        // and ReportParam objects; if any is missing, a JSONException skips the
                        // entry.
                        JSONObject testConfigJSONObject = testComboJSONObject.getJSONObject("testConfig"+ readCount);
                        JSONObject RFConfigJSONObject = testConfigJSONObject.getJSONObject("RFConfig");
                        QRSSetReaderConfig RFConfigJavaObject = ConfigCache.rfConfigJSONObjectToJavaObject(RFConfigJSONObject);

                        JSONObject PreFilterSpecJSONObject = testConfigJSONObject.getJSONObject("PreFilter");
                        List<QRSPreFilterParam> PreFilterSpecList  = ConfigCache.preFilterparamJSONObjectToListOfPreFilterparam(PreFilterSpecJSONObject);

                        JSONObject SingulationControlJSONObject = testConfigJSONObject.getJSONObject("SingulationControl");
                        QRSSingulationControl SingulationControlJavaObject = ConfigCache.singulationControlJSONObjectToJavaObject(SingulationControlJSONObject);

                        JSONObject TriggerParamJSONObject = testConfigJSONObject.getJSONObject("TriggerParam");
                        QRSStartStopTriggers TriggerParamJavaObject = ConfigCache.triggerParamJSONObjectToJavaObject(TriggerParamJSONObject);

                        JSONObject ReportParamJSONObject = testConfigJSONObject.getJSONObject("ReportParam");
                        QRSReportParams ReportParamJavaObject = ConfigCache.reportParamJSONObjectToJavaObject(ReportParamJSONObject);

                        Log.d(TAG_FILE, TAG + ": processMessage: REQ_SETALLCONFIG: " + "TestConfig"+ readCount + " {" +
                                "RfConfig=" + RFConfigJavaObject +
                                ", PreFilterSpec=" + PreFilterSpecList +
                                ", SingulationControl=" + SingulationControlJavaObject +
                                ", TriggerParam=" + TriggerParamJavaObject +
                                ", ReportParam=" + ReportParamJavaObject +
                                '}');
                        // The five config parts come from the JSON entry and the last argument
                        // comes from the fresh TestConfig; the reader's verdict arrives later as
                        // RSP_CONFIGAPPLIED.
                        retStatus = mReader.setAllConfig(RFConfigJavaObject,PreFilterSpecList,SingulationControlJavaObject,
                                TriggerParamJavaObject,  ReportParamJavaObject, mTestConfig.getTagAdvancedSingulationControl());

                        Log.d(TAG_FILE,TAG + ": processMessage: " + msgToString(msg.what) + " TestConfig" + readCount + ": retStatus: "+retStatus.getStatus());
                        if(retStatus.getStatus() != SUCCESS) {
                            // After the retry limit nothing is queued, so the machine stays in
                            // Enabled and does not move on to the next config.
                            if (msg.arg2 > 10) break;
                            mSMInstance.sendMessageDelayed(obtainMessage(REQ_SETALLCONFIG_RETRY,0,msg.arg2+1),1000);
                            break;
                        }
                        mSMInstance.QRSTransitionTo(mEnabledState, mCmdPendingState);
                        break;
                    } catch (JSONException | ConfigCache.ValueInvalidException e) {
                        e.printStackTrace();
                        // Skipped like a config the reader rejects: on to the next index.
                        readCount++;
                        QRSAutoTestSM.this.sendEmptyMessage(REQ_SETALLCONFIG);
                    }
                    break;
                case REQ_STARTSCAN:
                case REQ_STARTSCAN_RETRY:
                    // obj carries the antenna chosen in CmdPending's RSP_CONFIGAPPLIED, and it is
                    // passed on to the retry so each attempt scans the same antenna.
                    scanAntennaID = (QRSAntennaID) msg.obj;
                    retStatus = mReader.startScan(scanAntennaID);
                    // logReadCount is logged instead of readCount because RSP_CONFIGAPPLIED has
                    // already moved readCount to the next index; e.g. while scanning TestConfig4,
                    // readCount is 5.
                    Log.d(TAG_FILE,TAG + ": processMessage: " + msgToString(msg.what) + " TestConfig" + logReadCount + ": retStatus: "+retStatus.getStatus());
                    if(retStatus.getStatus() != SUCCESS) {
                        if (msg.arg2 > 10) break;
                        mSMInstance.sendMessageDelayed(obtainMessage(REQ_STARTSCAN_RETRY,0,msg.arg2 + 1, scanAntennaID),1000);
                        break;
                    }
                    mSMInstance.QRSTransitionTo(mEnabledState, mCmdPendingState);
                    break;
                case REQ_STOPSCAN:
                case REQ_STOPSCAN_RETRY:
                    scanAntennaID = (QRSAntennaID) msg.obj;
                    // stopScan takes no antenna; the obj is carried only so a retry message has
                    // the same form as the first request.
                    retStatus = mReader.stopScan();
                    Log.d(TAG_FILE,TAG + ": processMessage: " + msgToString(msg.what) + " TestConfig" + logReadCount + ": retStatus: "+retStatus.getStatus());
                    if(retStatus.getStatus() != SUCCESS) {
                        if (msg.arg2 > 10) break;
                        mSMInstance.sendMessageDelayed(obtainMessage(REQ_STOPSCAN_RETRY,0,msg.arg2+1, scanAntennaID),1000);
                        break;
                    }
                    mSMInstance.QRSTransitionTo(mEnabledState, mCmdPendingState);
                    break;
                case REQ_DEACTIVATE:
                case REQ_DEACTIVATE_RETRY:
                    // With no successful activation on record, the request is dropped and the
                    // machine stays in Enabled.
                    if(!activated){
                        break;
                    }
                    retStatus = mReader.deactivate();
                    Log.d(TAG_FILE, TAG + ": processMessage: " + msgToString(msg.what) + ": retStatus: "+retStatus.getStatus());
                    if(retStatus.getStatus() != SUCCESS) {
                        if (msg.arg2 > 10) break;
                        mSMInstance.sendMessageDelayed(obtainMessage(REQ_DEACTIVATE_RETRY,0,msg.arg2+1),1000);
                        break;
                    }
                    mSMInstance.QRSTransitionTo(mEnabledState, mCmdPendingState);
                    break;
                // Handled as in CmdPending: success clears activated and ends in Init, while
                // failure returns to prevState.
                case RSP_DEACTIVATE:
                    if (msg.arg1 == SUCCESS) {
                        Log.d(TAG_FILE, TAG + ": processMessage: RSP_DEACTIVATE: Deactivate Successfull");
                        activated = false;
                        QRSTransitionTo(mEnabledState, mInitState);
                    } else {
                        Log.d(TAG_FILE, TAG + ": processMessage: RSP_DEACTIVATE: Deactivate Failed");
                        mSMInstance.QRSTransitionToPrevState(mEnabledState);
                    }
                    break;
                case RSP_TAGREPORT:
                    // The reports go to TagCache, the 30-second timer is cancelled and the stop is
                    // queued, so each config's scan lasts until the first report or the timer,
                    // whichever comes first.
                    List<QRSReportList> tagList= (List<QRSReportList>) msg.obj;
                    TagCache.getTagCacheInstance().updateTagCache(tagList);
                    Log.d(TAG_FILE,TAG + ": processMessage: " + msgToString(msg.what) + " TestConfig" + logReadCount + ": Received RSP_TAGREPORT, Removing RSP_TAGREPORT_TIMER");
                    if (mSMInstance.hasMessage(RSP_TAGREPORT_TIMER)) {
                        mSMInstance.removeMessage(RSP_TAGREPORT_TIMER);
                    }
                    QRSAutoTestSM.this.sendMessage(msgStopScan);
                    break;
                case RSP_DUMMY_TAGREPORT:
                    break;
                // Reached only if no report removed the timer within 30 seconds of the successful
                // RSP_SCANSTART.
                case RSP_TAGREPORT_TIMER:
                    Log.d(TAG_FILE,TAG + ": processMessage: " + msgToString(msg.what) + " TestConfig" + logReadCount + ": 30secs Timer Expired, Sending REQ_STOPSCAN");
                    QRSAutoTestSM.this.sendMessage(msgStopScan);
                    break;
                case RSP_LICENSEINVALID:
                    // A zero arg1 sends the machine back to Init; any other value is only logged.
                    if(msg.arg1 == 0) {
                        Log.d(TAG_FILE, TAG + ": processMessage: RSP_LICENSEINVALID: License Invalid Received");
                        QRSTransitionTo(mEnabledState, mInitState);
                    }else {
                        Log.d(TAG_FILE, TAG + ": processMessage: RSP_LICENSEINVALID: status: " + msg.arg1);
                    }
                    break;
                default:
                    break;
            }
            return ret;
        }

    }
    /**
     * Waits for the reader's answer to the call just made. Each RSP_ case moves back to Enabled or
     * Init and usually queues the next request, while any request that arrives here falls to the
     * default case and is dropped.
     */
    public class CmdPending extends State {

        public final String TAG = getClass().getSimpleName();
        /**
         * Antenna 0, sent with each start-scan request queued after a config is applied.
         */
        QRSAntennaID antennaID = new QRSAntennaID(0);

        public CmdPending(String name) { super(name);
        }

        @Override
        public void enter() {

            Log.d(TAG_FILE, TAG + ": enter");
            currState = QRSAutoTestSM.STATE_CMD_PENDING;
        }

        @Override
        public void exit() {

            Log.d(TAG_FILE, TAG + ": exit");
        }

        @Override
        public boolean processMessage(Message msg) {

            boolean ret  = true;
            Log.d(TAG_FILE, TAG + ": processMessage: msg.what = " + msgToString(msg.what) + " arg1: " + msg.arg1);
            switch (msg.what) {
                // Both outcomes return to Init, and only a successful registration queues the
                // license registration, so a failed registration leaves the machine in Init with
                // nothing queued.
                case RSP_ENABLE:
                    QRSTransitionTo(mCmdPendingState, mInitState);
                    if (msg.arg1 == SUCCESS) {
                        QRSAutoTestSM.this.sendEmptyMessage(REQ_ENABLEFORLICENSE);
                    }
                    break;
                case RSP_ENABLEFORLICENSE:
                    // A zero status moves to Enabled and queues the license check; any other
                    // status returns to Init with nothing queued.
                    if (msg.arg1 == 0) {
                        // Enabled is the only state that handles REQ_CHECKLICENSE, so this
                        // transition is what lets the queued check run.
                        mSMInstance.QRSTransitionTo(mCmdPendingState, mEnabledState);
                        QRSAutoTestSM.this.sendEmptyMessage(REQ_CHECKLICENSE);
                    } else {
                        mSMInstance.QRSTransitionTo(mCmdPendingState, mInitState);
                    }
                    break;
                // The combinations are generated and written only when arg1 equals SUCCESS, but
                // the move to Enabled and the activate request happen either way.
                case RSP_FETCHCAP:
                    if (msg.arg1 == SUCCESS) {
                        Log.d(TAG_FILE, TAG + ": processMessage: RSP_FETCHCAP: FetchCap Successfull");
                        readerCapFetched = true;
                        mTestingCombinations = new TestingCombinations();
                        Log.d(TAG_FILE,TAG + ": processMessage: RSP_FETCHCAP: TestingCombo Generated");
                        // Needs setContext to have been called; the file written here is the one
                        // readFromTestConfig parses after activation.
                        mTestingCombinations.writeToJSONFile(context);
                        Log.d(TAG_FILE,TAG + ": processMessage: RSP_FETCHCAP: TestingCombo Written to TestCombo.json");
                    }
                    mSMInstance.QRSTransitionTo(mCmdPendingState, mEnabledState);
                    Log.d(TAG_FILE, TAG + ": processMessage: RSP_FETCHCAP: Sending REQ_ACTIVATE with qrsMode: "+ qrsMode);
                    // qrsMode is read here and rides in arg1, where Enabled's REQ_ACTIVATE switch
                    // reads it, so setQrsMode must be called before this point to take effect.
                    Message msgActivate = obtainMessage(REQ_ACTIVATE,qrsMode,0);
                    QRSAutoTestSM.this.sendMessage(msgActivate);
                    break;
                case RSP_ACTIVATE:
                    if (msg.arg1 == SUCCESS) {
                        Log.d(TAG_FILE, TAG + ": processMessage: RSP_ACTIVATE: Activate Successfull");
                        activated = true;
                        // Enabled is the only state that handles REQ_SETALLCONFIG and
                        // REQ_DEACTIVATE, so the requests queued below depend on this move.
                        mSMInstance.QRSTransitionTo(mCmdPendingState, mEnabledState);
                        // Must run after TestCombo.json is written in RSP_FETCHCAP and before
                        // REQ_SETALLCONFIG, which reads testComboJSONObject. Without the file there
                        // is nothing to test, and the run ends by deactivating.
                        if (!readFromTestConfig()) {
                            QRSAutoTestSM.this.sendEmptyMessage(REQ_DEACTIVATE);
                            break;
                        }
                        Log.d(TAG_FILE, TAG + ": processMessage: RSP_ACTIVATE: Read From TestCombo.json Successfully");
                        QRSAutoTestSM.this.sendEmptyMessage(REQ_SETALLCONFIG);
                    } else {
                        Log.d(TAG_FILE, TAG + ": processMessage: RSP_ACTIVATE: Activate Failed");
                        // Failure returns to the state that sent the activate request, normally
                        // Enabled, and queues neither a retry nor a next request.
                        mSMInstance.QRSTransitionToPrevState(mCmdPendingState);
                    }
                    break;
                case RSP_DEACTIVATE:
                    if (msg.arg1 == SUCCESS) {
                        Log.d(TAG_FILE, TAG + ": processMessage: RSP_DEACTIVATE: Deactivate Successfull");
                        activated = false;
                        QRSTransitionTo(mCmdPendingState, mInitState);
                    } else {
                        Log.d(TAG_FILE, TAG + ": processMessage: RSP_DEACTIVATE: Deactivate Failed");
                        mSMInstance.QRSTransitionToPrevState(mCmdPendingState);
                    }
                    break;
                case RSP_CONFIGAPPLIED:
                    // logReadCount keeps the index just applied for the scan's log lines, before
                    // readCount advances at the end of this case.
                    logReadCount = readCount;
                    if (msg.arg1 == SUCCESS) {
                        Log.d(TAG_FILE, TAG + ": processMessage: RSP_CONFIGAPPLIED: " + "TestConfig" + logReadCount + ": ConfigApplied Successfully");
                        configApplied=true;
                        mSMInstance.QRSTransitionTo(mCmdPendingState, mEnabledState);
                        Log.d(TAG_FILE,TAG + ": processMessage: RSP_CONFIGAPPLIED: TestConfig" + logReadCount +": Sending REQ_STARTSCAN with antennaID: "+antennaID.getAntenna_id());
                        Message msgStartScan = obtainMessage(REQ_STARTSCAN,0,0,antennaID);
                        QRSAutoTestSM.this.sendMessage(msgStartScan);
                    } else {
                        Log.d(TAG_FILE, TAG + ": processMessage: RSP_CONFIGAPPLIED: TestConfig" + logReadCount + ": ConfigApplied Failed");
                        mSMInstance.QRSTransitionToPrevState(mCmdPendingState);
                        Log.d(TAG_FILE, TAG + ": processMessage: RSP_CONFIGAPPLIED: TestConfig" + logReadCount + ": Sending REQ_SETALLCONFIG for Next TestConfig");
                        // Queued before the increment below but handled only after this handler
                        // returns, by which time readCount names the next config; e.g. if
                        // testConfig2 is rejected, testConfig3 is tried next.
                        QRSAutoTestSM.this.sendEmptyMessage(REQ_SETALLCONFIG);
                    }
                    // Runs on success and on failure, so each RSP_CONFIGAPPLIED advances the index
                    // by exactly one.
                    readCount++;
                    break;
                case RSP_SCANSTART:
                    if (msg.arg1 == SUCCESS) {
                        Log.d(TAG_FILE,TAG + ": processMessage: RSP_SCANSTART: TestConfig" + logReadCount + ": StartScan Successfull");
                        mSMInstance.QRSTransitionTo(mCmdPendingState, mEnabledState);
                        Log.d(TAG_FILE,TAG + ": processMessage: RSP_SCANSTART: TestConfig" + logReadCount + ": Sending RSP_TAGREPORT_TIMER to wait for 30 seconds for RSP_TAGREPORT to come");
                        // The delay is 30000 ms, and RSP_TAGREPORT in Enabled removes this message
                        // if a report comes first.
                        QRSAutoTestSM.this.sendEmptyMessageDelayed(RSP_TAGREPORT_TIMER, 30000);
                    } else {
                        Log.d(TAG_FILE,TAG + ": processMessage: RSP_SCANSTART: TestConfig" + logReadCount +  ": StartScan Failed");
                        mSMInstance.QRSTransitionToPrevState(mCmdPendingState);
                        Log.d(TAG_FILE,TAG + ": processMessage: RSP_SCANSTART: TestConfig" + logReadCount +  ": Sending REQ_SETALLCONFIG for Next TestConfig");
                        // readCount already moved past this config in RSP_CONFIGAPPLIED, so the
                        // next config is tried without scanning this one.
                        QRSAutoTestSM.this.sendEmptyMessage(REQ_SETALLCONFIG);
                    }
                    break;
                case RSP_SCANSTOP:
                    if (msg.arg1 == SUCCESS) {
                        Log.d(TAG_FILE,TAG + ": processMessage: RSP_SCANSTOP: TestConfig" + logReadCount + ": StopScan Successfull");
                        mSMInstance.QRSTransitionTo(mCmdPendingState, mEnabledState);
                        Log.d(TAG_FILE,TAG + ": processMessage: RSP_SCANSTOP: TestConfig" + logReadCount + ": Sending REQ_SETALLCONFIG for Next TestConfig");
                        // Completes one config; REQ_SETALLCONFIG either applies the next index or,
                        // once all entries have been read, deactivates.
                        QRSAutoTestSM.this.sendEmptyMessage(REQ_SETALLCONFIG);
                    } else {
                        Log.d(TAG_FILE,TAG + ": processMessage: RSP_SCANSTOP: TestConfig" + logReadCount + ": StopScan Failed");
                        // A failed stop returns to the previous state and queues nothing further.
                        mSMInstance.QRSTransitionToPrevState(mCmdPendingState);
                    }
                    break;
                case RSP_LICENSEINVALID:
                    // A zero arg1 sends the machine back to Init; any other value is only logged.
                    if(msg.arg1 == 0) {
                        Log.d(TAG_FILE, TAG + ": processMessage: RSP_LICENSEINVALID: License Invalid Received");
                        QRSTransitionTo(mCmdPendingState, mInitState);
                    }else {
                        Log.d(TAG_FILE, TAG + ": processMessage: RSP_LICENSEINVALID: status: " + msg.arg1);
                    }
                    break;
                default:
                    break;
            }
            return ret;
        }

    }
    // Global Variables
    public static final int MODE_QRS_WWAN   = 0;
    /**
     * Modes passed in REQ_ACTIVATE's arg1; Enabled's REQ_ACTIVATE case maps each one to the
     * arguments for activate.
     */
    public static final int MODE_QRS_ONLY = 1;
    public static final int MODE_QRS_WWAN_QRS_UNINTERRUPTED = 2;
    /**
     * Defaults to MODE_QRS_ONLY when setQrsMode is not called before RSP_FETCHCAP.
     */
    private int qrsMode = MODE_QRS_ONLY;
    /**
     * Index of the next testConfigN entry to apply. It only increases, in RSP_CONFIGAPPLIED and
     * when an entry cannot be read, and nothing in this class resets it.
     */
    private int readCount = 0;
    /**
     * Built in RSP_FETCHCAP; its write count is the number of entries REQ_SETALLCONFIG will try
     * before deactivating.
     */
    private TestingCombinations mTestingCombinations;
    private int logReadCount = 0;
    /**
     * Set by a successful RSP_ACTIVATE and cleared by a successful RSP_DEACTIVATE; REQ_DEACTIVATE
     * does nothing while it is false.
     */
    private boolean activated;
    /**
     * Parsed contents of TestCombo.json, filled by readFromTestConfig after activation and read by
     * REQ_SETALLCONFIG.
     */
    private JSONObject testComboJSONObject;
    /**
     * Must be called before capabilities are fetched, because both writing and reading the test
     * file use this context.
     */
    public void setContext(Context context) {
        this.context = context;
    }
    /**
     * Takes effect only if called before RSP_FETCHCAP builds the activate request.
     */
    public void setQrsMode(int qrsMode) {
        this.qrsMode = qrsMode;
    }

    /**
     * Reads the whole of TestCombo.json line by line, keeping line breaks, and parses it into
     * testComboJSONObject. It returns true only when both the read and the parse succeed, and
     * RSP_ACTIVATE deactivates when it returns false.
     */
    private boolean readFromTestConfig() {
        try
        {
            // The file is looked up in the parent of the app's cache directory.
            File testComboFile = new File(context.getCacheDir().getParent(), TESTCOMBO_FILENAME);
            FileReader fileReader = new FileReader(testComboFile);
            BufferedReader bufferedReader = new BufferedReader(fileReader);
            StringBuilder stringBuilder = new StringBuilder();
            String line = bufferedReader.readLine();
            while (line != null)
            {
                stringBuilder.append(line).append("\n");
                line = bufferedReader.readLine();
            }
            bufferedReader.close();
            String testComboResponse = stringBuilder.toString();
            // On a read or parse failure testComboJSONObject keeps its earlier value, which is
            // null on the first run, and false is returned.
            testComboJSONObject = new JSONObject(testComboResponse);
            return true;
        }
        catch(IOException | JSONException e)
        {
            e.printStackTrace();
            return false;
        }
    }

    private int mcc;

    public int getMcc() {
        return mcc;
    }

    public void setMcc(int mcc) {
        this.mcc = mcc;
    }
}
