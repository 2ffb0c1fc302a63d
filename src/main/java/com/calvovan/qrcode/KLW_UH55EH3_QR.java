/*
 * Connects the device scanner service to BaseBarScan. init registers scanReceiver for the result
 * broadcast and creates a ScanUtil switched to broadcast mode. start and stop forward to that
 * ScanUtil, and each received barcode reaches onTagBarCodeEvent as text. init must run first:
 * until it has created scanUtil, start and stop return false, and unInit undoes init, leaving the
 * service in mode 1.
 */
package com.calvovan.qrcode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.calvovan.reader.ScanUtil;
import com.calvovan.readerapi.base.BaseBarScan;

/**
 * Barcode scanner driven through ScanUtil: start and stop trigger the scanner service, which
 * sends each result back as the broadcast "com.rfid.SCAN" with the raw bytes in the "data" extra.
 */
public class KLW_UH55EH3_QR extends BaseBarScan {
    private static final String SCANACTION = "com.rfid.SCAN";
    /**
     * Kept from init so that unInit unregisters the receiver from the same context.
     */
    private Context context;
    private ScanUtil scanUtil;
    /**
     * Keeps a repeated init from registering the receiver twice; unInit clears it.
     */
    private boolean isRegisterBoardCast;

    private BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            byte[] barcode = intent.getByteArrayExtra("data");
            // A broadcast without the byte[] extra is ignored.
            if (barcode != null) {
                onTagBarCodeEvent(new String(barcode));
            }
        }
    };

    @Override
    public boolean init(Context context) {
        this.context = context;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(SCANACTION);
        try {
            if (!isRegisterBoardCast) {
                context.registerReceiver(scanReceiver, intentFilter);
                isRegisterBoardCast = true;
            }
        } catch (Exception e) {
            // scanUtil is not created on this path, so start and stop keep returning false.
            return false;
        }
        if (scanUtil == null) {
            scanUtil = new ScanUtil(context);
            // 0: 结果以广播返回
            scanUtil.setScanMode(0);
        }
        return true;
    }

    @Override
    public boolean start() {
        if (scanUtil == null) {
            return false;
        }
        scanUtil.scan();
        return true;
    }

    @Override
    public boolean stop() {
        if (scanUtil == null) {
            return false;
        }
        scanUtil.stopScan();
        return true;
    }

    @Override
    public boolean unInit() {
        try {
            if (isRegisterBoardCast) {
                // Cleared before unregistering, so if unregister fails, the exception is swallowed
                // and the unregister is not tried again.
                isRegisterBoardCast = false;
                context.unregisterReceiver(scanReceiver);
            }
        } catch (Exception e) {
        }
        // 1: 扫描服务恢复为输入框模式
        if (scanUtil != null) {
            scanUtil.stopScan();
            scanUtil.setScanMode(1);
            scanUtil.close();
            // Dropped so that start and stop return false again and the next init builds a new
            // ScanUtil.
            scanUtil = null;
        }
        return true;
    }
}
