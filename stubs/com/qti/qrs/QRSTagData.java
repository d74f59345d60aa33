// Stand-in for the vendor's com.qti.qrs API (device service, licence server, product look-up); written from the app's calls.
package com.qti.qrs;

/** A tag to look up in the product service: its UII as hex. */
public class QRSTagData {
    private String uii = "";
    private int rssi;

    public String getUii() {
        return uii;
    }

    public void setUii(String uii) {
        this.uii = uii;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    @Override
    public String toString() {
        return "QRSTagData{uii=" + uii + ", rssi=" + rssi + "}";
    }
}
