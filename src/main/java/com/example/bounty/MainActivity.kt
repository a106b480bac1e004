/*
 * Hosts one WebView that shows the site's home page and connects it to native payment, sharing,
 * file picking and back-key handling. onCreate first registers the app with the WeChat SDK, then
 * configures the WebView and its two clients. Last, it restores cookies saved by an earlier run
 * and loads the home page. The WebViewClient passes every navigation through the Alipay
 * interceptor, then through WeChat and Referer rules. The WebChromeClient parks an upload callback
 * that onActivityResult later fills and clears. Cookies are saved to the "login" preferences after
 * each finished page and are read back on the next launch.
 */
package com.example.bounty

import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.alipay.sdk.app.H5PayCallback
import com.alipay.sdk.app.PayTask
import com.alipay.sdk.util.H5PayResultModel
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

class MainActivity : AppCompatActivity() {

    private val wv_webview: WebView by lazy { findViewById<WebView>(R.id.wv_webview)!! }
    private val error_show: View by lazy { findViewById<View>(R.id.error_show)!! }
    /**
     * Time in milliseconds of the last back press that showed the exit prompt. Starting at 0 makes
     * the first press always prompt, because the current time minus 0 exceeds 2000.
     */
    private var exitTime: Long = 0L
    /**
     * Set in onCreate and null before that, so every use goes through a safe call. share sends its
     * request through this API object and the refresh receiver registers the app id on it.
     */
    var iwxapi: IWXAPI? = null
    /**
     * Pending single-Uri upload callback from the older openFileChooser hooks. onActivityResult
     * hands it a value and then nulls it.
     */
    private var uploadMessage: ValueCallback<Uri>? = null
    /**
     * Pending multi-Uri callback from onShowFileChooser. onActivityResultAboveL delivers it once
     * and then nulls it.
     */
    private var uploadMessageAboveL: ValueCallback<Array<Uri>>? = null
    /**
     * Request code given to the chooser launch and checked in onActivityResult to recognise the
     * file picker's answer.
     */
    private val FILE_CHOOSER_RESULT_CODE: Int = 10000;
    private val WX_LOGIN_RESULT_CODE: Int = 999
    /**
     * Assigned in onCreate before registerReceiver and unregistered in onDestroy.
     */
    private lateinit var refreshReceiver: BroadcastReceiver
    //微信开放平台申请到的APP_ID

    val app_id: String = "YOUR_WX_APP_ID"


