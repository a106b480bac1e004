package com.example.bounty

import android.graphics.BitmapFactory
import android.os.Looper
import com.example.bounty.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The start (README's second command), not a test: Robolectric, the Android host here, launches
 * the app from its manifest, then this plays the page and WeChat. Each call in -Dcalls (split at
 * ";") is a bridge method and its argument, called from a background thread, or a link handed to
 * the WebViewClient; what comes back is printed. A login request is answered as WeChat would, so
 * that its POST reaches the login stand-in, which this starts.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    private var loaded: String? = null
    private var toasts = 0
    private var sent = 0

    @Test
    fun start() = LoginStandIn().use {
        val page = Page()
        report(page)
        for (call in System.getProperty("calls", "").split(";").map(String::trim).filter(String::isNotEmpty)) {
            println("> $call")
            if (' ' in call) call.split(' ', limit = 2).let { page.call(it[0], it[1]) }
            else page.web.webViewClient.shouldOverrideUrlLoading(page.webView, call)
            repeat(100) {
                Thread.sleep(20)
                shadowOf(Looper.getMainLooper()).idle()
                report(page)
            }
        }
    }

    private fun report(page: Page) {
        if (page.web.lastLoadedUrl != loaded) {
            loaded = page.web.lastLoadedUrl
            println("  loaded $loaded ${page.web.lastAdditionalHttpHeaders.orEmpty()}")
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount()
            println("  toast ${ShadowToast.getTextOfLatestToast()}")
        }
        generateSequence { shadowOf(page.activity).nextStartedActivity }.forEach { println("  started ${it.toUri(0)}") }
        while (sent < page.weChat.requests.size) {
            when (val req = page.weChat.requests[sent++]) {
                is SendMessageToWX.Req -> {
                    val image = (req.message.mediaObject as WXImageObject).imageData
                    val bitmap = BitmapFactory.decodeByteArray(image, 0, image.size)
                    println("  to WeChat: image ${bitmap.width}x${bitmap.height}, thumb ${req.message.thumbData.size} bytes, scene ${req.scene}")
                }
                is SendAuth.Req -> {
                    println("  to WeChat: login, scope ${req.scope}, transaction ${req.transaction}; WeChat answers")
                    val entry = Robolectric.buildActivity(WXEntryActivity::class.java).setup().get()
                    entry.onResp(SendAuth.Resp().apply { errCode = 0; code = "code-${System.nanoTime() % 100000}"; transaction = req.transaction })
                }
            }
        }
    }
}
