/*
 * Wraps the "native-lib" library behind one shared instance. The library loads in the static
 * initializer before the instance is made. This puts the library in place before any native method
 * on the instance is called. The encrypt and decrypt calls take a key-type flag, dynamic or fixed,
 * and setDynamicKey hands key bytes to native code. pl_test runs a fixed-key round trip and logs
 * both results in hex.
 */
package com.ralrirex.lib;

import android.util.Log;

import com.ralrirex.app.car.BleUtil;

public class NativeHelper {

    public static final int PL_KEY_TYPE_DYNAMIC = 0;
    public static final int PL_KEY_TYPE_FIXED = 1;
    private static final String TAG = "NativeHelper";
    private static NativeHelper instance;

    // Loads the 'native-lib' library when the class is initialized.
    static {
        System.loadLibrary("native-lib");
        instance = new NativeHelper();
    }

    public static NativeHelper getInstance() {
        return instance;
    }

    public void pl_test() {
        byte[] src = new byte[] {0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0A, 0x0B, 0x0C, 0x0D, 0x0E, 0x0F};
        // The decrypt call takes the length of the encrypted output rather than src.length,
        // because the two arrays need not be the same size.
        byte[] fixedEncryData = getInstance().plEncryNoPadding(src, src.length, PL_KEY_TYPE_FIXED);
        byte[] fixedDecryData = getInstance().plDecryNoPadding(fixedEncryData, fixedEncryData.length, PL_KEY_TYPE_FIXED);
        Log.w(TAG, "fixed encry: " + BleUtil.byte2HexStr(fixedEncryData));
        Log.e(TAG, "fixed decry: " + BleUtil.byte2HexStr(fixedDecryData));
    }

    public native byte[] plEncryNoPadding(byte[] src, int src_len, int type);
    public native byte[] plDecryNoPadding(byte[] text, int text_len, int type);
    public native void setDynamicKey(byte[] key);
}
