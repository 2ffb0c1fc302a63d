package com.rscja.deviceapi.entity;

/**
 * Stand-in for the UART UHF reader SDK: one tag report of an
 * inventory, as RFIDWithUHFUART takes it from the simulated field. The TID is null unless the
 * reader reports EPC and TID, the reserved and user words null unless it reports them (hex); RSSI
 * and antenna are numeric strings.
 */
public class UHFTAGInfo {
    private final String epc;
    private final String tid;
    private final String reserved;
    private final String user;
    private final String rssi;
    private final String ant;
    private final int count;

    public UHFTAGInfo(String epc, String tid, String reserved, String user, String rssi, String ant, int count) {
        this.epc = epc;
        this.tid = tid;
        this.reserved = reserved;
        this.user = user;
        this.rssi = rssi;
        this.ant = ant;
        this.count = count;
    }

    public String getEPC() {
        return epc;
    }

    public String getTid() {
        return tid;
    }

    public String getRssi() {
        return rssi;
    }

    public String getAnt() {
        return ant;
    }

    public int getCount() {
        return count;
    }
}
