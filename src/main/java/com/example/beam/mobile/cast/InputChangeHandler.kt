/*
 * Dispatches on classId to one of several callbacks whose untyped constructor arguments are cast
 * per case. The arguments must match the chosen classId or a ClassCastException is thrown. Case 0
 * writes an hdlr payload. Case 1 forwards a download to PlayActions.downloaded. Case 4 sets
 * one state and clears another. Any
 * other value unlocks a Mutex, using name as the owner.
 */
package com.example.beam.mobile.cast

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.example.beam.mobile.data.Download
import com.example.beam.mobile.ui.PlayActions

import kotlinx.coroutines.sync.Mutex

import kotlin.text.Charsets

class InputChangeHandler(
    private val type: Any?,
    private val classId: Int,
    private val name: Any?
) : Function1<Any?, Any?> {

    override fun invoke(o: Any?): Any? {
        when (classId) {
            // hdlr payload: handler type and a zero-terminated name
            0 -> {
                val p1 = o as Box
                val p01 = type as String
                val p02 = name as String
                // Writes a zero pre_defined field, the handler fourcc and 12 reserved zero bytes,
                // then the name terminated by a zero byte.
                p1.u32(0)
                p1.fourcc(p01)
                p1.zeros(12)
                p1.bytes(p02.toByteArray(Charsets.US_ASCII))
                p1.u8(0)
            }

            1 -> {
                val p1 = o as Download
                val p01 = type as Context
                val p02 = name as State<List<Download>>
                PlayActions.downloaded(p01, p1, p02.value)
            }

            4 -> {
                val p1 = o as String
                val p01 = type as MutableState<String?>
                val p02 = name as MutableState<String?>
                p01.value = p1
                p02.value = null
            }

            else -> (type as Mutex).unlock(name)
        }
        return Unit
    }
}
