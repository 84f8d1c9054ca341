/*
 * Defers running Prober.probe on a file until invoked.
 */
package com.example.beam.mobile.cast

import java.io.File

private class StartCastProbeLambda(private val file: File) {
    suspend operator fun invoke() =
        Prober.probe(file)
}
