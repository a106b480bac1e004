package com.example.bounty

import android.os.Looper
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Plays the page and WeChat's part around a MainActivity started by Robolectric from the manifest. */
class Page {
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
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

/** Runs the main looper until [done] holds, for work that other threads post to it. */
fun waitFor(done: () -> Boolean) {
    val end = System.nanoTime() + 10_000_000_000
    while (!done() && System.nanoTime() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    check(done()) { "timed out" }
}
