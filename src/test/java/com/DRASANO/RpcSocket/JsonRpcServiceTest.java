/*
 * Each test clears the app's singletons, starts the service, retrying until it holds the server,
 * and connects one client socket. Requests go out from send() as numbered JSON-RPC lines, and
 * await() reads lines until one contains the expected text, skipping event lines the server pushes
 * on its own. State changes are checked by polling get_current_state, and activated() brings the
 * reader to STATE_ACTIVATED, which most tests need first. tearDown closes the socket before
 * destroying the service.
 */
package com.DRASANO.RpcSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ComponentName;

import com.DRASANO.Configs.Config;
import com.DRASANO.TestSupport;
import com.DRASANO.app_layout.MainActivity;
import com.DRASANO.statemachine.QRSAppStatemachine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * The JSON-RPC service started as Android starts a declared service, driven by a client on a real
 * socket to localhost:8080, one JSON object a line, as a user with nc would drive it.
 */
@RunWith(RobolectricTestRunner.class)
public class JsonRpcServiceTest {

    /**
     * Event texts the server pushes when the reader reports an outcome; they are matched as
     * substrings of a line, never as a whole line.
     */
    private static final String SCAN_STARTED = "Scan Started Successfully from event handler";
    private static final String SCAN_STOPPED = "Scan Stop Successfully from event handler";
    private static final String APPLIED = "CONFIG_APPLIED Successfully from event handler";
    /**
     * Params for inventory and search on antenna 0; send() wraps them in the params array.
     */
    private static final String START_ON_0 = "{\"operation\":\"start\",\"Antenna_ID\":\"0\"}";
    private static final String STOP_ON_0 = "{\"operation\":\"stop\",\"Antenna_ID\":\"0\"}";

    private ServiceController<JsonRpcService> service;
    private Socket socket;
    private BufferedReader in;
    private PrintWriter out;
    /**
     * Incremented before each send, so ids start at 1 and stay distinct within one test; replies
     * are not matched by id.
     */
    private int id;

    @Before
    public void setUp() throws Exception {
        // Drops singletons left by an earlier test so the service built next creates its own.
        TestSupport.resetSingletons();
        start();
        connect();
    }

    private void connect() throws Exception {
        socket = new Socket("127.0.0.1", 8080);
        // The 10 s read timeout turns a missing reply into the SocketTimeoutException that await()
        // reports, instead of a hung test.
        socket.setSoTimeout(10000);
        in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        // Autoflush makes each println leave at once; without it a request would stay buffered and
        // await() would time out.
        out = new PrintWriter(socket.getOutputStream(), true);
    }

    /** Starts the service as Android starts a declared one; waits while another run holds the port. */
    private void start() throws Exception {
        long end = System.currentTimeMillis() + 90000;
        while (true) {
            service = Robolectric.buildService(JsonRpcService.class).create().startCommand(0, 1);
            // A null server is taken as the port still being held, for example by an earlier run;
            // the service is then destroyed and built again each second for up to 90 s.
            if (field(service.get(), "server") != null) {
                break;
            }
            service.destroy();
            if (System.currentTimeMillis() > end) {
                fail("port 8080 stays taken");
            }
            Thread.sleep(1000);
        }
        // Runs the main looper until the service's handler field is set, so the first request does
        // not come before it exists.
        TestSupport.waitFor("event handler", 10000, () -> service.get().handler != null);
    }

    @After
    public void tearDown() throws Exception {
        // Null only if connect() failed during setUp.
        if (socket != null) {
            socket.close();
        }
        service.destroy();
    }

    @Test
    public void beforeTheLicenceActivationAnswersThatNoCapabilitiesCame() throws Exception {
        // A shell can start the service: it is exported.
        assertTrue(RuntimeEnvironment.getApplication().getPackageManager().getServiceInfo(
                new ComponentName(RuntimeEnvironment.getApplication(), JsonRpcService.class), 0).exported);
        // It runs in the foreground, so Android keeps it and its server while the app is in the background.
        assertNotNull(Shadows.shadowOf(service.get()).getLastForegroundNotification());
        // The machine reports REGISTERED even before activate_QRSSM is sent, and activation is
        // refused because no capabilities event has come.
        call("activate_statemachine", "{\"mode\":\"1\"}",
                "{\"status\":false,\"msg\":\"ReaderCap event not recevied and State : REGISTERED\"}");
        call("activate_QRSSM", null, "{\"status\":true,\"msg\":\"QRSSM Registed\"}");
        call("get_current_state", null, "{\"status\":true,\"msg\":\"STATE_REGISTERED\"}");
    }

