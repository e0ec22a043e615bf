// Stand-in for the uni-app Android SDK, which the host app provides at run time; only the members this plug-in calls.
package io.dcloud.feature.uniapp

import android.content.Context

class UniSDKInstance(context: Context, bundleUrl: String, instanceId: String) :
    AbsSDKInstance(context, bundleUrl, instanceId)
