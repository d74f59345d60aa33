/*
 * Holds the data from one tag read (UII, count, peak RSSI, PC/XPC words, CRC and a list of
 * QRSAccessOpResult entries) and passes it between components as a Parcelable. Every call to
 * setPeakRSSI stamps lastRSSIUpdateTime with the current wall-clock time, and TagRSSIAdapter
 * compares that time with now to decide whether the reading is stale. Parceling writes and reads
 * the nine fields in one fixed order, including the timestamp, so a rebuilt Tag keeps the age of
 * its last RSSI update instead of looking freshly read.
 */
package com.DRASANO.Tag;

import android.os.Parcel;
import android.os.Parcelable;

import com.qti.qrs.QRSAccessOpResult;

import java.util.ArrayList;
import java.util.List;

public class Tag implements Parcelable {

    /**
     * Sentinel peak RSSI meaning there is no usable reading. The adapters test for it before
     * converting to dBm or a percentage.
     */
    public static final int INVALID = -1;


    private int productCount;
    private String uii;
    private int peakRSSI;
    private int pc;
    private int xpcW1;
    private int xpcW2;
    private int crc;
    private List<QRSAccessOpResult> qrsAccessOpResult;
    private long lastRSSIUpdateTime;

    /**
     * Starts the clock at creation, so a new tag does not count as stale before its first RSSI
     * arrives. The result list also starts empty rather than null.
     */
    public Tag() {
        lastRSSIUpdateTime = System.currentTimeMillis();
        qrsAccessOpResult = new ArrayList<>();
    }

    public void setProductCount(int productCount) {
        this.productCount = productCount;
    }

    public void setUii(String uii) {
        this.uii = uii;
    }

    /**
     * Any call resets the timestamp, even one with an unchanged value. A tag whose RSSI is set
     * again within 2000 ms therefore stays fresh under TagRSSIAdapter's timeout check.
     */
    public void setPeakRSSI(int peakRSSI) {
        this.peakRSSI = peakRSSI;
        lastRSSIUpdateTime = System.currentTimeMillis();
    }

    public void setPc(int pc) {
        this.pc = pc;
    }

    public void setXpcW1(int xpcW1) {
        this.xpcW1 = xpcW1;
    }

    public void setXpcW2(int xpcW2) {
        this.xpcW2 = xpcW2;
    }

    public void setCrc(int crc) {
        this.crc = crc;
    }

    /**
     * Stores the given list reference as it is, so later changes to that list show through
     * getQrsAccessOpResult. Passing null replaces the empty default with null.
     */
    public void setQrsAccessOpResult(List<QRSAccessOpResult> qrsAccessOpResult) {
        this.qrsAccessOpResult = qrsAccessOpResult;
    }

    public int getProductCount() {
        return productCount;
    }

    public String getUIIData() {
        return uii;
    }

    public int getPeakRSSI() {
        return peakRSSI;
    }

    public int getPc() {
        return pc;
    }

    public int getXpcW1() {
        return xpcW1;
    }

    public int getXpcW2() {
        return xpcW2;
    }

    public int getCrc() {
        return crc;
    }

    public List<QRSAccessOpResult> getQrsAccessOpResult() {
        return qrsAccessOpResult;
    }

    public long getLastRSSIUpdateTime() {
        return lastRSSIUpdateTime;
    }

    public void setLastRSSIUpdateTime(long lastRSSIUpdateTime) {
        this.lastRSSIUpdateTime = lastRSSIUpdateTime;
    }

    @Override
    public String toString() {
        return "Tag{" +
                "productCount=" + productCount +
                ", uii='" + uii + '\'' +
                ", peakRSSI=" + peakRSSI +
                ", pc=" + pc +
                ", xpcW1=" + xpcW1 +
                ", xpcW2=" + xpcW2 +
                ", crc=" + crc +
                ", qrsAccessOpResult=" + qrsAccessOpResult +
                '}';
    }

    protected Tag(Parcel in) {
        productCount = in.readInt();
        uii = in.readString();
        peakRSSI = in.readInt();
        pc = in.readInt();
        xpcW1 = in.readInt();
        xpcW2 = in.readInt();
        crc = in.readInt();
        // Uses QRSAccessOpResult's CREATOR to rebuild each element of the list that writeTypedList
        // wrote.
        qrsAccessOpResult = in.createTypedArrayList(QRSAccessOpResult.CREATOR);
        lastRSSIUpdateTime = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(productCount);
        parcel.writeString(uii);
        parcel.writeInt(peakRSSI);
        parcel.writeInt(pc);
        parcel.writeInt(xpcW1);
        parcel.writeInt(xpcW2);
        parcel.writeInt(crc);
        parcel.writeTypedList(qrsAccessOpResult);
        parcel.writeLong(lastRSSIUpdateTime);
    }

    public static final Creator<Tag> CREATOR = new Creator<Tag>() {
        @Override
        public Tag createFromParcel(Parcel in) {
            return new Tag(in);
        }

        @Override
        public Tag[] newArray(int size) {
            return new Tag[size];
        }
    };


}
