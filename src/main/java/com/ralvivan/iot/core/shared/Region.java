package com.ralvivan.iot.core.shared;

import com.ralvivan.iot.support.device.DeviceRoot;

import java.io.File;

/**
 * Shared storage that every process on the device can reach; each region keeps its named locks
 * under ipc/lock/ and its counters under ipc/state/.
 */
public enum Region {
    Data2("/data2/"),
    MntData2Media("/mnt/data2/media/");

    private final String path;

    Region(String path) {
        this.path = path;
    }

    /**
     * Each region has its own path, so one name in Data2 and in MntData2Media gives unrelated
     * locks and counters.
     */
    File lockFile(String name) {
        return new File(DeviceRoot.of(path + "ipc/lock/" + name));
    }

    File stateFile(String name) {
        return new File(DeviceRoot.of(path + "ipc/state/" + name));
    }
}
