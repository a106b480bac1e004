package com.example.bounty

import android.app.Activity
import android.os.Looper
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Stand-in for the site's page, which Robolectric's WebView doesn't load: Robolectric launches the
 * manifest's launcher activity as Android would, the WeChat stand-in wraps its iwxapi, and the page's
 * script calls are played through the `share` bridge.
 */
class Page {
    val activity = launcher() as MainActivity
    val weChat = WeChatStandIn(activity.iwxapi!!).also { activity.iwxapi = it }
    val webView: WebView = activity.findViewById(R.id.wv_webview)!!
    val web = shadowOf(webView)

    /** Calls the `share` bridge from a background thread, as the WebView does. */
    fun call(method: String, argument: String) {
        val bridge = web.getJavascriptInterface("share")
        val thread = Thread { bridge.javaClass.getMethod(method, String::class.java).invoke(bridge, argument) }
        thread.start()
        thread.join()
    }
}

private fun launcher(): Activity {
    val app = RuntimeEnvironment.getApplication()
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    val activity = Class.forName(launch.component!!.className).asSubclass(Activity::class.java)
    return Robolectric.buildActivity(activity, launch).setup().get()
}

/** Runs the main looper until [done] holds, for work that other threads post to it. */
fun waitFor(done: () -> Boolean) {
    val end = System.nanoTime() + 10_000_000_000
    while (!done() && System.nanoTime() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    check(done()) { "timed out" }
}
