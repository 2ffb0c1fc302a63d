/*
 * Drives an RFID reader on a serial port through the ReaderHelp library and maps it onto the
 * Device base class's inventory, read, power and LED calls. initReader connects, adjusts the
 * session and registers MsgCallback. Each inventoryBy* method builds an AdditionalFilterData whose
 * type number says how results are handled, stores it in additionalFilterData, and hands it to
 * inventoryByParameter, which turns it into a ReaderParameter and starts reading. MsgCallback
 * reads additionalFilterData and isAnyInventory for each tag to choose between a beep, a
 * single-tag event and a list event. Reads switch the region between the fixed and hopping
 * settings first, and ledFixedFrequencyStop waits on ledStopLock for the stop callback.
 */
package com.calvovan.reader;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.calvovan.readerapi.base.AdditionalData;
import com.calvovan.readerapi.base.AdditionalFilterData;
import com.calvovan.readerapi.base.BeepUtil;
import com.calvovan.readerapi.base.Device;
import com.calvovan.readerapi.base.FilterData;
import com.calvovan.readerapi.model.EpcInfo;
import com.rfid.transpacket.MaskEPC;
import com.rfid.transpacket.ReadTag;
import com.rfid.transpacket.ReaderHelp;
import com.rfid.transpacket.ReaderParameter;
import com.rfid.transpacket.TagCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

public class KLW_UH55EY1 extends Device {
    /**
     * Taken from Reader.rrlib in initReader and null before that; most methods check it and return
     * early, and unitReader disconnects it but leaves the reference set.
     */
    public ReaderHelp mRfidManager;
    private boolean mIsLoop;
    /**
     * Last request built by an inventory method, with type 1 from inventoryByLightLed, 2 from
     * inventoryByTd, 3 from inventoryByTid, 4 from inventoryByEpc, 5 from inventoryByFindEpc and 6
     * from inventoryLedTD; getData and MsgCallback read the type when tags arrive.
     */
    AdditionalFilterData additionalFilterData;

    boolean isRunning = true;
    /**
     * Serial device path passed to Connect together with 115200 and 1.
     */
    private static String devport = "/dev/ttyHSL0";
    MsgCallback msgCallback = new MsgCallback();
    /**
     * Set to true by ledFixedFrequencyStop; StopReadCallBack notifies ledStopLock only while it is
     * true.
     */
    private  boolean isLedStop;
    // Lock used to wait for the reader's stop callback after stopping the LED inventory
    public Object ledStopLock = new Object();
    /**
     * Connects first, and only on a 0 return applies the session setting and registers the tag
     * callback before reporting success. The outcome goes through onInitResult, and the method
     * returns true in every case, so callers must wait for that event. Catching
     * NoClassDefFoundError turns a reader library that is missing at runtime into a failed init
     * instead of a crash.
     */
    @Override
    public boolean initReader(Context context) {
        try {
            BeepUtil.INS.initRRSIVolume(100,70);
            mRfidManager = Reader.rrlib;
            OtgUtils.setPOGOPINEnable(true);
            if(mRfidManager.Connect(devport,115200,1) == 0){
                initRfid();
                mRfidManager.SetCallBack(msgCallback);
                onInitResult(true);
            }else {
                onInitResult(false);
            }
        }catch (NoClassDefFoundError e){
            e.printStackTrace();
            onInitResult(false);
        }

        return true;
    }

    /**
     * Reads the current inventory parameters, changes only Session based on the reader type code
     * and writes them back. Types 33, 40, 35, 55, 54, 97, 99, 101 and 102 get session 1 and all
     * others get 0. inventoryByParameter later sends a newly built ReaderParameter, so this
     * session lasts only until the first inventory.
     */
    private void initRfid() {
        int btReaderType = mRfidManager.GetReaderType();
        ReaderParameter p = mRfidManager.GetInventoryPatameter();
        if (btReaderType == 33 || btReaderType == 40 || btReaderType == 35
                || btReaderType == 55 || btReaderType == 54) {
            p.Session = 1;
        } else if (btReaderType == 112 || btReaderType == 113 || btReaderType == 49) {
            p.Session = 0;
        } else if (btReaderType == 97
                || btReaderType == 99
                || btReaderType == 101
                || btReaderType == 102) {
            p.Session = 1;
        } else {
            p.Session = 0;
        }
        mRfidManager.SetInventoryPatameter(p);
    }

