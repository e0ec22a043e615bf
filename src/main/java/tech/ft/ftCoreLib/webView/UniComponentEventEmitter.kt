package tech.ft.ftCoreLib.webView

/**
 * 只给 uni-app 用：emit 事件给 JS
 */
interface UniComponentEventEmitter {

    /**
     * @param name uni-app 里的事件名
     * @param arg 传给 JS 的参数
     */
    fun emitUniappMessage(name: String, arg: Map<String, Any?>) {}
}
