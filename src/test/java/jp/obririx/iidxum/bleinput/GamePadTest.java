/*
 * Drives GamePad's static API against Robolectric's Bluetooth shadows. The shadow adapter controls
 * whether Bluetooth is supported and enabled, the shadow LE scanner exposes the scan callback that
 * advertisements are fed into, and the shadow device supplies the GATT whose callback receives
 * notifications. Each test builds a fresh activity and calls Init before Scan, which starts the
 * flow. Status then moves from INITIALIZED to SCANNING, CONNECTING and CONNECTED, goes to ERROR
 * when a scan fails, and returns to UNINITIALIZED after Disconnect.
 */
package jp.obririx.iidxum.bleinput;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/** Robolectric's Bluetooth shadows stand in for the pad; the game calls GamePad's static methods. */
@RunWith(RobolectricTestRunner.class)
public class GamePadTest {
    private static final String SERVICE = "0000FF00-0000-1000-8000-00805f9b34fb";
    private static final String CHARACTERISTIC = "0000FF01-0000-1000-8000-00805f9b34fb";
    private static final String NOTIFY = "00002902-0000-1000-8000-00805f9b34fb";
    /**
     * Only advertisements carrying exactly this name start a connection.
     */
    private static final String PAD = "BLE PAD";

    private Activity activity;

    private boolean init() {
        // setup() takes the activity through its lifecycle, which the permission test depends on
        // when it reads the permissions the activity requested.
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        return GamePad.Init(activity, SERVICE, CHARACTERISTIC, NOTIFY);
    }

    private static List<ShadowBluetoothLeScanner.ScanParams> scans() {
        // The list holds scans that were started and not yet stopped; an empty list shows GamePad
        // stopped scanning.
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans();
    }

