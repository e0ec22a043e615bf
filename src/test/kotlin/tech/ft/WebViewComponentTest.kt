/*
 * Tests the web-view component by the host's path: construct a UniComponentWrapper, ask it for its
 * view, then set attributes by name. The component is built lazily, so a test can set attributes
 * before or after showView; building it also sets the package versionCode and writes a www folder
 * for the bundle URL. Events the component fires collect in the events list through the instance's
 * listener. The WebView engine's callbacks are called by hand through the shadow, and the main
 * looper is idled wherever the component posts work.
 */
package tech.ft

import android.app.Activity
import android.net.http.SslCertificate
import android.net.http.SslError
import android.view.LayoutInflater
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebViewClient
import android.widget.ProgressBar
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer
import java.io.File
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView
import tech.ft.ftCoreLib.webView.CustomizedWebViewWrapper
import tech.ft.ftCoreLib.webView.UniComponentWrapper
import tech.ft.ftCoreLib.webView.customizedWebView.FtWebView
import tech.ft.ftCoreLib.webView.customizedWebView.FtWebViewJsBridge

/** The web-view component as the host creates it. */
@RunWith(RobolectricTestRunner::class)
class WebViewComponentTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val events = mutableListOf<Pair<String, Map<String, Any?>>>()
    /**
     * Lazy, so setProp can reach the component before showView creates the view.
     */
    private val component: UniComponentWrapper by lazy {
        // The bridge script reports this versionCode as sdk_version, which the page-finished test
        // checks as 37.
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName).versionCode = 37
        val page = File(writeWww(tmp.root), "pages/index/index.html").toURI().toString()
        val instance = UniSDKInstance(activity, page, "1").apply { eventListener = { type, params -> events += type to params } }
        UniComponentWrapper(instance, AbsVContainer(), AbsComponentData())
    }
    /**
     * Only showView sets these, so a test must call it before it touches webView, bar or web.
     */
    private lateinit var webView: FtWebView
    private lateinit var bar: ProgressBar
    /**
     * A getter, so it always shadows the webView that showView set last.
     */
    private val web: ShadowWebView get() = shadowOf(webView)

    private fun showView() {
        val wrapper = component.initComponentHostView(activity)
        activity.setContentView(wrapper)
        // The child order is fixed: the FtWebView first and the progress bar second.
        webView = wrapper.getChildAt(0) as FtWebView
        bar = wrapper.getChildAt(1) as ProgressBar
    }

    @Test
    fun srcLoadsWithNoCacheHeadersSetBeforeOrAfterTheView() {
        // A src set before the view exists must still load once showView creates the view; a later
        // src loads at once.
        setProp(component, "src", "https://example.test/a.html")
        showView()
        assertEquals("https://example.test/a.html", web.lastLoadedUrl)
        assertEquals("no-cache, no-store, must-revalidate", web.lastAdditionalHttpHeaders["Cache-Control"])
        assertEquals("no-cache", web.lastAdditionalHttpHeaders["Pragma"])
        // MIXED_CONTENT_NEVER_ALLOW stops an https page from loading http resources.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.settings.mixedContentMode)
        setProp(component, "src", "https://example.test/b.html")
        assertEquals("https://example.test/b.html", web.lastLoadedUrl)
    }

    @Test
    fun viewsInflateFromALayout() {
        // An empty attribute set, like a layout tag with no attributes.
        val attrs = Robolectric.buildAttributeSet().build()
        val inflater = LayoutInflater.from(activity)
        // Inflation needs a (Context, AttributeSet) constructor on both views, and the wrapper
        // built this way must still create its FtWebView child.
        val wrapper = inflater.createView(activity, "CustomizedWebViewWrapper", "tech.ft.ftCoreLib.webView.", attrs)
        assertTrue((wrapper as CustomizedWebViewWrapper).getChildAt(0) is FtWebView)
        assertTrue(inflater.createView(activity, "FtWebView", "tech.ft.ftCoreLib.webView.customizedWebView.", attrs) is FtWebView)
    }

    @Test
    fun progressBarAnimatesThenHidesAndResetsAfter100() {
        showView()
        web.webChromeClient.onProgressChanged(webView, 40)
        // Progress animates on the main looper, so 400 ms pass before the bar is read.
        idle(400)
        assertEquals(40, bar.progress)
        assertEquals(View.VISIBLE, bar.visibility)
        web.webChromeClient.onProgressChanged(webView, 100)
        idle(1000)
        // At 100 the bar is hidden and reset to 0, ready for the next load.
        assertEquals(View.INVISIBLE, bar.visibility)
        assertEquals(0, bar.progress)
        web.webChromeClient.onProgressChanged(webView, 10)
        // A new load below 100 shows the bar at full alpha at once, with no idling, undoing the
        // last load's fade.
        assertEquals(View.VISIBLE, bar.visibility)
        assertEquals(1f, bar.alpha)
    }

    @Test
    fun backKeyGoesBackOnlyWithHistory() {
        showView()
        // With no history the listener returns false, and the key goes on unhandled.
        assertFalse(pressBack(webView))
        web.pushEntryToHistory("https://example.test/a.html")
        web.pushEntryToHistory("https://example.test/b.html")
        assertTrue(pressBack(webView))
        // One press makes exactly one goBack.
        assertEquals(1, web.goBackInvocations)
    }

    @Test
    fun finishedPageGetsTheBridgeAndSafeAreaScripts() {
        setProp(component, "term-info", """{"terminal": "t1"}""")
        showView()
        web.webViewClient.onPageFinished(webView, "https://example.test/a.html")
        val bridgeJs = web.lastEvaluatedJavascript
        // The bridge script holds the package versionCode 37 and the manifest.json code 142 as
        // bare numbers.
        assertTrue(bridgeJs, bridgeJs.contains("sdk_version: 37,") && bridgeJs.contains("version: 142,"))
        assertTrue(bridgeJs.contains("window.__ft_app_function_call = function(obj)"))
        assertTrue(bridgeJs.contains("new CustomEvent('ftPersonalJsSdkReady'"))
        // The safe-area script is evaluated on a later looper turn than the bridge script.
        idle()
        assertTrue(web.lastEvaluatedJavascript.contains("'--safe-area-inset-top'"))

        val bridge = web.getJavascriptInterface("ftJsBridge") as FtWebViewJsBridge
        // getTradingTerminalInfo returns the term-info attribute's raw text as the string value of
        // data.
        assertEquals("""{"data":"{\"terminal\": \"t1\"}"}""", bridge.ftFunctionCall("""{"name": "getTradingTerminalInfo"}"""))
        // Unknown names and input that is not JSON answer null rather than throwing.
        assertNull(bridge.ftFunctionCall("""{"name": "getSomethingElse"}"""))
        assertNull(bridge.ftFunctionCall("not json"))

        // Without arg no event is fired; events.single() below proves that only the second message
        // got through.
        bridge.uniappMessageHandler("""{"args": {"data": {"name": "openAccount"}}}""")
        bridge.uniappMessageHandler("""{"args": {"data": {"name": "openAccount", "arg": {"step": 2}}}}""")
        // The event is posted to the main looper, so it appears only after this idle.
        idle()
        assertEquals("wv-uniapp-app-service-event", events.single().first)
        // The event detail carries the name as event, together with the arg object.
        assertEquals("""{"detail":{"event":"openAccount","arg":{"step":2}}}""",
            com.alibaba.fastjson.JSON.toJSONString(events.single().second))
    }

    @Test
    fun loadErrorsShowTheErrorPageExceptInSubFrames() {
        setProp(component, "src", "https://example.test/a.html")
        showView()
        val client = web.webViewClient
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        // A sub-frame failure leaves the loaded page in place.
        client.onReceivedError(webView, request("https://ads.example.test/f.html", mainFrame = false), error)
        assertEquals("https://example.test/a.html", web.lastLoadedUrl)
        client.onReceivedError(webView, request("https://example.test/a.html", mainFrame = true), error)
        // A main-frame failure loads the bundled error page, with the error description
        // URL-encoded in reason.
        assertEquals("file:///android_asset/webView-error.html?reason=net%3A%3AERR_NAME_NOT_RESOLVED", web.lastLoadedUrl)

        client.onReceivedHttpError(webView, request("https://example.test/a.html", mainFrame = true),
            WebResourceResponse("text/html", "utf-8", 503, "Service Unavailable", emptyMap(), null))
        // A main-frame HTTP error also leads to the error page, and the reason includes the status
        // code and the reason phrase.
        assertTrue(web.lastLoadedUrl, web.lastLoadedUrl.endsWith("?reason=HTTP+%E9%94%99%E8%AF%AF%E7%A0%81%3D503%EF%BC%8C%E6%8F%8F%E8%BF%B0%3DService+Unavailable"))

        var cancelled = false
        val handler = object : SslErrorHandler() {
            override fun cancel() { cancelled = true }
        }
        @Suppress("DEPRECATION")
        val cert = SslCertificate("bad.example.test", "Nobody", Date(), Date())
        // An SSL error cancels the request instead of proceeding, then shows the error page with a
        // reason that begins with SSL.
        client.onReceivedSslError(webView, handler, SslError(SslError.SSL_UNTRUSTED, cert, "https://bad.example.test/"))
        assertTrue(cancelled)
        assertTrue(web.lastLoadedUrl.startsWith("file:///android_asset/webView-error.html?reason=SSL"))
    }
}
