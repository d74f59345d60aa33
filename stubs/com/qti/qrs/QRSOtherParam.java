// Stand-in for the vendor's com.qti.qrs API (device service, licence server, product look-up); written from the app's calls.
package com.qti.qrs;

import java.util.ArrayList;
import java.util.List;

/** Parameters of the other access commands (kill, lock, ...). Numeric fields never set hold UNINITIALIZED. */
public class QRSOtherParam {
    private QRSOpcode opcode = new QRSOpcode(QRSReadParam.UNINITIALIZED);
    private QRSMemoryBank memoryBank = new QRSMemoryBank(QRSReadParam.UNINITIALIZED);
    private int wordPtr = QRSReadParam.UNINITIALIZED;
    private int wordCount = QRSReadParam.UNINITIALIZED;
    private long accessPassword = QRSReadParam.UNINITIALIZED;
    private long killPassword = QRSReadParam.UNINITIALIZED;
    private List<QRSLockParam> lockParam = new ArrayList<>();
    private int blockMaskBitCount = QRSReadParam.UNINITIALIZED;
    private List<Integer> blockMask = new ArrayList<>();
    private int blockRange = QRSReadParam.UNINITIALIZED;
    private QRSUntraceableParam untraceableParam;

    public QRSOpcode getqRSOpcode() {
        return opcode;
    }

    public void setqRSOpcode(QRSOpcode opcode) {
        this.opcode = opcode;
    }

    public QRSMemoryBank getqRSMemoryBank() {
        return memoryBank;
    }

    public void setqRSMemoryBank(QRSMemoryBank memoryBank) {
        this.memoryBank = memoryBank;
    }

    public int getWordPtr() {
        return wordPtr;
    }

    public void setWordPtr(int wordPtr) {
        this.wordPtr = wordPtr;
    }

    public int getWordCount() {
        return wordCount;
    }

    public void setWordCount(int wordCount) {
        this.wordCount = wordCount;
    }

    public long getAccessPassword() {
        return accessPassword;
    }

    public void setAccessPassword(long accessPassword) {
        this.accessPassword = accessPassword;
    }

    public long getKillPassword() {
        return killPassword;
    }

    public void setKillPassword(long killPassword) {
        this.killPassword = killPassword;
    }

    public List<QRSLockParam> getLockParam() {
        return lockParam;
    }

    public void setLockParam(List<QRSLockParam> lockParam) {
        this.lockParam = lockParam;
    }

    public int getBlockMaskBitCount() {
        return blockMaskBitCount;
    }

    public void setBlockMaskBitCount(int blockMaskBitCount) {
        this.blockMaskBitCount = blockMaskBitCount;
    }

    public List<Integer> getBlockMask() {
        return blockMask;
    }

    public void setBlockMask(List<Integer> blockMask) {
        this.blockMask = blockMask;
    }

    public int getBlockRange() {
        return blockRange;
    }

    public void setBlockRange(int blockRange) {
        this.blockRange = blockRange;
    }

    public QRSUntraceableParam getUntraceableParam() {
        return untraceableParam;
    }

    public void setUntraceableParam(QRSUntraceableParam untraceableParam) {
        this.untraceableParam = untraceableParam;
    }

    @Override
    public String toString() {
        return "QRSOtherParam{opcode=" + opcode + ", memoryBank=" + memoryBank + ", wordPtr=" + wordPtr
                + ", wordCount=" + wordCount + ", lockParam=" + lockParam + "}";
    }
}
