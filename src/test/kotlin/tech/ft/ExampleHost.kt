/*
 * Drives the plug-in end to end as a uni-app host would, printing each answer where the tests
 * would assert it. It builds an activity and an unpacked www folder, and wires an instance whose
 * event listener prints component events. It then sets the device state (proxy properties, a VPN
 * transport, telephony values and the phone-state permission) before any module reads it. The
 * three modules are called through printing callbacks. The web-view component is then created,
 * shown and given attributes, and the WebView engine's callbacks are called by hand.
 */
package tech.ft

import android.Manifest
import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.telephony.TelephonyManager
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebViewClient
import android.widget.ProgressBar
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import tech.ft.dirManifestGen.getManifestFile
import tech.ft.ftCoreLib.proxyStatus.FtProxyStatus
import tech.ft.ftCoreLib.tradingTermInfo.FtTradingTerminalInformation
import tech.ft.ftCoreLib.webView.CustomizedWebViewWrapper
import tech.ft.ftCoreLib.webView.UniComponentWrapper
import tech.ft.ftCoreLib.webView.customizedWebView.FtWebView
import tech.ft.ftCoreLib.webView.customizedWebView.FtWebViewJsBridge
import tech.ft.ftCoreLib.wgtResourceInteraction.FtWgtResourceInteraction

