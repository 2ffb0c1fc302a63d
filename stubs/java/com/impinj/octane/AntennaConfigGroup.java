// Stand-in for the network UHF reader SDK (driver KLW_UR04PI1): the settings of all antenna ports.
package com.impinj.octane;

import java.util.ArrayList;
import java.util.List;

public class AntennaConfigGroup {
    final List<AntennaConfig> antennas = new ArrayList<>();

    public AntennaConfig getAntenna(short port) {
        for (AntennaConfig antenna : antennas) {
            if (antenna.port == port) {
                return antenna;
            }
        }
        return null;
    }

    public void enableAll() {
        antennas.forEach(a -> a.enabled = true);
    }

    public void disableAll() {
        antennas.forEach(a -> a.enabled = false);
    }

    public void enableById(short[] ports) {
        for (short port : ports) {
            AntennaConfig antenna = getAntenna(port);
            if (antenna != null) {
                antenna.enabled = true;
            }
        }
    }

    public void setIsMaxTxPower(boolean max) {
        antennas.forEach(a -> a.setIsMaxTxPower(max));
    }

    public void setIsMaxRxSensitivity(boolean max) {
        antennas.forEach(a -> a.setIsMaxRxSensitivity(max));
    }

    public void setTxPowerinDbm(double dbm) {
        antennas.forEach(a -> a.setTxPowerinDbm(dbm));
    }

    public void setRxSensitivityinDbm(double dbm) {
        antennas.forEach(a -> a.setRxSensitivityinDbm(dbm));
    }
}
