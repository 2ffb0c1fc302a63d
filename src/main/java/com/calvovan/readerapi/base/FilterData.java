package com.calvovan.readerapi.base;

/**
 * The tag filter of a reader command: bank, word address, length and the hex data to match.
 */
public class FilterData {
    /**
     * Unset fields stay 0 and the filter data null; no setter checks a range.
     */
    private int bankIndex;
    private int address;
    private int length;
    /**
     * Hex text kept as given; nothing here parses it or checks it against length.
     */
    private String filterData;

    public int getBankIndex() {
        return bankIndex;
    }

    public void setBankIndex(int bankIndex) {
        this.bankIndex = bankIndex;
    }

    public int getAddress() {
        return address;
    }

    public void setAddress(int address) {
        this.address = address;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public String getFilterData() {
        return filterData;
    }

    public void setFilterData(String filterData) {
        this.filterData = filterData;
    }
}
