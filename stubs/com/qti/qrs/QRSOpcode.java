// Stand-in for the vendor's com.qti.qrs API (device service, licence server, product look-up); written from the app's calls.
package com.qti.qrs;

/** Air command code: 1 read, 2 write, 3 kill, 4 lock (others are not supported by this reader). */
public class QRSOpcode {
    private final int opcode;

    public QRSOpcode(int opcode) {
        this.opcode = opcode;
    }

    public int getOpcode() {
        return opcode;
    }

    @Override
    public String toString() {
        return "QRSOpcode{" + opcode + "}";
    }
}
