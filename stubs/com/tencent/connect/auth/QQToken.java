// Stand-in for the QQ SDK's QQToken: the signed-in session.
package com.tencent.connect.auth;

public class QQToken {
    private final String mAppId;
    private final String mAccessToken;
    private final String mOpenId;
    private final long mExpiresAt;

    /**
     * Unlike the SDK's QQToken, which is built from the app id alone, this stub takes the whole
     * session at once.
     */
    public QQToken(String appId, String accessToken, String openId, long expiresAt) {
        mAppId = appId;
        mAccessToken = accessToken;
        mOpenId = openId;
        mExpiresAt = expiresAt;
    }

    public String getAppId() {
        return mAppId;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public String getOpenId() {
        return mOpenId;
    }

    public boolean isSessionValid() {
        return mAccessToken != null && mOpenId != null && System.currentTimeMillis() < mExpiresAt;
    }
}
