/*
 * Copies the reader's init result into the shared isInited flag.
 */
package uts.sdk.modules.rfidScan

import com.calvovan.readerapi.base.Device

class MyInitListener : Device.InitListener {
	override fun initResult(isInit: Boolean) {
		isInited = isInit
	}
}
