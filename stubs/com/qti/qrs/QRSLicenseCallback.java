// Stand-in for the vendor's com.qti.qrs API (device service, licence server, product look-up); written from the app's calls.
package com.qti.qrs;

/** Answers of the licence server; called from the service's own thread. */
public interface QRSLicenseCallback {
    void onLicenseRegisterQRSService(QRSStatus status);

    void onLicenseInValid();

    void onLicenseInstalled(QRSStatus status);

    void onLicenseRevoked(QRSStatus status);
}