/**
 * The start: plays the uni-app host app under Robolectric. It creates the modules and the web-view
 * component as the host does, calls them as JS would, and prints what comes back.
 * Run it with the README's start command; the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {

    @Test
    fun run() {
        // setup() takes the activity through create, start and resume, so setContentView and the
        // system services below work on it.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

        val www = writeWww(Files.createTempDirectory("host").toFile())
        // The bundle URL points inside www so the wgt module can find this www folder from it; "7"
        // is only the instance id.
        val instance = UniSDKInstance(activity, File(www, "pages/index/index.html").toURI().toString(), "7")
        // fireEvent on a component calls this listener, so every event the web-view component
        // fires is printed here.
        instance.eventListener = { type, params -> println("host got component event $type: $params") }

        // The device's state.
        System.setProperty("http.proxyHost", "127.0.0.1")
        // With a host and a numeric port set, getProxyStatus answers "true", as ModulesTest
        // checks; these properties stay set for the rest of the run.
        System.setProperty("http.proxyPort", "8888")
        val connMgr = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Gives the active network a VPN transport, which turns getVPNStatus's answer to "true".
        shadowOf(connMgr).setNetworkCapabilities(
            connMgr.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_VPN) })
        val telephony = activity.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        shadowOf(telephony).setImei("490154203237518")
        shadowOf(telephony).setSimSerialNumber("89860318640220133897")
        shadowOf(telephony).setSubscriberId("460030912121001")
        // Without this grant the telephony getters throw SecurityException, and readOrNull turns
        // each refused item into null.
        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_PHONE_STATE)

        // Each callback labels the answer with the call that produced it, so the interleaved
        // output stays readable.
        fun printed(call: String) = UniJSCallback { println("$call -> $it") }

        // The modules, created and called as the host does.
        FtProxyStatus().apply { mUniSDKInstance = instance }.run {
            getProxyStatus(null, printed("getProxyStatus"))
            getVPNStatus(null, printed("getVPNStatus"))
        }
        FtTradingTerminalInformation().apply { mUniSDKInstance = instance }
            .getTradingTerminalInformation(null, printed("getTradingTerminalInformation"))
        val wgt = FtWgtResourceInteraction().apply { mUniSDKInstance = instance }
        wgt.getWgtBaseURL(null, printed("getWgtBaseURL"))
        val hashed = CountDownLatch(1)
        wgt.getWgtDirectoryHash(null) { println("getWgtDirectoryHash -> $it"); hashed.countDown() }
        // The result of await is ignored: if no answer comes within 30 seconds, the example
        // carries on without one.
        hashed.await(30, TimeUnit.SECONDS)
        // getWgtDirectoryHash's manifest_hash is the hash of this text, so the two can be compared
        // by eye.
        println("getManifestFile(www) ->\n" + getManifestFile(www))

        // The component: created by the host, then its view on the page, then the page's attributes.
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName).versionCode = 37
        val component = UniComponentWrapper(instance, AbsVContainer(), AbsComponentData())
        // The wrapper holds the FtWebView as child 0 and the progress bar as child 1, which the
        // casts below rely on.
        val wrapper: CustomizedWebViewWrapper = component.initComponentHostView(activity)
        activity.setContentView(wrapper)
        // "term-info" is later handed to the page by the bridge's getTradingTerminalInfo call;
        // setting "src" starts a load.
        setProp(component, "term-info", """{"terminal": "example"}""")
        setProp(component, "src", "https://example.test/index.html")
        val webView = wrapper.getChildAt(0) as FtWebView
        val bar = wrapper.getChildAt(1) as ProgressBar
        val web = shadowOf(webView)
        // Shows the no-cache headers that the component adds to each src load.
        println("loaded ${web.lastLoadedUrl} with headers ${web.lastAdditionalHttpHeaders}")

        // Robolectric's WebView runs no pages, so the example does the WebView's part.
        web.webChromeClient.onProgressChanged(webView, 50)
        // The bar animates on the main looper, so its clock must advance before the bar shows 50.
        idle(400)
        println("progress 50 -> bar ${bar.progress}, visible ${bar.visibility == View.VISIBLE}, alpha ${bar.alpha}")
        web.webChromeClient.onProgressChanged(webView, 100)
        // After 100 and a second of looper time the bar is hidden and back at 0, the state the
        // component test asserts.
        idle(1000)
        println("progress 100 -> bar ${bar.progress}, visible ${bar.visibility == View.VISIBLE}, alpha ${bar.alpha}")

        // Page-finished injects the bridge script; the history entry gives the back key below a
        // page to leave.
        web.webViewClient.onPageFinished(webView, web.lastLoadedUrl)
        web.pushEntryToHistory(web.lastLoadedUrl)
        println("injected bridge JS:\n${web.lastEvaluatedJavascript}")
        // The safe-area script is evaluated only after the main looper runs, hence the idle before
        // reading it.
        idle()
        println("injected safe-area JS:\n${web.lastEvaluatedJavascript}")
        val bridge = web.getJavascriptInterface("ftJsBridge") as FtWebViewJsBridge
        println("__ft_app_function_call(getTradingTerminalInfo) -> " +
            bridge.ftFunctionCall("""{"name": "getTradingTerminalInfo", "arg": {}}"""))
        // A name the bridge does not know answers null.
        println("__ft_app_function_call(unknown) -> " + bridge.ftFunctionCall("""{"name": "unknown"}"""))
        // An openAccount message with an arg is passed to the host as an event; the event is
        // posted, so the idle after it is needed before it prints.
        bridge.uniappMessageHandler("""{"args": {"data": {"name": "openAccount", "arg": {"step": 2}}}}""")
        idle()

        // A second page in history lets the first back press go back.
        webView.loadUrl("https://example.test/second.html")
        web.pushEntryToHistory(web.lastLoadedUrl)
        // The key listener handles back only while the WebView can go back, so the two answers
        // show how the history changed.
        println("back key on ${web.lastLoadedUrl}: handled ${pressBack(webView)}, now on ${web.lastLoadedUrl}; " +
            "again: handled ${pressBack(webView)}")

        // A main-frame error swaps the page for the bundled error page, with the description in
        // its reason query.
        web.webViewClient.onReceivedError(webView, request("https://example.test/index.html", mainFrame = true),
            object : WebResourceError() {
                override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
                override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
            })
        println("main-frame error -> ${web.lastLoadedUrl}")
    }
}
