// Stand-in for the vendor's com.qti.qrs API (device service, licence server, product look-up); written from the app's calls.
package com.qti.qrs;

import java.util.ArrayList;
import java.util.List;

/** Selects tags for access: bit pattern (bytes) under a mask (bytes), from bit msbPtr of a memory bank. */
public class QRSAccessFilter {
    private boolean isActive = true;
    private QRSMemoryBank memoryBank = new QRSMemoryBank(1);
    private int msbPtr;
    private List<Integer> tagPattern = new ArrayList<>();
    private int tagPatternBitCount;
    private List<Integer> tagPatternMask = new ArrayList<>();
    private QRSAccessFilterCriterion criterion = new QRSAccessFilterCriterion();

    public boolean getIsActive() {
        return isActive;
    }

    public void setIsActive(boolean isActive) {
        this.isActive = isActive;
    }

    public QRSMemoryBank getqRSMemoryBank() {
        return memoryBank;
    }

    public void setqRSMemoryBank(QRSMemoryBank memoryBank) {
        this.memoryBank = memoryBank;
    }

    public int getMSBPtr() {
        return msbPtr;
    }

    public void setMSBPtr(int msbPtr) {
        this.msbPtr = msbPtr;
    }

    public List<Integer> getTagPattern() {
        return tagPattern;
    }

    public void setTagPattern(List<Integer> tagPattern) {
        this.tagPattern = tagPattern;
    }

    public int getTagPatternBitCount() {
        return tagPatternBitCount;
    }

    public void setTagPatternBitCount(int tagPatternBitCount) {
        this.tagPatternBitCount = tagPatternBitCount;
    }

    public List<Integer> getTagPatternMask() {
        return tagPatternMask;
    }

    public void setTagPatternMask(List<Integer> tagPatternMask) {
        this.tagPatternMask = tagPatternMask;
    }

    public QRSAccessFilterCriterion getqRSAccessFilterCriterion() {
        return criterion;
    }

    public void setqRSAccessFilterCriterion(QRSAccessFilterCriterion criterion) {
        this.criterion = criterion;
    }

    @Override
    public String toString() {
        return "QRSAccessFilter{isActive=" + isActive + ", memoryBank=" + memoryBank + ", msbPtr=" + msbPtr
                + ", tagPattern=" + tagPattern + ", bitCount=" + tagPatternBitCount + ", mask=" + tagPatternMask
                + ", criterion=" + criterion + "}";
    }
}
