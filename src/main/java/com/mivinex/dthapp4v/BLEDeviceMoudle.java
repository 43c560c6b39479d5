/*
 * Connects a Bluetooth LE device module to React Native. Each JS call starts an operation on the
 * BleManager singleton and parks its Promise in a field for that kind of operation. A broadcast
 * receiver registered on the current activity then settles that Promise when a status intent
 * arrives. If nothing is waiting, the receiver emits an "onBleDeviceEvent" to JS instead. init()
 * registers the receiver and starts listening once an activity exists, and release() undoes this
 * on host or catalyst destruction; the static mConnected gates every file operation.
 */
package com.mivinex.dthapp4v;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.mivinex.dthapp4v.ble.BleDataHelper;
import com.mivinex.dthapp4v.ble.BleManager;
import com.mivinex.dthapp4v.ble.BleStatusHelper;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

/**
 * JS sees this module under getName(); the lifecycle listener lets init() be retried on resume and
 * undone on destroy.
 */
public class BLEDeviceMoudle extends ReactContextBaseJavaModule implements LifecycleEventListener {
    private static String TAG = "BLEDeviceMoudle";

    private BleReceiver mBleReceiver = null;
    private ReactApplicationContext mContect = null;
    /**
     * Makes init() and release() run once each, because initialize(), onHostResume() and the two
     * destroy callbacks can call them repeatedly.
     */
    private boolean mInit = false;
    /**
     * Static, so the value is shared by every instance of the module. Status 2 sets it; status 1,
     * 3 and 9 and release() clear it.
     */
    private static boolean mConnected = false;
    /**
     * Fetched in init(); the receiver and release() only emit after init() has set it.
     */
    private DeviceEventManagerModule.RCTDeviceEventEmitter mJSModule = null;
    private boolean mEnabled = false;

    /**
     * A non-null promise means that operation is in flight. Further calls are rejected until the
     * receiver, or release() once the receiver is gone, settles it and sets the field back to null.
     */
    private Promise mConnectedPromise = null;
    /**
     * Only set while connected; resolved by status 3 or by release().
     */
    private Promise mDisconnectedPromise = null;
    /**
     * Resolved by status 7; rejected by status 3, status 9 or release().
     */
    private Promise mClearFilePromise = null;
    /**
     * Resolved by status 5 with the file map.
     */
    private Promise mReceiveFilePromise = null;
    /**
     * Resolved by status 4 with the count.
     */
    private Promise mGetFileCountPromise = null;

    /**
     * Answered with true by status 8 and false by status 9, or by release() with the adapter state
     * at that moment.
     */
    private Promise mRequestEnabledPromise = null;

    /**
     * No setup happens here because there may be no activity yet; initialize() makes the first
     * attempt.
     */
    public BLEDeviceMoudle(ReactApplicationContext reactContext) {
        super(reactContext);
        mContect = reactContext;
    }

    private void init()
    {
        if(mInit){
            return;
        }
        // Nothing is set up before there is an activity to hold the receiver; onHostResume runs
        // init() again once there is one.
        if(mContect.getCurrentActivity() == null){
            return;
        }
        Log.d(TAG,"init");
        // The flag is set before any work, so a repeat call returns early even if registration
        // later throws.
        mInit = true;

        if (mJSModule == null){
            mJSModule = mContect.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
        }

        if(mBleReceiver ==null && mContect.getCurrentActivity() != null)  {
            mBleReceiver = new BleReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("cn.ccdt.ble.cmd.status");
            // From Android 13 (API 33) a runtime-registered receiver must state whether it is
            // exported; RECEIVER_NOT_EXPORTED lets only this app's broadcasts in.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                mContect.getCurrentActivity().registerReceiver(mBleReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                mContect.getCurrentActivity().registerReceiver(mBleReceiver, intentFilter);
            }
        }

