/*
 * Stand-in for the phone (README, "Start the app"). No Android phone can be had here, so
 * Robolectric is the phone: main starts a JUnit/Robolectric session that runs the real app (its
 * Application and launcher activity from the manifest) and relays a user's commands from standard
 * input, one a line, answering on standard output:
 *   screen          the texts and content descriptions on screen; "*" marks what can be tapped
 *   tap <text>      a finger on it (the first on screen whose text or description is, or else holds, it);
 *                   tap <text>#N the N-th that is or holds it, in screen order
 *   type <text>     into the focused text field, or the only one
 *   scroll <text>   scrolls it into view
 *   back            the back key
 *   return <position ms> <duration ms> [end]
 *                   the other app on screen closes with a result: where it stopped, its length, and
 *                   with "end" that it played to the end (MX Player's extras)
 *   wait <ms>       lets that much time pass
 *   shot <file.png> the screen drawn to a PNG
 *   quit
 * Between commands the main looper runs with the clock while background work goes on in real time.
 * It does the system's part for the app and no more: an activity the app starts becomes the screen
 * (another app's is printed and stands in the way until `back`), results go back to the caller,
 * services the app starts are created and run until they stop, a permission asked is granted as a
 * user would, and notifications and toasts are printed as they come ("* " lines). One other app is
 * installed: a video player (it views videos over http, content and file) that opens what it is
 * given. Decoders.kt lends the phone's decoders, MediaExtractors.kt is its media extractor,
 * PlayServicesCast.kt Google Play services' Cast side and Chromecast.kt the Chromecast on its
 * network (-Dphone.chromecast=name@address).
 * The arguments are the beam_mobile preferences the phone holds, key=value (true/false is a
 * boolean); the app's log goes to target/phone-logcat.txt.
 */
package phone

import android.app.Activity
import android.app.Application
import android.app.Instrumentation
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManagerGlobal
import android.widget.EditText
import android.widget.TextView
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.AnnotatedString
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowInstrumentation
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.io.PrintStream
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess

fun main(args: Array<String>) {
    System.setProperty("robolectric.usePreinstrumentedJars", "false")
    System.setProperty("phone.prefs", args.joinToString("\n"))
    val result = JUnitCore().run(Phone::class.java)
    result.failures.forEach { println("* the phone stopped: ${it.trace}") }
    System.out.flush()
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(
    sdk = [35], qualifiers = "w393dp-h851dp-port-xhdpi",
    shadows = [PhoneInstrumentation::class, PhoneMediaExtractor::class, PhoneCastContext::class, PhoneSessionManager::class,
        PhoneSession::class, PhoneCastSession::class, PhoneCastDevice::class, PhoneRemoteMediaClient::class],
)
class Phone {
    @Test fun run() = Session().run()
}

/** The phone as the app's process starts: up a while, with its log, its decoders and the preferences it holds in place. */
@Implements(Instrumentation::class)
class PhoneInstrumentation : ShadowInstrumentation() {
    @Implementation
    protected fun callApplicationOnCreate(app: Application) {
        ShadowLog.stream = PrintStream(File("target/phone-logcat.txt").apply { parentFile.mkdirs() }.outputStream(), true)
        // A phone has been up a while when the app starts, not since a moment ago.
        ShadowSystemClock.advanceBy(Duration.ofHours(1))
        // Its screen draws 60 frames a second as its clock runs; a frame asked for doesn't move the clock.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        Decoders.lend()
        // The Chromecast on the phone's network, as "name@address" (README); none when unset.
        System.getProperty("phone.chromecast")?.split('@', limit = 2)?.let { (name, at) -> CastSide.chromecasts += Chromecast(name, at) }
        val prefs = app.getSharedPreferences("beam_mobile", Context.MODE_PRIVATE).edit()
        for (pref in System.getProperty("phone.prefs", "").lines().filter { '=' in it }) {
            val (key, value) = pref.split('=', limit = 2)
            if (value == "true" || value == "false") prefs.putBoolean(key, value.toBoolean()) else prefs.putString(key, value)
        }
        prefs.commit()
        // The phone's one video player app, which the app may hand a title to.
        val player = ComponentName("phone.videoplayer", "phone.videoplayer.Player")
        val pm = shadowOf(app.packageManager)
        pm.addOrUpdateActivity(pm.addActivityIfNotPresent(player).apply { nonLocalizedLabel = "Video Player" })
        pm.addIntentFilterForActivity(player, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            listOf("http", "content", "file").forEach(::addDataScheme)
            addDataType("video/*")
        })
        app.onCreate()
    }
}

