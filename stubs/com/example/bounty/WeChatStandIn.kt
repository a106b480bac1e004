package com.example.bounty

import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.openapi.IWXAPI

/**
 * Stand-in for the WeChat app, which this machine lacks: wraps MainActivity.iwxapi, keeps each
 * request that would reach WeChat (and each app id registered) instead of sending it, and hands
 * every other call to the real IWXAPI.
 */
class WeChatStandIn(private val real: IWXAPI) : IWXAPI by real {
    val requests: MutableList<BaseReq> = java.util.Collections.synchronizedList(mutableListOf())
    val registered: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    override fun sendReq(req: BaseReq): Boolean = requests.add(req)

    override fun registerApp(appId: String): Boolean {
        registered.add(appId)
        return real.registerApp(appId)
    }
}
