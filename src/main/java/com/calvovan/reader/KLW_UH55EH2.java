/*
 * Adapts a UhfReader to the Device base so the app can run UHF tag inventory, write a tag's EPC
 * and read tag memory. initReader must run first: it takes the reader instance and applies the
 * stored power, and every other reader call returns early or fails while mReader is null.
 * inventoryTag and inventoryAnyTag set the shared volatile flags and start one InventoryThread.
 * That thread polls the reader while startFlag is set and passes each result to the base class's
 * tag events. stopReading pauses the polling, and unitReader ends the thread and closes the
 * reader.
 */
package com.calvovan.reader;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.android.hdhe.uhf.reader.UhfReader;
import com.android.hdhe.uhf.readerInterface.TagModel;
import com.calvovan.readerapi.base.BaseUtil;
import com.calvovan.readerapi.base.Device;
import com.calvovan.readerapi.base.DeviceSetting;
import com.calvovan.readerapi.model.EpcInfo;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.stream.Collectors;

/**
 * @ClassName KLW_UH55EH2 读写器
 */
public class KLW_UH55EH2 extends Device {

    /**
     * 读写器
     */
    private UhfReader mReader;
    /**
     * Gates the polling work inside InventoryThread: while false, the thread keeps looping but
     * issues no reader calls.
     */
    private volatile boolean startFlag = false;
    /**
     * Keeps InventoryThread's loop alive; only unitReader clears it, and start sets it again.
     */
    private volatile boolean runFlag = true;
    Thread thread;


    @Override
    public boolean initReader(Context context) {
        // Stored before anything else because getPower and setPower read and write DeviceSetting
        // through this context.
        this.context = context;
        try {
            mReader = UhfReader.getInstance();
            if(mReader != null){
                onInitResult(true);
                setReader(mReader);
                // Applies the saved power, or 26 if none is saved, to the reader straight after it
                // is obtained.
                setPower(getPower());
            }else{
                onInitResult(false);
                return false;
            }
        }catch (Exception | NoClassDefFoundError e){
            onInitResult(false);
            return false;
        }
        return true;
    }

    @Override
    public boolean unitReader() {
        if (mReader != null) {
            // Polling stops before the reader is closed, so the loop issues no new inventory calls
            // after close begins.
            startFlag = false;
            setReadMode(false);
            mReader.close();
        }
        // Cleared even when mReader is null, so a running thread always exits its loop.
        runFlag = false;
        return true;
    }
    @Override
    public boolean inventoryTag() {
        // false selects the real-time single-read path in InventoryThread, which can also fetch
        // each tag's TID.
        start(false);
        return true;
    }

    /**
     * 启动读取标签
     *
     * @param isAnyInventory 是否使用多标签盘存
     */
    void start(boolean isAnyInventory) {
        if (mReader != null) {
            // Read by the thread on every pass, so switching modes takes effect on the next poll.
            this.isAnyInventory = isAnyInventory;
            startFlag = true;
            setReadMode(true);
            runFlag = true;
            // A fresh InventoryThread is created only when none is running (unitReader ends it);
            // otherwise the running loop is reused and picks up the new startFlag and
            // isAnyInventory values.
            if (thread == null || !thread.isAlive()) {
                thread = new InventoryThread();
                thread.start();
            }
        }
    }

    @Override
    public boolean inventoryAnyTag() {
        start(true);
        return true;
    }

    /**
     * 停止读取
     */
    @Override
    public void stopReading() {
        startFlag = false;
        setReadMode(false);
        // Only the multi-tag mode is told to stop on the reader itself; the real-time mode stops
        // simply because the loop stops polling.
        if(isAnyInventory)
            mReader.stopInventoryMulti();
    }

    @Override
    public void initQR() {

    }

    @Override
    public void unitQR() {

    }

    @Override
    public void startScanQR() {

    }

    @Override
    public void stopScanQR() {

    }

    public void setReader(UhfReader reader) {
        this.mReader = reader;
    }

    /**
     * 写EPC
     *
     * @param epc
     */
    @Override
    public int writeEPC(String epc) {
        if (mReader == null) {
            return -1;
        }
        // Writes to memory bank 1 starting at word 2 with an all-zero access password; the word
        // count is half the byte length of the hex, e.g. a 24-character string gives 6.
        byte[] data = BaseUtil.getHexByteArray(epc);
        // The return value is mapped to 0 for success and -1 for failure, the same -1 used when no
        // reader exists.
        boolean result = mReader.writeTo6C(new byte[]{0, 0, 0, 0}, 1, 2, data.length / 2, data);
        Log.e("tag", result + "");
        if (result) {
            return 0;
        } else {
            return -1;
        }
    }

    @Override
    public int getPower() {
        int power = DeviceSetting.getPower(this.context, "KLW-UH55EH2POWER", 26);
        // Negative stored values are clamped, e.g. -5 becomes 0; onGotPower reports the value that
        // is returned.
        power = power > 0 ? power : 0;
        onGotPower(power);
        return power;
    }

    /**
     * 设置天线功率
     *
     * @param power
     */
    @Override
    public boolean setPower(int power) {
        if(mReader == null){
            return false;
        }
        // The value is saved before the reader is called, so it persists even if setOutputPower
        // returns false.
        DeviceSetting.setPower(this.context, "KLW-UH55EH2POWER", power);
        Log.e("tag", "功率：" + power);
        return mReader.setOutputPower(power);
    }

