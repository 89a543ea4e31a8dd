package com.bridatro.takip

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/** Starts MainActivity as Android would, with the sonar's endless animation held to the test's clock. */
fun startActivity(): MainActivity {
    ShadowChoreographer.setPaused(true)
    return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }
}

/** Advances the main looper's clock, so frames and the engine's delays run. */
fun idle(millis: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** Lets the main looper run until condition holds, while the network calls finish in real time. */
fun waitUntil(condition: () -> Boolean) {
    repeat(300) {
        idle(20)
        if (condition()) return
        Thread.sleep(10)
    }
    fail("condition not reached")
}

private fun View.composeRoot(): RootForTest? =
    this as? RootForTest ?: (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).composeRoot() } }

private fun SemanticsNode.withDescendants(): List<SemanticsNode> = listOf(this) + children.flatMap { it.withDescendants() }

fun MainActivity.nodes(): List<SemanticsNode> =
    window.decorView.composeRoot()!!.semanticsOwner.rootSemanticsNode.withDescendants()

fun MainActivity.texts(): List<String> =
    nodes().flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

/** Clicks the HUD's control that shows label, or the switch when label is null. */
fun MainActivity.click(label: String?) {
    val node = nodes().first { node ->
        if (label == null) node.config.getOrNull(SemanticsProperties.ToggleableState) != null
        else node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == label } == true
    }
    node.config[SemanticsActions.OnClick].action!!.invoke()
    idle()
}
