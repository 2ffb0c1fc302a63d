/*
 * Drives a handheld UHF RFID reader through UHFRManager and adapts it to the Device base class.
 * initReader gets the manager and restores the stored power, session, Q and region. Each
 * inventoryBy* method builds an AdditionalFilterData that holds an EPC mask, an embedded-data
 * read, a session and a frequency. inventoryByParameter applies that object to the reader and
 * starts InventoryThread, which polls tags while startFlag is set and passes them to the
 * base-class events or to RSSI beeps, depending on the chosen type. During a TD inventory the same
 * thread reads each tag's TD word into tdModelCaches, and TdInventoryThread folds those words into
 * a final code per tag. Both threads loop on runFlag, which unitReader clears to end them.
 */
package com.calvovan.reader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import cn.pda.serialport.Tools;

import com.handheld.uhfr.UHFRManager;
import com.calvovan.readerapi.base.AdditionalData;
import com.calvovan.readerapi.base.AdditionalFilterData;
import com.calvovan.readerapi.base.BaseUtil;
import com.calvovan.readerapi.base.BeepUtil;
import com.calvovan.readerapi.base.Device;
import com.calvovan.readerapi.base.DeviceSetting;
import com.calvovan.readerapi.base.FilterData;
import com.calvovan.readerapi.model.EpcInfo;
import com.calvovan.readerapi.model.TDModel;
import com.uhf.api.cls.Reader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

public class KLW_UH55EH3 extends Device {
    /**
     * Kept from initReader and used to persist settings through DeviceSetting and to register or
     * unregister keyReceiver.
     */
    private Context context;
    /**
     * Null before initReader and after unitReader; nearly every method checks it and returns a
     * failure value (false, 1, -1 or "") when it is null.
     */
    private UHFRManager mReader;

    /**
     * Number of TD results kept per tag in tdModelCaches. TdInventoryThread only folds a tag once
     * it holds exactly this many, and checkTdIsUnConnect returns -1 only when all of them are
     * "-1".
     */
    private int readTDCount = 3;

