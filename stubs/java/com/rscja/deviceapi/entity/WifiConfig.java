package com.rscja.deviceapi.entity;

/**
 * Stand-in for the UART UHF reader SDK: the Wi-Fi settings that
 * com.rscja.team.qcom.command turns into a command. A plain holder.
 */
public class WifiConfig {
    private String ssid;
    private String password;
    private int securityType;
    private int proxy;
    private boolean staticIp;
    private ReaderIPEntity staticIpConfig;

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getSecurityType() {
        return securityType;
    }

    public void setSecurityType(int securityType) {
        this.securityType = securityType;
    }

    public int getProxy() {
        return proxy;
    }

    public void setProxy(int proxy) {
        this.proxy = proxy;
    }

    public boolean isStaticIp() {
        return staticIp;
    }

    public void setStaticIp(boolean staticIp) {
        this.staticIp = staticIp;
    }

    public ReaderIPEntity getStaticIpConfig() {
        return staticIpConfig;
    }

    public void setStaticIpConfig(ReaderIPEntity staticIpConfig) {
        this.staticIpConfig = staticIpConfig;
    }
}
