// Stand-in for the uni-app runtime: uni.showToast, shown as an Android Toast of the title.
package io.dcloud.uniapp.extapi

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import io.dcloud.uts.UTSAndroid
import uts.sdk.modules.DCloudUniPrompt.ShowToastOptions

fun showToast(options: ShowToastOptions) {
    val context = UTSAndroid.getAppContext() ?: return
    Handler(Looper.getMainLooper()).post {
        Toast.makeText(context, options.title, Toast.LENGTH_SHORT).show()
    }
}
