// Stand-in for the uni-app Android SDK, which the host app provides at run time; only the members this plug-in calls.
package io.dcloud.feature.uniapp.ui.component

import android.content.Context
import android.view.View
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData

/** A native view on the page: the host creates it, then asks for its view with initComponentHostView. */
abstract class UniComponent<T : View>(
    val mUniSDKInstance: UniSDKInstance,
    parent: AbsVContainer<*>?,
    componentData: AbsComponentData<*>,
) {
    abstract fun initComponentHostView(context: Context): T

    /** Sends an event to the host's side of this component. */
    fun fireEvent(type: String, params: Map<String, Any?>) {
        mUniSDKInstance.eventListener(type, params)
    }
}
