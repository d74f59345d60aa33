// Stand-in for the vendor's com.qti.qrs API (device service, licence server, product look-up); written from the app's calls.
package com.qti.qrs;

import java.util.ArrayList;
import java.util.List;

/** RF configuration: indexes into the reader's capability tables, tx power in dBm*100, tari in ns. */
public class QRSSetReaderConfig {
    private int mcc;
    private int regDomainTblIndex;
    private QRSAntennaID antennaID = new QRSAntennaID(0);
    private int txPower;
    private int hopTableIndex;
    private List<Integer> channelIndex = new ArrayList<>();
    private int phyModeIndex;
    private int tari;

    public int getMcc() {
        return mcc;
    }

    public void setMcc(int mcc) {
        this.mcc = mcc;
    }

    public int getReg_domain_tbl_index() {
        return regDomainTblIndex;
    }

    public void setReg_domain_tbl_index(int regDomainTblIndex) {
        this.regDomainTblIndex = regDomainTblIndex;
    }

    public QRSAntennaID getqRSAntennaID() {
        return antennaID;
    }

    public void setqRSAntennaID(QRSAntennaID antennaID) {
        this.antennaID = antennaID;
    }

    public int getTx_power() {
        return txPower;
    }

    public void setTx_power(int txPower) {
        this.txPower = txPower;
    }

    public int getHop_table_index() {
        return hopTableIndex;
    }

    public void setHop_table_index(int hopTableIndex) {
        this.hopTableIndex = hopTableIndex;
    }

    public List<Integer> getChannel_index() {
        return channelIndex;
    }

    public void setChannel_index(List<Integer> channelIndex) {
        this.channelIndex = channelIndex;
    }

    public int getPhy_mode_index() {
        return phyModeIndex;
    }

    public void setPhy_mode_index(int phyModeIndex) {
        this.phyModeIndex = phyModeIndex;
    }

    public int getTari() {
        return tari;
    }

    public void setTari(int tari) {
        this.tari = tari;
    }

    @Override
    public String toString() {
        return "QRSSetReaderConfig{mcc=" + mcc + ", regDomainTblIndex=" + regDomainTblIndex + ", antenna=" + antennaID
                + ", txPower=" + txPower + ", hopTableIndex=" + hopTableIndex + ", channelIndex=" + channelIndex
                + ", phyModeIndex=" + phyModeIndex + ", tari=" + tari + "}";
    }
}
