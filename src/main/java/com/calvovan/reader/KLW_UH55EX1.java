/*
 * Drives a UHF RFID reader through UHFService as a Device subclass. initReader opens the reader,
 * switches it into a custom mode, restores the saved power and registers a tag listener. Each
 * inventoryBy* method builds an AdditionalFilterData and passes it to inventoryByParameter. That
 * data can hold an optional EPC filter in bank 1 at address 4, an optional extra bank read, a
 * session and a frequency. inventoryByParameter clears the reader's filter and extra-read slots,
 * programs them again and starts inventory. Tag batches return through mIReadTagsListener, which
 * uses the stored type and the isAnyInventory flag to beep, report a batch or report tag by tag.
 */
package com.calvovan.reader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.calvovan.readerapi.base.AdditionalData;
import com.calvovan.readerapi.base.AdditionalFilterData;
import com.calvovan.readerapi.base.BaseUtil;
import com.calvovan.readerapi.base.BeepUtil;
import com.calvovan.readerapi.base.Device;
import com.calvovan.readerapi.base.DeviceSetting;
import com.calvovan.readerapi.base.FilterData;
import com.calvovan.readerapi.model.EpcInfo;
import com.seuic.uhf.EPC;
import com.seuic.uhf.IReadTagsListener;
import com.seuic.uhf.UHFService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

public class KLW_UH55EX1 extends Device {
    /**
     * Null until initReader succeeds, and set back to null when open or the mode switch fails;
     * most methods check it before touching the hardware.
     */
    private UHFService mReader;
    /**
     * Set when inventoryStart succeeds and cleared by stopReading and unitReader;
     * InventoryRunnable loops while it is true.
     */
    private boolean startFlag = false;
    /**
     * Static, so one lock is shared by every instance; read() holds it for its whole timed loop,
     * so such loops do not overlap.
     */
    static Lock lock = new ReentrantLock();
    /**
     * Parameters of the most recent inventory. Each inventoryBy* method replaces them, the tag
     * listener reads them to choose how results are reported, and stopReading reads them to decide
     * whether to stop the beeper.
     */
    AdditionalFilterData additionalFilterData;
    /**
     * Kept from initReader so setPower can store the power setting.
     */
    private Context context;


    /**
     * Sends a securityDetection buffer with no EPC and zero lengths; ic is true, so byte 3 is 0. A
     * full inventory starts only if the reader accepted it, and the return value reports the
     * parameter write, not the inventory.
     */
    @Override
    public boolean inventoryByPC() {
        if (mReader == null) {
            return false;
        }
        boolean b = securityDetection("", 0, 0, 0, true, 0, 0, 0);
        if (b){
            inventoryAnyTag();
        }
        return b;
    }

    /**
     * Passes the password and EPC straight to the reader; returns false before a successful init.
     */
    @Override
    public boolean killTag(byte[] accessPwd, byte[] epc) {
        if (mReader == null) {
            return false;
        }
        return mReader.killTag(accessPwd,epc);
    }

    /**
     * The beeper's RSSI volume range is set before the reader is opened. Power is restored from
     * DeviceSetting under its own key, defaulting to 33, the top of getPowerList. The listener is
     * registered last, after power is restored. Any exception reports failure through
     * onInitResult(false).
     */
    @Override
    public boolean initReader(Context context) {
        this.context = context;
        BeepUtil.INS.initRRSIVolume(30,80);
        try {
            mReader = UHFService.getInstance(context);
            boolean b = mReader.open();
            // The mode switch goes after open and before setParameters. If open or the switch
            // fails, init reports failure, an opened reader is closed again and mReader is left
            // null, and the listener is never registered.
            boolean customizeMode = controlCalvovan();
            // Parameter 7 is set to 1 on every path that reaches this line, before the result of
            // open is checked.
            mReader.setParameters(7,1);
            onInitResult(b && customizeMode);
            if (!b || !customizeMode){
                if (b) mReader.close();
                mReader = null;
                return false;
            }
            setReader(mReader);
            int power = DeviceSetting.getPower(this.context, "KLW-UH55EX1POWER", 33);
            setPower(power);
            mReader.registerReadTags(mIReadTagsListener);
            return true;
        } catch (Exception e) {
            onInitResult(false);
            return false;
        }
    }

