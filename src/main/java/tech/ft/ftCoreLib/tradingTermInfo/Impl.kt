package tech.ft.ftCoreLib.tradingTermInfo

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager
import android.util.Log
import java.net.Inet4Address
import java.net.NetworkInterface

/**
 * Reads the terminal information from the device. An item the device lacks or refuses is null.
 * IDFV is an iOS identifier, so it is always null here.
 */
@SuppressLint("HardwareIds", "MissingPermission")
internal fun getTradingTerminalInformationInner(context: Context): NativeTradingTerminalInformation {
    // The first IPv4 address of an interface that is up and not loopback, and that interface's MAC.
    val (localIp, macAddress) = NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
        .filter { it.isUp && !it.isLoopback }
        .firstNotNullOfOrNull { nif ->
            nif.inetAddresses.toList().firstOrNull { it is Inet4Address }?.let { address ->
                address.hostAddress to nif.hardwareAddress?.joinToString(":") { String.format("%02x", it) }
            }
        } ?: (null to null)

    val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
    return NativeTradingTerminalInformation(
        localIp = localIp,
        macAddress = macAddress,
        imei = readOrNull {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) telephony?.imei
            else @Suppress("DEPRECATION") telephony?.deviceId
        },
        idfv = null,
        iccid = readOrNull { telephony?.simSerialNumber },
        imsi = readOrNull { telephony?.subscriberId },
    )
}

// Without READ_PHONE_STATE the telephony getters throw SecurityException; that item is then null.
private fun readOrNull(read: () -> String?): String? = try {
    read()
} catch (e: SecurityException) {
    Log.w(TAG, "Not permitted to read a telephony item", e)
    null
}
