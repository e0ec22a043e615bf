// Stand-in for the uni-app Android SDK, which the host app provides at run time; only the members this plug-in calls.
package io.dcloud.feature.uniapp.bridge

/** Hands a module's answer back to JS. */
fun interface UniJSCallback {
    fun invoke(data: Any?)
}
