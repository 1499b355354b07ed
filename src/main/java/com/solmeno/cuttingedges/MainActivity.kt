/*
 * Hosts a single WebView screen and connects native Android services to it. onCreate installs the
 * splash screen, starts connectivity monitoring that drives isOnline and reloads the page when a
 * network comes back, ensures a high-importance notification channel, sets up OneSignal with a tap
 * listener and a subscription observer, registers the file-picker result handler, asks for
 * permissions, and then hands rendering to AppWebView. Push taps, deep links, token registration
 * and Google sign-in all work through the shared webViewRef and do nothing while it is null.
 * Results reach the site by running JavaScript in the page that posts to the server with the
 * page's cookies.
 */
package com.solmeno.cuttingedges

import android.Manifest
import android.app.Activity
import android.app.NotificationChannel
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.WindowCompat
import androidx.fragment.app.FragmentActivity
import com.onesignal.OneSignal
import kotlinx.coroutines.launch

class MainActivity : FragmentActivity() {

    /**
     * Pending callback from the page's file chooser. At most one is held: it is answered either
     * when pickFile supersedes it or by the picker result, and then cleared, so each request gets
     * exactly one answer.
     */
    private var uploadCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Both listener instances are kept so that onDestroy can remove the same objects it registered
     * with OneSignal.
     */
    private var clickListener: com.onesignal.notifications.INotificationClickListener? = null
    private var subscriptionObserver: com.onesignal.user.subscriptions.IPushSubscriptionObserver? = null
    /**
     * Assigned in onCreate; calling pickFile before that point would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var pickerLauncher: ActivityResultLauncher<Intent>
    var webViewRef: WebView? = null
    /**
     * Compose-observable flag that starts as true and is overwritten in onCreate before any
     * content is set.
     */
    val isOnline: MutableState<Boolean> = mutableStateOf(true)
    private val connectivityManager by lazy { getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager }
    /**
     * ConnectivityManager invokes these callbacks off the main thread, so each one switches to the
     * UI thread before it touches Compose state or the WebView.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            runOnUiThread {
                isOnline.value = true
                // Reload the current page, or open the login page if nothing is loaded yet
                webViewRef?.let { wv ->
                    if (!wv.url.isNullOrEmpty() && wv.url != "about:blank") {
                        wv.reload()
                    } else {
                        wv.loadUrl("https://salon.example/customer/login.php")
                    }
                }
            }
        }
        override fun onLost(network: Network) {
            // Losing one network does not mean the device is offline, because another network may
            // still be up, so the state is re-queried instead of being set to false.
            runOnUiThread { isOnline.value = isNetworkAvailable(this@MainActivity) }
        }
        override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
            runOnUiThread {
                // Both capabilities are required. A network that offers internet but has not been
                // validated, such as one behind a captive portal, counts as offline.
                isOnline.value = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                        && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen library requires this call before super.onCreate.
        installSplashScreen()
        super.onCreate(savedInstanceState)

        // The app draws edge to edge, and with a transparent status bar the page shows beneath it.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = android.graphics.Color.TRANSPARENT

        // Check connectivity and start monitoring
        isOnline.value = isNetworkAvailable(this)
        // The request asks only for INTERNET; validation is checked separately in
        // onCapabilitiesChanged.
        val request = NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build()
        connectivityManager.registerNetworkCallback(request, networkCallback)

        // Create OneSignal notification channel (required for Android 8+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(android.app.NotificationManager::class.java)
            if (nm != null) {
                val channelId = "OneSignal_default_channel"
                // Android does not let an app raise a channel's importance after the channel
                // exists. A channel created at IMPORTANCE_DEFAULT (3), which is below HIGH (4), is
                // therefore deleted and recreated at HIGH.
                val existing  = nm.getNotificationChannel(channelId)
                // Delete and recreate if importance is too low
                if (existing == null || existing.importance < android.app.NotificationManager.IMPORTANCE_HIGH) {
                    if (existing != null) nm.deleteNotificationChannel(channelId)
                    val ch = NotificationChannel(
                        channelId,
                        "Salon Notifications",
                        android.app.NotificationManager.IMPORTANCE_HIGH
                    ).apply {
                        description = "Booking updates, confirmations and reminders"
                        enableLights(true)
                        lightColor = Gold.toArgb()
                        enableVibration(true)
                        lockscreenVisibility = android.app.Notification.VISIBILITY_PUBLIC
                    }
                    nm.createNotificationChannel(ch)
                }
            }
        }

        // Init OneSignal
        try {
            OneSignal.Debug.logLevel = com.onesignal.debug.LogLevel.NONE
            // Initialization must come before the Notifications and User calls below.
            OneSignal.initWithContext(this, "YOUR_ONESIGNAL_APP_ID")

            // Request notification permission on a background thread
            kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO).launch {
                try {
                    OneSignal.Notifications.requestPermission(true)
                } catch (_: Exception) {}
            }

            // Register push click listener for notification taps
            OneSignal.Notifications.addClickListener(object : com.onesignal.notifications.INotificationClickListener {
                override fun onClick(event: com.onesignal.notifications.INotificationClickEvent) {
                    // The notification's additionalData "type" and optional "booking_id" are
                    // mapped to a relative page, and missing data becomes empty strings. For
                    // example, type "reminder_1h" with booking_id "42" gives
                    // "mybookings-mobile.php?highlight=42", while an unknown type gives "" and no
                    // navigation happens.
                    val data  = event.notification.additionalData
                    val type  = data?.optString("type", "") ?: ""
                    val bkId  = data?.optString("booking_id", "") ?: ""
                    val url = when (type) {
                        "booking_confirmed", "booking_pending", "payment_verified",
                        "completed", "cancelled", "did_not_attend",
                        "new_booking", "booking_completed", "confirmed" -> if (bkId.isNotEmpty()) "mybookings-mobile.php?highlight=$bkId" else "mybookings-mobile.php"
                        "reminder_24h", "reminder_1h"        -> if (bkId.isNotEmpty()) "mybookings-mobile.php?highlight=$bkId" else "mybookings-mobile.php"
                        "rebooking_nudge"                    -> "book-mobile.php"
                        "loyalty"                            -> "loyalty-mobile.php"
                        "rate_visit"                         -> if (bkId.isNotEmpty()) "mybookings-mobile.php?highlight=$bkId" else "mybookings-mobile.php"
                        "review"                             -> "admin/reviews-mobile.php"
                        "message"                            -> "messages-mobile.php"
                        "announcement"                       -> "dashboard-mobile.php"
                        "new_user"                           -> "admin/customers-mobile.php"
                        "payment_proof"                      -> "admin/bookings-mobile.php"
                        else                                 -> ""
                    }
                    if (url.isNotEmpty()) {
                        // Clicks can arrive off the main thread, and the WebView must be driven
                        // from the UI thread.
                        runOnUiThread {
                            // Paths that start with admin/ resolve from the site root, and all
                            // others resolve under the customer directory. So "loyalty-mobile.php"
                            // goes to customer/loyalty-mobile.php, and "admin/reviews-mobile.php"
                            // goes to root admin/reviews-mobile.php.
                            val base = if (url.startsWith("admin/"))
                                "https://salon.example/$url"
                            else
                                "https://salon.example/customer/$url"
                            webViewRef?.loadUrl(base)
                        }
                    }
                }
            }.also { clickListener = it })

            // Register subscription observer — registers the token with the server via JS
            OneSignal.User.pushSubscription.addObserver(object : com.onesignal.user.subscriptions.IPushSubscriptionObserver {
                override fun onPushSubscriptionChange(state: com.onesignal.user.subscriptions.PushSubscriptionChangedState) {
                    // An empty id means there is no push subscription yet, so nothing is
                    // registered.
                    val newPid = state.current.id
                    if (newPid.isNotEmpty()) {
                        runOnUiThread { registerOnesignalToken(newPid) }
                    }
                }
            }.also { subscriptionObserver = it })
        } catch (_: Exception) {}

        // File picker launcher
        pickerLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val uri: Uri? = if (result.resultCode == Activity.RESULT_OK)
                result.data?.data else null
            uploadCallback?.onReceiveValue(if (uri != null) arrayOf(uri) else null)
            uploadCallback = null
        }

        // Request microphone permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // Request codes 1001 and 1002 tell the microphone prompt and the notification prompt
            // apart in the permission results.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS), 1001)
        }

        // Request POST_NOTIFICATIONS on Android 13+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1002)
            }
        }

        setContent {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Dark),
                contentAlignment = Alignment.TopStart
            ) {
                AppWebView(activity = this@MainActivity)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // unregisterNetworkCallback throws if the callback is not registered, so the call is
        // guarded.
        try { connectivityManager.unregisterNetworkCallback(networkCallback) } catch (_: Exception) {}
        try {
            clickListener?.let { OneSignal.Notifications.removeClickListener(it) }
            subscriptionObserver?.let { OneSignal.User.pushSubscription.removeObserver(it) }
        } catch (_: Exception) {}
    }

    /**
     * Builds a script that posts the subscription id to the server's token endpoint with
     * credentials included, so the server can link it to the logged-in session. On a success
     * response the id is stored under localStorage keys os_pid_reg and os_pid. Single quotes in
     * the id are backslash-escaped so that it stays inside the JavaScript string literal; for
     * example, ab'c becomes ab\'c.
     */
    fun registerOnesignalToken(pid: String) {
        val js = """
            (function(){
                var pid = '${pid.replace("'", "\\'")}';
                if(!pid) return;
                var fd = new FormData();
                fd.append('action', 'register');
                fd.append('player_id', pid);
                fetch('https://salon.example/customer/api_onesignal_token.php', {
                    method: 'POST', body: fd, credentials: 'include'
                }).then(function(r){ return r.json(); })
                  .then(function(d){
                      if(d.success){
                          try{
                              localStorage.setItem('os_pid_reg', pid);
                              localStorage.setItem('os_pid', pid);
                          }catch(e){}
                      }
                  })
                  .catch(function(){});
            })();
        """.trimIndent()
        // Nothing happens if no WebView is attached, and the script's return value is ignored.
        webViewRef?.evaluateJavascript(js, null)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return this newest link rather than the launch
        // intent.
        setIntent(intent)
        val data = intent.data ?: return

        // Google OAuth callback on the site's own host
        if (data.host == "salon.example" &&
            data.path?.startsWith("/customer/google_callback.php") == true
        ) {
            runOnUiThread {
                webViewRef?.loadUrl(data.toString())
            }
            return
        }

        // Generic: open the page given in the "path" query parameter
        val path = data.getQueryParameter("path") ?: return
        runOnUiThread {
            webViewRef?.loadUrl("https://salon.example/$path")
        }
    }

