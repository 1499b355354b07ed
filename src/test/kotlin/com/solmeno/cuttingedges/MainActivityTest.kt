/*
 * Tests MainActivity together with AppWebView through launch() and start(). The tests cover the
 * first load behind the loader, the offline overlay and its retry, the network callback, back
 * navigation, the notification channel, notification taps, the push-token and sign-in scripts, and
 * deep links. Network state is driven through setOnline and Robolectric's connectivity shadow. URL
 * loads and scripts are read from RecordingWebView, which keeps the full lists. idleUntil waits
 * for work that the SDKs finish on their own threads.
 */
package com.solmeno.cuttingedges

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.webkit.WebSettings
import com.onesignal.notifications.activities.NotificationOpenedActivity
import com.solmeno.cuttingedges.stubs.ShadowCredentialManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Must match the title text that NoNetworkScreen shows.
 */
private const val OFFLINE = "No Internet Connection"
private const val LOGIN = "https://salon.example/customer/login.php"

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun launchOpensTheLoginPageBehindTheLoaderUntilItHasFinished() {
        val activity = launch()
        val webView = activity.webViewRef!!
        assertEquals(LOGIN, activity.web.lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.userAgentString.endsWith(" SalonApp"))
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.settings.mixedContentMode)
        assertNotNull(activity.web.getJavascriptInterface("AndroidGoogleSignIn"))
        assertTrue(activity.isLoaderShown())

        activity.web.webViewClient.onPageFinished(webView, LOGIN)
        idle(1000)
        assertFalse(activity.isLoaderShown())
    }

    @Test
    fun tryAgainHidesTheOfflineScreenOnlyOnceTheNetworkIsBack() {
        val activity = launch(online = false)
        assertTrue(OFFLINE in activity.texts())
        activity.tap("Try Again")
        assertTrue(OFFLINE in activity.texts())

        setOnline(true)
        activity.tap("Try Again")
        assertFalse(OFFLINE in activity.texts())
        assertEquals(listOf(LOGIN, LOGIN), activity.recorded.loaded)   // no page had finished: the login page again

        activity.web.webViewClient.onPageFinished(activity.webViewRef, LOGIN)
        // Setting the state directly brings the overlay back without changing the network.
        activity.isOnline.value = false
        idle(1000)
        activity.tap("Try Again")
        assertFalse(OFFLINE in activity.texts())
        assertEquals(1, activity.web.reloadInvocations)
    }

    @Test
    fun networkCallbackSetsTheStateAndReloads() {
        val activity = launch()
        val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val callback = shadowOf(cm).networkCallbacks.single()
        val network = cm.activeNetwork!!

        callback.onCapabilitiesChanged(network, ShadowNetworkCapabilities.newInstance())
        idle(1000)
        assertTrue(OFFLINE in activity.texts())
        setOnline(false)
        callback.onLost(network)
        assertFalse(activity.isOnline.value)

        callback.onAvailable(network)
        idle(1000)
        assertFalse(OFFLINE in activity.texts())
        assertEquals(1, activity.web.reloadInvocations)

        // While the WebView shows about:blank, onAvailable loads the login page instead of
        // reloading.
        activity.webViewRef!!.loadUrl("about:blank")
        callback.onAvailable(network)
        assertEquals(LOGIN, activity.web.lastLoadedUrl)
    }

    @Test
    fun backGoesBackInTheWebViewHistoryThenLeavesTheApp() {
        val activity = launch()
        activity.web.pushEntryToHistory("https://salon.example/customer/dashboard-mobile.php")
        activity.web.pushEntryToHistory("https://salon.example/customer/book-mobile.php")
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, activity.web.goBackInvocations)
        assertEquals("https://salon.example/customer/dashboard-mobile.php", activity.webViewRef!!.url)
        assertFalse(activity.isFinishing)

        activity.onBackPressedDispatcher.onBackPressed()   // the first page: nothing to go back to
        assertEquals(1, activity.web.goBackInvocations)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun notificationChannelIsCreatedWithHighImportance() {
        // The channel id is the one that OneSignal uses by default, so its importance applies to
        // OneSignal notifications.
        val nm = launch().getSystemService(NotificationManager::class.java)!!
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("OneSignal_default_channel").importance)
    }

    @Test
    fun notificationTapOpensThePageItsTypeNames() {
        val activity = launch()
        tapNotification("booking_confirmed", 42)
        // The open is handled off the main thread, so the test idles until a second URL is loaded.
        idleUntil { activity.recorded.loaded.size > 1 }
        assertEquals("https://salon.example/customer/mybookings-mobile.php?highlight=42", activity.recorded.loaded.last())

        // An unknown type loads nothing: the final list has no entry for it between the booking
        // page and the page for new_user.
        tapNotification("no_such_type")
        tapNotification("new_user")
        idleUntil { activity.recorded.loaded.size > 2 }
        assertEquals(listOf(LOGIN, "https://salon.example/customer/mybookings-mobile.php?highlight=42",
            "https://salon.example/admin/customers-mobile.php"), activity.recorded.loaded)
    }

    /** A tap as the system delivers it: OneSignal's own activity, with the payload its notification carries. */
    private fun tapNotification(type: String, bookingId: Int? = null) {
        // The type and the optional booking id go into the "a" object inside "custom", where the
        // tapped notification carries its data.
        val data = JSONObject().put("type", type).apply { bookingId?.let { put("booking_id", it) } }
        // nanoTime gives each tap a fresh id.
        val custom = JSONObject().put("i", "n-" + System.nanoTime()).put("a", data)
        val intent = Intent(RuntimeEnvironment.getApplication(), NotificationOpenedActivity::class.java)
            .putExtra("onesignalData", JSONObject().put("custom", custom.toString()).put("alert", "Salon").toString())
            .putExtra("androidNotificationId", type.hashCode())
        // setup runs OneSignal's activity as a tap would, so the app only sees the open through
        // its OneSignal listeners.
        Robolectric.buildActivity(NotificationOpenedActivity::class.java, intent).setup()
    }

    @Test
    fun pushTokenIsPostedByThePage() {
        val activity = launch()
        // The apostrophe in the token must reach the script escaped, so it cannot end the
        // JavaScript string early.
        activity.registerOnesignalToken("ab'c")
        val js = activity.web.lastEvaluatedJavascript
        assertTrue(js.contains("var pid = 'ab\\'c';"))
        assertTrue(js.contains("fd.append('action', 'register');"))
        assertTrue(js.contains("fetch('https://salon.example/customer/api_onesignal_token.php'"))
    }

    @Test
    fun deepLinksOpenTheirPageInTheRunningActivity() {
        val controller = start()
        val activity = controller.get()
        val callback = "https://salon.example/customer/google_callback.php?code=4%2F0a&state=xyz"
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(callback)))
        assertEquals(callback, activity.web.lastLoadedUrl)

        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://salon.example/open?path=customer/book-mobile.php")))
        assertEquals("https://salon.example/customer/book-mobile.php", activity.web.lastLoadedUrl)

        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://salon.example/customer/")))
        assertEquals(3, activity.recorded.loaded.size)
    }

    @Test
    fun googleSignInPostsTheIdTokenOrReenablesTheButton() {
        val activity = launch()
        val bridge = activity.web.getJavascriptInterface("AndroidGoogleSignIn") as MainActivity.GoogleSignInBridge

        ShadowCredentialManager.setGoogleAccount("ann@example.com", "id-token-1")
        bridge.signIn()
        idleUntil { activity.recorded.scripts.isNotEmpty() }
        val post = activity.recorded.scripts.single()
        assertTrue(post.contains("fd.append('id_token', 'id-token-1');"))
        assertTrue(post.contains("fetch('https://salon.example/customer/google_auth_apk.php'"))

        ShadowCredentialManager.setGoogleAccount(null)
        bridge.signIn()
        idleUntil { activity.recorded.scripts.size > 1 }
        val reset = activity.recorded.scripts.last()
        assertTrue(reset.contains("txt.textContent='Continue with Google'"))
        assertTrue(reset.contains("btn.disabled=false"))
    }
}
