package com.calvovan.reader;

import android.content.Context;
import android.content.Intent;

/**
 * Client of the device's scanner service. Every call is a broadcast that the service acts on; a
 * decoded barcode comes back as the broadcast "com.rfid.SCAN" with the byte[] extra "data".
 */
public class ScanUtil {
    /**
     * The service matches these exact action strings; renaming one silently breaks that command.
     */
    static final String ACTION_SCAN = "com.calvovan.scanner.SCAN";
    static final String ACTION_STOP_SCAN = "com.calvovan.scanner.STOP_SCAN";
    static final String ACTION_SCAN_MODE = "com.calvovan.scanner.SCAN_MODE";
    static final String ACTION_SCAN_KEY = "com.calvovan.scanner.SCAN_KEY";
    static final String ACTION_CLOSE = "com.calvovan.scanner.CLOSE";

    /**
     * getInstance keeps the first context it is given; instances made with the constructor are
     * separate but send the same broadcasts.
     */
    private static ScanUtil instance;
    private final Context context;

    public ScanUtil(Context context) {
        this.context = context;
    }

    public static synchronized ScanUtil getInstance(Context context) {
        if (instance == null) {
            instance = new ScanUtil(context);
        }
        return instance;
    }

    /**
     * Keys given by their key codes no longer start a scan.
     */
    public void disableScanKey(String[] keyCodes) {
        send(new Intent(ACTION_SCAN_KEY).putExtra("keys", keyCodes).putExtra("enable", false));
    }

    public void enableScanKey(String[] keyCodes) {
        send(new Intent(ACTION_SCAN_KEY).putExtra("keys", keyCodes).putExtra("enable", true));
    }

    /**
     * 0: the result is broadcast as "com.rfid.SCAN"; 1: the service types it into the focused view.
     */
    public void setScanMode(int mode) {
        send(new Intent(ACTION_SCAN_MODE).putExtra("mode", mode));
    }

    public void scan() {
        send(new Intent(ACTION_SCAN));
    }

    public void stopScan() {
        send(new Intent(ACTION_STOP_SCAN));
    }

    public void close() {
        send(new Intent(ACTION_CLOSE));
    }

    private void send(Intent intent) {
        // Sent to any receiver of the action, with no permission or target package set.
        context.sendBroadcast(intent);
    }
}