    @Test
    public void aClientsResetLeavesTheServerAnsweringTheNextClient() throws Exception {
        call("activate_QRSSM", null, "{\"status\":true,\"msg\":\"QRSSM Registed\"}");
        // SO_LINGER with timeout 0 makes close() send a TCP reset instead of a normal close, so
        // the server sees the client drop abruptly; the next client must still get answers.
        socket.setSoLinger(true, 0);
        socket.close();
        connect();
        call("get_current_state", null, "{\"status\":true,\"msg\":\"STATE_REGISTERED\"}");
    }

    @Test
    public void aBadRequestEndsOnlyItsClient() throws Exception {
        // A line that is no JSON object, and a method that takes params sent without them.
        for (String bad : new String[]{"hello", "{\"id\":1,\"method\":\"inventory\"}"}) {
            // The socket is closed right after the bad line without reading a reply, so each round
            // checks only that a new client is served afterwards.
            out.println(bad);
            socket.close();
            connect();
            // Only the status is matched, so the check does not depend on which state name is
            // reported.
            call("get_current_state", null, "\"status\":true");
        }
    }

    @Test
    public void aServiceStartedAfterTheMainScreenLeavesConfigItsContext() throws Exception {
        // The setUp service is destroyed and the singletons cleared, so the activity, started
        // first this time, creates them.
        service.destroy();
        TestSupport.resetSingletons();
        Field context = RpcServiceImpl.class.getDeclaredField("context");
        context.setAccessible(true);
        // Clears the static context field so nothing left by setUp's service can make the check
        // pass.
        context.set(null, null);
        // The main screen is set up before the service starts, the reverse of setUp's order.
        Robolectric.buildActivity(MainActivity.class).setup();
        start();
        QRSAppStatemachine sm = QRSAppStatemachine.getSMInstance();
        TestSupport.waitFor("licence answer", 10000, () -> sm.getQRSLicenseState() == 3);
        TestSupport.passLicence(sm);
        // Passes only if the config the main screen sets after the licence is still in place with
        // the service started.
        TestSupport.waitFor("main screen setting the default config", 10000,
                () -> Config.getConfigInstance().getRfConfig().getMcc() == 310);
    }

    @Test
    public void behindTheLicenceActivateFetchCapabilitiesAndDeactivate() throws Exception {
        activated();
        // The capabilities reply must carry the reader's TX power table with its three entries.
        assertTrue(call("fetchreadercap", null, "\"status\":true").contains("tx_power_table=[1000, 2000, 3000]"));
        call("deactivate", null, "Deactivated Successfully from event handler");
        state("STATE_REGISTERED");
    }

    @Test
    public void inventoryCollectsTheFieldTagsUntilStopped() throws Exception {
        activated();
        call("inventory", START_ON_0, SCAN_STARTED);
        // poll() repeats the request until the count is exactly 4, as tags keep arriving while the
        // scan runs.
        poll("unique_tag_count", "4");
        assertTrue(call("inventorydata", null, "\"status\":true").contains("uii='E20047160000000000000123'"));
        call("inventory", STOP_ON_0, SCAN_STOPPED);
        state("STATE_ACTIVATED");
        // A second stop from STATE_ACTIVATED is refused, with the state named in the message.
        call("inventory", STOP_ON_0,
                "{\"status\":false,\"msg\":\"QRS is not in proper state to stop scan : STATE_ACTIVATED\"}");
        // After clear_list the count reads 0 at once, with no polling.
        call("clear_list", null, "Successfully Cleared List");
        call("unique_tag_count", null, "{\"status\":true,\"msg\":\"0\"}");
    }

