// Stand-in for the vendor's com.qti.qrs API (device service, licence server, product look-up); written from the app's calls.
package com.qti.qrs;

import java.util.List;

/** One region domain (1-based code), its hop/frequency tables (kHz), max tx power and allowed phy modes (bit mask). */
public class QRSRegionDomainBasedCapability {
    private final int regionDomain;
    private final boolean hoppingEnabled;
    private final List<List<Integer>> freqTable;
    private final int maxAllowedTxPower;
    private final int phyModeTblMask;

    public QRSRegionDomainBasedCapability(int regionDomain, boolean hoppingEnabled, List<List<Integer>> freqTable,
                                          int maxAllowedTxPower, int phyModeTblMask) {
        this.regionDomain = regionDomain;
        this.hoppingEnabled = hoppingEnabled;
        this.freqTable = freqTable;
        this.maxAllowedTxPower = maxAllowedTxPower;
        this.phyModeTblMask = phyModeTblMask;
    }

    public int getqRSRegionDomain() {
        return regionDomain;
    }

    public boolean isHopping_enabled() {
        return hoppingEnabled;
    }

    public List<List<Integer>> getSupported_freq_table() {
        return freqTable;
    }

    public int getMax_allowed_tx_power() {
        return maxAllowedTxPower;
    }

    public int getSupported_phy_mode_tbl_msk() {
        return phyModeTblMask;
    }

    @Override
    public String toString() {
        return "QRSRegionDomainBasedCapability{regionDomain=" + regionDomain + ", hopping=" + hoppingEnabled
                + ", freqTable=" + freqTable + ", maxTxPower=" + maxAllowedTxPower + ", phyModeMask="
                + phyModeTblMask + "}";
    }
}
