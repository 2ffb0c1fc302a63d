// Stand-in for the uni-app runtime: UTSAndroid hands out the activity (and its application context) the host set.
package io.dcloud.uts

import android.app.Activity
import android.content.Context

object UTSAndroid {
    private var activity: Activity? = null

    /** The host's part: the activity the plugin runs in. */
    @JvmStatic
    fun setUniActivity(activity: Activity?) {
        this.activity = activity
    }

    @JvmStatic
    fun getUniActivity(): Activity? = activity

    @JvmStatic
    fun getAppContext(): Context? = activity?.applicationContext
}
