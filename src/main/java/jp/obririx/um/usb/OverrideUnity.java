package jp.obririx.um.usb;

import android.view.KeyEvent;

/**
 * Static bridge read by the game side. It sees every key before Unity and keeps which key codes
 * are held.
 */
public class OverrideUnity {
    public static boolean[] AndroidKeyCode = new boolean[KeyEvent.getMaxKeyCode() + 1];

    public static void onCreate() {
        AndroidKeyCode = new boolean[KeyEvent.getMaxKeyCode() + 1];
    }

    public static void onKeyDown(int keyCode, KeyEvent event) {
        setKey(keyCode, true);
    }

    public static void onKeyUp(int keyCode, KeyEvent event) {
        setKey(keyCode, false);
    }

    private static void setKey(int keyCode, boolean pressed) {
        if (keyCode >= 0 && keyCode < AndroidKeyCode.length) {
            AndroidKeyCode[keyCode] = pressed;
        }
    }
}
