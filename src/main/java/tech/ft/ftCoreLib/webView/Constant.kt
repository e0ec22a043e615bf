/*
 * Declares the log tag shared by the web view module.
 */
package tech.ft.ftCoreLib.webView

internal const val TAG = "FtWebView"