    @Test
    public void searchAndRssiReportEachTagsRssi() throws Exception {
        activated();
        call("search", START_ON_0, SCAN_STARTED);
        poll("unique_tag_count", "4");
        // The search's format: each tag's RSSI, joined by " , ".
        String data = call("inventorydata", null, "\"status\":true");
        // The RSSI value is matched as text; "} , Tag{" can appear only when at least two tag
        // entries are joined.
        assertTrue(data.contains("peakRSSI=-4550") && data.contains("} , Tag{"));
        call("search", STOP_ON_0, SCAN_STOPPED);
        state("STATE_ACTIVATED");
        // fetch_rssi starts a scan of its own, so the state becomes STATE_SCAN_STARTED and an
        // inventory stop ends it.
        call("fetch_rssi", "{\"Antenna_ID\":\"0\"}", "FETCH RSSI STARTED Successfully from event handler");
        state("STATE_SCAN_STARTED");
        call("inventory", STOP_ON_0, SCAN_STOPPED);
        state("STATE_ACTIVATED");
    }

    @Test
    public void accessRunsTheSequenceOnTheFilteredTags() throws Exception {
        activated();
        // Adds the access command at filter_index 0; the reply confirms only that it was added.
        call("add_command_AccessSequence_config", "{\"QRSOpCode\":\"1\",\"QRSMemoryBank\":\"2\","
                + "\"setAccess_password\":\"00000000\",\"setWord_ptr\":\"0\",\"setWord_count\":\"2\","
                + "\"filter_index\":\"0\"}", "Access Sequence is Added");
        // Sent without awaiting: the filter's reply is skipped by the next await together with any
        // event lines.
        send("add_AccessParam_config", "{\"Antenna_ID\":\"0\",\"setIs_multi_tag\":\"true\",\"QRSMemoryBank\":\"1\","
                + "\"setMSBPtr\":\"32\",\"setTag_mask_bit_count\":\"16\",\"setTag_data\":\"[48, 52]\","
                + "\"setTag_mask\":\"[255, 255]\",\"AccessFilterCriterion\":\"1\",\"filter_index\":\"0\"}");
        call("access", "{\"operation\":\"start\"}", "Access started Successfully from event handler");
        // The access ends on its own, and its stop event comes as a separate line after the start
        // reply.
        await("Access stop Successfully from event handler");
        String data = call("inventorydata", null, "\"status\":true");
        // Splitting on the prefix gives one more piece than there are matches, so length - 1
        // counts them: exactly two reports carry E2801160.
        assertEquals(2, data.split("E2801160").length - 1);
        assertTrue(data.contains("uii='3034257BF7194E4000001A86'"));
        // A later inventory's data is in the scan's format again, not the access's.
        state("STATE_ACTIVATED");
        call("inventory", START_ON_0, SCAN_STARTED);
        poll("unique_tag_count", "4");
        assertTrue(call("inventorydata", null, "\"status\":true").contains("productName='Product Not Found'"));
        call("inventory", STOP_ON_0, SCAN_STOPPED);
        // Neither reset's reply is awaited; the state poll that follows reads past them.
        send("reset_accessfilters", null);
        send("reset_accesssequence", null);
        state("STATE_ACTIVATED");
        // With the filters and the sequence cleared, starting access gets the failure event and
        // the machine is back in STATE_ACTIVATED.
        call("access", "{\"operation\":\"start\"}", "ACCESS FAILED Received from event handler");
        state("STATE_ACTIVATED");
        call("access", "{\"operation\":\"stop\"}",
                "{\"status\":false,\"msg\":\"QRS is not in proper state to stop access : STATE_ACTIVATED\"}");
    }