    /**
     * true starts reading and logs StartRead's return code; false stops reading; with no manager
     * it does nothing.
     */
    private void setScanStatus(boolean b) {
        if(mRfidManager == null){
            return;
        }
        if(b){
            Log.e("tag","startRead----"+ mRfidManager.StartRead());
        }else {
            mRfidManager.StopRead();
        }
    }

    /**
     * Type 5 with isAnyInventory set makes MsgCallback only beep by RSSI for each tag, with no tag
     * events, so matching tags are signalled by sound. A non-empty EPC becomes a bank 1 mask;
     * inventoryByParameter reads only the bank and the hex string of that filter.
     */
    @Override
    public void inventoryByFindEpc(String epc) {
        additionalFilterData = new AdditionalFilterData();
        isAnyInventory = true;
        additionalFilterData.setType(5);
        if (!TextUtils.isEmpty(epc)) {
            FilterData filterData = new FilterData();
            filterData.setBankIndex(1);
            filterData.setAddress(8);
            filterData.setLength(epc.length());
            filterData.setFilterData(epc);
            additionalFilterData.setFilterData(filterData);
            additionalFilterData.setSession(0);
        } else {
            additionalFilterData.setSession(0);
        }
        inventoryByParameter(additionalFilterData);
    }

    /**
     * Type 4 carries no AdditionalData, so inventoryByParameter keeps IvtType 0 and reads no extra
     * memory; the isAnyInventory argument chooses list events or single-tag events in MsgCallback.
     */
    @Override
    public void inventoryByEpc(String epc, boolean isAnyInventory) {
        additionalFilterData = new AdditionalFilterData();
        additionalFilterData.setType(4);
        if (!TextUtils.isEmpty(epc)) {
            FilterData filterData = new FilterData();
            filterData.setBankIndex(1);
            filterData.setAddress(8);
            filterData.setLength(epc.length());
            filterData.setFilterData(epc);
            additionalFilterData.setFilterData(filterData);
            additionalFilterData.setSession(0);
        } else {
            additionalFilterData.setSession(0);
        }
        // Assigned before inventoryByParameter starts reading, so the first callbacks already see
        // the chosen mode.
        this.isAnyInventory = isAnyInventory;
        inventoryByParameter(additionalFilterData);
    }

    /**
     * Type 1 asks for one word from bank 0 at word 4 and makes inventoryByParameter switch to the
     * fixed frequency. Like type 5, it only produces RSSI beeps in MsgCallback.
     */
    @Override
    public void inventoryByLightLed(String epc) {
        additionalFilterData = new AdditionalFilterData();
        AdditionalData additionalData = new AdditionalData();
        additionalData.setBankIndex(0);
        additionalData.setAddress(4);
        additionalData.setLength(1);
        additionalData.setPassword("00000000");
        additionalFilterData.setAdditionalData(additionalData);
        additionalFilterData.setType(1);
        if (!TextUtils.isEmpty(epc)) {
            FilterData filterData = new FilterData();
            filterData.setBankIndex(1);
            filterData.setAddress(8);
            filterData.setLength(epc.length());
            filterData.setFilterData(epc);
            additionalFilterData.setFilterData(filterData);
            additionalFilterData.setSession(0);
        } else {
            additionalFilterData.setSession(0);
        }
        isAnyInventory = true;
        inventoryByParameter(additionalFilterData);
    }

