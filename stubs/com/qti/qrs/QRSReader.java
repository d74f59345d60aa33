// Stand-in for the vendor's com.qti.qrs API (device service, licence server, product look-up); written from the app's calls.
package com.qti.qrs;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The reader with its service, its licence server and its product look-up. Each request is answered at once with
 * a QRSStatus (0 = accepted); the outcome follows through the registered callback, always from the reader's own
 * thread and in the order the requests came. The tags in front of the antenna are read from a JSON file: the system
 * property qrs.field, or stubs/field.json in the working directory.
 */
public class QRSReader {
    private static final String TAG = "QRSReader";

    // Status codes of the service.
    private static final int SUCCESS = 0;
    private static final int OPERATION_IN_PROGRESS = 1;
    private static final int LIC_INVALID = 3;
    private static final int ARGUMENT_MISMATCH = 15;
    private static final int READER_UNINITIALIZED = 16;
    private static final int INCORRECT_STATE = 17;
    private static final int NO_TAGS_STORED = 19;
    private static final int UNSUPPORTED = 26;

    // Result codes of an access command on a tag.
    private static final int OTHER_ERROR = 0;
    private static final int NOT_SUPPORTED = 1;
    private static final int INSUFFICIENT_PRIVILEGE = 2;
    private static final int MEMORY_OVERRUN = 3;
    private static final int MEMORY_LOCKED = 4;
    private static final int NO_TAG_RESPONSE = 12;
    private static final int WRONG_PASSWORD = 13;
    private static final int KILL_PASSWORD_IS_ZERO = 14;
    private static final int ACCESS_SUCCESS = 24;

    // Radio operations.
    private static final int IDLE = 0;
    private static final int SCAN = 1;
    private static final int SEARCH = 2;
    private static final int RSSI = 3;
    private static final int ACCESS = 4;

    private static final long ROUND_MS = 250;
    private static final long RSSI_FETCH_MS = 2000;
    private static final long LOOK_UP_MS = 100;
    private static final int MAX_PRE_FILTERS = 4;
    private static final int MAX_ACCESS_SEQUENCES = 4;
    private static final int DEFAULT_STORAGE = 100;

    // Select actions, per action code: effect on {matching, non-matching} tags (0 none, 1 assert, 2 deassert, 3 negate).
    private static final int[][] SELECT_ACTIONS = {{1, 2}, {1, 0}, {0, 2}, {3, 0}, {2, 1}, {2, 0}, {0, 1}, {0, 3}};

    private final ScheduledThreadPoolExecutor worker;
    private final Field field;
    private QRSCallback callback;
    private QRSLicenseCallback licenseCallback;
    private boolean active;

    // The configuration as the app last gave it.
    private QRSSetReaderConfig rfConfig = new QRSSetReaderConfig();
    private List<QRSPreFilterParam> preFilters = new ArrayList<>();
    private QRSSingulationControl singulation = new QRSSingulationControl();
    private QRSStartStopTriggers triggers = new QRSStartStopTriggers();
    private QRSReportParams reportParams = new QRSReportParams();
    private boolean advancedSingulation = true;

    // Tags seen during inventory, by UII, up to storageMax.
    private final Map<String, QRSReport> storage = new LinkedHashMap<>();
    private int storageMax = DEFAULT_STORAGE;
    private boolean chargingPreset;

    private int operation = IDLE;
    private Run run;

    public QRSReader() {
        worker = new ScheduledThreadPoolExecutor(1, r -> {
            Thread t = new Thread(r, TAG);
            t.setDaemon(true);
            return t;
        });
        worker.setKeepAliveTime(10, TimeUnit.SECONDS);
        worker.allowCoreThreadTimeOut(true);
        field = Field.of(System.getProperty("qrs.field", "stubs/field.json"));
    }

    // ---- service and licence server ----

    public synchronized boolean registerQRSService(QRSCallback cb) {
        if (cb == null) return false;
        callback = cb;
        post(() -> cb.onRegisterQRSService(new QRSStatus(SUCCESS)));
        return true;
    }

    public synchronized boolean registerQRSServiceForLicense(QRSLicenseCallback cb) {
        if (cb == null) return false;
        licenseCallback = cb;
        post(() -> cb.onLicenseRegisterQRSService(new QRSStatus(SUCCESS)));
        return true;
    }

    /** The licence server never finds a valid licence. */
    public QRSStatus checkLicense() {
        return new QRSStatus(LIC_INVALID);
    }

    /** Accepted, then refused by the licence server. */
    public synchronized QRSStatus installLicense() {
        QRSLicenseCallback cb = licenseCallback;
        if (cb == null) return new QRSStatus(READER_UNINITIALIZED);
        post(() -> cb.onLicenseInstalled(new QRSStatus(LIC_INVALID)));
        return new QRSStatus(SUCCESS);
    }

    /** Accepted, then refused by the licence server. */
    public synchronized QRSStatus revokeLicense() {
        QRSLicenseCallback cb = licenseCallback;
        if (cb == null) return new QRSStatus(READER_UNINITIALIZED);
        post(() -> cb.onLicenseRevoked(new QRSStatus(LIC_INVALID)));
        return new QRSStatus(SUCCESS);
    }