    private static BluetoothDevice advertise(String name) {
        // Every advertised device shares one address, and only the name set here varies.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName(name);
        // This takes the callback of the first active scan, so Scan must already have been called,
        // or get(0) throws.
        ScanCallback callback = scans().get(0).scanCallback();
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -50, 0));
        return device;
    }

    private BluetoothDevice device;
    private BluetoothGatt gatt;

    /** Init, Scan, and the pad answers and connects. */
    private void connect() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        assertTrue(init());
        GamePad.Scan(PAD);
        device = advertise(PAD);
        // The first GATT opened on the device after the matching advertisement is the one GamePad
        // connects through.
        gatt = shadowOf(device).getBluetoothGatts().get(0);
        // This builds the service layout before the connection is reported: a notify
        // characteristic carrying the NOTIFY descriptor, registered as discoverable.
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(SERVICE),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(CHARACTERISTIC),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        c.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(NOTIFY), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(c);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    }

    private void send(int... bytes) {
        byte[] value = new byte[bytes.length];
        // The cast keeps the low eight bits, so literals such as 0x77 or 254 become the signed
        // bytes a notification carries.
        for (int i = 0; i < bytes.length; i++) value[i] = (byte) bytes[i];
        BluetoothGattCharacteristic c = gatt.getService(UUID.fromString(SERVICE))
                .getCharacteristic(UUID.fromString(CHARACTERISTIC));
        c.setValue(value);
        // The change is delivered straight to GamePad's GATT callback, as if the pad had sent a
        // notification.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c, value);
    }

    @Test
    public void initNeedsAnAdapterAndAsksForTheMissingBluetoothPermissions() {
        // With no Bluetooth support, Init returns false.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertFalse(init());

        ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        // With only BLUETOOTH_CONNECT granted, Init succeeds and asks for just the missing
        // BLUETOOTH_SCAN. Status code 1 matches INITIALIZED.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        assertTrue(init());
        assertEquals(Arrays.asList(Manifest.permission.BLUETOOTH_SCAN),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        assertEquals(1, GamePad.GetStatus());
        assertEquals("INITIALIZED", GamePad.GetStatusString());
    }

    @Test
    public void scanConnectsToThePadOfThatNameOnly() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        init();
        assertTrue(GamePad.IsBluetoothEnabled());
        GamePad.Scan(PAD);
        assertEquals("SCANNING", GamePad.GetStatusString());
        // StopScan removes the active scan and returns the status to INITIALIZED.
        GamePad.StopScan();
        assertTrue(scans().isEmpty());
        assertEquals("INITIALIZED", GamePad.GetStatusString());

        GamePad.Scan(PAD);
        // An advertisement with no name or with another name is ignored, and scanning continues.
        advertise(null);
        advertise("OTHER PAD");
        assertEquals("SCANNING", GamePad.GetStatusString());
        // A matching name stops the scan and starts connecting. Status code 5 matches CONNECTED.
        device = advertise(PAD);
        assertTrue(scans().isEmpty());
        assertEquals("CONNECTING", GamePad.GetStatusString());
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        assertEquals(5, GamePad.GetStatus());
        assertEquals("CONNECTED", GamePad.GetStatusString());

        GamePad.Scan(PAD);
        // A scan failure stops scanning and sets ERROR.
        scans().get(0).scanCallback().onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        assertTrue(scans().isEmpty());
        assertEquals("ERROR", GamePad.GetStatusString());
    }

    @Test
    public void recordsGiveScratchSamplingIdAndButtonsHeldUntilRead() {
        connect();
        assertEquals("CONNECTED", GamePad.GetStatusString());
        // Records are five bytes long, with the scratch value first, normal buttons third, option
        // buttons fourth and the sampling ID fifth. The trailing two bytes are incomplete, so
        // scratch and ID come from the second record: 0x20 and 8.
        send(0x10, 0x77, 0b0001, 0b0100, 7, 0x20, 0x77, 0b0010, 0, 8, 0x30, 0x77);
        assertEquals(0x20, GamePad.GetScratch());
        assertEquals(8, GamePad.GetSamplingID());
        send(0x21, 0, 0b1000, 0, 9);
        // Buttons are ORed across every record since the last read: 0b0001 | 0b0010 | 0b1000 =
        // 0b1011. The option buttons are 0b0100 from the first record.
        assertEquals(0b1011, GamePad.GetNormalButton());
        assertEquals(0b0100, GamePad.GetOptionButton());
        // Reading clears them, so an immediate second read returns 0.
        assertEquals(0, GamePad.GetNormalButton());
        assertEquals(0, GamePad.GetOptionButton());
        assertEquals(9, GamePad.GetSamplingID());
    }

    @Test
    public void droppedPadIsScannedForAgainAndDisconnectEndsTheSession() {
        connect();
        // When the pad drops, GamePad closes its GATT and scans again by itself; the next matching
        // advertisement opens a new GATT.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        assertTrue(shadowOf(gatt).isClosed());
        assertEquals("SCANNING", GamePad.GetStatusString());
        device = advertise(PAD);
        gatt = shadowOf(device).getBluetoothGatts().get(0);
        assertEquals("CONNECTING", GamePad.GetStatusString());
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        assertEquals("CONNECTED", GamePad.GetStatusString());

        // Disconnect closes the GATT and leaves GamePad uninitialized. A second call has nothing
        // to end and returns false.
        assertTrue(GamePad.Disconnect());
        assertTrue(shadowOf(gatt).isClosed());
        assertEquals("UNINITIALIZED", GamePad.GetStatusString());
        assertFalse(GamePad.Disconnect());
    }

    @Test
    public void samplingIdsWrapAfter255AndTheirColumnIsFound() {
        // The difference is taken modulo 256: 255 to 0 is 1, and 250 to 2 is 6 + 2 = 8.
        assertEquals(3, GamePad.GetDifferenceSamplingID(10, 13));
        assertEquals(1, GamePad.GetDifferenceSamplingID(255, 0));
        assertEquals(8, GamePad.GetDifferenceSamplingID(250, 2));

        byte[] data = new byte[15];
        data[4] = (byte) 254;
        data[9] = (byte) 255;
        data[14] = 0;
        // The IDs sit five bytes apart at positions 4, 9 and 14 as 254, 255 and 0, stepping by one
        // across the wrap, so the index of the last is returned.
        assertEquals(14, GamePad.SearchSamplingIDIndex(data));
        data[14] = 5;
        data[1] = 1;
        data[6] = 2;
        data[11] = 3;
        // Once 5 breaks that column, the 1, 2, 3 run at positions 1, 6 and 11 is found instead.
        assertEquals(11, GamePad.SearchSamplingIDIndex(data));
        // A 14-byte buffer yields -1 even though its column 1 still holds 1, 2, 3.
        assertEquals(-1, GamePad.SearchSamplingIDIndex(Arrays.copyOf(data, 14)));
    }
}
