/*
 * Drives MainActivity's file chooser, back-key handling and WeChat refresh receiver through a
 * fresh Page, which JUnit builds anew for each test instance. choose opens a chooser through a
 * given opener and checks the intent that was started. It then feeds a result back through the
 * shadow activity, so the ValueCallback handed to the opener fires. fileInput and the single-Uri
 * openFileChooser overload are the two openers. The back-key test reaches the WebView's key
 * listener by reflection and checks the order: history first, then a toast, then finishing.
 */
package com.example.bounty

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ActivityTest {
    private val page = Page()
    private val chrome = page.web.webChromeClient
    private val picture = Uri.parse("content://media/1")
    private val other = Uri.parse("content://media/2")

    /** Opens the chooser through [open], checks what was started, and hands back [result]. */
    private fun <T> choose(open: (ValueCallback<T>) -> Unit, resultCode: Int, result: Intent?): T? {
        // got stays null when the callback is never invoked or is handed null, which is what the
        // cancel case relies on.
        var got: T? = null
        open(ValueCallback { got = it })
        // This pops the started intent. It wraps the content request in EXTRA_INTENT, which is
        // unpacked and checked below.
        val started = shadowOf(page.activity).nextStartedActivityForResult
        assertEquals(10000, started.requestCode)
        val content = started.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_GET_CONTENT, content.action)
        assertEquals("*/*", content.type)
        assertTrue(content.hasCategory(Intent.CATEGORY_OPENABLE))
        // receiveResult delivers resultCode and data to the activity for the request started with
        // this intent, which fires the callback passed to open.
        shadowOf(page.activity).receiveResult(started.intent, resultCode, result)
        return got
    }

    private fun fileInput(callback: ValueCallback<Array<Uri>>) {
        assertTrue(chrome.onShowFileChooser(page.webView, callback, object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
        }))
    }

    @Test
    fun fileChooserHandsPickedFilesToPage() {
        // A single pick comes back as the data Uri. Two picks come back through clipData, and both
        // must reach the page as an array in pick order.
        assertArrayEquals(arrayOf(picture), choose(::fileInput, Activity.RESULT_OK, Intent().setData(picture)))
        val clip = ClipData.newRawUri(null, picture).apply { addItem(ClipData.Item(other)) }
        assertArrayEquals(arrayOf(picture, other), choose(::fileInput, Activity.RESULT_OK, Intent().apply { clipData = clip }))
        // RESULT_CANCELED with no data intent must leave the page callback with null.
        assertNull(choose(::fileInput, Activity.RESULT_CANCELED, null))
    }

    @Test
    fun oldFileChooserGetsSingleUri() {
        // The older overload takes ValueCallback<Uri>, so T is Uri here and one Uri is expected,
        // not an array.
        assertEquals(picture, choose<Uri>({ chrome.openFileChooser(it, "*/*", "") }, Activity.RESULT_OK, Intent().setData(picture)))
    }

    @Test
    fun backKeyGoesBackThenAsksTwiceToExit() {
        // Two history entries give the first back press an earlier page to return to.
        page.web.pushEntryToHistory("http://bounty-web.example/")
        page.web.pushEntryToHistory("http://bounty-web.example/list")
        // Robolectric's WebView has no engine to hand the key on to View.dispatchKeyEvent, which
        // gives it to the key listener as done here.
        val listener = ReflectionHelpers.getField<View.OnKeyListener>(ReflectionHelpers.getField(page.webView, "mListenerInfo"), "mOnKeyListener")
        val back = { listener.onKey(page.webView, KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)) }
        // Other keys go on to the page.
        assertFalse(listener.onKey(page.webView, KeyEvent.KEYCODE_DEL, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL)))
        assertNull(ShadowToast.getTextOfLatestToast())
        back()
        // With history present, the first back press calls goBack once instead of showing a toast.
        assertEquals(1, page.web.goBackInvocations)
        back()
        // After one goBack the shadow history has no earlier entry, so the second press shows the
        // exit toast but does not finish.
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast())
        assertFalse(page.activity.isFinishing)
        // A third press following that toast finishes the activity.
        back()
        assertTrue(page.activity.isFinishing)
    }

    @Test
    fun weChatRefreshRegistersAppAgain() {
        page.activity.sendBroadcast(Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"))
        // Idling the main looper delivers the broadcast to the receiver. The receiver must then
        // register activity.app_id exactly once with the wrapped API.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(page.activity.app_id), page.weChat.registered)
    }
}