    /** radioMode 0 shares the radio with the modem, 1 reader only. */
    public synchronized QRSStatus activate(int radioMode, boolean uninterrupted) {
        QRSCallback cb = callback;
        if (cb == null) return new QRSStatus(READER_UNINITIALIZED);
        if (active) return new QRSStatus(INCORRECT_STATE);
        if (radioMode != 0 && radioMode != 1) return new QRSStatus(ARGUMENT_MISMATCH);
        active = true;
        post(() -> cb.onActivate(new QRSStatus(SUCCESS)));
        return new QRSStatus(SUCCESS);
    }

    /** Switches the radio off; a running operation ends without its own stop report. */
    public synchronized QRSStatus deactivate() {
        QRSCallback cb = callback;
        if (cb == null) return new QRSStatus(READER_UNINITIALIZED);
        if (!active) return new QRSStatus(INCORRECT_STATE);
        if (run != null) run.task.cancel(false);
        run = null;
        operation = IDLE;
        active = false;
        post(() -> cb.onDeactivate(new QRSStatus(SUCCESS)));
        return new QRSStatus(SUCCESS);
    }

    public synchronized QRSStatus fetchReaderCap() {
        QRSCallback cb = callback;
        if (cb == null) return new QRSStatus(READER_UNINITIALIZED);
        post(() -> cb.onFetchReaderCap(capabilities()));
        return new QRSStatus(SUCCESS);
    }

    /** This reader's own description. The tables are short: the app's auto test tries every combination. */
    private static QRSReaderCapabilities capabilities() {
        List<Integer> txPower = new ArrayList<>(Arrays.asList(1000, 2000, 3000));
        List<QRSRegionDomainBasedCapability> regions = new ArrayList<>(Arrays.asList(
                new QRSRegionDomainBasedCapability(1, true, new ArrayList<>(Arrays.asList(
                        Arrays.asList(902750, 915250, 927250), Arrays.asList(903250, 914750, 926750))), 3000, 0b01),
                new QRSRegionDomainBasedCapability(2, false, new ArrayList<>(Collections.singletonList(
                        Arrays.asList(902750, 910250, 917750, 925250))), 2000, 0b11)));
        List<QRSPhyModeTable> phyModes = new ArrayList<>(Arrays.asList(
                new QRSPhyModeTable(0, 1, 160000, 1, 2, 1500, Collections.singletonList(25000), 2, true),
                new QRSPhyModeTable(1, 0, 40000, 3, 0, 2000, Arrays.asList(6250, 25000), 3, false)));
        QRSAirProtocolConfig air = new QRSAirProtocolConfig(false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, MAX_PRE_FILTERS, MAX_ACCESS_SEQUENCES,
                false, false, false, false);
        return new QRSReaderCapabilities(new QRSRegulatoryConfig(txPower, regions, phyModes), air);
    }

    // ---- configuration ----

    public synchronized QRSStatus setRFConfig(QRSSetReaderConfig config) {
        if (callback == null) return new QRSStatus(READER_UNINITIALIZED);
        if (config == null) return new QRSStatus(ARGUMENT_MISMATCH);
        rfConfig = config;
        return new QRSStatus(SUCCESS);
    }

    public synchronized QRSStatus setPreFilter(List<QRSPreFilterParam> filters) {
        if (callback == null) return new QRSStatus(READER_UNINITIALIZED);
        if (filters != null && filters.size() > MAX_PRE_FILTERS) return new QRSStatus(UNSUPPORTED);
        preFilters = filters != null ? filters : new ArrayList<>();
        return new QRSStatus(SUCCESS);
    }

    public synchronized QRSStatus setSingulationControl(QRSSingulationControl control) {
        if (callback == null) return new QRSStatus(READER_UNINITIALIZED);
        if (control == null) return new QRSStatus(ARGUMENT_MISMATCH);
        singulation = control;
        return new QRSStatus(SUCCESS);
    }

    public synchronized QRSStatus setTriggerParams(QRSStartStopTriggers startStopTriggers) {
        if (callback == null) return new QRSStatus(READER_UNINITIALIZED);
        if (startStopTriggers == null) return new QRSStatus(ARGUMENT_MISMATCH);
        triggers = startStopTriggers;
        return new QRSStatus(SUCCESS);
    }

    public synchronized QRSStatus setReportParams(QRSReportParams params) {
        if (callback == null) return new QRSStatus(READER_UNINITIALIZED);
        if (params == null) return new QRSStatus(ARGUMENT_MISMATCH);
        reportParams = params;
        return new QRSStatus(SUCCESS);
    }

    /** Stores every part that is given (null keeps the current one) and applies the whole configuration. */
    public synchronized QRSStatus setAllConfig(QRSSetReaderConfig config, List<QRSPreFilterParam> filters,
                                               QRSSingulationControl control, QRSStartStopTriggers startStopTriggers,
                                               QRSReportParams params, boolean advanced) {
        QRSCallback cb = callback;
        if (cb == null || !active) return new QRSStatus(READER_UNINITIALIZED);
        if (operation != IDLE) return new QRSStatus(OPERATION_IN_PROGRESS);
        if (filters != null && filters.size() > MAX_PRE_FILTERS) return new QRSStatus(UNSUPPORTED);
        if (config != null) rfConfig = config;
        if (filters != null) preFilters = filters;
        if (control != null) singulation = control;
        if (startStopTriggers != null) triggers = startStopTriggers;
        if (params != null) reportParams = params;
        advancedSingulation = advanced;
        post(() -> cb.onConfigApplied(new QRSStatus(SUCCESS)));
        return new QRSStatus(SUCCESS);
    }

