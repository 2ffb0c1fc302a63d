/*
 * Abstract base for RFID reader drivers that implements IReader and holds connection settings,
 * feature flags and listeners. Subclasses report tags through onTagReadedEvent and the related
 * methods, which pass them to the one registered OnEventListener; tag events are dropped unless
 * read mode is on. initReader(Context, String, int) parses the connection string into a
 * ConnectModel before calling the subclass's initReader(Context), and reports an empty string
 * through InitListener. Many hardware operations here are defaults that return false, -1 or null,
 * or do nothing, until a subclass overrides them. The timed ledFixedFrequency repeats the list
 * overload through a ThreadUtil.
 */
package com.calvovan.readerapi.base;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.calvovan.readerapi.OnEventEmbededDataListener;
import com.calvovan.readerapi.interfaces.IReader;
import com.calvovan.readerapi.interfaces.OnGotPowerListener;
import com.calvovan.readerapi.model.EpcInfo;
import com.calvovan.readerapi.model.TDModel;
import com.calvovan.readerapi.util.ThreadUtil;

import java.util.Arrays;
import java.util.List;

public abstract class Device implements IReader {

    public boolean isReadTDInventory;

    public static interface OnEventListener {
        void onTagReadedEvent(EpcInfo tagInfo);

        void onAnyTagReadedEvent(List<EpcInfo> data);

        void onTagQrCodeEvent(EpcInfo tagInfo);

        void onAnyQrCodeEvent(List<EpcInfo> data);
    }

    private OnEventEmbededDataListener onEventEmbededDataListener;
    private OnGotPowerListener onGotPowerListener;
    private OnEventListener mListener;
    /**
     * Set only by init(), so getInstance() returns null until some Device has gone through init().
     */
    private static Device mDevice;
    public Context context;
    /**
     * Holds the caller's array reference as passed to setInventoryAnts; it is not copied.
     */
    public int[] inventoryAnts;
    public boolean isRegisterBoardCast;
    /**
     * Set by setReadMode; onTagReadedEvent and onAnyTagReadedEvent drop events while it is false,
     * while QR and embedded-data events pass regardless.
     */
    protected boolean isInventory;
    public boolean isAnyInventory = false;
    public  String filterEpc;
    private boolean isInventoryWithTid;
    /**
     * When true, onTagReadedEvent forwards only tags whose TID passes
     * ValidateUtils.ValidateCalvovanTidSign.
     */
    private boolean isValidateCalvovanLabel;
    private boolean supportSetSessionQFre;
    public InitListener initListener;
    /**
     * Created lazily by the timed ledFixedFrequency and reused, so one Device runs at most one
     * flashing cycle at a time.
     */
    public ThreadUtil threadUtil;
    /**
     * 1 selects the ip[:port] form and 2 the com[:baud] form when initReader parses connectStr;
     * any other value leaves the new ConnectModel empty.
     */
    public int connectType;
    public String connectStr;

    public boolean isSupportSetSessionQFre() {
        return supportSetSessionQFre;
    }

    /**
     * Stops the shared ThreadUtil only when the flag is true; the ThreadUtil callbacks pass false,
     * so they never call stop on the timer that is invoking them.
     */
    public void ledFixedFrequencyStop(boolean isSyncStopled) {
        if (isSyncStopled) {
            if (threadUtil != null)
                threadUtil.stop();
        }
    }

    public void setSupportSetSessionQFre(boolean supportSetSessionQFre) {
        this.supportSetSessionQFre = supportSetSessionQFre;
    }

    public Context getContext() {
        return context;
    }


    @Override
    public List<String> getSessionList() {

        // Arrays.asList gives a fixed-size list, so callers that try to add or remove entries get
        // UnsupportedOperationException.
        return Arrays.asList("S0", "S1", "S2", "S3");
    }

