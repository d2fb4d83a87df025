package com.velnotix.wms

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.util.ReflectionHelpers

/** Launches MainActivity and logs in as the seed user, through pairing to the landing screen of Hauptlager. */
fun launchToLanding(): Pair<ActivityController<MainActivity>, ComposeUi> {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val ui = ComposeUi(controller.get())
    ui.logInToLanding()
    return controller to ui
}

/** Logs in on the login screen as the seed user, through pairing to the landing screen of Hauptlager. */
fun ComposeUi.logInToLanding() {
    type("E-Mail", "lager@velnotix.test")
    type("Passwort", "lager123")
    click("Anmelden")
    waitFor("Lager: Hauptlager")
}

/** Reads and drives the Compose screen of an activity through its semantics tree (as a user sees and taps it). */
class ComposeUi(private val activity: Activity) {

    init {
        rearmComposeDispatcher()
        // Frames come with the clock, one per step of waitUntil: Robolectric otherwise answers each frame request at
        // once, and an open popup, which asks for a frame in every frame, would never let the main looper idle.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
    }

    /**
     * Compose runs every composition's work on one dispatcher per JVM (AndroidUiDispatcher.Main), which posts its
     * callback only while its "scheduled" flag is clear. When a background thread of an earlier test dispatched onto
     * it just before Robolectric reset the main looper, the post is gone while the flag stays set, and nothing on the
     * screen would ever change again: post the callback anew.
     */
    private fun rearmComposeDispatcher() {
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        fun field(name: String) = AndroidUiDispatcher::class.java.getDeclaredField(name).apply { isAccessible = true }
        synchronized(field("lock").get(dispatcher)) {
            val callback = field("dispatchCallback").get(dispatcher)
            if (field("scheduledTrampolineDispatch").getBoolean(dispatcher)) {
                (field("handler").get(dispatcher) as Handler).post(callback as Runnable)
            }
            if (field("scheduledFrameDispatch").getBoolean(dispatcher)) {
                Choreographer.getInstance().postFrameCallback(callback as Choreographer.FrameCallback)
            }
        }
    }

    private fun find(v: View): ViewRootForTest? = v as? ViewRootForTest
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }

    /** The activity's window and the popups (menus, dialogs) that it opened. */
    private fun windows(): List<View> {
        val token = activity.window.decorView.applicationWindowToken
        return ReflectionHelpers.getField<List<View>>(WindowManagerGlobal.getInstance(), "mViews")
            .filter { it === activity.window.decorView || (token != null && it.applicationWindowToken === token) }
    }

    private fun nodes(): List<SemanticsNode> = windows().flatMap {
        find(it)?.semanticsOwner?.getAllSemanticsNodes(mergingEnabled = false).orEmpty()
    }

    private fun SemanticsNode.ownTexts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

    private fun SemanticsNode.allTexts(): List<String> = ownTexts() + children.flatMap { it.allTexts() }

    /** Visible texts, top to bottom. */
    fun texts(): List<String> = nodes().sortedBy { it.boundsInRoot.top }.flatMap { it.ownTexts() }

    /** Lets the main looper, frames and background calls run until [done] holds. */
    @OptIn(ExperimentalComposeUiApi::class, InternalComposeUiApi::class)
    fun waitUntil(what: String, timeoutMs: Long = 120_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            // Robolectric draws no frames, and Compose measures a changed layout when its view is drawn: measure and
            // lay out each window here, as Compose's own test rule does.
            windows().forEach { find(it)?.measureAndLayoutForTest() }
            if (activity.isFinishing || done()) return
            check(System.currentTimeMillis() < end) { "Timed out waiting for $what; screen shows: ${texts()}" }
            Thread.sleep(10)
        }
    }

    fun waitFor(text: String) = waitUntil("'$text'") { texts().any { it.contains(text) } }

    /** Taps the innermost clickable element that shows [text]. */
    fun click(text: String) {
        waitFor(text)
        val node = nodes().filter { it.config.getOrNull(SemanticsActions.OnClick) != null && it.allTexts().contains(text) }
            .minByOrNull { it.allTexts().size } ?: error("Nothing clickable shows '$text': ${texts()}")
        node.config[SemanticsActions.OnClick].action!!.invoke()
        waitUntil("idle") { true }
    }

    /** Types [value] into the text field labelled [label]. */
    fun type(label: String, value: String) {
        val field = { nodes().firstOrNull { it.config.getOrNull(SemanticsActions.SetText) != null && it.allTexts().contains(label) } }
        // A field is editable only once the screen has loaded (a disabled field offers no SetText).
        waitUntil("field '$label'") { field() != null }
        val node = field()!!
        node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        waitUntil("idle") { true }
    }
}