    public synchronized QRSStatus applyConfig(QRSAntennaID antennaID, boolean advanced) {
        QRSCallback cb = callback;
        if (cb == null || !active) return new QRSStatus(READER_UNINITIALIZED);
        if (operation != IDLE) return new QRSStatus(OPERATION_IN_PROGRESS);
        advancedSingulation = advanced;
        post(() -> cb.onConfigApplied(new QRSStatus(SUCCESS)));
        return new QRSStatus(SUCCESS);
    }

    /** The flags choose the parts to give back: RF, pre-filters, singulation, triggers, report params. */
    public synchronized QRSStatus fetchConfig(boolean rf, boolean preFilter, boolean singulationControl,
                                              boolean trigger, boolean report) {
        QRSCallback cb = callback;
        if (cb == null) return new QRSStatus(READER_UNINITIALIZED);
        QRSSetReaderConfig c = rf ? rfConfig : null;
        List<QRSPreFilterParam> f = preFilter ? preFilters : null;
        QRSSingulationControl s = singulationControl ? singulation : null;
        QRSStartStopTriggers t = trigger ? triggers : null;
        QRSReportParams p = report ? reportParams : null;
        post(() -> cb.onFetchConfig(new QRSStatus(SUCCESS), c, f, s, t, p));
        return new QRSStatus(SUCCESS);
    }

    // ---- scan, search, RSSI ----

    public synchronized QRSStatus startScan(QRSAntennaID antennaID) {
        return startInventory(SCAN, antennaID);
    }

    public synchronized QRSStatus startSearchTag(QRSAntennaID antennaID) {
        return startInventory(SEARCH, antennaID);
    }

    /** Reports the tags' RSSI for a short while, then ends by itself. */
    public synchronized QRSStatus getTagRSSI(QRSAntennaID antennaID) {
        return startInventory(RSSI, antennaID);
    }

    public synchronized QRSStatus stopScan() {
        return stop(SCAN);
    }

    public synchronized QRSStatus stopSearchTag() {
        return stop(SEARCH);
    }

    private QRSStatus startInventory(int kind, QRSAntennaID antennaID) {
        QRSCallback cb = callback;
        if (cb == null || !active) return new QRSStatus(READER_UNINITIALIZED);
        if (operation != IDLE) return new QRSStatus(OPERATION_IN_PROGRESS);
        if (antennaID != null && antennaID.getAntenna_id() != 0 && antennaID.getAntenna_id() != 1) {
            return new QRSStatus(ARGUMENT_MISMATCH);
        }
        long now = System.currentTimeMillis();
        Run r = new Run(kind, now, kind == SCAN ? firstRoundTime(now) : now);
        operation = kind;
        run = r;
        post(() -> started(cb, kind));
        r.task = worker.scheduleAtFixedRate(() -> round(r), ROUND_MS, ROUND_MS, TimeUnit.MILLISECONDS);
        return new QRSStatus(SUCCESS);
    }

    /** Any stop ends whatever runs, with that operation's own stop callback; with nothing running it is confirmed. */
    private QRSStatus stop(int kind) {
        QRSCallback cb = callback;
        if (cb == null) return new QRSStatus(READER_UNINITIALIZED);
        if (run != null) {
            finish(cb);
        } else {
            post(() -> stopped(cb, kind));
        }
        return new QRSStatus(SUCCESS);
    }

    /** One inventory round over the field, then the report and stop triggers. */
    private synchronized void round(Run r) {
        if (run != r) return;
        QRSCallback cb = callback;
        long now = System.currentTimeMillis();
        try {
            if (inWindow(r, now)) {
                r.rounds++;
                Set<String> seen = new HashSet<>();
                synchronized (field) {
                    for (Tag t : field.tags) {
                        if (t.killed || !selected(t)) continue;
                        String uii = t.uiiHex();
                        Integer before = r.counts.get(uii);
                        int count = before == null ? 1 : before + 1;
                        r.counts.put(uii, count);
                        r.reads++;
                        if (before == null) r.lastNewUnique = now;
                        if (!r.previous.contains(uii)) r.lastNew = now;
                        seen.add(uii);
                        QRSReport report = report(t, count, r.kind != SCAN || reportParams.isEnable_peak_rssi());
                        r.add(uii, report, r.kind == SCAN && reportParams.isEnable_dup());
                        store(uii, report, cb);
                    }
                }
                r.previous = seen;
                if (reportDue(r, now)) emit(r, cb);
            }
            if (r.kind == RSSI ? now - r.start >= RSSI_FETCH_MS : r.kind == SCAN && scanEnds(r, now)) {
                finish(cb);
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "inventory round failed", e);
        }
    }

    /** Start trigger 1 (periodic): the first round waits for utctime (if it is ahead) plus offset. */
    private long firstRoundTime(long now) {
        if (triggers.getStartTriggerType() != 1) return now;
        long base = now;
        try {
            base = Math.max(now, ZonedDateTime.parse(triggers.getUtctime(), DateTimeFormatter.ISO_ZONED_DATE_TIME)
                    .toInstant().toEpochMilli());
        } catch (RuntimeException e) {
            // "NOT Applicable" or no time: start now
        }
        return base + Math.max(0, triggers.getOffset());
    }

