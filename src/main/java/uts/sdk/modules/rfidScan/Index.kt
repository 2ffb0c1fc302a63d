/*
 * Drives an RFID reader for script callers. Top-level properties set up the beep sound, the device
 * model and the reader, then start init. The init result arrives later through MyInitListener.
 * onInventoryAnyTag starts reading only once init has succeeded and no read is running. It reports
 * each new EPC once per start. stopReading ends a read so a new one can start.
 */
package uts.sdk.modules.rfidScan

import android.content.Context
import com.calvovan.commonscanner.base.AllDevice
import com.calvovan.readerapi.base.BeepUtil
import com.calvovan.readerapi.base.Device
import com.calvovan.readerapi.model.EpcInfo
import io.dcloud.uniapp.extapi.showToast
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.console
import io.dcloud.uts.has
import uts.sdk.modules.DCloudUniPrompt.ShowToastOptions
import java.util.LinkedHashSet

// 是否初始化成功
var isInited: Boolean = false;
// 是否正在读取 TAG
var isReading: Boolean = false;

val soundInitBlock = run {
    BeepUtil.INS.initSound(UTSAndroid.getUniActivity() as Context);
}

// 对应应用的 Context
val context = UTSAndroid.getAppContext();

// 设置设备型号
val deviceModelBlock = run {
    // This property is declared before device, so the model is set before AllDevice.getDevice
    // runs, because top-level properties initialise in declaration order.
    AllDevice.setDevice(UTSAndroid.getUniActivity() as Context, "KLW_UT55KM2");
}

// 获取对应的读卡器
val device = AllDevice.getDevice(context);

/**
 * 初始化 Device
*/
val deviceInitBlock = run {
    //监听接口
    device.setInitListener(MyInitListener());
    //初始化
    device.initReader(context) // 这里初始化的时候并不能保证设备一定初始化好了，所以后面需要监听接口，用来判断是否初始化好了
}

// 用来导出
fun onInventoryAnyTag(callback: (retEpcId: String) -> Unit) {
	// isInited becomes true only when MyInitListener hears back, so early calls just show a toast.
	if (!isInited) {
		showToast(ShowToastOptions(
			title="设备正在初始中，请稍候",
			icon="loading"
		));
		return;
	}
	// Repeat calls while reading keep the first listener and its set of seen EPCs.
	if (isReading) {
		return;
	}
	
	device.setOnEventListener(object : Device.OnEventListener {
		// 存放已经读取到的 EPC
		var readResult: LinkedHashSet<String> = LinkedHashSet();
		
		override fun onTagReadedEvent(epcInfo: EpcInfo) {
			//读到某个标签(一张卡)的EPC号
			console.log("onTagReadedEvent", epcInfo);
		}

		override fun onAnyTagReadedEvent(list: List<EpcInfo>) {
			//读到任意标签(多张卡)的EPC号
			var isNeedSpeek = false;
			for (item in list) {
				val retEpcId = item.epc
				// For example, batches [A,B] then [B,C] give callbacks for A, B and C, and two
				// beeps.
				if (!readResult.has(retEpcId)) {
					readResult.add(retEpcId);
					isNeedSpeek = true;
					callback(retEpcId);
				}
			}
			if (isNeedSpeek) {
				BeepUtil.INS.speak();
			}
		}

		override fun onTagQrCodeEvent(epcInfo: EpcInfo) {
			//单个二维码
			console.log("onTagQrCodeEvent", epcInfo);
		}

		override fun onAnyQrCodeEvent(list: List<EpcInfo>) {
			//隔空二维码
			console.log("onAnyQrCodeEvent", list);
		}
	});

	device.inventoryAnyTag();
	isReading = true;
}

// 用来导出
fun stopReading() {
	device.stopReading();
	// The next onInventoryAnyTag call then registers a new listener with an empty set.
	isReading = false;
}

fun onInventoryAnyTagByJs(callback: UTSCallback) {
	// The wrapper is created once and reused on later calls.
	if(callback.fnJS == null){
		callback.fnJS = { epcInfo: String ->
			callback.invoke(epcInfo)
		};
	}
	onInventoryAnyTag(callback.fnJS as (String) -> Unit);
}

// 用来导出
fun stopReadingByJs() {
	stopReading()
}
