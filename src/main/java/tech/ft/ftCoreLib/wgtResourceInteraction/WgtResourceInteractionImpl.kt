package tech.ft.ftCoreLib.wgtResourceInteraction

import com.alibaba.fastjson.JSON
import java.io.File
import java.io.IOException
import tech.ft.dirManifestGen.getManifestFileHash

class WgtResourceInteractionImpl(
    private val appInfo: AppInfo
) {
    fun getAppInfo(): AppInfo {
        return this.appInfo;
    }

    /**
     * Reads only the version field of www/manifest.json; a missing file throws IOException.
     */
    @Throws(IOException::class)
    fun getResourceVersion(): AppResourceVersion {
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
        // The manifest root is the www directory found from the bundle URL.
        return getManifestFileHash(
            this.appInfo.appBaseDir // 那么 manifest 的根路径是 当前 uni-app 的 www 目录
        );
    }


}
