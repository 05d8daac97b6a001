/*
 * Robolectric tests of the scan screen: which advertisers count as cars, the sorted list and the
 * pick that opens MainActivity, the empty-result picture, quitting with Bluetooth off, and
 * reopening the car that was connected last time. Each Phone is built with the cars it can see; a
 * Phone with none sees no car.
 */
package com.ralrirex.app.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.ralrirex.app.car.activity.MainActivity;
import com.ralrirex.app.car.activity.StartUpActivity;
import com.ralrirex.stubs.Car;
import com.ralrirex.stubs.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FindCarTest {
    @Test
    public void listsTheCarsFoundSortedAndOpensThePickedOne() {
        Car second = new Car("F0:AC:D7:00:00:02", "second");
        Car first = new Car("EC:C5:7F:00:00:01", "first");
        Car stranger = new Car("11:22:33:44:55:66", "stranger");
        Phone phone = new Phone(second, first, stranger);
        phone.launch();
        phone.idle(1600);
        assertTrue(Drive.text(phone, "tv_app_version").endsWith(" v1.0"));
        phone.idle(2900);
        // At 4.5 s the 3 s scan that began after the 1600 ms start screen has not ended, so no
        // list dialog is shown yet.
        assertNull("the list waits for the end of the 3 s scan", phone.dialog());
        phone.idle(300);
        String list = phone.screen();
        // The list is ordered so that the EC:C5 car comes first even though it was found second,
        // and each row shows a name and an address.
        assertTrue(list, list.contains("row 0: \"FOTBOT1\" \"EC:C5:7F:00:00:01\" | row 1: \"FOTBOT2\" \"F0:AC:D7:00:00:02\"}"));
        // The car at 11:22:33:44:55:66 does not match, so the list has only two rows.
        assertFalse(list.contains("row 2"));

        phone.row("lv_scan", 1);
        assertEquals(MainActivity.class, phone.front().getClass());
        assertEquals("F0:AC:D7:00:00:02", phone.front().getIntent().getStringExtra("DEVICE_ADDRESS"));
        phone.idle(1000);
        assertTrue(second.isLinked());
        // Only the picked car is linked; the other one in the list stays unconnected.
        assertFalse(first.isLinked());
    }

    @Test
    public void noCarFoundShowsTheEmptyPicture() {
        Phone phone = new Phone();
        phone.launch();
        phone.idle(1600 + 3200);
        assertNull(phone.dialog());
        assertEquals(phone.screen(), View.VISIBLE, phone.view("iv_none").getVisibility());
        assertEquals(View.GONE, phone.view("iv_search").getVisibility());
    }

    @Test
    public void backQuitsWhenBluetoothIsOffAndNothingIsBound() {
        Phone phone = new Phone();
        shadowOf(phone.adapter).setEnabled(false);
        // Unbinding throws, as it does when nothing was bound, and back must still quit.
        shadowOf(phone.app).setUnbindServiceShouldThrowIllegalArgument(true);
        phone.launch();
        phone.idle(1600);
        assertEquals(StartUpActivity.class, phone.front().getClass());
        phone.back();
        assertTrue(phone.quit);
    }

    @Test
    public void theCarConnectedLastTimeOpensAtOnce() {
        Car car = new Car();
        Drive.connected(car);
        car.off();

        Phone again = new Phone(car);
        car.on();
        // The saved address skips the list, and the car opens in MainActivity once the scan time
        // has passed.
        again.launch();
        again.idle(1600 + 3200);
        assertEquals(MainActivity.class, again.front().getClass());
        assertEquals(Car.ADDRESS, again.front().getIntent().getStringExtra("DEVICE_ADDRESS"));
    }

    @Test
    public void onlyTheCarsAddressesAndAdvertisementsMatch() {
        Phone phone = new Phone();
        phone.launch();
        phone.idle(1600);
        StartUpActivity search = (StartUpActivity) phone.front();
        byte[] flags = {2, 0x01, 0x06};
        // ours holds a three-byte flags record followed by a six-byte record of type 0xFF; the
        // other arrays vary that record.
        byte[] ours = {2, 0x01, 0x06, 6, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xC0, (byte) 0xFF, 0x03};
        byte[] other = {6, (byte) 0xFF, (byte) 0xB9, 0x05, (byte) 0xC0, (byte) 0xFF, 0x03};
        byte[] wrongData = {6, (byte) 0xFF, (byte) 0xB9, 0x05, (byte) 0xC0, (byte) 0xFF, 0x04};
        byte[] truncated = {9, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xC0};
        byte[] secondManufacturer = {3, (byte) 0xFF, 0x01, 0x02, 6, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xC0, (byte) 0xFF, 0x03};
        // The address prefix matches regardless of case, so lowercase "f0:ac:d7" is accepted.
        assertTrue(search.isSearchDevice(ours, "f0:ac:d7:00:00:01"));
        assertTrue(search.isSearchDevice(other, "EC:C5:7F:00:00:01"));
        assertFalse(search.isSearchDevice(ours, "11:22:33:44:55:66"));
        assertFalse(search.isSearchDevice(ours, null));
        assertFalse(search.isSearchDevice(flags, Car.ADDRESS));
        // Changing only the last payload byte is enough to reject the record.
        assertFalse(search.isSearchDevice(wrongData, Car.ADDRESS));
        // The record's length byte claims more bytes than the array holds, so it is rejected
        // rather than read past the end.
        assertFalse(search.isSearchDevice(truncated, Car.ADDRESS));
        // Only the first record of type 0xFF is checked; a matching second one does not help.
        assertFalse(search.isSearchDevice(secondManufacturer, Car.ADDRESS));
    }
}
