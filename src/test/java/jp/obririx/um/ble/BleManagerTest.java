/*
 * Drives BleManager and OverrideUnity through Robolectric's Bluetooth shadows as the game would: a
 * fresh activity, BleInit to start scanning, a controller fed to the running scan, a GATT
 * connection, then characteristic notifications. The decoded buttons and wheels are read back
 * through BleManager's static getters, and execStaticMethodTest gives the manager's status text.
 * connect() chains those steps in the order the manager needs, and launch() clears OverrideUnity
 * each time, so a test may connect several times. NotifyingGatt records the last notification
 * switch so that enabling and disabling can be checked.
 */
package jp.obririx.um.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import jp.obririx.um.UltimateMobileActivity;

/** Robolectric's Bluetooth shadows stand in for the controllers; the game reads BleManager. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BleManagerTest.NotifyingGatt.class)
public class BleManagerTest {
    /**
     * The service and characteristic the manager looks for; tests leave one out or swap it to
     * reach the not-found branches.
     */
    private static final UUID SERVICE = UUID.fromString("0000FF00-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC = UUID.fromString("0000FF01-0000-1000-8000-00805f9b34fb");
    /**
     * The descriptor the manager writes ENABLE_NOTIFICATION_VALUE to; service(NOTIFY, true) also
     * uses it as a wrong service UUID.
     */
    private static final UUID NOTIFY = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** Robolectric's GATT keeps no notification state; this one keeps the last switch. */
    @Implements(BluetoothGatt.class)
    public static class NotifyingGatt extends ShadowBluetoothGatt {
        /**
         * Null until setCharacteristicNotification is called; a test sets it back to null to prove
         * that a later call happened.
         */
        static Boolean notifying;

        @Implementation
        @Override
        protected boolean setCharacteristicNotification(BluetoothGattCharacteristic c, boolean enable) {
            notifying = enable;
            return super.setCharacteristicNotification(c, enable);
        }
    }

    private UltimateMobileActivity activity;

    /** A new game process: OverrideUnity's state starts empty and the app starts with use_ble 1. */
    private void launch() {
        // These statics outlive an activity, and connect() may run several times in one test, so
        // each launch starts with no GATT and no found service.
        ReflectionHelpers.setStaticField(OverrideUnity.class, "mBluetoothGatt", null);
        ReflectionHelpers.setStaticField(OverrideUnity.class, "isInitialized", false);
        ReflectionHelpers.setStaticField(OverrideUnity.class, "isServiceFound", false);
        OverrideUnity.deviceNumber = 0;
        // Granted before the activity starts, so start-up asks for no permission, which the first
        // test checks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        activity = Robolectric.buildActivity(UltimateMobileActivity.class).setup().get();
        // BleInit depends on this feature; the first test switches it off again to see BleInit
        // fail.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    private static BluetoothAdapter adapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    private static List<ShadowBluetoothLeScanner.ScanParams> scans() {
        return shadowOf(adapter().getBluetoothLeScanner()).getActiveScans();
    }

    /** The controller advertises: the scan running now reports it. */
    private static void advertise(BluetoothDevice device) {
        // The first running scan is taken as the manager's; with none running, get(0) throws, so a
        // controller can only be advertised while the manager scans.
        ScanCallback callback = scans().get(0).scanCallback();
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -50, 0));
    }

    /**
     * With the flag, the service carries the notify-capable characteristic and its descriptor;
     * without it, the manager finds the service but no characteristic.
     */
    private static BluetoothGattService service(UUID uuid, boolean withCharacteristic) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        if (withCharacteristic) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(CHARACTERISTIC,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            c.addDescriptor(new BluetoothGattDescriptor(NOTIFY, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(c);
        }
        return service;
    }

    /**
     * The controller of the latest connect(), kept so tests can drop its connection or advertise
     * it again.
     */
    private BluetoothDevice device;

    /** A new process whose game calls BleInit; the named controller, offering service, answers. */
    private BluetoothGatt connect(String name, BluetoothGattService service) {
        // BleInit succeeds here only because the adapter is enabled, and it starts the scan. The
        // advertisement then makes the manager open a GATT on the device, the first one recorded.
        // The connected state leads on to service discovery.
        launch();
        shadowOf(adapter()).setEnabled(true);
        assertTrue(BleManager.BleInit());
        device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName(name);
        advertise(device);
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        // Added before the connection change so that discovery, which follows the connection,
        // finds it.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        return gatt;
    }

    /** The controller sends bytes on the characteristic, as Android 13 and later delivers them. */
    private static void send(BluetoothGatt gatt, int... bytes) {
        // Each int is cast to a byte, so 0xFF arrives as -1 and 0xFE as -2, which is how the wheel
        // values below come out negative.
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) value[i] = (byte) bytes[i];
        BluetoothGattCharacteristic c = gatt.getService(SERVICE).getCharacteristic(CHARACTERISTIC);
        c.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c, value);
    }

    private static String pressed() {
        StringBuilder keys = new StringBuilder();
        // Index -1 is probed too; pressed buttons are appended in index order, so buttons 0, 5, 6
        // and 7 give "0567".
        for (int i = -1; i <= 9; i++) if (BleManager.IsButtonPressed(i)) keys.append(i);
        return keys.toString();
    }

    @Test
    public void appStartSaysWhenNoAdapterAndAsksNothingWithLocationGranted() {
        // With no Bluetooth support the manager says so in its status, asks for nothing and
        // refuses to initialise; the flag is set back to true for the second launch.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        launch();
        assertEquals("BLE not supported", BleManager.execStaticMethodTest());
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertFalse(BleManager.BleInit());

        ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        launch();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // With an adapter but no LE feature, BleInit fails as well.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertFalse(BleManager.BleInit());
    }

    @Test
    public void bleInitAsksToEnableBluetoothAndScansForTheThreeControllers() {
        launch();
        // A disabled adapter does not make BleInit fail; instead it asks the user to enable
        // Bluetooth through an activity started for a result.
        shadowOf(adapter()).setEnabled(false);
        assertTrue(BleManager.BleInit());
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        shadowOf(adapter()).setEnabled(true);
        assertTrue(BleManager.BleInit());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        List<String> names = new ArrayList<>();
        // The latest scan filters by device name, one filter per controller, in the order IIDX,
        // SDVX, DDR.
        for (ScanFilter filter : scans().get(scans().size() - 1).scanFilters()) names.add(filter.getDeviceName());
        assertEquals(List.of("IIDX Entry model", "SDVX Entry Model", "DDR MAT controller"), names);
        assertEquals("scan on", BleManager.execStaticMethodTest());
    }

    @Test
    public void scanStartsWhenTheUserSwitchesBluetoothOn() {
        launch();
        // With the adapter off and scanning not always available, the shadow gives no LE scanner,
        // so BleInit cannot scan yet.
        shadowOf(adapter()).setBleScanAlwaysAvailable(false);
        shadowOf(adapter()).setEnabled(false);
        assertTrue(BleManager.BleInit());
        assertNull(adapter().getBluetoothLeScanner());

        shadowOf(adapter()).setEnabled(true);
        // The state-change broadcast with STATE_ON is what starts the scan; idling the main looper
        // delivers it.
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, scans().size());
        assertEquals("scan on", BleManager.execStaticMethodTest());
    }

    @Test
    public void matchingControllerIsConnectedAndAskedToNotify() {
        BluetoothGatt gatt = connect("SDVX Entry Model", service(SERVICE, true));
        assertEquals("SDVX Entry Model", BleManager.getDeviceName());
        // SDVX is number 2; the other tests show IIDX as 1 and DDR as 3, the order of the scan
        // filters.
        assertEquals(2, BleManager.getDeviceNumber());
        // Finding the controller stops the scan. The manager then both switches notification on
        // and writes ENABLE_NOTIFICATION_VALUE to the descriptor.
        assertTrue(scans().isEmpty());
        assertEquals(Boolean.TRUE, NotifyingGatt.notifying);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
        assertEquals("Service Found", BleManager.execStaticMethodTest());

        // Each further connect() starts a new process; a wrong service UUID and a service without
        // the characteristic give the two not-found statuses.
        connect("IIDX Entry model", service(NOTIFY, true));
        assertEquals("Service not found", BleManager.execStaticMethodTest());
        connect("IIDX Entry model", service(SERVICE, false));
        assertEquals("Characteristic not found", BleManager.execStaticMethodTest());
    }

    @Test
    public void notificationsAreDecodedByEachControllersRules() {
        BluetoothGatt gatt = connect("IIDX Entry model", service(SERVICE, true));
        // Set before the notification so the asserts show that the IIDX rules leave wheel 1 alone.
        BleManager.AndroidWheelData[1] = 7;
        // For IIDX, 0x05 becomes wheel 0, wheel 1 keeps its 7 and wheel 2 stays 0. 0x43 with 0b10
        // gives buttons 0, 5, 6 and 7. GetPeripheralCharacteristics returns the four bytes as two
        // hex digits each.
        send(gatt, 0x05, 0x09, 0b0100_0011, 0b10);
        assertEquals("05094302", BleManager.GetPeripheralCharacteristics());
        assertEquals("0567", pressed());
        assertEquals(5, BleManager.GetWheelData(0));
        assertEquals(7, BleManager.GetWheelData(1));
        assertEquals(0, BleManager.GetWheelData(2));
        // 0xFF reads as -1 on wheel 0, and a last byte of 0b01 with empty button bytes gives
        // button 8 alone.
        send(gatt, 0xFF, 0, 0, 0b01);
        assertEquals("8", pressed());
        assertEquals(-1, BleManager.GetWheelData(0));

        gatt = connect("SDVX Entry Model", service(SERVICE, true));
        // For SDVX the same 0x43 with 0b01 gives buttons 0, 1, 6 and 7, and both first bytes are
        // wheels: 0xFE is -2 and 0x03 is 3.
        send(gatt, 0xFE, 0x03, 0b0100_0011, 0b01);
        assertEquals("0167", pressed());
        assertEquals(-2, BleManager.GetWheelData(0));
        assertEquals(3, BleManager.GetWheelData(1));

        gatt = connect("DDR MAT controller", service(SERVICE, true));
        BleManager.AndroidWheelData[0] = 4;
        // For DDR no byte changes wheel 0, which keeps the 4 set above; 0b101 with 0b10 gives
        // buttons 0, 2 and 8.
        send(gatt, 0x10, 0x20, 0b0000_0101, 0b10);
        assertEquals("028", pressed());
        assertEquals(4, BleManager.GetWheelData(0));
        assertEquals(3, BleManager.getDeviceNumber());
    }

    @Test
    public void droppedControllerIsScannedForAndReconnectedAndDisconnectEndsIt() {
        BluetoothGatt gatt = connect("DDR MAT controller", service(SERVICE, true));
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(1, scans().size());

        NotifyingGatt.notifying = null;
        // Advertising the same device again reconnects the existing GATT rather than opening a
        // second one. It also stops the scan and turns notifications back on, which the reset to
        // null proves.
        advertise(device);
        assertTrue(shadowOf(gatt).isConnected());
        assertEquals(1, shadowOf(device).getBluetoothGatts().size());
        assertTrue(scans().isEmpty());
        assertEquals(Boolean.TRUE, NotifyingGatt.notifying);

        // Switches notifications off on the given characteristic and drops the GATT connection.
        OverrideUnity.disconnect(gatt.getService(SERVICE).getCharacteristic(CHARACTERISTIC));
        assertEquals(Boolean.FALSE, NotifyingGatt.notifying);
        assertFalse(shadowOf(gatt).isConnected());
    }

    @Test
    public void rescanFindingAnotherModelConnectsToThatController() {
        BluetoothGatt gatt = connect("DDR MAT controller", service(SERVICE, true));
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);

        BluetoothDevice iidx = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66");
        shadowOf(iidx).setName("IIDX Entry model");
        // Another model found by the rescan gets its own GATT, the old one is closed, and the
        // device number follows the new model.
        advertise(iidx);
        assertEquals(1, shadowOf(iidx).getBluetoothGatts().size());
        assertTrue(shadowOf(gatt).isClosed());
        assertEquals(1, BleManager.getDeviceNumber());
    }
}
