/*
 * Drives a networked Impinj reader through the Octane SDK. initReader connects on a background
 * thread to connectModel.getIpPort(), enables antennas 1 to 5 through initParmeter and registers a
 * TagReportListenerImplementation, which turns each reported tag into an EpcInfo carrying its
 * antenna port. start copies inventoryAnts into defaultAnt, reapplies the settings and starts the
 * reader on a new thread. stopReading and setPower also do their SDK work on new threads, so their
 * effect arrives later and failures are only printed. The power field carries setPower's value
 * into later initParmeter calls.
 */
package com.calvovan.reader;

import android.content.Context;

import com.impinj.octane.AntennaConfigGroup;
import com.impinj.octane.ImpinjReader;
import com.impinj.octane.OctaneSdkException;
import com.impinj.octane.ReportConfig;
import com.impinj.octane.SearchMode;
import com.impinj.octane.Settings;
import com.impinj.octane.Tag;
import com.impinj.octane.TagReport;
import com.impinj.octane.TagReportListener;
import com.calvovan.readerapi.base.Device;
import com.calvovan.readerapi.model.EpcInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

public class KLW_UR04PI1 extends Device {
    private Context context;

    private ImpinjReader mReader;
    private boolean startFlag = false;
    private boolean saveLocalPower = false;
    /**
     * Transmit power in dBm applied by initParmeter; volatile because setPower writes it while
     * initParmeter may run on another thread.
     */
    private volatile int power = 33;

    /**
     * Antenna ids enabled by initParmeter; initReader appends 1 to 5, and start replaces the
     * contents with inventoryAnts.
     */
    private List<Integer> defaultAnt = new ArrayList();

    /**
     * Builds settings from the reader defaults. Only the antennas in defaultAnt are enabled, each
     * with the transmit power last set by setPower (33 dBm until then) and -90 dBm receive
     * sensitivity. Failures, including a null mReader, are silently swallowed.
     */
    public void initParmeter() {
        try {
            Settings settings = mReader.queryDefaultSettings();
            AntennaConfigGroup antennas = settings.getAntennas();
            ReportConfig report = settings.getReport();
            // Including the port number lets the listener pass each tag's antenna to
            // EpcInfo.setAntId.
            report.setIncludeAntennaPortNumber(true);
            report.setIncludeChannel(true);
            antennas.disableAll();
            for (int i = 0; i < defaultAnt.size(); i++) {
                antennas.enableById(new short[]{defaultAnt.get(i).shortValue()});
                antennas.getAntenna(defaultAnt.get(i).shortValue()).setIsMaxRxSensitivity(false);
                antennas.getAntenna(defaultAnt.get(i).shortValue()).setIsMaxTxPower(false);
                antennas.getAntenna(defaultAnt.get(i).shortValue()).setTxPowerinDbm(power);
                antennas.getAntenna(defaultAnt.get(i).shortValue()).setRxSensitivityinDbm(-90);
            }

            //modify RFMode
            settings.setSession(1);
            settings.setSearchMode(SearchMode.SingleTarget);
            settings.setRfMode(0);

            mReader.applySettings(settings);
        } catch (Exception ex) {

        }
    }

