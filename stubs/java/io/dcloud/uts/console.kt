// Stand-in for the uni-app runtime: the script console, written to the Android log.
package io.dcloud.uts

import android.util.Log

object console {
    fun log(vararg args: Any?) {
        Log.i("console", args.joinToString(" "))
    }
}
