package com.example

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.example.stub.StubServer
import java.io.File
import java.net.BindException
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowVpnService

/**
 * The host's part around MainActivity under Robolectric, for the start script and the tests: the stub
 * backend, starting the activity, the browser for the sign-in URL, a yes to the VPN consent dialog,
 * and the screen's texts and screenshots. The looper's clock and the compose clock follow real time.
 */
class AppSession(private val compose: ComposeTestRule) {
    val app: Application = ApplicationProvider.getApplicationContext()
    val server: StubServer = startServer()
    lateinit var activity: ActivityController<MainActivity>

    /** Every address the app opened in the browser. */
    val browsed = ArrayList<String>()

    init {
        // One process per run: lifecycle's factory must not keep an Application from an earlier run.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // The device is online.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        // A new user has not consented to the VPN yet: prepare() answers with the system dialog.
        ShadowVpnService.setPrepareResult(Intent().setClassName(VPN_DIALOGS, "$VPN_DIALOGS.ConfirmDialog"))
    }

    fun start() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        settle()
    }

    /** A second start of the app: the activity is closed and started again; stored data stays. */
    fun restart() {
        activity.pause().stop().destroy()
        start()
    }

    fun stop() {
        try {
            if (::activity.isInitialized) activity.pause().stop().destroy()
            // What closing the app posted runs now. Robolectric empties the main looper after each test, and a
            // post of Compose's UI dispatcher dropped there would stall it for every later test in this JVM.
            shadowOf(Looper.getMainLooper()).idle()
        } finally {
            server.stop()
        }
    }

    /** Lets the app run for [ms] of real time, playing the host meanwhile. */
    fun settle(ms: Long = 600) {
        val end = System.currentTimeMillis() + ms
        do step() while (System.currentTimeMillis() < end)
    }

    /** Runs until [condition] holds (at most 15 s). */
    fun await(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; screen: ${texts()}" }
            step()
        }
    }

    private var lastStep = System.currentTimeMillis()

    private fun step() {
        Thread.sleep(STEP_MS)
        val now = System.currentTimeMillis()
        val elapsed = (now - lastStep).coerceIn(1, 1_000)
        lastStep = now
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(elapsed))
        compose.mainClock.advanceTimeBy(elapsed)
        playHost()
    }

    private fun playHost() {
        val shadow = shadowOf(activity.get())
        shadow.nextStartedActivityForResult?.let { started ->
            if (started.intent.component?.packageName == VPN_DIALOGS) {
                println("host: VPN consent dialog answered yes")
                ShadowVpnService.setPrepareResult(null)
                shadow.receiveResult(started.intent, Activity.RESULT_OK, null)
            }
        }
        val intent = shadowOf(app).nextStartedActivity ?: return
        val url = intent.data?.takeIf { intent.action == Intent.ACTION_VIEW && it.scheme == "https" } ?: return
        // The browser: the stub's sign-in page answers with a redirect to the app's deep link.
        browsed += url.toString()
        val page = URL(url.toString()).openConnection() as HttpURLConnection
        page.instanceFollowRedirects = false
        val answer = runCatching { page.responseCode to page.getHeaderField("Location") }
        println("host: browser opened $url -> ${answer.getOrElse { it.toString() }}")
        val location = answer.getOrNull()?.second
        if (location != null && !location.startsWith("http")) {
            activity.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(location)))
        }
    }

    /** The texts of every window (screen and dialogs) in drawing order; field values in brackets. */
    fun texts(): List<String> {
        val out = ArrayList<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { out += "[${it.text}]" }
            node.children.forEach(::walk)
        }
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
        return out.filter { it.isNotBlank() }
    }

    /** Clicks the first node showing [text] (or with that test tag or description) that can be clicked. */
    fun click(text: String) {
        val node = find(text) { SemanticsActions.OnClick in it.config }
        check(SemanticsProperties.Disabled !in node.config) { "\"$text\" is disabled" }
        compose.onNode(SemanticsMatcher("node ${node.id}") { it.id == node.id }).performSemanticsAction(SemanticsActions.OnClick)
    }

    /** Types [value] into the text field whose label, placeholder or test tag is [field]. */
    fun type(field: String, value: String) {
        val node = find(field) { SemanticsActions.SetText in it.config }
        compose.onNode(SemanticsMatcher("node ${node.id}") { it.id == node.id }).performTextReplacement(value)
    }

    fun back() = activity.get().onBackPressedDispatcher.onBackPressed()

    private fun find(text: String, usable: (SemanticsNode) -> Boolean): SemanticsNode {
        fun SemanticsNode.shows() = config.getOrNull(SemanticsProperties.TestTag) == text ||
            config.getOrNull(SemanticsProperties.Text).orEmpty().any { text in it.text } ||
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().any { text in it }
        val roots = compose.onAllNodes(isRoot()).fetchSemanticsNodes()
        // Dialogs come last: search the topmost window first.
        for (root in roots.reversed()) {
            val all = ArrayList<SemanticsNode>()
            fun walk(node: SemanticsNode) { all += node; node.children.forEach(::walk) }
            walk(root)
            all.firstOrNull { it.shows() && usable(it) }?.let { return it }
        }
        error("nothing to act on shows \"$text\"; screen: ${texts()}")
    }

    /** Saves every window (the screen, then any dialog over its middle, dimmed below) as a PNG. */
    fun screenshot(file: File) {
        val global = Class.forName("android.view.WindowManagerGlobal")
        @Suppress("UNCHECKED_CAST")
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }
            .get(global.getMethod("getInstance").invoke(null)) as List<View>
        val screen = views.first { it.isShown }
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        views.filter { it.isShown }.forEach { view ->
            canvas.save()
            if (view !== screen) {
                canvas.drawARGB(140, 0, 0, 0)
                canvas.translate((screen.width - view.width) / 2f, (screen.height - view.height) / 2f)
            }
            view.draw(canvas)
            canvas.restore()
        }
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private companion object {
        const val STEP_MS = 16L
        const val VPN_DIALOGS = "com.android.vpndialogs"

        /** The port is fixed (BuildConfig.BASE_URL): wait while another run holds it. */
        fun startServer(): StubServer {
            val end = System.currentTimeMillis() + 180_000
            while (true) {
                try {
                    return StubServer(java.net.URI(BuildConfig.BASE_URL).port).start()
                } catch (e: BindException) {
                    if (System.currentTimeMillis() > end) throw e
                    Thread.sleep(500)
                }
            }
        }
    }
}