    /**
     * Returns true at once; the real outcome arrives later through onInitResult from the
     * background thread, so callers must wait for that callback before using the reader.
     * Connecting off the calling thread keeps the caller from blocking on the network.
     */
    @Override
    public boolean initReader(Context context) {
        this.context = context;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mReader = new ImpinjReader();
                    mReader.connect(connectModel.getIpPort());
                    // Each call appends the five ids again, so a repeated initReader lists each
                    // antenna twice until start clears the list.
                    defaultAnt.add(1);
                    defaultAnt.add(2);
                    defaultAnt.add(3);
                    defaultAnt.add(4);
                    defaultAnt.add(5);
                    initParmeter();
                    // The listener is registered after the settings are applied and before
                    // onInitResult(true), so reports from the first start are delivered.
                    mReader.setTagReportListener(new TagReportListenerImplementation());
                    onInitResult(true);
                } catch (OctaneSdkException e) {
                    onInitResult(false);
                    System.out.println(e.getMessage());
                } catch (Exception e) {
                    onInitResult(false);
                    System.out.println(e.getMessage());
                }

            }
        }).start();

        return true;
    }

    /**
     * Called by the SDK with each batch of tags. Each tag becomes its own one-element event with a
     * count of 1, and spaces are removed from the EPC text, so "E200 3412" gives "E2003412".
     * isAnyInventory is not consulted.
     */
    class TagReportListenerImplementation implements TagReportListener {
        public TagReportListenerImplementation() {
        }

        public void onTagReported(ImpinjReader impinjReader, TagReport tagReport) {
            List<Tag> tags = tagReport.getTags();
            if (tags != null && tags.size() > 0) {
                tags.stream().forEach(tag -> {
                    EpcInfo epcInfo = new EpcInfo(tag.getEpc().toString().replaceAll(" ", ""), 1);
                    epcInfo.setAntId(tag.getAntennaPortNumber());
                    onAnyTagReadedEvent(Arrays.asList(epcInfo));
                });

            }
        }
    }

    /**
     * Stops the reader, then disconnects and drops the reference; a failed stop is only printed
     * and disconnect still runs.
     */
    @Override
    public boolean unitReader() {
        if (mReader != null) {
            try {
                mReader.stop();
            } catch (OctaneSdkException e) {
                e.printStackTrace();
            }
            mReader.disconnect();
            mReader = null;
        }
        return true;
    }

    /**
     * 盘存标签
     */
    @Override
    public boolean inventoryTag() {
        start(false);
        return true;
    }

    /**
     * 盘存模式
     */
    @Override
    public boolean inventoryAnyTag() {
        start(true);
        return true;
    }

    /**
     * inventoryAnts must be non-null, as its length is read without a check; for example, {1, 3}
     * enables only antennas 1 and 3. initParmeter applies the list on the calling thread before
     * mReader.start runs on a new thread. It runs even when mReader is null, and its failure is
     * then swallowed.
     */
    void start(boolean isAnyInventory) {

        int[] intsant = inventoryAnts;
        defaultAnt.clear();
        for (int i = 0; i < intsant.length; i++) {
            defaultAnt.add(intsant[i]);
        }
        initParmeter();
        if (mReader != null) {
            this.isAnyInventory = isAnyInventory;
            startFlag = true;
            runFlag=true;

            setReadMode(startFlag);
            // Starting on a new thread spares the caller the wait; a failure is only printed,
            // while setReadMode has already reported reading as on.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mReader.start();
                    } catch (OctaneSdkException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * 停止盘存
     */

    @Override
    public void stopReading() {
        // startFlag and read mode are cleared at once; the reader's stop happens later on its own
        // thread.
        startFlag = false;
        setReadMode(false);
        if (mReader != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mReader.stop();
                    } catch (OctaneSdkException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * 获取天线功率
     */
    @Override
    public int getPower() {
        // Reads antenna 1's transmit power from the current settings and reports it through
        // onGotPower, or reports 0 if the SDK call fails; the return value is always 0. Only
        // OctaneSdkException is caught, so mReader must be non-null.
        try {
            Settings settings = mReader.querySettings();
            int pow = (int) settings.getAntennas().getAntenna((short) 1).getTxPowerinDbm();
            onGotPower(pow);
            return 0;
        } catch (OctaneSdkException e) {
            e.printStackTrace();
            onGotPower(0);
        }
        return 0;
    }

    /**
     * Offers the choices 1 to 30 as strings.
     */
    @Override
    public List<String> getPowerList() {
        List<String> listPow = new ArrayList<>();
        for (int i = 1; i <= 30; i++) {
            listPow.add(i + "");
        }
        return listPow;
    }

    /**
     * 设置功率
     */
    @Override
    public boolean setPower(int curPower) {
        // Stored first so that the next initParmeter, run by start, applies the same power to the
        // antennas it enables.
        power = curPower;
        try {
            // The background apply enables all antennas with -70 dBm sensitivity, unlike
            // initParmeter's defaultAnt and -90, and the next start replaces these settings. The
            // outer catch covers only starting the thread, and true is returned before the apply
            // finishes.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Settings settings = mReader.queryDefaultSettings();
                    AntennaConfigGroup antennas = settings.getAntennas();
                    antennas.enableAll();
                    antennas.setIsMaxRxSensitivity(false);
                    antennas.setIsMaxTxPower(false);
                    antennas.setTxPowerinDbm(curPower);
                    antennas.setRxSensitivityinDbm(-70);
                    try {
                        mReader.applySettings(settings);
                    } catch (OctaneSdkException e) {
                        e.printStackTrace();
                    }

                }
            }).start();

        } catch (Exception ex) {

        }
        return true;
    }


    @Override
    public boolean configConnectParameter() {
        return true;
    }

    @Override
    public List<String> getFreList() {
        return null;
    }

    @Override
    public List<String> getQValueList() {
        return null;
    }

    @Override
    public int getQvalue() {
        return 0;
    }

    @Override
    public int getSession() {
        return 0;
    }

    @Override
    public List<String> getSessionList() {
        return null;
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
    public void initQR() {

    }

    @Override
    public void unitQR() {

    }

    @Override
    public boolean readData() {
        return false;
    }

    @Override
    public String readTd(String epc) {
        return "";
    }

    @Override
    public boolean readFilterData(String epc) {
        return false;
    }

    @Override
    public void startScanQR() {

    }

    @Override
    public void stopScanQR() {

    }

    @Override
    public int writeEPC(String epc) {
        return 0;
    }
}
