// Stand-in for the uni-app Android SDK, which the host app provides at run time; only the members this plug-in calls.
package io.dcloud.feature.uniapp.common

import io.dcloud.feature.uniapp.UniSDKInstance

/** A module that the host creates, and whose instance it sets, before calling its methods. */
abstract class UniModule {
    lateinit var mUniSDKInstance: UniSDKInstance
}
