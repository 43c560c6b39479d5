// Stand-in for the QQ SDK's Tencent, a sign-in service that is not rebuilt here. login starts the
// QQ app's login for result (request code 11101) and keeps the listener; onActivityResultData
// hands that result to it: RESULT_OK with a JSON "key_response" extra gives onComplete, RESULT_CANCELED
// onCancel, anything else onError. The session's token and openid are kept here.
package com.tencent.tauth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import com.tencent.connect.auth.QQToken;

import org.json.JSONObject;

public class Tencent {
    public static final int REQUEST_LOGIN = 11101;
    public static final String QQ_PACKAGE = "com.tencent.mobileqq";
    public static final String EXTRA_RESPONSE = "key_response";

    private static IUiListener sLoginListener;

    private final String mAppId;
    private String mAccessToken;
    private String mOpenId;
    private long mExpiresAt;

    private Tencent(String appId) {
        mAppId = appId;
    }

    /**
     * Context and authorities are ignored, and each call makes a new instance, where the QQ SDK
     * reuses one.
     */
    public static Tencent createInstance(String appId, Context context, String authorities) {
        return new Tencent(appId);
    }

    public int login(Activity activity, String scope, IUiListener listener) {
        sLoginListener = listener;
        Intent intent = new Intent(Intent.ACTION_VIEW).setPackage(QQ_PACKAGE)
                .putExtra("app_id", mAppId).putExtra("scope", scope);
        try {
            activity.startActivityForResult(intent, REQUEST_LOGIN);
            return 0;
        } catch (ActivityNotFoundException e) {
            sLoginListener = null;
            listener.onError(new UiError(-1, "QQ is not installed", e.getMessage()));
            return -1;
        }
    }

    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        IUiListener target = listener != null ? listener : sLoginListener;
        if (requestCode != REQUEST_LOGIN || target == null) {
            return false;
        }
        sLoginListener = null;
        if (resultCode == Activity.RESULT_CANCELED) {
            target.onCancel();
            return true;
        }
        try {
            if (resultCode != Activity.RESULT_OK) {
                throw new IllegalStateException("result code " + resultCode);
            }
            target.onComplete(new JSONObject(data.getStringExtra(EXTRA_RESPONSE)));
        } catch (Exception e) {
            target.onError(new UiError(-1, e.getMessage(), String.valueOf(data)));
        }
        return true;
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        mAccessToken = accessToken;
        mExpiresAt = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
    }

    public void setOpenId(String openId) {
        mOpenId = openId;
    }

    public boolean isSessionValid() {
        return getQQToken().isSessionValid();
    }

    /**
     * Builds a new token on each call, so a token taken earlier misses later setAccessToken or
     * setOpenId calls; the QQ SDK returns the token it holds.
     */
    public QQToken getQQToken() {
        return new QQToken(mAppId, mAccessToken, mOpenId, mExpiresAt);
    }
}
