// Stand-in for the vendor's com.qti.qrs API (device service, licence server, product look-up); written from the app's calls.
package com.qti.qrs;

public class QRSAntennaID {
    private final int antennaId;

    public QRSAntennaID() {
        this(0);
    }

    public QRSAntennaID(int antennaId) {
        this.antennaId = antennaId;
    }

    public int getAntenna_id() {
        return antennaId;
    }

    @Override
    public String toString() {
        return "QRSAntennaID{" + antennaId + "}";
    }
}