    private BroadcastReceiver keyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getIntExtra("keyCode", 0);
            intent.getBooleanExtra("keydown", false);
        }
    };
    /**
     * Replaced by every inventoryBy* call. InventoryThread reads its type on each poll to decide
     * whether tags get a TID, get a TD, or go to beeps or to events.
     */
    AdditionalFilterData additionalFilterData;
    InventoryThread inventoryThread;
    TdInventoryThread tdInventoryThread;

    /**
     * Written by InventoryThread through addToTDResult and streamed by TdInventoryThread at the
     * same time, so a copy-on-write list lets each stream see a stable snapshot.
     */
    private List<TDModel> tdModelCaches = new CopyOnWriteArrayList<>();
    private ScanUtil scanUtil;
    /**
     * Monitor for the hand-off in readTDList, where the outer thread waits on it while one inner
     * thread reads a tag.
     */
    Object object = new Object();

    @Override
    public boolean initReader(Context context) {
        // Set before the reader is opened so that threads started later keep looping.
        runFlag = true;
        this.context = context;
        try {
            UHFRManager uhfReader = UHFRManager.getInstance();
            if (uhfReader == null) {
                // A missing manager is reported through onInitResult. The method still returns
                // true here and on every other path, so callers must read the outcome from that
                // callback.
                onInitResult(false);
                return true;
            }
            setReader(uhfReader);
            // The stored power defaults to 33, the top of getPowerList. Session, Q and region are
            // restored only when power was accepted and the device supports it; a refused power
            // reports a failed init.
            int power = DeviceSetting.getPower(this.context, "KLW_UH55EH3_POWER", 33);
            setPower(power);
            if (setPower(power)) {
                // Restores the stored Q value, session and region under these three keys, and only
                // on devices that support them.
                if (isSupportSetSessionQFre()) {
                    setParmeter(context, this, "KLW_UH55EH3_QVALUE", "KLW_UH55EH3_SESSION",
                            "KLW_UH55EH3_WORK_FRE");
                }
                // Sets up the RSSI-to-volume range that BeepUtil uses in the beep modes (types 1
                // and 5) of InventoryThread.
                BeepUtil.INS.initRRSIVolume(47, 68);
                onInitResult(true);
            } else {
                onInitResult(false);
            }
        } catch (Exception | NoClassDefFoundError e) {
            onInitResult(false);
        }
        return true;
    }

    @Override
    public void initQR() {
    }

    @Override
    public void inventoryByFindEpc(String epc) {
        // Type 5 makes InventoryThread beep by RSSI for each tag instead of reporting tags. It
        // always runs the async reading mode.
        additionalFilterData = new AdditionalFilterData();
        isAnyInventory = true;
        additionalFilterData.setType(5);
        if (!TextUtils.isEmpty(epc)) {
            FilterData filterData = new FilterData();
            // The mask is matched against bank 1 starting at word 2, where the EPC begins in a
            // Gen2 tag. The length is the number of hex characters in epc, as passed.
            filterData.setBankIndex(1);
            filterData.setAddress(2);
            filterData.setLength(epc.length());
            filterData.setFilterData(epc);
            additionalFilterData.setFilterData(filterData);
            // Session 0 is used with a mask and session 1 without one. For example, "" gives
            // session 1 and no filter, and "E200..." gives session 0 and a mask.
            additionalFilterData.setSession(0);
        } else {
            additionalFilterData.setSession(1);
        }
        inventoryByParameter(additionalFilterData);
    }

    @Override
    public void inventoryByEpc(String epc, boolean isAnyInventory) {
        additionalFilterData = new AdditionalFilterData();
        // Type 4 has no embedded data, so InventoryThread reports plain EPC reads. The caller
        // picks async mode (true) or timer mode (false).
        additionalFilterData.setType(4);
        if (!TextUtils.isEmpty(epc)) {
            FilterData filterData = new FilterData();
            filterData.setBankIndex(1);
            filterData.setAddress(2);
            filterData.setLength(epc.length());
            filterData.setFilterData(epc);
            additionalFilterData.setFilterData(filterData);
            additionalFilterData.setSession(0);
        } else {
            additionalFilterData.setSession(1);
        }
        // Stored on the instance because InventoryThread and stopReading branch on it later, after
        // this call returns.
        this.isAnyInventory = isAnyInventory;
        inventoryByParameter(additionalFilterData);
    }

    @Override
    public void inventoryByLightLed(String epc) {
        additionalFilterData = new AdditionalFilterData();

        AdditionalData additionalData = new AdditionalData();
        // Each tag read also reads 2 words from bank 0 at word 4. Along with the fixed 925
        // frequency point, this sets up the LED mode that clear() undoes by setting the region
        // again.
        additionalData.setBankIndex(0);
        additionalData.setAddress(4);
        additionalData.setLength(2);
        additionalData.setPassword("00000000");

        additionalFilterData.setFrequency(925);
        additionalFilterData.setAdditionalData(additionalData);
        // Type 1 is handled like type 5 in InventoryThread: tags produce RSSI beeps and no read
        // event.
        additionalFilterData.setType(1);
        if (!TextUtils.isEmpty(epc)) {
            FilterData filterData = new FilterData();
            filterData.setBankIndex(1);
            filterData.setAddress(2);
            filterData.setLength(epc.length());
            filterData.setFilterData(epc);
            additionalFilterData.setFilterData(filterData);
            additionalFilterData.setSession(0);
        } else {
            additionalFilterData.setSession(1);
        }
        isAnyInventory = true;
        inventoryByParameter(additionalFilterData);
    }

    @Override
    public void inventoryByTid(String epc) {
        additionalFilterData = new AdditionalFilterData();
        AdditionalData additionalData = new AdditionalData();
        // Reads 12 words from bank 2 starting at word 0 with each tag. InventoryThread turns the
        // embedded bytes into the TID because the type is 3.
        additionalData.setBankIndex(2);
        additionalData.setAddress(0);
        additionalData.setLength(12);
        additionalData.setPassword("00000000");

        additionalFilterData.setAdditionalData(additionalData);
        additionalFilterData.setType(3);

        if (!TextUtils.isEmpty(epc)) {
            FilterData filterData = new FilterData();
            filterData.setBankIndex(1);
            filterData.setAddress(2);
            filterData.setLength(epc.length());
            filterData.setFilterData(epc);
            additionalFilterData.setFilterData(filterData);
            additionalFilterData.setSession(0);
        } else {
            additionalFilterData.setSession(1);
        }
        isAnyInventory = true;
        inventoryByParameter(additionalFilterData);
    }

    @Override
    public void inventoryByTd(String epc) {
        additionalFilterData = new AdditionalFilterData();
        AdditionalData additionalData = new AdditionalData();
        // Reads 2 words from bank 0 at word 127 with each tag. With type 2, InventoryThread stores
        // the embedded bytes as the TD of each EpcInfo.
        additionalData.setBankIndex(0);
        additionalData.setAddress(127);
        additionalData.setLength(2);
        additionalData.setPassword("00000000");

        additionalFilterData.setAdditionalData(additionalData);
        additionalFilterData.setType(2);

        if (!TextUtils.isEmpty(epc)) {
            FilterData filterData = new FilterData();
            filterData.setBankIndex(1);
            filterData.setAddress(2);
            filterData.setLength(epc.length());
            filterData.setFilterData(epc);
            additionalFilterData.setFilterData(filterData);
            additionalFilterData.setSession(0);
        } else {
            additionalFilterData.setSession(1);
        }

        isAnyInventory = true;
        inventoryByParameter(additionalFilterData);
    }

    /**
     * Returns the reader to a neutral state (no embedded read, no mask, session 1, full region) so
     * that one inventory mode's settings never carry into the next.
     */
    void clear() {
        if (mReader != null) {
            mReader.cancelEMBEDEDATA();
            mReader.setCancleInventoryFilter();
            mReader.setGen2session(1);
            // Setting the chosen region again drops the single frequency point of LED mode.
            mReader.setRegion(mReader.getRegion());
        }
    }

    @Override
    protected void inventoryByParameter(AdditionalFilterData filterData) {
        if (mReader == null) return;
        // Resets before applying the new settings. Without it, an earlier mask or LED frequency
        // point would stay in force for a mode that does not set them.
        clear();

        FilterData data = filterData.getFilterData();
        AdditionalData additionalData = filterData.getAdditionalData();
        // 读取Epc
        if (data != null) {
            mReader.setInventoryFilter(BaseUtil.getHexByteArray(data.getFilterData()), data.getBankIndex(), data.getAddress(), true);
        } else {
            mReader.setCancleInventoryFilter();
        }
        // 读取TD,tid.点灯
        if (additionalData != null) {
            mReader.setEMBEDEDATA(additionalData.getBankIndex(), additionalData.getAddress(), additionalData.getLength(),
                    BaseUtil.getHexByteArray(additionalData.getPassword()));
        }
        // 设置session
        if (filterData.getSession() != -1) {
            mReader.setGen2session(filterData.getSession());
        }
        // 设置频率
        if (filterData.getFrequency() != -1) {
            mReader.setFrequencyPoints(new int[]{filterData.getFrequency()});
        }
        isInventory = true;
        runFlag = true;
        startFlag = true;
        // setReadMode receives the new started state, so the base class sees the same flag that
        // InventoryThread polls.
        setReadMode(startFlag);
        // Only the async mode needs an explicit start. Timer mode runs one tagInventoryByTimer
        // call per poll inside InventoryThread.
        if (isAnyInventory)
            mReader.asyncStartReading();
        // A new polling thread is started only when none is running (unitReader ends it), so
        // repeated starts reuse the running thread.
        if (inventoryThread == null || !inventoryThread.isAlive()) {
            inventoryThread = new InventoryThread();
            inventoryThread.start();
        }
    }


    private void registerKeyCodeReceiver() {
        final IntentFilter iF = new IntentFilter();
        iF.addAction("android.rfid.FUN_KEY");
        iF.addAction("android.intent.action.FUN_KEY");
        // The flag prevents a second registration, and unitReader uses it to decide whether to
        // unregister.
        if (!isRegisterBoardCast) {
            isRegisterBoardCast = true;
            context.registerReceiver(keyReceiver, iF);
        }
    }

    private void setScanKeyDisable() {
        // These calls are made only on API levels above 24. On lower levels both methods do
        // nothing with the scan keys.
        if (Build.VERSION.SDK_INT > 24) {
            scanUtil = ScanUtil.getInstance(context);
            scanUtil.disableScanKey(new String[]{"134"});
            scanUtil.disableScanKey(new String[]{"137"});
        }
    }

    private void setScanKeyEnable() {
        if (Build.VERSION.SDK_INT > 24) {
            scanUtil = ScanUtil.getInstance(context);
            scanUtil.enableScanKey(new String[]{"134"});
            scanUtil.enableScanKey(new String[]{"137"});
        }
        try {
            // Waits half a second after the keys are re-enabled, and this holds even when the API
            // level skipped the enable calls.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void startScanQR() {
    }

    @Override
    public void stopScanQR() {
    }

    /**
     * Acts as a toggle: when nothing is running it starts an async any-tag inventory, otherwise it
     * stops the current one.
     */
    public void inventory() {
        if (!startFlag)
            inventoryAnyTag();
        else
            stopReading();
    }

    @Override
    public boolean unitReader() {
        boolean flag = true;
        try {
            // Clearing runFlag ends the while loops of InventoryThread and TdInventoryThread once
            // their current pass finishes.
            runFlag = false;
            if (mReader != null) {
                mReader.setCancleInventoryFilter();// 取消盘点过滤
                mReader.close();
                // After this point every reader call returns early, so initReader must run again
                // before the reader is used.
                mReader = null;
            }
            if (isRegisterBoardCast) {
                isRegisterBoardCast = false;
                context.unregisterReceiver(keyReceiver); // 取消注册广播
            }
        } catch (Exception e) {
            // Any exception during close or unregister makes the result false. The flags set
            // before it stay as they are.
            flag = false;
        }

        return flag;
    }

    @Override
    public void unitQR() {
    }

    @Override
    public int writeEpcAndPC(String epc) {
        if (mReader == null) return 1;
        // Writes to bank 1 from word 1, so the data covers the PC word and then the EPC. The byte
        // array is built twice from the same hex, once for the data and once for its length.
        Reader.READER_ERR result = mReader.writeTagData((char) 0x01, 1, BaseUtil.getHexByteArray(epc), BaseUtil.getHexByteArray(epc).length,
                BaseUtil.getHexByteArray("00000000"), (short) 1000);
        return result == Reader.READER_ERR.MT_OK_ERR ? 0 : 1;
        // 0 成功 ，1失败
    }

    @Override
    public boolean inventoryTag() {
        // Both entry points use inventoryByEpc with an empty EPC (type 4, no mask, session 1).
        // They differ only in timer mode (false) versus async mode (true).
        start(false);
        return true;
    }

    void start(boolean isAnyInventory) {
        if (mReader == null) return;
        inventoryByEpc("", isAnyInventory);
    }

    @Override
    public boolean inventoryAnyTag() {
        start(true);
        return true;
    }

    @Override
    public void stopReading() {
        startFlag = false;
        // Clears startFlag first so InventoryThread stops polling before the reader is reset and
        // told to stop.
        setReadMode(startFlag);

        clear();
        if (mReader != null) {
            // The stop call has to match the mode that was started. Async reading is stopped with
            // asyncStopReading, and timer mode with stopTagInventory.
            if (isAnyInventory) {
                mReader.asyncStopReading();
            } else {
                mReader.stopTagInventory();
            }
        }
    }

    public void setReader(UHFRManager mReader) {
        this.mReader = mReader;
    }

    @Override
    public Hashtable<Integer, Integer> readPower() {
        // Per-antenna power is not supported here. readPower returns null and setPower(Hashtable)
        // returns false.
        return null;
    }

    @Override
    public int getPower() {
        // The value is delivered through onGotPower as the first element of the reader's power
        // array, or 0 when there is no reader or no array. The return value is always 0.
        if (mReader != null) {
            int[] power = mReader.getPower();
            if (power != null && power.length > 0) onGotPower(power[0]);
            else
                onGotPower(0);
        } else onGotPower(0);
        return 0;
    }

    @Override
    public boolean setPower(Hashtable<Integer, Integer> powerHash) {
        return false;
    }

    @Override
    public boolean setPower(int value) {
        // The value is saved before the reader is checked. It is stored even when there is no
        // reader or the reader refuses it, and initReader applies it on the next start.
        DeviceSetting.setPower(context, "KLW_UH55EH3_POWER", value);
        if (mReader == null) return false;
        // Passes the same value for both power arguments, and returns true only on MT_OK_ERR.
        return mReader.setPower(value, value) == Reader.READER_ERR.MT_OK_ERR;
    }

    @Override
    public List<String> getPowerList() {
        List<String> powerList = new ArrayList<>();
        // Builds 29 entries, "5" through "33". 33 matches the default that initReader stores.
        for (int i = 5; i <= 33; i++) {
            powerList.add(i + "");
        }
        return powerList;
    }

    @Override
    public boolean readFilterData(String epc) {
        byte[] data = null;
        if (mReader != null) {
            // Reads 1 word from bank 0 at word 4 from a tag masked by epc at bank 1 word 2. The
            // result only says whether any data came back.
            data = mReader.getTagDataByFilter(0, 4, 1, BaseUtil.getHexByteArray("00000000"), (short) 1000,
                    BaseUtil.getHexByteArray(epc), 1, 2, true);
            // Removes the mask set by the filtered read so it does not narrow later inventories.
            mReader.setCancleInventoryFilter();
        }
        return data != null;
    }

    @Override
    public boolean readData() {
        if (mReader != null) {
            // Reads the same word without any mask, from whichever tag answers, and reports only
            // whether the status was MT_OK_ERR.
            return mReader.getTagData(0, 4, 1, new byte[2], BaseUtil.getHexByteArray("00000000"), (short) 1000) == Reader.READER_ERR.MT_OK_ERR;
        }
        return false;
    }

    @Override
    public String readTd(String epc) {
        String result = "";
        if (mReader != null) {
            // Reads the single TD word (bank 0, word 127) of the tag masked by epc. Callers strip
            // the spaces from the string form and compare it with "0000".
            byte[] tagDataByFilter = mReader.getTagDataByFilter(0, 127, 1, BaseUtil.getHexByteArray("00000000"), (short) 1000, BaseUtil.getHexByteArray(epc), 1, 2, true);
            mReader.setCancleInventoryFilter();
            result = BaseUtil.ByteArrayToString(tagDataByFilter);
        }
        return result;
    }

    @Override
    public List<TDModel> readTDList(List<String> epcList) {
        // Added to only while a thread holds object, and returned only after the latch opens, so
        // the caller receives the finished list.
        List<TDModel> selectedList = new ArrayList<>();
        // 创建闭锁对象
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The worker holds object throughout. Each inner thread can enter its own
                // synchronized block only after object.wait() releases the lock, so the tags are
                // read one at a time and in list order.
                synchronized (object) {
                    try {
                        for (String epc : epcList) {
                            TDModel td = new TDModel();
                            td.setEpc(epc);
                            td.setResult(0);
                            new Thread(new Runnable() {   //开启子线程
                                @Override
                                public void run() {
                                    synchronized (object) {
                                        try {
                                            List<String> tdBytes = new ArrayList<>();
                                            // Reads the TD word five times. For example, reads of
                                            // "", "1A2B", "0000", "", "1A2B" keep three words, and
                                            // "0000" among them gives result 1.
                                            for (int i = 0; i < 5; i++) {
                                                String tdWord = readTd(epc).replaceAll(" ", "");
                                                if (!TextUtils.isEmpty(tdWord)) tdBytes.add(tdWord);
                                            }
                                            Log.e("tag", "收到" + epc + "--->结果" + tdBytes.toString());
                                            // Gives -1 when no read returned data, 1 when any read
                                            // gave "0000", and 0 otherwise.
                                            if (tdBytes.size() == 0) {
                                                td.setResult(-1);
                                            } else if (tdBytes.contains("0000")) {
                                                td.setResult(1);
                                            } else
                                                td.setResult(0);
                                            selectedList.add(td);
                                        } catch (Exception e) {
                                        } finally {
                                            //唤醒其他线程
                                            object.notifyAll();
                                        }
                                    }
                                }
                            }).start();
                            try {
                                // Releases object so the inner thread just started can run, and
                                // resumes after that thread calls notifyAll.
                                object.wait();//释放lock，进入等待状态
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                    } finally {
                        //唤醒其他线程
                        object.notifyAll();
                    }
                    // Opens the latch only after the loop and the final notifyAll, which lets
                    // readTDList return.
                    countDownLatch.countDown();
                    Log.e("tag", "请求结束");
                }
            }
        }).start();

        try {
            countDownLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return selectedList;
    }

    @Override
    public boolean readFilterEpcData(String epc) {
        if (mReader != null) {
            // The word count is epc.length() / 4 because each 16-bit word is four hex characters.
            // For example, a 24-character EPC reads 6 words from bank 1 at word 2.
            byte[] data = mReader.getTagDataByFilter(1, 2, epc.length() / 4, BaseUtil.getHexByteArray("00000000"),
                    (short) 1000, BaseUtil.getHexByteArray(epc), 1, 2, true);
            // Returns true only when the EPC read back under the mask matches the given hex
            // exactly, so the string comparison is case-sensitive.
            return data == null ? false : BaseUtil.bytes2HexString(data).equals(epc);
        } else
            return false;
    }

    @Override
    public boolean setQvaule(int qValue) {
        if (mReader == null) return false;
        // The Q value is persisted only when the reader accepts it, so a refused value is never
        // restored by initReader.
        boolean flag = mReader.setQvaule(qValue);
        if (flag)
            DeviceSetting.setQvalue(context, "KLW_UH55EH3_QVALUE", qValue);
        else
            return false;
        return flag;
    }

    @Override
    public int getQvalue() {
        return mReader == null ? -1 : mReader.getQvalue();
    }

    @Override
    public boolean setSession(int session) {
        if (mReader == null) return false;
        // Same rule as setQvaule: the session is saved only after the reader accepts it. Positions
        // in getSessionList map directly to session numbers 0 to 3.
        boolean flag = mReader.setGen2session(session);
        if (flag)
            DeviceSetting.setSession(context, "KLW_UH55EH3_SESSION", session);
        else
            return false;
        return flag;
    }

    @Override
    public int getSession() {
        return mReader == null ? -1 : mReader.getGen2session();
    }

    @Override
    public boolean setWorkFre(int position) {
        Reader.READER_ERR result = Reader.READER_ERR.MT_OK_ERR;
        Reader.Region_Conf region_conf;
        // Positions follow the order of getFreList: 0 is PRC, 1 is NA and 2 is EU3. Any other
        // position falls back to PRC, but the position passed in is still what gets stored.
        if (position == 0) {
            region_conf = Reader.Region_Conf.RG_PRC;
        } else if (position == 1) {
            region_conf = Reader.Region_Conf.RG_NA;
        } else if (position == 2) {
            region_conf = Reader.Region_Conf.RG_EU3;
        } else {
            region_conf = Reader.Region_Conf.RG_PRC;
        }
        if (mReader == null) {
            return false;
        }
        result = mReader.setRegion(region_conf);
        if (result == Reader.READER_ERR.MT_OK_ERR) {
            DeviceSetting.setWorkFre(context, "KLW_UH55EH3_WORK_FRE", position);
        } else {
            return false;
        }
        return result == Reader.READER_ERR.MT_OK_ERR;
    }

    @Override
    public int getWorkFre() {
        if (mReader == null) return -1;
        Reader.Region_Conf region = mReader.getRegion();
        if (region == null) {
            return -1;
        }
        // This reverses setWorkFre's mapping. A region outside these three returns -1, just like a
        // missing reader or region.
        if (region == Reader.Region_Conf.RG_NA) {
            return 1;
        } else if (region == Reader.Region_Conf.RG_PRC) {
            return 0;
        } else if (region == Reader.Region_Conf.RG_EU3) {
            return 2;
        }
        return -1;
    }

    @Override
    public List<String> getFreList() {
        return Arrays.asList("中国1_920_925", "北美_902_928", "欧洲_865_867");
    }

    @Override
    public List<String> getSessionList() {
        return Arrays.asList("S0", "S1", "S2", "S3");
    }

    @Override
    public List<String> getQValueList() {
        List<String> lists = new ArrayList<>();
        // Builds 16 entries, "0" through "15".
        for (int i = 0; i <= 15; i++) {
            lists.add(i + "");
        }
        return lists;
    }

    private int checkTdIsUnConnect(List<String> tdResults) {
        // Any "0000" among the results wins. For example, with readTDCount 3, ["-1","-1","-1"]
        // gives -1, ["-1","1A2B","-1"] gives 0, and ["0000","-1","-1"] gives 1.
        long count = tdResults.stream().filter(n -> n.equals("0000")).count();
        if (count > 0) return 1;
        count = tdResults.stream().filter(n -> n.equals("-1")).count();
        if (count == readTDCount) {
            return -1;
        }
        return 0;
    }

    /**
     * Synchronized so that two reads of the same EPC cannot both add a new TDModel for it.
     */
    private synchronized void addToTDResult(String epc, String result) {
        if (TextUtils.isEmpty(epc)) return;
        // An empty read is stored as "-1", the marker that checkTdIsUnConnect counts as a failed
        // read.
        if (TextUtils.isEmpty(result)) result = "-1";
        TDModel td = tdModelCaches.stream().filter(n -> n.getEpc().equals(epc)).findFirst().orElse(null);
        if (td == null) {
            td = new TDModel();
            td.setEpc(epc);
            List<String> tdBytes = td.getTdResult();
            if (tdBytes == null)
                tdBytes = new ArrayList<>();
            tdBytes.add(result);
            td.setTdResult(tdBytes);
            tdModelCaches.add(td);
        } else {
            List<String> tdBytes = td.getTdResult();
            // Results beyond readTDCount are dropped, which keeps the size at exactly readTDCount,
            // the size that TdInventoryThread waits for.
            if (td.getTdResult().size() < readTDCount) {
                tdBytes.add(result);
                td.setTdResult(tdBytes);
            }
        }
    }

    @Override
    public void readTDInventory() {
        // Runs the base-class step before the reader check, so it runs even when there is no
        // reader.
        super.readTDInventory();
        if (mReader != null) {
            isReadTDInventory = true;
            // A TD inventory starts with an empty cache and without embedded data. A TD thread is
            // started when none is running.
            tdModelCaches.clear();

            // The TD word is read per tag through readTd rather than as embedded data, so an
            // earlier embedded read from TID or TD mode is cancelled here.
            mReader.cancelEMBEDEDATA();
            runFlag = true;
            startFlag = true;
            if (tdInventoryThread == null || !tdInventoryThread.isAlive()) {
                tdInventoryThread = new TdInventoryThread();
                tdInventoryThread.start();
            }
            // InventoryThread is still needed here because it supplies the tags that feed
            // tdModelCaches. It keeps the mode that isAnyInventory already holds, and no new
            // filter settings are applied.
            if (inventoryThread == null || !inventoryThread.isAlive()) {
                inventoryThread = new InventoryThread();
                inventoryThread.start();
            }
        }
    }

    @Override
    public int writeEPC(String epc) {
        if (mReader == null) return 1;
        // Writes from bank 1 word 2, so only the EPC words change and the PC word stays as it is.
        // The return codes are the same as in writeEpcAndPC.
        Reader.READER_ERR result = mReader.writeTagData((char) 0x01, 2, BaseUtil.getHexByteArray(epc), BaseUtil.getHexByteArray(epc).length,
                BaseUtil.getHexByteArray("00000000"), (short) 1000);
        return result == Reader.READER_ERR.MT_OK_ERR ? 0 : 1;
        // 0 成功 ，1失败
    }

    /**
     * Once readTDInventory has turned on isReadTDInventory, this thread polls every 100 ms. It
     * selects tags that already hold exactly readTDCount results and whose result is still -1,
     * computes each tag's final code and reports the batch. A tag whose code becomes 0 or 1 is not
     * picked again. It ends when unitReader clears runFlag.
     */
    private class TdInventoryThread extends Thread {
        @Override
        public void run() {
            while (runFlag) {
                if (isReadTDInventory) {
                    try {
                        // Picks only tags that have all readTDCount results and are still
                        // unresolved, so each tag is reported once, in the pass after its last
                        // result arrives.
                        List<TDModel> filterList = tdModelCaches.stream().filter(n -> (n.getTdResult() != null && n.getTdResult().size() == readTDCount) &&
                                (n.getResult() == -1)).collect(Collectors.toList());
                        if (filterList != null && filterList.size() > 0) {
                            filterList.stream().forEach(n -> {
                                List<String> tdBytes = n.getTdResult();
                                n.setResult(checkTdIsUnConnect(tdBytes));
                            });
                            // Reports only the tags resolved in this pass, not the whole cache.
                            OnEventEmbededDataEvent(filterList);
                        }
                        sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Polls the reader while runFlag is set, and does work only while startFlag is set. It is
     * shared by normal inventories and TD inventories, and the start methods replace it only when
     * it has ended.
     */
    class InventoryThread extends Thread {
        /**
         * Holds the tags from the current poll so that both the reporting branch and the TD branch
         * read the same list. It is reset to null after each pass.
         */
        private List<Reader.TAGINFO> epcList;

        @Override
        public void run() {
            super.run();
            while (runFlag) {
                if (startFlag) {
                    try {
                        if (mReader != null) {
                            if (isAnyInventory) {
                                // Async mode fetches the tags buffered since asyncStartReading and
                                // maps them to EpcInfo with antenna, RSSI, count and hex EPC.
                                epcList = mReader.tagInventoryRealTime();
                                if (epcList != null && epcList.size() > 0) {
                                    List<EpcInfo> allEpcList = epcList.stream().map(n -> {
                                        EpcInfo epcInfo = new EpcInfo();
                                        epcInfo.setAntId(n.AntennaID);
                                        epcInfo.setRrsi(n.RSSI);
                                        epcInfo.setCount(n.ReadCnt);
                                        epcInfo.setEpc(Tools.Bytes2HexString(n.EpcId, n.EpcId.length));
                                        // The embedded bytes set up by inventoryByParameter are
                                        // read only for type 3 (as TID) and type 2 (as TD). For
                                        // other types they are ignored.
                                        if (additionalFilterData.getType() == 3) {
                                            String tid = Tools.Bytes2HexString(n.EmbededData, n.EmbededDatalen);
                                            epcInfo.setTid(tid);
                                        } else if (additionalFilterData.getType() == 2) {
                                            String td = Tools.Bytes2HexString(n.EmbededData, n.EmbededDatalen);
                                            epcInfo.setTd(td);
                                        }
                                        return epcInfo;
                                    }).collect(Collectors.toList());
                                    // Types 5 and 1 produce one RSSI beep per tag and no event.
                                    // Every other type reports the whole batch through
                                    // onAnyTagReadedEvent.
                                    if (additionalFilterData.getType() == 5 || additionalFilterData.getType() == 1) {
                                        allEpcList.stream().forEach(n -> BeepUtil.INS.speakSyncByRSSI(n.getRrsi(), 0));
                                    } else {
                                        if (additionalFilterData.getType() != 1) onAnyTagReadedEvent(allEpcList);
                                    }
                                }
                            } else {
                                // Timer mode runs one short inventory per pass and reports each
                                // tag separately through onTagReadedEvent.
                                epcList = mReader.tagInventoryByTimer((short) 50);
                                if (epcList != null && epcList.size() > 0) {
                                    for (Reader.TAGINFO info : epcList) {
                                        byte[] epc = info.EpcId;
                                        int rssi = info.RSSI;
                                        int readCount = info.ReadCnt;
                                        String epcDataString = Tools.Bytes2HexString(epc, epc.length);
                                        EpcInfo epcInfo = new EpcInfo(epcDataString, readCount);
                                        epcInfo.setRrsi(rssi);
                                        onTagReadedEvent(epcInfo);
                                    }
                                }
                            }
                            // While a TD inventory is on, each tag read gets its TD word read as
                            // readTDList reads it, for TdInventoryThread to fold. A tag that already
                            // holds readTDCount results is not read again.
                            if (isReadTDInventory && epcList != null) {
                                for (Reader.TAGINFO info : epcList) {
                                    String epc = Tools.Bytes2HexString(info.EpcId, info.EpcId.length);
                                    // readTd uses a filtered read and then clears the filter, so
                                    // it runs once per tag that still needs results. Tags that
                                    // already have readTDCount results are skipped.
                                    if (tdModelCaches.stream().noneMatch(n -> n.getEpc().equals(epc) && n.getTdResult().size() >= readTDCount)) {
                                        addToTDResult(epc, readTd(epc).replaceAll(" ", ""));
                                    }
                                }
                            }
                        }
                        epcList = null;
                        try {
                            // The 30 ms pause between polls is skipped when an exception jumps to
                            // the outer catch.
                            sleep(30);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        // Logs the error and keeps the loop running, so a single failed poll does
                        // not end the thread.
                        Log.e("tag", String.valueOf(e.getMessage()));
                    }
                }
            }
        }
    }
}
