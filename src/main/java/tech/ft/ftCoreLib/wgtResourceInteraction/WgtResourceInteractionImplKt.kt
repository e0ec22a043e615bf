@file:JvmName("WgtResourceInteractionImplKt")

package tech.ft.ftCoreLib.wgtResourceInteraction

import io.dcloud.feature.uniapp.AbsSDKInstance
import java.io.File
import java.net.URI
import java.net.URISyntaxException

/**
 * 尝试在给定文件的父目录中寻找名为 "__UNI_" 开头的目录。
 *
 * @param file 输入的文件。
 * @return 找到的目录下的 www 目录，如果没有找到则返回null。
 */
fun findUniappBaseDir(file: File): File? {
    // The search starts at the parent, and the nearest ancestor named "__UNI_…" wins.
    var currentDir: File? = file.parentFile

    while (currentDir != null) {
        if (currentDir.name.startsWith("__UNI_")) {
            return File(currentDir, "www");
        }
        // 向上移动到下一个父目录
        currentDir = currentDir.parentFile
    }

    return null
}

@Throws(URISyntaxException::class)
fun makeWgtResourceInteractionImpl(uniSdk: AbsSDKInstance): WgtResourceInteractionImpl? {
    // File(URI) accepts only an absolute file: URI and throws IllegalArgumentException otherwise.
    val bundleUrl: URI = URI(uniSdk.bundleUrl);
    val uniAppBaseDir: File = findUniappBaseDir(File(bundleUrl)) ?: return null;

    return WgtResourceInteractionImpl(appInfo = AppInfo(appBaseDir = uniAppBaseDir))
}
