/*
 * Receives barcode results from a system scanner service over a broadcast and passes each
 * non-empty result, with newlines stripped, to onTagBarCodeEvent. init registers the receiver at
 * most once, guarded by isRegisterBoardCast, and then broadcasts a settings intent. That intent
 * tells the scanner service to send results as broadcasts under SCANACTION with the extra key
 * "scannerdata", which is what the receiver listens for. unInit unregisters the receiver and calls
 * stop. init, unInit, start and stop each return false on every path.
 */
package com.calvovan.reader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.calvovan.readerapi.base.BaseBarScan;

public class RlkUH55ED1QRDevice extends BaseBarScan {
    /**
     * The receiver filter and the settings intent both use this action, so the scanner service's
     * output reaches the receiver.
     */
    private static final String SCANACTION = "com.android.server.scannerservice.broadcast";
    private Context context;
    /**
     * This flag is set on registering and cleared on unregistering, so repeated init or unInit
     * calls register or unregister only once.
     */
    public boolean isRegisterBoardCast;

    private BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(SCANACTION)) {
                // This key has to match the key_barcode_broadcast value sent in BoardCastSetting.
                String scanResult = intent.getStringExtra("scannerdata");
                if (!TextUtils.isEmpty(scanResult)) {
                    scanResult = scanResult.replace("\n", ""); // 去除回车
                    onTagBarCodeEvent(scanResult);
                }
            }
        }
    };

    @Override
    public boolean init(Context context) {
        this.context = context;
        IntentFilter intFilter = new IntentFilter();
        intFilter.addAction(SCANACTION);
        // The highest priority lets this receiver see the broadcast before receivers with lower
        // priority.
        intFilter.setPriority(Integer.MAX_VALUE);
        try {
            if (!isRegisterBoardCast) {
                isRegisterBoardCast = true;
                context.registerReceiver(scanReceiver, intFilter);
            }
            // The settings broadcast is re-sent on every init, even when the receiver is already
            // registered.
            BoardCastSetting(context);
        } catch (Exception e) {
        }
        return false;
    }

    private void BoardCastSetting(Context context) {
        Intent intent = new Intent("com.android.scanner.service_settings");
        intent.putExtra("action_barcode_broadcast", SCANACTION);
        intent.putExtra("barcode_send_mode", "BROADCAST");
        intent.putExtra("key_barcode_broadcast", "scannerdata");
        intent.putExtra("scan_ _continue", true);
        intent.putExtra("sound_play", true);
        intent.putExtra("viberate", true);
        intent.putExtra("advanced_trigger_mode", 5);
        context.sendBroadcast(intent);
    }

    @Override
    public boolean unInit() {
        try {
            if (isRegisterBoardCast) {
                isRegisterBoardCast = false;
                // This uses the context saved by init, and it runs only if init registered the
                // receiver.
                context.unregisterReceiver(scanReceiver);
            }
            stop();
        } catch (Exception e) {
        }
        return false;
    }

    @Override
    public boolean start() {
        return false;
    }

    @Override
    public boolean stop() {
        return false;
    }
}
