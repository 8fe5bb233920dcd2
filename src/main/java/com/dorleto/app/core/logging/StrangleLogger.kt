package com.dorleto.app.core.logging

import android.util.Log

/**
 * App-wide logging; each call goes straight to android.util.Log under the given tag.
 */
object StrangleLogger {
    fun d(tag: String, msg: String) { Log.d(tag, msg) }

    fun i(tag: String, msg: String) { Log.i(tag, msg) }

    fun w(tag: String, msg: String) { Log.w(tag, msg) }

    fun e(tag: String, msg: String) { Log.e(tag, msg) }
}
