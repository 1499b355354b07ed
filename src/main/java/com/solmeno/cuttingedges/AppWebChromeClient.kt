/*
 * Connects the WebView's browser-level events to the host activity. It logs console output, grants
 * only the microphone and camera parts of permission requests, and loads new-window requests into
 * the requesting WebView. File choosers go to the activity. JavaScript alert and confirm calls are
 * shown as native dialogs. Each handler returns true, so the WebView's default behaviour for that
 * event is replaced.
 */
package com.solmeno.cuttingedges

import android.net.Uri
import android.os.Message
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog

internal class AppWebChromeClient(private val activity: MainActivity) : WebChromeClient() {

    /**
     * Writes the message text and its line number under one log tag; returning true tells the
     * WebView the message has been handled.
     */
    override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
        consoleMessage?.let {
            Log.d("CE_WebView", "${it.message()} [L${it.lineNumber()}]")
        }
        return true
    }

    // Grant only microphone and camera capture; deny everything else
    override fun onPermissionRequest(request: PermissionRequest?) {
        request ?: return
        // If a page asks for audio capture and protected media together, only audio capture is
        // granted; a request with neither kind is denied outright.
        val mediaResources = request.resources.filter {
            it == PermissionRequest.RESOURCE_AUDIO_CAPTURE ||
            it == PermissionRequest.RESOURCE_VIDEO_CAPTURE
        }.toTypedArray()
        if (mediaResources.isNotEmpty()) request.grant(mediaResources)
        else request.deny()
    }

    override fun onCreateWindow(
        view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?
    ): Boolean {
        // Puts the requesting WebView itself into the transport, so a popup or target=_blank load
        // opens in the same view; the message must be sent after the transport is filled in.
        val transport = resultMsg?.obj as? WebView.WebViewTransport
        transport?.webView = view
        resultMsg?.sendToTarget()
        return true
    }

    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams
    ): Boolean {
        val mimeType = fileChooserParams.createIntent().type?.takeIf { it.isNotBlank() } ?: "*/*"
        activity.pickFile(filePathCallback, mimeType)
        return true
    }

    override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
        // The page's script waits until the JsResult is confirmed or cancelled, so both the OK
        // button and dismissing the dialog resolve it.
        AlertDialog.Builder(activity)
            .setMessage(message)
            .setPositiveButton("OK") { _, _ -> result?.confirm() }
            .setOnCancelListener { result?.cancel() }
            .create()
            .show()
        return true
    }

    /**
     * The Cancel button and dismissing the dialog both cancel the result, so the page's confirm()
     * returns false in either case.
     */
    override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
        AlertDialog.Builder(activity)
            .setTitle("Confirm")
            .setMessage(message)
            .setPositiveButton("OK") { _, _ -> result?.confirm() }
            .setNegativeButton("Cancel") { _, _ -> result?.cancel() }
            .setOnCancelListener { result?.cancel() }
            .create()
            .show()
        return true
    }
}
