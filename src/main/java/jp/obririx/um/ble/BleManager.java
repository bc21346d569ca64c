/*
 * Holds the latest controller input in two static arrays, nine button flags and two wheel values,
 * which OverrideUnity's notification handler overwrites and callers poll through the getters here.
 * The other methods pass OverrideUnity's status strings, device number and BleInit through. Init
 * must run first, because until then both arrays are null and the getters return false or 0.
 */
package jp.obririx.um.ble;

import android.util.Log;

public class BleManager {
    static final int BUTTONS = 9;
    static final int WHEELS = 2;

    public static boolean[] AndroidKeyCode;
    public static int[] AndroidWheelData;


    public static String TestKeyCode = "TEST";

    //初期化
    public static void Init() {

        // Allocates new zero-filled arrays, so each call clears any earlier input, and any
        // reference to the old arrays no longer sees updates.
        Log.d("BleManager", "Init() called!");

        //boolean型配列_9要素(true:ON, false:OFF)
        AndroidKeyCode = new boolean[BUTTONS];

        //int型配列_2要素
        AndroidWheelData = new int[WHEELS];

    }
    //ボタンコードの値を受け取る
    public static boolean IsButtonPressed(int buttonCode) {
        // Valid codes are 0 to 8; any other code returns false before the array is read.
        if (buttonCode < 0 || buttonCode >= BUTTONS) return false;
        // The field is read once into a local, so the null check and the indexing both use the
        // same array.
        boolean[] key = AndroidKeyCode;
        //nullの場合の対処
        if (key == null) {
            Log.d("BleManager", "AndroidKeyCode is null!");
            return false;
        }
        return key[buttonCode];

    }

    /**
     * Only indices 0 and 1 are read; any other index gives 0, as does a null array.
     */
    public static int GetWheelData(int wheelIndex) {

        //nullの場合の対処
        if (AndroidWheelData == null) {
            Log.d("BleManager", "AndroidWheelData is null!");
            return 0;
        }

        if (wheelIndex == 0) return AndroidWheelData[wheelIndex];
        if (wheelIndex == 1) return AndroidWheelData[wheelIndex];

        return 0;
    }

    public static String GetPeripheralCharacteristics() {
        return OverrideUnity.PeripheralCaracteristics;
    }


    public static String getDeviceName(){
        return OverrideUnity.DeviceName;
    }
    public static int getDeviceNumber(){return OverrideUnity.deviceNumber;}

    public static String execStaticMethodTest(){
        return OverrideUnity.DebugMes;
    }

    public static boolean BleInit(){
        return OverrideUnity.BleInit();
    }
}
