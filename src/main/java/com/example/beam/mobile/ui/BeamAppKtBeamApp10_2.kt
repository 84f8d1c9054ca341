/*
 * Backs several small Compose and coroutine callbacks with a single two-argument function object,
 * where classId picks the behaviour and target holds the object the chosen callback works on. The
 * generic invoke casts its two arguments and sends them to one of three typed helpers: a
 * composable body, a snapshot change-set handler, or an offset calculator that returns a packed
 * IntOffset. Other ids are handled inline: an exit-transition check, a drag forwarder, a modifier
 * materializing fold and a flow context check. Each instance must be built with the classId and
 * target type that its branch casts to, or the first cast throws ClassCastException.
 */
package com.example.beam.mobile.ui

import _COROUTINE.`_BOUNDARY$$ExternalSyntheticOutline0`
import androidx.compose.animation.EnterExitState
import androidx.compose.animation.ExitTransitionImpl
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.foundation.layout.OffsetKt
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.text.TextDragObserver
import androidx.compose.foundation.text.selection.SelectionRegistrarKt
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.ColorSchemeKt
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.TextKt
import androidx.compose.material3.Typography
import androidx.compose.material3.TypographyKt
import androidx.compose.runtime.Applier
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.DynamicProvidableCompositionLocal
import androidx.compose.runtime.`Pending$keyMap$2`
import androidx.compose.runtime.Recomposer
import androidx.compose.runtime.Updater
import androidx.compose.runtime.collection.IdentityArraySet
import androidx.compose.runtime.saveable.SaveableHolder
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.runtime.snapshots.SnapshotStateObserver
import androidx.compose.runtime.snapshots.StateObjectImpl
import androidx.compose.ui.Alignment
import androidx.compose.ui.ComposedModifier
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.layout.LayoutKt
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.platform.AbstractComposeView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.navigation.NavHostController
import androidx.navigation.compose.`NavHostKt$NavHost$10`
import coil.util._Logs
import com.example.beam.mobile.cast.CastDeviceItem
import com.example.beam.mobile.data.CastMember
import com.example.beam.mobile.data.Episode
import com.example.beam.mobile.data.Show
import kotlin.TuplesKt
import kotlinx.coroutines.ChildHandle
import kotlinx.coroutines.Job
import kotlinx.coroutines.JobSupport
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.internal.SafeCollector
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext

