/*
 * Exercises the joystick screen reached from image_web on a connected Car. Touches on rudder_tpad
 * move car.joystickX and joystickY away from the 127 centre. The read-only speed bar shows
 * car.speed as a percentage of the top speed shown in max_speed. Release, a cancelled gesture and
 * leaving the screen must each bring the car back to centre, and a dropped link must close the
 * screen.
 */
package com.ralrirex.app.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.ralrirex.app.car.activity.MainActivity;
import com.ralrirex.app.car.activity.RockerActivity;
import com.ralrirex.stubs.Car;
import com.ralrirex.stubs.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteTest {
    @Test
    public void theJoystickDrivesTheCarAndTheBarShowsItsSpeed() {
        Car car = new Car();
        Phone phone = Drive.connected(car);
        phone.tap("image_web");
        assertEquals(RockerActivity.class, phone.front().getClass());
        assertEquals("MAX:20km/h", Drive.text(phone, "max_speed"));

        // A touch far above the pad is full forward; after 50 ms Y must be at least 253 while X
        // stays at the 127 centre.
        phone.touch("rudder_tpad", 0, -1000);
        phone.idle(50);
        assertTrue("full forward: " + car.joystickY, car.joystickY >= 253);
        assertEquals(127, car.joystickX);
        phone.idle(600);
        assertEquals(car.speed + "km/h", Drive.text(phone, "rocker_speed_text"));
        SeekBar bar = (SeekBar) phone.view("speed_seek_bar");
        // With a 20 km/h top speed, 100 / 20 = 5, so progress is speed × 5 rounded: 16 km/h gives
        // 80, and a progress of 79 or more needs at least 15.7 km/h.
        assertEquals((int) (car.speed * 5 + 0.5), bar.getProgress());
        assertTrue(bar.getProgress() >= 79);
        // onTouchEvent returning false means the bar ignores the press.
        assertFalse("the bar is read-only", bar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)));

        phone.up("rudder_tpad");
        phone.idle(400);
        assertEquals(127, car.joystickY);
        phone.touch("rudder_tpad", 0, -1000);
        View rocker = phone.view("rudder_tpad");
        // An ACTION_CANCEL instead of a lift must also return Y to 127.
        rocker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, rocker.getWidth() / 2f, 0, 0));
        phone.idle(400);
        assertEquals("a cancelled gesture stops the car", 127, car.joystickY);
        phone.touch("rudder_tpad", 1000, 0);
        phone.idle(50);
        assertTrue(car.joystickX >= 253);
        // Leaving while the stick is held right must still centre X.
        phone.back();
        phone.idle(400);
        assertEquals("leaving stops the car", 127, car.joystickX);
    }

    @Test
    public void theChosenLimitReachesTheRemoteAndItsTopSpeedFillsTheBar() {
        Car car = new Car();
        Phone phone = Drive.connected(car);
        // Sets the limit one step down on the speed screen before opening the remote, so max_speed
        // reads 12.
        phone.tap("image_switch");
        phone.tap("left_btn");
        phone.idle(100);
        phone.back();
        phone.tap("image_web");
        assertEquals("MAX:12km/h", Drive.text(phone, "max_speed"));
        phone.touch("rudder_tpad", 0, -1000);
        phone.idle(600);
        assertTrue(car.speed > 11.5f);
        // Progress is speed × 100 / 12 rounded: 12 km/h gives 100.5, truncated to 100, and 11.6
        // gives 97.17, truncated to 97.
        assertEquals((int) (car.speed * 100 / 12 + 0.5), ((SeekBar) phone.view("speed_seek_bar")).getProgress());
    }

    @Test
    public void aDropClosesTheRemote() {
        Car car = new Car();
        Phone phone = Drive.connected(car);
        phone.tap("image_web");
        // Cutting the car's link must close the remote and return to MainActivity within 100 ms.
        car.off();
        phone.idle(100);
        assertEquals(MainActivity.class, phone.front().getClass());
    }
}
