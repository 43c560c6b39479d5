/*
 * Bridges WeChat login to React Native, with results reaching JavaScript as OnWeChatEvent device
 * events rather than through promises. login registers the app with the WeChat API on first use,
 * sends an auth request and resolves right away. A later intent whose msgType is WeChat_GetToken
 * carries the token JSON in msgData; its fields are saved in static fields and its raw text is
 * forwarded to JavaScript. updateUserInfo then chains HTTP calls through WeChatResultHandler:
 * message 2 checks the token, 3 refreshes it when the check fails, and 4 fetches the profile,
 * which is emitted as WeChat_GetInfo. The static token fields outlive any one module instance and
 * are shared by all these steps.
 */
package com.mivinex.dthapp4v;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.mivinex.dthapp4v.wxapi.WeChatHttpClient;
import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class WeChatModule extends ReactContextBaseJavaModule implements ActivityEventListener {

    private static String TAG = "com.mivinex.dthapp4v.WeChatModule";

    /**
     * Used both to create the API object and to register the app, and also returned by getAppId.
     */
    private static final String mId = "YOUR_WECHAT_APP_ID";

    private ReactApplicationContext mContext = null;

    private DeviceEventManagerModule.RCTDeviceEventEmitter mJsModule = null;

    /**
     * Set by init or by the first login; login creates and registers the API only while this is
     * false.
     */
    private boolean mInit = false;

    private IWXAPI api;

    /**
     * Created lazily by login or updateUserInfo; the last argument of each WeChatHttpClient call
     * is the code that handleMessage switches on.
     */
    private WeChatResultHandler handler;

    /**
     * msgType value that marks an intent carrying the token JSON.
     */
    private String MSGGETTOKEN = "WeChat_GetToken";

    /**
     * Static, so a token saved through one module instance is still present after a JavaScript
     * reload creates another; updateUserInfo requires openId and accessToken to be non-null.
     */
    private static String openId;

    private static String accessToken;

    private static String refreshToken;

    private static String scope;

    public WeChatModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mContext = reactContext;
        mContext.addActivityEventListener(this);
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Log.d(TAG,"onActivityResult");
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Intents without msgType are ignored entirely.
        String type = intent.getStringExtra("msgType");
        Log.d(TAG,"onNewIntent ! type:" + type);

        if(type != null)
        {
            String msgData = intent.getStringExtra("msgData");
            Log.d(TAG,"onNewIntent ! msgData received");
            if(type.equals(MSGGETTOKEN)){
                // Only the token message is parsed; if a key is missing, getString throws, and the
                // fields assigned before it keep their new values while the rest stay unchanged.
                try{
                    JSONObject json = new JSONObject(msgData);
                    openId = json.getString("openid");
                    accessToken = json.getString("access_token");
                    refreshToken = json.getString("refresh_token");
                    scope = json.getString("scope");
                }catch (JSONException e){
                    Log.e(TAG,e.getMessage());
                }
            }

            // Looked up on first use and cached; every msgType is forwarded to JavaScript with its
            // raw msgData, not only the token message.
            if(mJsModule == null)
            {
                mJsModule =   mContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
            }

            if(mJsModule != null)
            {
                WritableMap eventToJson = new WritableNativeMap();
                eventToJson.putString("type",type);
                eventToJson.putString("data",msgData);
                mJsModule.emit("OnWeChatEvent", eventToJson);
            }
            else
            {
                Log.e(TAG,"mJsModule is null");
            }
        }
    }

    @ReactMethod
    public void init(Promise promise){
        // Calling init again replaces the API object and registers once more.
        api = WXAPIFactory.createWXAPI(getReactApplicationContext(), mId, true);
        api.registerApp(mId);
        mInit = true;
        promise.resolve(null);
    }

    @ReactMethod
    public void login(Promise promise)
    {
        if(mJsModule == null)
        {
            mJsModule =   mContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
        }

        // Handler() binds to the Looper of the thread that first calls login or updateUserInfo,
        // which both create it.
        if(handler == null)
            handler = new WeChatResultHandler();


        if(!mInit)
        {
            // Same setup as init, so JavaScript does not need to call init first.
            api = WXAPIFactory.createWXAPI(getReactApplicationContext(), mId, true);
            api.registerApp(mId);
            mInit = true;
        }

        // Checked on every login; when the app is not installed, no request is sent.
        if (!api.isWXAppInstalled()) {
            promise.reject("ERROR_NOT_INSTALLED","ERROR_NOT_INSTALLED");
            return;
        }

        //获取code
        final SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo,snsapi_friend";
        req.state = "none";
        api.sendReq(req);
        // Resolving here only means the request was sent; the token arrives later through
        // onNewIntent and reaches JavaScript as an event.
        promise.resolve(null);
    }

    @ReactMethod
    void updateUserInfo(Promise promise){
        // Both values come from the token intent or a later refresh, and until one arrives this
        // rejects.
        if(accessToken == null || openId == null)
        {
            promise.reject("ERROR_UPDATE_USERINFO","Please get token first");
            return;
        }
        // A module made after a JavaScript reload finds the static token but has not logged in.
        if(mJsModule == null)
        {
            mJsModule =   mContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
        }
        if(handler == null)
            handler = new WeChatResultHandler();
        // result arrives in the handler as message 2 (token check)
        WeChatHttpClient.request(handler,String.format("https://api.weixin.qq.com/sns/auth?access_token=%s&openid=%s", accessToken,openId), 2);
        // Resolves before any HTTP reply; the profile or an error reaches JavaScript later as a
        // WeChat_GetInfo event.
        promise.resolve(null);
    }

    // 获取编码
    private static String getEncoding(String str)
    {
        // Returns the first charset in the list whose encode-then-decode round trip reproduces
        // str, or an empty string when none does; GB2312 is tried first, so a plain ASCII string
        // returns GB2312, and charsets the runtime lacks throw and are skipped by the empty catch.
        String encode = "";
        String[] encodes = new String[]{"GB2312", "ISO-8859-1", "UTF-8", "GBK", "Big5", "UTF-16LE", "Shift_JIS", "EUC-JP"};
        for (int i = 0; i < encodes.length; i++)
        {
            encode = encodes[i];
            try
            {
                if (str.equals(new String(str.getBytes(encodes[i]), encodes[i])))
                {
                    return encode;
                }
            }catch (Exception e) {}
        }
        return "";
    }

    /**
     * Each case reads the reply from the message Bundle under result, or under imgdata for the
     * image, and may start the next request with a new code.
     */
    private class WeChatResultHandler extends Handler {
        public WeChatResultHandler() {
            super();
        }

        @Override
        public void handleMessage(Message msg) {
            int type = msg.what;
            Bundle data = msg.getData();

            switch (type) {
                // user info response
                case 4: {
                    try{
                        final JSONObject info = new JSONObject(data.getString("result"));
                        Log.d(TAG,"GET_INFO :" + info.toString());
                        String imgUrl = info.getString("headimgurl");
                        // The head image download starts as message 5 before the nickname and the
                        // other fields are read, so it is sent even if a later key is missing.
                        WeChatHttpClient.downloadImage(handler,imgUrl, 5);

                        // The nickname is re-decoded as UTF-8 from its bytes in the detected
                        // charset; that result is only logged, and the event carries the
                        // unmodified info JSON.
                        String charcode = getEncoding(info.getString("nickname"));
                        String nickname = "nickname: " + new String(info.getString("nickname").getBytes(charcode), "utf-8");
                        String sex = "sex: " + info.getString("sex");
                        String province = "province: " + info.getString("province");
                        String city = "city: " + info.getString("city");
                        String country = "country: " + info.getString("country");
                        Log.d(TAG,"nickname : " + nickname + " sex : " + sex + " province : " + province + " city : " + city + " country : " + country);

                        // Posted rather than called directly, so the event goes out after this
                        // message has been handled.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                emitInfo(info.toString());
                            }
                        });
                    }catch (JSONException e){
                        Log.e(TAG,e.getMessage());
                        // Reply text that is not valid JSON goes out unchanged.
                        emitInfo(data.getString("result"));
                    }catch (UnsupportedEncodingException e){
                        Log.e(TAG,e.getMessage());
                    }

                }
                break;
                // head image download
                case 5: {
                    byte[] img = data.getByteArray("imgdata");
                    if (img != null) {
                        BitmapFactory.decodeByteArray(img, 0, img.length);
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }
                break;
                // token check response
                case 2: {
                    try{
                        JSONObject json = new JSONObject(data.getString("result"));
                        // errcode 0 means the token is still accepted, so the profile is fetched
                        // directly as message 4; any other code tries a refresh as message 3 with
                        // the stored refreshToken, and a reply without errcode is only logged and
                        // emits no event.
                        if (json.getInt("errcode") != 0) {
                            WeChatHttpClient.request(handler,
                                    String.format("https://api.weixin.qq.com/sns/oauth2/refresh_token?appid=%s&grant_type=refresh_token&refresh_token=%s", "YOUR_WECHAT_REFRESH_APP_ID", refreshToken), 3);
                        } else {
                            WeChatHttpClient.request(handler,String.format("https://api.weixin.qq.com/sns/userinfo?access_token=%s&openid=%s",accessToken, openId), 4);
                        }
                    }catch (JSONException e){
                        Log.e(TAG,e.getMessage());
                    }
                }
                break;
                // token refresh response
                case 3: {
                    try{
                        JSONObject json = new JSONObject(data.getString("result"));
                        // The refreshed values replace the static token fields before the profile
                        // request, so later updateUserInfo calls use the new token.
                        openId = json.getString("openid");
                        accessToken = json.getString("access_token");
                        refreshToken = json.getString("refresh_token");
                        scope = json.getString("scope");

                        WeChatHttpClient.request(handler,String.format("https://api.weixin.qq.com/sns/userinfo?access_token=%s&openid=%s",accessToken, openId), 4);
                    }catch (JSONException e){
                        // Any fields assigned before the missing key keep their new values.
                        Log.e(TAG,e.getMessage());
                        emitInfo(data.getString("result"));
                    }
                }
                break;
                default:
                    break;
            }
        }

        /**
         * Hands the user info to JavaScript. An error answer (errcode and errmsg instead of the
         * fields) ends the chain and goes out the same way, since JavaScript waits for this event.
         * mJsModule is set in login or updateUserInfo.
         */
        private void emitInfo(String result) {
            WritableMap eventToJson = new WritableNativeMap();
            eventToJson.putString("type","WeChat_GetInfo");
            eventToJson.putString("data",result);
            mJsModule.emit("OnWeChatEvent", eventToJson);
        }
    }

    /**
     * Static, so other classes can read the app id without a module instance.
     */
    public static String getAppId()
    {
        return mId;
    }

    @Override
    public String getName() {
        // JavaScript reaches this module as NativeModules.WeChat and listens for OnWeChatEvent
        // through the device event emitter.
        return "WeChat";
    }
}
