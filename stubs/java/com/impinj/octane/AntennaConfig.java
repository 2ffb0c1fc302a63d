// Stand-in for the network UHF reader SDK (driver KLW_UR04PI1): the settings of one antenna port.
package com.impinj.octane;

public class AntennaConfig {
    final short port;
    boolean enabled = true;
    boolean maxTxPower = true;
    boolean maxRxSensitivity = true;
    double txPowerinDbm = Settings.MAX_TX_DBM;
    double rxSensitivityinDbm = Settings.MIN_RX_DBM;

    AntennaConfig(short port) {
        this.port = port;
    }

    public void setIsMaxTxPower(boolean max) {
        maxTxPower = max;
    }

    public void setIsMaxRxSensitivity(boolean max) {
        maxRxSensitivity = max;
    }

    public void setTxPowerinDbm(double dbm) {
        txPowerinDbm = dbm;
    }

    public void setRxSensitivityinDbm(double dbm) {
        rxSensitivityinDbm = dbm;
    }

    /** the maximum power when set to use it */
    public double getTxPowerinDbm() {
        return maxTxPower ? Settings.MAX_TX_DBM : txPowerinDbm;
    }
}
