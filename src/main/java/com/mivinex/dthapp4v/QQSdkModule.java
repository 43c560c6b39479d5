/*
 * Bridges the Tencent QQ login SDK to React Native. login creates the Tencent instance on first
 * use and starts the SDK login on the current activity. It settles its promise from the listener
 * callbacks and stores the returned access token and open id on that instance. updateUserInfo
 * depends on that session: it builds a UserInfo request from the instance's token and resolves
 * with the raw response text. Activity results with the two listed request codes are forwarded to
 * Tencent, and logout only resolves with null without touching any state.
 */
package com.mivinex.dthapp4v;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

public class QQSdkModule extends ReactContextBaseJavaModule implements ActivityEventListener {

    private String TAG = QQSdkModule.class.getName();

    /**
     * Passed to Tencent.createInstance only when login first creates the instance, so changing it
     * later does not affect an instance that already exists.
     */
    private String mAppId = "YOUR_QQ_APP_ID";

    /**
     * Authority string handed to createInstance together with the app id.
     */
    private String mAppAuthorities = "com.mivinex.dthapp4v.fileprovider";

    private ReactApplicationContext mContext = null;

    public QQSdkModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mContext = reactContext;
        // Registering as an activity listener is what makes onActivityResult run at all; without
        // it Tencent never receives login results from this module.
        mContext.addActivityEventListener(this);
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // request codes whose results are handed back to the Tencent SDK
        if (requestCode == 11101 ||
                requestCode == 10102) {
            // No listener is given here; the only listener this module supplies to the SDK is the
            // one passed to mTencent.login.
            Tencent.onActivityResultData(requestCode, resultCode, data, null);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    /**
     * Created by the first login and reused afterwards; updateUserInfo treats null as not logged
     * in.
     */
    private Tencent mTencent = null;

    /**
     * Holds the pending login listener until one of its callbacks clears it; each login call
     * overwrites it, so a second login before the first settles drops the first reference.
     */
    IUiListener mLoginListener = null;

    IUiListener mUserInfoListener = null;

    private UserInfo mInfo;

    @ReactMethod
    void updateUserInfo(Promise promise){
        // Rejects both before any login and when the stored session is no longer valid.
        if(mTencent == null || !mTencent.isSessionValid())
        {
            promise.reject("UPDATE_ERRROR","Login first");
        }
        else
        {
            IUiListener userInfoListener = new IUiListener() {
                @Override
                public void onComplete(Object o) {
                    Log.d(TAG,"updateUserInfo ! " + o.toString());
                    promise.resolve(o.toString());
                    mLoginListener = null;
                }

                @Override
                public void onError(UiError uiError) {
                    Log.d(TAG,"onError !  " + uiError.errorDetail);
                    promise.reject("LOGIN_ERROR",uiError.errorMessage);
                    mLoginListener = null;
                }

                @Override
                public void onCancel() {
                    Log.d(TAG,"onCancel !  ");
                    promise.reject("LOGIN_ERROR","");
                    mLoginListener = null;
                }
            };
            // The QQToken carries the access token and open id that login's onComplete stored on
            // mTencent.
            mInfo = new UserInfo(mContext.getApplicationContext(), mTencent.getQQToken());
            mInfo.getUserInfo(userInfoListener);
        }
    }

    @ReactMethod
    public void login(Promise promise){
        if(mTencent == null){
            // Only the first login creates the instance; later logins reuse it along with any
            // session it already holds.
            mTencent = Tencent.createInstance(mAppId,mContext.getApplicationContext(),mAppAuthorities);
        }

        mLoginListener = new IUiListener(){

            @Override
            public void finalize() {
                Log.d(TAG,"finalize");
            }

            @Override
            public void onComplete(Object o) {
                if(o == null)
                {
                    Log.d(TAG,"登录失败 ! 返回为空");
                    promise.reject("LOGIN_ERROR","");
                    return;
                }

                JSONObject response = (JSONObject) o;
                if(response != null)
                {
                    if (response.length() == 0){
                        Log.d(TAG,"登录失败 ! 返回为空");
                        promise.reject("LOGIN_ERROR","");
                        return;
                    }
                }
                Log.d(TAG,"login !");

                try{
                    // getString throws JSONException when any of the three keys is missing, and
                    // the catch turns that into a rejection; empty values skip storing the session
                    // but still resolve.
                    String token = response.getString("access_token");
                    String expires = response.getString("expires_in");
                    String openId = response.getString("openid");

                    if(!TextUtils.isEmpty(token)&&!TextUtils.isEmpty(expires)
                            &&!TextUtils.isEmpty(openId)){
                        mTencent.setAccessToken(token,expires);
                        mTencent.setOpenId(openId);
                    }

                    // Resolves with the whole response serialized as JSON text, so JavaScript gets
                    // the token fields as a string to parse.
                    promise.resolve(o.toString());
                }
                catch (Exception e)
                {
                    promise.reject("LOGIN_ERROR",e.getMessage());
                }

                mLoginListener = null;
            }

            @Override
            public void onError(UiError uiError) {
                Log.d(TAG,"onError !  " + uiError.errorDetail);
                promise.reject("LOGIN_ERROR",uiError.errorMessage);
                mLoginListener = null;
            }

            @Override
            public void onCancel() {
                Log.d(TAG,"onCancel !  ");
                promise.reject("LOGIN_ERROR","");
                mLoginListener = null;
            }

        };

        // "all" is the permission scope requested from the SDK, and the listener above receives
        // the outcome.
        mTencent.login(mContext.getCurrentActivity(),"all",mLoginListener);
    }

    @ReactMethod
    public void logout(Promise promise){
        promise.resolve(null);
    }

    @Override
    public String getName() {
        // JavaScript reaches this module as NativeModules.QQSdk.
        return "QQSdk";
    }
}
