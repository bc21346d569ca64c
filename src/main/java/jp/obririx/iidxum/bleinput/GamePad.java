/*
 * Connects to a named Bluetooth LE game pad and keeps its latest input for polling, all through
 * static state shared by the Bluetooth callbacks and the getters. Init must run first: it resets
 * state, parses the three UUIDs, requests the runtime permissions and builds the scan callback.
 * Scan starts discovery. A device whose name matches stops the scan and calls Connect, whose GATT
 * callback discovers services and turns on notifications for one characteristic. Each notification
 * updates the sampling ID and scratch and ORs button bits in under the class lock. The getters
 * clear those bits as they read them, while m_status gates StopScan, Connect and Disconnect.
 */
package jp.obririx.iidxum.bleinput;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class GamePad {
    static BluetoothAdapter m_bluetoothAdapter;
    static BluetoothLeScanner m_bluetoothLeScanner;
    static BluetoothGatt m_bluetoothGatt;
    static ScanCallback m_scanCallback;
    static BluetoothDevice m_device;
    static Context m_context;

    static String m_deviceName;
    static UUID m_serviceUuid, m_characteristicUuid, m_notifyUuid;

    /**
     * Each record in a notification is 5 bytes: offset 0 is scratch, offsets 2 and 3 are the
     * button bytes, offset 4 is the sampling ID, and offset 1 is not read.
     */
    static final int CHARACTERISTIC_DATASIZE = 5;

    static byte m_samplingID;
    static byte m_scratch;
    static byte m_normalButton;
    static byte m_optionButton;

    /**
     * GetStatus returns the ordinal, so reordering these constants changes the numbers callers
     * receive.
     */
    enum STATUS {
        UNINITIALIZED,
        INITIALIZED,
        SCANNING,
        DEVICEFOUND,
        CONNECTING,
        CONNECTED,
        DISCONNECTED,
        ERROR,
        DISABLED
    }

    static STATUS m_status = STATUS.UNINITIALIZED;

    public static boolean Init(Activity activity, String serviceUuid, String characteristicUuid, String notifyUuid) {
        // Term runs first so that a repeated Init stops any running scan and closes the previous
        // connection before the fields are replaced.
        Term();
        
        m_samplingID = 0;
        m_scratch = 0;
        m_normalButton = 0;
        m_optionButton = 0;

        m_context = activity.getApplicationContext();

        // UUID.fromString throws IllegalArgumentException on a malformed string before the adapter
        // is looked up.
        m_serviceUuid = UUID.fromString(serviceUuid);
        m_characteristicUuid = UUID.fromString(characteristicUuid);
        m_notifyUuid = UUID.fromString(notifyUuid);

        m_bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (m_bluetoothAdapter == null) return false;

        //runtime Bluetooth permissions on Android 12 and later
        ArrayList<String> request = new ArrayList();
        // SDK 31 is Android 12; below it the list stays empty and nothing is requested.
        if (Build.VERSION.SDK_INT >= 31) {
            if(m_context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT ) !=
                    PackageManager.PERMISSION_GRANTED) {
                request.add(Manifest.permission.BLUETOOTH_CONNECT);
            }
            if(m_context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN ) !=
                    PackageManager.PERMISSION_GRANTED) {
                request.add(Manifest.permission.BLUETOOTH_SCAN);
            }
        }
        if(!request.isEmpty()) {
            // The request is asynchronous, so Init carries on and returns true without waiting for
            // the user's answer; 101 is the request code the activity gets back in its result
            // callback.
            ActivityCompat.requestPermissions(activity, request.toArray(new String[0]), 101);
        }

        m_bluetoothLeScanner = m_bluetoothAdapter.getBluetoothLeScanner();
        m_scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);
                try
                {
                    BluetoothDevice device = result.getDevice();
                    // getName can return null, and then equals throws NullPointerException, which
                    // the empty catch swallows so unnamed devices are skipped.
                    String name = device.getName();
                    if (name.equals(m_deviceName))
                    {
                        m_device = device;
                        // The scan stops and the status becomes DEVICEFOUND before Connect,
                        // because Connect proceeds only from DEVICEFOUND or DISCONNECTED.
                        m_bluetoothLeScanner.stopScan(m_scanCallback);
                        SetStatus(STATUS.DEVICEFOUND);
                        Connect();
                    }
                }
                catch (NullPointerException npe)
                {
                }
                catch (Exception e)
                {
                    // Any other failure while handling a result ends the scan and leaves the
                    // status at ERROR.
                    m_bluetoothLeScanner.stopScan(m_scanCallback);
                    SetStatus(STATUS.ERROR);
                }
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                super.onBatchScanResults(results);
            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
                m_bluetoothLeScanner.stopScan(m_scanCallback);
                SetStatus(STATUS.ERROR);
            }
        };

        SetStatus(STATUS.INITIALIZED);
        return true;
    }

    public static void Term() {
        // A running scan is stopped and an open connection closed, so neither outlives the session.
        // With Bluetooth off, stopScan throws, and the scan has ended anyway.
        try {
            StopScan();
        } catch (Exception e) {
        }
        if (m_bluetoothGatt != null) {
            m_bluetoothGatt.close();
        }
        // This runs after StopScan so that StopScan still sees SCANNING and actually stops the
        // scanner.
        SetStatus(STATUS.UNINITIALIZED);

        m_bluetoothAdapter = null;
        m_bluetoothLeScanner = null;
        m_bluetoothGatt = null;
        m_scanCallback = null;
        m_device = null;
    }

    public static void Scan(String deviceName) {
        try
        {
            m_deviceName = deviceName;
            // The status changes only after startScan returns; if Init has not run, the null
            // scanner throws, the catch swallows it and the status is unchanged.
            m_bluetoothLeScanner.startScan(m_scanCallback);
            SetStatus(STATUS.SCANNING);
        }
        catch (Exception e) {
        }
    }

    public static void StopScan() {
        // Outside SCANNING this does nothing, so it is harmless to call at any time.
        if (m_status == STATUS.SCANNING) {
            m_bluetoothLeScanner.stopScan(m_scanCallback);
            SetStatus(STATUS.INITIALIZED);
        }
    }

    public static boolean Connect() {
        // In any other state it returns false and does not touch m_device.
        if ((m_status == STATUS.DEVICEFOUND) || (m_status == STATUS.DISCONNECTED))
        {
            BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                    super.onConnectionStateChange(gatt, status, newState);

                    if (newState == BluetoothProfile.STATE_CONNECTED)
                    {
                        // The handle is kept only once connected, so Term and Disconnect can close
                        // it later.
                        m_bluetoothGatt = gatt;
                        gatt.discoverServices();
                        // CONNECTED is set as soon as discovery is requested, before notifications
                        // are actually enabled.
                        SetStatus(STATUS.CONNECTED);
                    }
                    else if (newState == BluetoothProfile.STATE_DISCONNECTED)
                    {
                        // The dropped client is closed; a reconnect opens a new one.
                        gatt.close();
                        SetStatus(STATUS.DISCONNECTED);
                        // Scan sets the status to SCANNING, and a match on the same name
                        // reconnects through the scan callback.
                        Scan(m_deviceName);
                    }
                    else
                    {
                        SetStatus(STATUS.ERROR);
                    }
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    super.onServicesDiscovered(gatt, status);
                    // If discovery fails nothing is subscribed, and the status stays CONNECTED
                    // with no data arriving.
                    if ( status == BluetoothGatt.GATT_SUCCESS  )
                    {
                        BluetoothGattService gattService = gatt.getService(m_serviceUuid);
                        BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(m_characteristicUuid);

                        // This only enables delivery on the phone side; the descriptor write below
                        // tells the peripheral to start sending.
                        gatt.setCharacteristicNotification(gattCharacteristic, true);
                        BluetoothGattDescriptor gattDescriptor = gattCharacteristic.getDescriptor(m_notifyUuid);
                        gattDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        gatt.writeDescriptor(gattDescriptor);
                    }
                }

                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                    byte[] char_data = characteristic.getValue();

                    // Integer division drops a trailing partial record: 12 bytes gives 2 records,
                    // and the last 2 bytes are ignored.
                    for ( int i = 0 ; i < char_data.length / CHARACTERISTIC_DATASIZE ; i++ )
                    {
                        // The sampling ID and scratch are overwritten per record, so the last
                        // record wins, while the buttons are ORed so a press in any record
                        // survives until it is read; records with buttons 0x01 and 0x04 leave
                        // 0x05.
                        m_samplingID = char_data[ CHARACTERISTIC_DATASIZE * i + 4 ];

                        m_scratch = char_data[ CHARACTERISTIC_DATASIZE * i ];

                        synchronized (GamePad.class) {
                            m_normalButton |= char_data[ CHARACTERISTIC_DATASIZE * i + 2 ];
                            m_optionButton |= char_data[ CHARACTERISTIC_DATASIZE * i + 3 ];
                        }
                    }
                }
            };

            SetStatus(STATUS.CONNECTING);
            // autoConnect false makes a direct connection attempt rather than waiting for the
            // device to appear.
            m_device.connectGatt( m_context, false, gattCallback );

            return true;
        }

        return false;
    }

    public static boolean Disconnect() {
        // After closing, Term clears all handles and resets to UNINITIALIZED, so Init is needed
        // before scanning again.
        if (m_status == STATUS.CONNECTED) {
            if ( m_bluetoothGatt != null ) {
                m_bluetoothGatt.close();
                Term();

                return true;
            }
        }

        return false;
    }

    public static int GetStatus() {
        return m_status.ordinal();
    }

    public static String GetStatusString() {
        return m_status.toString();
    }

    /**
     * Requires Init, because Term leaves the adapter null.
     */
    public static boolean IsBluetoothEnabled() { return m_bluetoothAdapter.isEnabled(); }

    public static byte GetSamplingID() { return m_samplingID; }

    public static byte GetScratch() { return m_scratch; }

    /**
     * A static synchronized method locks GamePad.class, the same lock as the accumulation block,
     * so reading and clearing cannot lose bits ORed in between.
     */
    public static synchronized byte GetNormalButton() {
        byte ret = m_normalButton;
        m_normalButton = 0;
        return ret;
    }

    public static synchronized byte GetOptionButton() {
        byte ret = m_optionButton;
        m_optionButton = 0;
        return ret;
    }

    static void SetStatus(STATUS state) { m_status = state; }

    // distance from baseID forward to checkID, wrapping around after 255
    public static int GetDifferenceSamplingID(int baseID, int checkID) {
        int diff;
        // Example: base 250 and check 3 gives 255 - 250 + 4 = 9, the steps 251, 252, 253, 254,
        // 255, 0, 1, 2, 3.
        if (checkID < baseID) {
            diff = 255 - baseID + (checkID + 1);
        } else {
            diff = checkID - baseID;
        }

        return diff;
    }

    public static int SearchSamplingIDIndex(byte[] data) {
        int ind_correct = -1;
        // At least three whole records (15 bytes) are needed; otherwise -1 is returned.
        int sample_count = 3 * CHARACTERISTIC_DATASIZE;
        if (sample_count <= data.length)
        {
            // Each offset from 4 down to 0 is tried as the sampling ID position; it qualifies when
            // the value in record j is exactly j steps past the value in record 0.
            for ( int i = CHARACTERISTIC_DATASIZE - 1 ; i >= 0 ; i--)
            {
                // Masking with 0xFF turns the bytes into 0..255 so the wraparound arithmetic
                // works.
                int samplingIDBase = data[i] & 0xFF;
                for ( int j = 1 ; j < data.length / CHARACTERISTIC_DATASIZE ; j++ )
                {
                    int ind = CHARACTERISTIC_DATASIZE * j + i;
                    // The result is the index of that offset in the last record, not the offset
                    // itself: IDs 10, 11, 12 at offset 4 in 15 bytes return 14.
                    ind_correct = ind;
                    int samplingIDCheck = data[ind] & 0xFF;

                    int diff = GetDifferenceSamplingID(samplingIDBase, samplingIDCheck);
                    if ( diff != j )
                    {
                        ind_correct = -1;
                        break;
                    }
                }

                if ( ind_correct != -1 )
                {
                    break;
                }
            }
        }

        return ind_correct;
    }
}
