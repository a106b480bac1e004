/*
 * Feeds URLs and errors straight into MainActivity's WebViewClient to check how each kind of link
 * is routed. follow asserts that shouldOverrideUrlLoading claims the URL. Cashier links go to the
 * PayTask class on the test class path, which answers on another thread, so waitFor runs the main
 * looper until the toast appears. request builds a WebResourceRequest from a dynamic proxy.
 */
package com.example.bounty

import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import com.alipay.sdk.app.PayTask
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LinkTest {
    private val page = Page()
    private val client = page.web.webViewClient
    private val home = "http://bounty-web.example/"
    /**
     * The return_url query is percent-encoded. getQueryParameter hands PayTask the decoded form,
     * which the next test expects the page to load.
     */
    private val cashier = "https://mclient.alipay.com/cashier/mobilepay.htm?return_url=http%3A%2F%2Fbounty-web.example%2Fpaid"

    private fun follow(url: String) = assertTrue(client.shouldOverrideUrlLoading(page.webView, url))

    @Test
    fun cashierAnswersUnpaid() {
        follow(cashier)
        // With no answerNextWith call, PayTask answers its default unpaid code, so this waits for
        // the unpaid toast and then checks the return URL was loaded.
        waitFor { ShadowToast.getTextOfLatestToast() == "您取消了充值" }
        assertEquals("${home}paid", page.web.lastLoadedUrl)
    }

    @Test
    fun cashierAnswersPaid() {
        // PayTask resets to the unpaid code after answering one cashier link, so this setting
        // covers only the follow below.
        PayTask.answerNextWith("9000")
        follow(cashier)
        waitFor { ShadowToast.getTextOfLatestToast() == "充值成功！" }
    }

    @Test
    fun linksByKind() {
        val tenpay = "https://wx.tenpay.com/cgi-bin/mmpayweb-bin/checkmweb?prepay_id=1"
        follow(tenpay)
        assertEquals(tenpay, page.web.lastLoadedUrl)
        // Tenpay pages are loaded in the WebView itself, with the home page sent as the Referer
        // header.
        assertEquals(home, page.web.lastAdditionalHttpHeaders["Referer"])

        follow("weixin://wap/pay?prepayid=1")
        // A weixin link is started as an ACTION_VIEW intent that carries the link unchanged.
        val intent = shadowOf(page.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("weixin://wap/pay?prepayid=1", intent.dataString)
        // Without WeChat nothing handles the link.
        shadowOf(page.activity.application).checkActivities(true)
        follow("weixin://wap/pay?prepayid=2")
        assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast())

        follow("tel:10086")
        // The tel link is claimed but loads nothing, so the last loaded URL is still the Tenpay
        // page.
        assertEquals(tenpay, page.web.lastLoadedUrl)

        follow("${home}list")
        assertEquals("${home}list", page.web.lastLoadedUrl)
    }

    @Test
    fun alipayGatewayPageGoesBack() {
        val gateway = "https://wappaygw.alipay.com/service/rest.htm"
        page.web.pushEntryToHistory(home)
        page.web.pushEntryToHistory(gateway)
        // Finishing the Alipay gateway page must step back exactly once, to the home entry.
        client.onPageFinished(page.webView, gateway)
        assertEquals(1, page.web.goBackInvocations)
    }

    @Test
    fun onlyMainFrameErrorShowsErrorView() {
        val errorView = page.activity.findViewById<View>(R.id.error_show)!!
        val error = object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        // A subframe error must leave the WebView shown and the error view hidden. Only a
        // main-frame error swaps them.
        client.onReceivedError(page.webView, request(false), error)
        assertEquals(View.VISIBLE, page.webView.visibility)
        assertEquals(View.GONE, errorView.visibility)

        client.onReceivedError(page.webView, request(true), error)
        assertEquals(View.GONE, page.webView.visibility)
        assertEquals(View.VISIBLE, errorView.visibility)
    }

    /**
     * The proxy answers isForMainFrame and getUrl, and null for every other method.
     */
    private fun request(mainFrame: Boolean) = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, method, _ ->
        when (method.name) {
            "isForMainFrame" -> mainFrame
            "getUrl" -> Uri.parse(home)
            else -> null
        }
    } as WebResourceRequest
}
