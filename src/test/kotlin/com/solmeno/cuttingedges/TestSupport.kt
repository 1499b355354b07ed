package com.solmeno.cuttingedges

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWebView
import java.time.Duration

/** Gives the active network INTERNET and VALIDATED (online), or neither. */
fun setOnline(online: Boolean) {
    val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
    val caps = ShadowNetworkCapabilities.newInstance()
    if (online) {
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
}

/** Starts MainActivity as Android does, and lets the Compose screen settle. */
fun start(online: Boolean = true): ActivityController<MainActivity> {
    setOnline(online)
    return Robolectric.buildActivity(MainActivity::class.java).setup().also { idle() }
}

fun launch(online: Boolean = true): MainActivity = start(online).get()

/** Idles the main looper until [done] holds, for work that the SDKs do on their own threads. */
fun idleUntil(seconds: Int = 20, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!done() && System.currentTimeMillis() < end) { Thread.sleep(50); idle() }
}

fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

val MainActivity.web: ShadowWebView get() = shadowOf(webViewRef!!)

/** Registered for every test in robolectric.properties (OneSignal's listeners outlive a test): every URL loaded and script run, where ShadowWebView keeps the last. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    val loaded = mutableListOf<String>()
    val scripts = mutableListOf<String>()

    @Implementation
    override fun loadUrl(url: String) { loaded += url; super.loadUrl(url) }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        super.evaluateJavascript(script, callback)
    }
}

val MainActivity.recorded: RecordingWebView get() = Shadow.extract(webViewRef!!)

fun MainActivity.tap(text: String) {
    val button = nodes().first { node ->
        SemanticsActions.OnClick in node.config &&
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text }
    }
    button.config[SemanticsActions.OnClick].action!!.invoke()
    idle(1000)
}

/** The Compose screen's semantics nodes (merged, as a user would meet them). */
fun MainActivity.nodes(): List<SemanticsNode> {
    val composeView = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
    val root = (composeView.getChildAt(0) as ViewRootForTest).semanticsOwner.rootSemanticsNode
    return generateSequence(listOf(root)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten().toList()
}

fun MainActivity.texts(): List<String> =
    nodes().flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

/** The loading overlay (SplashScreen) shows the app's name. */
fun MainActivity.isLoaderShown(): Boolean = getString(R.string.app_name) in texts()
