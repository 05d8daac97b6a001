/*
 * Robolectric tests of the main screen's controls: headlight, buzzer and lock commands reaching
 * the car, the Bluetooth button dropping and restoring the link, reconnecting after the car goes
 * away, and how often a command is resent. car.count and car.last read the packets the car
 * received, keyed by their first byte.
 */
package com.ralrirex.app.car;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGatt;

import com.ralrirex.stubs.Car;
import com.ralrirex.stubs.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    @Test
    public void headlightBuzzerAndLockReachTheCar() {
        Car car = new Car();
        Phone phone = Drive.connected(car);
        phone.tap("big_led");
        phone.idle(50);
        assertEquals(0, car.settings[4]);
        assertEquals("big_led_off", Phone.drawable(phone.view("big_led")));
        phone.tap("big_led");
        phone.idle(50);
        assertEquals(1, car.settings[4]);
        assertEquals("big_led_on", Phone.drawable(phone.view("big_led")));
        // Each tap sends one 0x50, and settings[4] follows the headlight icon.
        assertEquals(2, car.count(0x50));

        phone.up("image_cf");
        phone.idle(50);
        assertEquals("a release without a long press sends nothing", 0, car.count(0x5C));
        phone.longPress("image_cf");
        phone.idle(50);
        assertTrue(car.buzzer);
        phone.up("image_cf");
        // The buzzer stays on from the long press until the release.
        phone.idle(50);
        assertFalse(car.buzzer);

        phone.tap("locker_main");
        phone.button(AlertDialog.BUTTON_NEUTRAL);
        phone.idle(50);
        // The lock dialog's neutral button sends 0x4B followed by 0.
        assertArrayEquals(new byte[] {0x4B, 0}, car.last(0x4B));
    }

    @Test
    public void bluetoothButtonDisconnectsAndConnectsAgain() {
        Car car = new Car();
        Phone phone = Drive.connected(car);
        BluetoothGatt first = BLEServiceTpad.activeGatt;
        phone.tap("bluetooth_main");
        assertFalse(car.isLinked());
        assertEquals("Disconnected from the car", Phone.toast());
        assertEquals("ble_con", Phone.drawable(phone.view("bluetooth_main")));
        phone.tap("image_web");
        assertEquals("Connect to the car first", Phone.toast());

        phone.tap("bluetooth_main");
        assertTrue(phone.screen().contains("Connecting to the car…"));
        phone.idle(1000);
        assertTrue(car.isLinked());
        assertEquals("ble_coned", Phone.drawable(phone.view("bluetooth_main")));
        assertEquals("Settings synced: ok", Phone.toast());
        // Reconnecting closes the old BluetoothGatt client rather than leaving it open.
        assertTrue("the first client is closed", shadowOf(first).isClosed());
    }

    @Test
    public void reconnectsAfterAnUnexpectedDrop() {
        Car car = new Car();
        Phone phone = Drive.connected(car);
        car.off();
        phone.idle(100);
        assertTrue(phone.screen().contains("Connecting to the car…"));
        car.on();
        phone.idle(1000);
        assertTrue(car.isLinked());
        // 0x4E goes out once for each connection: once at the start and once after the reconnect.
        assertEquals(2, car.count(0x4E));
    }

    @Test
    public void aRepeatedCommandIsResentUntilItsReplyOrTheLimit() {
        Car car = new Car();
        Phone phone = Drive.connected(car);
        assertEquals("answered at once", 1, car.count(0x4E));
        phone.longPress("image_cf");
        phone.idle(5000);
        // A command that the car answers is sent only once.
        assertEquals(1, car.count(0x5C));

        car.answering = false;
        phone.tap("locker_main");
        phone.button(AlertDialog.BUTTON_NEUTRAL);
        phone.idle(5000);
        // Ten is SendRunnable.MAX_STEPS; at 300 ms apart the ten sends end well inside the 5 s
        // wait.
        assertEquals("never answered: sent ten times", 10, car.count(0x4B));
        BLEServiceTpad.sendCtlPkt((byte) 0x60);
        phone.idle(5000);
        // Starting at step 6, the limit of ten leaves four sends.
        assertEquals("0x60 starts at step 6", 4, car.count(0x60));
    }
}
