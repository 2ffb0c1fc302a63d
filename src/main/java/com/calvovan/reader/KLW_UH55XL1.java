/*
 * Drives a UHF reader module on serial port /dev/ttyS5 through the Reader API and adapts it to the
 * Device operations. initReader opens the module for eight antennas and applies session, region
 * and search mode; when the open call fails, mReader is set back to null and start then does
 * nothing. start runs an InventoryThread that, while runFlag and startFlag are both set,
 * repeatedly calls doQuickInventory, which starts asynchronous reading, drains the tag buffer and
 * raises tag events. stopReading clears startFlag and halts asynchronous reading; unitReader also
 * clears runFlag and closes the module. The module stores each antenna's power as 100 times the
 * value callers use.
 */
package com.calvovan.reader;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.calvovan.readerapi.base.Device;
import com.calvovan.readerapi.model.EpcInfo;
import com.uhf.api.cls.Reader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class KLW_UH55XL1 extends Device {
    private Context context;

    private Reader mReader;
    static Lock lock = new ReentrantLock();
    private Thread mInventoryThread;
    /**
     * Number of antennas passed to InitReader_Notype; it also sizes the default antenna list in
     * doQuickInventory and the power table built in setPower.
     */
    private int antCount = 8;
    private boolean isRunning = true;

    /**
     * Writes the custom Reader/Ex10fastmode parameter with a fixed 22-byte value; modelIndex does
     * not affect what is sent. Returns true only when ParamSet reports MT_OK_ERR.
     */
    @Override
    public boolean setInventoryModel(int modelIndex) {
        Reader.CustomParam_ST param = mReader.new CustomParam_ST();

        param.ParamName = "Reader/Ex10fastmode";

        byte valueDefine = 0x00;

        // Bytes 0 and 1 are fixed leading values; the loop below fills indices 2 through 21, the
        // remaining 20 bytes, with valueDefine.
        byte[] ParamValue = new byte[22];
        ParamValue[0] = 0x01;
        ParamValue[1] = 0x14;
        int intParamsCount = 20;
        for (int i = 0; i < intParamsCount; i++) {
            ParamValue[2 + i] = valueDefine;
        }
        param.ParamVal = ParamValue;
        Reader.READER_ERR er;
        er = mReader.ParamSet(Reader.Mtr_Param.MTR_PARAM_CUSTOM, param);
        if (er == Reader.READER_ERR.MT_OK_ERR) {
            return true;
        }
        return false;
    }

    /**
     * Returns true only when InitReader_Notype reports MT_OK_ERR; the three ParamSet results that
     * follow are not checked. onInitResult always receives the same value that is returned,
     * including when one of the settings throws.
     */
    @Override
    public boolean initReader(Context context) {
        this.context = context;
        mReader =new Reader();

        //initial R read module
        Reader.READER_ERR er = mReader.InitReader_Notype("/dev/ttyS5",antCount);
        try {
            if (er == Reader.READER_ERR.MT_OK_ERR) {
                mReader.ParamSet(Reader.Mtr_Param.MTR_PARAM_POTL_GEN2_SESSION, new int[]{1});

                //select frequency

                Reader.Region_Conf bandId = Reader.Region_Conf.RG_OPEN;

                mReader.ParamSet(Reader.Mtr_Param.MTR_PARAM_FREQUENCY_REGION, bandId);


                //set single or multiple inventory
                int[] a = new int[]{0};
                mReader.ParamSet(Reader.Mtr_Param.MTR_PARAM_TAG_SEARCH_MODE, a);
                onInitResult(true);
                return true;
            } else {
                // With mReader null, start does nothing, setPower returns false and getPower
                // reports 0 until a later initReader succeeds.
                mReader = null;
                onInitResult(false);
                return false;
            }
        }catch (Exception ex){
            onInitResult(false);
            return false;
        }
    }

    @Override
    public boolean unitReader() {
        // Clearing runFlag ends the polling thread; start() makes a new one.
        runFlag = false;
        // With startFlag cleared as well, the thread skips doQuickInventory on any pass that
        // begins before it sees runFlag false.
        startFlag = false;
        if (mReader != null) {
            //close device
            mReader.CloseReader();
        }
        return true;
    }

    /**
     * Starts continuous inventory in which each tag is delivered on its own through
     * onTagReadedEvent; the return value is false whether or not reading started.
     */
    @Override
    public boolean inventoryTag() {
        start(false);
        return false;
    }

    /**
     * Volatile so that the inventory thread sees changes made by start, stopReading and unitReader
     * on other threads; it pauses and resumes rounds without ending the thread.
     */
    private volatile boolean startFlag=false;
    private InventoryThread inventoryThread;
    /**
     * Polling loop: it exits once runFlag is false, and while startFlag is false it keeps looping
     * without calling the module.
     */
    class InventoryThread extends Thread {

        public InventoryThread() {
            super();
        }

        @Override
        public void run() {

            super.run();
            while(runFlag){
                if(startFlag){
                    // A failure in one round is logged and the loop continues with the next;
                    // mReader is checked each pass because initReader sets it to null when opening
                    // fails.
                    try {
                        if(mReader != null) {
                            doQuickInventory();
                            try {
                                // The short pause spaces out successive rounds; an interrupt is
                                // only printed and does not end the loop.
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }catch (Exception ex){
                        // The message can be null for some exceptions; Log.e needs a string.
                        Log.e("tag",String.valueOf(ex.getMessage()));
                    }
                }
            }
        }

    }
    /**
     * Does nothing until initReader has succeeded. A new thread is created only when none exists
     * or the last one has ended, so repeated calls reuse the running loop.
     */
    void start(boolean isAnyInventory){
        if(mReader==null){
            return;
        }
        // runFlag is set before the alive check so that a thread started after unitReader does not
        // leave its loop on its first test.
        runFlag=true;
        this.isAnyInventory = isAnyInventory;
        startFlag = true;
        setReadMode(true);
        if(inventoryThread==null||!inventoryThread.isAlive()){
            inventoryThread = new InventoryThread();
            inventoryThread.start();
        }
    }
    /**
     * Same as inventoryTag except that tags are delivered through onAnyTagReadedEvent as
     * one-element lists; it also returns false.
     */
    @Override
    public boolean inventoryAnyTag() {
        start(true);
        return false;
    }

    /**
     * startFlag is cleared first so the thread begins no new round, then the module halts
     * asynchronous reading; the thread itself keeps running until unitReader.
     */
    @Override
    public void stopReading() {
        startFlag=false;
        setReadMode(false);
        if (mReader != null) {
            mReader.AsyncStopReading();
        }
    }

    /**
     * Runs one round: starts asynchronous reading on the chosen antennas, asks how many tags are
     * buffered, then fetches that many. It runs on every loop pass, so AsyncStartReading is issued
     * each time.
     */
    private void doQuickInventory(){
        int[] defalutAntFlag;
        if (inventoryAnts == null) {
            // no antennas chosen: use all of them, ids starting at 1
            defalutAntFlag = new int[antCount];
            for (int i = 0; i < defalutAntFlag.length; i++)
                defalutAntFlag[i] = i + 1;
        } else {
            // A non-null inventoryAnts is passed as is, so its length is the antenna count sent;
            // for example {1, 3} reads only antennas 1 and 3.
            defalutAntFlag = inventoryAnts;
        }
        int Gen2Q = 1024;
        mReader.AsyncStartReading(defalutAntFlag, defalutAntFlag.length, Gen2Q);

        int tagCount[] = new int[1];
        Reader.READER_ERR err = mReader.AsyncGetTagCount(tagCount);

        // If the count query fails or reports zero, the round raises no events.
        if (err == Reader.READER_ERR.MT_OK_ERR) {
            if (tagCount[0] > 0) {
                String epc[] = new String[tagCount[0]];
                Reader.TAGINFO taginfo;
                for (int i = 0; i < tagCount[0]; i++) {
                    taginfo = mReader.new TAGINFO();
                    // A tag whose fetch fails is skipped without retry, so fewer events than
                    // tagCount can result; a tag whose EPC hex string is empty is skipped too.
                    if (mReader.AsyncGetNextTag(taginfo) == Reader.READER_ERR.MT_OK_ERR) {
                        epc[i] = Reader.bytes_Hexstr(taginfo.EpcId);
                        if (TextUtils.isEmpty(epc[i])) {
                            continue;
                        }
                        if (isAnyInventory) {
                            // Each event carries one EPC with a count of 1; repeated reads of a
                            // tag are not merged here.
                            onAnyTagReadedEvent(Arrays.asList(new EpcInfo(epc[i], 1)));
                        } else {
                            onTagReadedEvent(new EpcInfo(epc[i], 1));
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads every antenna's power and divides the stored read power by 100 (3000 becomes 30), then
     * reports antenna 1's value through onGotPower. When ParamGet fails, every antenna is recorded
     * as 0. The return value is always 0; the result goes only through the callback.
     */
    @Override
    public int getPower() {
        if (mReader != null) {
            Hashtable<Integer, Integer> power = new Hashtable<>();
            Reader.AntPowerConf pwr = mReader.new AntPowerConf();
            Reader.READER_ERR err=mReader.ParamGet(Reader.Mtr_Param.MTR_PARAM_RF_ANTPOWER, pwr);
            if(err== Reader.READER_ERR.MT_OK_ERR) {
                for (int j = 0; j < pwr.antcnt; j++) {
                    power.put(j + 1, pwr.Powers[j].readPower / 100);
                }
            }
            else{
                for (int j = 0; j < pwr.antcnt; j++) {
                    power.put(j + 1, 0);
                }
            }
            onGotPower(power.get(1));
        } else {
            onGotPower(0);
        }
        return 0;
    }

    /**
     * Overlays newPower on the table read back from the module: a value is replaced only where the
     * module already lists that antenna id, and ids found only in newPower are dropped. For
     * example, if the module reports antennas 1 to 4 and newPower holds 1 to 8 at 20, the result
     * is 1 to 4 at 20.
     */
    private Hashtable<Integer, Integer> computerPower(Hashtable<Integer, Integer> newPower) {

        Hashtable<Integer, Integer> pow = getPowerTable();
        Iterator iter = newPower.entrySet().iterator();
        while (iter.hasNext()) {
            HashMap.Entry entry = (HashMap.Entry) iter.next();
            for (Object o : pow.entrySet()) {
                HashMap.Entry currentEntry = (HashMap.Entry) o;
                if (currentEntry.getKey() == entry.getKey())
                    currentEntry.setValue(entry.getValue());
            }
        }
        return pow;
    }

    /**
     * Same read as getPower, but returns the table keyed 1 to antcnt instead of reporting it;
     * mReader must be non-null, as it is dereferenced without a check.
     */
    public Hashtable<Integer, Integer> getPowerTable() {
        Hashtable<Integer, Integer> power = new Hashtable<>();
        Reader.AntPowerConf pwr = mReader.new AntPowerConf();
        Reader.READER_ERR err=mReader.ParamGet(Reader.Mtr_Param.MTR_PARAM_RF_ANTPOWER, pwr);
        if(err== Reader.READER_ERR.MT_OK_ERR) {
            for (int j = 0; j < pwr.antcnt; j++) {
                power.put(j + 1, pwr.Powers[j].readPower / 100);
            }
        }
        else{
            for (int j = 0; j < pwr.antcnt; j++) {
                power.put(j + 1, 0);
            }
        }
        return power;
    }

    /**
     * Spreads curPower over ids 1 to antCount and trims them to the antennas the module reports
     * via computerPower. Each value is then scaled by 100 into a short (30 becomes 3000), used as
     * both read and write power and stored at Powers[id - 1]. Returns true only when ParamSet
     * reports MT_OK_ERR.
     */
    @Override
    public boolean setPower(int curPower) {
        if (mReader == null) {
            return false;
        }
        Hashtable<Integer, Integer> power = new Hashtable<>();
        for (int i = 0; i < antCount; i++) {
            power.put(i+1, curPower);
        }
        Reader.AntPowerConf antPowerConf = mReader.new AntPowerConf();
        antPowerConf.antcnt = antCount;
        Set powerSet = computerPower(power).entrySet();
        Iterator iter = powerSet.iterator();
        while (iter.hasNext()) {
            HashMap.Entry entry = (HashMap.Entry) iter.next();
            int pow = (int) entry.getValue();
            int antId = (int) entry.getKey();
            Reader.AntPower antPower = mReader.new AntPower();
            antPower.antid = antId;
            antPower.readPower = (short) (pow * 100);
            antPower.writePower = antPower.readPower;
            antPowerConf.Powers[(int)entry.getKey()-1] = antPower;
        }
        Reader.READER_ERR err=mReader.ParamSet(Reader.Mtr_Param.MTR_PARAM_RF_ANTPOWER, antPowerConf);
        if (err==Reader.READER_ERR.MT_OK_ERR) {
            return true;

        }
        return false;
    }

    /**
     * Offers the choices 1 to 33 as strings.
     */
    @Override
    public List<String> getPowerList() {
        List<String> listPow = new ArrayList<>();
        for (int i = 1; i <=33; i++) {
            listPow.add(i + "");
        }
        return listPow;

    }

    /**
     * Returns two fixed region labels; setWorkFre does not act on a choice and returns false.
     */
    @Override
    public List<String> getFreList() {
        return Arrays.asList("美国标准(902~928MHz)", "中国1标准(840~845MHz)");
    }

    @Override
    public List<String> getQValueList() {
        return null;
    }


    @Override
    public void initQR() {

    }

    @Override
    public void unitQR() {

    }

    @Override
    public boolean readData() {
        return false;
    }

    /**
     * From here down to writeEPC, each method returns a fixed value without contacting the module.
     */
    @Override
    public int getQvalue() {
        return 0;
    }

    @Override
    public int getSession() {
        return 0;
    }

    @Override
    public int getWorkFre() {
        return 0;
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
    public boolean setQvaule(int qVaule) {
        return false;
    }

    @Override
    public boolean setSession(int session) {
        return false;
    }

    @Override
    public boolean setWorkFre(int workFre) {
        return false;
    }

    @Override
    public String readTd(String epc) {
        return "";
    }

    @Override
    public int writeEpcAndPC(String epc) {
        return -1;
    }

    @Override
    public boolean readFilterData(String epc) {
        return false;
    }

    @Override
    public int writeEPC(String epc) {
        return -1;
    }

    @Override
    public void startScanQR() {
    }

    @Override
    public void stopScanQR() {
    }

    private void readLED(String epc){
    }

    @Override
    public void ledFixedFrequencyStop() {
        super.ledFixedFrequencyStop();
    }

    @Override
    public int ledFixedFrequency(String cmd, int lightTime) {
        super.ledFixedFrequency(cmd, lightTime);
        return -1;
    }

    /**
     * Calls the superclass's one-argument version, then the two-argument overload with a light
     * time of 10000; both overloads return -1.
     */
    @Override
    public int ledFixedFrequency(String cmd) {
        super.ledFixedFrequency(cmd);
        ledFixedFrequency(cmd, 10000);
        return -1;
    }
}
