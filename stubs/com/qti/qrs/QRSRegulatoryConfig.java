// Stand-in for the vendor's com.qti.qrs API (device service, licence server, product look-up); written from the app's calls.
package com.qti.qrs;

import java.util.List;

/** Tx power table (dBm*100), the region domains the reader supports and its phy mode tables. */
public class QRSRegulatoryConfig {
    private final List<Integer> txPowerTable;
    private final List<QRSRegionDomainBasedCapability> regionDomains;
    private final List<QRSPhyModeTable> phyModeTables;

    public QRSRegulatoryConfig(List<Integer> txPowerTable, List<QRSRegionDomainBasedCapability> regionDomains,
                               List<QRSPhyModeTable> phyModeTables) {
        this.txPowerTable = txPowerTable;
        this.regionDomains = regionDomains;
        this.phyModeTables = phyModeTables;
    }

    public List<Integer> getTx_power_table() {
        return txPowerTable;
    }

    public List<QRSRegionDomainBasedCapability> getqRRegionDomainBasedCapability() {
        return regionDomains;
    }

    public List<QRSPhyModeTable> getqRSPhyModeTable() {
        return phyModeTables;
    }

    @Override
    public String toString() {
        return "QRSRegulatoryConfig{txPowerTable=" + txPowerTable + ", regionDomains=" + regionDomains
                + ", phyModeTables=" + phyModeTables + "}";
    }
}
