/*
 * Exposes a uni-app JS method that gathers terminal identifiers through
 * getTradingTerminalInformationInner and returns them to JS as a fastjson object. It needs an
 * Activity context; otherwise nothing is returned.
 */
package tech.ft.ftCoreLib.tradingTermInfo

import android.app.Activity
import android.util.Log
import com.alibaba.fastjson.JSONObject
import io.dcloud.feature.uniapp.annotation.UniJSMethod
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import io.dcloud.feature.uniapp.common.UniModule

class FtTradingTerminalInformation : UniModule() {

    /**
     * 获取交易终端信息：IMEI, IMSI, ICCID, MAC, IDFV, localIP
     */
    @UniJSMethod(uiThread = true)
    fun getTradingTerminalInformation(options: JSONObject?, callback: UniJSCallback?) {
        Log.i(TAG, "插件调用成功 - getTradingTerminalInformation")
        (mUniSDKInstance.context as? Activity)?.let { activity ->
            val ret = getTradingTerminalInformationInner(activity)
            callback?.let {
                // fastjson serialises the result with its JSONField names, such as local_ip and
                // mac_address.
                val retJson = JSONObject.toJSON(ret)
                Log.i(TAG, "FtTradingTerminalInformation ret:$retJson")


                callback.invoke(retJson)
            }
        }

    }

}
