/*
 * Holds the platform checks behind the proxy and VPN methods.
 */
package tech.ft.ftCoreLib.proxyStatus

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Log

internal fun checkWifiProxy(): Boolean {
    val proxyAddress = System.getProperty("http.proxyHost")
    val portStr = System.getProperty("http.proxyPort")
    val proxyPort = portStr?.toIntOrNull() ?: -1
    Log.i(TAG, "proxyAddress: $proxyAddress, proxyPort: $proxyPort")
    // True only when the host is non-empty and the port parses. For example, host set with port
    // "abc" gives -1, so the result is false.
    return !proxyAddress.isNullOrEmpty() && proxyPort != -1
}
internal fun checkVPN(connMgr: ConnectivityManager): Boolean {
    // From API 23, the active network's transport flags are checked. Older versions query the
    // TYPE_VPN network info instead.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        val activeNetwork = connMgr.activeNetwork ?: return false
        val caps = connMgr.getNetworkCapabilities(activeNetwork) ?: return false
        caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
    } else {
        @Suppress("DEPRECATION")
        val networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_VPN)
        networkInfo?.isConnected == true
    }
}
