/*
 * Receives WeChat's sign-in response through the SDK's onResp. A successful authorization's code
 * goes to WeChat's token endpoint, and the handler later starts MainActivity with the answer as
 * extras. The screen finishes straight after each response, so the handler, not the activity,
 * carries the token on.
 */
package com.mivinex.dthapp4v.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.mivinex.dthapp4v.MainActivity;
import com.mivinex.dthapp4v.WeChatModule;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat calls this after sign-in. The code it brings is exchanged for a token, which is handed to
 * MainActivity as a "WeChat_GetToken" message for WeChatModule.onNewIntent.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private static String TAG = "WXEntryActivity";

    private static final String mSecret = "YOUR_WECHAT_APP_SECRET";

    private IWXAPI api;

    /**
     * Created without a Looper, so it runs on the thread that built the activity, while the HTTP
     * answer is produced on an OkHttp thread. msg.what is not checked.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Intent intent = new Intent(WXEntryActivity.this, MainActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity and delivers this intent to
            // its onNewIntent instead of creating a new one. It also closes any screens above it.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("msgType", "WeChat_GetToken");
            intent.putExtra("msgData", msg.getData().getString("result"));
            startActivity(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, WeChatModule.getAppId(), true);
        // handleIntent returns false for an intent the SDK cannot handle; the screen then closes
        // without any callback.
        if (!api.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the latest delivery.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.d(TAG, "onResp ! errCode : " + resp.errCode);
        // Cancelled, denied or non-auth responses skip the token request but still finish the
        // screen.
        if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            WeChatHttpClient.request(handler, String.format("https://api.weixin.qq.com/sns/oauth2/access_token?appid=%s&secret=%s&code=%s&grant_type=authorization_code",
                    WeChatModule.getAppId(), mSecret, ((SendAuth.Resp) resp).code), 1);
        }
        // The token answer is handed on by the handler after this screen has closed.
        finish();
    }
}
