/*
 * Drives the manual upgrade screen. UpgradeActivity is opened with the car's version bytes, and a
 * .bin file is picked through FileSelectionActivity from external storage and uploaded to the Car.
 * The screen's state is checked after the upload and after a cancelled confirmation. phone must be
 * set by Drive.connected before openUpgrade is called.
 */
package com.ralrirex.app.car;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.AdapterView;

import com.ralrirex.app.car.activity.UpgradeActivity;
import com.ralrirex.fileexplorer.FileSelectionActivity;
import com.ralrirex.stubs.Car;
import com.ralrirex.stubs.Phone;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpgradeScreenTest {
    private final Car car = new Car();
    private Phone phone;

    private void openUpgrade() {
        phone.start(new Intent(phone.app, UpgradeActivity.class).putExtra("FW_VERSION", new byte[] {(byte) 151, 1, 0, 5}));
    }

    /** Taps the row of the file list whose text is name. */
    private void pick(String name) {
        AdapterView<?> list = (AdapterView<?>) phone.front().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((com.ralrirex.fileexplorer.FileInfo) list.getAdapter().getItem(i)).getName())) {
                // settle lets the click's navigation finish before the caller inspects the screen.
                list.performItemClick(null, i, i);
                phone.settle();
                return;
            }
        }
        // Fails with the whole screen dump when no row has that name.
        throw new AssertionError(name + " not listed: " + phone.screen());
    }

    @Test
    public void picksAFileAndUploadsItToTheCar() throws Exception {
        phone = Drive.connected(car);
        File folder = new File(Environment.getExternalStorageDirectory(), "firmware");
        folder.mkdirs();
        byte[] image = new byte[1000];
        // A varying byte pattern, so a truncated or zero-filled upload fails the array comparison.
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) (i * 13);
        }
        File bin = new File(folder, "new.bin");
        Files.write(bin.toPath(), image);
        // A non-.bin file in the same folder checks the picker's filter.
        Files.write(new File(folder, "notes.txt").toPath(), new byte[1]);

        openUpgrade();
        assertEquals(Car.ADDRESS, Drive.text(phone, "device_address"));
        assertEquals("151.1.0.5", Drive.text(phone, "fw_version"));
        assertEquals("connected", Drive.text(phone, "device_state"));
        phone.tap("select_file");
        assertEquals(FileSelectionActivity.class, phone.front().getClass());
        // First opens the firmware folder, then picks the file inside it.
        pick("firmware");
        assertFalse("only .bin files", phone.screen().contains("notes.txt"));
        pick("new.bin");
        assertEquals(UpgradeActivity.class, phone.front().getClass());
        assertEquals(bin.getAbsolutePath(), Drive.text(phone, "file_path"));

        phone.tap("update");
        assertTrue(phone.screen().contains(bin.getAbsolutePath()));
        phone.button(AlertDialog.BUTTON_POSITIVE);
        assertTrue(phone.waitFor(() -> "Upgrade succeeded".equals(Drive.text(phone, "info")), 10000));
        assertArrayEquals(image, car.firmware);
        phone.idle(100);
        // After a successful upload the car is shown as disconnected and file selection is
        // switched off.
        assertEquals("Disconnected", Drive.text(phone, "device_state"));
        assertFalse(phone.view("select_file").isEnabled());

        phone.back();
        // Reopening the screen keeps the last picked path but leaves update disabled while
        // disconnected.
        openUpgrade();
        assertEquals("the path is kept", bin.getAbsolutePath(), Drive.text(phone, "file_path"));
        assertFalse("no upgrade while disconnected", phone.view("update").isEnabled());
    }

    @Test
    public void cancellingTheConfirmationUploadsNothing() {
        phone = Drive.connected(car);
        openUpgrade();
        phone.tap("update");
        phone.button(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Upgrade cancelled", Drive.text(phone, "info"));
        // Declining the confirmation leaves nothing counted under 0xA0.
        assertEquals(0, car.count(0xA0));
    }
}
