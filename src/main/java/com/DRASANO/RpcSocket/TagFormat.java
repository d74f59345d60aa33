/*
 * Holds one product entry together with the radio fields of a tag read, and passes it between
 * Android components as a Parcelable. The product fields (resource id, name, description, price)
 * have no setters, so a constructor fixes them. The count, UII and read fields can be changed
 * later through setters. writeToParcel and the Parcel constructor are a matched pair: CREATOR
 * calls the Parcel constructor, which must read the twelve fields back in exactly the order they
 * were written.
 */
package com.DRASANO.RpcSocket;

import android.os.Parcel;
import android.os.Parcelable;

public class TagFormat implements Parcelable {

    /**
     * Leaves every field at its default (ints 0, strings null), so getters return those values
     * until setters are called. The product fields stay that way because they have no setters.
     */
    public TagFormat() {

    }

    /**
     * Product-only form: productCount stays 0 and uii stays null until setProductCount and setUii
     * are called.
     */
    public TagFormat(int resourceId, String productName, String productDesc, int productPrice) {
        this.resourceId = resourceId;
        this.productName = productName;
        this.productDesc = productDesc;
        this.productPrice = productPrice;
    }

    public TagFormat(int resourceId, String productName, String productDesc, int productPrice, int productCount, String uii) {
        this.resourceId = resourceId;
        this.productName = productName;
        this.productDesc = productDesc;
        this.productPrice = productPrice;
        this.productCount = productCount;
        this.uii = uii;
    }

    public static final int INVALID = -1;

    private int resourceId;
    private String productName;
    private String productDesc;
    private int productPrice;
    private int productCount;
    private String uii;
    private int peakRSSI;
    private int pc;
    private int xpcW1;
    private int xpcW2;
    private int crc;
    private String qrsAccessOpResult;


    public void setProductCount(int productCount) {
        this.productCount = productCount;
    }

    public void setUii(String uii) {
        this.uii = uii;
    }

    public void setPeakRSSI(int peakRSSI) {
        this.peakRSSI = peakRSSI;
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

    public void setQrsAccessOpResult(String qrsAccessOpResult) {
        this.qrsAccessOpResult = qrsAccessOpResult;
    }

    public int getResourceId() {
        return resourceId;
    }

    public String getProductName() {
        return productName;
    }

    public String getUIIData() {
        return uii;
    }

    public String getProductDesc() {
        return productDesc;
    }

    public int getProductPrice() {
        return productPrice;
    }

    public int getProductCount() {
        return productCount;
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

    public String getQrsAccessOpResult() {
        return qrsAccessOpResult;
    }

    @Override
    public String toString() {
        return "Tag{" +
                "resourceId=" + resourceId +
                ", productName='" + productName + '\'' +
                ", productDesc='" + productDesc + '\'' +
                ", productPrice=" + productPrice +
                ", productCount=" + productCount +
                ", uii='" + uii + '\'' +
                ", peakRSSI=" + peakRSSI +
                ", pc=" + pc +
                ", xpcW1=" + xpcW1 +
                ", xpcW2=" + xpcW2 +
                ", crc=" + crc +
                ", qrsAccessOpResult=" + qrsAccessOpResult +
                '}';
    }

    /**
     * Reads fields in the same sequence writeToParcel wrote them. Parcel stores values by
     * position, so adding, removing or reordering a field in one method and not the other shifts
     * every later value into the wrong field.
     */
    protected TagFormat(Parcel in) {
        resourceId = in.readInt();
        productName = in.readString();
        productDesc = in.readString();
        productPrice = in.readInt();
        productCount = in.readInt();
        uii = in.readString();
        peakRSSI = in.readInt();
        pc = in.readInt();
        xpcW1 = in.readInt();
        xpcW2 = in.readInt();
        crc = in.readInt();
        qrsAccessOpResult = in.readString();
    }

    @Override
    public int describeContents() {
        // 0 declares that the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Strings may be null: Parcel.writeString records null and readString returns it, so a
        // null name, description or UII survives the round trip.
        parcel.writeInt(resourceId);
        parcel.writeString(productName);
        parcel.writeString(productDesc);
        parcel.writeInt(productPrice);
        parcel.writeInt(productCount);
        parcel.writeString(uii);
        parcel.writeInt(peakRSSI);
        parcel.writeInt(pc);
        parcel.writeInt(xpcW1);
        parcel.writeInt(xpcW2);
        parcel.writeInt(crc);
        parcel.writeString(qrsAccessOpResult);
    }

    /**
     * The Parcelable contract requires this static field, and the platform uses it to rebuild
     * instances. newArray only allocates an empty array of the requested size.
     */
    public static final Creator<TagFormat> CREATOR = new Creator<TagFormat>() {
        @Override
        public TagFormat createFromParcel(Parcel in) {
            return new TagFormat(in);
        }

        @Override
        public TagFormat[] newArray(int size) {
            return new TagFormat[size];
        }
    };

}
