package com.ralrirex.app.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralrirex.stubs.Car;
import com.ralrirex.stubs.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    @Test
    public void speedDialAndMileageFollowTheCar() {
        Car car = new Car();
        Phone phone = Drive.connected(car);
        assertEquals("0.0km/h", Drive.text(phone, "speed_text"));
        assertEquals("12.49km", Drive.text(phone, "travel_life_text"));

        car.joystickY = 254;
        phone.idle(600);
        assertEquals("16.0km/h", Drive.text(phone, "speed_text"));
        float angle = ReflectionHelpers.getField(phone.view("dashboardView3"), "valueAngle");
        assertEquals(150 + 240 * 16 / 20f, angle, 0.01);
        phone.idle(3600 * 1000 / 16 - 600);
        assertEquals("13.49km", Drive.text(phone, "travel_life_text"));
    }

    @Test
    public void batteryIconShowsEachBandOfTheCharge() {
        Car car = new Car();
        Phone phone = Drive.connected(car);
        int[] charges = {100, 91, 90, 71, 70, 51, 50, 31, 30, 9, 8, 0, -56};
        String[] icons = {"100", "100", "80", "80", "60", "60", "40", "40", "20", "20", "0", "0", "0"};
        for (int i = 0; i < charges.length; i++) {
            car.setCharge(charges[i]);
            phone.idle(100);
            assertEquals("charge " + charges[i], "battery_" + icons[i], Phone.drawable(phone.view("battery_main")));
        }
    }

    @Test
    public void carErrorsShowTheirText() {
        Car car = new Car();
        Phone phone = Drive.connected(car);
        car.error(7);
        phone.idle(100);
        assertEquals("Car error 7", Phone.toast());
        car.error(12);
        phone.idle(100);
        assertTrue(Phone.toast().isEmpty());
    }
}
