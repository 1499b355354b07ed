/*
 * Drives a WebView for the app. Two Compose states follow the loading progress: isLoading is true
 * while a page loads, and everLoaded becomes true after the first finished page. Media files under
 * message uploads are fetched here with HttpURLConnection, which forwards the Range and cookie
 * headers. onPageFinished flushes cookies and sends the push subscription id to the activity when
 * the page is not an auth page. It then injects a script that adjusts layout, modals, fetch
 * credentials and service workers. Main-frame https navigations to APP_HOST or its subdomains stay
 * in the WebView, and any other main-frame link goes to an external activity.
 */
package com.solmeno.cuttingedges

import android.content.Intent
import android.graphics.Bitmap
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState
import com.onesignal.OneSignal
import java.net.HttpURLConnection
import java.net.URL

/**
 * Both states belong to the caller and are written only from the page callbacks below; everLoaded
 * is only ever set to true, never back to false.
 */
internal class AppWebViewClient(
    private val isLoading: MutableState<Boolean>,
    private val activity: MainActivity,
    private val everLoaded: MutableState<Boolean>
) : WebViewClient() {

    // Serves message audio/video uploads natively, forwarding Range and session cookies
    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        // Returning null lets the WebView load the request itself, which is what happens for every
        // URL that is not message media.
        val url = request?.url?.toString() ?: return null
        // Example: ".../uploads/messages/a.M4A?v=2" matches, because the extension check ignores
        // case and allows a query; ".../uploads/messages/a.jpg" does not match.
        val isMediaMsg = url.contains("/uploads/messages/") &&
                url.matches(".*\\.(mp4|m4a|webm|ogg|mp3|wav)(\\?.*)?$".toRegex(RegexOption.IGNORE_CASE))
        if (!isMediaMsg) return null
        return try {
            // WebView calls this method off the UI thread, so the blocking connection below does
            // not freeze the UI.
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 15_000
            conn.readTimeout    = 60_000
            conn.instanceFollowRedirects = true
            conn.setRequestProperty("Accept", "audio/webm,audio/mp4,audio/ogg,audio/*,*/*")
            // Forwarding Range lets the player seek and receive 206 partial responses. The cookie
            // is copied from the WebView's CookieManager because HttpURLConnection does not read
            // that store.
            val rangeHdr = request.requestHeaders["Range"]
            if (!rangeHdr.isNullOrEmpty()) conn.setRequestProperty("Range", rangeHdr)
            val cookie = CookieManager.getInstance().getCookie(url)
            if (!cookie.isNullOrEmpty()) conn.setRequestProperty("Cookie", cookie)
            conn.connect()
            // The type comes from the first extension found in the URL, in the order shown. For
            // example, "note.m4a" and a ".mp4" file are both labelled audio/mp4.
            val mimeType = when {
                url.contains(".mp4", true) || url.contains(".m4a", true) -> "audio/mp4"
                url.contains(".webm", true) -> "audio/webm"
                url.contains(".ogg",  true) -> "audio/ogg"
                url.contains(".mp3",  true) -> "audio/mpeg"
                url.contains(".wav",  true) -> "audio/wav"
                else -> "audio/webm"
            }
            val code = conn.responseCode
            // Any non-2xx status drops this connection and returns null, so the WebView retries
            // the URL through its own network stack.
            if (code !in 200..299) { conn.disconnect(); return null }
            val stream = conn.inputStream
            // Only these three range/length headers are passed on, plus a fixed one-hour cache
            // header.
            val headers = mutableMapOf<String,String>()
            conn.getHeaderField("Content-Range")?.let  { headers["Content-Range"] = it }
            conn.getHeaderField("Content-Length")?.let { headers["Content-Length"] = it }
            conn.getHeaderField("Accept-Ranges")?.let  { headers["Accept-Ranges"] = it }
            headers["Cache-Control"] = "public, max-age=3600"
            // The stream is handed over unread for the WebView to consume. The reason phrase is
            // "Partial Content" only for 206; every other 2xx status, 204 included, gets "OK".
            WebResourceResponse(mimeType, null, code, if (code == 206) "Partial Content" else "OK", headers, stream)
        } catch (_: Exception) { null }
    }
    /**
     * Runs at each main-frame page start, so the loading state turns true again on every
     * navigation.
     */
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        isLoading.value = true
    }

    /**
     * The loading state is updated and cookies are flushed before the null check, so those steps
     * happen even when view is null.
     */
    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        isLoading.value = false
        everLoaded.value = true
        // Flush cookies after every page load
        CookieManager.getInstance().flush()
        // Without a view there is no URL to test and no page to inject into, so the token step and
        // the script are skipped.
        if (view == null) return

        // Re-register the OneSignal token on pages outside the auth flow
        val pageUrl = view.url ?: ""
        // The test is a substring match on the whole URL. A null view URL becomes "", which counts
        // as a non-auth page, so the token is still sent.
        val isAuthPage = pageUrl.contains("login.php") ||
                         pageUrl.contains("register.php") ||
                         pageUrl.contains("forgot_password.php") ||
                         pageUrl.contains("login_verify_2fa.php")
        if (!isAuthPage) {
            try {
                // An empty subscription id is not sent, and any exception from the SDK is
                // swallowed so the script below still runs.
                val token = OneSignal.User.pushSubscription.id
                if (token.isNotEmpty()) activity.registerOnesignalToken(token)
            } catch (_: Exception) {}
        }

        // The script skips itself when window._ceInjected is already set for the document. It
        // blocks 'hidden' and 'clip' on body overflow through property overrides, falling back to
        // a style observer. It sets --vh and --svh to 1% of innerHeight, so 800px gives 8px. It
        // sets inputs to 16px, removes backdrop filters, reveals listed cards whose opacity is
        // below 0.1, and hides #ce-loader. A body observer pins open modals: ce-sheet to the
        // bottom, others centred at up to 88% of the height. fetch defaults to credentials
        // 'include', and OneSignal service workers are unregistered.
        view.evaluateJavascript("""(function(){
  'use strict';
  if (window._ceInjected) return;
  window._ceInjected = true;

  try {
    var bodyStyleProto = Object.getPrototypeOf(document.body.style);
    var nativeOverflowSet = Object.getOwnPropertyDescriptor(bodyStyleProto, 'overflow')
                         || Object.getOwnPropertyDescriptor(CSSStyleDeclaration.prototype, 'overflow');
    if (nativeOverflowSet && nativeOverflowSet.set) {
      Object.defineProperty(document.body.style, 'overflow', {
        get: function() {
          return nativeOverflowSet.get
            ? nativeOverflowSet.get.call(document.body.style)
            : document.body.style.getPropertyValue('overflow');
        },
        set: function(val) {
          if (val === 'hidden' || val === 'clip') return;
          if (nativeOverflowSet.set) nativeOverflowSet.set.call(document.body.style, val);
        },
        configurable: true
      });
    }
  } catch(e) {
    new MutationObserver(function() {
      if (document.body.style.overflow === 'hidden' || document.body.style.overflow === 'clip')
        document.body.style.setProperty('overflow', 'visible', 'important');
    }).observe(document.body, { attributes: true, attributeFilter: ['style'] });
  }

  ['overflowX','overflowY'].forEach(function(prop) {
    try {
      var desc = Object.getOwnPropertyDescriptor(CSSStyleDeclaration.prototype, prop);
      if (desc && desc.set) {
        Object.defineProperty(document.body.style, prop, {
          get: function() { return desc.get ? desc.get.call(document.body.style) : ''; },
          set: function(val) { if (val !== 'hidden' && val !== 'clip') desc.set.call(document.body.style, val); },
          configurable: true
        });
      }
    } catch(e) {}
  });

  document.documentElement.style.setProperty('overflow-x', 'hidden', 'important');
  document.body.style.setProperty('overflow',  'visible', 'important');
  document.body.style.setProperty('overflow-x','visible', 'important');
  document.body.style.setProperty('overflow-y','visible', 'important');

  function setVh() {
    var v = window.innerHeight * 0.01;
    document.documentElement.style.setProperty('--vh',  v + 'px');
    document.documentElement.style.setProperty('--svh', v + 'px');
  }
  setVh();
  window.addEventListener('resize', setVh);

  document.querySelectorAll('input,textarea,select').forEach(function(el) {
    el.style.fontSize = '16px'; el.style.touchAction = 'manipulation';
  });

  document.querySelectorAll('button,a,[onclick],input[type="submit"],input[type="button"],label').forEach(function(el) {
    el.style.touchAction = 'manipulation';
    el.style.webkitTapHighlightColor = 'transparent';
  });

  document.querySelectorAll('[style*="backdrop-filter"]').forEach(function(el) {
    el.style.setProperty('-webkit-backdrop-filter', 'none', 'important');
    el.style.setProperty('backdrop-filter', 'none', 'important');
  });

  var animSels = ['.service-card','.stat-card','.form-container','.ms-staff-card','.ms-svc-card',
    '.ms-slot','.ms-day','.pf-stat','.pf-card','.pf-section','.h-stat','.h-action',
    '.bk-section','.m-card','.dash-stat','.dash-staff-card','.an-kpi','.an-card','.rpt-stat','.rpt-card'];
  var toShow = [];
  animSels.forEach(function(s) {
    document.querySelectorAll(s).forEach(function(el) {
      var cs = window.getComputedStyle(el);
      if (parseFloat(cs.opacity) < 0.1 || cs.visibility === 'hidden') toShow.push(el);
    });
  });
  toShow.forEach(function(el) {
    el.style.opacity = '1'; el.style.visibility = 'visible';
    el.style.transform = 'none'; el.style.transition = 'opacity 0.15s ease';
  });

  var loader = document.getElementById('ce-loader');
  if (loader) { loader.style.display = 'none'; loader.style.pointerEvents = 'none'; }

  function fixModal(el) {
    if (!el || el.nodeType !== 1) return;
    // Bottom sheets (ce-sheet) must pin to the bottom — never center them
    var isCeSheet = el.classList && el.classList.contains('ce-sheet');
    el.style.setProperty('position', 'fixed', 'important');
    el.style.setProperty('inset', '0', 'important');
    el.style.setProperty('display', 'flex', 'important');
    el.style.setProperty('pointer-events', 'auto', 'important');
    el.style.setProperty('opacity', '1', 'important');
    el.style.setProperty('visibility', 'visible', 'important');
    el.style.setProperty('-webkit-backdrop-filter', 'none', 'important');
    el.style.setProperty('backdrop-filter', 'none', 'important');
    document.body.style.setProperty('overflow', 'visible', 'important');
    if (isCeSheet) {
      // Bottom sheet: align to bottom, no padding
      el.style.setProperty('align-items',     'flex-end', 'important');
      el.style.setProperty('justify-content', 'flex-end', 'important');
      el.style.setProperty('padding',         '0',        'important');
      var inner = el.querySelector(':scope > div');
      if (inner) {
        inner.style.setProperty('position',   'relative',  'important');
        inner.style.setProperty('z-index',    '100000',    'important');
        inner.style.setProperty('width',      '100%',      'important');
        inner.style.setProperty('max-width',  '100%',      'important');
        inner.style.setProperty('align-self', 'flex-end',  'important');
        inner.style.setProperty('margin-top', 'auto',      'important');
        inner.style.setProperty('flex-shrink','0',         'important');
        // Restore X button if present
        var xBtn = inner.querySelector('#pkgModalXBtn');
        if (xBtn) {
          var safeTop = (window.screen && window.screen.availTop) ? window.screen.availTop : 0;
          var topOffset = Math.max(safeTop, 44);
          xBtn.style.setProperty('position',       'absolute',            'important');
          xBtn.style.setProperty('top',            topOffset + 'px',      'important');
          xBtn.style.setProperty('right',          '12px',                'important');
          xBtn.style.setProperty('z-index',        '999',                 'important');
          xBtn.style.setProperty('pointer-events', 'auto',                'important');
        }
      }
    } else {
      // Regular centered modal
      el.style.setProperty('align-items',     'center',   'important');
      el.style.setProperty('justify-content', 'center',   'important');
      el.style.setProperty('padding',         '1rem',     'important');
      var inner2 = el.querySelector('.modal-card') || el.querySelector(':scope > div');
      if (inner2) {
        var maxH = Math.round(window.innerHeight * 0.88) + 'px';
        inner2.style.setProperty('position',   'relative',  'important');
        inner2.style.setProperty('z-index',    '100000',    'important');
        inner2.style.setProperty('align-self', 'center',    'important');
        inner2.style.setProperty('margin',     '0 auto',    'important');
        inner2.style.setProperty('width',      '100%',      'important');
        inner2.style.setProperty('max-width',  '420px',     'important');
        inner2.style.setProperty('flex-shrink','0',         'important');
        inner2.style.setProperty('overflow',   'hidden',    'important');
        inner2.style.setProperty('max-height', maxH,        'important');
      }
    }
  }

  function isModal(el) {
    if (!el || el.nodeType !== 1) return false;
    var id = (el.id || '').toLowerCase();
    var cls = (typeof el.className === 'string' ? el.className : '');
    return id.indexOf('modal') !== -1 || cls.indexOf('modal') !== -1 || id.indexOf('overlay') !== -1;
  }

  function isOpen(el) {
    if (el.classList && (el.classList.contains('open') || el.classList.contains('ce-open'))) return true;
    var s = el.style;
    return s && (s.display === 'flex' || s.display === 'block');
  }

  if (!window._ceObserver) {
    window._ceObserver = new MutationObserver(function(muts) {
      for (var i = 0; i < muts.length; i++) {
        var el = muts[i].target;
        if (!isModal(el)) continue;
        if (isOpen(el)) { (function(t){ requestAnimationFrame(function(){ fixModal(t); }); })(el); }
      }
    });
    window._ceObserver.observe(document.body, {
      subtree: true, attributes: true, attributeFilter: ['style','class']
    });
  }

  if (!window._fetchPatched) {
    window._fetchPatched = true;
    var _f = window.fetch;
    window.fetch = function(url, opts) {
      opts = opts || {};
      if (!opts.credentials) opts.credentials = 'include';
      return _f.call(this, url, opts);
    };
  }

  /* Unregister OneSignal web service worker inside APK —
     the native SDK handles push; the web SW causes null-payload errors */
  try {
    if ('serviceWorker' in navigator) {
      navigator.serviceWorker.getRegistrations().then(function(regs) {
        regs.forEach(function(reg) {
          var scriptUrl = (reg.active && reg.active.scriptURL) ||
                          (reg.installing && reg.installing.scriptURL) ||
                          (reg.waiting && reg.waiting.scriptURL) || '';
          if (scriptUrl.indexOf('OneSignalSDKWorker') !== -1 ||
              scriptUrl.indexOf('OneSignalSDK') !== -1 ||
              scriptUrl.indexOf('onesignal') !== -1) {
            reg.unregister();
          }
        });
      }).catch(function(){});
    }
  } catch(e) {}
})();""", null)
    }

    // Pages of the salon site stay in the app; every other link opens in an external app
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // Returning false for subframe or resource requests lets the WebView load them without
        // this host check.
        val uri = request?.url ?: return false
        if (!request.isForMainFrame) return false
        val scheme = uri.scheme?.lowercase()
        val host = uri.host?.lowercase()
        if (scheme == "https" && host != null &&
            (host == APP_HOST || host.endsWith(".$APP_HOST"))) return false
        // If no app can handle the URI, the exception is swallowed, and true is still returned, so
        // the WebView never loads it.
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (_: Exception) {}
        return true
    }

    private companion object {
        /**
         * Compared against the lowercased host, so it must itself be written in lowercase.
         */
        private const val APP_HOST = "salon.example"
    }
}