    /**
     * Reads 6 words from bank 2 starting at word 0 with each tag; getData stores that memory as
     * the TID because of type 3.
     */
    @Override
    public void inventoryByTid(String epc) {
        additionalFilterData = new AdditionalFilterData();
        AdditionalData additionalData = new AdditionalData();
        additionalData.setBankIndex(2);
        additionalData.setAddress(0);
        additionalData.setLength(6);
        additionalData.setPassword("00000000");
        additionalFilterData.setAdditionalData(additionalData);
        additionalFilterData.setType(3);
        if (!TextUtils.isEmpty(epc)) {
            FilterData filterData = new FilterData();
            filterData.setBankIndex(1);
            filterData.setAddress(8);
            filterData.setLength(epc.length());
            filterData.setFilterData(epc);
            additionalFilterData.setFilterData(filterData);
            additionalFilterData.setSession(0);
        } else {
            additionalFilterData.setSession(0);
        }
        isAnyInventory = true;
        inventoryByParameter(additionalFilterData);
    }

    /**
     * Reads one word from bank 0 at word 127 with each tag; type 2 makes getData store it as the
     * TD.
     */
    @Override
    public void inventoryByTd(String epc) {
        additionalFilterData = new AdditionalFilterData();
        AdditionalData additionalData = new AdditionalData();
        additionalData.setBankIndex(0);
        additionalData.setAddress(127);
        additionalData.setLength(1);
        additionalData.setPassword("00000000");
        additionalFilterData.setAdditionalData(additionalData);
        additionalFilterData.setType(2);
        if (!TextUtils.isEmpty(epc)) {
            FilterData filterData = new FilterData();
            filterData.setBankIndex(1);
            filterData.setAddress(8);
            filterData.setLength(epc.length());
            filterData.setFilterData(epc);
            additionalFilterData.setFilterData(filterData);
        }
        additionalFilterData.setSession(0);
        isAnyInventory = true;
        inventoryByParameter(additionalFilterData);
    }

    /**
     * Order matters here: clear() switches to hopping first, and only type 1 switches back to
     * fixed, so every other type scans with hopping. The mask length is 4 bits per hex character,
     * so a 24-character EPC gives 96. Because of the byte cast, 64 or more characters wrap, and 64
     * gives 0. Session and IvtType 1 are taken from the request only when AdditionalData is
     * present, and a session of -1 keeps 0.
     */
    @Override
    protected void inventoryByParameter(AdditionalFilterData data) {
        if (mRfidManager == null) {
            return;
        }
        clear();
        FilterData filterData = data.getFilterData();
        AdditionalData additionalData = data.getAdditionalData();
        mRfidManager.ClearMaskList();
        ReaderParameter readerParameter = new ReaderParameter();
        readerParameter.Session = 0;
        readerParameter.IvtType = 0;
        if (data.getType() == 1) {
            setFixedFrequency();
        }
        if (filterData != null) {
            readerParameter.MaskMem = (byte) filterData.getBankIndex();
            readerParameter.MaskAdr[0] = 0;
            readerParameter.MaskAdr[1] = 32;
            readerParameter.MaskLen = (byte) (filterData.getFilterData().length() * 4);
            readerParameter.MaskData = ByteUtils.hexStringToBytes(filterData.getFilterData());
        }
        if (additionalData != null) {
            readerParameter.Memory = additionalData.getBankIndex();
            readerParameter.WordPtr = additionalData.getAddress();
            readerParameter.IvtType = 1;
            readerParameter.Length = additionalData.getLength();
            if (data.getSession() != -1) {
                readerParameter.Session = data.getSession();
            }
        }
        mRfidManager.SetInventoryPatameter(readerParameter);
        // Set before StartRead so tags that arrive at once are handled as an active inventory.
        isInventory = true;
        setScanStatus(true);
    }

