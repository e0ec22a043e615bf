/*
 * Exposes two uni-app JS methods. Each one replies "true" or "false", telling whether an HTTP
 * proxy is set and whether the active network is a VPN. Each method delegates the check to
 * checkWifiProxy or checkVPN and keeps no state.
 */
package tech.ft.ftCoreLib.proxyStatus

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.util.Log
import com.alibaba.fastjson.JSONObject
import io.dcloud.feature.uniapp.annotation.UniJSMethod
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import io.dcloud.feature.uniapp.common.UniModule

/**
 * 封装原生特有能力到UniApp端
 * 用于跨平台获取代理和VPN状态
 */

class FtProxyStatus : UniModule() {

    // 获取代理状态
    @UniJSMethod(uiThread = true)
    fun getProxyStatus(options: JSONObject?, callback: UniJSCallback?) {
        Log.i(TAG, "插件调用成功 - getProxyStatus")
        callback?.let {
            val checkProxy = checkWifiProxy()
            callback.invoke(checkProxy.toString())
        }

    }

    @UniJSMethod(uiThread = true)
    fun getVPNStatus(options: JSONObject?, callback: UniJSCallback?) {
        Log.i(TAG, "插件调用成功 - getVPNStatus")
        // The VPN check runs only for an Activity context with a resolvable ConnectivityManager.
        // Otherwise the callback is never invoked.
        if (mUniSDKInstance.context is Activity) {
            val connMgr =
                mUniSDKInstance.context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            callback?.let {
                if (connMgr != null) {
                    val checkVPN = checkVPN(connMgr)
                    callback.invoke(checkVPN.toString())
                }
            }
        }
    }
}