    /** Periodic start: rounds run for duration ms out of every period ms. */
    private boolean inWindow(Run r, long now) {
        if (now < r.firstRound) return false;
        if (r.kind != SCAN || triggers.getStartTriggerType() != 1) return true;
        long period = triggers.getPeriod();
        long duration = triggers.getDuration();
        return period <= 0 || duration <= 0 || (now - r.firstRound) % period < duration;
    }

    /** Report trigger: 0 after N tags, 1 every N ms, 2 every N rounds, 3 every round, 4 never (fetchTags). */
    private boolean reportDue(Run r, long now) {
        if (r.kind != SCAN) return true;
        int n = Math.max(1, reportParams.getNumber_of_trigger_event());
        switch (reportParams.getTrigger_type()) {
            case 0:
                return r.pendingTags.size() >= n;
            case 1:
                return now - r.lastEmit >= n;
            case 2:
                return r.rounds % n == 0;
            case 4:
                return false;
            default:
                return true;
        }
    }

    /**
     * Stop trigger: 2 only on command, 3 after timeout ms, 4 on the tag observation below or after timeout ms.
     * Values of 0 or less do not apply.
     */
    private boolean scanEnds(Run r, long now) {
        long timeout = triggers.getTimeout();
        boolean timedOut = timeout > 0 && now - r.start >= timeout;
        if (triggers.getStopTriggerType() == 3) return timedOut;
        if (triggers.getStopTriggerType() != 4) return false;
        if (timedOut) return true;
        int tags = triggers.getNumber_of_tags();
        int attempts = triggers.getNum_of_attempts();
        long idle = triggers.getIdle_time();
        switch (triggers.getTagFoundtrigger()) {
            case 0: // N tags (reads), or N attempts
                return (tags > 0 && r.reads >= tags) || (attempts > 0 && r.rounds >= attempts);
            case 1: // no tag that was missing in the round before, for idle ms
                return idle > 0 && r.rounds > 0 && now - r.lastNew >= idle;
            case 2: // N rounds
                return attempts > 0 && r.rounds >= attempts;
            case 3: // N distinct tags
                return tags > 0 && r.counts.size() >= tags;
            case 4: // no tag not seen before in this scan, for idle ms
                return idle > 0 && r.rounds > 0 && now - r.lastNewUnique >= idle;
            default:
                return false;
        }
    }

    /** Ends the running operation: what is still unreported is sent, then the operation's stop callback. */
    private void finish(QRSCallback cb) {
        Run r = run;
        r.task.cancel(false);
        run = null;
        operation = IDLE;
        if (r.kind != SCAN || reportParams.getTrigger_type() != 4) emit(r, cb);
        post(() -> stopped(cb, r.kind));
    }

    private void emit(Run r, QRSCallback cb) {
        r.lastEmit = System.currentTimeMillis();
        if (r.pending.isEmpty()) return;
        List<QRSReportList> reports = new ArrayList<>();
        reports.add(new QRSReportList(new ArrayList<>(r.pending.values())));
        r.pending.clear();
        r.pendingTags.clear();
        post(() -> cb.onTagReport(reports));
    }

    private static void started(QRSCallback cb, int kind) {
        QRSStatus ok = new QRSStatus(SUCCESS);
        if (kind == SCAN) cb.onScanStarted(ok);
        else if (kind == SEARCH) cb.onSearchStarted(ok);
        else cb.onFetchTagRSSIStarted(ok);
    }

    private static void stopped(QRSCallback cb, int kind) {
        QRSStatus ok = new QRSStatus(SUCCESS);
        if (kind == SCAN) cb.onScanCompleted(ok);
        else if (kind == SEARCH) cb.onSearchStopped(ok);
        else if (kind == RSSI) cb.onFetchTagRSSIStopped(ok);
        else cb.onAccessOperationCompleted(ok);
    }

    /** The report of one tag, with the fields the report params ask for (the found count is always given). */
    private QRSReport report(Tag t, int count, boolean withRssi) {
        QRSReport report = new QRSReport();
        report.uii = t.uii();
        report.pc = t.banks[1][1];
        report.pcValid = reportParams.isEnable_pc();
        report.crc = t.banks[1][0];
        report.crcValid = reportParams.isEnable_crc();
        if (reportParams.isEnable_xpc() && t.xpc.length > 0) {
            report.xpcW1 = t.xpc[0];
            report.xpcW1Valid = true;
            if (t.xpc.length > 1) {
                report.xpcW2 = t.xpc[1];
                report.xpcW2Valid = true;
            }
        }
        report.peakRssiDbm100 = t.rssiDbm100;
        report.peakRssiValid = withRssi;
        report.tagFoundCount = count;
        return report;
    }

