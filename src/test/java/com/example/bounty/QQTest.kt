/*
 * Checks two QQ bridge methods. The picture call runs page script by loading a javascript URL and
 * shows a toast. The text call starts ACTION_SEND aimed at the QQ package, with the text as
 * EXTRA_TEXT.
 */
package com.example.bounty

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class QQTest {
    @Test
    fun pictureToQQCallsPageScript() {
        val page = Page()
        page.call("sharePictureToQQFriends", "x")
        // The script load is posted to the main looper, so it only shows once waitFor idles it.
        waitFor { page.web.lastLoadedUrl == "javascript:testjs()" }
        assertEquals("li", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun textToQQIsSent() {
        val page = Page()
        page.call("shareTextToQQFriends", "hello")
        val intent = shadowOf(page.activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, intent.action)
        assertEquals("com.tencent.mobileqq", intent.`package`)
        assertEquals("hello", intent.getStringExtra(Intent.EXTRA_TEXT))
    }
}
