// Stand-in for the vendor's com.qti.qrs API (device service, licence server, product look-up); written from the app's calls.
package com.qti.qrs;

/** Untraceable command (not supported by this reader; kept as given). */
public class QRSUntraceableParam {
    private boolean ubit;
    private int uii;
    private int tid;
    private boolean hideUser;
    private int range;

    public boolean isUbit() {
        return ubit;
    }

    public void setUbit(boolean ubit) {
        this.ubit = ubit;
    }

    public int getUii() {
        return uii;
    }

    public void setUii(int uii) {
        this.uii = uii;
    }

    public int getqRSTid() {
        return tid;
    }

    public void setqRSTid(int tid) {
        this.tid = tid;
    }

    public boolean isHideUser() {
        return hideUser;
    }

    public void setHideUser(boolean hideUser) {
        this.hideUser = hideUser;
    }

    public int getqRSRange() {
        return range;
    }

    public void setqRSRange(int range) {
        this.range = range;
    }

    @Override
    public String toString() {
        return "QRSUntraceableParam{u=" + ubit + ", uii=" + uii + ", tid=" + tid + ", hideUser=" + hideUser
                + ", range=" + range + "}";
    }
}