    /**
     * Packs the check into a 255-byte buffer written as parameter 48. Bytes 0 to 2 hold region,
     * address and length, byte 3 is 0 when ic is true and 1 otherwise, and the EPC follows from
     * byte 4. minrssi, cc and bb come right after the EPC. Each int is cast to a byte, so only its
     * low 8 bits are sent.
     */
    @Override
    public boolean securityDetection(String epc, int region, int address, int length, boolean ic, int minrssi, int cc, int bb) {
        if (mReader == null){
            return false;
        }
        byte[] mBuffer = new byte[255];
        mBuffer[0] = (byte) region;
        mBuffer[1] = (byte) address;
        mBuffer[2] = (byte) length;
        mBuffer[3] = (byte) (!ic ? 1 : 0);

        if (!TextUtils.isEmpty(epc)) {
            byte[] epcOrCode = BaseUtil.getHexByteArray(epc);
            // Copies exactly length bytes, so the hex string must convert to at least that many
            // bytes for arraycopy to succeed.
            System.arraycopy(epcOrCode, 0, mBuffer, 4, mBuffer[2]);
        }
        // These offsets follow the EPC length. For example, customerIsolation("E2801160") gives
        // length 4, so the thresholds land at bytes 8, 9 and 10; with length 0 they land at 4, 5
        // and 6.
        mBuffer[mBuffer[2] + 4] = (byte) minrssi;
        mBuffer[mBuffer[2] + 5] = (byte) cc;
        mBuffer[mBuffer[2] + 6] = (byte) bb;
        boolean b = mReader.setParamBytes(48, mBuffer);
        Log.e("tag","发送安全验证参数:"+b+"------");
        return b;
    }

    /**
     * Starts a full inventory only when the isolation parameters were accepted, and returns that
     * acceptance.
     */
    @Override
    public boolean customerIsolationAndInventory(String epc) {
        boolean customerIsolation = customerIsolation(epc);
        if (customerIsolation){
            inventoryAnyTag();
        }
        return customerIsolation;
    }

    /**
     * The length is half the hex string, one byte per two characters; epc must be non-null here
     * because length() is called before securityDetection's empty check.
     */
    @Override
    public boolean customerIsolation(String epc) {
        if (mReader == null) {
            return false;
        }
        return securityDetection(epc, 0, 0, (epc.length()/2), true, 0, 0, 0);
    }

    /**
     * Sends a one-byte IOControl request with value 8 under code 47 and a timeout argument of 100.
     * The one-byte reply is discarded and only the call's success is returned, which initReader
     * requires.
     */
    private boolean controlCalvovan(){
        byte[] out = new byte[1];
        byte[] in = new byte[1];
        in[0] = 8;
        boolean b = mReader.IOControl(47, in, 1, out, out.length, 100);
        Log.e("tag", "打开kiloway定制模式" + (b ? "成功":"失败"));
        return b;
    }
    /**
     * Find mode sets isAnyInventory to true, so the listener beeps per tag by RSSI instead of
     * calling back, and stopReading stops that beeping. A non-empty epc becomes a bank 1 filter at
     * address 4 with session 0; an empty one means no filter and session 1.
     */
    @Override
    public void inventoryByFindEpc(String epc) {
        additionalFilterData = new AdditionalFilterData();
        isAnyInventory = true;
        additionalFilterData.setType(AdditionalFilterData.TYPE_FIND_EPC);
        if (!TextUtils.isEmpty(epc)){
            FilterData filterData = new FilterData();
            filterData.setBankIndex(1);
            filterData.setAddress(4);
            // This is the hex character count. inventoryByParameter recomputes the byte length
            // from the string itself, so this value is not what is sent.
            filterData.setLength(epc.length());
            filterData.setFilterData(epc);
            additionalFilterData.setFilterData(filterData);
            additionalFilterData.setSession(0);
        } else {
            additionalFilterData.setSession(1);
        }
        inventoryByParameter(additionalFilterData);

    }

    /**
     * Same filter and session rule as inventoryByFindEpc, but complete chooses whether the
     * listener reports a whole batch (true) or each tag on its own (false). No extra bank read is
     * set, so the EPC is the only data returned.
     */
    @Override
    public void inventoryByEpc(String epc, boolean complete) {
        additionalFilterData = new AdditionalFilterData();
        isAnyInventory = complete;
        additionalFilterData.setType(AdditionalFilterData.TYPE_EPC);
        if (!TextUtils.isEmpty(epc)){
            FilterData filterData = new FilterData();
            filterData.setBankIndex(1);
            filterData.setAddress(4);
            filterData.setLength(epc.length());
            filterData.setFilterData(epc);
            additionalFilterData.setFilterData(filterData);
            additionalFilterData.setSession(0);
        } else {
            additionalFilterData.setSession(1);
        }
        inventoryByParameter(additionalFilterData);
    }

