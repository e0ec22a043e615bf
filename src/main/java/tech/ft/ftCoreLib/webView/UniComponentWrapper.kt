/*
 * A uni-app native component whose host view is a CustomizedWebViewWrapper. Construction fills a
 * shared FtAppService with the resource version and the app version code. The "src" and
 * "term-info" props then update the page URL and the terminal info string. initComponentHostView
 * builds the view around that same service and an emitter that re-fires page messages as component
 * events. The "src" prop may arrive before or after the view exists, so both the prop observer and
 * initComponentHostView can start the load.
 */
package tech.ft.ftCoreLib.webView

import android.content.Context
import android.util.Log
import android.view.ViewGroup
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer
import io.dcloud.feature.uniapp.ui.component.UniComponent
import io.dcloud.feature.uniapp.ui.component.UniComponentProp
import kotlin.properties.Delegates
import tech.ft.ftCoreLib.webView.customizedWebView.FtAppService
import tech.ft.ftCoreLib.wgtResourceInteraction.makeWgtResourceInteractionImpl

class UniComponentWrapper(
    uniSDKInstance: UniSDKInstance,
    container: AbsVContainer<ViewGroup?>,
    componentData: AbsComponentData<CustomizedWebViewWrapper>
) : UniComponent<CustomizedWebViewWrapper>(uniSDKInstance, container, componentData) {
    companion object {
        private const val TAG = "FtWebView"
    }

    private val appService = FtAppService();

    init {
        Log.d(TAG, "FtWebView initialized with UniSDKInstance: ${uniSDKInstance.instanceId}")

        val resourceInteraction =
            makeWgtResourceInteractionImpl(mUniSDKInstance)
        if (resourceInteraction != null) {
            // When the helper returns null, appResourceVersion keeps the
            // AppResourceVersion.default() value it was constructed with.
            appService.appResourceVersion = resourceInteraction.getResourceVersion()
        } else {
            Log.e(TAG, "Failed to create WgtResourceInteractionImpl")
        }

        val pi = mUniSDKInstance.context.packageManager.getPackageInfo(
            mUniSDKInstance.context.packageName,
            0
        )
        // From API 28 longVersionCode also carries the major version bits, and older releases only
        // offer the int versionCode.
        appService.appVersion =
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P)
                pi.longVersionCode
            else
                pi.versionCode.toLong()

        Log.d(
            TAG,
            "FtWebView initializing finished. App version: ${appService.appVersion}, Resource version: ${appService.appResourceVersion.code}"
        )
    }

    /**
     * A load happens only for a new non-null value, so setting the same src twice does not reload.
     * Before the host view exists cwv is null and the call is skipped.
     */
    private var webViewSrc: String? by Delegates.observable<String?>(null) { _, oldValue, newValue ->
        if (oldValue != newValue && newValue != null) {
            // When webViewSrc changes, update the URL in the HostView.
            cwv?.loadUrl(newValue)
        }
    }

    @UniComponentProp(name = "src")
    fun uniSetWebViewSrc(src: String) {
        webViewSrc = src
    }

    @UniComponentProp(name = "term-info")
    fun setTermInfo(termInfo: String) {
        Log.d(TAG, "Set term-info: $termInfo")
        // The service object is shared with the web view, so later getTradingTerminalInfo calls
        // from the page return this latest string.
        appService.tradingTerminalInfoString = termInfo
    }

    var cwv: CustomizedWebViewWrapper? = null;

    override fun initComponentHostView(context: Context): CustomizedWebViewWrapper {
        cwv = CustomizedWebViewWrapper(context, appService = appService, object : UniComponentEventEmitter {
            override fun emitUniappMessage(name: String, arg: Map<String, Any?>) {
                Log.d(TAG, "Prepare to fire uniapp app-service message. name=$name, arg=$arg")
                // The payload reaches the uni-app side as {"detail": {"event": name, "arg": arg}}.
                this@UniComponentWrapper.fireEvent(
                    "wv-uniapp-app-service-event",
                    mapOf("detail" to mapOf("event" to name, "arg" to arg))
                )
            }
        });
        // Picks up a src that was set before the host view was created, because the observer
        // skipped it then.
        webViewSrc?.let { cwv!!.loadUrl(it); }
        return cwv!!;
    }

}
