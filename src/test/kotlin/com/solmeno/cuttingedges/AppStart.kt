package com.solmeno.cuttingedges

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's start here: Robolectric launches MainActivity, with the project's manifest, theme and
 * resources, on a validated network, and this prints what the screen shows.
 * Run it with `mvn -q test -Dtest=AppStart` (the test run leaves it out: its name is no test's).
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val activity = launch()
        println("${activity.title} started: the WebView opened ${activity.web.lastLoadedUrl}")
        println("On screen over it, until the page has finished: ${activity.texts()}")
    }
}