    /**
     * The layout must be set before the lazy view fields are first read, or findViewById would
     * find nothing. Cookies are set before the first loadUrl so that the opening request carries
     * them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // 建立APPID与微信的连接桥


        iwxapi = WXAPIFactory.createWXAPI(this, app_id, true);

        //注册到微信，将APPID注册到微信
        iwxapi?.registerApp(app_id);

        // When the WeChat refresh broadcast arrives, the app id is registered again on the same
        // API object.
        refreshReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // 将该app注册到微信
                iwxapi?.registerApp(app_id);

            }
        }
        registerReceiver(refreshReceiver, IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"))



        wv_webview.getSettings().setJavaScriptEnabled(true); //支持js
        wv_webview.getSettings().setDefaultTextEncodingName("UTF-8")// 设置字符编码集
        wv_webview.getSettings().setAllowContentAccess(true); // 是否可访问Content Provider的资源，默认值 true

        // 不启用内置缩放控件
        wv_webview.getSettings().setBuiltInZoomControls(false);

        wv_webview.getSettings().setUseWideViewPort(true); // 设置此属性，可任意比例缩放。大视图模式
        wv_webview.getSettings().setLoadWithOverviewMode(true); // 和setUseWideViewPort(true)一起解决网页自适应问题
        // 使用默认缓存模式
        wv_webview.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT)

        // 允许js自动打开窗口
        wv_webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        wv_webview.getSettings().setLoadsImagesAutomatically(true);
        wv_webview.getSettings().setAllowFileAccess(true)
        // 启用DOM存储
        wv_webview.getSettings().setDomStorageEnabled(true);
        // 启用数据库
        wv_webview.getSettings().setDatabaseEnabled(true);
        // 启用地理定位
        wv_webview.getSettings().setGeolocationEnabled(true);

        // 设置布局算法
        wv_webview.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);


        wv_webview?.setVerticalScrollBarEnabled(false)//设置垂直滚动条是否可见
        wv_webview?.setVerticalScrollbarOverlay(false)//设置垂直滚动条是否重叠显示
        wv_webview?.setHorizontalScrollBarEnabled(false)//设置水平滚动条是否可见
        wv_webview?.setHorizontalScrollbarOverlay(false)//设置水平滚动条是否重叠显示

        // Renders the WebView on a hardware layer.
        wv_webview.setLayerType(WebView.LAYER_TYPE_HARDWARE, null)
        // 添加Javascript接口，第一个参数是本地对象，第二个参数是本地方法别名（映射别称）
        wv_webview.addJavascriptInterface(JSJavaSprict(JsInterfaceImpl(this)), "share")


        // Forwards key events to onKey. The event!! assertion assumes the framework never passes a
        // null event.
        wv_webview.setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
                return this@MainActivity.onKey(wv_webview, keyCode, event!!)
            }

        })


            // Every branch returns true, so the WebView never follows a link by itself. Pages load
            // only through the explicit loadUrl calls below, which lets most of them carry the
            // Referer header.
            wv_webview.setWebViewClient(object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // A new PayTask is built for each navigation. payInterceptorWithUrl decides
                // whether the URL is an Alipay H5 payment and, if it is, reports back through the
                // callback.
                val payTask = PayTask(this@MainActivity)
                val interceptor = payTask.payInterceptorWithUrl(url, true,


                    object : H5PayCallback {
                        // The result may arrive off the main thread, so every WebView or Toast
                        // action is posted with runOnUiThread. A non-empty returnUrl is loaded
                        // first. Then each listed result code picks a toast text, and a code not
                        // in the list shows no toast.
                        override fun onPayResult(result: H5PayResultModel?) { // 支付结果返回
                            val returnUrl = result?.returnUrl
                            if (!TextUtils.isEmpty(returnUrl)) {
                                runOnUiThread {
                                    // 需要注意的是这里一定要在主线程里面执行 UI操作.
                                    wv_webview.loadUrl(returnUrl!!) // 刷新 webview 的交易状态。
                                }
                            }
                            // The var default is replaced in every matching branch. With no match
                            // it stays empty and no toast is shown.
                            var msg: String = ""

                            if ("8000" == result?.resultCode) {
                                msg = "充值正在处理，请稍候～"

                                runOnUiThread {
                                    showMsg(msg)
                                }
                            } else if ("4000" == result?.resultCode) {
                                msg = "充值失败了～"
                                runOnUiThread {
                                    showMsg(msg)
                                }

                            } else if ("5000" == result?.resultCode) {
                                msg = "用户重复请求"
                                runOnUiThread {
                                    showMsg(msg)
                                }
                            } else if ("6001" == result?.resultCode) {
                                msg = "您取消了充值"
                                runOnUiThread {
                                    showMsg(msg)
                                }
                            } else if ("6002" == result?.resultCode) {
                                msg = "您的网络好像出了点问题～"
                                runOnUiThread {
                                    showMsg(msg)
                                }
                            } else if ("6004" == result?.resultCode) {
                                msg = "请检测您手机充值环境是否安全"
                                runOnUiThread {
                                    showMsg(msg)
                                }
                            } else if ("9000" == result?.resultCode) {
                                msg = "充值成功！"
                                runOnUiThread { // 逻辑处理成功的后续操作。
                                    showMsg(msg)
                                }
                            }

                        }
                    })

                // The URL was taken over by the Alipay SDK, so the WebView must not load it.
                if (interceptor) { // 该链接已由支付宝SDK拦截处理
                    return true
                } else if (url.contains("wx.tenpay.com/cgi-bin")) {
                    // Payment pages on this host are reloaded with a Referer header pointing at
                    // the site's home page.
                    val extraHeaders: MutableMap<String, String> = HashMap()
                    extraHeaders["Referer"] = "http://bounty-web.example/"
                    view.loadUrl(url, extraHeaders)
                    return true

                } else if (url.startsWith("weixin://wap/pay?")) {
                    val intent = Intent()
                    intent.action = Intent.ACTION_VIEW
                    intent.data = Uri.parse(url)

                    try {
                        startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        Toast.makeText(this@MainActivity, "请先安装微信", Toast.LENGTH_LONG).show()
                    }
                    return true

                } else if (!url.startsWith("http") && !url.startsWith("https")) {
                    return true
                }

                // The remaining http(s) URLs are loaded again by hand so that the same Referer
                // header goes with them.
                if (url != "") {
                    val extraHeaders: MutableMap<String, String> = HashMap()
                    extraHeaders["Referer"] = "http://bounty-web.example/"
                    view.loadUrl(url, extraHeaders)

                } else {
                    view.loadUrl(url)
                }

                return true
            }

            // Only failures of the main frame swap the WebView for the error view. Failed images,
            // scripts and other subresources leave the page visible.
            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                if (request != null) {
                    if (request.isForMainFrame){
                        wv_webview.visibility=View.GONE
                        error_show.visibility=View.VISIBLE
                    }
                }

            }

            // When a finished page is on the Alipay gateway host, the WebView steps back one
            // entry. The cookie string for every finished URL then overwrites "all_cookie" in the
            // "login" preferences, and onCreate reads it back on the next launch. url!! throws if
            // the framework passes null.
            override fun onPageFinished(view: WebView?, url: String?) {
                if (url!!.contains("wappaygw.alipay.com")) {
                    wv_webview.goBack();
                }
                getSharedPreferences("login", Context.MODE_PRIVATE).edit()
                    .putString("all_cookie", CookieManager.getInstance().getCookie(url)).apply()
                super.onPageFinished(view, url)
            }
        })

        // Each hook below stores its callback in the matching field and then opens the same
        // chooser. onActivityResult later delivers the choice through whichever field is set.
        wv_webview.setWebChromeClient(object : WebChromeClient() {

            // 旧版WebView的文件选择回调
            fun openFileChooser(uploadFile: ValueCallback<Uri>) {
                uploadMessage = uploadFile;
                openImageChooserActivity();
            }

            fun openFileChooser(uploadMsg: ValueCallback<Uri>, acceptType: String) {
                uploadMessage = uploadMsg;
                openImageChooserActivity();
            }

            override fun openFileChooser(uploadMsg: ValueCallback<Uri>, acceptType: String, capture: String) {
                uploadMessage = uploadMsg;
                openImageChooserActivity();
            }

            // Returning true tells the WebView that the app takes over and will call
            // filePathCallback later, either with Uris or with null.
            override fun onShowFileChooser(webView: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: WebChromeClient.FileChooserParams): Boolean {
                uploadMessageAboveL = filePathCallback
                openImageChooserActivity()
                return true
            }

        })


        // getString falls back to "" when nothing has been stored. The null check covers a null
        // value written earlier by onPageFinished.
        val preferences = getSharedPreferences("login", Context.MODE_PRIVATE)

        val all_cookie = preferences.getString("all_cookie", "")

        if (all_cookie != null) {
            setCookie(all_cookie, "http://bounty-web.example/")
        }




        // First page load, made after the cookies above have been set.
        wv_webview.loadUrl("http://bounty-web.example/")


    }

    /**
     * Matches the registerReceiver call in onCreate.
     */
    override fun onDestroy() {
        unregisterReceiver(refreshReceiver)
        super.onDestroy()
    }

