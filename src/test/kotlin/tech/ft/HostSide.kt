package tech.ft

import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import io.dcloud.feature.uniapp.ui.component.UniComponentProp
import java.io.File
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/*
 * What the host app and the WebView engine do around this plug-in, for the example and the tests.
 */

/** The app's resources as the host unpacks them: <root>/apps/__UNI__…/www, with a hidden file. */
fun writeWww(root: File): File {
    val www = File(root, "apps/__UNI__EXAMPLE1/www")
    File(www, "pages/index").mkdirs()
    File(www, "manifest.json").writeText("""{"id": "__UNI__EXAMPLE1", "version": {"name": "1.4.2", "code": "142"}}""")
    File(www, "pages/index/index.html").writeText("<html><body>index</body></html>")
    File(www, "app-service.js").writeText("console.log('service');")
    File(www, ".cache").writeText("hidden, left out of the manifest")
    return www
}

/** Sets a component attribute the way the host does: through the setter that names it. */
fun setProp(component: Any, name: String, value: String) {
    component.javaClass.methods.first { it.getAnnotation(UniComponentProp::class.java)?.name == name }
        .invoke(component, value)
}

fun request(url: String, mainFrame: Boolean) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** The engine hands a key it does not use to the view's key listener; Robolectric's WebView has no engine. */
fun pressBack(webView: WebView): Boolean {
    val listener: View.OnKeyListener =
        ReflectionHelpers.getField(ReflectionHelpers.getField<Any>(webView, "mListenerInfo"), "mOnKeyListener")
    return listener.onKey(webView, KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
}
