/*
 * Hosts the app's web pages in one full-screen WebView inside a Compose Box, with a splash overlay
 * while a page loads and an offline overlay while the activity reports no network. AppWebView
 * builds and configures the WebView once, in the AndroidView factory. It stores the view both in
 * local state and in activity.webViewRef, and passes the shared isLoading and everLoaded states to
 * AppWebViewClient so the client can change them as pages load. The overlays come after the
 * AndroidView in the Box, so they draw above it. The retry button uses isNetworkAvailable to
 * decide whether to clear the offline state and either reload the current page or load the login
 * page.
 */
package com.solmeno.cuttingedges

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView

/**
 * Gold is internal so other files can use it, while Gold2 is private and serves only as the second
 * stop of the retry button's gradient.
 */
internal val Gold  = Color(0xFFD4AF37)
private val Gold2 = Color(0xFFB8941F)
/**
 * Dark is the background of both overlays and of the WebView itself, so the area behind a page
 * that has not painted yet matches the overlays.
 */
internal val Dark  = Color(0xFF0A0A0A)

/**
 * Returns true only when there is an active network and its capabilities include both INTERNET and
 * VALIDATED. A missing active network or missing capabilities returns false at once, and a network
 * that is connected but not validated also counts as offline.
 */
fun isNetworkAvailable(context: Context): Boolean {
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val network = cm.activeNetwork ?: return false
    val caps = cm.getNetworkCapabilities(network) ?: return false
    return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
           caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
}

/**
 * Owns no network logic of its own: it reads the activity's isOnline state and writes to it. Back
 * presses, retries and the WebView's client all work on the single WebView created by the factory.
 */
@Composable
fun AppWebView(activity: MainActivity) {
    // Stays null until the factory runs, which is why BackHandler and the retry path reach the
    // WebView only through safe calls.
    val webViewRef  = remember { mutableStateOf<WebView?>(null) }
    // Starts true so the splash covers the WebView from the first frame until the client sets it
    // to false.
    val isLoading   = remember { mutableStateOf(true) }
    // This state belongs to the activity, so the activity's own network handling and the retry
    // button below update the same overlay.
    val isOnline    = activity.isOnline
    // Tells retry whether any page has finished. Until one has, a reload would have nothing to
    // repeat, so retry loads the login page instead.
    val everLoaded  = remember { mutableStateOf(false) }

    // Goes back through the WebView history while there is any. When there is none, or the WebView
    // does not exist yet, the back press finishes the activity.
    BackHandler {
        if (webViewRef.value?.canGoBack() == true) webViewRef.value?.goBack() else activity.finish()
    }

    Box(modifier = Modifier.fillMaxSize()) {

        // The two insets paddings keep web content out from under the status bar and the
        // navigation bar. The factory runs when the AndroidView enters composition, which is where
        // the WebView is built.
        AndroidView(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.statusBars)
                .windowInsetsPadding(WindowInsets.navigationBars),
            factory = { ctx ->
                WebView(ctx).also { wv ->
                    webViewRef.value = wv
                    // The activity keeps its own reference to the same instance, so code in
                    // MainActivity can load URLs into it and run scripts in it.
                    activity.webViewRef = wv

                    // The client receives the same state objects that drive the splash and the
                    // retry logic, so its changes show up in this composable.
                    wv.webViewClient  = AppWebViewClient(isLoading, activity, everLoaded)
                    wv.webChromeClient = AppWebChromeClient(activity)

                    wv.settings.apply {
                        javaScriptEnabled                  = true
                        domStorageEnabled                  = true
                        databaseEnabled                    = true
                        // Together with setSupportMultipleWindows(true), a window.open call is
                        // routed to the chrome client's onCreateWindow instead of being ignored.
                        javaScriptCanOpenWindowsAutomatically = true
                        setSupportMultipleWindows(true)
                        allowFileAccess                    = true
                        allowContentAccess                 = true
                        // With the wide viewport on and overview mode off, the page's viewport
                        // width is used as given, without zooming out to fit the whole page on
                        // screen.
                        loadWithOverviewMode               = false
                        useWideViewPort                    = true
                        setSupportZoom(false)
                        builtInZoomControls                = false
                        displayZoomControls                = false
                        // Pages loaded over HTTPS are not allowed to load any HTTP subresources.
                        mixedContentMode                   = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                        cacheMode                          = WebSettings.LOAD_DEFAULT
                        // Lets page audio and video start without a tap first.
                        mediaPlaybackRequiresUserGesture   = false

                        // Force text size to 100%
                        @Suppress("DEPRECATION")
                        textZoom = 100

                        // Append an app marker to the default user agent
                        userAgentString = userAgentString + " SalonApp"
                    }

                    wv.setLayerType(android.view.View.LAYER_TYPE_HARDWARE, null)

                    // Paints the view Dark before any page content draws.
                    wv.setBackgroundColor(Dark.toArgb())
                    wv.isVerticalScrollBarEnabled   = true
                    wv.isHorizontalScrollBarEnabled  = false
                    wv.isFocusable                  = true
                    wv.isFocusableInTouchMode        = true
                    wv.isClickable                  = true

                    // Exposes the bridge to page scripts as window.AndroidGoogleSignIn. Only
                    // methods that the bridge marks for JavaScript are callable from the page.
                    wv.addJavascriptInterface(activity.GoogleSignInBridge(), "AndroidGoogleSignIn")

                    CookieManager.getInstance().setAcceptCookie(true)
                    // Third-party cookies are allowed per WebView, so this call takes wv, unlike
                    // setAcceptCookie, which applies to the whole process.
                    CookieManager.getInstance().setAcceptThirdPartyCookies(wv, true)

                    // This is the first page loaded, and the retry path below uses the same URL
                    // for a WebView where no page has finished yet.
                    wv.loadUrl("https://salon.example/customer/login.php")
                }
            }
        )

        // Shows the splash while isLoading is true and fades it in and out with the default
        // animation.
        AnimatedVisibility(
            visible = isLoading.value,
            enter   = fadeIn(),
            exit    = fadeOut()
        ) {
            SplashScreen()
        }

        // Declared last, so when both overlays are visible the offline screen draws above the
        // splash.
        AnimatedVisibility(
            visible = !isOnline.value,
            enter   = fadeIn(tween(300)),
            exit    = fadeOut(tween(300))
        ) {
            // Example: the device is offline before any page finishes. Retry with the network
            // still down does nothing and the overlay stays. Retry once the network is validated
            // sets isOnline, which hides the overlay, and loads the login page. If a page had
            // finished earlier, the same tap reloads the current page instead.
            NoNetworkScreen(
                onRetry = {
                    if (isNetworkAvailable(activity)) {
                        // Clearing this state is what hides the overlay, and it happens only after
                        // isNetworkAvailable has confirmed a validated network.
                        isOnline.value = true
                        webViewRef.value?.let { wv ->
                            if (everLoaded.value) {
                                wv.reload()
                            } else {
                                wv.loadUrl("https://salon.example/customer/login.php")
                            }
                        }
                    }
                }
            )
        }
    }
}