    /**
     * Whether the tag takes part in the inventory after the pre-filters (selects). Advanced mode: each filter acts on
     * SL or on the session's inventoried flag with its action, then singulation sel (0 all, 1 not SL, 2 SL) and target
     * (0 A, 1 B) decide. Simple mode: the filters' simplified action sets SL, and only SL tags take part.
     */
    private boolean selected(Tag t) {
        boolean sl = false;
        boolean flagA = true;
        boolean any = false;
        for (QRSPreFilterParam f : preFilters) {
            if (f == null || !f.getIsActive()) continue;
            any = true;
            int target = advancedSingulation ? f.getTarget() : 4;
            int action = advancedSingulation ? f.getAction() : (f.getSelectSimplifiedAction() == 0 ? 0 : 4);
            if (action < 0 || action > 7 || (target != 4 && target != singulation.getSession())) continue;
            boolean value = target == 4 ? sl : flagA;
            int effect = SELECT_ACTIONS[action][matches(t, f) ? 0 : 1];
            if (effect == 1) value = true;
            else if (effect == 2) value = false;
            else if (effect == 3) value = !value;
            if (target == 4) sl = value;
            else flagA = value;
        }
        if (!advancedSingulation) return !any || sl;
        int sel = singulation.getqRSSelSl();
        boolean slOk = sel == 2 ? sl : sel != 1 || !sl;
        return slOk && flagA == (singulation.getqRSTarget() == 0);
    }

    /** Pre-filter mask: one hex digit (4 bits) per element. */
    private static boolean matches(Tag t, QRSPreFilterParam f) {
        List<Integer> mask = f.getTagMaskToCompare();
        int bank = f.getqRSMemoryBank() != null ? f.getqRSMemoryBank().getMemBank() : -1;
        for (int i = 0; i < f.getTagMaskToCompareBitCount(); i++) {
            if (mask == null || i / 4 >= mask.size()) return false;
            if (t.bit(bank, f.getMsbPtr() + i) != ((mask.get(i / 4) >> (3 - i % 4)) & 1)) return false;
        }
        return true;
    }

    /** Access filter: pattern and mask are bytes; bits whose mask bit is 0 are not compared. */
    private static boolean matches(Tag t, QRSAccessFilter f) {
        List<Integer> pattern = f.getTagPattern();
        List<Integer> mask = f.getTagPatternMask();
        int bank = f.getqRSMemoryBank() != null ? f.getqRSMemoryBank().getMemBank() : -1;
        for (int i = 0; i < f.getTagPatternBitCount(); i++) {
            int shift = 7 - i % 8;
            if (mask != null && i / 8 < mask.size() && ((mask.get(i / 8) >> shift) & 1) == 0) continue;
            if (pattern == null || i / 8 >= pattern.size()) return false;
            if (t.bit(bank, f.getMSBPtr() + i) != ((pattern.get(i / 8) >> shift) & 1)) return false;
        }
        return true;
    }

    /** A tag is accessed when it passes every active filter: criterion 1 = it matches, 0 = it does not. */
    private static boolean passes(Tag t, QRSAccessParam param) {
        if (param == null || param.getqRSAccessFilter() == null) return true;
        for (QRSAccessFilter f : param.getqRSAccessFilter()) {
            if (f == null || !f.getIsActive()) continue;
            boolean wanted = f.getqRSAccessFilterCriterion() == null
                    || f.getqRSAccessFilterCriterion().getAccessFilterCriterion() == 1;
            if (matches(t, f) != wanted) return false;
        }
        return true;
    }

    // ---- tag storage ----

    private void store(String uii, QRSReport report, QRSCallback cb) {
        if (!storage.containsKey(uii) && storage.size() >= storageMax) return;
        if (storage.put(uii, report) != null) return;
        int stored = storage.size();
        int max = storageMax;
        if (stored == max) {
            post(cb::onBufferFull);
        } else if (stored == max - max / 10) {
            post(() -> cb.onBufferFullWarning(stored, max));
        }
    }

    /** Reports up to num stored tags (all if num is 0 or less). */
    public synchronized QRSStatus fetchTags(int num) {
        QRSCallback cb = callback;
        if (cb == null) return new QRSStatus(READER_UNINITIALIZED);
        if (storage.isEmpty()) return new QRSStatus(NO_TAGS_STORED);
        List<QRSReport> stored = new ArrayList<>(storage.values());
        List<QRSReportList> reports = new ArrayList<>();
        reports.add(new QRSReportList(num > 0 && num < stored.size() ? new ArrayList<>(stored.subList(0, num)) : stored));
        post(() -> cb.onTagReport(reports));
        return new QRSStatus(SUCCESS);
    }

    public synchronized QRSStatus purgeTags() {
        if (callback == null) return new QRSStatus(READER_UNINITIALIZED);
        storage.clear();
        return new QRSStatus(SUCCESS);
    }

    /** Keeps at most maxTags tags; the ones beyond are dropped. */
    public synchronized QRSStatus setTagStorageSettings(int maxTags) {
        QRSCallback cb = callback;
        if (cb == null) return new QRSStatus(READER_UNINITIALIZED);
        storageMax = Math.max(0, maxTags);
        Iterator<String> it = storage.keySet().iterator();
        for (int i = 0; it.hasNext(); i++) {
            it.next();
            if (i >= storageMax) it.remove();
        }
        int max = storageMax;
        post(() -> cb.onTagStorageSettings(max));
        return new QRSStatus(SUCCESS);
    }

    // ---- access ----

