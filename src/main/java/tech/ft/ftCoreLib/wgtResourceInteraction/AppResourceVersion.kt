/*
 * Carries a resource version's name and code as strings, with a fixed default pair.
 */
package tech.ft.ftCoreLib.wgtResourceInteraction

data class AppResourceVersion(val name: String, val code: String) {
    companion object {
        fun default(): AppResourceVersion {
            return AppResourceVersion("0.1.0", "1");
        }
    }
}
