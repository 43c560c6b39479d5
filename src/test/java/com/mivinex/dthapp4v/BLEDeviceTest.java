/*
 * Drives BLEDeviceMoudle through Robolectric's Bluetooth shadows. connect() fakes the scan result,
 * the GATT client and its service. notify() pushes receiver frames straight into the module's GATT
 * callback, and written() reads back what the module last sent. The tests cover file count, file
 * transfer with resend, clearing, rejections, damaged frames, disconnects, write retries and a
 * module set up before any activity.
 */
package com.mivinex.dthapp4v;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Looper;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.mivinex.dthapp4v.ble.BleDataHelper;
import com.mivinex.dthapp4v.ble.BleManager;
import com.mivinex.dthapp4v.ble.BleStatusHelper;
import com.mivinex.dthapp4v.ble.Crc16;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** The satellite receiver's part is played here: discovery, its GATT service and notifications. */
@RunWith(RobolectricTestRunner.class)
public class BLEDeviceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private BLEDeviceMoudle module;
    private TestHost host;
    /**
     * Set by each connect(): the newest GATT client, the module's callback taken from its shadow,
     * and the fake service's data and command characteristics.
     */
    private BluetoothGatt gatt;
    private BluetoothGattCallback callback;
    private BluetoothGattCharacteristic data;
    private BluetoothGattCharacteristic cmd;

    @Before
    public void setUp() {
        // The BLE helpers are process-wide singletons; each test starts them anew with its app.
        ReflectionHelpers.setStaticField(BleManager.class, "instance", null);
        ReflectionHelpers.setStaticField(BleManager.class, "scanning", false);
        ReflectionHelpers.setStaticField(BleManager.class, "connected", false);
        ReflectionHelpers.setStaticField(BleManager.class, "deviceFound", false);
        ReflectionHelpers.setStaticField(BleDataHelper.class, "mInstance", null);
        ReflectionHelpers.setStaticField(BleStatusHelper.class, "mInstance", null);
        // These flags are static, so without the reset a connection from an earlier test would
        // carry into this one.
        ReflectionHelpers.setStaticField(BLEDeviceMoudle.class, "mConnected", false);
        // Scan and connect permissions plus an enabled adapter let connectZBX proceed; a test that
        // needs the adapter off turns it off itself.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(adapter).setEnabled(true);
        host = new TestHost();
        module = host.module("BLEDevice");
    }

    /**
     * Runs every task queued on the main looper, so work the module posts from GATT callbacks is
     * done before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] withCrc(byte... body) {
        byte[] frame = Arrays.copyOf(body, body.length + 2);
        int crc = Crc16.crc16(body);
        // Appends the CRC-16 of the body, high byte first: a CRC of 0x1A2B adds 0x1A then 0x2B,
        // since the byte cast keeps only the low 8 bits.
        frame[body.length] = (byte) (crc >> 8);
        frame[body.length + 1] = (byte) crc;
        return frame;
    }

    /** A command frame: header, payload length, payload, CRC; the app sends head 0x32, the receiver 0x33. */
    private static byte[] frame(int head, byte... payload) {
        // Layout is 0xBB, head, 1, 0, payload length, payload, then CRC. So sent(0x37) is BB 32 01
        // 00 01 37 plus two CRC bytes. body[3] stays zero from array creation, and the length must
        // fit one byte.
        byte[] body = new byte[5 + payload.length];
        body[0] = (byte) 0xBB;
        body[1] = (byte) head;
        body[2] = 1;
        body[4] = (byte) payload.length;
        System.arraycopy(payload, 0, body, 5, payload.length);
        return withCrc(body);
    }

    private static byte[] sent(byte... payload) {
        return frame(0x32, payload);
    }

    private void notify(BluetoothGattCharacteristic characteristic, byte[] value) {
        characteristic.setValue(value);
        // Calls the module's callback directly, as if the receiver had notified, then idles so any
        // reply the module writes is in place for written().
        callback.onCharacteristicChanged(gatt, characteristic);
        idle();
    }

    private void answer(byte... payload) {
        notify(cmd, frame(0x33, payload));
    }

    /**
     * Data packages are 132 bytes plus CRC, 134 in all: 0xAA, package count, package id, text
     * length, then the text from byte 4, zero-padded. text.length() matches the byte count only
     * for single-byte characters.
     */
    private void sendPackage(int count, int id, String text) {
        byte[] body = new byte[132];
        body[0] = (byte) 0xAA;
        body[1] = (byte) count;
        body[2] = (byte) id;
        body[3] = (byte) text.length();
        System.arraycopy(text.getBytes(), 0, body, 4, text.length());
        notify(data, withCrc(body));
    }

    private byte[] written() {
        return shadowOf(gatt).getLatestWrittenBytes();
    }

    private TestPromise connect() {
        return connect(true);
    }

    /** Without the command characteristic the discovery finds no device service. */
    private TestPromise connect(boolean withCmd) {
        TestPromise promise = new TestPromise();
        // The module starts scanning; the ACTION_FOUND broadcast then hands it a device named
        // ZBX_RECEIVER with RSSI -50.
        module.connectZBX(promise);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("ZBX_RECEIVER");
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_RSSI, (short) -50));
        idle();
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // The newest client is taken because an earlier connect on the same device may have left
        // its own.
        gatt = gatts.get(gatts.size() - 1);
        callback = shadowOf(gatt).getGattCallback();
        BluetoothGattService service = new BluetoothGattService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        data = new BluetoothGattCharacteristic(UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        cmd = new BluetoothGattCharacteristic(UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(data);
        if (withCmd) {
            service.addCharacteristic(cmd);
        }
        // Made discoverable so service discovery on this client finds the fff0 service and
        // whichever characteristics were added.
        shadowOf(gatt).addDiscoverableService(service);
        callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        idle();
        return promise;
    }

    @Test
    public void talksToTheReceiverFromConnectToDisconnect() throws Exception {
        // With the adapter off, isEnabled resolves false; enable turns it on through the shadow,
        // and the later call resolves true.
        shadowOf(adapter).setEnabled(false);
        TestPromise disabled = new TestPromise();
        module.isEnabled(disabled);
        assertEquals(false, disabled.await().value);
        TestPromise enable = new TestPromise();
        module.enable(enable);
        assertEquals(true, enable.await().value);
        TestPromise enabled = new TestPromise();
        module.isEnabled(enabled);
        assertEquals(true, enabled.await().value);

        assertEquals(null, connect().await().code);

        TestPromise count = new TestPromise();
        module.getFileCount(count);
        assertArrayEquals(sent((byte) 0x37), written());
        // A 0x37 reply carrying 3 resolves getFileCount to 3.
        answer((byte) 0x37, (byte) 3);
        assertEquals(3, count.await().value);

        TestPromise file = new TestPromise();
        module.requestFile(2, file);
        // requestFile(2) sends command 0x31 with index 2.
        assertArrayEquals(sent((byte) 0x31, (byte) 2), written());
        // Only package 0 of 2 arrives before the receiver's 0x31 answer, leaving id 1 missing.
        sendPackage(2, 0, "abc");
        answer((byte) 0x31);
        // package 1 was lost: it is asked for again by its id
        assertArrayEquals(sent((byte) 0x32, (byte) 1), written());
        sendPackage(2, 1, "de");
        answer((byte) 0x32);
        // With both packages in, the module writes 0x39 and resolves.
        assertArrayEquals(sent((byte) 0x39), written());
        Map<?, ?> received = (Map<?, ?>) file.await().value;
        // The two packages join to abcde: its Base64, its hex bytes 61 62 63 64 65, and a length
        // of 5.
        assertEquals("YWJjZGU=", received.get("Base64file"));
        assertEquals("6162636465", received.get("hexString"));
        assertEquals(5, received.get("length"));

        TestPromise clear = new TestPromise();
        module.clearFiles(clear);
        // clearFiles sends 0x38 and resolves on the receiver's matching 0x38 answer.
        assertArrayEquals(sent((byte) 0x38), written());
        answer((byte) 0x38);
        assertEquals(null, clear.await().code);

        TestPromise disconnect = new TestPromise();
        module.disconnectZBX(disconnect);
        // disconnectZBX settles only once the disconnected state arrives.
        callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        idle();
        assertEquals(null, disconnect.await().code);
    }

    @Test
    public void rejectsCallsOutOfTurnAndIgnoresDamagedFrames() throws Exception {
        TestPromise notConnected = new TestPromise();
        module.getFileCount(notConnected);
        assertEquals("NOT_CONNECTED", notConnected.await().code);

        TestPromise first = connect();
        TestPromise busy = new TestPromise();
        module.connectZBX(busy);
        // connect() already brought the link up, so a second connectZBX rejects with
        // ALREADY_CONNECTED.
        assertEquals("ALREADY_CONNECTED", busy.await().code);
        first.await();

        TestPromise count = new TestPromise();
        module.getFileCount(count);
        TestPromise again = new TestPromise();
        module.getFileCount(again);
        // A second command while the first still waits for its answer rejects with IS_GETFILE.
        assertEquals("IS_GETFILE", again.await().code);
        byte[] damaged = withCrc((byte) 0xBB, (byte) 0x33, (byte) 1, (byte) 0, (byte) 2, (byte) 0x37, (byte) 3);
        // Bumping the last CRC byte makes an otherwise valid 0x37 answer fail its CRC.
        damaged[damaged.length - 1]++;
        notify(cmd, damaged);
        // Seven bytes with no CRC at all; neither frame settles the count.
        notify(cmd, new byte[]{(byte) 0xBB, 0x33, 1, 0, 1, 0x37, 0});
        assertFalse(count.isSettled());

        TestPromise file = new TestPromise();
        module.requestFile(0, file);
        // 133 bytes, one fewer than a full package with its CRC.
        notify(data, Arrays.copyOf(new byte[]{(byte) 0xAA, 1, 0, 1, 'x'}, 133));
        answer((byte) 0x31);
        // the short package was dropped, so nothing counts as received and no id is known yet
        assertArrayEquals(sent((byte) 0x32), written());
        assertFalse(file.isSettled());

        callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        idle();
        WritableMap event = (WritableMap) host.events("onBleDeviceEvent").get(0);
        assertEquals("onDisconnected", event.getString("type"));
        // Losing the link emits an onBleDeviceEvent and rejects both pending promises with
        // UNKNOW_DISCONNECTED.
        assertEquals(true, event.get("disConnected"));
        assertEquals("UNKNOW_DISCONNECTED", count.await().code);
        assertEquals("UNKNOW_DISCONNECTED", file.await().code);
    }

    @Test
    public void connectingAgainAfterAFailedDiscoveryClosesTheFirstClient() throws Exception {
        // Without the cmd characteristic the first attempt finds no device service, and its client
        // stays in place.
        connect(false);
        BluetoothGatt failed = gatt;
        // A fresh host replaces the first one, and the broadcast ends the earlier scan before the
        // second attempt.
        host.controller.pause().stop().destroy();
        host = new TestHost();
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        idle();
        assertEquals(null, connect().await().code);
        // The second attempt succeeds and closes the client left by the failed one.
        assertTrue(shadowOf(failed).isClosed());
    }

    @Test
    public void aWriteThatFailsIsSentAgain() throws Exception {
        connect().await();
        int[] writes = {0};
        // The wrapper replaces the shadow's callback. The first write reports GATT_FAILURE, and
        // later writes pass their real status to the module's callback.
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                callback.onCharacteristicWrite(g, c, ++writes[0] == 1 ? BluetoothGatt.GATT_FAILURE : status);
            }
        });
        module.getFileCount(new TestPromise());
        assertEquals(2, writes[0]);
    }

    @Test
    public void aModuleStartedBeforeAnyActivityListensOnceOneResumes() throws Exception {
        // A context with no activity yet; the module is initialized before onHostResume supplies
        // one.
        ReactApplicationContext context = new ReactApplicationContext(app);
        BLEDeviceMoudle early = new BLEDeviceMoudle(context);
        early.initialize();
        context.onHostResume(host.activity);
        TestPromise enabled = new TestPromise();
        // The adapter is already on from setUp, so requestEnable resolves true once the main
        // looper has run.
        early.requestEnable(enabled);
        idle();
        assertEquals(true, enabled.await().value);
    }
}
