package com.mivinex.dthapp4v;

import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.IOException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Exposed to JavaScript as "HttpsNative"; each post returns a promise settled from OkHttp's
 * callback thread.
 */
public class HttpsNativeModule extends ReactContextBaseJavaModule {

    private static String TAG = HttpsNativeModule.class.getName();


    /**
     * Pending calls keyed by the url string given to post; a second post to the same url replaces
     * the entry, so cancel(url) reaches only the latest call. OkHttp's callback threads remove
     * entries too, so the map is a concurrent one.
     */
    private Map<String, Call> dataMap = new ConcurrentHashMap<>();

    private static int CONNECT_TIMEOUT = 10000;
    private static int READ_TIMEOUT = 10000;
    private static int WRITE_TIMEOUT = 10000;
    OkHttpClient mOkHttpClient;

    private static class TrustAllManager implements X509TrustManager {

        @Override
        public void checkClientTrusted(X509Certificate[] chain,
                                       String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain,
                                       String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }

    }

    TrustAllManager mTrustAllManager = new TrustAllManager();


    public HttpsNativeModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // Only the connect timeout is applied; reads and writes keep OkHttp's defaults.
        mOkHttpClient = new OkHttpClient.Builder()
                .connectTimeout(CONNECT_TIMEOUT, TimeUnit.MILLISECONDS)  //连接超时
                .build();
    }

    private SSLSocketFactory createSSLSocketFactory(TrustAllManager mTrustAllManager) {
        SSLSocketFactory ssfFactory = null;
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, new TrustManager[]{mTrustAllManager}, new SecureRandom());
            ssfFactory = sc.getSocketFactory();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ssfFactory;
    }

    @ReactMethod
    public void post(String url, String json, final Promise promise) {

        Log.d(TAG, "url :" + url + " json : " + json);
        // The body is the raw json string sent with a JSON content type.
        final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(JSON, json);
        // A malformed url throws from the builder and rejects with "POST_ERROR", a different code
        // from the "ERROR_POST" used for network and HTTP failures.
        try {
            final Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();
            Call call = mOkHttpClient.newCall(request);
            dataMap.put(url, call);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.d(TAG, "onFailure !" + e.toString() + " url :" + call.request().url().toString());
                    // A call stopped by cancel() leaves its promise unsettled; cancel() has
                    // already removed its map entry. A call removes only its own entry, not a
                    // later post's to the same url.
                    if (!call.isCanceled()) {
                        dataMap.remove(url, call);
                        promise.reject("ERROR_POST", e.getMessage());
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    dataMap.remove(url, call);
                    // Non-2xx responses reject with the status, e.g. "http code :404", and the
                    // body is closed unread.
                    if (response.isSuccessful()) {
                        // string() reads the whole body into memory and closes it.
                        String str = response.body().string();
                        Log.d(TAG, "onResponse" + str);
                        promise.resolve(str);
                    } else {
                        response.close();
                        promise.reject("ERROR_POST", "http code :" + response.code());
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            promise.reject("POST_ERROR", e.toString());
        }
    }

    @ReactMethod
    public void cancel(String url) {

        // An empty url cancels every pending call; otherwise only the call stored under that exact
        // string.
        if (url.isEmpty()) {
            for (String tag : dataMap.keySet()) {
                dataMap.get(tag).cancel();
            }
            dataMap.clear();
        } else {
            Call call = dataMap.get(url);
            if (call != null)
                call.cancel();
            dataMap.remove(url);
        }
    }

    @Override
    public String getName() {
        // JavaScript looks the module up under this name.
        return "HttpsNative";
    }
}
