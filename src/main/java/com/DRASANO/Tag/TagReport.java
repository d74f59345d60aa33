/*
 * Holds the state of one scan report: the latest QRSReport, the tag count from the previous
 * report, stopped and resolved flags, product data, and the time the report was last replaced.
 * setQrsReport stamps lastRSSIUpdateTime with the current time whenever a report is stored, so the
 * timestamp follows report arrival rather than construction.
 */
package com.DRASANO.Tag;

import android.util.Log;

import com.qti.qrs.QRSProductData;
import com.qti.qrs.QRSReport;

public class TagReport {

    /**
     * The name is taken from the runtime class, so a subclass logs under its own name.
     */
    private final String LOG_TAG = getClass().getSimpleName();
    public final int SCAN_STOPPED = 1;

    private QRSReport qrsReport;
    private int prevTagCount;
    private boolean isStopped;
    private boolean isResolved;
    private QRSProductData productData;
    private long lastRSSIUpdateTime;

    /**
     * Unlike the three-argument constructor, this one creates a fresh qrsReport and productData
     * and starts the timestamp. Both getters therefore return non-null objects until a setter
     * replaces them.
     */
    public TagReport() {
        Log.d(LOG_TAG, "TagReport constructor called");
        qrsReport = new QRSReport();
        productData = new QRSProductData();
        isResolved = false;
        lastRSSIUpdateTime = System.currentTimeMillis();
        Log.d(LOG_TAG, "lastRSSIUpdateTime inside constructor" + lastRSSIUpdateTime);
    }

    /**
     * Leaves productData null, isResolved false and lastRSSIUpdateTime 0 until they are set. A
     * timestamp of 0 reads as far in the past to any age comparison.
     */
    public TagReport(QRSReport qrsReport, int prevTagCount, boolean isStopped) {
        this.qrsReport = qrsReport;
        this.prevTagCount = prevTagCount;
        this.isStopped = isStopped;
    }

    public QRSReport getQrsReport() {
        return qrsReport;
    }

    public int getPrevTagCount() {
        return prevTagCount;
    }

    public boolean getIsStopped() {
        return isStopped;
    }

    public QRSProductData getProductData() {
        return productData;
    }

    public boolean isResolved() {
        return isResolved;
    }

    public void setQrsReport(QRSReport qrsReport) {
        Log.d(LOG_TAG, "setQrsReport");
        this.qrsReport = qrsReport;
        lastRSSIUpdateTime = System.currentTimeMillis();
        Log.d(LOG_TAG, "lastRSSIUpdateTime inside setQrsReport" + lastRSSIUpdateTime);
    }

    public void setPrevTagCount(int prevTagCount) {
        this.prevTagCount = prevTagCount;
    }

    public void setIsStopped(boolean isStopped) {
        this.isStopped = isStopped;
    }

    public void setProductData(QRSProductData productData) {
        this.productData = productData;
    }

    public void setResolved(boolean resolved) {
        isResolved = resolved;
    }

    public long getLastRSSIUpdateTime() {
        return lastRSSIUpdateTime;
    }

    public void setLastRSSIUpdateTime(long lastRSSIUpdateTime) {
        this.lastRSSIUpdateTime = lastRSSIUpdateTime;
    }

    @Override
    public String toString() {
        return "TagReport{" +
                "qrsReport=" + qrsReport +
                ", prevTagCount=" + prevTagCount +
                ", isStopped=" + isStopped +
                ", isResolved=" + isResolved +
                ", productData=" + productData +
                '}';
    }
}
