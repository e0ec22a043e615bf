/*
 * Connects page JavaScript to native code. It registers itself as the ftJsBridge interface and, in
 * a page-finished callback, injects a script. That script defines the uniapp postMessage globals,
 * which forward JSON strings to uniappMessageHandler. It also defines __ft_app_function_call,
 * which calls ftFunctionCall synchronously, and it dispatches ftPersonalJsSdkReady carrying the
 * service's version numbers. initWebView must run before a page loads for that page to see the
 * interface.
 */
package tech.ft.ftCoreLib.webView.customizedWebView

import android.util.Log
import android.webkit.JavascriptInterface
import com.alibaba.fastjson.JSON
import tech.ft.ftCoreLib.webView.UniComponentEventEmitter

class FtWebViewJsBridge(
    private val view: FtWebView,
    private val eventEmitter: UniComponentEventEmitter,
    private val appService: FtAppService
) {
    fun initWebView(webView: FtWebView): FtWebViewJsBridge {
        // The name must match window.ftJsBridge in the injected script. A WebView only exposes a
        // newly added interface to pages loaded after this call.
        webView.addJavascriptInterface(this, "ftJsBridge")
        webView.addPageFinishedCallback {
            // The script is injected only after the load finishes, so page code that needs these
            // globals should wait for the ftPersonalJsSdkReady event.
            val uniappMessageHandleJs = """
                // uniapp app service
                window.__uniapp_x_postMessage = function(obj) {
                    console.log(obj);
                    window.ftJsBridge.uniappMessageHandler(JSON.stringify(obj));
                };
                window.__uniapp_x_postMessageToService = function(obj) {
                    console.log(obj);
                    window.ftJsBridge.uniappMessageHandler(JSON.stringify(obj));
                };
                
                // ft app service
                window.__ft_app = {
                    sdk_version: ${appService.appVersion},
                    version: ${appService.appResourceVersion.code},
                }
                window.__ft_app_function_call = function(obj) {
                    console.log('__ft_app_function_call', obj);
                    return window.ftJsBridge.ftFunctionCall(JSON.stringify(obj));
                }

                document.dispatchEvent(new CustomEvent('ftPersonalJsSdkReady', {
                    detail: {
                        sdk_version: ${appService.appVersion},
                        version: ${appService.appResourceVersion.code},
                    },
                    bubbles: true,
                    cancelable: false,
                }));
            """.trimIndent()
            webView.evaluateJavascript(uniappMessageHandleJs, null)
        }
        Log.d("FtWebView", "FtWebViewJsBridge initialized")
        return this
    }

    /**
     * Runs on the WebView's JavaScript bridge thread, not the main thread. It expects
     * {"args":{"data":{"name":…,"arg":{…}}}} and silently drops any message where args, data, name
     * or arg is missing.
     */
    @JavascriptInterface
    fun uniappMessageHandler(jsonStr: String) {
        val json = JSON.parseObject(jsonStr)
        Log.d("FtWebView", "uniappMessageHandler: $jsonStr")
        // 验证消息格式
        val args = json.getJSONObject("args")
        if (args != null) {
            val data = args.getJSONObject("data")

            if (data != null) {
                val name = data.getString("name")
                val arg = data.getJSONObject("arg")

                if (name != null && arg != null) {
                    Log.i("FtWebView", "Received valid uniapp app-service message: name=$name, arg=$arg")
                    // Posting moves the emit onto the view's UI thread, because this method is
                    // reached from the bridge thread.
                    view.post {
                        eventEmitter.emitUniappMessage(name, arg)
                    }
                }
            }
        }
    }

    /**
     * Synchronous: the string returned here is what window.__ft_app_function_call returns to the
     * page. It is null when the input can't be parsed or when the service returns nothing.
     */
    @JavascriptInterface
    fun ftFunctionCall(jsonStr: String): String? {
        Log.d("FtWebView", "received ftFunctionCall: $jsonStr")
        val json = try {
            JSON.parseObject(jsonStr)
        } catch (e: Exception) {
            Log.e("FtWebView", "Failed to parse JSON: $jsonStr", e)
            return null
        }
        Log.d("FtWebView", "ftFunctionCall: $jsonStr")

        return appService.handleAppFunctionCall(json!!)?.toJSONString()
    }
}
