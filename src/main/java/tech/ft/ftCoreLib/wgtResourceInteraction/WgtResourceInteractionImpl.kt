/*
 * Reads the version from manifest.json in the uni-app base directory and computes that directory's
 * manifest hash. It also locates the directory by walking up from the bundle file.
 * makeWgtResourceInteractionImpl converts the SDK bundle URL to a file, finds the nearest ancestor
 * whose name starts with "__UNI_", and wraps its www subdirectory in AppInfo. It returns null when
 * no such ancestor exists.
 */
package tech.ft.ftCoreLib.wgtResourceInteraction

import com.alibaba.fastjson.JSON
import io.dcloud.feature.uniapp.AbsSDKInstance
import java.io.File
import java.io.IOException
import java.net.URI
import java.net.URISyntaxException
import tech.ft.dirManifestGen.getManifestFileHash

class WgtResourceInteractionImpl(
    private val appInfo: AppInfo
) {
    fun getAppInfo(): AppInfo {
        return this.appInfo;
    }

    @Throws(IOException::class)
    fun getResourceVersion(): AppResourceVersion {
        // Only the version field of manifest.json is mapped; other keys are not modeled.
        data class ManifestJsonOnlyVersion(val version: AppResourceVersion)
        val manifestFile = File(this.appInfo.appBaseDir, "manifest.json");
        val content = manifestFile.readText()
        val manifest = JSON.parseObject(content, ManifestJsonOnlyVersion::class.java);
        return manifest.version;
    }


    /**
     * 返回当前基础目录的 manifest 哈希
     */
    @Throws(InterruptedException::class)
    fun getWgtDirectoryManifestHash(): String {
        return getManifestFileHash(
            this.appInfo.appBaseDir // 那么 manifest 的根路径是 当前 uni-app 的 www 目录
        );
    }


}

/**
 * 尝试在给定文件的父目录中寻找名为 "__UNI_" 开头的目录。
 *
 * @param file 输入的文件。
 * @return 找到的目录下的 www 目录，如果没有找到则返回null。
 */
fun findUniappBaseDir(file: File): File? {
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
    val bundleUrl: URI = URI(uniSdk.bundleUrl);
    val uniAppBaseDir: File = findUniappBaseDir(File(bundleUrl)) ?: return null;

    return WgtResourceInteractionImpl(appInfo = AppInfo(appBaseDir = uniAppBaseDir))
}
