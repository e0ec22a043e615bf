/*
 * Shared log tag used by this module's Log calls.
 */
package tech.ft.ftCoreLib.wgtResourceInteraction

const val TAG = "WgtResourceInteraction";
