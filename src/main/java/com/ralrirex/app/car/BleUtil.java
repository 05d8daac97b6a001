package com.ralrirex.app.car;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BleUtil {
    /**
     * The application context, handed in by BLEServiceTpad when it is created; the toasts need it.
     */
    static Context context;

    /**
     * "0a1bff" for {0x0A, 0x1B, 0xFF}; null gives "".
     */
    public static String bytesToHexString(byte[] src) {
        StringBuilder sb = new StringBuilder();
        if (src != null) {
            for (byte b : src) {
                sb.append(String.format("%02x", b & 0xff));
            }
        }
        return sb.toString();
    }

    /**
     * "0A 1B FF" for {0x0A, 0x1B, 0xFF}.
     */
    public static String byte2HexStr(byte[] src) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; src != null && i < src.length; i++) {
            sb.append(String.format(i == 0 ? "%02X" : " %02X", src[i] & 0xff));
        }
        return sb.toString();
    }

    /**
     * The car sends floats as four bytes, IEEE 754, little-endian.
     */
    public static float combineByte_float(byte[] b) {
        return ByteBuffer.wrap(b, 0, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();
    }

    /**
     * True for one or more decimal digits and nothing else.
     */
    public static boolean isNumeric(String str) {
        return str != null && str.matches("[0-9]+");
    }

    public static void toast(String value) {
        Toast.makeText(context, value, Toast.LENGTH_SHORT).show();
    }

    /**
     * hightToast lifts the toast that many pixels above the bottom of the screen.
     */
    public static void toast(String value, int hightToast) {
        Toast toast = Toast.makeText(context, value, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, hightToast);
        toast.show();
    }
}
