// Stand-in for the vendor's com.qti.qrs API (device service, licence server, product look-up); written from the app's calls.
package com.qti.qrs;

/** One access command: type 0 read, 1 write, 2 authenticate, 3 other (kill, lock, ...). */
public class QRSAccessSequence {
    private int accessCmdType;
    private boolean isActive = true;
    private QRSReadParam readParam;
    private QRSWriteParam writeParam;
    private QRSAuthParam authParam;
    private QRSOtherParam otherParam;

    public int getAccessCmdType() {
        return accessCmdType;
    }

    public void setAccessCmdType(int accessCmdType) {
        this.accessCmdType = accessCmdType;
    }

    public boolean getIsActive() {
        return isActive;
    }

    public void setIsActive(boolean isActive) {
        this.isActive = isActive;
    }

    public QRSReadParam getqRSReadParam() {
        return readParam;
    }

    public void setqRSReadParam(QRSReadParam readParam) {
        this.readParam = readParam;
    }

    public QRSWriteParam getqRSWriteParam() {
        return writeParam;
    }

    public void setqRSWriteParam(QRSWriteParam writeParam) {
        this.writeParam = writeParam;
    }

    public QRSAuthParam getqRSAuthParam() {
        return authParam;
    }

    public void setqRSAuthParam(QRSAuthParam authParam) {
        this.authParam = authParam;
    }

    public QRSOtherParam getqRSOtherParam() {
        return otherParam;
    }

    public void setqRSOtherParam(QRSOtherParam otherParam) {
        this.otherParam = otherParam;
    }

    @Override
    public String toString() {
        return "QRSAccessSequence{type=" + accessCmdType + ", isActive=" + isActive + ", read=" + readParam
                + ", write=" + writeParam + ", auth=" + authParam + ", other=" + otherParam + "}";
    }
}
