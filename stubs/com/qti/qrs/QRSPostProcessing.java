// Stand-in for the vendor's com.qti.qrs API (device service, licence server, product look-up); written from the app's calls.
package com.qti.qrs;

import java.util.ArrayList;
import java.util.List;

/** Post filters and grouping of the report (kept as given; this reader does not apply them). */
public class QRSPostProcessing {
    private List<QRSPostFilter> filter = new ArrayList<>();
    private QRSGroup group = new QRSGroup();

    public QRSPostProcessing() {
    }

    public QRSPostProcessing(List<QRSPostFilter> filter, QRSGroup group) {
        this.filter = filter;
        this.group = group;
    }

    public List<QRSPostFilter> getFilter() {
        return filter;
    }

    public void setFilter(List<QRSPostFilter> filter) {
        this.filter = filter;
    }

    public QRSGroup getqRSGroup() {
        return group;
    }

    public void setqRSGroup(QRSGroup group) {
        this.group = group;
    }

    @Override
    public String toString() {
        return "QRSPostProcessing{filter=" + filter + ", group=" + group + "}";
    }
}
