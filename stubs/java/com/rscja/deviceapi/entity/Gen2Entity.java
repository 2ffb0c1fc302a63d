package com.rscja.deviceapi.entity;

/**
 * Stand-in for the UART UHF reader SDK: the Gen2 settings that
 * RFIDWithUHFUART reads and writes; only the query session is used.
 */
public class Gen2Entity {
    private int querySession;

    public int getQuerySession() {
        return querySession;
    }

    public void setQuerySession(int querySession) {
        this.querySession = querySession;
    }
}
