/*
 * Builds fMP4 boxes as big-endian bytes in a growable buffer. Nested boxes are built in a child
 * Box so the payload size is known before the header is written. The preset lambdas below are
 * payload bodies meant to be passed to box or full.
 */
package com.example.beam.mobile.cast

import java.io.ByteArrayOutputStream

import kotlin.text.Charsets

/**
 * fMP4 box builder: every box is written to [buf] as a 32-bit size, a fourcc and its payload.
 */
class Box {
    val buf = ByteArrayOutputStream()

    fun u8(i: Int) = buf.write(i and 0xff)
    /**
     * Writes big-endian: u16(0x1234) writes 0x12 then 0x34, because u8 keeps only the low 8 bits
     * of its argument.
     */
    fun u16(i: Int) { u8(i shr 8); u8(i) }
    fun u32(l: Long) { u8((l shr 24).toInt()); u8((l shr 16).toInt()); u8((l shr 8).toInt()); u8(l.toInt()) }
    fun zeros(i: Int) { repeat(i) { u8(0) } }

    /** Writes a box whose payload is built by [body] into a separate [Box]. */
    fun box(type: String, body: Box.() -> Unit) {
        // The payload goes into a child buffer first because the size field comes before it. The
        // size counts the 8-byte header, so a 12-byte payload gives a size of 20.
        val b = Box()
        b.body()
        val bs = b.toByteArray()
        u32((bs.size + 8).toLong())
        fourcc(type)
        bytes(bs)
    }

    /**
     * type must be four ASCII characters so that the box header stays 8 bytes.
     */
    fun fourcc(s: String) { bytes(s.toByteArray(Charsets.US_ASCII)) }
    fun bytes(b: ByteArray) { buf.write(b) }

    fun toByteArray(): ByteArray = buf.toByteArray()

    /** FullBox type */
    fun full(type: String, version: Int, flags: Int, body: Box.() -> Unit) = box(type, FullBox(version, flags, 0, body))

    val empty: Box.() -> Unit = {}

    /** dref payload: one self-contained "url " entry. */
    val url: Box.() -> Unit = { u32(1); full("url ", 0, 1, empty) }
    /**
     * dinf body: a dref with an entry count of 1, followed by a url box with flag 1, meaning the
     * media is in the same file.
     */
    val dinf: Box.() -> Unit = { full("dref", 0, 0, url) }
    val trex: Box.() -> Unit = { full("trex", 0, 0) { u32(1); u32(1); u32(0); u32(0); u32(0) } }

    /** Movie header: timescale 1000, rate 1.0, volume 1.0, next track id 2. */
    val mvhd: Box.() -> Unit = {
        u32(0)
        u32(0)
        u32(1000)
        u32(0)
        u32(65536)
        u16(256)
        u16(0)
        zeros(8)
        matrix()
        zeros(24)
        u32(2)
    }

    /** Track header for track id 1. */
    val tkhd: Box.() -> Unit = {
        u32(0)
        u32(0)
        u32(1)
        u32(0)
        u32(0)
        zeros(8)
        u16(0)
        u16(1)
        u16(256)
        u16(0)
        matrix()
        u32(0)
        u32(0)
    }
    // hdlr payload: handler type and a zero-terminated name
    fun hdlr(type: String, name: String): Box.() -> Unit = {
        // Writes a zero pre_defined field, the handler fourcc and 12 reserved zero bytes,
        // then the name terminated by a zero byte.
        u32(0)
        fourcc(type)
        zeros(12)
        bytes(name.toByteArray(Charsets.US_ASCII))
        u8(0)
    }
    val zeros8: Box.() -> Unit = { zeros(8) }
    val oneU32: Box.() -> Unit = { u32(1) }
    val zeroPair: Box.() -> Unit = { u16(0); u16(0) }

    /**
     * Major brand isom, minor version 512, then the compatible brands.
     */
    fun ftyp() = box("ftyp") {
        fourcc("isom")
        u32(512)
        fourcc("isom")
        fourcc("iso6")
        fourcc("mp41")
    }

    // unity transformation matrix (16.16 and 2.30 fixed point)
    fun matrix() { u32(0x00010000); u32(0); u32(0); u32(0); u32(0x00010000); u32(0); u32(0); u32(0); u32(0x40000000) }
    /**
     * Sample tables with zero entries; stsz writes a sample size of 0, then a count of 0.
     */
    fun emptyTables() {
        full("stts", 0, 0) { u32(0) }
        full("stsc", 0, 0) { u32(0) }
        full("stsz", 0, 0) { u32(0); u32(0) }
        full("stco", 0, 0) { u32(0) }
    }
}
