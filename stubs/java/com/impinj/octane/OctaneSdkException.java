// Stand-in for the network UHF reader SDK (driver KLW_UR04PI1): a failed reader call.
package com.impinj.octane;

public class OctaneSdkException extends Exception {
    public OctaneSdkException(String message) {
        super(message);
    }
}
