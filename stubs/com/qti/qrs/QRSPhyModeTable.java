// Stand-in for the vendor's com.qti.qrs API (device service, licence server, product look-up); written from the app's calls.
package com.qti.qrs;

import java.util.List;

/** One phy mode: data rate codes, backscatter rate, modulation, PIE, the taris it allows (ns), certification. */
public class QRSPhyModeTable {
    private final int identifier;
    private final int dr;
    private final int backscatterDataRateBps;
    private final int m;
    private final int forwardLinkModulation;
    private final int pie;
    private final List<Integer> tari;
    private final int multiReaderCapability;
    private final boolean certified;

    public QRSPhyModeTable(int identifier, int dr, int backscatterDataRateBps, int m, int forwardLinkModulation,
                           int pie, List<Integer> tari, int multiReaderCapability, boolean certified) {
        this.identifier = identifier;
        this.dr = dr;
        this.backscatterDataRateBps = backscatterDataRateBps;
        this.m = m;
        this.forwardLinkModulation = forwardLinkModulation;
        this.pie = pie;
        this.tari = tari;
        this.multiReaderCapability = multiReaderCapability;
        this.certified = certified;
    }

    public int getPhy_mode_identifier() {
        return identifier;
    }

    public int getqRSDR() {
        return dr;
    }

    public int getbackscatter_data_rate_bps() {
        return backscatterDataRateBps;
    }

    public int getqRSM() {
        return m;
    }

    public int getForward_link_modulation() {
        return forwardLinkModulation;
    }

    public int getPie() {
        return pie;
    }

    public List<Integer> getTari() {
        return tari;
    }

    public int getMulti_reader_capability() {
        return multiReaderCapability;
    }

    public boolean isCertified() {
        return certified;
    }

    @Override
    public String toString() {
        return "QRSPhyModeTable{id=" + identifier + ", dr=" + dr + ", blf=" + backscatterDataRateBps + ", m=" + m
                + ", flm=" + forwardLinkModulation + ", pie=" + pie + ", tari=" + tari + ", mrc="
                + multiReaderCapability + ", certified=" + certified + "}";
    }
}
