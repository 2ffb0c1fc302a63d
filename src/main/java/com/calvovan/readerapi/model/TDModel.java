package com.calvovan.readerapi.model;

import java.util.List;

/**
 * The TD results read for one EPC; result stays -1 until a read sets it.
 */
public class TDModel {
    private String epc;
    /**
     * Null until set; the getter returns the stored list itself, not a copy.
     */
    private List<String> tdResult;
    private int result = -1;

    public String getEpc() {
        return epc;
    }

    public void setEpc(String epc) {
        this.epc = epc;
    }

    public List<String> getTdResult() {
        return tdResult;
    }

    public void setTdResult(List<String> tdResult) {
        this.tdResult = tdResult;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }
}
