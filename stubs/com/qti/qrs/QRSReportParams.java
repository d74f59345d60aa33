// Stand-in for the vendor's com.qti.qrs API (device service, licence server, product look-up); written from the app's calls.
package com.qti.qrs;

/**
 * When tag reports are sent (trigger type 0 after N tags, 1 every N ms, 2 every N rounds, 3 continuously,
 * 4 only on fetchTags) and which report fields are filled.
 */
public class QRSReportParams {
    private int triggerType;
    private int numberOfTriggerEvent = 1;
    private boolean firstFoundTimeStamp;
    private boolean lastFoundTimeStamp;
    private boolean peakRssi;
    private boolean tagFoundCount;
    private boolean pc;
    private boolean crc;
    private boolean xpc;
    private boolean dup;
    private QRSPostProcessing postProcessing = new QRSPostProcessing();

    public QRSReportParams() {
    }

    public QRSReportParams(int triggerType, int numberOfTriggerEvent, boolean firstFoundTimeStamp,
                           boolean lastFoundTimeStamp, boolean peakRssi, boolean tagFoundCount, boolean pc,
                           boolean crc, boolean xpc, QRSPostProcessing postProcessing) {
        this.triggerType = triggerType;
        this.numberOfTriggerEvent = numberOfTriggerEvent;
        this.firstFoundTimeStamp = firstFoundTimeStamp;
        this.lastFoundTimeStamp = lastFoundTimeStamp;
        this.peakRssi = peakRssi;
        this.tagFoundCount = tagFoundCount;
        this.pc = pc;
        this.crc = crc;
        this.xpc = xpc;
        this.postProcessing = postProcessing;
    }

    public int getTrigger_type() {
        return triggerType;
    }

    public void setTrigger_type(int triggerType) {
        this.triggerType = triggerType;
    }

    public int getNumber_of_trigger_event() {
        return numberOfTriggerEvent;
    }

    public void setNumber_of_trigger_event(int numberOfTriggerEvent) {
        this.numberOfTriggerEvent = numberOfTriggerEvent;
    }

    public boolean isEnable_first_found_time_stamp() {
        return firstFoundTimeStamp;
    }

    public void setReport_first_found_time_stamp(boolean enable) {
        firstFoundTimeStamp = enable;
    }

    public boolean isEnable_last_found_time_stamp() {
        return lastFoundTimeStamp;
    }

    public void setReport_last_found_time_stamp(boolean enable) {
        lastFoundTimeStamp = enable;
    }

    public boolean isEnable_peak_rssi() {
        return peakRssi;
    }

    public void setReport_peak_rssi(boolean enable) {
        peakRssi = enable;
    }

    public boolean isEnable_tag_found_count() {
        return tagFoundCount;
    }

    public void setReport_tag_found_count(boolean enable) {
        tagFoundCount = enable;
    }

    public boolean isEnable_pc() {
        return pc;
    }

    public void setReport_pc(boolean enable) {
        pc = enable;
    }

    public boolean isEnable_crc() {
        return crc;
    }

    public void setReport_crc(boolean enable) {
        crc = enable;
    }

    public boolean isEnable_xpc() {
        return xpc;
    }

    public void setReport_xpc(boolean enable) {
        xpc = enable;
    }

    public boolean isEnable_dup() {
        return dup;
    }

    public void setReport_dup(boolean enable) {
        dup = enable;
    }

    public QRSPostProcessing getqRSPostProcessing() {
        return postProcessing;
    }

    public void setqRSPostProcessing(QRSPostProcessing postProcessing) {
        this.postProcessing = postProcessing;
    }

    @Override
    public String toString() {
        return "QRSReportParams{triggerType=" + triggerType + ", N=" + numberOfTriggerEvent + ", firstFound="
                + firstFoundTimeStamp + ", lastFound=" + lastFoundTimeStamp + ", peakRssi=" + peakRssi
                + ", tagFoundCount=" + tagFoundCount + ", pc=" + pc + ", crc=" + crc + ", xpc=" + xpc + ", dup="
                + dup + "}";
    }
}
