// Stand-in for the vendor's com.qti.qrs API (device service, licence server, product look-up); written from the app's calls.
package com.qti.qrs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Inventory session, target flag (A/B) and which SL state takes part (all, not selected, selected). */
public class QRSSingulationControl {
    private int session;
    private int tagCount;
    private int tagInCoverageTimeMs;
    private int target;
    private int selSl;

    public QRSSingulationControl() {
    }

    public QRSSingulationControl(int session, int tagCount, int tagInCoverageTimeMs, int target, int selSl) {
        this.session = session;
        this.tagCount = tagCount;
        this.tagInCoverageTimeMs = tagInCoverageTimeMs;
        this.target = target;
        this.selSl = selSl;
    }

    public int getSession() {
        return session;
    }

    public void setSession(int session) {
        this.session = session;
    }

    public int getTag_count() {
        return tagCount;
    }

    public void setTag_count(int tagCount) {
        this.tagCount = tagCount;
    }

    public int getTag_in_coverage_time_ms() {
        return tagInCoverageTimeMs;
    }

    public void setTag_in_coverage_time_ms(int tagInCoverageTimeMs) {
        this.tagInCoverageTimeMs = tagInCoverageTimeMs;
    }

    public int getqRSTarget() {
        return target;
    }

    public void setqRSTarget(int target) {
        this.target = target;
    }

    public int getqRSSelSl() {
        return selSl;
    }

    public void setqRSSelSl(int selSl) {
        this.selSl = selSl;
    }

    public static List<String> getSupportedSessionList() {
        return new ArrayList<>(Arrays.asList("S0", "S1", "S2", "S3"));
    }

    public static List<String> getSupportedTargetList() {
        return new ArrayList<>(Arrays.asList("A", "B"));
    }

    /** 2 takes only the tags a pre-filter selected. */
    public static List<String> getSupportedSelList() {
        return new ArrayList<>(Arrays.asList("ALL", "NOT_SL", "SL"));
    }

    @Override
    public String toString() {
        return "QRSSingulationControl{session=" + session + ", tagCount=" + tagCount + ", tagInCoverageTimeMs="
                + tagInCoverageTimeMs + ", target=" + target + ", selSl=" + selSl + "}";
    }
}
