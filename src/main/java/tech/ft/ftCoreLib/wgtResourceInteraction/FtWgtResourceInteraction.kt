/*
 * Exposes two JS-callable methods to a uni-app page: one returns the widget base directory as a
 * file URI, and the other returns a manifest hash and resource version as a JSON object. Both
 * lazily build a shared WgtResourceInteractionImpl from the SDK instance's bundle URL. If no base
 * directory can be found, they report "ERR - FAILED TO INITIALIZE" through the callback. The hash
 * work runs on a Dispatchers.Default coroutine, so that callback fires on a background thread
 * rather than the UI thread.
 */
package tech.ft.ftCoreLib.wgtResourceInteraction

import android.util.Log
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.alibaba.fastjson.annotation.JSONField
import io.dcloud.feature.uniapp.annotation.UniJSMethod
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import io.dcloud.feature.uniapp.common.UniModule
import java.net.URISyntaxException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class FtWgtResourceInteraction : UniModule() {

    /**
     * Cached after the first successful creation; it stays null, and creation is retried on every
     * call, while the base directory cannot be located.
     */
    private var impl: WgtResourceInteractionImpl? = null;

    @UniJSMethod(uiThread = true)
    @Throws(URISyntaxException::class)
    fun getWgtBaseURL(options: JSONObject?, callback: UniJSCallback?) {
        Log.i(TAG, "插件调用成功 - getWgtBaseURL")
        if (this.impl == null) {
            this.impl = makeWgtResourceInteractionImpl(this.mUniSDKInstance);
        }
        if (this.impl == null) {
            Log.e(TAG, "初始化 Impl 失败")
            callback?.invoke("ERR - FAILED TO INITIALIZE")
            return
        }

        callback?.invoke(this.impl!!.getAppInfo().appBaseDir.toURI().toString());
    }


    @UniJSMethod(uiThread = true)
    @Throws(URISyntaxException::class)
    fun getWgtDirectoryHash(options: JSONObject?, callback: UniJSCallback?) {
        Log.i(TAG, "插件调用成功 - getWgtDirectoryHash")
        if (this.impl == null) {
            this.impl = makeWgtResourceInteractionImpl(this.mUniSDKInstance);
        }
        if (this.impl == null) {
            Log.e(TAG, "初始化 Impl 失败")
            callback?.invoke("ERR - FAILED TO INITIALIZE")
            return
        }
        val impl = this.impl!!;

        // The JSONField names make the callback payload keys manifest_hash and resource_version.
        data class Result(
            @field:JSONField(name = "manifest_hash") val manifestHash: String,
            @field:JSONField(name = "resource_version") val resourceVersion: AppResourceVersion
        )

        GlobalScope.launch(Dispatchers.Default) {
            try {
                val manifestHash = impl.getWgtDirectoryManifestHash();
                val resourceVersion = impl.getResourceVersion();
                callback?.invoke(JSON.toJSON(Result(manifestHash, resourceVersion)));
            } catch (e: Exception) {
                Log.e(TAG, "获取 WGT 目录哈希失败", e)
                callback?.invoke("ERR - FAILED EXCEPTION")
            }
        }
    }

}
