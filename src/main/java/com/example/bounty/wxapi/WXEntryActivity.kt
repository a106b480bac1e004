/*
 * Receives WeChat SDK callbacks and, after a successful login authorization, sends the returned
 * code to the server. onCreate builds the IWXAPI and hands it the launching intent, which leads to
 * onResp or onReq. On success a background thread POSTs the code and transaction as a form and
 * toasts the first response line on the UI thread.
 */
package com.example.bounty.wxapi

import android.app.Activity
import android.os.Bundle
import android.widget.Toast
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

class WXEntryActivity : Activity(), IWXAPIEventHandler {

  val app_id="YOUR_WECHAT_APP_ID"
  private var iwxapi:IWXAPI?=null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    iwxapi=WXAPIFactory.createWXAPI(this,app_id,true)
     iwxapi?.registerApp(app_id)
     // Passing this as the handler makes the SDK call onResp or onReq for the intent that launched
     // the activity.
     iwxapi?.handleIntent(intent, this)
  }


  override fun onResp(resp: BaseResp?) {
    if (resp != null && resp.type == ConstantsAPI.COMMAND_SENDAUTH) {
      if (resp.errCode == BaseResp.ErrCode.ERR_OK){
       //获取微信授权返回的code
        val code = (resp as SendAuth.Resp).code
        //获取请求时传入的transaction参数
       val xuserid=resp.transaction
        //调用服务器端方法，获取对应信息
        Thread { getServiceInfoPost(code,xuserid) }.start()
      }else{
          //获取失败提示信息
        Toast.makeText(this,"授权失败，请退出重新试一下", Toast.LENGTH_LONG).show()
      }
    }
    // This runs for every response, so the activity closes at once while the started thread keeps
    // running and later posts toasts through runOnUiThread.
    finish()
  }

  override fun onReq(req: BaseReq?) {
    finish()
  }

  //获取服务器数据的post
   fun getServiceInfoPost(code:String, xuserid:String){
       var httpURLConnection: HttpURLConnection? = null
        var inputStream: InputStream? = null

      try {
        val url= URL(  "https://api.example/home/Wxnotify/getxsOpenid")
        httpURLConnection= url.openConnection() as HttpURLConnection
          httpURLConnection.requestMethod = "POST"
          //打开读取属性，默认即为true
          httpURLConnection.doInput = true
          //打开写入属性
          httpURLConnection.doOutput = true
          // The POST waits up to 30000 ms to connect and 30000 ms per read.
          httpURLConnection.connectTimeout = 30000
          httpURLConnection.readTimeout = 30000
          httpURLConnection.useCaches = false
          httpURLConnection.setRequestProperty("content-type", "application/x-www-form-urlencoded")
          // The code and xuserid are URL-encoded separately, giving a body like
          // xscode=abc&xuserid=42.
          val requestParam1 = URLEncoder.encode(code,"UTF-8")
      val outputStream = DataOutputStream(httpURLConnection.outputStream)
      //将要上传的内容写入流中
      outputStream.writeBytes("xscode=$requestParam1")
      //参数
      val requestParam2 = URLEncoder.encode(xuserid, "UTF-8")
      outputStream.writeBytes("&xuserid=$requestParam2")
      // 刷新、关闭流
      outputStream.flush()
      outputStream.close()
      //获取服务器返回的输入流
      inputStream = httpURLConnection.inputStream
      val reader = BufferedReader(InputStreamReader(inputStream))
      //读取一行返回数据
      val result=reader.readLine()
       // Only the first line of the reply is read. If the body is empty, readLine returns null and
       // the toast shows the text null.
       runOnUiThread { Toast.makeText(this,""+result,Toast.LENGTH_LONG).show() }
      reader.close()
    } catch (e: IOException) {
        // Any IOException, including a timeout or an error status when reading the input stream,
        // ends in the same failure toast.
        runOnUiThread { Toast.makeText(this,"授权失败，请退出重新试一下",Toast.LENGTH_LONG).show() }
    } finally {
      httpURLConnection?.disconnect()
    }

  }

}
