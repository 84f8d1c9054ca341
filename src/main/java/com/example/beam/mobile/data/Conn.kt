/*
 * The connection to the TV as one sealed type: Connecting, NoHost, Online and WebOff are single
 * values compared by identity, and Offline carries a message and compares by it.
 */
package com.example.beam.mobile.data

sealed interface Conn {
    object Connecting : Conn
    object NoHost : Conn
    object Online : Conn
    object WebOff : Conn
    data class Offline(val message: String) : Conn
}