    /** Runs the active sequences once on the tags that pass the filters (only the first one unless multi-tag). */
    public synchronized QRSStatus startAccess(List<QRSAccessSequence> sequences, QRSAccessParam param) {
        QRSCallback cb = callback;
        if (cb == null || !active) return new QRSStatus(READER_UNINITIALIZED);
        if (operation != IDLE) return new QRSStatus(OPERATION_IN_PROGRESS);
        List<QRSAccessSequence> commands = new ArrayList<>();
        if (sequences != null) {
            for (QRSAccessSequence s : sequences) {
                if (s != null && s.getIsActive()) commands.add(s);
            }
        }
        if (commands.isEmpty() || commands.size() > MAX_ACCESS_SEQUENCES) return new QRSStatus(UNSUPPORTED);
        long now = System.currentTimeMillis();
        Run r = new Run(ACCESS, now, now);
        operation = ACCESS;
        run = r;
        post(() -> cb.onAccessOperationStarted(new QRSStatus(SUCCESS)));
        r.task = worker.schedule(() -> accessPass(r, commands, param), ROUND_MS, TimeUnit.MILLISECONDS);
        return new QRSStatus(SUCCESS);
    }

    public synchronized QRSStatus stopAccess() {
        return stop(ACCESS);
    }

    private synchronized void accessPass(Run r, List<QRSAccessSequence> commands, QRSAccessParam param) {
        if (run != r) return;
        try {
            synchronized (field) {
                for (Tag t : field.tags) {
                    if (t.killed || !selected(t) || !passes(t, param)) continue;
                    QRSReport report = report(t, 1, reportParams.isEnable_peak_rssi());
                    for (QRSAccessSequence s : commands) {
                        report.opResults.add(execute(t, s));
                    }
                    r.add(t.uiiHex(), report, true);
                    if (param == null || !param.isIs_multi_tag()) break;
                }
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "access failed", e);
        }
        finish(callback);
    }

    private static QRSAccessOpResult execute(Tag t, QRSAccessSequence s) {
        switch (s.getAccessCmdType()) {
            case 0:
                return s.getqRSReadParam() != null ? read(t, s.getqRSReadParam()) : result(1, OTHER_ERROR);
            case 1:
                return s.getqRSWriteParam() != null ? write(t, s.getqRSWriteParam()) : result(2, OTHER_ERROR);
            case 3: {
                QRSOtherParam p = s.getqRSOtherParam();
                int opcode = p != null && p.getqRSOpcode() != null ? p.getqRSOpcode().getOpcode() : 0;
                if (opcode == 3) return kill(t, p);
                if (opcode == 4) return lock(t, p);
                return result(opcode, NOT_SUPPORTED);
            }
            default: // authenticate
                return result(10, NOT_SUPPORTED);
        }
    }

    private static QRSAccessOpResult read(Tag t, QRSReadParam p) {
        if (t.killed) return result(1, NO_TAG_RESPONSE);
        int security = t.security(p.getAccess_password());
        if (security < 0) return result(1, WRONG_PASSWORD);
        int bank = p.getMemBank() != null ? p.getMemBank().getMemBank() : -1;
        if (bank < 0 || bank > 3) return result(1, MEMORY_OVERRUN);
        int[] memory = t.banks[bank];
        int ptr = p.getWord_ptr();
        int count = p.getWord_count() > 0 ? p.getWord_count() : memory.length - ptr;
        if (ptr < 0 || count <= 0 || count > memory.length - ptr) return result(1, MEMORY_OVERRUN);
        List<Integer> data = new ArrayList<>();
        for (int w = ptr; w < ptr + count; w++) {
            int lock = t.locks[Tag.lockField(bank, w)];
            if (bank == 0 && (lock == 3 || (lock == 2 && security == 0))) return result(1, MEMORY_LOCKED);
            data.add(memory[w] >> 8);
            data.add(memory[w] & 0xFF);
        }
        return new QRSAccessOpResult(1, ACCESS_SUCCESS, data, 0);
    }

    /** Write data is bytes, two per word (an odd last byte fills the high half of its word). */
    private static QRSAccessOpResult write(Tag t, QRSWriteParam p) {
        if (t.killed) return result(2, NO_TAG_RESPONSE);
        int security = t.security(p.getAccess_password());
        if (security < 0) return result(2, WRONG_PASSWORD);
        int bank = p.getMemBank() != null ? p.getMemBank().getMemBank() : -1;
        List<Integer> data = p.getWrite_data();
        int words = data != null ? (data.size() + 1) / 2 : 0;
        if (words == 0) return result(2, OTHER_ERROR);
        if (bank < 0 || bank > 3) return result(2, MEMORY_OVERRUN);
        int[] memory = t.banks[bank];
        int ptr = p.getWord_ptr();
        if (ptr < 0 || words > memory.length - ptr) return result(2, MEMORY_OVERRUN);
        for (int w = ptr; w < ptr + words; w++) {
            int lock = t.locks[Tag.lockField(bank, w)];
            if (lock == 3 || (lock == 2 && security == 0)) return result(2, MEMORY_LOCKED);
        }
        for (int i = 0; i < words; i++) {
            int high = data.get(2 * i) & 0xFF;
            int low = 2 * i + 1 < data.size() ? data.get(2 * i + 1) & 0xFF : 0;
            memory[ptr + i] = (high << 8) | low;
        }
        if (bank == 1) t.updateCrc();
        return new QRSAccessOpResult(2, ACCESS_SUCCESS, new ArrayList<>(), words);
    }

