package com.velnotix.wms

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** Reads and drives the Compose screen of an activity through its semantics tree (as a user sees and taps it). */
class ComposeUi(private val activity: Activity) {

    private fun find(v: View): ViewRootForTest? = v as? ViewRootForTest
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }

    private fun nodes(): List<SemanticsNode> =
        find(activity.window.decorView)?.semanticsOwner?.getAllSemanticsNodes(mergingEnabled = false).orEmpty()

    private fun SemanticsNode.ownTexts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

    private fun SemanticsNode.allTexts(): List<String> = ownTexts() + children.flatMap { it.allTexts() }

    /** Visible texts, top to bottom. */
    fun texts(): List<String> = nodes().sortedBy { it.boundsInRoot.top }.flatMap { it.ownTexts() }

    /** Lets the main looper, frames and background calls run until [done] holds. */
    fun waitUntil(what: String, timeoutMs: Long = 120_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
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
