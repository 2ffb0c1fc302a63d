/*
 * Drives a Bluetooth RFID reader through a static ADReaderInterface that all instances share.
 * initReader opens the connection and reports the outcome through onInitResult. start then runs an
 * InventoryThrd that, while runFlag and startFlag are set, performs one inventory after another
 * and raises onAnyTagReadedEvent for every EPC it parses. stopReading clears startFlag and
 * interrupts the current exchange, while unitReader also clears runFlag to end the thread and
 * closes the reader. Transmit power is kept in configuration block 8, which getPower reads and
 * setPower rewrites.
 */
package com.calvovan.reader;

import android.content.Context;

import com.calvovan.readerapi.base.BaseUtil;
import com.calvovan.readerapi.base.Device;
import com.calvovan.readerapi.model.EpcInfo;
import com.rfid.api.ADReaderInterface;
import com.rfid.api.ISO18000p6CInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

public class KLW_UR01PAN extends Device {

    private Context context;

    /**
     * Static, so every instance talks to the same reader, and opening or closing it affects all of
     * them.
     */
    static ADReaderInterface mReader = new ADReaderInterface();
    private volatile boolean startFlag = false;
    private boolean saveLocalPower = false;

    Thread thread;

    boolean b_inventoryThreadRun = true;
    /**
     * Volatile so that the inventory thread sees start and unitReader changing it from other
     * threads; it is the outer loop condition of InventoryThrd.
     */
    private volatile boolean runFlag=true;
    /**
     * Opens the connect string RDType=UR-PAN;CommType=BLUETOOTH;Name=TEST. A handle of 0 is
     * reported as success through onInitResult, while the method returns true whatever happens, so
     * callers must wait for the callback.
     */
    @Override
    public boolean initReader(Context context) {
        this.context = context;
        String strConnectParam;
        String strName;

        strName = "TEST";
        strConnectParam = String.format("RDType=%s;CommType=BLUETOOTH;Name=%s", "UR-PAN", strName);
        long rdrHandle = mReader.RDR_Open(strConnectParam);
        if (rdrHandle == 0) {
            onInitResult(true);
        } else
            onInitResult(false);
        return true;
    }

    /**
     * 取消连接rfid天线
     */
    @Override
    public boolean unitReader() {
        if (mReader != null) {
            // Clearing runFlag lets InventoryThrd leave its outer loop; the reader is closed only
            // when it reports itself open.
            runFlag=false;
            startFlag = false;
            if (mReader.isReaderOpen())
                mReader.RDR_Close();
        }
        return true;
    }

    /**
     * inventoryTag and inventoryAnyTag start the same loop; InventoryThrd does not consult
     * isAnyInventory, so tags always arrive through onAnyTagReadedEvent.
     */
    @Override
    public boolean inventoryTag() {
        start(false);
        return true;
    }

    @Override
    public boolean inventoryAnyTag() {
        start(true);
        return true;
    }

    void start(boolean isAnyInventory) {
        if (mReader != null) {
            this.isAnyInventory = isAnyInventory;
            startFlag = true;
            setReadMode(true);
            // runFlag is set before the alive check so that a thread started after unitReader does
            // not exit on its first test.
            runFlag=true;
            // The thread is reused while it runs; one that unitReader ended is replaced by a new
            // one.
            if (thread == null || !thread.isAlive()) {
                thread = new Thread(new InventoryThrd());
                thread.start();
            }
        }
    }

    /**
     * startFlag is cleared first so the loop starts no further inventory; any exception raised
     * while interrupting the exchange is ignored.
     */
    @Override
    public void stopReading() {
        startFlag = false;
        setReadMode(false);
        try {
            if (mReader != null) {
                mReader.RDR_SetCommuImmeTimeout();//中断当前串口会话
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Reads the 14-byte configuration block 8 and returns its byte 2 as the power, or 0 when the
     * read fails. The value is returned directly; onGotPower is not called here.
     */
    @Override
    public int getPower() {
        byte[] cfgBlk8content = new byte[14];
        if (mReader.RDR_ReadCfgBlock((byte) 8, cfgBlk8content) == 0) {
            return cfgBlk8content[2];
        } else {// failed
            return 0;
        }
    }

    @Override
    public boolean setPower(int curPower) {
        byte[] cfgBlk8content = new byte[14];
        // Read, modify, write: the block is read first so that its other bytes survive. Bytes 2
        // and 3 both take the new power, and the block is then saved. True only when the read,
        // the write and the save all succeed.
        if (mReader.RDR_ReadCfgBlock((byte) 8, cfgBlk8content) != 0) {
            return false;
        }
        cfgBlk8content[2] = (byte) curPower;
        cfgBlk8content[3] = (byte) curPower;
        return mReader.RDR_WriteConfigBlock((byte) 8, cfgBlk8content, cfgBlk8content.length,
                255) == 0 && mReader.RDR_SaveConfigBlock((byte) 8) == 0;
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

    @Override
    public String readTd(String epc) {
        return "";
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
    public List<String> getSessionList() {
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

    @Override
    public boolean readFilterData(String epc) {
        return false;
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
    public void startScanQR() {

    }

    @Override
    public void stopScanQR() {

    }

    @Override
    public int writeEPC(String epc) {
        return 0;
    }

    /**
     * Inventory loop run by the thread from start. The parameter spec list is created once per
     * thread and reused for every inventory.
     */
    private class InventoryThrd implements Runnable {
        @Override
        public void run() {
            byte cntRealMode = 1;
            int feedBack;
            Object invenParmSpecList;//the parameter rules list of inventory
            invenParmSpecList = ADReaderInterface.RDR_CreateInvenParamSpecList();
            // While startFlag is false, the loop keeps testing the flags without calling the
            // reader.
            while (runFlag) {
                if (startFlag) {
                    feedBack = mReader.RDR_TagInventory(cntRealMode, null, 0, invenParmSpecList);//Synchronize Start Inventory
                    // A result of 0 or -21 from RDR_TagInventory is treated as having reports to
                    // read; any other code skips straight to the next pass.
                    if (feedBack == 0 || feedBack == -21) {
                        // Argument 1 fetches the first report and 2 each following one; the walk
                        // ends when null comes back.
                        Object dwReportHeadP = mReader.RDR_GetTagDataReport((byte) 1);//Get Tag from System inventory List
                        while (true) {
                            if (dwReportHeadP == null) {
                                break;
                            }
                            long[] ant = new long[1];
                            long[] rssi = new long[1];
                            long[] phase1 = new long[1];

                            long[] epcDataLen = new long[1];
                            // The EPC buffer holds up to 256 bytes, and epcDataContentLenMax
                            // passes that capacity to the parser.
                            byte[] epcDataContent = new byte[256];
                            long[] epcDataContentLenMax = {256};

                            feedBack = ISO18000p6CInterface.ISO18000p6C_ParseTagReport(dwReportHeadP, ant, rssi, phase1,
                                    epcDataLen, epcDataContent, epcDataContentLenMax);
                            // A report that fails to parse is skipped; the next one is fetched
                            // either way.
                            if (feedBack == 0) {
                                // Only the first epcDataLen bytes of the buffer are the EPC.
                                String epc = BaseUtil.bytes2HexString(Arrays.copyOf(epcDataContent, (int) epcDataLen[0]));
                                onAnyTagReadedEvent(Arrays.asList(new EpcInfo(epc, 1)));
                            }
                            dwReportHeadP = mReader.RDR_GetTagDataReport((byte) 2);//get next tag report
                        }
                    }
                }
            }
        }

    }
}
