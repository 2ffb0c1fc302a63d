// Stand-in for the network UHF reader SDK (driver KLW_UR04PI1): reader settings. They travel to and from the simulated reader (rf.sim.ReaderServer) as one
// line of text: "session searchMode rfMode includePort includeChannel" and then one
// "port:enabled:maxTx:maxRx:tx:rx" per antenna.
package com.impinj.octane;

/**
 * The stub keeps only the antennas, the report contents, the session, the search mode and the RF
 * mode, far fewer settings than the SDK's Settings holds.
 */
public class Settings {
    static final double MAX_TX_DBM = 30, MIN_RX_DBM = -80;

    private final AntennaConfigGroup antennas = new AntennaConfigGroup();
    private final ReportConfig report = new ReportConfig();
    private int session;
    private SearchMode searchMode = SearchMode.SingleTarget;
    private int rfMode;

    /** The reader's defaults: every one of its ports enabled at the maximum power. */
    Settings(int ports) {
        for (short port = 1; port <= ports; port++) {
            antennas.antennas.add(new AntennaConfig(port));
        }
    }

    public AntennaConfigGroup getAntennas() {
        return antennas;
    }

    public ReportConfig getReport() {
        return report;
    }

    public void setSession(int session) {
        this.session = session;
    }

    public void setSearchMode(SearchMode searchMode) {
        this.searchMode = searchMode;
    }

    public void setRfMode(int rfMode) {
        this.rfMode = rfMode;
    }

    /**
     * This one-line text form serves only the stub's socket protocol with the simulated reader.
     */
    String toLine() {
        StringBuilder line = new StringBuilder(session + " " + searchMode + " " + rfMode + " "
                + report.includeAntennaPortNumber + " " + report.includeChannel);
        for (AntennaConfig a : antennas.antennas) {
            line.append(' ').append(a.port).append(':').append(a.enabled).append(':').append(a.maxTxPower)
                    .append(':').append(a.maxRxSensitivity).append(':').append(a.txPowerinDbm)
                    .append(':').append(a.rxSensitivityinDbm);
        }
        return line.toString();
    }

    static Settings fromLine(String line) {
        String[] f = line.split(" ");
        Settings s = new Settings(0);
        s.session = Integer.parseInt(f[0]);
        s.searchMode = SearchMode.valueOf(f[1]);
        s.rfMode = Integer.parseInt(f[2]);
        s.report.includeAntennaPortNumber = Boolean.parseBoolean(f[3]);
        s.report.includeChannel = Boolean.parseBoolean(f[4]);
        for (int i = 5; i < f.length; i++) {
            String[] a = f[i].split(":");
            AntennaConfig antenna = new AntennaConfig(Short.parseShort(a[0]));
            antenna.enabled = Boolean.parseBoolean(a[1]);
            antenna.maxTxPower = Boolean.parseBoolean(a[2]);
            antenna.maxRxSensitivity = Boolean.parseBoolean(a[3]);
            antenna.txPowerinDbm = Double.parseDouble(a[4]);
            antenna.rxSensitivityinDbm = Double.parseDouble(a[5]);
            s.antennas.antennas.add(antenna);
        }
        return s;
    }
}
