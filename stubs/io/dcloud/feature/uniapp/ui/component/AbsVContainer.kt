// Stand-in for the uni-app Android SDK, which the host app provides at run time; only the members this plug-in calls.
package io.dcloud.feature.uniapp.ui.component

import android.view.ViewGroup

/** The host's container that a component sits in. */
open class AbsVContainer<T : ViewGroup?>