    fun pickFile(cb: ValueCallback<Array<Uri>>, acceptType: String) {
        // Any earlier chooser request is answered with null first, so the WebView is not left
        // waiting on a callback that will be replaced.
        uploadCallback?.onReceiveValue(null)
        uploadCallback = cb
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = acceptType
        }
        pickerLauncher.launch(Intent.createChooser(intent, "Select File"))
    }

    // ── Native Google Sign-In ────────────────────────────────────────────
    fun triggerGoogleSignIn() {
        val credentialManager = androidx.credentials.CredentialManager.create(this)
        val googleIdOption = com.google.android.libraries.identity.googleid.GetGoogleIdOption.Builder()
            .setFilterByAuthorizedAccounts(false)
            .setServerClientId("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com")
            .setAutoSelectEnabled(false)
            .build()
        val request = androidx.credentials.GetCredentialRequest.Builder()
            .addCredentialOption(googleIdOption)
            .build()

        // getCredential is a suspend call that needs the activity to show its UI, and the WebView
        // calls that follow must run on the main thread, so the coroutine uses the Main
        // dispatcher.
        kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.Main).launch {
            try {
                val result = credentialManager.getCredential(this@MainActivity, request)
                val credential = result.credential
                // If the credential bundle cannot be parsed as a Google ID token, the exception
                // falls to the generic catch below.
                val googleIdTokenCredential = com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
                    .createFrom(credential.data)
                val idToken = googleIdTokenCredential.idToken
                webViewRef?.evaluateJavascript(
                    """
                    (function(){
                        var fd = new FormData();
                        fd.append('id_token', '${idToken.replace("'", "\\'")}');
                        fetch('https://salon.example/customer/google_auth_apk.php', {
                            method: 'POST', body: fd, credentials: 'include'
                        })
                        .then(function(r){ return r.json(); })
                        .then(function(d){
                            if(d.ok && d.redirect){
                                window.location.href='https://salon.example/customer/'+d.redirect;
                            } else {
                                var txt=document.getElementById('googleSignInTxt');
                                var btn=document.getElementById('googleSignInBtn');
                                if(txt) txt.textContent='Failed: '+(d.error||'Try again');
                                if(btn) btn.disabled=false;
                            }
                        })
                        .catch(function(){
                            var txt=document.getElementById('googleSignInTxt');
                            var btn=document.getElementById('googleSignInBtn');
                            if(txt) txt.textContent='Network error. Try again.';
                            if(btn) btn.disabled=false;
                        });
                    })();
                """.trimIndent(), null)
            } catch (e: androidx.credentials.exceptions.GetCredentialException) {
                // GetCredentialException covers cases such as the user dismissing the picker or no
                // usable credential being available. The page's button label is reset so that the
                // user can try again.
                android.util.Log.e("GoogleSignIn", "Error: ${e.type} ${e.message}")
                // Re-enable the button
                runOnUiThread {
                    webViewRef?.evaluateJavascript(
                        """
                        (function(){
                            var txt=document.getElementById('googleSignInTxt');
                            var btn=document.getElementById('googleSignInBtn');
                            if(txt) txt.textContent='Continue with Google';
                            if(btn) btn.disabled=false;
                        })();
                    """.trimIndent(), null
                    )
                }
            } catch (e: Exception) {
                // Any other failure resets the same button state as the credential-error case
                // above.
                android.util.Log.e("GoogleSignIn", "Unexpected: ${e.message}")
                webViewRef?.evaluateJavascript(
                    "(function(){var txt=document.getElementById('googleSignInTxt');var btn=document.getElementById('googleSignInBtn');" +
                    "if(txt) txt.textContent='Continue with Google';if(btn) btn.disabled=false;})();", null)
            }
        }
    }

    /**
     * Object exposed to the page's JavaScript so that the page can start native Google sign-in.
     */
    inner class GoogleSignInBridge {
        @android.webkit.JavascriptInterface
        fun signIn() {
            // JavascriptInterface methods run on a WebView background thread, so the call is
            // posted to the main looper before the sign-in flow starts.
            android.os.Handler(android.os.Looper.getMainLooper()).post {
                triggerGoogleSignIn()
            }
        }
    }
}
