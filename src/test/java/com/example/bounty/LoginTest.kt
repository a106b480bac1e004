/*
 * Covers the WeChat login round trip. The bridge sends a SendAuth request, and WXEntryActivity
 * takes WeChat's reply. When the login is granted, it POSTs the code to the endpoint that
 * LoginStandIn serves. answer plays that reply and checks that the entry activity finishes either
 * way.
 */
package com.example.bounty

import com.example.bounty.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.modelmsg.SendAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val failed = "授权失败，请退出重新试一下"

    /** Plays WeChat: starts WXEntryActivity and hands it the SendAuth response. */
    private fun answer(errCode: Int) {
        val activity = Robolectric.buildActivity(WXEntryActivity::class.java).setup().get()
        // The space in the code lets the body check below see form encoding (a+b). The transaction
        // 7 is what appears as xuserid.
        activity.onResp(SendAuth.Resp().apply { this.errCode = errCode; code = "a b"; transaction = "7" })
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pageAsksWeChatForLogin() {
        val page = Page()
        // The bridge argument becomes the request's transaction, as checked below.
        page.call("shareTextToWechatFriends", "7")
        val req = page.weChat.requests.single() as SendAuth.Req
        assertEquals("snsapi_userinfo", req.scope)
        assertEquals("wechat_sdk_demo_test", req.state)
        assertEquals("7", req.transaction)
    }

    @Test
    fun grantedLoginPostsCodeAndShowsReply() = LoginStandIn().use { site ->
        answer(0)
        // The POST runs off the UI thread: onResp has returned before the reply is shown.
        assertNull(ShadowToast.getTextOfLatestToast())
        waitFor { ShadowToast.getTextOfLatestToast() == "openid of a b for user 7" }
        assertEquals(listOf("xscode=a+b&xuserid=7"), site.bodies)
    }

    @Test
    fun refusedLoginPostsNothing() = LoginStandIn().use { site ->
        answer(-4)
        // errCode -4 shows the failure toast at once and no POST is made.
        assertEquals(failed, ShadowToast.getTextOfLatestToast())
        assertTrue(site.bodies.isEmpty())
    }

    @Test
    fun loginEndpointDown() {
        // Without LoginStandIn nothing listens, so the POST fails off the UI thread and the same
        // failure toast arrives through the main looper.
        answer(0)
        waitFor { ShadowToast.getTextOfLatestToast() == failed }
    }
}
