/*
 * Conn state that carries a non-null message string and compares by that message. Unlike the
 * stateless Conn values, each instance is built separately.
 */
package com.example.beam.mobile.data;

import java.util.Objects;

public final class Conn$Offline implements Conn {
    public final String message;

    public Conn$Offline(String message) {
        // A null message fails here, which lets hashCode and toString use the message without null
        // checks.
        Objects.requireNonNull(message, "message");
        this.message = message;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Conn$Offline)) return false;
        Conn$Offline that = (Conn$Offline) other;
        if (!Objects.equals(this.message, that.message)) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        return message.hashCode();
    }

    @Override
    public final String toString() {
        return new StringBuilder("Offline(message=").append(this.message).append(")").toString();
    }
}
