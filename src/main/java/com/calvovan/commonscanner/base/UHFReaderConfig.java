/*
 * Holds one UHF reader's connection and radio settings as a plain mutable bean, with a getter and
 * setter per field and no other logic.
 */
package com.calvovan.commonscanner.base;

public class UHFReaderConfig {
    private String readerName;
    /**
     * Connection type is a bare int, and this class defines no values for it.
     */
    private int connectType;
    private String ip;
    /**
     * Port and baud rate are kept as strings, so whoever consumes the config must parse and check
     * them.
     */
    private String port;
    private String com;
    private String baudRate;
    /**
     * Power, session, Q value and frequency mode are plain ints that default to 0 until set. No
     * setter checks a range, so a reader power of -5 is stored as -5.
     */
    private int readerPower;
    private int writePower;
    private int session;
    private int QValue;
    private int frequencyMode;

    public String getReaderName() {
        return readerName;
    }

    public void setReaderName(String readerName) {
        this.readerName = readerName;
    }

    public int getConnectType() {
        return connectType;
    }

    public void setConnectType(int connectType) {
        this.connectType = connectType;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getCom() {
        return com;
    }

    public void setCom(String com) {
        this.com = com;
    }

    public String getBaudRate() {
        return baudRate;
    }

    public void setBaudRate(String baudRate) {
        this.baudRate = baudRate;
    }

    public int getReaderPower() {
        return readerPower;
    }

    public void setReaderPower(int readerPower) {
        this.readerPower = readerPower;
    }

    public int getWritePower() {
        return writePower;
    }

    public void setWritePower(int writePower) {
        this.writePower = writePower;
    }

    public int getSession() {
        return session;
    }

    public void setSession(int session) {
        this.session = session;
    }

    public int getQValue() {
        return QValue;
    }

    public void setQValue(int QValue) {
        this.QValue = QValue;
    }

    public int getFrequencyMode() {
        return frequencyMode;
    }

    public void setFrequencyMode(int frequencyMode) {
        this.frequencyMode = frequencyMode;
    }
}