/**
 * Plain full-screen overlay that shows the app name from resources, centred on Dark.
 */
@Composable
fun SplashScreen() {
    Box(
        modifier          = Modifier.fillMaxSize().background(Dark),
        contentAlignment  = Alignment.Center
    ) {
        Text(
            text       = stringResource(R.string.app_name),
            color      = Gold,
            fontSize   = 26.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Full-screen offline page: a round icon, a title, a hint and a pill-shaped button that calls
 * onRetry. It keeps no state of its own.
 */
@Composable
fun NoNetworkScreen(onRetry: () -> Unit) {
    Box(
        modifier          = Modifier.fillMaxSize().background(Dark),
        contentAlignment  = Alignment.Center
    ) {
        Column(
            modifier            = Modifier.padding(horizontal = 40.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Box(
                modifier = Modifier
                    .size(90.dp)
                    .background(Color(0xFF1A1A1A), CircleShape)
                    .border(1.5.dp, Color(0xFF2A2A2A), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                // Every coordinate is a fraction of the canvas size, so the icon scales with the
                // 46 dp box.
                Canvas(modifier = Modifier.size(46.dp)) {
                    val w = size.width
                    val h = size.height
                    val cx = w / 2f
                    // The stroke is 8.5% of the width, about 3.9 dp at 46 dp. The same width is
                    // used for the arcs and for the red line.
                    val strokeWidth = w * 0.085f
                    val stroke = Stroke(width = strokeWidth, cap = StrokeCap.Round)
                    val red = Color(0xFFEF4444)
                    val gray = Color(0xFF444444)

                    // Concentric Wi-Fi arcs
                    for (ratio in listOf(0.72f, 0.50f, 0.28f)) {
                        // Example with w = h = 46: ratio 0.72 gives r = 16.56 and left = 6.44. For
                        // a square canvas, each arc's box then has its centre at (cx, 0.08h +
                        // w/2), so all three arcs share one centre.
                        val r = ratio * w / 2f
                        val left = cx - r
                        // Angles run clockwise from three o'clock, so a start of 200° with a sweep
                        // of 140° draws the upper span, symmetric around 270°, which is straight
                        // up.
                        drawArc(
                            color        = gray,
                            startAngle   = 200f,
                            sweepAngle   = 140f,
                            useCenter    = false,
                            topLeft      = Offset(left, h * 0.08f + left),
                            size         = Size(r * 2f, r * 2f),
                            style        = stroke
                        )
                    }
                    // The dot sits at 78% of the height, below the arcs' common centre.
                    drawCircle(
                        color  = gray,
                        radius = w * 0.055f,
                        center = Offset(cx, h * 0.78f)
                    )
                    // Diagonal strike-through
                    drawLine(
                        color      = red,
                        start      = Offset(w * 0.15f, h * 0.15f),
                        end        = Offset(w * 0.85f, h * 0.85f),
                        strokeWidth = strokeWidth,
                        cap        = StrokeCap.Round
                    )
                }
            }

            Spacer(modifier = Modifier.height(28.dp))

            Text(
                text       = "No Internet Connection",
                color      = Color.White,
                fontSize   = 20.sp,
                fontWeight = FontWeight.Bold,
                textAlign  = TextAlign.Center
            )

            Spacer(modifier = Modifier.height(10.dp))

            Text(
                text      = "Please check your Wi-Fi or mobile data\nand try again.",
                color     = Color(0x80FFFFFF),
                fontSize  = 14.sp,
                textAlign = TextAlign.Center,
                lineHeight = 22.sp
            )

            Spacer(modifier = Modifier.height(36.dp))

            // clip comes before background and clickable, so both the gradient and the touch
            // ripple stay inside the rounded shape.
            Box(
                modifier = Modifier
                    .width(180.dp)
                    .height(50.dp)
                    .clip(RoundedCornerShape(25.dp))
                    .background(Brush.horizontalGradient(listOf(Gold, Gold2)))
                    .clickable { onRetry() },
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text       = "Try Again",
                    color      = Color.Black,
                    fontSize   = 15.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
