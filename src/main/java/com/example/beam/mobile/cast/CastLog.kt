/*
 * Keeps the last 400 timestamped log lines in memory and also writes each one to logcat under the
 * tag BeamCast. Both i and w send to logcat and then append through add; warning lines are stored
 * with a "! " prefix.
 */
package com.example.beam.mobile.cast

import android.util.Log

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.collections.ArrayDeque

object CastLog {
    private val lines = ArrayDeque<String>()

    /**
     * SimpleDateFormat is not thread-safe; here it is used only inside the synchronized add.
     */
    private val clock = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)

    /** Appends a timestamped line, keeping at most 400 lines. */
    @Synchronized
    fun add(msg: String) {
        lines.addLast("${clock.format(Date())} $msg")
        while (lines.size > 400) lines.removeFirst()
    }

    /** The kept lines, oldest first, one a line (Settings' Copy cast log). */
    @Synchronized
    fun text(): String = lines.joinToString("\n")

    fun i(msg: String) {
        Log.i("BeamCast", msg)
        add(msg)
    }

    fun w(msg: String, err: Throwable? = null) {
        val line = if (err == null) msg else {
            // The warning line gets the exception class, its message and up to three stack frames,
            // written as Class.method:line and joined by " < ".
            val top = err.stackTrace.toList().take(3)
                .joinToString(" < ") { "${it.className.substringAfterLast('.', it.className)}.${it.methodName}:${it.lineNumber}" }
            "$msg: ${err.javaClass.simpleName}: ${err.message}" + if (top.isEmpty()) "" else " at $top"
        }
        Log.w("BeamCast", line, err)
        add("! $line")
    }
}
