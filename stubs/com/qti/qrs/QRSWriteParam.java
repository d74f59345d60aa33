// Stand-in for the vendor's com.qti.qrs API (device service, licence server, product look-up); written from the app's calls.
package com.qti.qrs;

import java.util.ArrayList;
import java.util.List;

/** Write command; write data is a list of bytes, two per word. Numeric fields never set hold UNINITIALIZED. */
public class QRSWriteParam {
    private QRSMemoryBank memBank = new QRSMemoryBank(QRSReadParam.UNINITIALIZED);
    private QRSOpcode opCode = new QRSOpcode(QRSReadParam.UNINITIALIZED);
    private long accessPassword = QRSReadParam.UNINITIALIZED;
    private int wordPtr = QRSReadParam.UNINITIALIZED;
    private List<Integer> writeData = new ArrayList<>();

    public QRSMemoryBank getMemBank() {
        return memBank;
    }

    public void setMemBank(QRSMemoryBank memBank) {
        this.memBank = memBank;
    }

    public QRSOpcode getOpCode() {
        return opCode;
    }

    public void setOpCode(QRSOpcode opCode) {
        this.opCode = opCode;
    }

    public long getAccess_password() {
        return accessPassword;
    }

    public void setAccess_password(long accessPassword) {
        this.accessPassword = accessPassword;
    }

    public int getWord_ptr() {
        return wordPtr;
    }

    public void setWord_ptr(int wordPtr) {
        this.wordPtr = wordPtr;
    }

    public List<Integer> getWrite_data() {
        return writeData;
    }

    public void setWrite_data(List<Integer> writeData) {
        this.writeData = writeData;
    }

    @Override
    public String toString() {
        return "QRSWriteParam{memBank=" + memBank + ", opCode=" + opCode + ", wordPtr=" + wordPtr
                + ", writeData=" + writeData + "}";
    }
}
