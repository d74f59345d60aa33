// Stand-in for the vendor's com.qti.qrs API (device service, licence server, product look-up); written from the app's calls.
package com.qti.qrs;

import java.util.List;

public class QRSReportList {
    private final List<QRSReport> reports;

    public QRSReportList(List<QRSReport> reports) {
        this.reports = reports;
    }

    public List<QRSReport> getReports() {
        return reports;
    }

    @Override
    public String toString() {
        return "QRSReportList" + reports;
    }
}
