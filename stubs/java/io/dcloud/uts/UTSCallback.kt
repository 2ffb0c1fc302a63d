// Stand-in for the uni-app runtime: a callback into the script side; the host says what invoking it does.
package io.dcloud.uts

abstract class UTSCallback {
    /** A function the plugin may keep with the callback. */
    var fnJS: Any? = null

    abstract fun invoke(vararg args: Any?)
}
