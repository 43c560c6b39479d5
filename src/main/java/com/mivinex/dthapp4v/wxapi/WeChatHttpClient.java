/*
 * Runs GET requests on OkHttp's own threads and posts each successful answer to the caller's
 * Handler, which handles it on its own thread. request and downloadImage differ only in whether
 * the body is read as text or as bytes.
 */
package com.mivinex.dthapp4v.wxapi;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * GETs WeChat's URLs off the main thread and hands each answer to the handler as message `what`:
 * the body text under "result", or the bytes under "imgdata". A failed request is only logged.
 */
public class WeChatHttpClient {
    private static String TAG = "WeChatHttpClient";

    /**
     * A single shared client, so every request reuses the same connection pool and dispatcher.
     */
    private static OkHttpClient mOkHttpClient = new OkHttpClient();

    public static void request(Handler handler, String url, int what) {
        get(handler, url, what, false);
    }

    public static void downloadImage(Handler handler, String url, int what) {
        get(handler, url, what, true);
    }

    private static void get(final Handler handler, String url, final int what, final boolean bytes) {
        try {
            mOkHttpClient.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e(TAG, "request failed ! " + call.request().url() + " " + e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // A non-2xx status is logged and the response closed to release its
                    // connection; no message is sent.
                    if (!response.isSuccessful()) {
                        Log.e(TAG, "request failed ! " + call.request().url() + " http code :" + response.code());
                        response.close();
                        return;
                    }
                    Bundle data = new Bundle();
                    // Either read takes the whole body and closes it, so the body is read only
                    // once.
                    if (bytes) {
                        data.putByteArray("imgdata", response.body().bytes());
                    } else {
                        data.putString("result", response.body().string());
                    }
                    // obtainMessage takes a pooled Message with `what` already set; sendMessage
                    // queues it for the Handler's thread.
                    Message msg = handler.obtainMessage(what);
                    msg.setData(data);
                    handler.sendMessage(msg);
                }
            });
        } catch (IllegalArgumentException e) {
            // Request.Builder.url throws this for a malformed URL, before anything is enqueued.
            Log.e(TAG, "request failed ! " + e.getMessage());
        }
    }
}
