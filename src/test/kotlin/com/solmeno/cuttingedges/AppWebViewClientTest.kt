/*
 * Tests the WebViewClient that AppWebView installs, calling it directly on an activity started by
 * launch(). The tests cover routing: HTTPS links on the site stay in the WebView, while links to
 * other hosts, plain HTTP and other schemes go to other apps. They check which scripts run after a
 * page finishes. They also cover native fetching of message audio, which forwards the page's Range
 * header and the stored cookie to a local HTTP server.
 */
package com.solmeno.cuttingedges

import android.content.Intent
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress

/**
 * Fake request for a URL, by default a main-frame GET with a user gesture and no headers.
 */
fun request(url: String, mainFrame: Boolean = true, headers: Map<String, String> = emptyMap()) =
    object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = headers
    }

@RunWith(RobolectricTestRunner::class)
class AppWebViewClientTest {

    /**
     * A link stays in the WebView when the client returns false, and nothing is started. When it
     * returns true, the client has started an ACTION_VIEW activity for the same URL.
     */
    @Test
    fun siteLinksStayInTheWebViewAndOthersOpenElsewhere() {
        val activity = launch()
        val client = activity.web.webViewClient
        // Clears the activity starts that launch() left behind, so nextStartedActivity only sees
        // what the client starts.
        shadowOf(activity).clearNextStartedActivities()   // the permission requests of the launch
        for (url in listOf("https://salon.example/customer/book-mobile.php", "https://www.salon.example/")) {
            assertFalse(url, client.shouldOverrideUrlLoading(activity.webViewRef, request(url)))
        }
        // A sub-frame request to another host is not intercepted, and nothing is launched.
        assertFalse(client.shouldOverrideUrlLoading(activity.webViewRef, request("https://maps.example/", mainFrame = false)))
        assertNull(shadowOf(activity).nextStartedActivity)

        // These cover a different host, the site's host over plain HTTP, a host that only ends
        // with the site's name, and a tel: link. Each one goes to another app.
        for (url in listOf("https://maps.example/salon", "http://salon.example/", "https://notsalon.example/", "tel:+15550100")) {
            assertTrue(url, client.shouldOverrideUrlLoading(activity.webViewRef, request(url)))
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals(url, started.dataString)
        }
    }

    /**
     * Two finished site pages should give exactly two scripts, one per page, each carrying the
     * injected-marker line. No push-token script runs, because no subscription exists, and the
     * loader is gone once the clock has moved 1000 ms.
     */
    @Test
    fun pageFinishedInjectsTheLayoutFixAndNoTokenScriptWithoutASubscription() {
        val activity = launch()
        val client = activity.web.webViewClient
        for (url in listOf("https://salon.example/customer/login.php", "https://salon.example/customer/dashboard-mobile.php")) {
            // Puts the URL into the history so the WebView's current URL matches the page that is
            // reported as finished.
            activity.web.pushEntryToHistory(url)
            client.onPageFinished(activity.webViewRef, url)
        }
        idle(1000)
        assertFalse(activity.isLoaderShown())
        assertEquals(2, activity.recorded.scripts.size)
        assertTrue(activity.recorded.scripts.all { it.contains("window._ceInjected = true;") })
    }

    /**
     * Message audio under the site's messages path is fetched by the client with the page's Range
     * header and the cookie stored for the host. The status, reason, MIME type and range headers
     * are passed back to the WebView. A failed fetch, or audio under another path, returns null,
     * and the WebView then loads it itself.
     */
    @Test
    fun messageMediaIsFetchedNativelyWithRangeAndCookie() {
        val activity = launch()
        val client = activity.web.webViewClient
        val seen = mutableListOf<String>()
        // Port 0 lets the system pick a free local port, read back later through server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            // Records each request's path, Range and Cookie headers, so the last assertion shows
            // what the client sent and which requests it skipped.
            seen += "$path ${exchange.requestHeaders.getFirst("Range")} ${exchange.requestHeaders.getFirst("Cookie")}"
            val body = "0123456789".toByteArray()
            when {
                // A length of -1 sends a 404 with no body.
                path.endsWith("missing.mp3") -> exchange.sendResponseHeaders(404, -1)
                exchange.requestHeaders.getFirst("Range") != null -> {
                    exchange.responseHeaders.add("Content-Range", "bytes 0-9/100")
                    exchange.responseHeaders.add("Accept-Ranges", "bytes")
                    exchange.sendResponseHeaders(206, body.size.toLong())
                    exchange.responseBody.write(body)
                }
                else -> { exchange.sendResponseHeaders(200, body.size.toLong()); exchange.responseBody.write(body) }
            }
            exchange.close()
        }
        server.start()
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            // The cookie is set for the server's origin, so its presence in the records shows that
            // the client copied it from CookieManager.
            CookieManager.getInstance().setCookie(base, "PHPSESSID=s1")

            val partial = client.shouldInterceptRequest(activity.webViewRef,
                request("$base/uploads/messages/x.mp3", headers = mapOf("Range" to "bytes=0-9")))!!
            assertEquals(206, partial.statusCode)
            assertEquals("Partial Content", partial.reasonPhrase)
            assertEquals("audio/mpeg", partial.mimeType)
            assertEquals("bytes 0-9/100", partial.responseHeaders["Content-Range"])
            // Content-Length equals the 10-byte body of the 206 answer.
            assertEquals("10", partial.responseHeaders["Content-Length"])
            assertEquals("bytes", partial.responseHeaders["Accept-Ranges"])
            assertEquals("0123456789", partial.data.readBytes().decodeToString())

            // An uppercase extension followed by a query string still maps to audio/mp4.
            val whole = client.shouldInterceptRequest(activity.webViewRef, request("$base/uploads/messages/y.M4A?v=2"))!!
            assertEquals(200, whole.statusCode)
            assertEquals("OK", whole.reasonPhrase)
            assertEquals("audio/mp4", whole.mimeType)

            assertNull(client.shouldInterceptRequest(activity.webViewRef, request("$base/uploads/messages/missing.mp3")))
            // The avatars path is never requested: seen holds only three entries.
            assertNull(client.shouldInterceptRequest(activity.webViewRef, request("$base/uploads/avatars/z.mp3")))
            assertEquals(listOf("/uploads/messages/x.mp3 bytes=0-9 PHPSESSID=s1", "/uploads/messages/y.M4A null PHPSESSID=s1",
                "/uploads/messages/missing.mp3 null PHPSESSID=s1"), seen)
        } finally {
            server.stop(0)
        }
    }
}
