package com.example.bounty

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
}
