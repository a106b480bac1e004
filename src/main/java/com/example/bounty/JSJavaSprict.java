/*
 * Exposes share actions to JavaScript running in a WebView and hands each call, with its string
 * argument unchanged, to the JsInterface supplied at construction, which does the actual work.
 */
package com.example.bounty;

import android.webkit.JavascriptInterface;

public class JSJavaSprict {
    private JsInterface jsInterface;

    public JSJavaSprict(JsInterface jsInterface) {
        this.jsInterface = jsInterface;
    }

    /**
     * Only public methods carrying this annotation can be called from page script; the plural
     * JavaScript-side names map to the singular JsInterface method names.
     */
    @JavascriptInterface
    public void sharePictureToWechatFriends(String data) {
        jsInterface.sharePictureToWechatFriend(data);
    }

    @JavascriptInterface
    public void sharePictureToQQFriends(String data) {
        jsInterface.sharePictureToQQFriend(data);
    }

    @JavascriptInterface
    public void shareTextToWechatFriends(String data) {
        jsInterface.shareTextToWechatFriend(data);
    }

    @JavascriptInterface
    public void shareTextToQQFriends(String data) {
        jsInterface.shareTextToQQFriend(data);
    }

    @JavascriptInterface
    public void sharePictureToTimeLines(String data) {
        jsInterface.sharePictureToTimeLine(data);
    }


}
