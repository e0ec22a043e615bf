/*
 * Tests each module as the host uses it: create it, set mUniSDKInstance, then call a method with a
 * callback. The answer helper turns the callback into a return value and waits on a latch, so an
 * answer that arrives late is still caught. The proxy properties are system-wide, so they are
 * cleared after every test. The wgt tests build a real www folder in a temporary directory and
 * point the bundle URL into it.
 */
package tech.ft

import android.Manifest
import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.telephony.TelephonyManager
import com.alibaba.fastjson.JSONObject
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import java.io.File
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import tech.ft.dirManifestGen.getManifestFileHash
import tech.ft.ftCoreLib.proxyStatus.FtProxyStatus
import tech.ft.ftCoreLib.tradingTermInfo.FtTradingTerminalInformation
import tech.ft.ftCoreLib.wgtResourceInteraction.FtWgtResourceInteraction

/** The modules as the host creates and calls them. */
@RunWith(RobolectricTestRunner::class)
class ModulesTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /**
     * Only the wgt tests need the bundle URL to lie inside a real www folder; the other modules
     * never read it.
     */
    private fun instance(bundleUrl: String = "file:///tmp/apps/__UNI__A/www/index.html") =
        UniSDKInstance(activity, bundleUrl, "1")

    /** Calls a module method as JS does and returns what its callback got. */
    private fun answer(call: (UniJSCallback) -> Unit): Any? {
        // A count of one: the first callback releases the wait.
        val done = CountDownLatch(1)
        var result: Any? = null
        call { result = it; done.countDown() }
        // On timeout, result stays null, so the assertion fails instead of the test hanging.
        done.await(30, TimeUnit.SECONDS)
        return result
    }

    @After
    fun clearProxy() {
        // Without this, a proxy set by one test would show up in the next one's "false" check.
        System.clearProperty("http.proxyHost")
        System.clearProperty("http.proxyPort")
    }

    @Test
    fun proxyStatusNeedsHostAndNumericPort() {
        val module = FtProxyStatus().apply { mUniSDKInstance = instance() }
        // The answers are the strings "true" and "false", not booleans.
        assertEquals("false", answer { module.getProxyStatus(null, it) })
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", "8888")
        assertEquals("true", answer { module.getProxyStatus(null, it) })
        // A port that is not a number makes the proxy count as absent.
        System.setProperty("http.proxyPort", "eighty")
        assertEquals("false", answer { module.getProxyStatus(null, it) })
    }

    @Test
    fun vpnStatusFollowsTheActiveNetworksTransport() {
        val module = FtProxyStatus().apply { mUniSDKInstance = instance() }
        // The default active network has no VPN transport.
        assertEquals("false", answer { module.getVPNStatus(null, it) })
        val connMgr = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connMgr).setNetworkCapabilities(
            connMgr.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_VPN) })
        assertEquals("true", answer { module.getVPNStatus(null, it) })
    }

    @Test
    fun terminalInformationIsReadFromTheDeviceAndNullWhereRefused() {
        val telephony = activity.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        shadowOf(telephony).setImei("490154203237518")
        shadowOf(telephony).setSimSerialNumber("89860318640220133897")
        shadowOf(telephony).setSubscriberId("460030912121001")
        val module = FtTradingTerminalInformation().apply { mUniSDKInstance = instance() }

        // The telephony getters then throw SecurityException; the module answers with those items
        // null rather than failing the call.
        shadowOf(telephony).setReadPhoneStatePermission(false)
        val refused = answer { module.getTradingTerminalInformation(null, it) } as JSONObject
        assertNull(refused["imei"])
        assertNull(refused["imsi"])

        // Both the shadow's own flag and the application's grant are set before the second read.
        shadowOf(telephony).setReadPhoneStatePermission(true)
        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        val info = answer { module.getTradingTerminalInformation(null, it) } as JSONObject
        assertEquals("490154203237518", info["imei"])
        assertEquals("89860318640220133897", info["iccid"])
        assertEquals("460030912121001", info["imsi"])
        // IDFV does not exist on Android, so it is null even with full permission.
        assertNull(info["idfv"])
        // An address of one of this machine's own interfaces, not the loopback.
        assertFalse(NetworkInterface.getByInetAddress(Inet4Address.getByName(info.getString("local_ip"))).isLoopback)
    }

    @Test
    fun wgtBaseUrlIsTheWwwFolderOfTheNearestUniFolder() {
        val www = writeWww(tmp.root)
        val bundleUrl = File(www, "pages/index/index.html").toURI().toString()
        val module = FtWgtResourceInteraction().apply { mUniSDKInstance = instance(bundleUrl) }
        // The answer is the www folder's file URI, found from a bundle URL two folders deeper.
        assertEquals(www.toURI().toString(), answer { module.getWgtBaseURL(null, it) })

        // A page outside any __UNI__ folder gets this error string through the callback instead of
        // an exception.
        val outside = FtWgtResourceInteraction().apply { mUniSDKInstance = instance(File(tmp.root, "a.html").toURI().toString()) }
        assertEquals("ERR - FAILED TO INITIALIZE", answer { outside.getWgtBaseURL(null, it) })
    }

    @Test
    fun wgtDirectoryHashGivesManifestHashAndResourceVersion() {
        val www = writeWww(tmp.root)
        val module = FtWgtResourceInteraction().apply {
            mUniSDKInstance = instance(File(www, "pages/index/index.html").toURI().toString())
        }
        val result = answer { module.getWgtDirectoryHash(null, it) } as JSONObject
        // manifest_hash matches a hash taken directly over the same folder.
        assertEquals(getManifestFileHash(www), result["manifest_hash"])
        // resource_version is the version object from manifest.json, with code and name kept as
        // strings.
        assertEquals("""{"code":"142","name":"1.4.2"}""", result.getJSONObject("resource_version").toJSONString())

        // Without manifest.json the call answers an error string rather than a partial object.
        File(www, "manifest.json").delete()
        assertEquals("ERR - FAILED EXCEPTION", answer { module.getWgtDirectoryHash(null, it) })
    }
}
