package com.example.beam.mobile.cast

import java.util.Locale

/** Two lowercase hex digits for a byte, formatted with the default locale. */
val hexByte: (Byte) -> CharSequence = { "%02x".format(it.toInt() and 0xff) }

/** Two lowercase hex digits for a byte, formatted with [Locale.US]. */
val hexByteUs: (Byte) -> CharSequence = { "%02x".format(Locale.US, it.toInt() and 0xff) }
