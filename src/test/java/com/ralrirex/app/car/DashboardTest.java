/*
 * Robolectric tests of the dashboard: speed text, needle angle and mileage following the car's
 * joystick, the dial's measuring and redraw, the battery icon bands, and the error toasts.
 */
package com.ralrirex.app.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View.MeasureSpec;

import com.ralrirex.app.car.view.DashboardView;
import com.ralrirex.stubs.Car;
import com.ralrirex.stubs.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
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
        // The dial runs from 150° over 240° for 0 to 20 km/h, so 16 km/h puts the needle at 150 +
        // 192 = 342°.
        assertEquals(150 + 240 * 16 / 20f, angle, 0.01);
        // At 16 km/h one km takes 3600 / 16 = 225 s, or 225000 ms. The 600 ms already idled are
        // subtracted, so the mileage moves from 12.49 to 13.49.
        phone.idle(3600 * 1000 / 16 - 600);
        assertEquals("13.49km", Drive.text(phone, "travel_life_text"));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void theDialTakesTheSizeItIsGivenAndRedrawsANewValue() {
        Phone phone = Drive.connected(new Car());
        DashboardView dial = (DashboardView) phone.view("dashboardView3");
        // With EXACTLY specs, the dial takes the given 300 × 200.
        dial.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY));
        assertEquals(300, dial.getMeasuredWidth());
        assertEquals(200, dial.getMeasuredHeight());
        dial.measure(MeasureSpec.makeMeasureSpec(2000, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(100, MeasureSpec.AT_MOST));
        // With AT_MOST specs, the height is capped at the 100 px offered.
        assertEquals(100, dial.getMeasuredHeight());

        shadowOf(dial).clearWasInvalidated();
        dial.setRealTimeValue(10);
        // A new value must invalidate the view so that it is drawn again.
        assertTrue(shadowOf(dial).wasInvalidated());
    }

    @Test
    public void batteryIconShowsEachBandOfTheCharge() {
        Car car = new Car();
        Phone phone = Drive.connected(car);
        // These are band edges on both sides: 91 and above shows 100, 71–90 shows 80, 51–70 shows
        // 60, 31–50 shows 40, 9–30 shows 20, and 8 or less, including the negative reading, shows
        // 0.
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
        // Error 12 is expected to produce an empty toast text.
        assertTrue(Phone.toast().isEmpty());
    }
}
