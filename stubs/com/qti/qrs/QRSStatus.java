// Stand-in for the vendor's com.qti.qrs API (device service, licence server, product look-up); written from the app's calls.
package com.qti.qrs;

/** Result of a request: 0 accepted/success, other values are the service's status codes. */
public class QRSStatus {
    private final int status;

    public QRSStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "QRSStatus{status=" + status + "}";
    }
}