    @Test
    public void configSettersReachTheReaderOnApply() throws Exception {
        activated();
        // Each setter is followed by apply(), which waits for the applied event and then for
        // STATE_ACTIVATED before the next setter is sent.
        call("set_RF_config", "{\"RegDomain\":\"0\",\"MCC\":\"0\",\"Antenna_ID\":\"0\",\"TxPower\":\"2000\","
                + "\"HopTable_Index\":\"0\",\"fixedFreqList\":\"[]\",\"PhyMode\":\"0\",\"Tari\":\"25000\","
                + "\"AdvanceSingulationControl\":\"false\"}", "RF CONFIG Successfully Sent to MW");
        apply("rf_config");
        send("set_singulationControl_config", "{\"Session\":\"1\",\"SingulationTarget\":\"0\",\"Sel\":\"0\","
                + "\"TagCount\":\"4\",\"TagCoverage\":\"0\"}");
        apply("singulation_config");
        send("set_ReportParam_config", "{\"ReportTrigger\":\"3\",\"NvTrigger\":\"1\",\"FirstScreen\":\"false\","
                + "\"LastScreen\":\"false\",\"PeakRssi\":\"true\",\"SeenCount\":\"true\",\"PC\":\"true\","
                + "\"CRC\":\"false\",\"XPC\":\"false\",\"ReportDup\":\"false\"}");
        apply("report_config");
        send("set_TriggerParam_config", "{\"StartTrigger\":\"0\",\"StopTrigger\":\"3\",\"Timeout\":\"1000\","
                + "\"TagFoundTrigger\":\"-1\",\"NumTags\":\"0\",\"NumAttempts\":\"0\",\"IdleTime\":\"0\"}");
        apply("trigger_config");
        // Prefilter 0 compares 16 bits of bank 1 from bit 32 with pattern 3034; the scans below
        // count 2 unique tags with it and 4 without it.
        call("set_prefilterparam_config", "{\"MaskPattern\":\"3034\",\"MaskBitCount\":\"16\",\"QRSMemoryBank\":\"1\","
                + "\"Ptr\":\"32\",\"Truncate\":\"0\",\"Simplified\":\"0\",\"Target\":\"4\",\"Action\":\"0\","
                + "\"filter_index\":\"0\"}", "Prefilter is Added");
        call("save_all_prefilter", "{\"Antenna_ID\":\"0\"}", APPLIED);
        state("STATE_ACTIVATED");
        call("inventory", START_ON_0, SCAN_STARTED);
        // The trigger config applied above lets the scan stop by itself, so the test waits for the
        // stop event instead of sending stop.
        await(SCAN_STOPPED);
        call("unique_tag_count", null, "{\"status\":true,\"msg\":\"2\"}");
        assertTrue(call("inventorydata", null, "\"status\":true").contains("peakRSSI=-5200"));
        state("STATE_ACTIVATED");
        // The cleared prefilters take effect only after prefilter_config is applied; the next scan
        // counts all four tags again.
        send("reset_prefilters", null);
        apply("prefilter_config");
        call("inventory", START_ON_0, SCAN_STARTED);
        await(SCAN_STOPPED);
        call("unique_tag_count", null, "{\"status\":true,\"msg\":\"4\"}");
        state("STATE_ACTIVATED");
        // The reply only acknowledges the request; the fetched config comes later as its own event
        // line, awaited next.
        call("get_config", null, "FetchConfig printed in Logcat Logs");
        await("FETCHCONFIG Successfully from event handler");
    }

    @Test
    public void tagStorageFetchPurgeAndPresets() throws Exception {
        activated();
        // A non-numeric storage value gets status false and this message.
        call("set_MaxTagStorage", "{\"maxtagstorage\":\"abc\"}",
                "{\"status\":false,\"msg\":\"Enter a valid storage value\"}");
        // With storage capped at 2, the later fetch from storage brings back 2 of the 4 scanned
        // tags.
        call("set_MaxTagStorage", "{\"maxtagstorage\":\"2\"}", "Max Number of Tags Count: 2");
        state("STATE_ACTIVATED");
        call("inventory", START_ON_0, SCAN_STARTED);
        poll("unique_tag_count", "4");
        call("inventory", STOP_ON_0, SCAN_STOPPED);
        state("STATE_ACTIVATED");
        call("clear_list", null, "Successfully Cleared List");
        // The param is the JSON string "5" inside the params array; its reply is not awaited, and
        // poll() reads past it.
        send("QRSFetchTags", "\"5\"");
        poll("unique_tag_count", "2");
        // After a purge and a clear, a fetch must bring nothing back.
        send("QRSPurgeTags", null);
        call("clear_list", null, "Successfully Cleared List");
        state("STATE_ACTIVATED");
        send("QRSFetchTags", "\"5\"");
        // Gives a fetch a second to deliver any tags, so a count of 0 read afterwards means none
        // came.
        TestSupport.runFor(1000);
        call("unique_tag_count", null, "{\"status\":true,\"msg\":\"0\"}");
        send("overpresets", "{\"disable_deactivation\":\"true\"}");
        state("STATE_ACTIVATED");
        // Reads the machine's private mReader and its chargingPreset flag by reflection; it must
        // be true after disable_deactivation.
        assertTrue((boolean) field(field(QRSAppStatemachine.getSMInstance(), "mReader"), "chargingPreset"));
    }

