// Stand-in for the vendor's com.qti.qrs API (device service, licence server, product look-up); written from the app's calls.
package com.qti.qrs;

/** Filtering type 0 by RSSI (min..max), 1 by a hex mask in a memory bank. */
public class QRSPostFilter {
    private int filteringType;
    private int minRSSI;
    private int maxRSSI;
    private QRSMemoryBank memoryBank = new QRSMemoryBank(1);
    private int pointer;
    private int length;
    private String tagMaskToCompare = "";

    public int getFilteringType() {
        return filteringType;
    }

    public void setFilteringType(int filteringType) {
        this.filteringType = filteringType;
    }

    public int getMinRSSI() {
        return minRSSI;
    }

    public void setMinRSSI(int minRSSI) {
        this.minRSSI = minRSSI;
    }

    public int getMaxRSSI() {
        return maxRSSI;
    }

    public void setMaxRSSI(int maxRSSI) {
        this.maxRSSI = maxRSSI;
    }

    public QRSMemoryBank getQrsMemoryBank() {
        return memoryBank;
    }

    public void setQrsMemoryBank(QRSMemoryBank memoryBank) {
        this.memoryBank = memoryBank;
    }

    public int getPointer() {
        return pointer;
    }

    public void setPointer(int pointer) {
        this.pointer = pointer;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public String getTagMaskToCompare() {
        return tagMaskToCompare;
    }

    public void setTagMaskToCompare(String tagMaskToCompare) {
        this.tagMaskToCompare = tagMaskToCompare;
    }

    @Override
    public String toString() {
        return "QRSPostFilter{type=" + filteringType + ", minRSSI=" + minRSSI + ", maxRSSI=" + maxRSSI
                + ", memoryBank=" + memoryBank + ", pointer=" + pointer + ", length=" + length + ", mask="
                + tagMaskToCompare + "}";
    }
}
