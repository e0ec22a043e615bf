// Stand-in for the uni-app Android SDK, which the host app provides at run time; only the members this plug-in calls.
package io.dcloud.feature.uniapp

import android.content.Context

/** What the host knows of one running page: its context, bundle URL and id. */
abstract class AbsSDKInstance(
    val context: Context,
    val bundleUrl: String,
    val instanceId: String,
) {
    /** Where the host's side receives the events that components fire. */
    var eventListener: (type: String, params: Map<String, Any?>) -> Unit = { _, _ -> }
}
