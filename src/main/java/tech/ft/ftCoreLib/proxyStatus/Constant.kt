package tech.ft.ftCoreLib.proxyStatus

/**
 * Log标识
 */
internal const val TAG = "FtProxyStatus"
