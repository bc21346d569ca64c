/*
 * Finds one of three named BLE controllers, connects to it over GATT and turns its notifications
 * into the button and wheel values held in BleManager. Control runs from onCreate to BleInit,
 * which calls onActive to request Bluetooth and start a filtered scan. Each scan result connects
 * the device and sets deviceNumber from its name. The GATT callback then stops scanning, discovers
 * the service, enables notifications and decodes each changed value. All state is static and
 * shared across these callbacks, with DebugMes holding the latest status text. onCreate must run
 * first, because it calls BleManager.Init, which allocates the arrays the decoder writes into.
 */
package jp.obririx.um.ble;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class OverrideUnity {
    private static final String PERIPHERAL_LOCAL_NAME = "my-ble";

    /**
     * Overwritten at almost every step, so it shows only the most recent event;
     * BleManager.execStaticMethodTest returns it.
     */
    public static String DebugMes = "TEST";
    /**
     * Rebuilt from scratch on each notification as the hex text of its value, two lowercase digits
     * per byte.
     */
    public static String PeripheralCaracteristics = "TEST";
    /**
     * Name of the most recently reported scan result, used to choose deviceNumber.
     */
    public static String DeviceName = "TEST";
    private static final String TAG = BleManager.class.getSimpleName();
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;
    private static Handler mHandler;
    private static BluetoothAdapter mBluetoothAdapter;
    private static final int REQUEST_ENABLE_BT = 1;
    private static final long SCAN_PERIOD = 30000;
    private static BluetoothLeScanner mBluetoothLeScanner;
    private static boolean isScanning;
    private static BluetoothGatt mBluetoothGatt;
    /**
     * The service and characteristic are looked up after discovery; the characteristic's
     * notifications carry the input bytes.
     */
    private static final UUID KAM_PERIPHERAL_SERVICE =
            UUID.fromString("0000FF00-0000-1000-8000-00805f9b34fb");
    private static final UUID KAM_PERIPHERAL_CHARACTERISTIC =
            UUID.fromString("0000FF01-0000-1000-8000-00805f9b34fb");
    /**
     * This descriptor receives ENABLE_NOTIFICATION_VALUE to switch notifications on at the
     * peripheral.
     */
    private static final UUID UUID_NOTIFY =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static BluetoothGattCharacteristic mCharacteristic;
    /**
     * Latest notification value: bytes 0 and 1 feed the wheel values and bytes 2 and 3 the button
     * bits, so the decoder reads at least four bytes.
     */
    private static byte[] byteChara;
    /**
     * Must equal BleManager.BUTTONS, since the decoder clears this many entries of
     * BleManager.AndroidKeyCode.
     */
    private static final int BUTTONS = 9;
    /**
     * Values for deviceNumber, set from the scanned name; while deviceNumber is still 0 the
     * decoder updates no buttons or wheels.
     */
    private static final int IIDX = 1;
    private static final int SDVX = 2;
    private static final int DDR = 3;
    private static final int MY_PERMISSION_RESPONSE = 2;
    /**
     * isInitialized is set by BleInit and gates scan results; isServiceFound is true only after
     * both the service and the characteristic were found, and gates decoding.
     */
    private static boolean isInitialized = false,isServiceFound = false;
    /**
     * Keeps the Bluetooth state receiver from being registered twice while waiting for Bluetooth
     * to turn on.
     */
    private static boolean isWaitingForBluetooth = false;
    private static int DebugCounter=0;
    public static int deviceNumber=0;
    private static ArrayList<BluetoothDevice> deviceList = new ArrayList<>();


    /**
     * Must be called with the Unity activity before BleInit: it allocates BleManager's arrays and
     * creates the Handler on the calling thread's looper. When the location permission is missing
     * it only requests it; the answer goes to the activity and nothing here waits for it.
     */
    public static void onCreate(UnityPlayerActivity activity) {
        Log.d(TAG, "onCreate() called!");
        mHandler = new Handler();
        BleManager.Init();

        final BluetoothManager bluetoothManager =
                (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        // Without an adapter there is no Bluetooth, so the status is recorded and the permission
        // request is skipped.
        if (mBluetoothAdapter == null){
            DebugMes = "BLE not supported";
            return;
        }

        if(activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
            != PackageManager.PERMISSION_GRANTED){
            Log.d(TAG, "request ACCESS_COARSE_LOCATION.");
            activity.requestPermissions(
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    PERMISSION_REQUEST_COARSE_LOCATION);
        }
        else{
            Log.d(TAG, "ACCESS_COARSE_LOCATION ok.");
        }
    }

    /**
     * Appends without checking for duplicates, so a device reported in several scan results is
     * stored several times.
     */
    public static void saveDevice(BluetoothDevice device){

        if (deviceList == null) {
            deviceList = new ArrayList<BluetoothDevice>();
        }
        deviceList.add(device);
        return;
    }

    /**
     * Returns false when the device lacks the BLE feature or has no adapter. Otherwise it fetches
     * the adapter again, starts the enable request and scan through onActive, and returns true.
     * isInitialized becomes true only after onActive returns.
     */
    public static boolean BleInit(){

        Log.d(TAG, "BleInit() called!");
        if (!UnityPlayer.currentActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)){
            return false;
        }
        final BluetoothManager bluetoothManager =
                (BluetoothManager) UnityPlayer.currentActivity.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        if(mBluetoothAdapter == null){
            return false;
        }
        onActive();
        isInitialized = true;
        return true;

    }

    /**
     * Requires mBluetoothAdapter to have been set by onCreate or BleInit. It is called again on
     * every GATT disconnect, so each disconnect repeats the enable request if Bluetooth is off.
     */
    public static void onActive(){

        DebugMes = "on Active";

        // The enable request is asynchronous. Scanning starts right away without waiting for the
        // user's answer, or, while Bluetooth is off, once it is switched on.
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            UnityPlayer.currentActivity.startActivityForResult(enableBtIntent,REQUEST_ENABLE_BT);
        }
        scanLeDevice(true);
    }

    /**
     * With true, starts a scan limited to the three controller names; with false, stops the scan
     * on the scanner saved by the last successful start, so false requires an earlier start.
     */
    public static void scanLeDevice(final boolean enable) {
        if (enable) {
            // getBluetoothLeScanner returns null while Bluetooth is off, so the start is handed to
            // mBluetoothStateReceiver instead.
            if(mBluetoothAdapter.getBluetoothLeScanner() == null){
                DebugMes = "scanLeDevice() Error";
                if (!isWaitingForBluetooth) {
                    isWaitingForBluetooth = true;
                    // Registered on the application context, so the receiver is not tied to the
                    // activity's lifetime.
                    UnityPlayer.currentActivity.getApplicationContext().registerReceiver(
                            mBluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
                }
                return;
            }
            // Saved so the stop branch calls stopScan on the same scanner with the same callback.
            mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
            isScanning = true;
            DebugMes = "scan on";
            // A result is reported when it matches any one filter, so each of the three names
            // alone is enough.
            List<ScanFilter> filterList = new ArrayList<ScanFilter>();
            ScanFilter filter1 = new ScanFilter.Builder()
                    .setDeviceName("IIDX Entry model")
                    .build();
            filterList.add(filter1);
            ScanFilter filter2 = new ScanFilter.Builder()
                    .setDeviceName("SDVX Entry Model")
                    .build();
            filterList.add(filter2);
            ScanFilter filter3 = new ScanFilter.Builder()
                    .setDeviceName("DDR MAT controller")
                    .build();
            filterList.add(filter3);
            ScanSettings scanSettings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                    .build();
            mBluetoothLeScanner.startScan(filterList,scanSettings,mScanCallback);


        } else {
            isScanning = false;
            DebugMes = "scan off";
            mBluetoothLeScanner.stopScan(mScanCallback);
        }
    }

    // Bluetooth was off when a scan was to start: the scan starts once it is switched on.
    private static final BroadcastReceiver mBluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only STATE_ON acts; a missing extra yields ERROR and other states leave the receiver
            // registered. Unregistering before the scan starts leaves at most one receiver per
            // wait.
            if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_ON) {
                context.unregisterReceiver(this);
                isWaitingForBluetooth = false;
                scanLeDevice(true);
            }
        }
    };

    private static ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            // Results that arrive while isInitialized is false are dropped without connecting.
            if (!isInitialized) return;
            DebugMes = "scanning";
            if(result != null && result.getDevice() != null){
                saveDevice(result.getDevice());
                // Every accepted result connects, including repeat reports of the same device,
                // until a connection stops the scan.
                connect(result.getDevice());
                // deviceNumber changes only when the name equals one of the three; any other name,
                // or a null name, which would throw at equals, leaves the previous value.
                DeviceName = result.getDevice().getName();

                // These names must match the scan filters exactly, including "model" versus
                // "Model".
                if(DeviceName.equals("IIDX Entry model")){
                    deviceNumber = IIDX;
                }
                if(DeviceName.equals("SDVX Entry Model")){
                    deviceNumber = SDVX;
                }
                if(DeviceName.equals("DDR MAT controller")){
                    deviceNumber = DDR;
                }
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // Only the status text records the failure; nothing here retries the scan.
            super.onScanFailed(errorCode);
            DebugMes = "onScanFailed()";
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            // Batch results only update the status text; they neither save nor connect any device.
            DebugMes = results.toString();
        }
    };


    /**
     * Returns true once a connection attempt has started, not when the link is up; the outcome
     * arrives later in mGattCallback. It returns false only when the adapter is missing or
     * reconnecting the existing object fails.
     */
    private static boolean connect(BluetoothDevice device){

        if (mBluetoothAdapter == null) {
            DebugMes = "BluetoothAdapter not initialized or unspecified address.";
            return false;
        }

        // Once a GATT object exists, later calls for the same device reconnect that same object.
        // Another device, such as another controller model, is connected in its place.
        if (mBluetoothGatt != null && !mBluetoothGatt.getDevice().equals(device)) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        if (mBluetoothGatt != null) {
            if (mBluetoothGatt.connect()) {
                DebugMes = device.getName();
                return true;
            } else {
                return false;
            }
        }

        // autoConnect is false, so this makes one direct connection attempt to the device instead
        // of waiting for it to come into range.
        mBluetoothGatt = device.connectGatt(UnityPlayer.currentActivity, false, mGattCallback);

        return true;
    }

    private static final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Stopping the scan here keeps further results from calling connect while this
                // link is up.
                scanLeDevice(false);
                // Setup continues in onServicesDiscovered, because getService returns the service
                // only after discovery has finished.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                DebugMes = "Disconnected";
                // A disconnect restarts scanning through onActive. The next matching result then
                // reconnects the existing GATT object, or connects another device afresh.
                onActive();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {

                DebugMes = "GATT_SUCCESS";

                // A failed lookup sets isServiceFound to false, which stops decoding until a later
                // discovery succeeds.
                if ((gatt.getService(KAM_PERIPHERAL_SERVICE)) == null) {
                    isServiceFound = false;
                    DebugMes = "Service not found";
                    return;
                }
                else{
                    isServiceFound = true;
                    DebugMes = "Service Found";
                }
                mCharacteristic = gatt
                        .getService(KAM_PERIPHERAL_SERVICE)
                        .getCharacteristic(KAM_PERIPHERAL_CHARACTERISTIC);
                if (mCharacteristic == null){
                    isServiceFound = false;
                    DebugMes = "Characteristic not found";
                    return;
                }
                // Both steps are needed: setCharacteristicNotification enables delivery on this
                // side, and writing the descriptor asks the peripheral to send notifications;
                // without the write, onCharacteristicChanged receives nothing.
                gatt.setCharacteristicNotification(mCharacteristic, true);
                BluetoothGattDescriptor descriptor = mCharacteristic.getDescriptor(UUID_NOTIFY);
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                mBluetoothGatt.writeDescriptor(descriptor);

            } else {
                DebugMes = "received: " + status;
                Log.w(TAG, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            // Values that arrive before service setup has succeeded are ignored.
            if (!isServiceFound) return;
            // Only the input characteristic is decoded; values from any other characteristic just
            // set the status to "Error".
            if (KAM_PERIPHERAL_CHARACTERISTIC.equals(characteristic.getUuid())) {
                byteChara = characteristic.getValue();

                // byteの中身を1バイトずつ事自分で作った文字列用の変数に足していくことでbyte→Stringを実現
                PeripheralCaracteristics = "";
                // Each byte is widened to int without its sign bits: {0x05, 0x80} becomes "0580".
                for(int index = 0; index < byteChara.length; index++){
                    PeripheralCaracteristics += String.format("%02x",byteChara[index] & 0xFF);
                }
                DebugMes = PeripheralCaracteristics;


                //IIDXの処理
                if(deviceNumber == IIDX){
                    // Each packet first clears all nine flags, so a button counts as pressed only
                    // while its bit is set in the latest packet. For IIDX, bits 6 down to 0 of
                    // byte 2 map to buttons 0 to 6, and bits 1 and 0 of byte 3 to buttons 7 and 8:
                    // byte 2 = 0x41 sets buttons 0 and 6.
                    for(int index = 0; index < BUTTONS;index++){
                        BleManager.AndroidKeyCode[index] = false;
                    }
                    if((byteChara[2]&0b0100_0000)!=0)
                        BleManager.AndroidKeyCode[0] = true;
                    if((byteChara[2]&0b0010_0000)!=0)
                        BleManager.AndroidKeyCode[1] = true;
                    if((byteChara[2]&0b0001_0000)!=0)
                        BleManager.AndroidKeyCode[2] = true;
                    if((byteChara[2]&0b0000_1000)!=0)
                        BleManager.AndroidKeyCode[3] = true;
                    if((byteChara[2]&0b0000_0100)!=0)
                        BleManager.AndroidKeyCode[4] = true;
                    if((byteChara[2]&0b0000_0010)!=0)
                        BleManager.AndroidKeyCode[5] = true;
                    if((byteChara[2]&0b0000_0001)!=0)
                        BleManager.AndroidKeyCode[6] = true;
                    if((byteChara[3]&0b0000_0010)!=0)
                        BleManager.AndroidKeyCode[7] = true;
                    if((byteChara[3]&0b0000_0001)!=0)
                        BleManager.AndroidKeyCode[8] = true;
                    // The byte is widened with its sign, so a wheel value lies between -128 and
                    // 127: 0xF0 gives -16. Wheel 1 is left unchanged for this device.
                    BleManager.AndroidWheelData[0] = (byteChara[0]);
                }
                //SDVXの処理
                if(deviceNumber == SDVX) {
                    // The bit order is the reverse of IIDX: bit 0 of byte 2 is button 0 up to bit
                    // 6 as button 6, and bits 0 and 1 of byte 3 are buttons 7 and 8. For example,
                    // byte 2 = 0x05 sets buttons 0 and 2.
                    for (int index = 0; index < BUTTONS; index++) {
                        BleManager.AndroidKeyCode[index] = false;
                    }
                    if ((byteChara[2] & 0b0000_0001) != 0)
                        BleManager.AndroidKeyCode[0] = true;
                    if ((byteChara[2] & 0b0000_0010) != 0)
                        BleManager.AndroidKeyCode[1] = true;
                    if ((byteChara[2] & 0b0000_0100) != 0)
                        BleManager.AndroidKeyCode[2] = true;
                    if ((byteChara[2] & 0b0000_1000) != 0)
                        BleManager.AndroidKeyCode[3] = true;
                    if ((byteChara[2] & 0b0001_0000) != 0)
                        BleManager.AndroidKeyCode[4] = true;
                    if ((byteChara[2] & 0b0010_0000) != 0)
                        BleManager.AndroidKeyCode[5] = true;
                    if ((byteChara[2] & 0b0100_0000) != 0)
                        BleManager.AndroidKeyCode[6] = true;
                    if ((byteChara[3] & 0b0000_0001) != 0)
                        BleManager.AndroidKeyCode[7] = true;
                    if ((byteChara[3] & 0b0000_0010) != 0)
                        BleManager.AndroidKeyCode[8] = true;
                    // Both wheels come from bytes 0 and 1, each widened with its sign as above.
                    BleManager.AndroidWheelData[0] = (byteChara[0]);
                    BleManager.AndroidWheelData[1] = (byteChara[1]);


                }
                //DDRの処理
                if(deviceNumber == DDR){
                    // Same bit mapping as SDVX, but neither wheel value is written, so both keep
                    // whatever an earlier packet left there.
                    for(int index = 0; index < BUTTONS;index++){
                        BleManager.AndroidKeyCode[index] = false;
                    }
                    if((byteChara[2]&0b0000_0001)!=0)
                        BleManager.AndroidKeyCode[0] = true;
                    if((byteChara[2]&0b0000_0010)!=0)
                        BleManager.AndroidKeyCode[1] = true;
                    if((byteChara[2]&0b0000_0100)!=0)
                        BleManager.AndroidKeyCode[2] = true;
                    if((byteChara[2]&0b0000_1000)!=0)
                        BleManager.AndroidKeyCode[3] = true;
                    if((byteChara[2]&0b0001_0000)!=0)
                        BleManager.AndroidKeyCode[4] = true;
                    if((byteChara[2]&0b0010_0000)!=0)
                        BleManager.AndroidKeyCode[5] = true;
                    if((byteChara[2]&0b0100_0000)!=0)
                        BleManager.AndroidKeyCode[6] = true;
                    if((byteChara[3]&0b0000_0001)!=0)
                        BleManager.AndroidKeyCode[7] = true;
                    if((byteChara[3]&0b0000_0010)!=0)
                        BleManager.AndroidKeyCode[8] = true;
                }
                // Counts every value from the input characteristic that passed the checks,
                // whatever deviceNumber is.
                DebugCounter++;


            } else {
                DebugMes = "Error";
            }
        }
    };

    //BLEから切断
    public static void disconnect(BluetoothGattCharacteristic characteristic){
        // Requires an existing GATT object. Disconnecting later reports STATE_DISCONNECTED to
        // mGattCallback, which calls onActive and starts scanning again.
        mBluetoothGatt.setCharacteristicNotification(characteristic, false);
        mBluetoothGatt.disconnect();

    }
}
