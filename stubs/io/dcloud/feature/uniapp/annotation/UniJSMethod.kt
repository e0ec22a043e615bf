// Stand-in for the uni-app Android SDK, which the host app provides at run time; only the members this plug-in calls.
package io.dcloud.feature.uniapp.annotation

/** Marks a module method that JS may call. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class UniJSMethod(val uiThread: Boolean = true)
