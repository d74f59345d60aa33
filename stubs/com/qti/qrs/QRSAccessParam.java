// Stand-in for the vendor's com.qti.qrs API (device service, licence server, product look-up); written from the app's calls.
package com.qti.qrs;

import java.util.ArrayList;
import java.util.List;

public class QRSAccessParam {
    private boolean isMultiTag;
    private QRSAntennaID antennaID = new QRSAntennaID(0);
    private List<QRSAccessFilter> accessFilters = new ArrayList<>();

    public QRSAccessParam() {
    }

    public QRSAccessParam(boolean isMultiTag, QRSAntennaID antennaID, List<QRSAccessFilter> accessFilters) {
        this.isMultiTag = isMultiTag;
        this.antennaID = antennaID;
        this.accessFilters = accessFilters;
    }

    public boolean isIs_multi_tag() {
        return isMultiTag;
    }

    public void setIs_multi_tag(boolean isMultiTag) {
        this.isMultiTag = isMultiTag;
    }

    public QRSAntennaID getqRSAntennaID() {
        return antennaID;
    }

    public void setqRSAntennaID(QRSAntennaID antennaID) {
        this.antennaID = antennaID;
    }

    public List<QRSAccessFilter> getqRSAccessFilter() {
        return accessFilters;
    }

    public void setqRSAccessFilter(List<QRSAccessFilter> accessFilters) {
        this.accessFilters = accessFilters;
    }

    @Override
    public String toString() {
        return "QRSAccessParam{isMultiTag=" + isMultiTag + ", antenna=" + antennaID + ", filters=" + accessFilters + "}";
    }
}
