// Stand-in for the vendor's com.qti.qrs API (device service, licence server, product look-up); written from the app's calls.
package com.qti.qrs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Memory bank code: 0 reserved, 1 UII, 2 TID, 3 user. */
public class QRSMemoryBank {
    private int memBank;

    public QRSMemoryBank() {
    }

    public QRSMemoryBank(int memBank) {
        this.memBank = memBank;
    }

    public int getMemBank() {
        return memBank;
    }

    public void setMemBank(int memBank) {
        this.memBank = memBank;
    }

    /** Position in the list is the bank code. */
    public static List<String> getMemoryBankList() {
        return new ArrayList<>(Arrays.asList("RESERVED", "UII", "TID", "USER"));
    }

    @Override
    public String toString() {
        return "QRSMemoryBank{" + memBank + "}";
    }
}