    @Override
    public int ledFixedFrequency(List<String> epcList, long stayTime, long intervalTime, LedFixedListener ledFixedListener) {
        // Returns 0 on every path, whatever the list overload returns each time it runs.
        // ledFixedListener must not be null because finish() calls onStop() on it without a check.
        if (threadUtil == null) {
            threadUtil = new ThreadUtil();
        }
        // Ends any earlier flashing run before a new one starts with the new stay and interval
        // times.
        threadUtil.stop();
        threadUtil.start(stayTime, intervalTime, new ThreadUtil.ThreadListener() {
            @Override
            public void execute() {

                // Each timer tick runs the list overload, which returns -1 here and does its real
                // work only in a subclass.
                ledFixedFrequency(epcList);
            }

            @Override
            public void stop() {
                ledFixedFrequencyStop(false);
            }

            @Override
            public void finish() {
                // The caller hears onStop before the non-synchronous stop hook runs.
                ledFixedListener.onStop();
                ledFixedFrequencyStop(false);

            }
        });
        return 0;

    }


    @Override
    public void setInventoryAnts(int[] ants) {
        inventoryAnts = ants;
    }

    /**
     * Both flags are volatile, so a write on one thread is seen by a loop on another thread
     * without locking.
     */
    public volatile boolean startFlag = false;
    public volatile boolean runFlag = true;

    public Object object = new Object();


