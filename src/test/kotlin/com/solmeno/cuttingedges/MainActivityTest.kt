package com.solmeno.cuttingedges

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun launchOpensTheLoginPageBehindTheLoaderUntilItHasFinished() {
        val activity = launch()
        val webView = activity.webViewRef!!
        assertEquals("https://salon.example/customer/login.php", activity.web.lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.userAgentString.endsWith(" SalonApp"))
        assertNotNull(activity.web.getJavascriptInterface("AndroidGoogleSignIn"))
        assertTrue(activity.isLoaderShown())

        activity.web.webViewClient.onPageFinished(webView, "https://salon.example/customer/login.php")
        idle(1000)
        assertFalse(activity.isLoaderShown())
    }
}
