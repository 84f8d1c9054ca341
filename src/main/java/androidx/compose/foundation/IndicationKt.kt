/*
 * Attaches an indication's per-composition instance, driven by an interaction source, to the
 * modifier chain.
 */
package androidx.compose.foundation

import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed

val LocalIndication = androidx.compose.runtime.staticCompositionLocalOf { IndicationLocalDefault }

fun Modifier.indication(
    source: InteractionSource,
    indication: Indication?,
): Modifier = composed {
    // A null indication falls back to NoIndication, so an instance is always obtained.
    val resolvedIndication = indication ?: NoIndication
    val instance = resolvedIndication.rememberUpdatedInstance(source)
    // Keyed on the instance, so the modifier is rebuilt only when the instance changes.
    remember(instance) {
        IndicationModifier(instance)
    }
}
