/*
 * Robolectric tests of the connect path: picking a car from the scan list, the settings sync after
 * the link comes up, a car that never replies, a main screen opened with no service behind it, and
 * the phone's location reaching the service. The idle calls let the given number of milliseconds
 * pass.
 */
package com.ralrirex.app.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.ralrirex.app.car.activity.MainActivity;

import com.ralrirex.stubs.Car;
import com.ralrirex.stubs.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    @Test
    public void connectsSyncsAndSavesTheCarsSettings() {
        Car car = new Car();
        car.settings[4] = 0;
        Phone phone = new Phone(car);
        phone.launch();
        // 1600 ms for the start screen, then 3200 ms covering the 3 s scan, the same waits that
        // Drive.connected uses.
        phone.idle(1600 + 3200);
        phone.row("lv_scan", 0);
        assertTrue(phone.screen(), phone.screen().contains("dialog: \"Connecting to the car…\""));

        phone.idle(1000);
        assertTrue(ShadowToast.showedToast("Connected to the car"));
        assertEquals("Settings synced: ok", Phone.toast());
        assertEquals("ble_coned", Phone.drawable(phone.view("bluetooth_main")));
        // settings[4] was set to 0 above, so the synced headlight shows as off.
        assertEquals("big_led_off", Phone.drawable(phone.view("big_led")));
        assertEquals(151, BLEServiceTpad.getFWInfo());
        assertEquals("16", BLEServiceTpad.getCarInfo(BLEServiceTpad.LIMIT_SPEED));
        assertEquals("127", BLEServiceTpad.getCarInfo(BLEServiceTpad.SPORT_MODE));
        assertEquals("1", BLEServiceTpad.getCarInfo(BLEServiceTpad.TAIL_COLOR));
        assertEquals("0", BLEServiceTpad.getCarInfo(BLEServiceTpad.ADULT_CHILD_MODE));
        assertEquals("127", BLEServiceTpad.getCarInfo(BLEServiceTpad.LOCATION));
        // This is the address that BleGattCallback saves when the link comes up, and
        // FindCarTest.theCarConnectedLastTimeOpensAtOnce relies on it.
        assertEquals(Car.ADDRESS, phone.app.getSharedPreferences("car", Context.MODE_PRIVATE).getString("BT_ADDR", ""));
    }

    @Test
    public void aMainScreenRestoredWithoutTheServiceClosesCleanly() {
        Phone phone = new Phone();
        // MainActivity is opened directly with the extras a scan pick would carry, so no service
        // was bound before it.
        phone.start(new Intent(phone.app, MainActivity.class).putExtra("DEVICE_NAME", "FOTBOT1")
                .putExtra("DEVICE_ADDRESS", Car.ADDRESS));
        phone.back();
        // For 21 s after the screen closes, no disconnect toast may appear.
        phone.idle(21000);
        assertFalse("nothing runs for the closed screen", ShadowToast.showedToast("Disconnected from the car"));
    }

    @Test
    public void syncFailsWhenTheCarDoesNotAnswer() {
        Car car = new Car();
        car.answering = false;
        Phone phone = Drive.connected(car);
        assertEquals("Connected to the car", Phone.toast());
        // With the car silent, 4 s pass before the sync is reported as failed, and the speed limit
        // stays empty.
        phone.idle(4000);
        assertEquals("Settings sync failed", Phone.toast());
        assertEquals("", BLEServiceTpad.getCarInfo(BLEServiceTpad.LIMIT_SPEED));
    }

    @Test
    public void thePhonesLocationReachesTheService() {
        Phone phone = Drive.connected(new Car());
        Location location = ReflectionHelpers.getField(phone.service, "location");
        assertEquals(48.2082, location.getLatitude(), 1e-6);
    }
}