    /**
     * Registers through the socket, passes the licence as only a test may (by reflection), and
     * activates at once: activate_statemachine waits for the capabilities itself.
     */
    private void activated() throws Exception {
        call("activate_QRSSM", null, "{\"status\":true,\"msg\":\"QRSSM Registed\"}");
        QRSAppStatemachine sm = QRSAppStatemachine.getSMInstance();
        // passLicence runs only once the check has answered, so the answer cannot come later and
        // overwrite the forced state.
        TestSupport.waitFor("licence answer", 10000, () -> sm.getQRSLicenseState() == 3);
        TestSupport.passLicence(sm);
        call("activate_statemachine", "{\"mode\":\"1\"}", "Activated Successfully from event handler");
        state("STATE_ACTIVATED");
    }

    private void apply(String section) throws Exception {
        // For section rf_config the params are {"config":"rf_config","Antenna_ID":"0"}.
        call("applyconfig", "{\"config\":\"" + section + "\",\"Antenna_ID\":\"0\"}", APPLIED);
        state("STATE_ACTIVATED");
    }

    /** Events come before the state machine leaves its pending state; a client asks until it has. */
    private void state(String name) throws Exception {
        poll("get_current_state", name);
    }

    private void poll(String method, String msg) throws Exception {
        // call() accepts any status-true line, but poll() needs the whole line to equal
        // {"status":true,"msg":"<msg>"}, so interim answers such as a smaller count are retried
        // every 100 ms for up to 10 s.
        String expected = "{\"status\":true,\"msg\":\"" + msg + "\"}";
        long end = System.currentTimeMillis() + 10000;
        while (!call(method, null, "\"status\":true").equals(expected)) {
            if (System.currentTimeMillis() > end) {
                fail(method + " never answered " + expected);
            }
            Thread.sleep(100);
        }
    }

    private void send(String method, String params) {
        // With id 4, send("clear_list", null) writes {"id":4,"method":"clear_list"}, and
        // send("QRSFetchTags", "\"5\"") writes {"id":5,"method":"QRSFetchTags","params":["5"]}.
        out.println("{\"id\":" + (++id) + ",\"method\":\"" + method + "\""
                + (params == null ? "" : ",\"params\":[" + params + "]") + "}");
    }

    /** Sends one request and returns the first line that holds the expected text. */
    private String call(String method, String params, String expected) throws Exception {
        // The first line holding the expected text is returned, so that text must not also appear
        // in an earlier event line.
        send(method, params);
        return await(expected);
    }

    /** Reads lines until one holds the expected text; event lines of earlier requests may come first. */
    private String await(String expected) throws Exception {
        StringBuilder seen = new StringBuilder();
        while (true) {
            String line;
            try {
                line = in.readLine();
            } catch (SocketTimeoutException e) {
                throw new AssertionError("no answer holding " + expected + ", only:\n" + seen);
            }
            // readLine returns null when the server closes the connection, which fails here
            // instead of looping.
            assertNotNull("connection closed while waiting for " + expected, line);
            if (line.contains(expected)) {
                return line;
            }
            // Skipped lines are kept only for the timeout message.
            seen.append(line).append('\n');
        }
    }

    private static Object field(Object target, String name) throws Exception {
        // getDeclaredField searches only the object's own class, not its superclasses.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }
}
