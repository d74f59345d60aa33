/*
 * Drives the app state machine singleton through its public requests under Robolectric and checks
 * the states it settles in. Each test resets the shared singletons, points Config at the
 * application context and gives the machine a main-looper Handler before the first request.
 * Requests are answered on other threads, so every check first polls with TestSupport.waitFor
 * until the expected state or licence value appears. The scan test also swaps the private mReader
 * field by reflection to inject a different stopScan answer, and restores the original reader
 * before the final stop.
 */
package com.DRASANO.statemachine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.DRASANO.Configs.Config;
import com.DRASANO.Tag.TagReport;
import com.DRASANO.TagCache.TagCache;
import com.DRASANO.TestSupport;
import com.qti.qrs.QRSAntennaID;
import com.qti.qrs.QRSCallback;
import com.qti.qrs.QRSReader;
import com.qti.qrs.QRSReport;
import com.qti.qrs.QRSStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** The app state machine driven through the reader stand-in, without the screens. */
@RunWith(RobolectricTestRunner.class)
public class QRSAppStatemachineTest {

    /**
     * Taken fresh from getSMInstance after the reset in setUp, so no state carries over between
     * tests.
     */
    private QRSAppStatemachine sm;

    @Before
    public void setUp() throws Exception {
        // Must run before getSMInstance, or the instance left by an earlier test could be handed
        // back with its old state.
        TestSupport.resetSingletons();
        Config.getConfigInstance().setContext(RuntimeEnvironment.getApplication());
        sm = QRSAppStatemachine.getSMInstance();
        sm.setQrsEventHandler(new Handler(Looper.getMainLooper()));
    }

    @Test
    public void startRegistersAndTheLicenceServerRefuses() {
        assertTrue(sm.startQRSSM());
        // After the licence answer of 3, the machine is in state 2. Even 500 ms later no
        // capabilities have been fetched, and the region list is still empty.
        TestSupport.waitFor("licence answer", 5000, () -> sm.getQRSLicenseState() == 3);
        assertEquals(2, sm.getQrsState());
        // Gives any late capability fetch time to run, so the negative checks below are
        // meaningful.
        TestSupport.runFor(500);
        assertFalse(sm.getReaderCapFetched());
        assertTrue(Config.getConfigInstance().getReaderCap().getqRSRegulatoryConfig()
                .getqRRegionDomainBasedCapability().isEmpty());
        // A direct fetch request returns 3 and leaves the licence state as it was.
        assertEquals(3, sm.QRSFetchReaderCap());
        assertEquals(3, sm.getQRSLicenseState());
    }

    @Test
    public void behindTheLicenceAScanFillsTheTagCache() throws Exception {
        sm.startQRSSM();
        TestSupport.waitFor("licence answer", 5000, () -> sm.getQRSLicenseState() == 3);
        TestSupport.passLicence(sm);
        TestSupport.waitFor("capabilities", 5000, sm::getReaderCapFetched);
        assertNotNull(Config.getConfigInstance().getReaderCap().getqRSRegulatoryConfig());
        // Set before activation so that QRSApplyAllConfig sends these values, including peak RSSI
        // reporting.
        Config.getConfigInstance().setDummyConfigValues();
        Config.getConfigInstance().getReportParam().setReport_peak_rssi(true);

        // Each request returns 49 at once and the state changes later, so a wait follows each one.
        assertEquals(49, sm.QRSActivate(1));
        TestSupport.waitFor("activated", 5000, () -> sm.getQrsState() == 3);
        assertEquals(49, sm.QRSApplyAllConfig());
        TestSupport.waitFor("config applied", 5000, sm::isConfigApplied);

        assertEquals(49, sm.QRSStartScan(new QRSAntennaID(0)));
        // Waits for four distinct cache keys, then runs 600 ms more so that every tag is counted
        // more than once.
        TestSupport.waitFor("four field tags", 5000,
                () -> TagCache.getTagCacheInstance().getTagCache().size() == 4);
        TestSupport.runFor(600);
        Map<List<Integer>, TagReport> cache = TagCache.getTagCacheInstance().getTagCache();
        for (TagReport report : cache.values()) {
            assertTrue(report.getQrsReport().get_Tag_found_count() > 1);
        }
        // Keys are integer lists that TestSupport.uii builds from the hex UII. The expected -4550
        // is in hundredths of dBm, that is -45.50 dBm.
        QRSReport first = cache.get(TestSupport.uii("3034257BF7194E4000001A85")).getQrsReport();
        assertTrue(first.get_Peak_rssi_valid());
        assertEquals(-4550, first.get_Peak_rssi_dbm100());
        assertTrue(TagCache.getTagCacheInstance().getTotalReads() > 4);

        // A reader that answers the stop with incorrect state (17): the machine goes back to the scan.
        QRSReader device = (QRSReader) field(sm, "mReader").get(sm);
        QRSCallback answers = (QRSCallback) field(sm, "mReaderCallback").get(sm);
        // stopScan reports completion with 17 from inside the call, yet returns status 0. The
        // machine therefore sees the request accepted but the scan not stopped.
        field(sm, "mReader").set(sm, new QRSReader() {
            @Override
            public synchronized QRSStatus stopScan() {
                answers.onScanCompleted(new QRSStatus(17));
                return new QRSStatus(0);
            }
        });
        assertEquals(49, sm.QRSStopScan(new QRSAntennaID(0)));
        TestSupport.waitFor("back in the scan", 5000, () -> sm.getQrsState() == 4
                && ShadowLog.getLogsForTag("QRSAppSM").stream().anyMatch(l -> l.msg.contains("RSP_SCANSTOP in CmdPending")));
        // Once the original reader is back, a second stop takes the machine to state 3.
        field(sm, "mReader").set(sm, device);
        assertEquals(49, sm.QRSStopScan(new QRSAntennaID(0)));
        TestSupport.waitFor("scan stopped", 5000, () -> sm.getQrsState() == 3);
    }

    @Test
    public void aStartAfterAQuitReturnsInsteadOfWaitingForever() throws Exception {
        assertTrue(sm.startQRSSM());
        TestSupport.waitFor("licence answer", 5000, () -> sm.getQRSLicenseState() == 3);
        assertTrue(sm.quitQRSM());
        // Runs start on a daemon thread inside a FutureTask, so a start that blocks makes get time
        // out after 5 s rather than hang the run.
        FutureTask<Boolean> start = new FutureTask<>(sm::startQRSSM);
        Thread thread = new Thread(start);
        thread.setDaemon(true);
        thread.start();
        assertFalse(start.get(5, TimeUnit.SECONDS));
    }

    /**
     * Searches only the runtime class, so a private field declared in a superclass is not found.
     */
    private static Field field(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
