/*
 * Tests the WebChromeClient that AppWebView installs. Each test starts MainActivity through
 * launch() and calls the client's callbacks directly, the way the WebView would. The tests cover
 * permission requests (only microphone and camera are granted), JavaScript alerts and confirms
 * (shown as AlertDialogs whose buttons settle the JsResult), window.open (served by the same
 * WebView), file inputs (a chooser whose result reaches the page's callback) and console messages
 * (written to the log). idle() advances the main looper so posted work and dialogs take effect
 * before the assertions.
 */
package com.solmeno.cuttingedges

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.webkit.ConsoleMessage
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AppWebChromeClientTest {

    /**
     * Fake permission request that records what the client grants or whether it denies, and lists
     * the resources passed in.
     */
    private class Request(private val wanted: Array<String>) : PermissionRequest() {
        var granted: Array<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse("https://salon.example/")
        override fun getResources() = wanted
        override fun grant(resources: Array<String>) { granted = resources }
        override fun deny() { denied = true }
    }

    /**
     * A request that mixes audio and video capture with protected media gets only the two capture
     * resources. A request for protected media alone is denied outright, not granted with an empty
     * list.
     */
    @Test
    fun webPermissionsGrantOnlyMicrophoneAndCamera() {
        val client = launch().web.webChromeClient
        val media = Request(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE,
            PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID))
        client.onPermissionRequest(media)
        assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE), media.granted)

        val drm = Request(arrayOf(PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID))
        client.onPermissionRequest(drm)
        assertTrue(drm.denied)
        assertNull(drm.granted)
    }

    @Test
    fun alertsAndConfirmsShowAsDialogs() {
        val activity = launch()
        val client = activity.web.webChromeClient
        // Collects every JsResult whose receiver has fired, so the helper can tell a settled
        // result from one the page is still waiting on.
        val confirmed = mutableListOf<JsResult>()
        /** Shows the page's dialog, answers it (0: dismissed) and tells what the page was given. */
        fun answer(message: String, button: Int, show: (JsResult) -> Unit): String {
            // The receiver fires once the result is settled either way, so answer checks
            // wasCancelled before membership. A result that is confirmed but not cancelled reads
            // "ok", and "none" means the dialog left the page waiting.
            val result = JsResult { confirmed += it }
            show(result)
            idle()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertEquals(message, dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
            // Button 0 stands for dismissing the dialog by back press or an outside tap, which
            // goes through cancel().
            if (button == 0) dialog.cancel() else dialog.getButton(button).performClick()
            idle()
            return if (shadowOf(result).wasCancelled()) "cancel" else if (result in confirmed) "ok" else "none"
        }

        assertEquals("ok", answer("Booking saved", DialogInterface.BUTTON_POSITIVE) {
            client.onJsAlert(activity.webViewRef, LOGIN_PAGE, "Booking saved", it) })
        assertEquals("ok", answer("Cancel booking?", DialogInterface.BUTTON_POSITIVE) {
            client.onJsConfirm(activity.webViewRef, LOGIN_PAGE, "Cancel booking?", it) })
        assertEquals("cancel", answer("Delete photo?", DialogInterface.BUTTON_NEGATIVE) {
            client.onJsConfirm(activity.webViewRef, LOGIN_PAGE, "Delete photo?", it) })
        // Dismissing a confirm counts as a cancel, so the page's confirm() returns false, just as
        // it does with the negative button.
        assertEquals("cancel", answer("Log out?", 0) { client.onJsConfirm(activity.webViewRef, LOGIN_PAGE, "Log out?", it) })
    }

    @Test
    fun newWindowsOpenInTheSameWebView() {
        val activity = launch()
        val webView = activity.webViewRef!!
        // The transport is how the client tells the WebView which view should host the new window.
        val transport = webView.WebViewTransport()
        var sent: Any? = null
        // The handler records the message's obj when the message is sent, which shows that the
        // client delivered the transport.
        val message = Message.obtain(Handler(Looper.getMainLooper()) { sent = it.obj; true }, 0, transport)
        // Returning true means the client handled the request. It puts the existing WebView into
        // the transport, so window.open loads in the same view.
        assertTrue(activity.web.webChromeClient.onCreateWindow(webView, false, true, message))
        idle()
        assertSame(webView, transport.webView)
        assertSame(transport, sent)
    }

    /**
     * Fake file-input parameters with one accept type. createIntent builds a GET_CONTENT intent
     * for that type.
     */
    private class Params(private val accept: String) : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf(accept)
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType(accept)
    }

    @Test
    fun fileInputOpensThePickerAndHandsThePickBack() {
        val activity = launch()
        val client = activity.web.webChromeClient
        val picks = mutableListOf<List<Uri>?>()
        // Each delivery from the client is recorded, with null when the page is told that nothing
        // was picked.
        val callback = ValueCallback<Array<Uri>> { picks += it?.toList() }
        // Starts a pick and returns the intent wrapped inside the chooser, after checking the
        // chooser's action and title.
        fun pick(accept: String): Intent {
            client.onShowFileChooser(activity.webViewRef, callback, Params(accept))
            val chooser = shadowOf(activity).peekNextStartedActivityForResult().intent
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            assertEquals("Select File", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
            @Suppress("DEPRECATION")
            return chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        }

        val images = pick("image/*")
        assertEquals(Intent.ACTION_GET_CONTENT, images.action)
        assertTrue(images.hasCategory(Intent.CATEGORY_OPENABLE))
        assertEquals("image/*", images.type)
        val photo = Uri.parse("content://media/external/images/1")
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(photo))

        assertEquals("*/*", pick(" ").type)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)

        pick("application/pdf")
        // After these calls, picks holds the photo, null for the cancelled result and null for the
        // pick that the newer one replaced. The last pick stays pending, so it adds nothing.
        pick("application/pdf")   // a new pick first cancels the pending one
        assertEquals(listOf(listOf(photo), null, null), picks)
    }

    @Test
    fun consoleMessagesGoToTheLog() {
        val client = launch().web.webChromeClient
        client.onConsoleMessage(ConsoleMessage("booking loaded", "app.js", 12, ConsoleMessage.MessageLevel.LOG))
        // The logged message carries the source line as a suffix, "[L12]", under the tag
        // CE_WebView.
        assertTrue(ShadowLog.getLogsForTag("CE_WebView").any { it.msg == "booking loaded [L12]" })
    }

    private companion object {
        const val LOGIN_PAGE = "https://salon.example/customer/login.php"
    }
}
