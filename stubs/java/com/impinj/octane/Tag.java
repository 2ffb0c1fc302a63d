// Stand-in for the network UHF reader SDK (driver KLW_UR04PI1): one tag of a report.
package com.impinj.octane;

public class Tag {
    private final Epc epc;
    private final short antennaPort;

    Tag(String epcHex, short antennaPort) {
        this.epc = new Epc(epcHex);
        this.antennaPort = antennaPort;
    }

    public Epc getEpc() {
        return epc;
    }

    /** 0 when the report settings leave the port number out */
    public short getAntennaPortNumber() {
        return antennaPort;
    }

    /** The EPC; its text is the hex in groups of four, separated by spaces. */
    public static final class Epc {
        private final String hex;

        Epc(String hex) {
            this.hex = hex;
        }

        @Override
        public String toString() {
            return hex.replaceAll("(.{4})(?=.)", "$1 ");
        }
    }
}
