// Stand-in for the vendor's com.qti.qrs API (device service, licence server, product look-up); written from the app's calls.
package com.qti.qrs;

import java.util.Arrays;

/**
 * Air protocol features. The first six flags are the optional commands the app asks about; the other flags
 * (features the app does not read) are kept as given.
 */
public class QRSAirProtocolConfig {
    private final boolean blockErase;
    private final boolean blockWrite;
    private final boolean blockPermaLock;
    private final boolean untraceable;
    private final boolean authenticate;
    private final boolean readBuffer;
    private final boolean[] otherFlags;
    private final int maxSelectFiltersPerQuery;
    private final int maxAccessSequences;

    public QRSAirProtocolConfig(boolean blockErase, boolean blockWrite, boolean blockPermaLock, boolean untraceable,
                                boolean authenticate, boolean readBuffer, boolean f6, boolean f7, boolean f8,
                                boolean f9, boolean f10, boolean f11, boolean f12, boolean f13, boolean f14,
                                int maxSelectFiltersPerQuery, int maxAccessSequences,
                                boolean f17, boolean f18, boolean f19, boolean f20) {
        this.blockErase = blockErase;
        this.blockWrite = blockWrite;
        this.blockPermaLock = blockPermaLock;
        this.untraceable = untraceable;
        this.authenticate = authenticate;
        this.readBuffer = readBuffer;
        this.otherFlags = new boolean[] {f6, f7, f8, f9, f10, f11, f12, f13, f14, f17, f18, f19, f20};
        this.maxSelectFiltersPerQuery = maxSelectFiltersPerQuery;
        this.maxAccessSequences = maxAccessSequences;
    }

    public boolean is_Block_erase_supported() {
        return blockErase;
    }

    public boolean is_Block_write_supported() {
        return blockWrite;
    }

    public boolean is_Block_perma_lock_supported() {
        return blockPermaLock;
    }

    public boolean is_Untraceable_supported() {
        return untraceable;
    }

    public boolean is_Authenticate_supported() {
        return authenticate;
    }

    public boolean is_Read_buffer_supported() {
        return readBuffer;
    }

    public int getMax_number_select_filters_per_query() {
        return maxSelectFiltersPerQuery;
    }

    public int get_max_num_access_sequence() {
        return maxAccessSequences;
    }

    @Override
    public String toString() {
        return "QRSAirProtocolConfig{blockErase=" + blockErase + ", blockWrite=" + blockWrite + ", blockPermaLock="
                + blockPermaLock + ", untraceable=" + untraceable + ", authenticate=" + authenticate
                + ", readBuffer=" + readBuffer + ", otherFlags=" + Arrays.toString(otherFlags)
                + ", maxSelectFiltersPerQuery=" + maxSelectFiltersPerQuery + ", maxAccessSequences="
                + maxAccessSequences + "}";
    }
}
