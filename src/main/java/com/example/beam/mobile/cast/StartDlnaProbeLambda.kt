/*
 * Defers running Prober.probe on a file, returning its result.
 */
package com.example.beam.mobile.cast

import java.io.File

private class StartDlnaProbeLambda(private val file: File) {
    suspend operator fun invoke() =
        Prober.probe(file)
}
