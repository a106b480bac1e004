/*
 * Checks picture sharing to WeChat. A local HttpServer serves the test resource picture.png, and
 * the bridge is called with its URL. The SendMessageToWX request that WeChatStandIn keeps is then
 * checked for scene, image and thumbnail sizes, title and checkArgs. Each test instance gets its
 * own server, which stop closes.
 */
package com.example.bounty

import android.graphics.BitmapFactory
import com.sun.net.httpserver.HttpServer
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShareTest {
    /**
     * Port 0 lets the system pick a free port, which picture reads back from the server address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/picture.png") { exchange ->
            val png = ShareTest::class.java.getResourceAsStream("/picture.png")!!.readBytes()
            exchange.sendResponseHeaders(200, png.size.toLong())
            exchange.responseBody.use { it.write(png) }
        }
        start()
    }
    private val picture = "http://127.0.0.1:${server.address.port}/picture.png"

    @After
    fun stop() = server.stop(0)

    private fun shared(method: String, url: String): SendMessageToWX.Req {
        val page = Page()
        page.call(method, url)
        // The download runs on another thread, so waitFor polls until the request appears. single
        // then asserts that exactly one was sent.
        waitFor { page.weChat.requests.isNotEmpty() }
        return page.weChat.requests.single() as SendMessageToWX.Req
    }

    /**
     * Decodes the bytes and gives the bitmap's size as width to height.
     */
    private fun size(data: ByteArray) = BitmapFactory.decodeByteArray(data, 0, data.size).let { it.width to it.height }

    @Test
    fun pictureToChat() {
        val req = shared("sharePictureToWechatFriends", picture)
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene)
        assertEquals(60 to 40, size((req.message.mediaObject as WXImageObject).imageData))
        assertEquals(100 to 100, size(req.message.thumbData))
        assertEquals("首榜悬赏", req.message.title)
        assertTrue(req.checkArgs())
    }

    @Test
    fun pictureToMoments() {
        // The timeline method differs from the chat one only in the scene it sets.
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, shared("sharePictureToTimeLines", picture).scene)
    }

    @Test
    fun unreachablePictureSendsAppIcon() {
        // Nothing listens on loopback port 1, so the download fails and the app icon is sent
        // instead. The request must still pass checkArgs.
        val req = shared("sharePictureToWechatFriends", "http://127.0.0.1:1/none.png")
        assertEquals(48 to 48, size((req.message.mediaObject as WXImageObject).imageData))
        assertTrue(req.checkArgs())
    }
}