        BleDataHelper.getInstance();
        BleManager.getInstance().startListening();
        // The status helper keeps this activity until release() hands it null.
        BleStatusHelper.getInstance().setActivity(mContect.getCurrentActivity());
    }

    private void release()
    {
        if(!mInit){
            return;
        }
        Log.d(TAG,"release");
        mInit = false;

        // After the unregister below no status 3 will arrive, so JS gets the same disconnect event
        // the receiver would have sent.
        if(mConnected){
            WritableMap pushmsg = new WritableNativeMap();
            pushmsg.putString("type","onDisconnected");
            pushmsg.putBoolean("disConnected",true);
            mJSModule.emit("onBleDeviceEvent",pushmsg);

            // Cleared here because the receiver, which normally clears it, is about to go.
            mConnected = false;
            BleManager.getInstance().disconnect();
        }

        if(mBleReceiver != null) {
            mContect.getCurrentActivity().unregisterReceiver(mBleReceiver);
            mBleReceiver = null;
        }

        // No status reaches this module once the receiver is gone, so the requests still waiting
        // are settled here.
        mConnectedPromise = rejectPending(mConnectedPromise);
        rejectLinkRequests();
        // A waiting disconnect resolves rather than rejects, since the link is dropped anyway.
        if(mDisconnectedPromise != null){
            mDisconnectedPromise.resolve(null);
            mDisconnectedPromise = null;
        }
        if(mRequestEnabledPromise != null){
            // Answers with the adapter's current state, because status 8 or 9 can no longer
            // arrive.
            mRequestEnabledPromise.resolve(BleManager.getInstance().isEnabled());
            mRequestEnabledPromise = null;
        }

        // Listening stops only after every waiting request has been settled.
        BleManager.getInstance().stopListening();

        BleStatusHelper.getInstance().setActivity(null);
    }

    /**
     * Rejects a request that no status will answer any more and gives the null to store in its
     * field.
     */
    private static Promise rejectPending(Promise promise){
        if(promise != null){
            promise.reject("UNKNOW_DISCONNECTED","UNKNOW_DISCONNECTED");
        }
        return null;
    }

    /**
     * The file, file count and clear requests need the link; once it is gone they are rejected,
     * or they would block every later call of their kind.
     */
    private void rejectLinkRequests(){
        mClearFilePromise = rejectPending(mClearFilePromise);
        mReceiveFilePromise = rejectPending(mReceiveFilePromise);
        mGetFileCountPromise = rejectPending(mGetFileCountPromise);
    }

    /**
     * Registers for lifecycle callbacks before the first init() attempt. If there is no activity
     * yet, onHostResume() retries it.
     */
    @Override
    public void  initialize(){
        Log.d(TAG,"initialize");
        super.initialize();
        mContect.addLifecycleEventListener(this);
        if(!mInit){
            init();
        }
    }

    /**
     * release() does nothing if init() never completed.
     */
    @Override
    public void onCatalystInstanceDestroy() {
        Log.d(TAG,"onCatalystInstanceDestroy");
        super.onCatalystInstanceDestroy();
        mContect.removeLifecycleEventListener(this);
        release();
    }

    @Override
    public void onHostResume() {
        Log.d(TAG,"onHostResume ! mInit : " + mInit);
        if(!mInit){
            init();
        }
    }

    /**
     * Only logs; the receiver stays registered while paused, so status intents are still handled.
     */
    @Override
    public void onHostPause() {
        Log.d(TAG,"onHostPause");
    }

    /**
     * Clears mInit, so a later onHostResume() sets everything up again.
     */
    @Override
    public void onHostDestroy() {
        Log.d(TAG,"onHostDestroy ! mConnected : " + mConnected);
        release();
    }

    /**
     * Resolves true at once if Bluetooth is already on. Otherwise it resolves with
     * enableBluetooth()'s return value without waiting for status 8.
     */
    @ReactMethod
    public void enable(Promise promise){
        if(BleManager.getInstance().isEnabled()){
            promise.resolve(true);
            return;
        }
        boolean ret = BleManager.getInstance().enableBluetooth();
        Log.d(TAG, "ret : " + ret);
        promise.resolve(ret);
    }

    /**
     * Resolves with the call's return value; the state change later reaches JS as a status 9
     * event.
     */
    @ReactMethod
    public void disable(Promise promise){
        boolean ret = BleManager.getInstance().disableBluetooth();
        promise.resolve(ret);
    }

    @ReactMethod
    public void isEnabled(Promise promise){
        boolean ret = BleManager.getInstance().isEnabled();
        promise.resolve(ret);
    }

    /**
     * Only one request may wait; it is settled by status 8 or 9, not by the call itself.
     */
    @ReactMethod
    public void requestEnable(Promise promise){
        if(mRequestEnabledPromise != null){
            promise.reject("IS_REQUEST_ENABLE");
            return;
        }
        BleManager.getInstance().requestEnableState();
        mRequestEnabledPromise = promise;
    }

    /**
     * Checks run in a fixed order: already connected, then connect in progress, then adapter off.
     * Only after all three pass is the promise stored.
     */
    @ReactMethod
    public void connectZBX(Promise promise) {
        if(mConnected){
            promise.reject("ALREADY_CONNECTED","ALREADY_CONNECTED");
            return;
        }

        if(mConnectedPromise != null){
            promise.reject("IS_CONNECTING","IS_CONNECTING");
            return;
        }

        if(!BleManager.getInstance().isEnabled()){
            promise.reject("IS_DISABLED", "IS_DISABLED");
            return;
        }

        // Stored before connect() so that the status 1, 2 or 3 it causes finds the promise.
        mConnectedPromise = promise;

        BleManager.getInstance().connect();
    }

    /**
     * Needs a live link and no other disconnect pending; status 3 resolves the stored promise.
     */
    @ReactMethod
    public void disconnectZBX(Promise promise) {
        if(!mConnected){
            promise.reject("NOT_CONNECTED","NOT_CONNECTED");
            return;
        }

        if(mDisconnectedPromise != null){
            promise.reject("IS_DISCONNECTING","IS_DISCONNECTING");
            return;
        }

        mDisconnectedPromise = promise;

        BleManager.getInstance().disconnect();
    }

    /**
     * Needs a live link; status 7 resolves it, while status 3, status 9 or release() reject it.
     */
    @ReactMethod
    public void clearFiles(Promise promise) {
        if(!mConnected){
            promise.reject("NOT_CONNECTED","NOT_CONNECTED");
            return;
        }

        if(mClearFilePromise != null){
            promise.reject("IS_CLEARFILE","IS_CLEARFILE");
            return;
        }

        mClearFilePromise = promise;

        BleManager.getInstance().clearFiles();
    }

    /**
     * Needs a live link; status 4 resolves with the count.
     */
    @ReactMethod
    public void getFileCount(Promise promise) {
        if(!mConnected){
            promise.reject("NOT_CONNECTED","NOT_CONNECTED");
            return;
        }

        if(mGetFileCountPromise != null){
            promise.reject("IS_GETFILE","IS_GETFILE");
            return;
        }

        mGetFileCountPromise = promise;

        BleManager.getInstance().requestFileCount();
    }

    /**
     * The index is passed to BleManager unchecked. Status 5 resolves with the file map.
     */
    @ReactMethod
    public void requestFile(int index, Promise promise) {
        if(!mConnected){
            promise.reject("NOT_CONNECTED","NOT_CONNECTED");
            return;
        }

        if(mReceiveFilePromise != null){
            promise.reject("IS_RECEIVEFILE","IS_RECEIVEFILE");
            return;
        }

        mReceiveFilePromise = promise;

        BleManager.getInstance().requestFile(index);
    }

    @Override
    public String getName() {
        return "BLEDevice";
    }

    /**
     * An inner class, so it reads and clears the module's promise fields and connection flag
     * directly.
     */
    public class BleReceiver extends BroadcastReceiver  {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            Log.i(TAG, "onReceive! action : " + action);
            // Only the one action added to the filter in init() is handled.
            if(action.equals("cn.ccdt.ble.cmd.status")){
                // A missing extra gives -1, which falls through to default and is ignored.
                int status = intent.getIntExtra("status", -1);
                switch (status){
                    case 0: // connecting
                        Log.d(TAG, "正在连接直播星蓝牙模组...... ");
                        break;
                    case 1: // connect failed
                        Log.d(TAG, "直播星蓝牙连接失败");

                        // Without a waiting connect, the failure is reported as an event with
                        // connected false.
                        if(mConnectedPromise != null)
                        {
                            mConnectedPromise.reject("CONNECT_FAILED","CONNECT_FAILED");
                            mConnectedPromise = null;
                        }else{
                            WritableMap params = new WritableNativeMap();
                            params.putString("type","onConnected");
                            params.putBoolean("connected",false);
                            mJSModule.emit("onBleDeviceEvent",params);
                        }

                        mConnected = false;
                        break;
                    case 2: // connected
                        mConnected = true;

                        // A waiting connect is resolved; any other successful link is announced as
                        // an event.
                        if(mConnectedPromise != null)
                        {
                            mConnectedPromise.resolve(null);
                            mConnectedPromise = null;
                        }else{
                            WritableMap params = new WritableNativeMap();
                            params.putString("type","onConnected");
                            params.putBoolean("connected",true);
                            mJSModule.emit("onBleDeviceEvent",params);
                        }

                        Log.d(TAG, "直播星蓝牙设备已经连接 ");
                        break;
                    case 3: // disconnected
                        mConnected = false;

                        // A waiting disconnect is settled first. Otherwise a waiting connect means
                        // the link dropped mid-connect and is rejected. Otherwise JS gets an
                        // event.
                        if(mDisconnectedPromise != null)
                        {
                            mDisconnectedPromise.resolve(null);
                            mDisconnectedPromise = null;
                        }else if(mConnectedPromise != null) {
                            mConnectedPromise.reject("UNKNOW_DISCONNECTED","UNKNOW_DISCONNECTED");
                            mConnectedPromise = null;
                        }else{
                            WritableMap params = new WritableNativeMap();
                            params.putString("type","onDisconnected");
                            params.putBoolean("disConnected",true);
                            mJSModule.emit("onBleDeviceEvent",params);
                        }
                        // Waiting file, count and clear requests cannot finish without the link,
                        // so they are rejected.
                        rejectLinkRequests();
                        Log.d(TAG, "直播星蓝牙设备断开连接 ");
                        break;
                    case 4: // file count received
                        // A missing extra gives 0. The count is dropped if no request is waiting.
                        int count = intent.getIntExtra("extra", 0);
                        Log.d(TAG, "文件数量获取完成,大小 : " + count );
                        if(mGetFileCountPromise != null){
                            mGetFileCountPromise.resolve(count);
                            mGetFileCountPromise = null;
                        }
                        break;
                    case 5: // file received
                        // The file bytes come from the data helper singleton, not from the intent.
                        byte[] data = BleDataHelper.getInstance().getFileData();
                        int length = data.length;
                        // NO_WRAP keeps the string on one line. For example, 3 bytes become 4
                        // characters and 4 bytes become 8 with padding.
                        String base64Data = Base64.encodeToString(data, Base64.NO_WRAP);
                        String hexString = BleDataHelper.bytesToHex(data);
                        Log.d(TAG, "all_data : " + BleDataHelper.bytesToHex(data));
                        Log.d(TAG, "base64Data : " + base64Data);
                        Log.d(TAG, "hexString : " + hexString);
                        Log.d(TAG, "文件接收完成,大小 : " + length + " length of base64Data : " +
                                base64Data.length());

                        WritableMap map = new WritableNativeMap();
                        map.putString("Base64file",base64Data);
                        map.putString("hexString",hexString);
                        map.putInt("length",length);
                        // Without a waiting request, the same map gains a type and goes out as a
                        // real-time file event.
                        if(mReceiveFilePromise != null){
                            mReceiveFilePromise.resolve(map);
                            mReceiveFilePromise = null;
                        }else{
                            map.putString("type","onRealTimeFileReceivedChanged");
                            mJSModule.emit("onBleDeviceEvent",map);
                        }
                        break;
                    case 7: // files cleared
                        Log.d(TAG,"清空蓝牙模块数据成功");
                        // Only a waiting clear request is answered; no event is emitted.
                        if(mClearFilePromise != null){
                            mClearFilePromise.resolve(null);
                            mClearFilePromise = null;
                        }
                        break;
                    case 8: // bluetooth enabled
                        // Status 8 reports that Bluetooth is on: it answers a waiting enable
                        // request, otherwise it is emitted as a state event.
                        if(mRequestEnabledPromise != null)
                        {
                            mRequestEnabledPromise.resolve(true);
                            mRequestEnabledPromise = null;
                        }else{
                            WritableMap params = new WritableNativeMap();
                            params.putString("type","onStateChanged");
                            params.putBoolean("enabled",true);
                            mJSModule.emit("onBleDeviceEvent",params);
                        }
                        break;
                    case 9: // bluetooth disabled
                        // Turning the adapter off drops the link, so the flag and link-bound
                        // requests are cleared before answering. No disconnect event is emitted
                        // here.
                        mConnected = false;
                        rejectLinkRequests();
                        if(mRequestEnabledPromise != null)
                        {
                            mRequestEnabledPromise.resolve(false);
                            mRequestEnabledPromise = null;
                        }else{
                            WritableMap params = new WritableNativeMap();
                            params.putString("type","onStateChanged");
                            params.putBoolean("enabled",false);
                            mJSModule.emit("onBleDeviceEvent",params);
                        }
                        break;
                    // Status 0 only logs; any other unlisted code, including -1, is ignored.
                    default:
                        break;
                }
            }
        }
    }
}
