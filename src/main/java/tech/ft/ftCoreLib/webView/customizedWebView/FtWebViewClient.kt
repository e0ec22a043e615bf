/*
 * Logs page navigation and sends main-frame load failures to a bundled error page. The network,
 * legacy, HTTP and SSL error callbacks each build a readable reason string, URL-encode it and load
 * the asset page with it as the reason query parameter. Failures in subframes are only logged.
 * onPageFinished runs pageFinishedCallback, which owners replace to react to a completed load.
 */
package tech.ft.ftCoreLib.webView.customizedWebView

import android.graphics.Bitmap
import android.net.http.SslError
import android.util.Log
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

class FtWebViewClient : WebViewClient() {
    companion object {
        private const val ERROR_URL = "file:///android_asset/webView-error.html"
    }

    /**
     * Starts as a no-op so onPageFinished can always invoke it, even before anyone assigns one.
     * Assigning a new callback replaces the earlier one rather than adding to it.
     */
    var pageFinishedCallback: () -> Unit = {}

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        Log.i("FtWebView", "开始加载：$url")
    }

    override fun onPageFinished(view: WebView, url: String) {
        Log.i("FtWebView", "加载完成：$url")
        // Also fires when the error page loaded by the handlers below finishes, so the callback
        // runs for that page too.
        pageFinishedCallback.invoke()
    }

    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest?
    ): Boolean {
        Log.i("FtWebView", "shouldOverrideUrlLoading: url=${request?.url}")
        // Deferring to the base class keeps the WebView's default navigation; this override only
        // adds logging.
        return super.shouldOverrideUrlLoading(view, request)
    }

    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest?
    ): WebResourceResponse? {
        // Only main-frame requests are logged, so images, scripts and other subresources don't
        // flood the log.
        if (request?.isForMainFrame == true) {
            Log.i("FtWebView", "shouldInterceptRequest: url=${request.url}")
        }
        return super.shouldInterceptRequest(view, request)
    }

    // 错误处理
    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        // 只处理主框架的错误
        if (request?.isForMainFrame == true) {
            Log.e("FtWebView", "加载错误：${error?.description}")
            // ✅ 传递错误信息
            val reason = "${error?.description}"
            // If error is null, the template produces the literal text "null". URLEncoder uses
            // form encoding, so spaces become '+' and other reserved or non-ASCII characters
            // become UTF-8 percent escapes.
            view?.loadUrl("$ERROR_URL?reason=${java.net.URLEncoder.encode(reason, "UTF-8")}")
        } else {
            Log.w("FtWebView", "非主框架加载错误：${error?.description}")
        }
    }

    // 错误处理（已弃用，保留兼容）
    @Deprecated("出于兼容目的保留。")
    @Suppress("DEPRECATION")
    override fun onReceivedError(
        view: WebView?,
        errorCode: Int,
        description: String?,
        failingUrl: String?
    ) {
        Log.e("FtWebView", "加载错误：$description (错误码: $errorCode)")
        // ✅ 传递错误信息
        val reason = "错误码=$errorCode，描述=$description"
        // This older callback carries no frame information, so every error it reports replaces the
        // current page with the error page.
        view?.loadUrl("$ERROR_URL?reason=${java.net.URLEncoder.encode(reason, "UTF-8")}")
    }

    // HTTP 错误处理
    override fun onReceivedHttpError(
        view: WebView?,
        request: WebResourceRequest?,
        errorResponse: WebResourceResponse?
    ) {
        if (request?.isForMainFrame == true) {
            Log.e("FtWebView", "HTTP 错误：${errorResponse?.statusCode} ${errorResponse?.reasonPhrase}")
            // ✅ 传递 HTTP 错误信息
            val reason = "HTTP 错误码=${errorResponse?.statusCode}，描述=${errorResponse?.reasonPhrase}"
            // For a status of 404 with the phrase "Not Found", the reason is "HTTP 错误码=404，描述=Not
            // Found". After encoding, the space becomes '+' and each '=' becomes %3D.
            view?.loadUrl("$ERROR_URL?reason=${java.net.URLEncoder.encode(reason, "UTF-8")}")
        } else {
            Log.w("FtWebView", "非主框架 HTTP 错误：${errorResponse?.statusCode} ${errorResponse?.reasonPhrase}")
        }
    }

    // SSL 错误处理
    override fun onReceivedSslError(
        view: WebView?,
        handler: android.webkit.SslErrorHandler?,
        error: SslError?
    ) {
        // The handler is cancelled after this branch in both cases, so the failing request never
        // proceeds. The certificate's common name is optional and prints as null when the
        // certificate or its subject is missing.
        if (error != null) {
            Log.e("FtWebView", "SSL 错误：${error.primaryError} ${error.certificate?.issuedTo?.cName}")
            // ✅ 传递 SSL 错误信息
            val reason = "SSL错误=${error.primaryError}，证书=${error.certificate?.issuedTo?.cName}"
            view?.loadUrl("$ERROR_URL?reason=${java.net.URLEncoder.encode(reason, "UTF-8")}")
        } else {
            Log.w("FtWebView", "未知 SSL 错误")
        }
        // 取消加载，阻止不安全的 HTTPS 请求
        handler?.cancel()
    }
}
