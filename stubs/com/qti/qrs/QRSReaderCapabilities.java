// Stand-in for the vendor's com.qti.qrs API (device service, licence server, product look-up); written from the app's calls.
package com.qti.qrs;

import java.util.ArrayList;

/** What the reader can do: regulatory tables and air protocol features. */
public class QRSReaderCapabilities {
    private QRSRegulatoryConfig regulatoryConfig =
            new QRSRegulatoryConfig(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
    private QRSAirProtocolConfig airProtocolConfig;

    public QRSReaderCapabilities() {
    }

    public QRSReaderCapabilities(QRSRegulatoryConfig regulatoryConfig, QRSAirProtocolConfig airProtocolConfig) {
        this.regulatoryConfig = regulatoryConfig;
        this.airProtocolConfig = airProtocolConfig;
    }

    public QRSRegulatoryConfig getqRSRegulatoryConfig() {
        return regulatoryConfig;
    }

    public QRSAirProtocolConfig getqRSAirProtocolConfig() {
        return airProtocolConfig;
    }

    @Override
    public String toString() {
        return "QRSReaderCapabilities{" + regulatoryConfig + ", " + airProtocolConfig + "}";
    }
}
