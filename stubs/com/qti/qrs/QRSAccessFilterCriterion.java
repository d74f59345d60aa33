// Stand-in for the vendor's com.qti.qrs API (device service, licence server, product look-up); written from the app's calls.
package com.qti.qrs;

/** 0 MISMATCH (tags that do not match the pattern), 1 MATCH (tags that match it). */
public class QRSAccessFilterCriterion {
    private int criterion = 1;

    public QRSAccessFilterCriterion() {
    }

    public QRSAccessFilterCriterion(int criterion) {
        this.criterion = criterion;
    }

    public int getAccessFilterCriterion() {
        return criterion;
    }

    public void setAccessFilterCriterion(int criterion) {
        this.criterion = criterion;
    }

    @Override
    public String toString() {
        return "QRSAccessFilterCriterion{" + criterion + "}";
    }
}
