/*
 * Holds the base directory from which widget resources are resolved.
 */
package tech.ft.ftCoreLib.wgtResourceInteraction

import java.io.File

data class AppInfo(
    val appBaseDir: File
)
