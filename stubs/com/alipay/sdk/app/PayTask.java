package com.alipay.sdk.app;

import android.app.Activity;
import android.net.Uri;

import com.alipay.sdk.util.H5PayResultModel;

/**
 * Stand-in for Alipay's PayTask: Alipay is a billing service whose SDK pay flow calls Alipay's
 * servers, which must never be contacted here. Compiled with the tests, it comes before the real
 * SDK on the test class path. It takes Alipay cashier links, lets every other URL pass, and answers
 * unpaid (6001, the cashier left) on a background thread; only a test's own call to answerNextWith
 * makes the next cashier link answer another code.
 */
public class PayTask {
    private static final String UNPAID = "6001";
    private static String nextAnswer = UNPAID;

    public PayTask(Activity activity) {
    }

    public static void answerNextWith(String resultCode) {
        nextAnswer = resultCode;
    }

    public boolean payInterceptorWithUrl(String url, boolean isShowPayLoading, H5PayCallback callback) {
        if (!url.matches("https?://[^/?#]*alipay\\.com/cashier/.*")) {
            return false;
        }
        H5PayResultModel result = new H5PayResultModel();
        result.setResultCode(nextAnswer);
        result.setReturnUrl(Uri.parse(url).getQueryParameter("return_url"));
        nextAnswer = UNPAID;
        new Thread(() -> callback.onPayResult(result)).start();
        return true;
    }
}
