/*
 * Drives one Bluetooth LE link to a receiver device. connect() starts classic discovery,
 * stateReceiver picks the first unbonded device with the expected name, and gattCallback then
 * opens the GATT session, enables notifications on two characteristics and marks the link
 * connected. Command methods write frames built by BleDataHelper to the command characteristic,
 * and notifications that come back are handed to BleDataHelper for parsing. Link and adapter
 * progress go out as numeric codes through BleStatusHelper. The static scanning, connected and
 * deviceFound flags are shared by the receiver, the callback and the public methods, and
 * startListening() must run before connect() for discovery results to arrive.
 */
package com.mivinex.dthapp4v.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.mivinex.dthapp4v.MainApplication;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class BleManager {
    private static String TAG = "BleDeviceHelper";
    private static BleManager instance;
    /**
     * Set during service discovery to the characteristic whose UUID contains fff2. Every send
     * method writes to it and does nothing while it is null, so commands are dropped until
     * discovery completes and again after a disconnect clears it.
     */
    private BluetoothGattCharacteristic cmdCharacteristic;
    /**
     * Characteristic whose UUID contains fff1. Its notifications go to BleDataHelper.parseData,
     * while those from the command characteristic go to parseCmd.
     */
    private BluetoothGattCharacteristic dataCharacteristic;

    /**
     * Holds the service whose UUID contains fff0 once discovery finds it, and is cleared on
     * disconnect.
     */
    private BluetoothGattService bleService;

    /**
     * The byte array last handed to the command characteristic. onCharacteristicWrite compares the
     * characteristic's current value against it to decide whether to write again.
     */
    private byte[] lastWritten;

    /**
     * GATT takes one write at a time, so the notification descriptors found in discovery wait here
     * and go out one after another from onDescriptorWrite.
     */
    private final LinkedList<BluetoothGattDescriptor> pendingDescriptors = new LinkedList<>();

    /**
     * True from startDiscovery in connect() until the discovery-finished broadcast arrives. While
     * it is true, connect() does nothing and matching devices may be connected.
     */
    private static boolean scanning ;
    /**
     * Set true only when service discovery finds both characteristics, and set false again on
     * disconnect. connect() is ignored while it is true, and disconnect() acts only when it is
     * true.
     */
    private static boolean connected ;
    /**
     * Stops a second GATT client from opening while one found device is still being connected. It
     * is reset when the link is established, when connect() starts, and on disconnect.
     */
    private static boolean deviceFound;

    /**
     * Receives adapter and discovery broadcasts once startListening() has been called.
     */
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "onReceive: action :"+action);
            switch (action) {
                case BluetoothAdapter.ACTION_DISCOVERY_STARTED: {
                    Log.i(TAG, "onReceive:  start connect zbx");
                    // Discovery start is reported as status 0.
                    BleStatusHelper.sendStatusBroadcast(0);
                    break;
                }
                case BluetoothAdapter.ACTION_DISCOVERY_FINISHED: {
                    Log.i(TAG, "onReceive:  end scan ble");
                    scanning = false;
                    // Status 1 is sent only when discovery ends with neither a connection nor a
                    // found device, so a scan that found a device stays silent while its GATT
                    // connect is pending.
                    if(!connected && !deviceFound) {
                        BleStatusHelper.sendStatusBroadcast(1);
                    }
                    break;
                }
                case BluetoothDevice.ACTION_FOUND: {
                    BluetoothDevice mBtDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    Bundle extras = intent.getExtras();
                    short rssi = extras.getShort(BluetoothDevice.EXTRA_RSSI);
                    Log.i(TAG, "onReceive: name = "+mBtDevice.getName()+",address = "+mBtDevice.getAddress()+", bondState = "+mBtDevice.getBondState()+", rssi = "+rssi+" dbm");
                    // Only devices with no bond are considered here. Bonded or bonding devices
                    // skip this block and fall through.
                    if (mBtDevice.getBondState() == BluetoothDevice.BOND_NONE) { //未配对
                        if (scanning) { //是否在搜索状态

                            // Names are compared exactly. A device with no name or any other name
                            // is skipped, and discovery keeps running.
                            if (TextUtils.isEmpty(mBtDevice.getName())) {
                                break;
                            } else if (!mBtDevice.getName().equals("ZBX_RECEIVER")) {
                                break;
                            }else{
                                // Only the first matching device of a scan is connected. Later
                                // ACTION_FOUND broadcasts for it or for another matching device
                                // are ignored until deviceFound is reset.
                                if(!deviceFound) {
                                    connectDevice(mBtDevice);
                                    deviceFound = true;
                                }
                            }
                        } else {
                            Log.d(TAG, "Not in scan state ! mScaning : " + scanning);
                        }
                        break;
                    }
                    // Devices that are bonded or bonding fall through to the state-change case
                }
                case BluetoothAdapter.ACTION_STATE_CHANGED: {
                    Log.d(TAG, "BluetoothAdapter.ACTION_STATE_CHANGED");
                    // A fall-through from ACTION_FOUND carries no EXTRA_STATE, so state becomes -1
                    // and only the log line runs.
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);

                    // Adapter off is reported as 9 and adapter on as 8. The two transitional
                    // states are only logged.
                    switch (state) {
                        case BluetoothAdapter.STATE_OFF:
                            Log.d(TAG, "BluetoothAdapter.STATE_OFF");
                            BleStatusHelper.sendStatusBroadcast(9);
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            Log.d(TAG, "BluetoothAdapter.STATE_TURNING_OFF");
                            break;
                        case BluetoothAdapter.STATE_TURNING_ON:
                            Log.d(TAG, "BluetoothAdapter.STATE_TURNING_ON");

                            break;
                        case BluetoothAdapter.STATE_ON:
                            Log.d(TAG, "BluetoothAdapter.STATE_ON");
                            BleStatusHelper.sendStatusBroadcast(8);
                            break;
                        default:
                            break;
                    }
                    break;
                }
                default:
                    Log.d(TAG, "unknown action");
                    break;
            }
        }
    };

    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt gatt;

    /**
     * Creates the shared instance on first use. The second null check inside the lock stops two
     * threads that both saw null from each constructing one.
     */
    public static BleManager getInstance() {
        if(instance==null) {
            synchronized (BleManager.class) {
                if(instance ==null) {
                    instance = new BleManager();
                }
            }
        }

        return instance;
    }

    public BleManager() {
        // If the system returns no BluetoothManager, bluetoothAdapter stays null. Every
        // adapter-dependent method below then takes its null branch.
        bluetoothManager = (BluetoothManager) MainApplication.getAppContext().getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            Log.i(TAG, "connectZBX: mBluetoothManager = " + bluetoothManager);
            return;
        }
        bluetoothAdapter = bluetoothManager.getAdapter();
    }

    /**
     * Must be called before connect(), or discovery results never reach stateReceiver. Each call
     * should be paired with one stopListening().
     */
    public void startListening() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        // The bond-state, scan-mode and connection-state actions are received too. They have no
        // case in stateReceiver, so they only reach the "unknown action" log.
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);

        MainApplication.getAppContext().registerReceiver(stateReceiver, intentFilter);
    }

    public void stopListening() {
        // unregisterReceiver throws IllegalArgumentException if the receiver is not currently
        // registered, so each call must follow a matching startListening().
        MainApplication.getAppContext().unregisterReceiver(stateReceiver);
    }

    private void connectDevice(BluetoothDevice device) {
        Log.i(TAG, "connectBTDeive: " + device);
        if (device != null) {
            // A client left open by a discovery that found no device service is closed first.
            if (gatt != null) {
                gatt.close();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // autoConnect is false, so the system makes one direct connection attempt, and its
                // result arrives in gattCallback.onConnectionStateChange. TRANSPORT_LE needs API
                // 23, so older releases use the overload that lets the system pick the transport.
                gatt = device.connectGatt (MainApplication.getAppContext(), false, gattCallback, BluetoothDevice.TRANSPORT_LE);
                Log.i(TAG, "connectBTDeive: exit 1");
            } else {
                gatt = device.connectGatt(MainApplication.getAppContext(), false, gattCallback);
                Log.i(TAG, "connectBTDeive: exit2");
            }
        }
    }

    /**
     * Does not clear scanning itself; the ACTION_DISCOVERY_FINISHED broadcast that follows does.
     */
    private void cancelScan() {
        if (bluetoothAdapter != null && scanning) {
            Log.i(TAG, "cancelScan: ");
            bluetoothAdapter.cancelDiscovery();
        }
    }

    /**
     * Removes the head of the queue even when gatt is null, so the descriptor is then dropped. On
     * an empty queue poll returns null and nothing is written, which ends the chain started in
     * onServicesDiscovered.
     */
    private void writeNextDescriptor(){
        BluetoothGattDescriptor descriptor = pendingDescriptors.poll();
        if(gatt!=null && descriptor!=null){
            gatt.writeDescriptor(descriptor);
        }
    }

    /**
     * Results arrive in gattCallback.onServicesDiscovered.
     */
    private void discoverServices(){
        if(gatt!=null){
            Log.i(TAG, "findService: ");
            gatt.discoverServices();
        }
    }

    public void sendCmd(int param){
        // BleDataHelper is reset before every command, even when nothing is sent because the link
        // is not ready.
        BleDataHelper.getInstance().reset();
        if(gatt!=null && cmdCharacteristic!=null){
            byte[] cmd = BleDataHelper.getInstance().buildCmd(param);
            cmdCharacteristic.setValue(cmd);
            // Recorded before the write so that onCharacteristicWrite can compare the value the
            // characteristic holds against it.
            lastWritten = cmd;
            gatt.writeCharacteristic(cmdCharacteristic);
        }
    }

    public void requestFile(int index){
        // The file index goes straight through as the sendCmd parameter.
        sendCmd(index);
    }

    public void requestFileCount(){
        // A single opcode byte; buildFrame adds the framing around it before the write.
        sendFrame(new byte[]{0x37});
    }

    public void clearFiles(){
        sendFrame(new byte[]{0x38});
    }

    /**
     * Asks the receiver again for the packages whose ids are given.
     */
    public void requestResend(byte[] ids){
        // The frame is one opcode byte followed by the ids unchanged. For ids {4, 7} it is three
        // bytes: the opcode, 4 and 7. An empty array sends the opcode alone, and a null array
        // throws NullPointerException.
        byte[] frame = new byte[1 + ids.length];
        frame[0] = 0x32;
        System.arraycopy(ids, 0, frame, 1, ids.length);
        sendFrame(frame);
    }

    public void onAllPackagesReceived(){
        sendEnd();
    }

    public void sendEnd(){
        if(gatt!=null && cmdCharacteristic!=null){
            byte[] cmd = BleDataHelper.getInstance().buildEndCmd();
            cmdCharacteristic.setValue(cmd);
            lastWritten = cmd;
            gatt.writeCharacteristic(cmdCharacteristic);
        }
    }

    /**
     * Follows the same steps as sendEnd, sendCancel and sendPrepare: build the bytes, set them on
     * the command characteristic, remember them in lastWritten, then write. Nothing is sent before
     * discovery has set cmdCharacteristic.
     */
    public void sendFrame(byte[] frame){
        if(gatt!=null && cmdCharacteristic!=null){
            byte[] command = BleDataHelper.getInstance().buildFrame(frame);
            cmdCharacteristic.setValue(command);
            lastWritten = command;
            gatt.writeCharacteristic(cmdCharacteristic);
        }
    }

    public void sendCancel(){
        if(gatt!=null && cmdCharacteristic!=null){
            byte[] cmd = BleDataHelper.getInstance().buildCancelCmd();
            cmdCharacteristic.setValue(cmd);
            lastWritten = cmd;
            gatt.writeCharacteristic(cmdCharacteristic);
        }
    }

    public void sendPrepare(){
        if(gatt!=null && cmdCharacteristic!=null){
            byte[] cmd = BleDataHelper.getInstance().buildPrepareCmd();
            cmdCharacteristic.setValue(cmd);
            lastWritten = cmd;
            gatt.writeCharacteristic(cmdCharacteristic);
        }
    }

    public void connect(){
        Log.i(TAG, "connectZBX: now connect = " + connected);
        // Ignored while connected or scanning. With the adapter missing or off, the user is asked
        // to enable Bluetooth and no scan starts. Otherwise classic discovery begins, and its
        // results reach stateReceiver.
        if(!connected && !scanning) {
            Log.i(TAG, "connectZBX: start");
            if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                Log.i(TAG, "connectZBX: request enable bt");
                BleStatusHelper.getInstance().requestBluetoothEnable();
                scanning = false;
                deviceFound = false;
            } else {
                Log.i(TAG, "connectZBX: bt already enable");
                bluetoothAdapter.startDiscovery();
                // scanning stays true until ACTION_DISCOVERY_FINISHED arrives, and it blocks
                // further connect() calls until then.
                scanning = true;
                deviceFound = false;
            }
        }
    }

    /**
     * Only requests the disconnect. Closing gatt and clearing the characteristics and flags happen
     * when onConnectionStateChange reports STATE_DISCONNECTED. Does nothing before service
     * discovery has set connected, even if a GATT client is open.
     */
    public void disconnect(){
        Log.i(TAG, "disconnectZBX: now connect = " + connected);
        if(connected) {
            Log.i(TAG, "disconnectZBX start: ");
            if (gatt != null) {
                gatt.disconnect();
            }
        }
    }

    public boolean enableBluetooth() {
        if(bluetoothAdapter!=null) {
            if (!bluetoothAdapter.isEnabled()) {
                // enable() returns whether turning on has started, not whether the adapter is
                // already on. The final state arrives later as ACTION_STATE_CHANGED.
                return bluetoothAdapter.enable();
            }
            return true;
        }
        return false;
    }

    /**
     * Returns true whenever an adapter exists, whatever disable() returns.
     */
    public boolean disableBluetooth(){
        if(bluetoothAdapter!=null) {
            if (bluetoothAdapter.isEnabled()) {
                bluetoothAdapter.disable();
            }
            return true;
        }
        return false;
    }

    public boolean isEnabled(){
        if(bluetoothAdapter!=null) {
            return bluetoothAdapter.isEnabled();
        }
        return false;
    }

    public void requestEnableState(){
        // Reports status 8 at once if the adapter is on, the same code stateReceiver sends for
        // STATE_ON. Otherwise the user is asked to enable Bluetooth.
        if(bluetoothAdapter!=null && bluetoothAdapter.isEnabled()) {
            BleStatusHelper.sendStatusBroadcast(8);
        }else{
            Log.i(TAG, "requestEnableState: request enable bt");
            BleStatusHelper.getInstance().requestBluetoothEnable();
        }


    }

    BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.i(TAG, "onConnectionStateChange:  status = " + status+" newState ="+ newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i(TAG, "onConnectionStateChange: STATE_CONNECTED");
                // Asks for high connection priority, a shorter connection interval that speeds
                // transfers at some power cost, before starting service discovery.
                BleManager.this.gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i(TAG, "onConnectionStateChange: STATE_DISCONNECTED");
                // Status 3 is sent when a device had been found or connected, or when the
                // disconnect reports success. A failed attempt with no found device stays silent.
                if(deviceFound || connected || status ==BluetoothGatt.GATT_SUCCESS) {
                    BleStatusHelper.sendStatusBroadcast(3);
                }
                // close() releases the client. Clearing the characteristics turns every send
                // method into a no-op, and clearing the flags lets connect() start a new scan once
                // scanning is false.
                if (BleManager.this.gatt!= null) {
                    Log.i(TAG, "close NowGatt!");
                    BleManager.this.gatt.close();
                    cmdCharacteristic = null;
                    dataCharacteristic = null;
                    bleService = null;
                    BleManager.this.gatt = null;
                    pendingDescriptors.clear();
                    connected = false;
                    deviceFound = false;
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Counts matched characteristics, so it reaches 2 only when both the fff1 and the fff2
            // characteristic are present in the service.
            int count = 0;
            List<BluetoothGattService> gattServices = gatt.getServices();

            for (BluetoothGattService gattService : gattServices) {
                Log.i(TAG, "onServicesDiscovered: " + gattService.toString());
                Log.i(TAG, "onServicesDiscovered: service UUID = " + gattService.getUuid());
                // UUIDs are matched by substring of their string form. For example,
                // 0000fff0-0000-1000-8000-00805f9b34fb contains fff0.
                if (gattService.getUuid().toString().contains("fff0")) {
                    bleService = gattService;
                    List<BluetoothGattCharacteristic> characteristics = gattService.getCharacteristics();
                    for (BluetoothGattCharacteristic characteristic : characteristics) {
                        if (characteristic.getUuid().toString().contains("fff1")){
                            dataCharacteristic = characteristic;
                            Log.i(TAG, "onServicesDiscovered: Characteristic fff1 uuid = " + characteristic.getUuid().toString());
                            // setCharacteristicNotification only enables delivery on this side.
                            // The remote side starts notifying once the descriptor write goes out,
                            // which is why every descriptor is queued with
                            // ENABLE_NOTIFICATION_VALUE.
                            BleManager.this.gatt.setCharacteristicNotification(dataCharacteristic, true);

                            List<BluetoothGattDescriptor> descriptors = dataCharacteristic.getDescriptors();
                            if(descriptors!=null && descriptors.size()>0){
                                for(BluetoothGattDescriptor descriptor:descriptors){
                                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                    pendingDescriptors.add(descriptor);
                                }
                            }
                            count++;
                        }else if(characteristic.getUuid().toString().contains("fff2")){
                            cmdCharacteristic = characteristic;
                            Log.i(TAG, "onServicesDiscovered: Characteristic fff2 uuid = " + characteristic.getUuid().toString());
                            BleManager.this.gatt.setCharacteristicNotification(cmdCharacteristic,true);

                            List<BluetoothGattDescriptor> descriptors = cmdCharacteristic.getDescriptors();
                            if(descriptors!=null && descriptors.size()>0) {
                                for(BluetoothGattDescriptor descriptor:descriptors){
                                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                    pendingDescriptors.add(descriptor);
                                }
                            }
                            count++;
                        }
                    }
                    // Starts the write chain, and each onDescriptorWrite sends the next
                    // descriptor. With one descriptor per characteristic, the first goes out here,
                    // the second from the first's callback, and the second's callback finds the
                    // queue empty.
                    writeNextDescriptor();
                    Log.d(TAG, "count of service :"+count);
                    // With only one of the two characteristics found, connected stays false and
                    // deviceFound stays true, so no connected status is sent and
                    // discovery-finished sends nothing either.
                    if(count==2) {
                        BleStatusHelper.sendStatusBroadcast(2);
                        connected = true;
                        deviceFound = false;
                        // Discovery is stopped once the link is usable. Its finished broadcast
                        // then clears scanning.
                        if (scanning) {
                            cancelScan();
                        }

                        BleDataHelper.getInstance().reset();
                    }

                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.d(TAG, "callback characteristic read status " + status + " in thread " +Thread.currentThread());
            if( status == BluetoothGatt.GATT_SUCCESS) {
                Log.i(TAG, "onCharacteristicRead: characteristic = " + characteristic.getUuid().toString());
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,final BluetoothGattCharacteristic characteristic, int status){
            Log.d(TAG, "callback onCharacteristic write status " + status + " in thread " + Thread.currentThread());
            if(status == BluetoothGatt.GATT_SUCCESS) {
                Log.d(TAG, "onCharacteristicWrite GATT_SUCCESS");
            }

            // A write is repeated when it failed or when the characteristic now holds bytes other
            // than lastWritten, for example after a later send replaced the value before this
            // callback ran. Each repeat triggers this callback again, so writing goes on until one
            // succeeds with bytes equal to lastWritten.
            if(status != BluetoothGatt.GATT_SUCCESS || !Arrays.equals(characteristic.getValue(), lastWritten)) {
                    gatt.writeCharacteristic(characteristic);
                    Log.i(TAG, "onCharacteristicWrite: send data failed,resend");
            }else {
                Log.i(TAG, "onCharacteristicWrite: send data ok");
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Any completion advances the queue, whatever the status, so a failed descriptor write
            // is not retried.
            writeNextDescriptor();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Log.i(TAG, "onCharacteristicChanged: characteristic = " + characteristic.getUuid().toString());
            byte[] values = characteristic.getValue();
            // Characteristics are matched by reference against the ones stored during discovery. A
            // notification from any other characteristic is ignored.
            if(characteristic == dataCharacteristic ){
                BleDataHelper.getInstance().parseData(values);
            }else if (characteristic == cmdCharacteristic){
                BleDataHelper.getInstance().parseCmd(values);
            }
        }
    };
}