// Several merged lambdas in one class; classId selects which one runs.
class `BeamAppKt$BeamApp$10$2`(
    private val classId: Int,
    private val target: Any?,
) : Function2<Any?, Any?, Any?> {

    /**
     * Results are boxed as Any?; branches with no value return Unit, and every branch casts p0 and
     * p1 to the types its callback expects.
     */
    override fun invoke(p0: Any?, p1: Any?): Any? {
        when (classId) {
            // Composable branches pass the composer and the changed bitmask, unboxed from a
            // Number, to the composable invoke overload.
            0 -> {
                invoke(
                    p0 as Composer,
                    (p1 as Number).toInt()
                )
                return Unit
            }

            // Enter/exit state predicate: the result is true only when both arguments equal
            // PostExit and the ExitTransitionImpl in target does not have its hold flag set; a
            // PostExit/Visible pair, for example, gives false.
            1 -> {
                val postExit = EnterExitState.PostExit
                return (p0 as EnterExitState) == postExit && (p1 as EnterExitState) == postExit && !(target as ExitTransitionImpl).data.hold
            }

            // Vertical alignment offset: the IntSize arrives boxed, so its packedValue Long is
            // handed to invokeOffset and the returned Long is wrapped back into an IntOffset.
            2 -> {
                val size = (p0 as IntSize)
                val layoutDirection = (p1 as LayoutDirection)
                return IntOffset(
                    invokeOffset(
                        size.packedValue,
                        layoutDirection
                    )
                )
            }

            // Two-dimensional alignment offset, using the same pack, compute and wrap path as
            // branch 2.
            3 -> {
                val size = (p0 as IntSize)
                val layoutDirection = (p1 as LayoutDirection)

                return IntOffset(
                    invokeOffset(
                        size.packedValue,
                        layoutDirection
                    )
                )
            }

            // Horizontal alignment offset; invokeOffset sends this id to its else branch.
            4 -> {
                val size = (p0 as IntSize)
                val layoutDirection = (p1 as LayoutDirection)
                return IntOffset(
                    invokeOffset(
                        size.packedValue,
                        layoutDirection
                    )
                )

            }

            5 -> {
                val saveableStateHolder = (p0 as SaveableHolder<*>)
                val id = (p1 as Number).toLong()
                `_BOUNDARY$$ExternalSyntheticOutline0`.m(target)
                val local: DynamicProvidableCompositionLocal<*> = SelectionRegistrarKt.LocalSelectionRegistrar
                return null

            }

            // Drag callback: only the accumulated drag Offset is forwarded to the TextDragObserver
            // as a packed Long; the PointerInputChange argument is not used.
            6 -> {
                val change = (p0 as PointerInputChange)
                var dragDistance = (p1 as Offset)
                (target as TextDragObserver).onDrag_k_4lQ0M(dragDistance.packedValue)
                return Unit
            }

            // Snapshot apply observers for ids 7, 8 and 9 ignore the Snapshot argument and pass
            // only the set of changed state objects to invoke(Set).
            7 -> {
                val snapshot = p1 as Snapshot
                this.invoke(p0 as Set<Any>)
                return Unit
            }

            8 -> {
                val snapshot = p1 as Snapshot
                this.invoke(p0 as Set<Any>)
                return Unit
            }

            9 -> {
                val snapshot = p1 as Snapshot
                this.invoke(p0 as Set<Any>)
                return Unit
            }

            // Fold step that builds one materialized Modifier chain: outer is the accumulated
            // chain and element the next element to append.
            10 -> {
                val outer = p0 as Modifier
                val element = p1 as Modifier.Element
                // A ComposedModifier is expanded by running its factory against the composer in
                // target, and the result goes through _Logs.materializeModifier before being
                // appended; any other element is appended unchanged.
                return outer.then(
                    if (element is ComposedModifier) {
                        val composer = target as Composer
                        _Logs.materializeModifier(composer, element.factory(Modifier.Companion, composer, 0))
                    } else {
                        element
                    }
                )
            }

            // Ids 11 to 20 are composable bodies; the overload below picks the content to emit for
            // each id.
            11 -> {
                this.invoke(
                    p0 as Composer,
                    (p1 as Number).toInt()
                )
                return Unit
            }

            12 -> {
                this.invoke(
                    p0 as Composer,
                    (p1 as Number).toInt()
                )
                return Unit
            }

            13 -> {
                this.invoke(
                    p0 as Composer,
                    (p1 as Number).toInt()
                )
                return Unit
            }

            14 -> {
                this.invoke(
                    p0 as Composer,
                    (p1 as Number).toInt()
                )
                return Unit
            }

            15 -> {
                this.invoke(
                    p0 as Composer,
                    (p1 as Number).toInt()
                )
                return Unit
            }

            16 -> {
                this.invoke(
                    p0 as Composer,
                    (p1 as Number).toInt()
                )
                return Unit
            }

            17 -> {
                this.invoke(
                    p0 as Composer,
                    (p1 as Number).toInt()
                )
                return Unit
            }

            18 -> {
                this.invoke(
                    p0 as Composer,
                    (p1 as Number).toInt()
                )
                return Unit
            }

            19 -> {
                this.invoke(
                    p0 as Composer,
                    (p1 as Number).toInt()
                )
                return Unit
            }

            20 -> {
                this.invoke(
                    p0 as Composer,
                    (p1 as Number).toInt()
                )
                return Unit
            }

            else -> {
                // Fold step over an emitting coroutine's context: count is the running total of
                // elements that agree with the collecting context, and element is the next context
                // element.
                val count = (p0 as Number).toInt()
                val element = p1 as CoroutineContext.Element
                val key = element.key
                val collector = target as SafeCollector<*>
                // The matching element is looked up by key in the SafeCollector's collectContext,
                // which may return null.
                val collectElement = collector.collectContext[key]
                // For any key other than Job the element must be the identical instance; a single
                // mismatch returns Int.MIN_VALUE, so later increments leave the total far below
                // any valid element count.
                if (key !== Job.Key) {
                    return if (element !== collectElement) Int.MIN_VALUE else count + 1
                }
                // For the Job key, the emitting Job is first climbed past intervening scope
                // coroutines, so emitting from inside coroutineScope or withContext still counts
                // as the collector's own Job.
                val collectJob = collectElement as Job?
                var current = element as Job?
                var emissionParent: Job? = null
                // Walk up through scope coroutines to the job that actually emits
                while (current != null) {
                    // The walk stops at the collecting Job itself, or at the first Job that is not
                    // a ScopeCoroutine; when parents run out, emissionParent stays null.
                    if (current === collectJob || current !is ScopeCoroutine<*>) {
                        emissionParent = current
                        break
                    }
                    // The parent is read from JobSupport's atomic parent-handle field; a Job with
                    // no handle ends the walk with current set to null.
                    val handle = JobSupport.`_parentHandle$FU`.get(current as JobSupport) as ChildHandle?
                    current = handle?.parent
                }
                // Example: emitting from a child started with launch makes that child, not a
                // ScopeCoroutine, the emissionParent, so it differs from collectJob and this
                // throws; with no Job on either side both values are null and the check passes.
                if (emissionParent !== collectJob) {
                    throw  IllegalStateException(
                        "Flow invariant is violated:\n" +
                                "\t\tEmission from another coroutine is detected.\n" +
                                "\t\tChild of $emissionParent, expected child of $collectJob.\n" +
                                "\t\tFlowCollector is not thread-safe and concurrent emissions are prohibited.\n" +
                                "\t\tTo mitigate this restriction please use 'channelFlow' builder instead of 'flow'"
                    )
                }
                // The Job element counts toward the total only when the collecting context has a
                // Job; otherwise count passes through unchanged.
                return if (collectJob != null) count + 1 else count
            }
        }
    }

    /**
     * Handles a set of state objects changed by an applied snapshot; the branch chosen depends on
     * whether target is a Recomposer, a Channel or a SnapshotStateObserver.
     */
    fun invoke(set: Set<Any>) {
        when (classId) {
            // Recomposer path: changed objects are queued as invalidations under the recomposer's
            // stateLock, so they cannot interleave with other updates to its state.
            7 -> {
                val recomposer = target as Recomposer
                var continuation: Continuation<Unit>? = null
                synchronized(recomposer.stateLock) {
                    // Changes are recorded only when the state is Idle or later in the
                    // Recomposer.State enum order; in earlier states the set is dropped and
                    // nothing is resumed.
                    if (recomposer._state.value.compareTo(Recomposer.State.Idle) >= 0) {
                        // An IdentityArraySet is read by index from its backing values array, up
                        // to size; any other Set is iterated normally, and both loops apply the
                        // same filter.
                        if (set is IdentityArraySet<*>) {
                            val values = set.values
                            val size = set.size
                            for (i in 0..<size) {
                                val value = values[i] as Any
                                // StateObjectImpl instances are queued only if isReadIn reports
                                // true for flag 1; every object of any other type is queued
                                // without that check.
                                if (value !is StateObjectImpl || value.`isReadIn_h_f27i8$runtime_release`(1)) {
                                    recomposer.snapshotInvalidations.add(value)
                                }
                            }
                        } else {
                            for (element in set) {
                                if (element is StateObjectImpl && !element.`isReadIn_h_f27i8$runtime_release`(1)) {
                                    continue
                                }
                                recomposer.snapshotInvalidations.add(element)
                            }
                        }
                        // deriveStateLocked runs while the lock is still held, so the queued
                        // invalidations are included in the state it derives; it may return a
                        // continuation to wake.
                        continuation = recomposer.deriveStateLocked()
                    }
                }
                // The continuation is resumed only after the synchronized block has exited, so
                // resumed work never runs while stateLock is held.
                continuation?.resumeWith(Result.success(Unit))
            }

            // Channel path: the whole set is sent once as soon as any element qualifies under the
            // same kind of test with flag 4; trySend never suspends, and its result is not
            // checked.
            8 -> {
                val values = set as Iterable<Any?>
                for (element in values) {
                    if (element !is StateObjectImpl || element.`isReadIn_h_f27i8$runtime_release`(4)) {
                        (target as Channel<Any?>).trySend_JP2dKIU(set)
                        // Returning right after the first send means a set is sent at most once,
                        // however many elements qualify.
                        return
                    }
                }
            }

            else -> {
                // Observer path: the set is merged lock-free into the observer's atomic
                // pendingChanges reference, then the queue is drained.
                val observer = (target as SnapshotStateObserver)
                while (true) {
                    val pendingChanges = observer.pendingChanges
                    val oldChanges = pendingChanges.get()
                    // Merging rule: null becomes the set itself, a single pending Set becomes a
                    // two-item list, and a pending List gets the new set added in front; any other
                    // value triggers composeRuntimeError.
                    val newChanges: Collection<*> = when (oldChanges) {
                        null -> set
                        is Set<*> -> listOf(oldChanges, set)
                        is List<*> -> listOf(set) + oldChanges
                        else -> Updater.composeRuntimeError("Unexpected notification")
                    }
                    // compareAndSet is retried only while the reference still holds oldChanges;
                    // once another thread changes it, the outer loop rebuilds newChanges from the
                    // latest value.
                    do {
                        if (pendingChanges.compareAndSet(oldChanges, newChanges)) {
                            // After a successful publish, drainChanges decides whether to post a
                            // `Pending$keyMap$2` built with this observer to onChangedExecutor.
                            if (observer.drainChanges()) {
                                observer.onChangedExecutor.invoke(`Pending$keyMap$2`(17, observer))
                            }
                            return
                        }
                    } while (pendingChanges.get() === oldChanges)
                }
            }
        }
    }

    /**
     * Composable bodies follow the usual Compose skip rule: when the changed bits report that no
     * input changed and the composer is skipping, the group is skipped and nothing is emitted.
     */
    fun invoke(composer: Composer, changed: Int) {
        val horizontal = Alignment.Companion.Start
        val companion = Modifier.Companion
        when (classId) {
            0 -> {
                // With changed and 3 equal to 2 and impl.skipping true, skipToGroupEnd reuses the
                // previous output; any other bit pattern recomposes.
                if ((changed and 3) == 2) {
                    val impl = composer as ComposerImpl
                    if (impl.skipping) {
                        impl.skipToGroupEnd()
                        return
                    }
                }
                // Shows the snackbar host for the SnackbarHostState in target; the trailing
                // numbers are the changed and default bitmasks for that call.
                TuplesKt.SnackbarHost(target as SnackbarHostState, null, null, composer, 6, 6)
            }

            11 -> {
                // This branch masks with 0xb, so bit 3 must also be clear before skipping is
                // allowed, unlike the 3 mask used by the other branches.
                if ((changed and 0xb) == 2) {
                    val impl = composer as ComposerImpl
                    if (impl.skipping) {
                        impl.skipToGroupEnd()
                        return
                    }
                }
                (target as AbstractComposeView).Content(composer, 8)
            }

            // Settings destination: builds two remembered navigation callbacks and passes them to
            // SettingsScreen.
            12 -> {
                if ((changed and 3) == 2) {
                    val impl = composer as ComposerImpl
                    if (impl.skipping) {
                        impl.skipToGroupEnd()
                        return
                    }
                }
                val impl = composer as ComposerImpl
                impl.startReplaceableGroup(-595596028)
                val navController = target as NavHostController
                val changedInstance = impl.changedInstance(navController)
                // Each callback is cached in the composition; it is rebuilt only when the
                // NavHostController instance changes or the slot still holds Composer.Empty, as on
                // first composition.
                var onBack = impl.rememberedValue()
                val empty = Composer.Empty
                if (changedInstance || onBack === empty) {
                    onBack = `NavHostKt$NavHost$10`(navController, 11)
                    impl.updateRememberedValue(onBack)
                }
                // Each startReplaceableGroup must be closed by end(false) before the next group
                // opens, and the fixed group keys must stay unchanged so stored values line up
                // across recompositions.
                impl.end(false)
                impl.startReplaceableGroup(-595595955)
                val changedInstance1 = impl.changedInstance(navController)
                var onBrowseFolder = impl.rememberedValue()
                if (changedInstance1 || onBrowseFolder === empty) {
                    onBrowseFolder = `BeamAppKt$BeamApp$10$3$1$3$1$1$1$1`(navController, 7)
                    impl.updateRememberedValue(onBrowseFolder)
                }
                impl.end(false)
                // The cached values are cast to the callback types SettingsScreen expects, with 0
                // as its changed mask.
                SettingsScreen(
                    onBack as Function0<Unit>,
                    onBrowseFolder as Function1<String, Unit>,
                    impl,
                    0
                )
            }

            // Emits the label "Hide " followed by the CastDeviceItem's name, with default styling.
            13 -> {
                if ((changed and 3) == 2) {
                    val impl = composer as ComposerImpl
                    if (impl.skipping) {
                        impl.skipToGroupEnd()
                        return
                    }
                }
                TextKt.Text__4IGK_g(
                    "Hide " + (target as CastDeviceItem).name, null,
                    0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0,
                    131070
                )
            }

            // Cast-member cell: a column padded by 10 that holds the member's name and, when
            // present, the character name.
            14 -> {
                if ((changed and 3) == 2) {
                    val impl = composer as ComposerImpl
                    if (impl.skipping) {
                        impl.skipToGroupEnd()
                        return
                    }
                }
                val modifier = OffsetKt.padding_3ABfNKs(companion, 10f)
                val cast = target as CastMember
                val impl = composer as ComposerImpl
                // Inlined Column layout
                impl.startReplaceableGroup(-483455358)
                val policy = ColumnKt.columnMeasurePolicy(Arrangement.Top, horizontal, impl)
                impl.startReplaceableGroup(-1323940314)
                // Captures the compound key hash and current CompositionLocal scope before the
                // layout node is created, so both can be written into the node below.
                val compoundKeyHash = impl.compoundKeyHash
                val localMap = impl.currentCompositionLocalScope()
                val constructor = ComposeUiNode.Constructor
                val materializer = LayoutKt.modifierMaterializerOf(modifier)
                // Layout nodes require an Applier; any other applier goes to
                // TuplesKt.invalidApplier.
                if (impl.applier !is Applier<*>) {
                    TuplesKt.invalidApplier()
                }
                impl.startReusableNode()
                // On first insertion a new layout node is created from ComposeUiNode.Constructor;
                // on recomposition the existing node is reused.
                if (impl.inserting) {
                    impl.createNode(constructor)
                } else {
                    impl.useNode()
                }
                // Measure policy and resolved CompositionLocals are written to the node through
                // Updater, which applies a value only when it differs from the stored one.
                Updater.set_impl(impl, policy, ComposeUiNode.SetMeasurePolicy)
                Updater.set_impl(impl, localMap, ComposeUiNode.SetResolvedCompositionLocals)
                val setCompositeKeyHash = ComposeUiNode.SetCompositeKeyHash
                // The key hash is written when the node is new or when the remembered hash no
                // longer matches.
                if (impl.inserting || impl.rememberedValue() != compoundKeyHash) {
                    `_BOUNDARY$$ExternalSyntheticOutline0`.m(compoundKeyHash, impl, compoundKeyHash, setCompositeKeyHash)
                }
                `_BOUNDARY$$ExternalSyntheticOutline0`.m(impl, materializer, impl, 0, 2058660585)
                val local = TypographyKt.LocalTypography
                // The member name is set in the theme's bodyMedium style, read from
                // LocalTypography.
                TextKt.Text__4IGK_g(
                    cast.name, null, 0L, 0L, null, null, null, 0L, null, null, 0L, 2, false, 1, 0, null,
                    (impl.consume(local) as Typography).bodyMedium, impl, 0, 3120, 55294
                )
                impl.startReplaceableGroup(-1733819922)
                // An empty character string skips the second Text entirely, so no blank line is
                // laid out.
                if (cast.character.length > 0) {
                    val bodySmall: TextStyle = (impl.consume(local) as Typography).bodySmall
                    TextKt.Text__4IGK_g(
                        cast.character, null,
                        (impl.consume(ColorSchemeKt.LocalColorScheme) as ColorScheme).onSurfaceVariant, 0L, null,
                        null, null, 0L, null, null, 0L, 2, false, 2, 0, null, bodySmall, impl, 0, 3120, 55290
                    )
                }
                // These closing calls must mirror the groups and node opened above in reverse
                // order; an unbalanced start or end breaks the composer's slot table.
                `_BOUNDARY$$ExternalSyntheticOutline0`.m(impl, false, false, true, false)
                impl.end(false)
            }

            // Toggle label: the text reads "Mark unwatched" for a watched Episode and "Mark
            // watched" otherwise.
            15 -> {
                if ((changed and 3) == 2) {
                    val impl = composer as ComposerImpl
                    if (impl.skipping) {
                        impl.skipToGroupEnd()
                        return
                    }
                }
                val episode = target as Episode
                TextKt.Text__4IGK_g(
                    if (episode.watched) "Mark unwatched" else "Mark watched", null, 0L, 0L, null, null,
                    null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070
                )
            }

            // Hero title: HeroPick's title in bold, using the theme's headlineMedium style.
            16 -> {
                if ((changed and 3) == 2) {
                    val impl = composer as ComposerImpl
                    if (impl.skipping) {
                        impl.skipToGroupEnd()
                        return
                    }
                }
                val heroPick = target as HeroPick
                val local = TypographyKt.LocalTypography
                val headlineMedium: TextStyle = ((composer as ComposerImpl).consume(local) as Typography).headlineMedium
                TextKt.Text__4IGK_g(
                    heroPick.title, null, 0L, 0L, null, FontWeight.Bold, null, 0L, null, null, 0L, 2, false,
                    2, 0, null, headlineMedium, composer, 196608, 3120, 55262
                )
            }

            // Show title: white, semi-bold and headlineSmall; the colour is fixed rather than
            // taken from the colour scheme.
            17 -> {
                if ((changed and 3) == 2) {
                    val impl = composer as ComposerImpl
                    if (impl.skipping) {
                        impl.skipToGroupEnd()
                        return
                    }
                }
                val show = target as Show
                val local = TypographyKt.LocalTypography
                val headlineSmall: TextStyle = ((composer as ComposerImpl).consume(local) as Typography).headlineSmall
                TextKt.Text__4IGK_g(
                    show.title, null, Color.White, 0L, null, FontWeight.SemiBold, null, 0L, null, null, 0L, 2, false,
                    2, 0, null, headlineSmall, composer, 196992, 3120, 55258
                )
            }

            // Emits the SortBy option's label with default styling.
            18 -> {
                if ((changed and 3) == 2) {
                    val impl = composer as ComposerImpl
                    if (impl.skipping) {
                        impl.skipToGroupEnd()
                        return
                    }
                }
                val sortBy = target as SortBy
                TextKt.Text__4IGK_g(
                    sortBy.label, null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0,
                    false, 0, 0, null, null, composer, 0, 0, 131070
                )
            }

            // Emits the WatchFilter option's label with default styling.
            19 -> {
                if ((changed and 3) == 2) {
                    val impl = composer as ComposerImpl
                    if (impl.skipping) {
                        impl.skipToGroupEnd()
                        return
                    }
                }
                val watchFilter = target as WatchFilter
                TextKt.Text__4IGK_g(
                    watchFilter.label, null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0,
                    false, 0, 0, null, null, composer, 0, 0, 131070
                )
            }

            else -> {
                // Fallback for the remaining composable id: a full-width column whose content is
                // the three-argument lambda held in target.
                if ((changed and 3) == 2) {
                    val impl = composer as ComposerImpl
                    if (impl.skipping) {
                        impl.skipToGroupEnd()
                        return
                    }
                }
                val modifier = SizeKt.fillMaxWidth(companion, 1.0f)
                val content = target as Function3<Any?, Any?, Any?, Any?>
                val impl = composer as ComposerImpl
                // Inlined Column layout
                impl.startReplaceableGroup(-483455358)
                val policy = ColumnKt.columnMeasurePolicy(Arrangement.Top, horizontal, impl)
                impl.startReplaceableGroup(-1323940314)
                val compoundKeyHash = impl.compoundKeyHash
                val localMap = impl.currentCompositionLocalScope()
                val constructor = ComposeUiNode.Constructor
                val materializer = LayoutKt.modifierMaterializerOf(modifier)
                if (impl.applier !is Applier<*>) {
                    TuplesKt.invalidApplier()
                }
                impl.startReusableNode()
                if (impl.inserting) {
                    impl.createNode(constructor)
                } else {
                    impl.useNode()
                }
                Updater.set_impl(impl, policy, ComposeUiNode.SetMeasurePolicy)
                Updater.set_impl(impl, localMap, ComposeUiNode.SetResolvedCompositionLocals)
                val setCompositeKeyHash = ComposeUiNode.SetCompositeKeyHash
                if (impl.inserting || impl.rememberedValue() != compoundKeyHash) {
                    `_BOUNDARY$$ExternalSyntheticOutline0`.m(compoundKeyHash, impl, compoundKeyHash, setCompositeKeyHash)
                }
                `_BOUNDARY$$ExternalSyntheticOutline0`.m(impl, materializer, impl, 0, 2058660585)
                // Content receives the shared ColumnScopeInstance as its scope, plus the composer
                // and a changed value of 6.
                content.invoke(ColumnScopeInstance, impl, 6)
                // The four ends close the layout in reverse order of opening; end(true) is the one
                // that closes the node started by startReusableNode.
                impl.end(false)
                impl.end(true)
                impl.end(false)
                impl.end(false)
            }
        }
    }

    /**
     * Turns a packed IntSize (width in the high 32 bits, height in the low 32 bits) into a packed
     * IntOffset for one alignment; ids other than 2 and 3 reach the horizontal else branch.
     */
    fun invokeOffset(p0: Long, direction: LayoutDirection): Long {
        return when (classId) {
            // Vertical: the height is the low 32 bits; for a 200 by 100 size and
            // Alignment.CenterVertically, a zero-height item in 100 gives 50, so the offset is (0,
            // 50).
            2 -> TuplesKt.IntOffset(0, (target as Alignment.Vertical)
                .align(0, (p0 and 0xffffffffL).toInt()))


            // Both axes: aligns a zero size within the full packed size for the given direction;
            // the else branch instead takes the width from the high 32 bits, so a 200-wide space
            // with End under Ltr gives (200, 0).
            3 -> (target as Alignment).align_KFBX0sM(0L, p0, direction)


            else -> TuplesKt.IntOffset((target as Alignment.Horizontal)
                .align(0, (p0 shr 32).toInt(), direction), 0)
        }
    }
}
