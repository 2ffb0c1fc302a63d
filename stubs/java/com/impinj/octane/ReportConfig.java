// Stand-in for the network UHF reader SDK (driver KLW_UR04PI1): what a tag report carries.
package com.impinj.octane;

public class ReportConfig {
    boolean includeAntennaPortNumber;
    boolean includeChannel;

    public void setIncludeAntennaPortNumber(boolean include) {
        includeAntennaPortNumber = include;
    }

    public void setIncludeChannel(boolean include) {
        includeChannel = include;
    }
}
