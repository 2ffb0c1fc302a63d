package com.rscja.deviceapi.entity;

/**
 * Stand-in for the UART UHF reader SDK: a reader's network settings,
 * as com.rscja.team.qcom.command builds and parses them. A plain holder.
 */
public class ReaderIPEntity {
    private String ip;
    private String gateway;
    private String subnetMask;
    private String dns1;
    private String dns2;
    private int port;
    private String ipv6Ip1;
    private String ipv6Ip2;
    private String ipv6Ip3;
    private String ipv6Dns1;
    private String ipv6Dns2;
    private int networkType;
    private String ssid;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getGateway() {
        return gateway;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public String getSubnetMask() {
        return subnetMask;
    }

    public void setSubnetMask(String subnetMask) {
        this.subnetMask = subnetMask;
    }

    public String getDns1() {
        return dns1;
    }

    public void setDns1(String dns1) {
        this.dns1 = dns1;
    }

    public String getDns2() {
        return dns2;
    }

    public void setDns2(String dns2) {
        this.dns2 = dns2;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getIpv6Ip1() {
        return ipv6Ip1;
    }

    public void setIpv6Ip1(String ipv6Ip1) {
        this.ipv6Ip1 = ipv6Ip1;
    }

    public String getIpv6Ip2() {
        return ipv6Ip2;
    }

    public void setIpv6Ip2(String ipv6Ip2) {
        this.ipv6Ip2 = ipv6Ip2;
    }

    public String getIpv6Ip3() {
        return ipv6Ip3;
    }

    public void setIpv6Ip3(String ipv6Ip3) {
        this.ipv6Ip3 = ipv6Ip3;
    }

    public String getIpv6Dns1() {
        return ipv6Dns1;
    }

    public void setIpv6Dns1(String ipv6Dns1) {
        this.ipv6Dns1 = ipv6Dns1;
    }

    public String getIpv6Dns2() {
        return ipv6Dns2;
    }

    public void setIpv6Dns2(String ipv6Dns2) {
        this.ipv6Dns2 = ipv6Dns2;
    }

    public int getNetworkType() {
        return networkType;
    }

    public void setNetworkType(int networkType) {
        this.networkType = networkType;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }
}
