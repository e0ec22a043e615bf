/*
 * Immutable holder for terminal identifiers, each possibly null. JSONField sets the snake_case key
 * fastjson writes for each field.
 */
package tech.ft.ftCoreLib.tradingTermInfo

import com.alibaba.fastjson.annotation.JSONField

data class NativeTradingTerminalInformation(
    @field:JSONField(name = "local_ip")
    val localIp: String?,
    @field:JSONField(name = "mac_address")
    val macAddress: String?,
    @field:JSONField(name = "imei")
    val imei: String?,
    @field:JSONField(name = "idfv")
    val idfv: String?,
    @field:JSONField(name = "iccid")
    val iccid: String?,
    @field:JSONField(name = "imsi")
    val imsi: String?
)
