/*
 * Holds one tag read: EPC, TID, TD, antenna, signal value and a read count, filled through the
 * constructors and setters.
 */
package com.calvovan.readerapi.model;

public class EpcInfo {
    private String epc;
    private String tid;
    private int count=0;

    private int rrsi;
    public String getTd() {
        return td;
    }

    public void setTd(String td) {
        this.td = td;
    }

    private String td;

    public int getAntId() {
        return antId;
    }

    public void setAntId(int antId) {
        this.antId = antId;
    }

    /**
     * Stays 0 until setAntId is called, since no constructor sets it.
     */
    private int antId = 0;
    public int getRrsi() {
        return rrsi;
    }

    public void setRrsi(int rrsi) {
        this.rrsi = rrsi;
    }

    /**
     * count is taken as given here; the (epc, tid) constructor fixes it at 1, and the no-argument
     * one leaves it at 0.
     */
    public EpcInfo(String epc, int count) {
        this.epc = epc;
        this.count = count;
    }

    public EpcInfo(String epc, String tid, int count) {
        this.epc = epc;
        this.tid = tid;
        this.count = count;
    }

    public EpcInfo() {

    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public EpcInfo(String epc, String tid) {
        this.epc = epc;
        this.tid = tid;
        this.count = 1;
    }

    public String getEpc() {
        return epc;
    }

    public void setEpc(String epc) {
        this.epc = epc;
    }

    public String getTid() {
        return tid;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    /**
     * Leaves out td and antId, so two objects that differ only in those fields print the same
     * text.
     */
    @Override
    public String toString() {
        return "EpcInfo{" +
                "epc='" + epc + '\'' +
                ", tid='" + tid + '\'' +
                ", count=" + count +
                ", rrsi=" + rrsi +
                '}';
    }
}
