/*
 * Graphics-layer block that moves the layer vertically by half the given translation, so 120 px
 * becomes 60 px.
 */
package com.example.beam.mobile.ui

import androidx.compose.ui.graphics.GraphicsLayerScope

internal class TranslationHalver(
    private val translation: () -> Float
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(gl: GraphicsLayerScope) {
        gl.translationY = translation() * 0.5f
    }
}
