// Stand-in for the vendor's com.qti.qrs API (device service, licence server, product look-up); written from the app's calls.
package com.qti.qrs;

import java.util.ArrayList;
import java.util.List;

/** Grouping of the report: type 0 by RSSI groups, 1 by a hex mask in a memory bank. */
public class QRSGroup {
    private int groupingType;
    private QRSMemoryBank memoryBank = new QRSMemoryBank(1);
    private int pointer;
    private int length;
    private String tagMaskToCompare = "";
    private List<Integer> rssiGroup = new ArrayList<>();

    public QRSGroup() {
    }

    public QRSGroup(int groupingType, QRSMemoryBank memoryBank, int pointer, int length, String tagMaskToCompare,
                    List<Integer> rssiGroup) {
        this.groupingType = groupingType;
        this.memoryBank = memoryBank;
        this.pointer = pointer;
        this.length = length;
        this.tagMaskToCompare = tagMaskToCompare;
        this.rssiGroup = rssiGroup;
    }

    public int getGroupingType() {
        return groupingType;
    }

    public void setGroupingType(int groupingType) {
        this.groupingType = groupingType;
    }

    public QRSMemoryBank getqRSMemoryBank() {
        return memoryBank;
    }

    public void setqRSMemoryBank(QRSMemoryBank memoryBank) {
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

    public List<Integer> getRssiGroup() {
        return rssiGroup;
    }

    public void setRssiGroup(List<Integer> rssiGroup) {
        this.rssiGroup = rssiGroup;
    }

    @Override
    public String toString() {
        return "QRSGroup{type=" + groupingType + ", memoryBank=" + memoryBank + ", pointer=" + pointer + ", length="
                + length + ", mask=" + tagMaskToCompare + ", rssiGroup=" + rssiGroup + "}";
    }
}
