// Stand-in for the vendor's com.qti.qrs API (device service, licence server, product look-up); written from the app's calls.
package com.qti.qrs;

/** action: 0 UNLOCK, 1 PERMA_UNLOCK, 2 RW (lock), 3 PERMA_LOCK; data field: 0 kill pwd, 1 access pwd, 2 UII, 3 TID, 4 user. */
public class QRSLockParam {
    private int action;
    private int dataField;

    public QRSLockParam() {
    }

    public QRSLockParam(int action, int dataField) {
        this.action = action;
        this.dataField = dataField;
    }

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public int getData_field() {
        return dataField;
    }

    public void setData_field(int dataField) {
        this.dataField = dataField;
    }

    @Override
    public String toString() {
        return "QRSLockParam{action=" + action + ", dataField=" + dataField + "}";
    }
}
