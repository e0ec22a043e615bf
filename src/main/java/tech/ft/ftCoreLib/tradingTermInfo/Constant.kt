/*
 * Declares the log tag shared by the trading-terminal module.
 */
package tech.ft.ftCoreLib.tradingTermInfo

internal const val TAG = "FtTradingTermInfo"