    @Override
    public boolean initReader(Context context, String connectStr, int connectType) {
        this.connectStr = connectStr;
        this.connectType = connectType;
        if (configConnectParameter()) {
            if (!TextUtils.isEmpty(connectStr)){
                // A fresh ConnectModel replaces any earlier one; its own connectType field is not
                // set here.
                connectModel = new ConnectModel();
                if (connectType == 1){
                    if (connectStr.contains(":")) {
                        connectModel.setIp(connectStr.split(":")[0]);  //192.168.0.41:60000
                        connectModel.setPort(connectStr.split(":")[1]);
                    } else {
                        connectModel.setIp(connectStr);
                    }
                } else if (connectType == 2){
                    if (connectStr.contains(":")) {
                        connectModel.setCom(connectStr.split(":")[0]);  //com5:57600
                        connectModel.setBaudRate(connectStr.split(":")[1]);
                    } else {
                        connectModel.setCom(connectStr);
                    }
                }
                initReader(context);
            } else {
                // Skips initReader(context) entirely, so the subclass never starts a connection
                // with an empty string.
                onInitResult(false);
                return true;
            }
        } else {
            // connectStr is ignored on this path, and connectModel keeps whatever value it had
            // before.
            initReader(context);
        }
        return true;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Does nothing while no InitListener is registered.
     */
    public void onInitResult(boolean result){
        if(initListener != null){
            initListener.initResult(result);
        }
    }

    public InitListener getInitListener() {
        return initListener;
    }

    public void setInitListener(InitListener initListener) {
        this.initListener = initListener;
    }

    public boolean isValidateCalvovanLabel() {
        return isValidateCalvovanLabel;
    }

    public void setValidateCalvovanLabel(boolean validateCalvovanLabel) {
        isValidateCalvovanLabel = validateCalvovanLabel;
    }

    public static Device getInstance() {
        return mDevice;
    }

    /**
     * initReader runs before mDevice is assigned, so getInstance() called during initialization
     * still returns the previous Device.
     */
    public void init(Context ctx) {
        initReader(ctx);
        mDevice = this;
    }

    public OnEventEmbededDataListener getOnEventEmbededDataListener() {
        return onEventEmbededDataListener;
    }

    public void setOnEventEmbededDataListener(OnEventEmbededDataListener onEventEmbededDataListener) {
        this.onEventEmbededDataListener = onEventEmbededDataListener;
    }

    public OnGotPowerListener getOnGotPowerListener() {
        return onGotPowerListener;
    }

    public void setOnGotPowerListener(OnGotPowerListener onGotPowerListener) {
        this.onGotPowerListener = onGotPowerListener;
    }

    public void setOnEventListener(OnEventListener listener) {
        mListener = listener;
    }

    public void removeOnEventListener() {
        mListener = null;
    }

    public void setInventoryWithTid(boolean isInventoryWithTid) {
        this.isInventoryWithTid = isInventoryWithTid;
    }

    public boolean isInventoryWithTid() {
        return isInventoryWithTid;
    }

    @Override
    public void setReadMode(boolean readMode) {
        isInventory = readMode;
    }

    @Override
    public boolean isInventory() {
        return isInventory;
    }

    public void onTagReadedEvent(EpcInfo tagInfo) {
        // With validation off, a null tagInfo is passed straight to the listener.
        if (isInventory) {
            if (mListener == null) {
                return;
            }
            if (tagInfo != null) {
                Log.d("device", "epc>>>" + tagInfo.getEpc() + "-tid" + tagInfo.getTid());
            }
            // When validation is on, a tag reaches the listener only if its TID has the sign
            // checked by ValidateUtils. Other tags are only logged; a null tag is dropped.
            if (isValidateCalvovanLabel) {
                boolean isTDValidate = tagInfo != null && ValidateUtils.ValidateCalvovanTidSign(tagInfo.getTid());
                if (isTDValidate) {
                    mListener.onTagReadedEvent(tagInfo);
                } else if (tagInfo != null) {
                    Log.d("device", "非法标签，不是kiloway的标签,epc>>>" + tagInfo.getEpc() + "-tid" + tagInfo.getTid());
                }
            } else {
                mListener.onTagReadedEvent(tagInfo);
            }
        }
    }

    /**
     * Unlike tag events, QR events are forwarded even when read mode is off.
     */
    public void onTagQrCodeEvent(EpcInfo epcInfo) {
        if (mListener == null) {
            return;
        }
        mListener.onTagQrCodeEvent(epcInfo);
    }

    public void setInventoryFilterEpc(String epc) {
        filterEpc = epc;
    }


    public void onGotPower(int power) {
        if (onGotPowerListener != null) {
            onGotPowerListener.onGotPower(power);
        }
    }

    @Override
    public void inventoryByFindEpc(String findEpc) {
    }

    public void onAnyTagReadedEvent(List<EpcInfo> epcInfos) {
        // The whole list goes to the listener without the TID validation that single tags get.
        if (isInventory) {
            if (mListener == null) {
                return;
            }
            mListener.onAnyTagReadedEvent(epcInfos);
        }
    }

    public void onAnyQrCodeEvent(List<EpcInfo> epcInfos) {
        if (mListener == null) {
            return;
        }
        mListener.onAnyQrCodeEvent(epcInfos);
    }

    /**
     * Passed on without checking read mode; dropped when no embedded-data listener is set.
     */
    public void OnEventEmbededDataEvent(List<TDModel> tdModels) {
        if (onEventEmbededDataListener != null) {
            onEventEmbededDataListener.onEventTdData(tdModels);
        }
    }

    //基本TD盘点RFID, 自定义
    protected void inventoryByParameter(AdditionalFilterData additionalFilterData) {

    }


    public void setParmeter(Context context, IReader reader, String qKey, String sessionKey, String workFreKey) {
        // Reads Q, session and work frequency from preferences under the given keys, with defaults
        // 1, 0 and 0, and applies them to the reader passed in, which need not be this Device.
        reader.setQvaule(DeviceSetting.getQvalue(context, qKey, 1));
        reader.setSession(DeviceSetting.getSession(context, sessionKey, 0));
        reader.setWorkFre(DeviceSetting.getWorkFre(context, workFreKey, 0));
    }

    //读取TD标签数据，返回集合
    public List<TDModel> readTDList(List<String> listEpcs) {
        // Default returns null, so callers must handle null when a subclass does not override it.
        return null;
    }

    /**
     * 写标签TD数据
     *
     * @param pwd    访问密码
     * @param epc    epc号
     * @param mem    处理区 0 密码区 1 EPC区 2 TID区 3 User区
     * @param sa     起始地址
     * @param dl     读取长度
     * @param values 16进制字节
     */
    public boolean writeTagData(byte[] pwd, byte[] epc, int mem, int sa, int dl, byte[] values) {
        return false;
    }


    //读取Embeded Data
    public void readTDInventory() {
    }

    public boolean customerIsolation(String epc) {
        return false;
    }

    public boolean customerIsolationAndInventory(String epc) {
        return false;
    }

    //基本TDRFID盘点
    public void inventoryByTd(String tdString) {
    }

    public void inventoryByLightLed(String epc) {
    }


    public void inventoryByLightLed(String epc, boolean isValidateTid) {
    }

    public void inventoryByTid(String tid) {
    }

    public boolean inventoryByPC() {
        return false;
    }

    @Override
    public void inventoryByEpc(String epc, boolean isFilter) {

    }

    /**
     * TD标签盘点
     */
    @Override
    public int inventoryLedTD(String epc, String hexTD) {
        return -1;
    }

    /**
     * 密码kill标签
     *
     * @param password 访问密码
     * @param epc      epc号
     */
    @Override
    public boolean killTag(byte[] password, byte[] epc) {
        return false;
    }


    /**
     * 根据密码和EPC，读取标签某个分区数据
     *
     * @param password 访问密码
     * @param epc      epc号
     * @param bank     处理去
     * @param offset   起始地址
     * @param len      读取长度
     */
    @Override
    public String readTagData(byte[] password, byte[] epc, final int bank, int offset, int len) {
        return null;
    }


    @Override
    public String readTdFilter(String td) {
        return null;
    }

    @Override
    public boolean readFilterEpcData(String epc) {
        return false;
    }

    public boolean setInventoryModel(int modelIndex) {
        return false;
    }

    public int writeEpcAndPC(String newEpc) {
        return -1;
    }

    @Override
    public boolean securityDetection(String epc, int bank, int wordPtr, int wordCnt, boolean isFns, int count,int offset,int power) {
        return false;
    }

    /**
     * 闪灯盘库
     *
     * @param epc 16进制
     */
    @Override
    public int ledFixedFrequency(String epc) {
        return -1;
    }


    public int ledFixedFrequency(String epc, int power) {
        return -1;
    }

    @Override
    public int ledFixedFrequency(List<String> list) {
        return -1;
    }

    @Override
    public boolean configConnectParameter() {
        // The false default makes initReader(Context, String, int) skip connection-string parsing
        // and call initReader(context) directly.
        return false;
    }

    @Override
    public void ledFixedFrequencyStop() {
    }


    @Override
    public boolean lockTag(byte[] password, byte[] epc, int lockType) {
        return false;
    }

    /**
     * Stays null until initReader parses a non-empty string while configConnectParameter() returns
     * true.
     */
    public ConnectModel connectModel;


    /**
     * Inner class, so each instance belongs to a Device. It holds ip and port for type 1, or com
     * and baudRate for type 2.
     */
    public class ConnectModel {
        private int connectType;
        private String ip;
        private String port;

        public String getIpPort() {
            // An empty or null port gives the bare ip. A serial-only model has a null ip, so null
            // is returned.
            if (TextUtils.isEmpty(port)){
                return ip;
            }
            return ip + ":" + port;
        }

        public int getConnectType() {
            return connectType;
        }

        public void setConnectType(int connectType) {
            this.connectType = connectType;
        }

        public String getIp() {
            return ip;
        }

        public void setIp(String ip) {
            this.ip = ip;
        }

        public String getPort() {
            return port;
        }

        public void setPort(String port) {
            this.port = port;
        }

        public String getCom() {
            return com;
        }

        public void setCom(String com) {
            this.com = com;
        }

        public String getBaudRate() {
            return baudRate;
        }

        public void setBaudRate(String baudRate) {
            this.baudRate = baudRate;
        }

        private String com;
        private String baudRate;
    }

    /**
     * Receives onInitResult; the base class itself only reports false, for an empty connection
     * string.
     */
    public static interface InitListener {
        void initResult(boolean result);
    }

    /**
     * onStop is called once the ThreadUtil run reports finish.
     */
    public interface LedFixedListener {
        void onStop();
    }
}
