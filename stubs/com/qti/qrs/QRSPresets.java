// Stand-in for the vendor's com.qti.qrs API (device service, licence server, product look-up); written from the app's calls.
package com.qti.qrs;

public class QRSPresets {
    private boolean chargingPreset;

    public boolean isChargingPresetEnabled() {
        return chargingPreset;
    }

    public void enableChargingPreset(boolean enable) {
        chargingPreset = enable;
    }

    @Override
    public String toString() {
        return "QRSPresets{chargingPreset=" + chargingPreset + "}";
    }
}
