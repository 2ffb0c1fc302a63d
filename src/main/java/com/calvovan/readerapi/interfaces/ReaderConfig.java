/*
 * Reader settings contract covering session with a flag time, power level, Q, RSSI reporting,
 * time-based filtering and defaults.
 */
package com.calvovan.readerapi.interfaces;

import java.util.Map;

public interface ReaderConfig{
    boolean setSession(int s,int affectedFlagTime);
    boolean setPowerLevel(int power);
    int getPowerLevel();
    boolean setQ(int q);
    boolean enableRssi(boolean open);
    void defaultConfig ();
    boolean setFilterByTime(int time);
    boolean cancelFilterByTime();
    int getQ();
    Map<String,Integer> getSession();
}
