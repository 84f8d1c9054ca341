/*
 * The connection to the TV as one sealed type: Connecting, NoHost, Online and WebOff are single
 * values compared by identity, and Offline carries a message and compares by it.
 */
package com.example.beam.mobile.data

/**
 * Empty marker type implemented by the Connecting, NoHost, Offline, Online and WebOff classes.
 */
sealed interface Conn {
    /**
     * Stateless Conn value with no equals override, so code compares it by identity with INSTANCE.
     */
    object Connecting : Conn
    /**
     * Stateless Conn value with no equals override, so code compares it by identity with INSTANCE.
     */
    object NoHost : Conn
    /**
     * Stateless Conn value with no equals override, so code compares it by identity with INSTANCE.
     */
    object Online : Conn
    /**
     * Stateless Conn value with no equals override, so code compares it by identity with INSTANCE.
     */
    object WebOff : Conn
    /**
     * Conn state that carries a non-null message string and compares by that message. Unlike the
     * stateless Conn values, each instance is built separately.
     */
    data class Offline(val message: String) : Conn
}