    /**
     * 创建epcinfo
     *
     * @param epc  tagid
     * @param mem  内存
     * @param rssi 信号强度
     * @return
     */
    EpcInfo getData(String epc, String mem, String rssi) {
        // The memory string goes to tid for type 3 and to td for types 2 and 6, and is dropped for
        // the other types or when no request exists. rssi must be a decimal integer string for
        // parseInt; the callback passes an int turned into a string, so it always parses. Count
        // always starts at 1.
        EpcInfo epcInfo = new EpcInfo();
        epcInfo.setEpc(epc);
        epcInfo.setCount(1);
        if (additionalFilterData != null) {
            if (additionalFilterData.getType() == 3) {
                epcInfo.setTid(mem);
            } else if (additionalFilterData.getType() == 2) {
                epcInfo.setTd(mem);
            } else if (additionalFilterData.getType() == 6) {
                epcInfo.setTd(mem);
            }
        }
        epcInfo.setRrsi(Integer.parseInt(rssi));
        return epcInfo;
    }


    /**
     * Stops and disconnects but keeps mRfidManager, so later calls still reach the disconnected
     * library object instead of returning early.
     */
    @Override
    public boolean unitReader() {
        isRunning = false;
        if (mRfidManager != null) {
            mRfidManager.StopRead();
            mRfidManager.DisConnect();
        }
        return true;
    }

    @Override
    public boolean inventoryTag() {
        inventoryByEpc("",false);
        return false;
    }

    /**
     * Only switches the region back to hopping before a new inventory.
     */
    void clear() {
        setHoppingFrequency();
    }

    /**
     * Same as inventoryTag but results come as list events.
     */
    @Override
    public boolean inventoryAnyTag() {
        inventoryByEpc("",true);
        return false;
    }

    @Override
    public void stopReading() {
        isAnyInventory = false;
        isInventory = false;
        setScanStatus(false);
        Log.e("tag","stopReading-------");
        if(mRfidManager != null){
            mRfidManager.StopRead();
        }

    }

    /**
     * The power is reported through onGotPower and the return value is always 0. On a non-zero
     * result or an exception no event fires. The power byte is sign-extended, so values above 127
     * would come out negative; the list offered is 1 to 33.
     */
    @Override
    public int getPower() {
        Log.e("tgta","1=====");
        if (mRfidManager == null){
            Log.e("tgta","1=====");
            onGotPower(0);
            return 0;
        }
        try {
            byte[] btArrVersion = new byte[2];
            byte[] btPower = new byte[1];
            byte[] btBasebandFre = new byte[1];
            byte[] btInventoryScanTime = new byte[1]; //扫描时间
            byte[] btAntenna = new byte[1];
            int resultTag = mRfidManager.GetReaderInformation(btArrVersion, btPower, btBasebandFre, btInventoryScanTime, btAntenna);
            if (resultTag == 0) {  //获取射频功率
                int p = btPower[0];
                onGotPower(p);
            }
        }catch (Exception e){
            Log.e("tgta",e.getMessage()+"=====");
        }
        return 0;
    }

    /**
     * The return code of SetRfPower is ignored, so true only means a manager exists; the int is
     * cut to one byte.
     */
    @Override
    public boolean setPower(int power) {
        Log.e("tgta","1=====");
        if (mRfidManager == null){
            return false;
        }
        mRfidManager.SetRfPower((byte) power);
        return true;
    }

    /**
     * Power choices are the strings "1" to "33".
     */
    @Override
    public List<String> getPowerList() {
        List<String> list = new ArrayList<>();
        for (int i = 1; i <= 33; i++) {
            list.add("" + i);
        }
        return list;
    }

    /**
     * Frequency, Q and session settings are not supported on this reader: the list is null,
     * setters return false and getters return 0.
     */
    @Override
    public List<String> getFreList() {
        return null;
    }

    @Override
    public boolean setWorkFre(int position) {
        return false;
    }

    @Override
    public int getWorkFre() {
        return 0;
    }

    @Override
    public boolean setQvaule(int qvalue) {
        return false;
    }

    @Override
    public int getQvalue() {
        return 0;
    }

    @Override
    public boolean setSession(int session) {
        return false;
    }

    @Override
    public int getSession() {
        return 0;
    }


    /**
     * Switches to the fixed frequency, then reads one word from bank 0 at word 4 filtered by the
     * EPC; the ReadData_G2 result is dropped, so true only means the call was issued.
     */
    @Override
    public boolean readFilterData(String epc) {
        if (mRfidManager == null) return false;
        setFixedFrequency();
        mRfidManager.ReadData_G2(epc, (byte) 0, 4, (byte) 1, "00000000");
        return true;
    }

