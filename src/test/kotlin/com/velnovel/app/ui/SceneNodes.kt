/*
 * Drives Compose UI without a window for tests. SceneNodes renders content into an off-screen Skia
 * surface and collects semantics owners as the scene reports them. It walks their trees to find
 * nodes whose text or content description equals a label. Clicks and typing go through semantics
 * actions, and holds go through raw pointer events; each of these ends with advance, which runs
 * queued coroutine work and renders frames on a simulated clock. NoPlatform implements
 * PlatformActions so that toasts are recorded for assertions and the other actions have no effect.
 */
package com.velnovel.app.ui

import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.graphics.asComposeCanvas
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerButtons
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.platform.PlatformContext
import androidx.compose.ui.scene.CanvasLayersComposeScene
import androidx.compose.ui.scene.ComposeSceneContext
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsOwner
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import org.jetbrains.skia.Surface

/** Composes [content] off-screen, finds its nodes by text or description and uses them as a user would. */
@OptIn(InternalComposeUiApi::class, ExperimentalComposeUiApi::class)
class SceneNodes(width: Int, height: Int, content: @Composable () -> Unit) {
    /**
     * The listener below adds and removes owners as the scene reports them. Copy-on-write lets
     * all() iterate while that happens.
     */
    private val owners = CopyOnWriteArrayList<SemanticsOwner>()
    // The scene's coroutines run on the rendering (test) thread, as a window's run on its own
    // thread; run elsewhere, a recomposition can race the render and be lost.
    private val tasks = ConcurrentLinkedQueue<Runnable>()
    /**
     * Queues each dispatched block instead of running it. advance drains the queue on the calling
     * thread before every render.
     */
    private val onThisThread = object : CoroutineDispatcher() {
        override fun dispatch(context: CoroutineContext, block: Runnable) { tasks += block }
    }
    /**
     * A raster surface at the scene's size. Rendering into it drives composition and layout, and
     * nothing here reads the pixels back.
     */
    private val canvas = Surface.makeRasterN32Premul(width, height).canvas.asComposeCanvas()
    private val scene = CanvasLayersComposeScene(
        density = Density(1f),
        size = IntSize(width, height),
        coroutineContext = onThisThread,
        composeSceneContext = object : ComposeSceneContext {
            // Delegates to PlatformContext.Empty and overrides only the semantics listener, which
            // is how the owners list learns of each node tree.
            override val platformContext = object : PlatformContext by PlatformContext.Empty {
                override val semanticsOwnerListener = object : PlatformContext.SemanticsOwnerListener {
                    override fun onSemanticsOwnerAppended(semanticsOwner: SemanticsOwner) { owners += semanticsOwner }
                    override fun onSemanticsOwnerRemoved(semanticsOwner: SemanticsOwner) { owners -= semanticsOwner }
                    override fun onSemanticsChange(semanticsOwner: SemanticsOwner) = Unit
                    override fun onLayoutChange(semanticsOwner: SemanticsOwner, semanticsNodeId: Int) = Unit
                }
            }
        },
    ).apply { setContent(content) }
    /**
     * Scene time in nanoseconds. advance moves it forward by 16 ms per frame, whatever the
     * wall-clock time.
     */
    private var time = 0L

    /** Renders frames for [ms] of scene time, letting the app's coroutines run between them. */
    fun advance(ms: Long = 100) {
        // For example, starting from time 0, advance(100) sets end to 100,000,000. Frames then
        // render at 0, 16, 32, 48, 64, 80 and 96 ms, seven in all, and time is left at 112 ms.
        val end = time + ms * 1_000_000
        // Tasks are drained before each frame, so work posted by an action or by the previous
        // frame shows in this render. Because this is a do-while, advance(0) still renders one
        // frame. The 10 ms sleep gives work on other threads real time to progress between frames.
        do { while (true) (tasks.poll() ?: break).run(); scene.render(canvas, time); Thread.sleep(10); time += 16_000_000 } while (time < end)
    }

    fun close() = scene.close()

    /**
     * Walks each owner's tree depth-first, root before children, so find returns the first match
     * in that order.
     */
    fun all(): List<SemanticsNode> {
        fun walk(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::walk)
        return owners.flatMap { walk(it.rootSemanticsNode) }
    }

    /**
     * A node's labels are its text segments followed by its content descriptions, so a label can
     * match either kind.
     */
    private fun labels(n: SemanticsNode): List<String> =
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    /**
     * Only an exact, whole-label match counts; part of a text does not match.
     */
    fun find(label: String): SemanticsNode? = all().firstOrNull { n -> labels(n).any { it == label } }

    fun has(label: String): Boolean = find(label) != null

    fun click(label: String) {
        // When nothing matches, the failure message lists every label on screen.
        val n = checkNotNull(find(label)) { "no node \"$label\" among ${all().flatMap(::labels)}" }
        // Reading the action with the index operator throws if the node has no click action, and
        // checkNotNull fails if the action is null.
        checkNotNull(n.config[SemanticsActions.OnClick].action).invoke()
        advance()
    }

    /** Types into the first text field. */
    fun type(text: String) {
        // first throws if no node accepts SetText, so a screen with no text field fails here.
        val n = all().first { SemanticsActions.SetText in it.config }
        checkNotNull(n.config[SemanticsActions.SetText].action).invoke(AnnotatedString(text))
        advance()
    }

    /** Presses at the node's centre, keeps holding for [ms] of scene time, then releases. */
    fun hold(label: String, ms: Long) {
        // The node's centre, in root coordinates, is used as the pointer position for both press
        // and release.
        val c = checkNotNull(find(label)).boundsInRoot.center
        scene.sendPointerEvent(PointerEventType.Press, c, buttons = PointerButtons(isPrimaryPressed = true), button = PointerButton.Primary)
        // Advancing between press and release lets time-based gesture handling see ms of scene
        // time pass while the button is held.
        advance(ms)
        scene.sendPointerEvent(PointerEventType.Release, c, buttons = PointerButtons(), button = PointerButton.Primary)
        advance()
    }
}

/** A platform that shows nothing and grants nothing; it keeps the toasts it is given. */
open class NoPlatform : PlatformActions {
    /**
     * A synchronized list, so toast can be called from another thread while the test reads the
     * list.
     */
    val toasts: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    override fun toast(text: String) { toasts += text }
    /**
     * The remaining actions do nothing; paste reports no clipboard text and callbacks such as
     * onResult are never invoked.
     */
    override fun requestVpnPermission(intent: Intent) = Unit
    override fun scanQr(onResult: (String?) -> Unit) = Unit
    override fun share(text: String, subject: String?) = Unit
    override fun shareFile(name: String, text: String) = Unit
    override fun copy(text: String, sensitive: Boolean) = Unit
    override fun paste(): String? = null
    override fun openUrl(url: String) = Unit
    override fun openSystem(intent: Intent) = Unit
    override fun pickTextFile(onResult: (String?) -> Unit) = Unit
    override fun saveTextFile(name: String, text: String) = Unit
    override fun requestPermissions(perms: Array<String>, onResult: (granted: Boolean) -> Unit) = Unit
    override fun restartForLanguage() = Unit
}
