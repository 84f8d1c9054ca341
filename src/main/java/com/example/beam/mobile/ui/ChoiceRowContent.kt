/*
 * Packs three different composable calls into one Composer lambda class: each public constructor
 * stores its arguments in six shared untyped slots plus an id, and invoke switches on that id to
 * call ChoiceRow, EmptyDownloads or LibraryScreen. What a slot holds depends on the id, so each
 * constructor and its invoke branch must agree on which argument sits in which slot.
 */
package com.example.beam.mobile.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.Updater
import androidx.compose.ui.graphics.AndroidImageBitmap
import com.example.beam.mobile.data.Conn
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.Lambda

internal class ChoiceRowContent private constructor(
    classId: Int,
    label: Any,
    selected: Boolean,
    detail: Any,
    onClick: Function0<Unit>,
    icon: Any,
    changed: Int,
) : Lambda<Unit>(2),
    Function2<Composer, Int, Unit> {
    /**
     * 0 for ChoiceRow, 1 for EmptyDownloads, 2 for LibraryScreen; set only through the public
     * constructors.
     */
    private val classId = classId

    private val label = label

    private val selected = selected

    private val detail = detail

    private val onClick = onClick

    private val icon = icon

    private val changed = changed

    constructor(
        label: String,
        detail: String,
        selected: Boolean,
        icon: AndroidImageBitmap,
        onClick: Function0<Unit>,
        changed: Int,
    ) : this(
        0,
        label,
        selected,
        detail,
        onClick,
        icon,
        changed,
    )

    /**
     * Slots are filled out of name order: the Conn goes in label, enabled in selected, downloads
     * in detail and renameHost in icon.
     */
    constructor(
        enabled: Boolean,
        icon: Conn,
        onClick: Function0<Unit>,
        downloads: Function0<Unit>,
        renameHost: Function0<Unit>,
        changed: Int,
    ) : this(
        1,
        icon,
        enabled,
        downloads,
        onClick,
        renameHost,
        changed,
    )

    /**
     * Here label holds the kind, detail holds the query callback, onClick holds onSearch and icon
     * holds onRefresh.
     */
    constructor(
        kind: LibraryKind,
        searching: Boolean,
        onQueryChange: Function1<Any?, Unit>,
        onSearch: Function0<Unit>,
        onRefresh: Function0<Unit>,
        changed: Int,
    ) : this(
        2,
        kind,
        searching,
        onQueryChange,
        onSearch,
        onRefresh,
        changed,
    )

    override fun invoke(
        composer: Composer,
        unused: Int,
    ) {
        // Each branch casts the slots back to the types its constructor stored, and a mismatch
        // throws ClassCastException; any id other than 0 or 1 reaches LibraryScreen.
        when (classId) {
            0 -> ChoiceRow(
                label as String,
                detail as String,
                selected,
                icon as AndroidImageBitmap,
                onClick,
                composer,
                Updater.updateChangedFlags(changed or 1),
            )

            1 -> EmptyDownloads(
                selected,
                label as Conn,
                onClick,
                detail as Function0<Unit>,
                icon as Function0<Unit>,
                composer,
                Updater.updateChangedFlags(changed or 1),
            )

            else -> LibraryScreen(
                label as LibraryKind,
                selected,
                detail as Function1<Any?, Unit>,
                onClick,
                icon as Function0<Unit>,
                composer,
                Updater.updateChangedFlags(changed or 1),
            )
        }
    }
}
