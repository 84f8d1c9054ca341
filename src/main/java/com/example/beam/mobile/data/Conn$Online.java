/*
 * Stateless Conn value with no equals override, so code compares it by identity with INSTANCE.
 */
package com.example.beam.mobile.data;

public final class Conn$Online implements Conn {
    public static final Conn$Online INSTANCE = new Conn$Online();
}
