// Stand-in for the vendor's com.qti.qrs API (device service, licence server, product look-up); written from the app's calls.
package com.qti.qrs;

/** What the product look-up service knows about a tag's UII (hex). Unknown fields are empty strings. */
public class QRSProductData {
    // Filled by QRSReader from the field file.
    String uii = "";
    String companyId = "";
    String productTypeId = "";
    String companyName = "";
    String productName = "";
    String productDescription = "";
    String productImage = "";
    String cloudTimestamp = "";
    String productSerialNumber = "";
    String netContent = "";
    String globalProductCategory = "";

    public String getUii() {
        return uii;
    }

    public String getCompanyId() {
        return companyId;
    }

    public String getProductTypeId() {
        return productTypeId;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getProductName() {
        return productName;
    }

    public String getProductDescription() {
        return productDescription;
    }

    public String getProductImage() {
        return productImage;
    }

    public String getCloudTimestamp() {
        return cloudTimestamp;
    }

    public String getProductSerialNumber() {
        return productSerialNumber;
    }

    public String getNetContent() {
        return netContent;
    }

    public String getGlobalProductCategory() {
        return globalProductCategory;
    }

    @Override
    public String toString() {
        return "QRSProductData{uii=" + uii + ", companyName=" + companyName + ", productName=" + productName + "}";
    }
}
