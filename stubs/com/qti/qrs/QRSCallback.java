// Stand-in for the vendor's com.qti.qrs API (device service, licence server, product look-up); written from the app's calls.
package com.qti.qrs;

import java.util.List;

/** Answers and reports of the reader service; called from the service's own thread. */
public interface QRSCallback {
    void onRegisterQRSService(QRSStatus status);

    void onActivate(QRSStatus status);

    void onDeactivate(QRSStatus status);

    void onTagReport(List<QRSReportList> reports);

    void onFetchReaderCap(QRSReaderCapabilities capabilities);

    void onConfigApplied(QRSStatus status);

    void onFetchConfig(QRSStatus status, QRSSetReaderConfig rfConfig, List<QRSPreFilterParam> preFilters,
                       QRSSingulationControl singulation, QRSStartStopTriggers triggers, QRSReportParams reportParams);

    void onReaderPause(QRSStatus status);

    void onReaderResume();

    void onScanStarted(QRSStatus status);

    void onScanCompleted(QRSStatus status);

    void onAccessOperationStarted(QRSStatus status);

    void onAccessOperationCompleted(QRSStatus status);

    void onSearchStarted(QRSStatus status);

    void onSearchStopped(QRSStatus status);

    void onFetchTagRSSIStarted(QRSStatus status);

    void onFetchTagRSSIStopped(QRSStatus status);

    void onBufferFullWarning(int tagStored, int maxTagStored);

    void onBufferFull();

    void onTagStorageSettings(int maxTagStored);

    void onTagDataResolved(QRSProductData productData);

    void onPresetsOverridden(QRSStatus status);

    void onPresetsReceived(QRSPresets presets);
}