    /**
     * Same read as readFilterData with an empty EPC filter.
     */
    @Override
    public boolean readData() {
        if (mRfidManager == null) return false;
        setFixedFrequency();
        mRfidManager.ReadData_G2("", (byte) 0, 4, (byte) 1, "00000000");
        return true;
    }

    /**
     * Switches to hopping and returns the word read from bank 0 at word 127, or an empty string
     * with no manager.
     */
    @Override
    public String readTd(String epc) {
        if (mRfidManager == null) return "";
        setHoppingFrequency();
        return mRfidManager.ReadData_G2(epc, (byte) 0, 127, (byte) 1, "00000000");
    }

    @Override
    public String readTdFilter(String td) {
        if (mRfidManager == null) return "";
        setHoppingFrequency();
        return mRfidManager.ReadData_G2(td, (byte) 0, 127, (byte) 1, "00000000");
    }

    /**
     * Q choices are the strings "0" to "15".
     */
    @Override
    public List<String> getQValueList() {
        List<String> qList = new ArrayList<>();
        for (int i = 0; i <= 15; i++) {
            qList.add(i + "");
        }
        return qList;
    }

    /**
     * Passes -100 as the power, which the byte cast sends unchanged to LedOn_kx2005x.
     */
    @Override
    public int ledFixedFrequency(String epc) {
        return ledFixedFrequency(epc,-100);
    }

    /**
     * A null EPC becomes an empty string; returns the library's result, or -1 when there is no
     * manager.
     */
    @Override
    public int ledFixedFrequency(String epc, int power) {
        if (mRfidManager == null) return -1;
        setFixedFrequency();
        if (TextUtils.isEmpty(epc)){
            epc = "";
        }
        return mRfidManager.LedOn_kx2005x(epc, "00000000", (byte) power);
    }

    /**
     * Only the first EPC of the list is used; a null or empty list lights with an empty EPC.
     */
    @Override
    public int ledFixedFrequency(List<String> epc) {
        return ledFixedFrequency(epc != null && epc.size()>0?epc.get(0):"");
    }

    @Override
    public int writeEPC(String epc) {
        return 0;
    }

