/*
 * A WebView set up with JavaScript, DOM storage, mixed-content blocking, no-cache request headers
 * and back-key history navigation. It also wires a JS bridge to the injected emitter and app
 * service. A window-insets listener records the status-bar top and navigation-bar bottom in
 * pixels. When the client reports that a page has finished, the registered callbacks run in order,
 * and the first one writes those insets into the page as CSS safe-area variables. The insets are
 * read when a page finishes, so values from the latest inset pass apply to the next finished page,
 * not to one already shown.
 */
package tech.ft.ftCoreLib.webView.customizedWebView

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.KeyEvent
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import tech.ft.ftCoreLib.webView.UniComponentEventEmitter

class FtWebView
constructor(
    context: Context,
    private val eventEmitter: UniComponentEventEmitter,
    private val appService: FtAppService,  // injected app-level dependency
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : WebView(context, attrs, defStyleAttr) {

    companion object {
        private const val TAG = "FtWebView"
    }

    // Used for inflation from XML. It passes an empty emitter object and a fresh FtAppService that
    // no component ever updates.
    @JvmOverloads
    constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
    ) : this(
        context,
        object : UniComponentEventEmitter {},
        FtAppService(),
        attrs,
        defStyleAttr
    )

    var progressCallback: ((progress: Int) -> Unit)? = null
    // The lambda reads webViewInsets only when it runs, so it always sends the most recent insets.
    // Left and right are always sent as 0.
    private var pageFinishedCallbacks: Array<() -> Unit> = arrayOf(
        {
            applySafeAreaToPage(
                left = 0,
                top = webViewInsets.top,
                right = 0,
                bottom = webViewInsets.bottom
            )
        }
    )
    fun addPageFinishedCallback(callback: () -> Unit) {
        // Added callbacks run after the built-in safe-area callback. Each add creates a new,
        // longer array.
        pageFinishedCallbacks += callback
    }
    private fun runPageFinishedCallbacks() {
        pageFinishedCallbacks.forEach { it() }
    }
    private var webViewInsets = WebViewSafeAreaInsets(top = 0, bottom = 0)

    init {
        initView()
        // Only the top and bottom bar sizes are kept. The insets are returned unconsumed, so child
        // handling is unaffected.
        ViewCompat.setOnApplyWindowInsetsListener(this) { _, insets ->
            val statusInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars())
            val navInsets    = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
            val topPx    = statusInsets.top
            val bottomPx = navInsets.bottom

            Log.d(TAG, "WebView onApplyWindowInsets: top=$topPx, bottom=$bottomPx")
            webViewInsets = WebViewSafeAreaInsets(top = topPx, bottom = bottomPx)
            insets
        }
    }

    private fun initView() {
        // 设置 WebView 支持 JavaScript
        isFocusableInTouchMode = true
        // The key listener below only receives events while this view holds focus.
        requestFocus()

        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true // 启用本地存储
        settings.loadsImagesAutomatically = true // 自动加载图片

        settings.builtInZoomControls = true  // 启用内置缩放控制
        settings.displayZoomControls = false // 禁用缩放控制

        // 不允许加载混合内容：HTTPS 页面里的 HTTP 资源不加载
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW

        // 使用默认缓存模式
        settings.cacheMode = WebSettings.LOAD_DEFAULT

        // 设置 WebViewClient，用于处理页面加载
        webViewClient = FtWebViewClient().apply {
            // The client's pageFinishedCallback is set to run every registered page-finished
            // callback.
            pageFinishedCallback = {
                runPageFinishedCallbacks()
            }
        }

        webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                Log.i(TAG, "加载进度：" + newProgress + "%");
                progressCallback?.invoke(newProgress)
            }
        }

        // Only the ACTION_UP of the back key is consumed, and only when history exists. The
        // ACTION_DOWN event returns false and passes on.
        setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK &&
                event.action == KeyEvent.ACTION_UP &&
                canGoBack()
            ) {
                goBack()
                return@setOnKeyListener true
            }
            return@setOnKeyListener false
        }

        // The bridge receives this view together with the same emitter and app service.
        FtWebViewJsBridge(
            view = this,
            eventEmitter = eventEmitter,
            appService = appService
        ).initWebView(this)
    }

    private fun applySafeAreaToPage(left: Int, top: Int, right: Int, bottom: Int) {
        // This converts physical pixels to CSS pixels. For example, a top inset of 66 px at
        // density 2.75 becomes '24.0px'.
        val density = resources.displayMetrics.density
        val lCss = left / density
        val tCss = top    / density
        val rCss = right  / density
        val bCss = bottom / density

        val js = """
        (function() {
          const r = document.documentElement;
          r.style.setProperty('--safe-area-inset-top',    '${tCss}px');
          r.style.setProperty('--safe-area-inset-right',  '${rCss}px');
          r.style.setProperty('--safe-area-inset-bottom', '${bCss}px');
          r.style.setProperty('--safe-area-inset-left',   '${lCss}px');
        })();
        """.trimIndent()

        // 在主线程执行
        post { evaluateJavascript(js, null) }
    }

    override fun loadUrl(url: String, additionalHttpHeaders: Map<String, String>) {
        val defaultHeaders = mapOf(
            "Cache-Control" to "no-cache, no-store, must-revalidate",
            "Pragma" to "no-cache",
        )
        // 将默认参数和额外的headers合并
        val finalHeaders = defaultHeaders + additionalHttpHeaders

        super.loadUrl(url, finalHeaders)
    }

    private data class WebViewSafeAreaInsets(val top: Int, val bottom: Int)
}
