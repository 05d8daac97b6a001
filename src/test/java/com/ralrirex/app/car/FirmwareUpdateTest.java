/*
 * Drives the phone's online firmware update against a local FirmwareServer and a Car. Each test
 * starts a fresh server and offers files in it. update() then walks from the main screen into
 * settings row 7. The outcomes checked are: a newer image copied byte for byte into car.firmware;
 * a toast when the offered name is not newer or the port is closed; nothing uploaded when the file
 * vanishes mid-flow; and a cancel during upload. Every wait is bounded by a 10000 timeout passed
 * to waitFor.
 */
package com.ralrirex.app.car;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.ProgressDialog;

import com.ralrirex.app.car.activity.AboutActivity;
import com.ralrirex.stubs.Car;
import com.ralrirex.stubs.FirmwareServer;
import com.ralrirex.stubs.Phone;

import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {
    /**
     * Recreated before every test and stopped after it, so files offered in one test never reach
     * another.
     */
    private FirmwareServer server;
    /**
     * The failure and cancel tests expect this car's firmware field to still be null at the end.
     */
    private final Car car = new Car();

    @Before
    public void startServer() throws Exception {
        server = new FirmwareServer();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    private Phone update(int port) {
        Phone phone = Drive.connected(car);
        phone.useFirmwareServer("127.0.0.1", port);
        phone.tap("bar_right_title");
        phone.row("settings_listView", 7);
        return phone;
    }

    private static boolean shows(Phone phone, String text) {
        // Checks dialog() first so that matching text only counts while a dialog is open.
        return phone.dialog() != null && phone.screen().contains(text);
    }

    @Test
    public void findsDownloadsAndUploadsANewerFirmware() throws Exception {
        byte[] image = server.offer("151.1.0.6.bin", 300);
        Phone phone = update(server.port());
        assertTrue(phone.waitFor(() -> shows(phone, "\"New: 151.1.0.6.bin\""), 10000));
        assertTrue(phone.screen().contains("\"Current: 151.1.0.5.bin\""));
        phone.button(AlertDialog.BUTTON_POSITIVE);
        assertTrue(phone.waitFor(() -> shows(phone, "Upgrade succeeded"), 10000));
        assertArrayEquals(image, car.firmware);
    }

    @Test
    public void saysWhenTheFirmwareIsAlreadyTheLatest() throws Exception {
        // Same name as the car's current version, so the answer is a toast rather than a dialog.
        server.offer("151.1.0.5.bin", 10);
        Phone phone = update(server.port());
        assertTrue(phone.waitFor(() -> "The firmware is already the latest".equals(Phone.toast()), 10000));
    }

    @Test
    public void saysWhenTheServerCannotBeReached() throws Exception {
        int closed;
        // Port 0 lets the system pick a free port; closing the socket at the end of the try leaves
        // that port with no listener.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        Phone phone = update(closed);
        assertTrue(phone.waitFor(() -> "Could not reach the firmware server".equals(Phone.toast()), 10000));
    }

    @Test
    public void aFailedDownloadUploadsNothingAndFreesTheList() throws Exception {
        server.offer("151.1.0.6.bin", 300);
        Phone phone = update(server.port());
        assertTrue(phone.waitFor(() -> shows(phone, "\"New: 151.1.0.6.bin\""), 10000));
        // Removing the file after the prompt is shown makes the download started by the positive
        // button fail.
        Files.delete(server.root.resolve("ftp/151.1.0.6.bin"));
        phone.button(AlertDialog.BUTTON_POSITIVE);
        assertTrue(phone.waitFor(() -> String.valueOf(Phone.toast()).contains("load ota file failed"), 10000));
        assertNull(car.firmware);
        // Row 8 landing on AboutActivity shows that the settings list accepts taps again after the
        // failure.
        phone.row("settings_listView", 8);
        assertEquals(AboutActivity.class, phone.front().getClass());
    }

    @Test
    public void cancellingStopsTheUpload() throws Exception {
        // A large image keeps the upload running long enough for the progress dialog to appear and
        // be cancelled.
        server.offer("151.1.0.6.bin", 100000);
        Phone phone = update(server.port());
        assertTrue(phone.waitFor(() -> shows(phone, "\"New: 151.1.0.6.bin\""), 10000));
        phone.button(AlertDialog.BUTTON_POSITIVE);
        assertTrue(phone.waitFor(() -> phone.dialog() instanceof ProgressDialog, 10000));
        phone.button(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(phone.waitFor(() -> shows(phone, "Upgrade cancelled"), 10000));
        assertNull(car.firmware);
    }
}