    private static QRSAccessOpResult kill(Tag t, QRSOtherParam p) {
        if (t.killed) return result(3, NO_TAG_RESPONSE);
        long killPassword = t.password(0);
        if (killPassword == 0) return result(3, KILL_PASSWORD_IS_ZERO);
        if (Math.max(0, p.getKillPassword()) != killPassword) return result(3, WRONG_PASSWORD);
        t.killed = true;
        return result(3, ACCESS_SUCCESS);
    }

    /** Needs the secured state; a perma-locked or perma-unlocked field cannot change. */
    private static QRSAccessOpResult lock(Tag t, QRSOtherParam p) {
        if (t.killed) return result(4, NO_TAG_RESPONSE);
        int security = t.security(p.getAccessPassword());
        if (security < 0) return result(4, WRONG_PASSWORD);
        if (security == 0) return result(4, INSUFFICIENT_PRIVILEGE);
        List<QRSLockParam> locks = p.getLockParam() != null ? p.getLockParam() : new ArrayList<>();
        for (QRSLockParam l : locks) {
            if (l == null || l.getData_field() < 0 || l.getData_field() > 4 || l.getAction() < 0 || l.getAction() > 3) {
                return result(4, OTHER_ERROR);
            }
            int now = t.locks[l.getData_field()];
            if ((now == 1 || now == 3) && now != l.getAction()) return result(4, MEMORY_LOCKED);
        }
        for (QRSLockParam l : locks) {
            t.locks[l.getData_field()] = l.getAction();
        }
        return result(4, ACCESS_SUCCESS);
    }

    private static QRSAccessOpResult result(int opcode, int result) {
        return new QRSAccessOpResult(opcode, result, new ArrayList<>(), 0);
    }

    // ---- product look-up and presets ----

    /** Answers with the product the look-up service knows for the UII; an unknown UII gets empty fields. */
    public synchronized void resolveTagData(QRSTagData tagData) {
        QRSCallback cb = callback;
        if (cb == null || tagData == null) return;
        QRSProductData data = field.lookUp(tagData.getUii() != null ? tagData.getUii() : "");
        worker.schedule(() -> deliver(() -> cb.onTagDataResolved(data)), LOOK_UP_MS, TimeUnit.MILLISECONDS);
    }

    public synchronized void overridePresets(QRSPresets presets) {
        QRSCallback cb = callback;
        if (cb == null) return;
        if (presets != null) chargingPreset = presets.isChargingPresetEnabled();
        int status = presets != null ? SUCCESS : ARGUMENT_MISMATCH;
        post(() -> cb.onPresetsOverridden(new QRSStatus(status)));
    }

    public synchronized void getPresets() {
        QRSCallback cb = callback;
        if (cb == null) return;
        QRSPresets presets = new QRSPresets();
        presets.enableChargingPreset(chargingPreset);
        post(() -> cb.onPresetsReceived(presets));
    }

    private void post(Runnable callbackCall) {
        worker.execute(() -> deliver(callbackCall));
    }

    private static void deliver(Runnable callbackCall) {
        try {
            callbackCall.run();
        } catch (RuntimeException e) {
            Log.e(TAG, "callback failed", e);
        }
    }

    /** A running scan, search, RSSI fetch or access. */
    private static final class Run {
        final int kind;
        final long start;
        final long firstRound;
        ScheduledFuture<?> task;
        int rounds;
        int reads;
        long lastNew;
        long lastNewUnique;
        long lastEmit;
        Set<String> previous = new HashSet<>();
        final Map<String, Integer> counts = new HashMap<>();
        // Not yet reported, by UII (or one entry per read when duplicates are reported).
        final Map<Object, QRSReport> pending = new LinkedHashMap<>();
        final Set<String> pendingTags = new HashSet<>();

        Run(int kind, long start, long firstRound) {
            this.kind = kind;
            this.start = start;
            this.firstRound = firstRound;
            lastNew = lastNewUnique = lastEmit = firstRound;
        }

        void add(String uii, QRSReport report, boolean duplicates) {
            pending.put(duplicates ? new Object() : uii, report);
            pendingTags.add(uii);
        }
    }

    /** A tag in the field: four memory banks of 16-bit words, lock state per lock field, RSSI. */
    private static final class Tag {
        final int[][] banks = new int[4][];
        final int[] xpc;
        final int rssiDbm100;
        // Per lock field (0 kill pwd, 1 access pwd, 2 UII, 3 TID, 4 user): the last lock action (0 = unlocked).
        final int[] locks = new int[5];
        boolean killed;

