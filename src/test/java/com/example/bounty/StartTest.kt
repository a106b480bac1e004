/*
 * Checks start-up: the launcher activity loads the home page with the share bridge and a WeChat
 * API. Cookies present when a page finishes loading must still be there once a second Page has
 * launched.
 */
package com.example.bounty

import android.webkit.CookieManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun opensHomePageWithBridgeAndWeChat() {
        val page = Page()
        assertEquals("http://bounty-web.example/", page.web.lastLoadedUrl)
        assertTrue(page.web.getJavascriptInterface("share") is JSJavaSprict)
        assertNotNull(page.activity.iwxapi)
    }

    @Test
    fun loginCookiesKeptForNextStart() {
        val home = "http://bounty-web.example/"
        val page = Page()
        CookieManager.getInstance().setCookie(home, "a=1")
        CookieManager.getInstance().setCookie(home, "b=2")
        // The cookies are set before onPageFinished so the finished load can keep them, and
        // building a second Page must not lose them.
        page.web.webViewClient.onPageFinished(page.webView, home)
        Page()
        assertTrue(CookieManager.getInstance().getCookie(home).split("; ").containsAll(listOf("a=1", "b=2")))
    }
}
