// Stand-in for the uni-app Android SDK, which the host app provides at run time; only the members this plug-in calls.
package io.dcloud.feature.uniapp.ui.action

/** The host's description of one component on the page. */
open class AbsComponentData<T>