    /**
     * Adds an extra read of bank 2 from address 0 with length 12, which getData stores as each
     * tag's TID. isAnyInventory is set to true, so results come back as a batch.
     */
    @Override
    public void inventoryByTid(String epc) {
        additionalFilterData = new AdditionalFilterData();
        AdditionalData additionalData = new AdditionalData();
        additionalData.setBankIndex(2);
        additionalData.setAddress(0);
        additionalData.setLength(12);
        additionalData.setPassword("00000000");
        additionalFilterData.setAdditionalData(additionalData);
        additionalFilterData.setType(AdditionalFilterData.TYPE_TID);
        if (!TextUtils.isEmpty(epc)){
            FilterData filterData = new FilterData();
            filterData.setBankIndex(1);
            filterData.setAddress(4);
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
     * The extra read is bank 0 at address 8 with length 2, the same area readFilterData and
     * readLED use. With isSetFre, the inventory is pinned to frequency 915250 through parameter
     * 19; otherwise no frequency is set here.
     */
    @Override
    public void inventoryByLightLed(String epc, boolean isSetFre) {
        additionalFilterData = new AdditionalFilterData();
        // 填充需要填充的数据
        AdditionalData additionalData = new AdditionalData();
        additionalData.setBankIndex(0);
        additionalData.setAddress(8);
        additionalData.setLength(2);
        additionalData.setPassword("00000000");
        additionalFilterData.setType(AdditionalFilterData.TYPE_LED);
        additionalFilterData.setAdditionalData(additionalData);
        if (!TextUtils.isEmpty(epc)){
            FilterData filterData = new FilterData();
            filterData.setBankIndex(1);
            filterData.setAddress(4);
            filterData.setLength(epc.length());
            filterData.setFilterData(epc);
            additionalFilterData.setFilterData(filterData);
            additionalFilterData.setSession(0);
        } else {
            additionalFilterData.setSession(1);
        }
        // Full-inventory mode with TYPE_LED makes the listener beep by RSSI for each tag rather
        // than report data.
        isAnyInventory = true;
        if (isSetFre){
            additionalFilterData.setFrequency(915250);
        }
        inventoryByParameter(additionalFilterData);
    }

    @Override
    public void inventoryByLightLed(String epc) {
        inventoryByLightLed(epc, false);

    }

    /**
     * The extra read is bank 0 at address 254 (0xFE) with length 2, the same location readTd
     * reads; getData stores the result as the tag's TD value.
     */
    @Override
    public void inventoryByTd(String epc) {
        additionalFilterData = new AdditionalFilterData();
        AdditionalData additionalData = new AdditionalData();
        additionalData.setBankIndex(0);
        additionalData.setAddress(254);
        additionalData.setLength(2);
        additionalData.setPassword("00000000");
        additionalFilterData.setAdditionalData(additionalData);
        additionalFilterData.setType(AdditionalFilterData.TYPE_TD);
        if (!TextUtils.isEmpty(epc)){
            FilterData filterData = new FilterData();
            filterData.setBankIndex(1);
            filterData.setAddress(4);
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
     * Requires a successful initReader, because mReader is used here without a null check.
     */
    @Override
    public boolean lockTag(byte[] password, byte[]  actionCommand, int epcLength) {
        return mReader.lockTag(password, actionCommand, epcLength);
    }

    /**
     * Programs filter, extra read, session and frequency exactly as inventoryByParameter does, but
     * without clearing earlier settings first and without starting an inventory.
     */
    void setInventoryParameters(AdditionalFilterData additionalFilterData) {
        if (mReader == null) return;
        // 设置过滤参数
        FilterData filterData = additionalFilterData.getFilterData();
        AdditionalData additionalData = additionalFilterData.getAdditionalData();
        if (filterData != null) {
            // Byte count taken from the hex string; for example, a 24-character EPC gives 12,
            // which goes into byte 2.
            int efficientLength = filterData.getFilterData().length() / 2;
            byte[] mBuffer = new byte[255];
            mBuffer[0] = (byte) filterData.getBankIndex();
            mBuffer[1] = 0x00;
            mBuffer[2] = (byte) efficientLength;
            mBuffer[3] = 0x00;
            byte[] filterParam = BaseUtil.getHexByteArray(filterData.getFilterData());
            // The filter is written only when conversion yields exactly that many bytes; otherwise
            // the slot keeps its earlier value.
            if (efficientLength == filterParam.length) {
                System.arraycopy(filterParam, 0, mBuffer, 4, mBuffer[2]);
                mReader.setParamBytes(31, mBuffer);
            }
        }

        if (additionalData != null) {
            // Seven bytes: bank, word address and length, then the 4 password bytes at offsets 3
            // to 6. The TID case, for example, sends 2, 0 and 12 before the password.
            byte[] mBuffer = new byte[7];
            mBuffer[0] = (byte)additionalData.getBankIndex();
            mBuffer[1] = (byte)additionalData.getAddress();
            mBuffer[2] = (byte)additionalData.getLength();
            byte[] passwordBytes = BaseUtil.getHexByteArray(additionalData.getPassword());
            System.arraycopy(passwordBytes, 0, mBuffer, 3, 4);
            boolean paramBytes = mReader.setParamBytes(30, mBuffer);
            Log.e("tag111", paramBytes+"----");
        }

        // A session or frequency of -1 is skipped, and the reader keeps its current value.
        if (additionalFilterData.getSession() != -1) {
            setSession(additionalFilterData.getSession());
        }
        if (additionalFilterData.getFrequency() != -1) {
            mReader.setParameters(19, additionalFilterData.getFrequency());
        }
    }

    /**
     * Starts every inventory from a known state. clear() empties the filter slot (31) and the
     * extra-read slot (30) and sets the session back to 1, then each part present in
     * additionalFilterData is written again. Without clear(), a filter or extra read from an
     * earlier inventory would carry into the next one.
     */
    @Override
    protected void inventoryByParameter(AdditionalFilterData additionalFilterData) {
        if (mReader == null) return;
        clear();
        // 设置过滤参数
        FilterData filterData = additionalFilterData.getFilterData();
        AdditionalData additionalData = additionalFilterData.getAdditionalData();
        if (filterData != null) {
            int efficientLength = filterData.getFilterData().length() / 2;
            byte[] mBuffer = new byte[255];
            mBuffer[0] = (byte) filterData.getBankIndex();
            mBuffer[1] = 0x00;
            mBuffer[2] = (byte) efficientLength;
            mBuffer[3] = 0x00;
            byte[] filterParam = BaseUtil.getHexByteArray(filterData.getFilterData());
            // When the byte count does not match, the slot stays as clear() left it, so the
            // inventory runs with no filter.
            if (efficientLength == filterParam.length) {
                System.arraycopy(filterParam, 0, mBuffer, 4, mBuffer[2]);
                mReader.setParamBytes(31, mBuffer);
            }
        }

        if (additionalData != null) {
            byte[] mBuffer = new byte[7];
            mBuffer[0] = (byte)additionalData.getBankIndex();
            mBuffer[1] = (byte)additionalData.getAddress();
            mBuffer[2] = (byte)additionalData.getLength();
            byte[] passwordBytes = BaseUtil.getHexByteArray(additionalData.getPassword());
            System.arraycopy(passwordBytes, 0, mBuffer, 3, 4);
            boolean paramBytes = mReader.setParamBytes(30, mBuffer);
            Log.e("tag111", paramBytes+"----");
        }

        if (additionalFilterData.getSession() != -1) {
            setSession(additionalFilterData.getSession());
        }
        if (additionalFilterData.getFrequency() != -1) {
            mReader.setParameters(19, additionalFilterData.getFrequency());
        }

        // The flags are raised only when the reader actually started; a failed start leaves them
        // as they were.
        if(mReader.inventoryStart()) {
            startFlag = true;
            setReadMode(true);
            runFlag = true;
        }
    }

    /**
     * Converts one listener batch to EpcInfo objects, copying EPC id, RSSI and count. Embedded
     * data goes to the TID field for TYPE_TID and to the TD field for TYPE_TD. It is dropped for
     * any other type, including the -1 the listener passes when no parameters are stored.
     */
    public List<EpcInfo> getData(List<EPC> epcs, int type){
        return epcs.stream().map(epc -> {
            EpcInfo epcInfo = new EpcInfo();
            Log.e("tag",epc.getEmbeded()+"----------");
            epcInfo.setEpc(epc.getId());
            epcInfo.setRrsi(epc.rssi);
            if (type == AdditionalFilterData.TYPE_TID){
                epcInfo.setTid(epc.getEmbeded());
            } else if (type == AdditionalFilterData.TYPE_TD){
                epcInfo.setTd(epc.getEmbeded());
            }
            epcInfo.setCount(epc.count);
            return epcInfo;
        }).collect(Collectors.toList());
    }


    /**
     * Writes the same extra-read slot (30) that inventoryByTid programs: bank 2, address 0, length
     * 12, with the password at bytes 3 to 6; false writes null to that slot. inventoryByParameter
     * clears this slot before starting, so the setting lasts only until the next inventoryBy*
     * call.
     */
    @Override
    public void setInventoryWithTid(boolean withTid) {
        // 此款设备设置携带TID需要的参数和设置定向盘点的参数一样的设置
        if (withTid){
            byte[] mBuffer = new byte[255];

            mBuffer[0] = 0x02;
            mBuffer[1] = 0x00;
            mBuffer[2] = 12;
            byte[] passwordBytes = BaseUtil.getHexByteArray("00000000");
            System.arraycopy(passwordBytes, 0, mBuffer, 3, 4);
            mReader.setParamBytes(30, mBuffer);
        } else {
            mReader.setParamBytes(30,null);

        }
    }

    /**
     * Unregisters the listener before stopping inventory and closing the reader. mReader keeps its
     * reference, and the method returns true even when there was no reader.
     */
    @Override
    public boolean unitReader() {
        startFlag = false;
        if (null != mReader) {
            mReader.unregisterReadTags(mIReadTagsListener);
            mReader.inventoryStop();
            setReadMode(startFlag);
            mReader.close();
        }
        return true;
    }

    /**
     * Starts an unfiltered inventory that reports each tag on its own; the false return carries no
     * status, since results arrive through the listener.
     */
    @Override
    public boolean inventoryTag() {
        start(false);
        return false;
    }

    /**
     * Passes the parameter, not the field; inventoryByEpc then stores it in isAnyInventory. The
     * empty EPC means no filter and session 1.
     */
    void start(boolean isAnyInventory){
        if (mReader == null)return;
        inventoryByEpc("",isAnyInventory);
    }

    /**
     * Null writes to slots 31 and 30 empty the filter and the extra read; session 1 matches the
     * unfiltered runs.
     */
    private void clear() {
        if (mReader == null) return;
        mReader.setParamBytes(31, null);
        setSession(1);
        mReader.setParamBytes(30, null);
    }

    /**
     * Full inventory with batch reporting and no filter; returns false on every path.
     */
    @Override
    public boolean inventoryAnyTag() {
        start(true);
        return false;
    }

    /**
     * The flags drop before the reader stops, so InventoryRunnable's loop ends at its next check.
     * The region is set to FCC after each stop, and the beeper is stopped only when the last
     * inventory was a find run.
     */
    @Override
    public void stopReading() {

        startFlag = false;
        setReadMode(false);
        if (mReader != null) {
            mReader.inventoryStop();
            mReader.setRegion("FCC");
            // 判断模式是终止的哪一种模式 进行判断
            if (additionalFilterData != null && additionalFilterData.getType() == AdditionalFilterData.TYPE_FIND_EPC){
                BeepUtil.INS.stopSpeakSync();
            }
        }
    }

    public void setReader(UHFService mReader) {
        this.mReader = mReader;
    }

    /**
     * Inventories one tag with a timeout argument of 400, then writes epc to bank 1 from word
     * address 2, using that tag's id as the target. Returns 0 on success and -1 when no reader is
     * present, no tag was seen or the write failed. With several tags in range, the one
     * inventoryOnce returns is written.
     */
    @Override
    public int writeEpcAndPC(String epc) {
        EPC inEpc = new EPC();
        if (mReader == null){
            return -1;
        }
        boolean b = mReader.inventoryOnce(inEpc, 400);
        if (b) {
            String id = inEpc.getId();
            boolean b1 = mReader.writeTagData(BaseUtil.getHexByteArray(id), BaseUtil.getHexByteArray("000000000"), 1, 2, epc.length() / 2, BaseUtil.getHexByteArray(epc));
            if (b1) {
                return 0;
            }
        }
        return -1;
    }

    /**
     * Same single-tag flow as writeEpcAndPC, differing only in the start word address passed: 4
     * instead of 2.
     */
    @Override
    public int writeEPC(String epc) {
        if (mReader == null){
            return -1;
        }
        EPC inEpc = new EPC();
        boolean b = mReader.inventoryOnce(inEpc, 400);
        if (!b) {
            return -1;
        }
        String id = inEpc.getId();
        boolean b1 = mReader.writeTagData(BaseUtil.getHexByteArray(id), BaseUtil.getHexByteArray("000000000"), 1, 4, epc.length() / 2, BaseUtil.getHexByteArray(epc));
        if (b1) {
            return 0;
        }
        return -1;
    }

    // 获取当前的读写器功率
    @Override
    public int getPower() {
        // The result is delivered through onGotPower, with a zero or negative reading, or a
        // missing reader, reported as 0; the return value is 0 in every case.
        if (mReader != null) {
            int power = mReader.getPower();
            onGotPower(power <= 0 ? 0 : power);
        } else {
            onGotPower(0);
        }
        return 0;
    }

    /**
     * Saves the value under the same key initReader reads, and only when the reader accepted it,
     * so a rejected power is not restored on the next init.
     */
    @Override
    // 设置当前的读写器功率
    public boolean setPower(int power) {
        if (mReader == null) {
            return false;
        }
        boolean b = mReader.setPower(power);
        if (b){
            DeviceSetting.setPower(context, "KLW-UH55EX1POWER", power);
        }
        return b;
    }


    /**
     * Offers 1 to 33 as strings; 33 matches the default initReader uses.
     */
    @Override
    // 设置当前的读写器功率集合
    public List<String> getPowerList() {
        List<String> power = new ArrayList<>();
        for (int i = 1; i <= 33; i++) {
            power.add(i + "");
        }
        return power;
    }

    /**
     * Sets session 0 and frequency 924250 (parameter 19), then reads 2 words from bank 0 at word 8
     * of the tag matching epc. The data buffer is discarded and only success is returned; both
     * settings stay on the reader afterwards.
     */
    @Override
    public boolean readFilterData(String epc) {
        if (mReader == null){
            return false;
        }
        setSession(0);

        mReader.setParameters(19, 924250);
        return mReader.readTagData(BaseUtil.getHexByteArray(epc), BaseUtil.getHexByteArray("00000000"), 0, 0x08, 2, new byte[256]);
    }

    /**
     * Returns the buffer as a hex string with spaces removed, or null on failure; the buffer is
     * sized to wordCount bytes. Requires an initialised reader, because mReader is not checked.
     */
    @Override
    public String readTagData(byte[] epc, byte[] accessPwd, int bank, int wordStartAddress, int wordCount) {
        byte[] buff = new byte[wordCount];
        boolean b = mReader.readTagData(epc, accessPwd, bank, wordStartAddress, wordCount, buff);
        if (b) {
            return BaseUtil.ByteArrayToString(buff).replace(" ", "");
        }
        Log.e("tag","读取数据失败");
        return null;
    }

    /**
     * Direct pass-through to the reader; mReader is not checked.
     */
    @Override
    public boolean writeTagData(byte[] epc, byte[] accessPwd, int bank, int wordStartAddress, int wordCount, byte[] data) {
        return mReader.writeTagData(epc, accessPwd, bank, wordStartAddress, wordCount, data);
    }

    /**
     * Same bank 0, word 8, 2-word read as readFilterData, but with session 1 and a zero-filled
     * 128-byte EPC argument; only success is returned.
     */
    @Override
    public boolean readData() {
        if (mReader == null){
            return false;
        }
        setSession(1);
        return mReader.readTagData(new byte[128], BaseUtil.getHexByteArray("00000000"), 0, 0x08, 2, new byte[128]);
    }

    /**
     * Reads 2 words at bank 0, word 0xFE of the tag matching filterEpc into a 2-byte buffer and
     * returns it as hex. A missing reader or a failed read gives an empty string, unlike
     * readTagData, which returns null.
     */
    @Override
    public String readTd(String filterEpc) {
        if (mReader == null){
            return "";
        }
        byte[] buff = new byte[2];
        setSession(0);
        boolean b = mReader.readTagData(BaseUtil.getHexByteArray(filterEpc), BaseUtil.getHexByteArray("00000000"), 0, 0xFE, 2, buff);
        if (b) {
            return BaseUtil.ByteArrayToString(buff).replace(" ", "");
        }
        return "";
    }

    /**
     * Session is parameter 1; clear(), the inventory setup and the read methods all go through
     * here.
     */
    @Override
    public boolean setSession(int session) {
        if (mReader == null){
            return false;
        }
        return mReader.setParameters(1, session);
    }

    /**
     * index is ignored: the region is set to FCC and the result is false on every path.
     */
    @Override
    public boolean setWorkFre(int index) {
        if (mReader == null){
            return false;
        }
        mReader.setRegion("FCC");
        return false;
    }

    /**
     * Two fixed labels; setWorkFre does not map an index to either of them.
     */
    @Override
    public List<String> getFreList() {
        return Arrays.asList("美国标准(902~928MHz)",
                "中国1标准(840~845MHz)");
    }



    /**
     * Polls single reads with a timeout argument of 150 while startFlag is true. When
     * isAnyInventory is false, each tag is posted as message 1 to handler, which raises
     * onTagReadedEvent on the main thread.
     */
    private class InventoryRunnable implements Runnable {
        @Override
        public void run() {
            while (startFlag) {
                Message msg = Message.obtain();
                if (!isAnyInventory) {
                    EPC epc = new EPC();
                    if (mReader.inventoryOnce(epc, 150)) {
                        msg.what = 1;
                        msg.obj = epc;
                        handler.sendMessage(msg);
                    }
                }
            }
        }
    }

    /**
     * Defaults showMsg to true.
     */
    @Override
    public void ledFixedFrequencyStop() {
        ledFixedFrequencyStop(true);
    }

    /**
     * Base handling runs first, then stopReading ends the inventory and sets the region.
     */
    @Override
    public void ledFixedFrequencyStop(boolean showMsg) {
        super.ledFixedFrequencyStop(showMsg);
        stopReading();

    }

    /**
     * Delegates to the base class but returns -1 whatever the base returns.
     */
    @Override
    public int ledFixedFrequency(String filterEpc, int s) {
        super.ledFixedFrequency(filterEpc, s);
        return -1;
    }

    /**
     * Pins frequency 924250, applies the EPC filter through setInventoryFilterEpc, writes the bank
     * 0, word 8, length 2 extra read, then calls inventoryAnyTag. That call reaches
     * inventoryByParameter, whose clear() resets both slots and whose parameters carry no extra
     * read.
     */
    private void readLED(String filterEpc){
        // 设置频点
        boolean b = mReader.setParameters(19, 924250);
        Log.e("tag","设置频点" + b);
        setInventoryFilterEpc(filterEpc);
        byte[] mBuffer = new byte[255];
        mBuffer[0] = 0;
        mBuffer[1] = 0x08;
        mBuffer[2] = 2;
        System.arraycopy(BaseUtil.getHexByteArray("00000000"), 0, mBuffer, 3, 4);
        mReader.setParamBytes(30, mBuffer);
        inventoryAnyTag();
    }

    /**
     * On a new thread holding the static lock, sets the frequency, then loops while isRunning.
     * Each pass writes the extra read (bank 0, word 8, length 2) and a bank 1, address 4 EPC
     * filter with byte 3 set to 1, and starts inventoryAnyTag after both writes succeed. After 10
     * s (1000 * 10 ms) it stops reading, waits 1 s, releases the lock and leaves the loop.
     */
    private void read(Integer frequency,String epc) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                lock.lock();
                long startTime = System.currentTimeMillis();
                Log.e("tag", "开始请求" + frequency);
                boolean b1 = mReader.setParameters(19, frequency);
                Log.e("tag", "请求设置频点" + b1);
                while (isRunning) {
                    if (System.currentTimeMillis() - startTime > 1000 * 10) {
                        Log.e("tag", "结束请求" + frequency);
                        stopReading();
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        lock.unlock();
                        break;
                    }
                    if (b1) {
                        byte[] mBuffer = new byte[255];
                        mBuffer[0] = 0;
                        mBuffer[1] = 0x08;
                        mBuffer[2] = 2;
                        System.arraycopy(BaseUtil.getHexByteArray("00000000"), 0, mBuffer, 3, 4);
                        boolean b = mReader.setParamBytes(30, mBuffer);
                        if (b) {
                            byte[] mBuffer1 = new byte[255];
                            mBuffer1[0] = 1;
                            mBuffer1[1] = 4;
                            // Byte 2 holds the EPC byte count; for example, 24 hex characters give
                            // 12, and the filter is sent only if conversion produced that many
                            // bytes.
                            mBuffer1[2] = (byte) (epc.length() / 2);
                            mBuffer1[3] = 1;
                            byte[] filterParam = BaseUtil.getHexByteArray(epc);
                            if (mBuffer1[2] == filterParam.length) {
                                System.arraycopy(filterParam, 0, mBuffer1, 4, mBuffer1[2]);
                                boolean b2 = mReader.setParamBytes(31, mBuffer1);
                                if (b2){
                                    Log.e("TAG","请求设置参数成功");
                                    inventoryAnyTag();

                                }
                            }
                        }
                    }
                }
            }
        }).start();
    }


