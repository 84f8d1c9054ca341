/*
 * Repeats one of two composable calls with arguments captured at construction. Built with a url,
 * title, alignment and two-argument fallback, it calls TitleLogo. Built with a transition state, a
 * transform-origin state, a scroll state and a column content lambda, it calls the material3
 * DropdownMenuContent. Both shapes share the same untyped slots, so the constructor used decides,
 * through kind, how invoke casts them back. If kind and the stored types ever disagreed, the cast
 * would throw ClassCastException at invoke time.
 */
package com.example.beam.mobile.ui

import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuContent
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.TransformOrigin
import kotlin.Function
import kotlin.Unit
import kotlin.jvm.functions.Function2
import kotlin.jvm.functions.Function3

class TitleLogoRestart : (Composer, Int) -> Unit {

    /**
     * 0 selects TitleLogo and any other value selects DropdownMenuContent. Only the constructors
     * set it.
     */
    private var kind: Int = 0

    // Kept as Any so a single class can back two wrappers with
    // differently-typed values.
    private var url: Any? = null
    private var title: Any? = null
    private var alignment: Any? = null

    private var modifier: Modifier? = null
    private var fallback: Function<*>? = null

    private var changed: Int = 0
    private var default: Int = 0

    constructor(
        url: String,
        title: String,
        modifier: Modifier,
        alignment: Alignment,
        fallback: Function2<*, *, *>,
        changed: Int,
        default: Int
    ) {
        this.kind = 0
        this.url = url
        this.title = title
        this.modifier = modifier
        this.alignment = alignment
        this.fallback = fallback
        this.changed = changed
        this.default = default
    }

    /**
     * Reuses the TitleLogo-named slots. url holds the transition state, title the transform-origin
     * state, alignment the scroll state and fallback the content lambda.
     */
    constructor(
        mutableTransitionState: MutableTransitionState<*>,
        mutableState: MutableState<*>,
        scrollState: ScrollState,
        modifier: Modifier,
        content: Function3<*, *, *, *>,
        changed: Int,
        default: Int
    ) {
        this.kind = 1
        this.url = mutableTransitionState
        this.title = mutableState
        this.alignment = scrollState
        this.modifier = modifier
        this.fallback = content
        this.changed = changed
        this.default = default
    }

    override operator fun invoke(composer: Composer, flags: Int) {
        // All five slots are asserted non-null before kind is checked. Both constructors fill
        // every slot from a non-null parameter, so this holds for either shape.
        val localFallback = fallback!!
        val localModifier = modifier!!
        val localAlignment = alignment!!
        val localTitle = title!!
        val localUrl = url!!

        // Each branch passes the stored changed mask with bit 1 set through
        // Updater.updateChangedFlags, and passes the default mask as it is.
        when (kind) {
            0 -> TitleLogo(
                localUrl as String,
                localTitle as String,
                localModifier,
                localAlignment as Alignment,
                localFallback as Function2<Composer, Int, Unit>,
                composer,
                Updater.updateChangedFlags(changed or 1),
                default
            )

            else -> DropdownMenuContent(
                localUrl as MutableTransitionState<Boolean>,
                localTitle as MutableState<TransformOrigin>,
                localAlignment as ScrollState,
                localModifier,
                localFallback as Function3<ColumnScope, Composer, Int, Unit>,
                composer,
                Updater.updateChangedFlags(changed or 1),
                default
            )
        }
    }
}
