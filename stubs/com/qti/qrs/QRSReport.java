// Stand-in for the vendor's com.qti.qrs API (device service, licence server, product look-up); written from the app's calls.
package com.qti.qrs;

import java.util.ArrayList;
import java.util.List;

/** One tag in a tag report: its UII (bytes), the fields the report params ask for, and access results. */
public class QRSReport {
    // Filled by QRSReader; a field whose valid flag is false carries no value.
    List<Integer> uii = new ArrayList<>();
    int pc;
    boolean pcValid;
    int crc;
    boolean crcValid;
    int xpcW1;
    boolean xpcW1Valid;
    int xpcW2;
    boolean xpcW2Valid;
    int peakRssiDbm100;
    boolean peakRssiValid;
    int tagFoundCount;
    List<QRSAccessOpResult> opResults = new ArrayList<>();

    public List<Integer> get_Uii_data() {
        return uii;
    }

    public void set_Uii_data(List<Integer> uii) {
        this.uii = uii;
    }

    public int get_PC() {
        return pc;
    }

    public boolean get_PcValid() {
        return pcValid;
    }

    public int get_CRC() {
        return crc;
    }

    public boolean get_CRC_valid() {
        return crcValid;
    }

    public int get_XPC_W1() {
        return xpcW1;
    }

    public boolean get_XPC_W1_valid() {
        return xpcW1Valid;
    }

    public int get_XPC_W2() {
        return xpcW2;
    }

    public boolean get_XPC_W2_valid() {
        return xpcW2Valid;
    }

    public int get_Peak_rssi_dbm100() {
        return peakRssiDbm100;
    }

    public void set_Peak_rssi_dbm100(int peakRssiDbm100) {
        this.peakRssiDbm100 = peakRssiDbm100;
    }

    public boolean get_Peak_rssi_valid() {
        return peakRssiValid;
    }

    public void set_Peak_rssi_valid(boolean peakRssiValid) {
        this.peakRssiValid = peakRssiValid;
    }

    public int get_Tag_found_count() {
        return tagFoundCount;
    }

    public void set_Tag_found_count(int tagFoundCount) {
        this.tagFoundCount = tagFoundCount;
    }

    public List<QRSAccessOpResult> get_qRSOpResult() {
        return opResults;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder("QRSReport{uii=");
        for (int b : uii) {
            s.append(String.format("%02X", b));
        }
        s.append(", count=").append(tagFoundCount);
        if (peakRssiValid) s.append(", peakRssi=").append(peakRssiDbm100);
        if (pcValid) s.append(String.format(", pc=%04X", pc));
        if (crcValid) s.append(String.format(", crc=%04X", crc));
        if (xpcW1Valid) s.append(String.format(", xpcW1=%04X", xpcW1));
        if (xpcW2Valid) s.append(String.format(", xpcW2=%04X", xpcW2));
        if (!opResults.isEmpty()) s.append(", opResults=").append(opResults);
        return s.append('}').toString();
    }
}
