/*
 * Holds four settable values with no validation or derived state; a fresh instance reads
 * bankIndex, address and length as 0 and password as null.
 */
package com.calvovan.readerapi.base;

/**
 * The memory read along with each inventoried tag: bank, word address, word count and password.
 */
public class AdditionalData {
    private int bankIndex;
    private int address;
    private int length;
    private String password;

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

    public String getPassword() {
        return password;
    }

    /**
     * Stored as given; null is accepted and returned unchanged.
     */
    public void setPassword(String password) {
        this.password = password;
    }
}
