/*
 * Adapts a UART UHF RFID reader to the Device interface: it initialises the hardware, configures
 * each kind of inventory, polls for tags and reports them to listeners. Each inventoryBy* method
 * builds an AdditionalFilterData and passes it to inventoryByParameter. That method applies a
 * filter, an extra read mode and a session, then starts the hardware inventory and the polling
 * thread. The thread drains the reader's buffer and posts each tag to a main-thread Handler, which
 * routes it according to the stored additionalFilterData and isAnyInventory. InitTask must have
 * finished init() successfully before any inventory is started. stopReading resets the filter,
 * mode and session through clear.
 */
package com.calvovan.reader;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.calvovan.readerapi.base.AdditionalData;
import com.calvovan.readerapi.base.AdditionalFilterData;
import com.calvovan.readerapi.base.BeepUtil;
import com.calvovan.readerapi.base.Device;
import com.calvovan.readerapi.base.DeviceSetting;
import com.calvovan.readerapi.base.FilterData;
import com.calvovan.readerapi.model.EpcInfo;
import com.rscja.deviceapi.RFIDWithUHFUART;
import com.rscja.deviceapi.entity.Gen2Entity;
import com.rscja.deviceapi.entity.UHFTAGInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class KLW_UH55EC2 extends Device {

    /**
     * Null until initReader obtains the instance. Most hardware methods check it for null first.
     * inventoryByParameter and clear call it directly, so they need initReader to have run.
     */
    private RFIDWithUHFUART mReader;
    private InventoryThread thread;
    /**
     * Written on the main thread and read by InventoryThread, hence volatile. inventoryByParameter
     * sets it and stopReading clears it. While it is false the thread keeps looping but reads
     * nothing.
     */
    private volatile boolean startFlag = false;

    private boolean saveLocalPower = false;
    private Context context;
    /**
     * The configuration from the latest inventoryBy* call, read by the Handler to choose how each
     * tag is reported. Each inventoryBy* call replaces it, and stopReading does not reset it.
     */
    AdditionalFilterData additionalFilterData;

    /**
     * Bound to the main looper, so every listener callback and beep below runs on the UI thread,
     * not on InventoryThread.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            UHFTAGInfo tagInfo = (UHFTAGInfo) msg.obj;

            String rssiDbm = tagInfo.getRssi();
            String epc = tagInfo.getEPC();
            // The RSSI string is parsed as a double and truncated toward zero, so "-65.7" becomes
            // -65. A non-numeric string throws here.
            int rssi = (int) Double.valueOf(rssiDbm).doubleValue();
            EpcInfo epcInfo = new EpcInfo();
            epcInfo.setEpc(epc);
            epcInfo.setCount(tagInfo.getCount());
            epcInfo.setRrsi(rssi);
            epcInfo.setTid(tagInfo.getTid());
            // The antenna arrives as a string and must parse as an integer.
            epcInfo.setAntId(Integer.parseInt(tagInfo.getAnt()));

            // Routing: in find mode, any-inventory only beeps by signal strength; LED mode reports
            // nothing; other any-inventory modes call the list callback. Without any-inventory,
            // the single-tag callback is used. With no stored configuration, the choice depends on
            // isAnyInventory alone.
            if (additionalFilterData != null) {
                if (isAnyInventory) {
                    if (additionalFilterData.getType() == AdditionalFilterData.TYPE_FIND_EPC) {
                        BeepUtil.INS.speakSyncByRSSI(epcInfo.getRrsi(), 0);
                    } else if (additionalFilterData.getType() == AdditionalFilterData.TYPE_LED) {
                        // LED lighting inventory reports no tags
                    } else {
                        // Each tag is wrapped in its own one-element list, so the list callback
                        // fires once per read and not once per batch.
                        onAnyTagReadedEvent(Arrays.asList(epcInfo));

                    }
                } else {
                    onTagReadedEvent(epcInfo);

                }
            } else {
                if (isAnyInventory) {
                    onAnyTagReadedEvent(Arrays.asList(epcInfo));

                } else {
                    onTagReadedEvent(epcInfo);

                }

            }
        }
    };
    @Override
    public boolean initReader(Context context) {
        // Set before anything else, so a polling thread started later can enter its loop.
        runFlag= true;
        BeepUtil.INS.initRRSIVolume(47, 68);
        this.context = context;
        try {
            mReader = RFIDWithUHFUART.getInstance();
            // Releases the instance before InitTask calls init on it. The result is only logged.
            Log.e("tag1",mReader.free()+"");
            // Off the main thread this waits up to 10 seconds for InitTask.onPostExecute to notify
            // on object; on the main thread onPostExecute runs only after initReader returns, so
            // there is no wait. The result reaches the caller only through initListener; the
            // return value is always false.
            synchronized (object) {
                new InitTask().execute();
                try {
                    if (Looper.myLooper() != Looper.getMainLooper()) {
                        object.wait(10000);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();

                    initListener.initResult(false);
                }
            }
        } catch (Throwable e) {
            // A failure anywhere above, including getInstance, is reported through initListener as
            // false.
            initListener.initResult(false);
        }
        return false;
    }

    @Override
    public boolean unitReader() {
        if (mReader != null) {
            mReader.stopInventory();
            mReader.free();
        }
        // Clearing runFlag ends InventoryThread's loop. The next inventoryByParameter sets the
        // flag again and starts a fresh thread, because the old one is no longer alive.
        runFlag = false;
        return true;
    }


    @Override
    public void inventoryByFindEpc(String epc) {
        // In find mode the Handler turns each read into a beep by RSSI only, so no listener sees
        // these tags.
        additionalFilterData = new AdditionalFilterData();
        isAnyInventory = true;
        additionalFilterData.setType(AdditionalFilterData.TYPE_FIND_EPC);
        if (!TextUtils.isEmpty(epc)) {
            FilterData filterData = new FilterData();
            filterData.setBankIndex(1);
            filterData.setAddress(32);
            // The length is in bits, four per hex character, so a 24-character EPC gives 96.
            filterData.setLength(epc.length() * 4);
            filterData.setFilterData(epc);
            additionalFilterData.setFilterData(filterData);
            // Session 0 is used when an EPC filter is set and session 1 when reading all tags.
            // inventoryByParameter applies it without overwriting the user's saved session.
            additionalFilterData.setSession(0);
        } else {
            additionalFilterData.setSession(1);
        }
        inventoryByParameter(
                additionalFilterData
        );
    }

    @Override
    public void inventoryByEpc(String epc, boolean isAnyInventory) {
        additionalFilterData = new AdditionalFilterData();
        additionalFilterData.setType(AdditionalFilterData.TYPE_EPC);
        if (!TextUtils.isEmpty(epc)) {
            FilterData filterData = new FilterData();
            filterData.setBankIndex(1);
            filterData.setAddress(32);
            filterData.setLength(epc.length() * 4);
            filterData.setFilterData(epc);
            additionalFilterData.setFilterData(filterData);
            additionalFilterData.setSession(0);
        } else {
            additionalFilterData.setSession(1);
        }
        // The caller chooses list or single-tag callbacks. inventoryTag and inventoryAnyTag both
        // come here with an empty EPC, so no filter is set.
        this.isAnyInventory = isAnyInventory;
        inventoryByParameter(
                additionalFilterData
        );
    }

    @Override
    public void inventoryByTd(String epc) {
        additionalFilterData = new AdditionalFilterData();
        additionalFilterData.setType(AdditionalFilterData.TYPE_TD);
        AdditionalData additionalData = new AdditionalData();
        // inventoryByParameter maps bank index 0 to setEPCAndUserReservedModeEx. That mode
        // attaches one unit of the reserved bank, from address 127, to each tag report.
        additionalData.setBankIndex(0);
        additionalData.setAddress(127);
        additionalData.setLength(1);
        additionalData.setPassword("00000000");
        additionalFilterData.setAdditionalData(additionalData);
        if (!TextUtils.isEmpty(epc)) {
            FilterData filterData = new FilterData();
            filterData.setBankIndex(1);
            filterData.setAddress(32);
            filterData.setLength(epc.length() * 4);
            filterData.setFilterData(epc);
            additionalFilterData.setFilterData(filterData);
            additionalFilterData.setSession(0);
        } else {
            additionalFilterData.setSession(1);
        }
        isAnyInventory = true;
        additionalFilterData.setFrequency(924250);
        inventoryByParameter(
                additionalFilterData
        );
    }

    @Override
    public void inventoryByLightLed(String epc) {
        additionalFilterData = new AdditionalFilterData();
        additionalFilterData.setType(AdditionalFilterData.TYPE_LED);
        AdditionalData additionalData = new AdditionalData();
        // This is the same reserved-bank read at address 4, length 1, that readData performs. The
        // Handler drops every report in this mode.
        additionalData.setBankIndex(0);
        additionalData.setAddress(4);
        additionalData.setLength(1);
        additionalData.setPassword("00000000");
        additionalFilterData.setAdditionalData(additionalData);
        if (!TextUtils.isEmpty(epc)) {
            FilterData filterData = new FilterData();
            filterData.setBankIndex(1);
            filterData.setAddress(32);
            filterData.setLength(epc.length() * 4);
            filterData.setFilterData(epc);
            additionalFilterData.setFilterData(filterData);
            additionalFilterData.setSession(0);
        } else {
            additionalFilterData.setSession(1);
        }
        isAnyInventory = true;
        additionalFilterData.setFrequency(924250);
        inventoryByParameter(
                additionalFilterData
        );
    }

    @Override
    public void inventoryByTid(String epc) {
        additionalFilterData = new AdditionalFilterData();
        additionalFilterData.setType(AdditionalFilterData.TYPE_TID);
        AdditionalData additionalData = new AdditionalData();
        // Bank index 2 switches the reader to EPC+TID mode. The address and length here are not
        // passed to the reader.
        additionalData.setBankIndex(2);
        additionalData.setAddress(0);
        additionalData.setLength(12);
        additionalData.setPassword("00000000");
        additionalFilterData.setAdditionalData(additionalData);
        if (!TextUtils.isEmpty(epc)) {
            FilterData filterData = new FilterData();
            filterData.setBankIndex(1);
            filterData.setAddress(32);
            filterData.setLength(epc.length() * 4);
            filterData.setFilterData(epc);
            additionalFilterData.setFilterData(filterData);
            additionalFilterData.setSession(0);
        } else {
            additionalFilterData.setSession(1);
        }

        isAnyInventory = true;

        inventoryByParameter(
                additionalFilterData
        );

    }

    @Override
    protected void inventoryByParameter(AdditionalFilterData additionalFilterData) {

        // Steps run in a fixed order: filter, extra-data mode, session, flags, then start
        // inventory, then the thread. The reader is configured before startInventoryTag.
        FilterData filterData = additionalFilterData.getFilterData();
        AdditionalData additionalData = additionalFilterData.getAdditionalData();
        // The bank is always passed as 1, whatever filterData's bank index holds. Every caller in
        // this file sets 1.
        if (filterData != null) {
            //过滤区数据:  1-epc区, 2-tid区
            //起始地址(有效数据起始地址,不包括pc或reserved区)
            //数据长度
            //数据内容(HEX形式)
            mReader.setFilter(
                    1,
                    filterData.getAddress(),
                    filterData.getLength(),
                    filterData.getFilterData()
            );
        }
        // Only bank indices 2, 0 and 3 change the mode. Any other index, or no additional data,
        // keeps the mode the reader already has, which is EPC-only after clear.
        if (additionalData != null) {
            if (additionalData.getBankIndex() == 2) {
                Log.e("TAG", "设置EPC+TID" + mReader.setEPCAndTIDMode());
            } else if (additionalData.getBankIndex() == 0) {
                Log.e("TAG", "设置RESERVED" + mReader.setEPCAndUserReservedModeEx(0,
                        additionalData.getAddress(),
                        additionalData.getLength(),
                        0,
                        0));
            } else if (additionalData.getBankIndex() == 3) {
                // For the user bank, the reserved-bank arguments are zeroed and the address and
                // length move to the last two parameters.
                Log.e("TAG", "设置USER" + mReader.setEPCAndUserReservedModeEx(3,
                        0,
                        0, additionalData.getAddress(),
                        additionalData.getLength()));
            }
        }
        // A session of -1 leaves the reader's current session unchanged. The session saved for
        // the user is kept.
        if (additionalFilterData.getSession() != -1) {
            int saved = DeviceSetting.getSession(context, "KLWUH55EC2_SESSION", 0);
            setSession(additionalFilterData.getSession());
            DeviceSetting.setSession(context, "KLWUH55EC2_SESSION", saved);
        }
        additionalFilterData.getFrequency();
        // startFlag must be true before the thread starts. Otherwise the thread loops without
        // reading.
        startFlag = true;
        runFlag = true;
        setReadMode(startFlag);
        mReader.startInventoryTag();
        // Only one polling thread is kept. It survives stopReading and keeps looping until runFlag
        // is cleared; once it has ended a new one is started.
        if (thread == null || !thread.isAlive()) {
            thread = new InventoryThread();
            thread.start();
        }
    }

    @Override
    public boolean inventoryTag() {
        inventoryByEpc("", false);
        return true;
    }

    @Override
    public boolean inventoryAnyTag() {
        inventoryByEpc("", true);
        return true;
    }


    @Override
    public void stopReading() {

        // Without a reader there is nothing to reset. clear would fail on a null mReader.
        if (mReader == null) {
            return;
        }
        if (
                startFlag) {
            if (mReader != null) {
                mReader.stopInventory();
            }
        }
        // clear runs even when no inventory was started, so the filter, mode and session are
        // always reset here.
        clear();
        startFlag = false;
        setReadMode(false);
    }

    public void setReader(RFIDWithUHFUART mReader) {
        this.mReader = mReader;
    }

    void clear() {
        // A filter of length 0 turns filtering off. EPC mode drops any TID or reserved/user data
        // from later reports. Session 1 is not saved over the user's session.
        int saved = DeviceSetting.getSession(context, "KLWUH55EC2_SESSION", 0);
        // The string concatenation evaluates left to right, so the session, filter and EPC-only
        // mode are applied in that order.
        Log.e("tag", "clear:" + setSession(1) + "-" + mReader.setFilter(1, 2, 0, "") + "-" + mReader.setEPCMode());
        DeviceSetting.setSession(context, "KLWUH55EC2_SESSION", saved);
    }

    @Override
    public int writeEPC(String epc) {
        if (mReader == null) {
            return 1;
        }
        // Returns 0 on success and 1 on failure or with no reader. The word count is the hex
        // length over four, so 24 characters write 6 words starting at address 2 of bank 1.
        return mReader.writeData("000000", 1, 2, epc.getBytes().length / 4, epc) ? 0 : 1;
    }

    @Override
    public int writeEpcAndPC(String epc) {
        if (mReader == null) {
            return 1;
        }
        // Starts one word earlier, at address 1, with the same count rule, so the string must
        // cover the PC as well. For example, 28 characters write 7 words from address 1.
        return mReader.writeData("000000", 1, 1, epc.getBytes().length / 4, epc) ? 0 : 1;
    }

    /**
     * The QR scanning methods are empty, so calling them has no effect.
     */
    @Override
    public void initQR() {

    }

    @Override
    public void startScanQR() {

    }

    @Override
    public void stopScanQR() {

    }

    @Override
    public void unitQR() {

    }

    /**
     * A single polling loop shared across inventories. It ends only when runFlag is cleared.
     */
    class InventoryThread extends Thread {
        UHFTAGInfo tagInfo;

        @Override
        public void run() {
            super.run();
            while (runFlag) {
                if (startFlag) {
                    try {
                        if (mReader != null) {
                            // Returns null when the buffer is empty. Each tag that is read becomes
                            // one Message to the Handler.
                            tagInfo = mReader.readTagFromBuffer();
                            if (tagInfo != null) {
                                Message message = handler.obtainMessage();
                                message.obj = tagInfo;
                                handler.sendMessage(message);
                            }

                        }
                        try {
                            // A 1 ms pause between buffer reads.
                            Thread.sleep(1);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        // Any exception from a read is logged, and the loop carries on.
                        Log.e("tag", String.valueOf(e.getMessage()));
                    }
                }
            }
        }
    }


    /**
     * The value reaches callers only through onGotPower, and the return value is always 0. A
     * non-positive reading, or a missing reader, is reported as 0.
     */
    @Override
    public int getPower() {
        int power = 0;
        if (mReader != null) {
            power = mReader.getPower();
            if (power <= 0) {
                power = 0;
            }
        }
        onGotPower(power);
        return 0;
    }

    @Override
    public boolean setPower(int power) {
        if (mReader != null) {
            return mReader.setPower(power);
        } else {
            return false;
        }
    }

    @Override
    public boolean setPower(Hashtable<Integer, Integer> integerIntegerHashtable) {
        // Per-antenna power is not supported here: it returns false, and readPower returns null.
        return false;
    }

    @Override
    public Hashtable<Integer, Integer> readPower() {
        return null;
    }

    @Override
    public List<String> getPowerList() {
        List<String> powerList = new ArrayList<>();
        // Offers 26 entries, "5" through "30".
        for (int i = 5; i <= 30; i++) {
            powerList.add(i + "");
        }
        return powerList;
    }

    //获取pc值
    public static String EPCToPC(String epc) {
        int words = epc.length() / 4;
        if (epc.length() % 4 == 0) {
            words = words & 0x0000003F;
            int pcByte = words << 3;
            String pc = Integer.toHexString(pcByte);
            // Pads single-digit results, so 1 word gives 8 and then "08". Counts above 31 words
            // give three digits, which are not truncated.
            pc = StringUtils.leftPad(pc, 2, '0');
            return pc + "00";
        } else {
            return "0000";
        }
    }

    @Override
    public boolean readFilterEpcData(String epc) {
        if (mReader == null) {
            return false;
        }
        int epcBits = epc.length() * 4;
        int pcBits = EPCToPC(epc).length() * 4;
        int pcAndEpcBits = epcBits + pcBits;
        String pcAndEpc = EPCToPC(epc) + epc;
        Log.e("tag", pcAndEpcBits + "-----" + pcAndEpc);

        // Finds the tag by its EPC at bit address 32 and reads back epc.length()/4 words of the
        // EPC bank from address 2. Success means only that a non-null result came back.
        String data = mReader.readData(
                "00000000",//访问密码
                1,//0保留区//1epc区//02tid区//3用户区
                32,//起始地址
                epc.length() * 4,//数据长度
                epc,//过滤区
                1, // 读epc
                2, // 地址2
                epc.length() / 4 // 地址2长度词
        );
        return data != null;
    }

    @Override
    public boolean readFilterData(String epc) {
        if (mReader == null) {
            return false;
        }
        int epcBits = epc.length() * 4;
        int pcBits = EPCToPC(epc).length() * 4;
        int pcAndEpcBits = epcBits + pcBits;
        String pcAndEpc = EPCToPC(epc) + epc;
        Log.e("tag", pcAndEpcBits + "-----" + pcAndEpc);
        // The filter starts at bit address 16 and covers PC plus EPC. For a 24-character EPC that
        // is "3000"+EPC, or 16+96 = 112 bits. The call then reads one unit of the reserved bank at
        // address 4.
        String data = mReader.readData(
                "00000000",//访问密码
                1,//0保留区//1epc区//02tid区//3用户区
                16,//起始地址
                EPCToPC(epc).length() * 4 + epc.length() * 4,//数据长度
                EPCToPC(epc) + epc,//过滤区
                0, // 读保留区
                4, // 地址2
                1 // 地址2长度词
        );
        return data != null;
    }

    @Override
    public boolean readData() {
        if (mReader == null) {
            return false;
        }
        // An unfiltered read of the same reserved-bank location that LED mode uses, so whichever
        // tag answers first is read.
        String data = mReader.readData("00000000", 0, 4, 1);
        return data != null;
    }

    @Override
    public List<String> getFreList() {
        // Nine labels. A label's index is the position that setWorkFre accepts and getWorkFre
        // returns.
        return Arrays.asList("中国标准(840~845MHz)", "中国标准(920~925MHz)", "ETSI标准(865~868MHz)", "美国标准(902~928MHz)", "韩国标准", "日本标准", "南非(915~919MHz)", "新西兰", "摩洛哥标准");
    }

    @Override
    public List<String> getSessionList() {
        return Arrays.asList("S0", "S1", "S2", "S3");
    }

    @Override
    public List<String> getQValueList() {
        List<String> QList = new ArrayList<>();
        // Offers 16 entries, "0" through "15". getQvalue and setQvaule below do not touch the
        // reader.
        for (int i = 0; i <= 15; i++) {
            QList.add(i + "");
        }
        return QList;
    }

    private boolean isNeedConnect() {
        return true;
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
    public String readTd(String epc) {
        if (mReader == null) {
            return "";
        }
        // Reads the reserved-bank value at address 127 of the tag whose EPC matches, as
        // inventoryByTd does during inventory. Returns "" when there is no reader.
        return mReader.readData(
                "00000000",//访问密码
                1,//0保留区//1epc区//02tid区//3用户区
                32,//起始地址
                epc.length() * 4,//数据长度
                epc,//过滤区
                0, // 读保留区
                127, // 地址2
                1 // 地址2长度词
        );
    }

    @Override
    public boolean setSession(int session) {
        if (mReader == null) {
            return false;
        }
        if (mReader == null) {
            return false;
        }
        // Only the query session in the current Gen2 settings is changed. The rest is written back
        // as read.
        Gen2Entity gen2 = mReader.getGen2();
        if (gen2 == null) {
            return false;
        }
        gen2.setQuerySession(session);
        if (mReader.setGen2(gen2)) {
            // The session is saved only when the reader accepts it. That is why
            // inventoryByParameter and clear restore the saved value after their temporary
            // sessions.
            DeviceSetting.setSession(context, "KLWUH55EC2_SESSION", session);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int getSession() {
        // Returns -1 when there is no reader or the Gen2 settings cannot be read.
        if (mReader == null) {
            return -1;
        }
        if (mReader == null) {
            return -1;
        }
        Gen2Entity gen2 = mReader.getGen2();
        if (gen2 == null) {
            return -1;
        }
        return gen2.getQuerySession();
    }

    @Override
    public boolean setWorkFre(int position) {
        // The position is translated to the reader's mode code. The position is saved only if the
        // reader accepts that mode.
        int frenum = getWorkFreByPosition(position);
        boolean result = false;
        if (mReader!=null) {
            result = mReader.setFrequencyMode(frenum);
        }
        if (result) {
            DeviceSetting.setWorkFre(context, "KLWUH55EC2_WORK_FRE", position);
        }
        return result;
    }

    @Override
    public int getWorkFre() {
        if (mReader!=null) {
            int mode = mReader.getFrequencyMode();
            // This reverses getWorkFreByPosition, so a position round-trips: position 5 becomes
            // 0x32, which comes back as 5. An unknown mode, or no reader, gives 3.
            int fre = 3;
            switch (mode) {
                case 0x01:
                    fre = 0;
                    break;
                case 0x02:
                    fre = 1;
                    break;
                case 0x04:
                    fre = 2;
                    break;
                case 0x16:
                    fre = 4;
                    break;
                case 0x32:
                    fre = 5;
                    break;
                case 0x33:
                    fre = 6;
                    break;
                case 0x34:
                    fre = 7;
                    break;
                case 0x08:
                    fre = 3;
                    break;
                case 0x80:
                    fre = 8;
                    break;
            }
            return fre;
        }
        return 3;
    }

    private int getWorkFreByPosition(final int position) {
        // A position outside 0–8 gives 8, the same code as position 3.
        int mode = 8;
        switch (position) {
            case 0:
                mode = 1;
                break;
            case 1:
                mode = 2;
                break;
            case 2:
                mode = 4;
                break;
            case 3:
                mode = 8;
                break;
            case 4:
                mode = 0x16;
                break;
            case 5:
                mode = 0x32;
                break;
            case 6:
                mode = 0x33;
                break;
            case 7:
                mode = 0x34;
                break;
            case 8:
                mode = 0x80;
                break;

        }
        return mode;
    }

    /**
     * init() runs in doInBackground, off the main thread. onPostExecute runs on the main thread:
     * it reports the result, wakes any initReader waiting on object, and on success applies the
     * saved Q value, session and frequency.
     */
    public class InitTask extends AsyncTask<String, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            return mReader.init();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (initListener != null) {
                initListener.initResult(result);
            }
            // The notify comes after the listener call, so a waiting initReader returns only once
            // the result has been reported.
            synchronized (object) {
                object.notify();
            }
            if (result) {
                setReader(mReader);
                // The stored Q value, session and frequency are reapplied only when the base class
                // says this device supports them, using the same keys the setters save under.
                if (isSupportSetSessionQFre()) {
                    setParmeter(context,KLW_UH55EC2.this,"KLWUH55EC2_QVALUE", "KLWUH55EC2_SESSION", "KLWUH55EC2_WORK_FRE");
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }
}
