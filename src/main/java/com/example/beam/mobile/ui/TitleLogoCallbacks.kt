/*
 * On any AsyncImagePainter error state, sets the shared failed state to true. Nothing here ever
 * sets it back to false.
 */
package com.example.beam.mobile.ui

import androidx.compose.runtime.MutableState
import coil.compose.AsyncImagePainter

class TitleLogoCallbacks(
    private val failed: MutableState<Boolean>,
) : (AsyncImagePainter.State.Error) -> Unit {

    override operator fun invoke(it: AsyncImagePainter.State.Error) {
        failed.value = true
    }
}
