/*
 * A mutable holder pairing a type code with a frequency, a session and AdditionalData and
 * FilterData objects; callers set fields and read them back, with no checks made between them.
 */
package com.calvovan.readerapi.base;

public class AdditionalFilterData {

    /**
     * Codes for type; the default of 0 matches none of them until setType is called.
     */
    public static final int TYPE_LED = 1;
    public static final int TYPE_TD = 2;
    public static final int TYPE_TID = 3;
    public static final int TYPE_EPC = 4;
    public static final int TYPE_FIND_EPC = 5;
    public static final int TYPE_EPC_TD = 6;
    public static final int TYPE_EPC_RFU = 7;

    private int type = 0;
    /**
     * -1 marks frequency and session as unset; the setters accept any value.
     */
    private int  frequency = -1;
    private int  session = -1;


    private AdditionalData additionalData;
    private FilterData filterData;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getFrequency() {
        return frequency;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public int getSession() {
        return session;
    }

    public void setSession(int session) {
        this.session = session;
    }

    public AdditionalData getAdditionalData() {
        return additionalData;
    }

    public void setAdditionalData(AdditionalData additionalData) {
        this.additionalData = additionalData;
    }

    public FilterData getFilterData() {
        return filterData;
    }

    public void setFilterData(FilterData filterData) {
        this.filterData = filterData;
    }
}
