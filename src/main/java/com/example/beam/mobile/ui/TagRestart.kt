/*
 * Repeats either a Tag call or an OfflinePill call with arguments captured at construction. The
 * constructor used fixes which one through kind. Each constructor takes its arguments in its
 * target's parameter order, and invoke casts the shared untyped text back to String or Conn.
 */
package com.example.beam.mobile.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier
import com.example.beam.mobile.data.Conn
import kotlin.Unit

class TagRestart : (Composer, Int) -> Unit {

    // 0 restarts Tag, 1 restarts OfflinePill.
    private var kind: Int = 0

    // Live fields - captured at the call site, narrowed per `kind` in invoke().
    private var text: Any? = null
    private var accent: Boolean = false
    private var modifier: Modifier? = null
    private var changed: Int = 0
    private var default: Int = 0

    /**
     * This Conn overload sets kind to 1, so invoke sends the call to OfflinePill and casts text to
     * Conn.
     */
    constructor(conn: Conn, accent: Boolean, modifier: Modifier, changed: Int, default: Int) {
        this.kind = 1
        this.text = conn
        this.accent = accent
        this.modifier = modifier
        this.changed = changed
        this.default = default
    }

    /**
     * This String overload sets kind to 0. Both constructors always set a non-null modifier, so
     * the non-null assertion in invoke holds.
     */
    constructor(label: String, modifier: Modifier, accent: Boolean, changed: Int, default: Int) {
        this.kind = 0
        this.text = label
        this.modifier = modifier
        this.accent = accent
        this.changed = changed
        this.default = default
    }

    override operator fun invoke(composer: Composer, flags: Int) {
        // Any kind other than 0 falls through to OfflinePill. Either branch sets bit 1 of the
        // changed mask before Updater.updateChangedFlags and passes the default mask unchanged.
        when (kind) {
            0 -> Tag(
                text as String,
                modifier!!,
                accent,
                composer,
                Updater.updateChangedFlags(changed or 1),
                default
            )

            else -> OfflinePill(
                text as Conn,
                accent,
                modifier!!,
                composer,
                Updater.updateChangedFlags(changed or 1),
                default
            )
        }
    }
}
