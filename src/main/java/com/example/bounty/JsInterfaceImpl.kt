/*
 * Routes each JsInterface call to MainActivity or another app. Both WeChat picture shares call
 * MainActivity.share and differ only in the last argument. The WeChat text call sends a SendAuth
 * login request instead of a share.
 */
package com.example.bounty

import android.content.Intent
import com.tencent.mm.opensdk.modelmsg.SendAuth

class JsInterfaceImpl(private val mainActivity:MainActivity) :JsInterface{
    override fun sharePictureToWechatFriend(shareUrl: String) {
        mainActivity.share("111111",shareUrl,"2")
    }

    override fun shareTextToWechatFriend(content: String) {
        wxsendsq(content)
    }

    override fun sharePictureToQQFriend(shareUrl: String) {
        mainActivity.testJS(shareUrl)
    }

    override fun shareTextToQQFriend(content: String) {
        mainActivity.startActivity(Intent(Intent.ACTION_SEND).setType("text/plain")
            .setPackage("com.tencent.mobileqq").putExtra(Intent.EXTRA_TEXT, content))
    }

    override fun sharePictureToTimeLine(shareUrl: String) {
        mainActivity.share("111111",shareUrl,"1")
    }

    /**
     * 微信登录
     */
    fun wxsendsq(xuserid: String) {
        val req = SendAuth.Req()
        req.scope = "snsapi_userinfo"
        req.state = "wechat_sdk_demo_test"
        // The transaction comes back in the auth response, where WXEntryActivity posts it as
        // xuserid.
        req.transaction = xuserid
        mainActivity.iwxapi?.sendReq(req)
    }
}
