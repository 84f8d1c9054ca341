/*
 * Predicates and cause extractors for classifying playback errors: two test a value's exception
 * type, and two return a throwable's cause.
 */
package com.example.beam.mobile.player

import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.audio.AudioSink

val IS_INITIALIZATION_EXCEPTION: (Any?) -> Any? = { it is AudioSink.InitializationException }
val IS_INVALID_RESPONSE_CODE_EXCEPTION: (Any?) -> Any? = { it is HttpDataSource.InvalidResponseCodeException }
val CAUSE_OF_THROWABLE: (Throwable) -> Throwable? = { it.cause }
val CAUSE_OF_OUTPUT_FAILURE: (Throwable) -> Throwable? = { it.cause }
