/*
 * Tests the speed-limit screen opened from image_switch on a connected Car. Newer firmware offers
 * three steps. Older firmware, with version[0] set to 3, offers steps chosen by the voltage type
 * read from the car. Each pressed step is sent to the car, stored in car.settings[0] and handed
 * back to MainActivity. The last test shows that while the car does not answer, the button shows a
 * waiting dialog instead of opening the screen.
 */
package com.ralrirex.app.car;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.ralrirex.app.car.activity.MainActivity;
import com.ralrirex.app.car.activity.SpeedActivity;
import com.ralrirex.stubs.Car;
import com.ralrirex.stubs.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpeedLimitTest {
    @Test
    public void newFirmwareStepsAreSentSavedAndReturned() {
        Car car = new Car();
        Phone phone = Drive.connected(car);
        phone.tap("image_switch");
        // Kept so the result intent can be read after the screen closes.
        Activity speed = phone.front();
        assertEquals(SpeedActivity.class, speed.getClass());
        assertEquals("Top speed: 10, 14 or 18 km/h", Drive.text(phone, "introduction_text"));
        assertEquals("eighteen", Phone.drawable(phone.view("speed_set")));

        phone.tap("left_btn");
        phone.idle(100);
        assertEquals("fourteen", Phone.drawable(phone.view("speed_set")));
        // One step down from eighteen: the drawable shows fourteen and car.settings[0] holds 12.
        assertEquals(12, car.settings[0]);
        phone.tap("right_btn");
        phone.tap("right_btn");
        phone.idle(100);
        // The left press and the first right press each send, reaching the top step; the second
        // right press sends nothing, so the count under 0x43 is two.
        assertEquals("a press past the last step sends nothing", 2, car.count(0x43));
        assertEquals(16, car.settings[0]);

        phone.back();
        assertEquals(MainActivity.class, phone.front().getClass());
        // The chosen 16 comes back as the Result extra and is also saved in BLEServiceTpad's car
        // info as the string 16.
        assertEquals(16, shadowOf(speed).getResultIntent().getIntExtra("Result", 0));
        assertEquals("16", BLEServiceTpad.getCarInfo(BLEServiceTpad.LIMIT_SPEED));
    }

    @Test
    public void oldFirmwareStepsFollowTheVoltageType() {
        Car car = new Car();
        car.version[0] = 3;
        Phone phone = Drive.connected(car);
        phone.tap("image_switch");
        phone.idle(100);
        // On old firmware, opening the screen first reads the voltage type; type 2 gives four
        // steps, with sixteen shown on opening.
        assertEquals(2, BLEServiceTpad.getVoltageInfo(BLEServiceTpad.VOLTAGE_TYPE, 0));
        assertEquals("Top speed: 8, 12, 16 or 18 km/h", Drive.text(phone, "introduction_text"));
        assertEquals("sixteen", Phone.drawable(phone.view("speed_set")));
        phone.tap("right_btn");
        phone.idle(100);
        assertEquals("eighteen", Phone.drawable(phone.view("speed_set")));
        assertEquals(18, car.settings[0]);
        phone.back();
        // Reopening shows the saved 18 rather than sixteen.
        phone.tap("image_switch");
        assertEquals("the saved 18 shows", "eighteen", Phone.drawable(phone.view("speed_set")));
        phone.back();
        assertEquals("18", BLEServiceTpad.getCarInfo(BLEServiceTpad.LIMIT_SPEED));

        // With type 1 saved beforehand, the screen does not query again, so 0x60 is counted only
        // once in the whole test.
        BLEServiceTpad.saveVoltageInfo(BLEServiceTpad.VOLTAGE_TYPE, 1);
        phone.tap("image_switch");
        assertEquals("voltage type known: not asked again", 1, car.count(0x60));
        assertEquals("Top speed: 8, 12 or 16 km/h", Drive.text(phone, "introduction_text"));
        assertEquals("sixteen", Phone.drawable(phone.view("speed_set")));
        // Sixteen is the top step for type 1, so this press sends nothing and 0x43 stays at the
        // earlier single press.
        phone.tap("right_btn");
        phone.idle(100);
        assertEquals(1, car.count(0x43));
    }

    @Test
    public void theLimitButtonAsksTheVersionFirstWhenItIsUnknown() {
        Car car = new Car();
        // The car stays silent, so after 4 s the button still keeps MainActivity in front.
        car.answering = false;
        Phone phone = Drive.connected(car);
        phone.idle(4000);
        phone.tap("image_switch");
        assertEquals(MainActivity.class, phone.front().getClass());
        // Index 3 of the split screen dump is the dialog line.
        assertEquals("dialog: \"Reading the car's settings…\"", phone.screen().split("\n")[3].trim());
        // Once the car answers, the sync completes with a toast and the same button opens
        // SpeedActivity.
        car.answering = true;
        phone.idle(400);
        assertEquals("Settings synced: ok", Phone.toast());
        phone.tap("image_switch");
        assertEquals(SpeedActivity.class, phone.front().getClass());
    }
}
