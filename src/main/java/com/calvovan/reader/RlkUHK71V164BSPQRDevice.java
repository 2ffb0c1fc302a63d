/*
 * Acts as a device that only scans QR codes, and its tag methods return null, 0 or false without
 * doing anything. initReader saves the context and reports success. initQR then uses that context
 * to register a "com.rfid.SCAN" receiver, which turns each "data" byte extra into a string and
 * passes it on as an EpcInfo through onTagQrCodeEvent. initQR also creates a ScanUtil in mode 0.
 * startScanQR and stopScanQR control that ScanUtil. unitQR, which unitReader also calls,
 * unregisters the receiver, then stops the ScanUtil, switches it to mode 1, closes it and drops
 * it. initQR has to run after initReader, because it needs the saved context.
 */
package com.calvovan.reader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.calvovan.readerapi.base.Device;
import com.calvovan.readerapi.model.EpcInfo;

import java.util.Hashtable;
import java.util.List;

public class RlkUHK71V164BSPQRDevice extends Device {

    private ScanUtil scanUtil;

    @Override
    public boolean initReader(Context context) {
        this.context = context;
        // Success is reported at once, without any hardware check.
        initListener.initResult(true);
        return true;
    }

    @Override
    public boolean unitReader() {
        // The QR teardown runs here, so unitReader on its own releases the receiver and the
        // scanner.
        unitQR();
        return true;
    }

    @Override
    public List<String> getFreList() {
        return null;
    }

    @Override
    public int getWorkFre() {
        return 0;
    }

    @Override
    public boolean setWorkFre(int index) {
        return false;
    }

    @Override
    public int getPower() {
        return 0;
    }

    @Override
    public boolean setPower(int power) {
        return false;
    }

    @Override
    public List<String> getPowerList() {
        return null;
    }

    @Override
    public Hashtable<Integer, Integer> readPower() {
        return null;
    }

    @Override
    public boolean setPower(Hashtable<Integer, Integer> powers) {
        return false;
    }

    @Override
    public int getQvalue() {
        return 0;
    }

    @Override
    public boolean setQvaule(int value) {
        return false;
    }

    @Override
    public List<String> getQValueList() {
        return null;
    }

    @Override
    public int getSession() {
        return 0;
    }

    @Override
    public boolean setSession(int session) {
        return false;
    }

    @Override
    public List<String> getSessionList() {
        return null;
    }

    @Override
    public boolean inventoryTag() {
        return false;
    }

    /**
     * This is kept as a field so that unitQR unregisters the same instance that initQR registered.
     */
    BroadcastReceiver receiver;

    @Override
    public boolean inventoryAnyTag() {
        return false;
    }

    @Override
    public void stopReading() {
    }

    @Override
    public String readTd(String epc) {
        return null;
    }

    @Override
    public boolean readData() {
        return false;
    }

    @Override
    public boolean readFilterData(String filter) {
        return false;
    }

    @Override
    public int writeEPC(String epc) {
        return 0;
    }

    @Override
    public void startScanQR() {
        // scanUtil stays null until initQR runs and after unitQR, so a call outside that window
        // does nothing.
        if (scanUtil != null) {
            scanUtil.scan();
        }
    }

    @Override
    public void stopScanQR() {
        if (scanUtil != null) {
            scanUtil.stopScan();
        }
    }

    @Override
    public void initQR() {
        // A receiver still registered is kept, so unitQR unregisters the one registered.
        if (!isRegisterBoardCast) receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                byte[] barocode = intent.getByteArrayExtra("data");
                if (barocode != null) {
                    // The bytes are decoded with the platform default charset.
                    String scanResult = new String(barocode);
                    onTagQrCodeEvent(new EpcInfo(scanResult, 1));
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.rfid.SCAN");
        try {
            // The flag guards against registering twice.
            if (!isRegisterBoardCast) {
                isRegisterBoardCast = true;
                this.context.registerReceiver(receiver, intentFilter);
            }
        } catch (Exception e) {

        }

        // The ScanUtil is created only once, so repeated initQR calls keep the existing one.
        if (scanUtil == null) {
            scanUtil = new ScanUtil(context);
            scanUtil.setScanMode(0);
        }
    }

    @Override
    public void unitQR() {
        try {
            if (isRegisterBoardCast) {
                isRegisterBoardCast = false;
                this.context.unregisterReceiver(receiver);
            }
        } catch (Exception e) {

        }

        if (null != scanUtil) {
            // The scanner is stopped first, then switched to mode 1 and closed.
            scanUtil.stopScan();
            scanUtil.setScanMode(1);
            scanUtil.close();
            // After this, startScanQR does nothing until the next initQR builds a new instance.
            scanUtil = null;
        }
    }
}