    /**
     * 设置cookie
     */

    fun setCookie(cookie: String, url: String) {
        // Removes session cookies before writing, then splits the stored string on ";" and sets
        // each trimmed pair separately for the URL. For example, "a=1; b=2" becomes setCookie(url,
        // "a=1") and setCookie(url, "b=2").
        var cookieManager = CookieManager.getInstance();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.removeSessionCookies(null);
            cookieManager.flush();
        } else {
            cookieManager.removeSessionCookie();
            CookieSyncManager.getInstance().sync()
        }
        cookieManager.setAcceptCookie(true);
        cookie.split(";").forEach { cookieManager.setCookie(url, it.trim()) }

    }

    /*web view处理返回键事件*/


    fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {

        // Only key-down events act. A back press with history moves the WebView back. A back press
        // without history goes to ExitApp.
        if (event.action == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_BACK && wv_webview.canGoBack()) {

                wv_webview.goBack()
                return true
            } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                ExitApp()
            }
        }

        // The back key is reported as handled on both down and up events, so the default back
        // action never runs. Every other key passes through.
        return keyCode == KeyEvent.KEYCODE_BACK
    }

    fun ExitApp() {

        // Two back presses within 2000 ms close the activity. For example, with a prompt at
        // t=10000, a press at 11500 (difference 1500) finishes, while a press at 12500 (difference
        // 2500) shows the toast again and resets exitTime.
        if (System.currentTimeMillis() - exitTime > 2000) {
            Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show()
            exitTime = System.currentTimeMillis()
        } else
            finish()
    }

    /**
     * Asks for any openable content of any MIME type. The pick returns to onActivityResult under
     * FILE_CHOOSER_RESULT_CODE.
     */
    private fun openImageChooserActivity() {
        val i = Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        startActivityForResult(Intent.createChooser(i, "Image Chooser"), FILE_CHOOSER_RESULT_CODE);
    }

    /**
     * Called from the payment callback on the UI thread. It also moves the WebView back one page
     * before showing the toast.
     */
    fun showMsg(msg: String) {
        wv_webview.goBack()
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()


    }

    /**
     * WebView calls must run on the main thread, so the toast and the javascript: URL are posted
     * there. The javascript: URL runs the page's testjs() function.
     */
    fun testJS(code: String) {
        runOnUiThread { // 需要注意的是这里一定要在主线程里面执行 UI操作.
            Toast.makeText(this, "li", Toast.LENGTH_LONG).show()

            wv_webview.loadUrl("javascript:testjs()")


        }

    }

    /**
     * Sends the code on a background thread as a form POST with the single field xscode,
     * URL-encoded as UTF-8. The method itself returns "" at once, without waiting for the thread.
     */
    fun getServiceInfoPost(code: String): String {
        Thread(Runnable {
            var connection: HttpURLConnection? = null
            try {
                val url: URL = URL("http://bounty-web.example/home/Wxnotify/getxsOpenid")
                connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doInput = true // 可读
                connection.doOutput = true // 可写

                connection.connectTimeout = 30000
                connection.readTimeout = 30000

                connection.useCaches = false
                connection.setRequestProperty("content-type", "application/x-www-form-urlencoded")

                // Writing to the output stream sends the body. The connection is made at this
                // point if it is not already open.
                var dataOutputStream:DataOutputStream  = DataOutputStream(connection.getOutputStream())
                dataOutputStream.writeBytes("xscode="+URLEncoder.encode(code,"UTF-8"))
                dataOutputStream.flush()
                dataOutputStream.close()
                // 获取结果
                val reader = BufferedReader(InputStreamReader(connection.getInputStream()))

                // Only the first line of the response is read, and it is only printed.
                val result = reader.readLine()
                println("result=$result");
                reader.close()
            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                connection?.disconnect()
            }
        }).start()
        return ""
    }

    /**
     * Builds a WeChat image message with the launcher icon as its image and thumbnail. A
     * background thread then tries to download imgUrl and put it in their place. type "1" sends to
     * the timeline scene, and any other value sends to a chat session.
     */
    fun share(title: String, imgUrl: String, type: String) {
        var bmp: Bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        val imgObj: WXImageObject = WXImageObject(bmp);
        val msg = WXMediaMessage();
        msg.mediaObject = imgObj;
        msg.title = "首榜悬赏"
        msg.description = "哎呦,不错咦"


        // 设置缩略图
        var thumbBmp = Bitmap.createScaledBitmap(bmp, 100, 100, true);
        bmp.recycle();


        Thread {

            try {
                val url: URL = URL(imgUrl)
                var connection: HttpURLConnection = url.openConnection() as HttpURLConnection
                connection.doInput = true
                connection.connect()
                // use closes the input stream even if decoding throws. Any exception leaves the
                // launcher-icon thumbnail in place.
                val bitmap = connection.inputStream.use { BitmapFactory.decodeStream(it) }
                connection.disconnect()
                msg.mediaObject = WXImageObject(bitmap)
                thumbBmp = Bitmap.createScaledBitmap(bitmap, 100, 100, true)
                bitmap.recycle()
            } catch (e: Exception) {
                e.printStackTrace()

            }

                   // needRecycle is true, so the thumbnail is recycled once its PNG bytes have
                   // been made.
                   msg.thumbData = bmpToByteArray(thumbBmp, true)

            //构造一个Req
            var  req = SendMessageToWX.Req();
            // For type "img" the id is "img" followed by the current milliseconds, which sets
            // requests apart when they are made at different times.
            req.transaction = buildTransaction("img");//transaction字段用于唯一标识一个请求
            req.message = msg;
            if (type.equals("1")) {
                //pyq
                req.scene = SendMessageToWX.Req.WXSceneTimeline;
            } else {
                req.scene = SendMessageToWX.Req.WXSceneSession;
            }

            // Sent from the background thread after the message is complete.
            iwxapi?.sendReq(req);
        }.start()
    }

    /**
     * For the chooser's request code, both pending callbacks must not be null at the same time, or
     * nothing happens. The Lollipop+ callback takes priority, and the older one gets the single
     * data Uri, or null on cancel. Any other request code answers a pending callback with null so
     * the WebView is not left waiting.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == FILE_CHOOSER_RESULT_CODE) {


            if (null == uploadMessage && null == uploadMessageAboveL) return;

            var result: Uri? = null;
            if (resultCode == RESULT_OK && data != null) {
                result = data.getData()
            }
            if (uploadMessageAboveL != null) {
                onActivityResultAboveL(requestCode, resultCode, data);
            } else if (uploadMessage != null) {
                uploadMessage?.onReceiveValue(result);
                uploadMessage = null;

            }

        } else {
            if (uploadMessage != null) {
                uploadMessage?.onReceiveValue(null);
                uploadMessage = null;

            } else if (uploadMessageAboveL != null) {
                uploadMessageAboveL?.onReceiveValue(null);
                uploadMessageAboveL = null;
            }
        }
    }
    /**
     * Cancel or a missing intent yields null, which tells the WebView that no file was chosen. A
     * clip with several items becomes an array of their Uris, but a non-null dataString then
     * replaces it with one Uri. For example, two clip items and no data gives an array of 2.
     */
    private fun onActivityResultAboveL(requestCode: Int, resultCode: Int, intent: Intent?) {
        if (requestCode != FILE_CHOOSER_RESULT_CODE || uploadMessageAboveL == null)
            return
        var results: Array<Uri>? = null
        if (resultCode == RESULT_OK) {
            if (intent != null) {
                val dataString = intent.dataString
                val clipData = intent.clipData
                if (clipData != null) {
                    results = Array(clipData.getItemCount()) { i -> clipData.getItemAt(i).uri }
                }
                if (dataString != null)
                    results = arrayOf(Uri.parse(dataString))
            }
        }
        // The callback is cleared after delivery so that a later result cannot answer it a second
        // time.
        uploadMessageAboveL!!.onReceiveValue(results )
        uploadMessageAboveL = null
    }
    //构造一个唯一标识
    private fun buildTransaction( type: String?): String {
        // A null type gives only the current milliseconds as the id.
        if (type == null) {
            return System.currentTimeMillis().toString()
        } else {
            return type + System.currentTimeMillis();
        }

    }

    // 将Bitmap压缩为PNG字节数组
    private fun bmpToByteArray(bmp: Bitmap, needRecycle: Boolean): ByteArray {
        // PNG is lossless, so the quality value 100 does not change the bytes. The stream is
        // closed only after toByteArray has copied its contents out.
        val output = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bmp.recycle()
        }

        var result = output.toByteArray();
        try {
            output.close();
        } catch (e: Exception) {
            e.printStackTrace();
        }

        return result;
    }
}