private class Session {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val mainLooper = shadowOf(Looper.getMainLooper())

    /** What is on screen, bottom to top: an activity of the app, or one of another app (no controller). */
    private class Shown(val controller: ActivityController<out Activity>?, val intent: Intent, val requestCode: Int) {
        val activity: Activity? get() = controller?.get()
        var stopped = false
    }
    private val stack = ArrayList<Shown>()

    private class Running(val controller: ServiceController<out Service>) { var startId = 0 }
    private val services = LinkedHashMap<String, Running>()

    private val input = LinkedBlockingQueue<String>()
    private var toastsSeen = 0
    private val notices = HashMap<String, String>()
    private var lastTick = System.nanoTime()

    fun run() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName) ?: error("no launcher activity in the manifest")
        start(launch, -1)
        pass(1_000) // the launch, until the app's first frame is up
        Thread({ generateSequence(::readLine).forEach(input::put); input.put("quit") }, "stdin").apply { isDaemon = true }.start()
        say("The phone is on: ${app.packageName}. Commands: screen, tap <text>[#N], type <text>, scroll <text>, back, return <position ms> <duration ms> [end], wait <ms>, shot <file.png>, quit")
        while (true) {
            val line = input.poll(20, TimeUnit.MILLISECONDS)?.trim()
            if (line == null) tick() else if (line.isNotEmpty()) {
                val (cmd, arg) = line.split(' ', limit = 2).let { it[0] to it.getOrElse(1) { "" }.trim() }
                if (cmd == "quit") { say("bye"); return }
                say(runCatching { command(cmd, arg) }.getOrElse { if (it is Refused) "error: ${it.message}" else throw it })
            }
            if (stack.isEmpty()) { say("* the app has closed"); return }
        }
    }

    private class Refused(message: String) : Exception(message)

    private fun command(cmd: String, arg: String): String = when (cmd) {
        "screen" -> screen()
        "tap" -> tap(need(arg)).also { settle() }
        "type" -> type(arg).also { settle() }
        "scroll" -> scroll(need(arg))
        "back" -> back().also { settle() }
        "return" -> giveBack(arg).also { settle() }
        "wait" -> { pass(arg.toLongOrNull() ?: throw Refused("wait <ms>")); "waited $arg ms" }
        "shot" -> shot(File(need(arg)))
        else -> throw Refused("unknown command $cmd")
    }

    private fun need(arg: String) = arg.ifEmpty { throw Refused("what?") }

    private fun say(text: String) {
        println(text)
        System.out.flush()
    }

    // ---- time and the system's part ----

    /** Runs the main looper for [ms] of the clock, in step with real time. */
    private fun pass(ms: Long) {
        val until = System.nanoTime() + ms * 1_000_000
        while (System.nanoTime() < until) { Thread.sleep(10); tick() }
        tick()
    }

    private fun settle() = pass(400)

    /** Moves the looper's clock on by the real time since the last tick, then does what the system does. */
    @OptIn(ExperimentalComposeUiApi::class)
    private fun tick() {
        val now = System.nanoTime()
        mainLooper.idleFor(Duration.ofNanos(now - lastTick))
        lastTick = now
        // Compose lays out when it draws, and nothing draws here: the layout a frame would do.
        for (w in windows()) roots(w).forEach { if (it.hasPendingMeasureOrLayout) it.measureAndLayoutForTest() }
        system()
    }

    private fun system() {
        val shadow = shadowOf(app)
        while (true) {
            val started = shadow.nextStartedActivityForResult ?: break
            start(started.intent, started.requestCode)
        }
        shadow.nextStartedService?.let { startService(it) }
        shadow.nextStoppedService?.let { intent -> services.remove(intent.component?.className)?.let { stopService(it) } }
        for ((name, running) in services.toList()) {
            val s = shadowOf(running.controller.get())
            if (s.isStoppedBySelf && s.stopSelfId.let { it <= 0 || it >= running.startId }) { services.remove(name); stopService(running) }
        }
        // What finished goes, top first, and a result goes back to the activity that asked for it.
        for (i in stack.indices.reversed()) {
            val shown = stack.getOrNull(i) ?: continue
            val activity = shown.activity ?: continue
            if (!activity.isFinishing) continue
            stack.removeAt(i)
            shown.controller!!.pause().stop().destroy()
            say("* ${activity.javaClass.simpleName} closed")
            if (i == stack.size) returnTo(shown, shadowOf(activity).resultCode, shadowOf(activity).resultIntent)
        }
        val toasts = shadow.shownToasts
        while (toastsSeen < toasts.size) {
            say("* toast: " + ReflectionHelpers.getField<CharSequence>(Shadow.extract(toasts[toastsSeen++]), "text"))
        }
        val nm = app.getSystemService(NotificationManager::class.java)
        val now = shadowOf(nm).activeNotifications.associate { n ->
            val extras = n.notification.extras
            "${n.tag}/${n.id}" to listOfNotNull(extras.getCharSequence("android.title"), extras.getCharSequence("android.text")).joinToString(" — ")
        }
        for ((key, text) in now) if (notices[key] != text) say("* notification: $text")
        for (key in notices.keys - now.keys) say("* notification removed: ${notices[key]}")
        notices.clear()
        notices.putAll(now)
    }

    /** Starts what [intent] names: one of the app's activities becomes the screen, another app's is shown as such. */
    private fun start(intent: Intent, requestCode: Int) {
        val below = stack.lastOrNull()
        if (intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS) {
            // The system's dialog, where the user allows what the app asks.
            val names = intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES).orEmpty()
            shadowOf(app).grantPermissions(*names)
            say("* permission asked: ${names.joinToString()} — the user allows it")
            val granted = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { PackageManager.PERMISSION_GRANTED })
            below?.activity?.let { shadowOf(it).receiveResult(intent, Activity.RESULT_OK, granted) }
            return
        }
        val info = app.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)?.activityInfo
        if (info == null || info.packageName != app.packageName) {
            say("* another app is asked to open: $intent${intent.extras?.let { " " + extras(it) } ?: ""}")
            below?.controller?.pause()?.stop()
            below?.stopped = true
            stack += Shown(null, intent, requestCode)
            return
        }
        @Suppress("UNCHECKED_CAST")
        val controller = Robolectric.buildActivity(Class.forName(info.name) as Class<Activity>, intent)
        below?.controller?.pause()
        controller.setup()
        val translucent = controller.get().theme.obtainStyledAttributes(intArrayOf(android.R.attr.windowIsTranslucent))
            .run { getBoolean(0, false).also { recycle() } }
        if (below?.controller != null && !translucent) { below.controller.stop(); below.stopped = true }
        stack += Shown(controller, intent, requestCode)
        if (below != null) say("* ${controller.get().javaClass.simpleName} opened")
    }

    /** Brings the screen below [gone] back, with [gone]'s result when it was started for one. */
    private fun returnTo(gone: Shown, code: Int, data: Intent?) {
        val below = stack.lastOrNull() ?: return
        below.controller?.let { if (below.stopped) it.restart().resume() else it.resume() }
        below.stopped = false
        if (gone.requestCode >= 0 && below.activity != null) {
            say("* result to ${below.activity!!.javaClass.simpleName}: ${if (code == Activity.RESULT_OK) "OK" else if (code == Activity.RESULT_CANCELED) "CANCELED" else code}" +
                (data?.extras?.let { " " + extras(it) } ?: ""))
            shadowOf(below.activity).receiveResult(gone.intent, code, data)
        }
    }

    private fun extras(b: android.os.Bundle) = b.keySet().joinToString(", ", "{", "}") { "$it=${@Suppress("DEPRECATION") b.get(it)}" }

    private fun startService(intent: Intent) {
        val name = intent.component?.className ?: return
        val running = services.getOrPut(name) {
            @Suppress("UNCHECKED_CAST")
            Running(Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()).also { say("* service started: ${it.controller.get().javaClass.simpleName}") }
        }
        running.controller.withIntent(intent).startCommand(0, ++running.startId)
    }

    private fun stopService(running: Running) {
        running.controller.destroy()
        say("* service stopped: ${running.controller.get().javaClass.simpleName}")
    }

    // ---- the screen ----

    /** The windows of the top activity (its own, then its dialogs and popups), bottom to top. */
    private fun windows(): List<View> {
        val activity = stack.lastOrNull()?.activity ?: return emptyList()
        return WindowManagerGlobal.getInstance().windowViews
            .filter { it.isAttachedToWindow && it.visibility == View.VISIBLE && (it === activity.window.decorView || owner(it.context) === activity) }
    }

    private fun owner(context: Context?): Activity? = when (context) {
        is Activity -> context
        is ContextWrapper -> owner(context.baseContext)
        else -> null
    }

    /** One line on screen: what it says, whether it can be tapped, and where a finger goes for it. */
    private class Item(val label: String, val texts: List<String>, val tappable: Boolean, val root: View, val x: Float, val y: Float,
                       val node: SemanticsNode? = null, val view: View? = null)

    private fun items(): List<Item> = windows().flatMap { window -> mutableListOf<Item>().also { collect(window, window, it) } }

    private fun collect(window: View, view: View, out: MutableList<Item>) {
        if (!view.isShown) return
        if (view is ViewRootForTest) {
            nodes(view.semanticsOwner.rootSemanticsNode, window, out)
        } else if (view !is ViewGroup || view.contentDescription != null) {
            val r = Rect()
            if (view.getGlobalVisibleRect(r)) {
                val text = (view as? TextView)?.text?.toString().orEmpty()
                val texts = listOf(text, view.contentDescription?.toString().orEmpty()).filter { it.isNotBlank() }
                if (texts.isNotEmpty()) {
                    val label = (if (view is EditText) "✎ " else "") + texts.joinToString(" | ")
                    out += Item(label, texts, view.isClickable && view.isEnabled, window, r.exactCenterX(), r.exactCenterY(), view = view)
                }
            }
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) collect(window, view.getChildAt(i), out)
    }

    private fun nodes(node: SemanticsNode, window: View, out: MutableList<Item>) {
        val c = node.config
        if (c.contains(SemanticsProperties.InvisibleToUser)) return
        val b = node.boundsInWindow
        if (b.width > 0 && b.height > 0) {
            val texts = (c.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
                c.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                listOfNotNull(c.getOrNull(SemanticsProperties.EditableText)?.text)).filter { it.isNotBlank() }
            val field = c.contains(SemanticsActions.SetText)
            val toggle = c.getOrNull(SemanticsProperties.ToggleableState)
            if (texts.isNotEmpty() || field || toggle != null) {
                val marks = listOfNotNull(
                    "selected".takeIf { c.getOrNull(SemanticsProperties.Selected) == true },
                    toggle?.let { if (it == ToggleableState.On) "on" else "off" },
                    "focused".takeIf { field && c.getOrNull(SemanticsProperties.Focused) == true },
                    "disabled".takeIf { c.contains(SemanticsProperties.Disabled) },
                )
                val label = (if (field) "✎ " else "") + texts.ifEmpty { listOfNotNull("switch".takeIf { toggle != null }) }.joinToString(" | ") + marks.joinToString("") { " ($it)" }
                out += Item(label, texts, c.contains(SemanticsActions.OnClick) && !c.contains(SemanticsProperties.Disabled),
                    window, b.center.x, b.center.y, node = node)
            }
        }
        // Under merging, a node's children are only those that merge their own (a switch in a row).
        for (child in node.children) nodes(child, window, out)
    }

    private fun screen(): String {
        val top = stack.last()
        val activity = top.activity ?: return "another app is on screen: ${top.intent} (back returns to the app)"
        val lines = items().map { (if (it.tappable) "* " else "  ") + it.label }
        return "[${activity.javaClass.simpleName}]\n" + lines.joinToString("\n").ifEmpty { "  (nothing to read)" }
    }

    /**
     * The item that [text] names, in the top window that has one: the first whose text is it, else the first that holds it
     * (case aside); "<text>#N" the N-th that is or holds it, in screen order.
     */
    private fun find(text: String): Item {
        val nth = Regex("(.+)#(\\d+)").matchEntire(text)?.destructured?.let { (t, n) -> t to n.toInt() }
        return windows().reversed().firstNotNullOfOrNull { window ->
            val items = mutableListOf<Item>().also { collect(window, window, it) }
            if (nth != null) items.filter { it.label.contains(nth.first, ignoreCase = true) }.getOrNull(nth.second - 1)
            else items.firstOrNull { text in it.texts } ?: items.firstOrNull { it.label.contains(text, ignoreCase = true) }
        } ?: throw Refused("\"$text\" is not on screen")
    }

    private fun tap(text: String): String {
        val item = find(text)
        touch(item.root, item.x, item.y)
        return "tapped ${item.label}"
    }

    /** A finger down and up at ([x], [y]) of [root]'s window. */
    private fun touch(root: View, x: Float, y: Float) {
        val down = SystemClock.uptimeMillis()
        for ((action, at) in listOf(MotionEvent.ACTION_DOWN to down, MotionEvent.ACTION_UP to down + 50)) {
            val props = MotionEvent.PointerProperties().apply { id = 0; toolType = MotionEvent.TOOL_TYPE_FINGER }
            val coords = MotionEvent.PointerCoords().apply { this.x = x; this.y = y; pressure = 1f; size = 1f }
            val event = MotionEvent.obtain(down, at, action, 1, arrayOf(props), arrayOf(coords), 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0)
            root.dispatchTouchEvent(event)
            event.recycle()
            if (action == MotionEvent.ACTION_DOWN) pass(50)
        }
    }

    private fun type(text: String): String {
        val fields = items().filter { it.node?.config?.contains(SemanticsActions.SetText) == true || it.view is EditText }
        var field = fields.firstOrNull { it.node?.config?.getOrNull(SemanticsProperties.Focused) == true || it.view?.isFocused == true }
            ?: fields.singleOrNull()?.also { touch(it.root, it.x, it.y); pass(200) }
            ?: throw Refused(if (fields.isEmpty()) "no text field on screen" else "more than one text field: tap one first")
        field.view?.let { (it as EditText).append(text); return "typed into ${field.label}" }
        // The node again, as it is after the tap.
        field = items().firstOrNull { it.node?.id == field.node!!.id } ?: field
        val c = field.node!!.config
        val insert = c.getOrNull(SemanticsActions.InsertTextAtCursor)?.action
        if (insert != null) insert(AnnotatedString(text))
        else c[SemanticsActions.SetText].action!!(AnnotatedString((c.getOrNull(SemanticsProperties.EditableText)?.text ?: "") + text))
        return "typed into ${field.label}"
    }

    /** Scrolls [text] into view; one not laid out yet is looked for page by page in each scrollable, largest first. */
    private fun scroll(text: String): String {
        if (inView(text)) return "\"$text\" is in view"
        val lists = semantics().filter { it.config.contains(SemanticsActions.ScrollBy) }.sortedByDescending { it.size.width * it.size.height }.map { it.id }
        if (lists.isEmpty()) throw Refused("\"$text\" is not on screen and nothing scrolls")
        for (id in lists) for (forward in listOf(true, false)) for (page in 1..30) {
            val list = semantics().firstOrNull { it.id == id } ?: break
            val vertical = list.config.contains(SemanticsProperties.VerticalScrollAxisRange)
            val range = list.config.getOrNull(if (vertical) SemanticsProperties.VerticalScrollAxisRange else SemanticsProperties.HorizontalScrollAxisRange) ?: break
            if (if (forward) range.value() >= range.maxValue() else range.value() <= 0f) break
            val by = (if (vertical) list.size.height else list.size.width) * 0.8f * (if (forward) 1 else -1)
            list.config[SemanticsActions.ScrollBy].action!!(if (vertical) 0f else by, if (vertical) by else 0f)
            settle()
            if (inView(text)) return "\"$text\" is in view"
        }
        throw Refused("\"$text\" is not found by scrolling")
    }

    /** Whether [text] shows, after scrolling each scrollable around one of the nodes that hold it. */
    private fun inView(text: String): Boolean {
        val all = semantics()
        val ids = (all.filter { n -> texts(n).any { it == text } } + all.filter { n -> texts(n).any { it.contains(text, true) } }).map { it.id }.distinct()
        for (id in ids) attempts@ for (attempt in 1..10) {
            val node = semantics().firstOrNull { it.id == id } ?: break
            val at = node.positionInWindow
            var p = node.parent
            while (p != null) {
                val view = p.boundsInWindow
                val by = p.config.getOrNull(SemanticsActions.ScrollBy)?.action
                if (by != null) {
                    fun delta(start: Float, end: Float, from: Float, to: Float) = if (start < from) start - from else if (end > to) minOf(end - to, start - from) else 0f
                    val dx = delta(at.x, at.x + node.size.width, view.left, view.right)
                    val dy = delta(at.y, at.y + node.size.height, view.top, view.bottom)
                    if (dx != 0f || dy != 0f) { by(dx, dy); settle(); continue@attempts }
                }
                p = p.parent
            }
            if (node.boundsInWindow.width > 0f && node.boundsInWindow.height > 0f) return true
            break
        }
        return false
    }

    /** The semantics nodes of the windows on screen, merged as a reader of the screen sees them. */
    private fun semantics() = windows().flatMap { w -> mutableListOf<SemanticsNode>().also { out -> roots(w).forEach { all(it.semanticsOwner.rootSemanticsNode, out) } } }

    private fun roots(view: View): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { roots(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun all(node: SemanticsNode, out: MutableList<SemanticsNode>) {
        out += node
        node.children.forEach { all(it, out) }
    }

    private fun texts(n: SemanticsNode) = n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    private fun back(): String {
        val top = stack.last()
        if (top.activity == null) {
            stack.removeAt(stack.size - 1)
            returnTo(top, Activity.RESULT_CANCELED, null)
            return "back from the other app"
        }
        val window = windows().last()
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
            val now = SystemClock.uptimeMillis()
            window.dispatchKeyEvent(KeyEvent(now, now, action, KeyEvent.KEYCODE_BACK, 0, 0, -1, 0, 0, InputDevice.SOURCE_KEYBOARD))
        }
        return "back"
    }

    /** The other app on screen closes with RESULT_OK and MX Player's extras: "position", "duration", "end_by". */
    private fun giveBack(arg: String): String {
        val top = stack.last()
        if (top.activity != null) throw Refused("no other app is on screen")
        val words = arg.split(' ').filter { it.isNotEmpty() }
        val position = words.getOrNull(0)?.toIntOrNull()
        val duration = words.getOrNull(1)?.toIntOrNull()
        if (position == null || duration == null || words.size > 3 || words.getOrElse(2) { "end" } != "end") {
            throw Refused("return <position ms> <duration ms> [end]")
        }
        val data = Intent().putExtra("position", position).putExtra("duration", duration)
        if (words.size == 3) data.putExtra("end_by", "playback_completion")
        stack.removeAt(stack.size - 1)
        returnTo(top, Activity.RESULT_OK, data)
        return "back from the other app with a result"
    }

    private fun shot(file: File): String {
        val windows = windows()
        val main = windows.firstOrNull() ?: throw Refused("another app is on screen")
        val bitmap = Bitmap.createBitmap(main.width, main.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val screen = Rect(0, 0, main.width, main.height)
        // Each window where the window manager puts it, a dialog's dim behind it.
        for (w in windows) {
            val lp = w.layoutParams as WindowManager.LayoutParams
            if (lp.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) canvas.drawColor(Color.argb((lp.dimAmount * 255).toInt(), 0, 0, 0))
            val at = Rect().also { Gravity.apply(lp.gravity, w.width, w.height, screen, lp.x, lp.y, it) }
            canvas.save()
            canvas.translate(at.left.toFloat(), at.top.toFloat())
            w.draw(canvas)
            canvas.restore()
        }
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return "wrote ${file.path} (${bitmap.width}×${bitmap.height})"
    }
}