    /**
     * The two calls run back to back. The TD setup replaces the stored additionalFilterData and
     * reprograms the reader, so the listener then handles TD-type results; the base class result
     * is returned.
     */
    @Override
    public int inventoryLedTD(String ledData, String pre) {
        inventoryByLightLed(ledData);
        inventoryByTd(pre);
        return super.inventoryLedTD(ledData, pre);
    }

    /**
     * Uses only the first entry, or an empty string for a null or empty list, which starts the LED
     * inventory with no filter.
     */
    @Override
    public int ledFixedFrequency(List<String> ledData) {
        return ledFixedFrequency(ledData != null && ledData.size() > 0 ? ledData.get(0) : "");
    }

    /**
     * The timed variant is left entirely to the base class.
     */
    @Override
    public int ledFixedFrequency(List<String> ledData, long runTime, long onceTime, LedFixedListener ledFixedListener) {
        return super.ledFixedFrequency(ledData, runTime, onceTime, ledFixedListener);
    }

    /**
     * Starts an LED inventory pinned to 915250 and returns 0 without waiting for results.
     */
    @Override
    public int ledFixedFrequency(String ledData) {
        inventoryByLightLed(ledData, true);
        return 0;
    }

    /**
     * Starts true; read()'s loop runs while it is true.
     */
    private boolean isRunning = true;
    /**
     * Bound to the main looper, so reads posted by InventoryRunnable raise onTagReadedEvent on the
     * UI thread. Only message 1 is handled, and its EpcInfo gets the id and embedded data.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                EPC epc = (EPC) msg.obj;
                String id = epc.getId();
                String embedded = epc.getEmbeded();
                onTagReadedEvent(new EpcInfo(id, embedded));
            }
        }
    };
    /**
     * Receives each batch of tags from UHFService. With stored parameters, the type decides where
     * embedded data goes. In full-inventory mode, find and LED runs only beep by RSSI per tag, and
     * other types report the batch through onAnyTagReadedEvent; otherwise each tag goes to
     * onTagReadedEvent. With no stored parameters, the type is -1 and only the batch or per-tag
     * choice applies.
     */
    private IReadTagsListener mIReadTagsListener = list -> {
        list.stream().forEach(epc -> Log.e("tag", "id---" + epc.getId()));

        if (additionalFilterData != null) {
            List<EpcInfo> data = getData(list,additionalFilterData.getType());
            if (isAnyInventory){
                // 判断全盘和非全盘模式
                if (additionalFilterData.getType() == AdditionalFilterData.TYPE_FIND_EPC || additionalFilterData.getType() == AdditionalFilterData.TYPE_LED){
                    // 语音
                    data.stream().forEach(epcInfo -> {
                        BeepUtil.INS.speakSyncByRSSI(epcInfo.getRrsi(),0);
                    });
                } else {
                    if (additionalFilterData.getType() != AdditionalFilterData.TYPE_LED)
                    // 除点灯盘点类型为1之外其他都有n条回传
                    onAnyTagReadedEvent(data);
                }
            } else {
                data.stream().forEach(epcInfo -> onTagReadedEvent(epcInfo));
            }
        } else {
            List<EpcInfo> data = getData(list,-1);

            if (isAnyInventory){
                onAnyTagReadedEvent(data);
            } else {
                data.stream().forEach(epcInfo -> onTagReadedEvent(epcInfo));
            }
        }
    };

    /**
     * This and the overrides below give fixed answers: lists and tables return null, numeric
     * getters return 0, setters return false, and the QR methods do nothing.
     */
    @Override
    public List<String> getQValueList() {
        return null;
    }

    @Override
    public int getQvalue() {
        return 0;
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
    public int getWorkFre() {
        return 0;
    }

    @Override
    public int getSession() {
        return 0;
    }

    @Override
    public boolean setQvaule(int qvaule) {
        return false;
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


}