    @Override
    public Hashtable<Integer, Integer> readPower() {
        return null;
    }

    @Override
    public boolean setPower(Hashtable<Integer, Integer> power) {
        return false;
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
    public int getQvalue() {
        return 0;
    }

    @Override
    public boolean setQvaule(int qvalue) {
        return false;
    }

    @Override
    public int getWorkFre() {
        return 0;
    }

    @Override
    public boolean setWorkFre(int fre) {
        return false;
    }

    /**
     * 获取发射功率参数
     */
    @Override
    public List<String> getPowerList() {
        List<String> ps = new ArrayList<>();
        // Builds the choices "16" to "26", 11 entries in all, whose top value matches getPower's
        // default of 26.
        for (int i = 16; i <= 26; i++) {
            ps.add(i + "");
        }
        return ps;
    }

    @Override
    public List<String> getSessionList() {
        return null;
    }

    @Override
    public List<String> getQValueList() {
        return null;
    }

    /**
     * 读取标签数据
     */
    @Override
    public boolean readData() {
        if (mReader == null) {
            return false;
        }
        // Selects with an empty EPC, unlike readFilterData, which selects one tag before the same
        // one-word read from bank 0 at word 4.
        mReader.selectEPC(new byte[]{});
        // The result is whether the tag answered with data.
        return !TextUtils.isEmpty(BaseUtil.bytes2HexString(mReader.readFrom6C(0, 4,
                1, BaseUtil.getHexByteArray("00000000"))));
    }

    /**
     * 读取过滤后的数据
     *
     * @param mEpc 过滤的EPC
     */
    @Override
    public boolean readFilterData(String mEpc) {
        if (mReader == null) {
            return false;
        }
        // The EPC string is turned into bytes so the following read applies to that tag.
        mReader.selectEPC(BaseUtil.getHexByteArray(mEpc));
        return !TextUtils.isEmpty(BaseUtil.bytes2HexString(mReader.readFrom6C(0, 4,
                1, BaseUtil.getHexByteArray("00000000"))));
    }

    @Override
    public List<String> getFreList() {
        return null;
    }

    @Override
    public String readTd(String mEpc) {
        if (mReader == null) {
            return "";
        }
        mReader.selectEPC(BaseUtil.getHexByteArray(mEpc));
        // Reads 127 words from bank 0 starting at word 0 and converts the bytes with
        // ByteArrayToString instead of hex.
        return BaseUtil.ByteArrayToString(mReader.readFrom6C(0, 127,
                1, BaseUtil.getHexByteArray("00000000")));
    }

    /**
     * 读取标签回调线程
     */
    class InventoryThread extends Thread {
        /**
         * Holds one pass's real-time results and is reset to null after they are handled.
         */
        private List<TagModel> epcList;

        @Override
        public void run() {
            super.run();
            while (runFlag) {
                try {
                    if (startFlag) {
                        if (mReader != null) {
                            // Multi-tag path: inventoryMulti returns raw EPC byte arrays, which
                            // are delivered together as one list.
                            if (isAnyInventory) {
                                List<byte[]> tags = mReader.inventoryMulti();
                                if(tags != null && tags.size() > 0){
                                    // Each EPC is hex-encoded and paired with an empty TID, since
                                    // this path never reads TIDs.
                                    List<EpcInfo> epcs = tags.stream()
                                            .map((tag) -> new EpcInfo(BaseUtil.bytes2HexString(tag), ""))
                                            .collect(Collectors.toList());
                                    onAnyTagReadedEvent(epcs);
                                }
                            } else {
                                // Real-time path: each TagModel is reported on its own through
                                // onTagReadedEvent.
                                epcList = mReader.inventoryRealTime();
                                if (epcList != null && !epcList.isEmpty()) {
                                    for (TagModel tag : epcList) {
                                        if (null == tag) {
                                            continue;
                                        }
                                        String epc = BaseUtil.bytes2HexString(tag.getmEpcBytes());
                                        if(isInventoryWithTid()) {
                                            // The tag is selected before its TID is read from bank
                                            // 2, word 0, 12 words. A tag whose TID read comes back
                                            // empty is skipped, not reported.
                                            mReader.selectEPC(tag.getmEpcBytes());
                                            String tid = BaseUtil.bytes2HexString(mReader.readFrom6C(2, 0,
                                                    12, BaseUtil.getHexByteArray("00000000")));
                                            if (!TextUtils.isEmpty(tid)) {
                                                onTagReadedEvent(new EpcInfo(epc, tid));
                                            }
                                        }else {
                                            onTagReadedEvent(new EpcInfo(epc, ""));
                                        }
                                    }
                                }
                                // Cleared so the next pass does not keep a reference to the old
                                // results.
                                epcList = null;
                            }
                        }
                        try {
                            // The 20 ms pause runs only while startFlag is set, after each polling
                            // pass.
                            Thread.sleep(20);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    // Any exception from a pass is logged and the loop continues, so one failed
                    // read does not end the inventory thread.
                    Log.e("tag22", String.valueOf(e.getMessage()));
                }
            }

        }
    }
}
