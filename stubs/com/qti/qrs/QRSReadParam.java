// Stand-in for the vendor's com.qti.qrs API (device service, licence server, product look-up); written from the app's calls.
package com.qti.qrs;

/** Read command; numeric fields never set hold UNINITIALIZED. */
public class QRSReadParam {
    public static final int UNINITIALIZED = -1;

    private QRSMemoryBank memBank = new QRSMemoryBank(UNINITIALIZED);
    private QRSOpcode opCode = new QRSOpcode(UNINITIALIZED);
    private long accessPassword = UNINITIALIZED;
    private int wordPtr = UNINITIALIZED;
    private int wordCount = UNINITIALIZED;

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

    public int getWord_count() {
        return wordCount;
    }

    public void setWord_count(int wordCount) {
        this.wordCount = wordCount;
    }

    @Override
    public String toString() {
        return "QRSReadParam{memBank=" + memBank + ", opCode=" + opCode + ", wordPtr=" + wordPtr
                + ", wordCount=" + wordCount + "}";
    }
}