        /** Keys: uii (hex), optional pc and xpc (hex words), tid, user (hex), rssi (dBm), kill/access passwords (hex). */
        Tag(JSONObject o) throws JSONException {
            int[] uii = words(o.getString("uii"));
            xpc = words(o.optString("xpc", ""));
            banks[0] = new int[4];
            long kill = Long.parseLong(o.optString("killPassword", "0"), 16);
            long access = Long.parseLong(o.optString("accessPassword", "0"), 16);
            banks[0][0] = (int) (kill >> 16) & 0xFFFF;
            banks[0][1] = (int) kill & 0xFFFF;
            banks[0][2] = (int) (access >> 16) & 0xFFFF;
            banks[0][3] = (int) access & 0xFFFF;
            banks[1] = new int[2 + uii.length];
            banks[1][1] = o.has("pc") ? Integer.parseInt(o.getString("pc"), 16)
                    : uii.length << 11 | (xpc.length > 0 ? 0x0200 : 0);
            System.arraycopy(uii, 0, banks[1], 2, uii.length);
            updateCrc();
            banks[2] = words(o.optString("tid", ""));
            banks[3] = words(o.optString("user", ""));
            rssiDbm100 = (int) Math.round(o.optDouble("rssi", -60) * 100);
        }

        /** Hex to 16-bit words; a short last word is filled with zeros. */
        static int[] words(String hex) {
            hex = hex.trim();
            int[] words = new int[(hex.length() + 3) / 4];
            for (int i = 0; i < words.length; i++) {
                String word = hex.substring(4 * i, Math.min(hex.length(), 4 * i + 4));
                words[i] = Integer.parseInt((word + "000").substring(0, 4), 16);
            }
            return words;
        }

        static int lockField(int bank, int word) {
            return bank == 0 ? (word < 2 ? 0 : 1) : bank + 1;
        }

        /** UII bytes: the words after PC, as many as the PC's length field says. */
        List<Integer> uii() {
            int length = Math.min(banks[1][1] >> 11 & 0x1F, banks[1].length - 2);
            List<Integer> bytes = new ArrayList<>();
            for (int w = 2; w < 2 + length; w++) {
                bytes.add(banks[1][w] >> 8);
                bytes.add(banks[1][w] & 0xFF);
            }
            return bytes;
        }

        String uiiHex() {
            StringBuilder s = new StringBuilder();
            for (int b : uii()) {
                s.append(String.format("%02X", b));
            }
            return s.toString();
        }

        /** Bit of a memory bank (bit 0 = MSB of word 0), or -1 outside it. */
        int bit(int bank, int address) {
            if (bank < 0 || bank > 3 || address < 0 || address / 16 >= banks[bank].length) return -1;
            return banks[bank][address / 16] >> (15 - address % 16) & 1;
        }

        long password(int word) {
            return (long) banks[0][word] << 16 | banks[0][word + 1];
        }

        /** With the given access password: -1 wrong password, 0 open, 1 secured (0 or unset = no password given). */
        int security(long accessPassword) {
            long given = Math.max(0, accessPassword);
            if (given != 0) return given == password(2) ? 1 : -1;
            return password(2) == 0 ? 1 : 0;
        }

        /** Word 0 of the UII bank: CRC-16 (poly 0x1021, preset 0xFFFF, inverted) over PC and UII. */
        void updateCrc() {
            int end = Math.min(2 + (banks[1][1] >> 11 & 0x1F), banks[1].length);
            int crc = 0xFFFF;
            for (int w = 1; w < end; w++) {
                for (int b = 15; b >= 0; b--) {
                    boolean feedback = ((banks[1][w] >> b & 1) ^ (crc >> 15 & 1)) != 0;
                    crc = crc << 1 & 0xFFFF;
                    if (feedback) crc ^= 0x1021;
                }
            }
            banks[1][0] = ~crc & 0xFFFF;
        }
    }

    /** The tags in front of the antenna, read once per file and kept, with every change, while the process runs. */
    private static final class Field {
        private static final Map<String, Field> FIELDS = new HashMap<>();
        final List<Tag> tags = new ArrayList<>();
        private final Map<String, JSONObject> products = new HashMap<>();

        static synchronized Field of(String path) {
            File file = new File(path).getAbsoluteFile().toPath().normalize().toFile();
            return FIELDS.computeIfAbsent(file.getPath(), p -> new Field(file));
        }

        /** {"tags": [tag, ...]}; a tag may carry "product", the data the look-up service knows for its UII. */
        private Field(File file) {
            try {
                JSONArray list = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
                        .getJSONArray("tags");
                for (int i = 0; i < list.length(); i++) {
                    try {
                        JSONObject o = list.getJSONObject(i);
                        Tag t = new Tag(o);
                        tags.add(t);
                        if (o.optJSONObject("product") != null) products.put(t.uiiHex(), o.getJSONObject("product"));
                    } catch (JSONException | RuntimeException e) {
                        Log.w(TAG, "field file " + file + ": tag " + i + " skipped: " + e);
                    }
                }
            } catch (IOException | JSONException e) {
                Log.w(TAG, "field file " + file + " not read, no tags: " + e);
            }
        }

        synchronized QRSProductData lookUp(String uii) {
            QRSProductData data = new QRSProductData();
            data.uii = uii;
            JSONObject p = products.get(uii.toUpperCase());
            if (p != null) {
                data.companyId = p.optString("companyId");
                data.productTypeId = p.optString("productTypeId");
                data.companyName = p.optString("companyName");
                data.productName = p.optString("productName");
                data.productDescription = p.optString("productDescription");
                data.productImage = p.optString("productImage");
                data.cloudTimestamp = p.optString("cloudTimestamp");
                data.productSerialNumber = p.optString("productSerialNumber");
                data.netContent = p.optString("netContent");
                data.globalProductCategory = p.optString("globalProductCategory");
            }
            return data;
        }
    }
}
