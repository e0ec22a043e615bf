/*
 * Answers named function calls from page script with JSON results. The owning component sets the
 * fields, and they are read at call time. Only "getTradingTerminalInfo" is handled, returning
 * {"data": tradingTerminalInfoString}. Empty or unknown names are logged and yield null.
 */
package tech.ft.ftCoreLib.webView.customizedWebView

import android.util.Log
import com.alibaba.fastjson.JSONObject
import tech.ft.ftCoreLib.wgtResourceInteraction.AppResourceVersion

class FtAppService(
    var tradingTerminalInfoString: String = "",
    var appResourceVersion: AppResourceVersion = AppResourceVersion.default(),
    var appVersion: Long = 1
) {
    companion object {
        private const val TAG = "FtWebView"
    }

    fun handleAppFunctionCall(obj: JSONObject): JSONObject? {
        val functionName = obj.getString("name");
        // A missing "arg" becomes an empty object, so the log line never prints null.
        val functionArg = obj.getJSONObject("arg") ?: JSONObject();
        if (functionName.isNullOrEmpty()) {
            Log.e(TAG, "Function name cannot be null or empty");
            return null;
        }

        when (functionName) {
            "getTradingTerminalInfo" -> {
                Log.i(TAG, "getTradingTerminalInfo called; arg=${functionArg}");

                val rst = JSONObject();
                rst["data"] = tradingTerminalInfoString;
                return rst;
            }
            else -> {
                Log.e(TAG, "Function '$functionName' is not supported");
            }
        }

        return null;
    }
}
