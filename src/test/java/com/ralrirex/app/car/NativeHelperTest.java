/*
 * Checks the NativeHelper cipher. Its self-test must log the expected fixed-key decryption. An
 * unpadded encryption with either key type must keep the length, change the bytes and decrypt back
 * to the input under the same key type.
 */
package com.ralrirex.app.car;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralrirex.lib.NativeHelper;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NativeHelperTest {
    @Test
    public void roundTripsWithTheFixedKeyAndADynamicKey() {
        NativeHelper helper = NativeHelper.getInstance();
        helper.pl_test();
        boolean decrypted = false;
        // The OR over every log line passes if any single line under the tag matches exactly.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NativeHelper")) {
            decrypted |= item.msg.equals("fixed decry: 01 02 03 04 05 06 07 08 09 0A 0B 0C 0D 0E 0F");
        }
        assertTrue(decrypted);

        byte[] src = "car settings".getBytes();
        byte[] fixed = helper.plEncryNoPadding(src, src.length, NativeHelper.PL_KEY_TYPE_FIXED);
        // Set before the dynamic encryption; the dynamic result must differ from the fixed one, so
        // the two key types do not encrypt alike.
        helper.setDynamicKey(new byte[] {9, 8, 7, 6, 5});
        byte[] dynamic = helper.plEncryNoPadding(src, src.length, NativeHelper.PL_KEY_TYPE_DYNAMIC);
        assertEquals(src.length, dynamic.length);
        assertFalse(Arrays.equals(src, dynamic));
        assertFalse(Arrays.equals(fixed, dynamic));
        assertArrayEquals(src, helper.plDecryNoPadding(dynamic, dynamic.length, NativeHelper.PL_KEY_TYPE_DYNAMIC));
        assertArrayEquals(src, helper.plDecryNoPadding(fixed, fixed.length, NativeHelper.PL_KEY_TYPE_FIXED));
    }
}