    /**
     * Blocks the calling thread until StopReadCallBack notifies ledStopLock or 300 ms pass,
     * whichever comes first; either way the method returns normally.
     */
    @Override
    public void ledFixedFrequencyStop(boolean isAsk) {
        super.ledFixedFrequencyStop(isAsk);
        synchronized (ledStopLock) {
            // The flag is set before StopInventoryLed so that a stop callback arriving right away
            // already sees it and notifies ledStopLock.
            isLedStop = true;
            Log.e("tag111", "ledFixedFrequencyStop--->start");
            mRfidManager.StopInventoryLed();
            try {
                ledStopLock.wait(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Log.e("tag111", "ledFixedFrequencyStop--->end");
        }
    }

    @Override
    public void ledFixedFrequencyStop() {
        ledFixedFrequencyStop(true);
    }

    /**
     * Sets band 2 with the same value, 45, for both frequency arguments; the return code is only
     * logged.
     */
    public void setFixedFrequency() {
        byte btFreBand = 2;
        byte btFrequency1 = 45;
        byte btFrequency2 = 45;
        int ret = mRfidManager.SetRegion(btFreBand,btFrequency1,btFrequency2);
        Log.e("tag","设置固频"+ ret);
    }

    /**
     * Sets band 2 with 49 and 0; the return code is only logged.
     */
    public void setHoppingFrequency() {
        int ret = mRfidManager.SetRegion((byte)2,(byte)49,(byte)0);
        Log.e("tag","设置跳频"+ ret);
    }

    private void setCustomerWorkFre() {
    }

    @Override
    public void startScanQR() {

    }

    @Override
    public void stopScanQR() {

    }

    @Override
    public void initQR() {

    }

    @Override
    public void unitQR() {

    }

    /**
     * Sets the flags and type 6 before configuring, so callbacks report list events and getData
     * stores the memory as TD. The mask length is 0, so no EPC mask applies. The value buffer is
     * reused: the first SetCfgParameter call sends three bytes, then value[0] is overwritten and
     * the second call sends one byte. Unlike inventoryByParameter, it does not change the
     * frequency setting. Returns StartInventoryLed's result, or -1 with no manager.
     */
    @Override
    public int inventoryLedTD(String hex, String td) {
        if (mRfidManager == null) return -1;
        isAnyInventory = true;
        isInventory = true;
        additionalFilterData = new AdditionalFilterData();
        additionalFilterData.setType(6);
        ReaderParameter readerParameter = new ReaderParameter();
        readerParameter.MaskMem = 1;
        readerParameter.MaskAdr[0] = 0;
        readerParameter.MaskAdr[1] = 32;
        readerParameter.MaskLen = 0; //扫所有的标签
        readerParameter.Session = 0;
        readerParameter.IvtType = 0;
        mRfidManager.SetInventoryPatameter(readerParameter);
        byte[] value = new byte[256];
        value[0] = 0x00;
        value[1] = 0x32;
        value[2] = 0x00;
        mRfidManager.SetCfgParameter((byte) 0x01, (byte) 0x07, value, 3);
        value[0] = 0x14;
        mRfidManager.SetCfgParameter((byte) 0x01, (byte) 0x15, value, 1);
        MaskEPC maskEPC = new MaskEPC();
        maskEPC.EPCA = hex;
        maskEPC.EPCB = td;
        return mRfidManager.StartInventoryLed(0, maskEPC);
    }

    @Override
    public Hashtable<Integer, Integer> readPower() {
        return null;
    }

    @Override
    public boolean setPower(Hashtable<Integer, Integer> configs) {
        return false;
    }

    /**
     * Little-endian split of the int: 258 gives {2, 1, 0, 0} and 0x12345678 gives {0x78, 0x56,
     * 0x34, 0x12}.
     */
    public static byte[] intToByte(int n) {
        byte[] b = new byte[4];
        b[0] = (byte) (n & 0xff);
        b[1] = (byte) (n >> 8 & 0xff);
        b[2] = (byte) (n >> 16 & 0xff);
        b[3] = (byte) (n >>> 24);
        return b;
    }

    /**
     * Receives tag reads and stop notices from the reader library and turns each tag into an
     * EpcInfo before routing it.
     */
    public class MsgCallback implements TagCallback {
        @Override
        public void tagCallback(ReadTag tag) {
            int antID = tag.antId;
            int rssi = tag.rssi;
            String epc = tag.epcId;
            String datafrommem = tag.memId;
            Log.e("tag", epc + "----" + datafrommem);
            EpcInfo epcInfo = getData(epc, datafrommem, "" + rssi);
            epcInfo.setAntId(antID);
            // With no request yet, routing depends only on isAnyInventory.
            if (additionalFilterData != null) {
                if (isAnyInventory) {
                    if (additionalFilterData.getType() == 5
                            || additionalFilterData.getType() == 1) {
                        // Types 5 and 1 in any-inventory mode end here, so no tag event is raised
                        // for them.
                        BeepUtil.INS.speakSyncByRSSI(epcInfo.getRrsi(), 0);
                        return;
                    }
                    onAnyTagReadedEvent(Arrays.asList(epcInfo));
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

        @Override
        public void StopReadCallBack() {
            Log.e("tag111", "ledFixedFrequencyStop--->StopReadCallBack11111111111");
            // Only notifies when an LED stop was requested; wait releases ledStopLock, so this block
            // can enter while ledFixedFrequencyStop is still waiting.
            if (isLedStop){
                synchronized(ledStopLock){
                    Log.e("tag111", "ledFixedFrequencyStop--->StopReadCallBack");
                    ledStopLock.notify();
                }
            }
        }
    }

}
