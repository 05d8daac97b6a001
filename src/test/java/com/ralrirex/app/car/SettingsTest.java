/*
 * Walks through the settings list opened from the title bar on a connected Car, using one row
 * index per screen. Row 0 is the tail light, 1 the gyro calibration dialog, 2 to 5 value screens,
 * 6 live status and 8 About. On each value screen the test changes a value and checks it landed in
 * the matching car.settings slot. It then reopens the row to see the saved value shown again. The
 * last test shows that without the car only About opens.
 */
package com.ralrirex.app.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.SeekBar;

import com.ralrirex.app.car.activity.AboutActivity;
import com.ralrirex.app.car.activity.CarStateActivity;
import com.ralrirex.app.car.activity.LightActivity;
import com.ralrirex.app.car.activity.SettingsActivity;
import com.ralrirex.stubs.Car;
import com.ralrirex.stubs.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Asserts SettingsActivity is in front, so a failed navigation fails here rather than at a
     * later row tap.
     */
    private static Phone settings(Car car) {
        Phone phone = Drive.connected(car);
        phone.tap("bar_right_title");
        assertEquals(SettingsActivity.class, phone.front().getClass());
        return phone;
    }

    @Test
    public void tailLightAndGyroCalibration() {
        Car car = new Car();
        Phone phone = settings(car);
        phone.row("settings_listView", 0);
        assertEquals(LightActivity.class, phone.front().getClass());
        // Choosing item 2 of tail_color must store 3 in car.settings[2]; the item index and the
        // stored value differ by one.
        phone.row("tail_color", 2);
        phone.idle(50);
        assertEquals(3, car.settings[2]);
        phone.back();

        phone.row("settings_listView", 1);
        assertTrue(phone.screen().contains("calibrate the gyroscope"));
        // The neutral button is pressed twice. The first press starts calibration and shows the
        // balance-point prompt; the second finishes it, clearing gyroCalibrating and showing the
        // toast.
        phone.button(AlertDialog.BUTTON_NEUTRAL);
        phone.idle(50);
        assertTrue(car.gyroCalibrating);
        assertTrue(phone.screen().contains("balance point"));
        phone.button(AlertDialog.BUTTON_NEUTRAL);
        phone.idle(50);
        assertFalse(car.gyroCalibrating);
        assertEquals("平衡点设置完毕, 请重启小车", Phone.toast());
    }

    @Test
    public void valueScreensSendSaveAndShowTheirValueAgain() {
        Car car = new Car();
        Phone phone = settings(car);
        phone.row("settings_listView", 2);
        phone.tap("btn_plus");
        phone.idle(100);
        // The expected value is cast to byte, which makes it -128, so it matches only if the slot
        // holds a signed byte.
        assertEquals((byte) 128, car.settings[1]);
        phone.back();
        // Reopening the row reads the saved value back, and both the label and the seek bar show
        // 128.
        phone.row("settings_listView", 2);
        assertEquals("Sensitivity: 128", Drive.text(phone, "cuurent_sport_mode"));
        assertEquals(128, ((SeekBar) phone.view("sport_mode_bar")).getProgress());
        phone.back();

        phone.row("settings_listView", 3);
        // Row 3 is set by dragging the seek bar to 200 rather than by the buttons, and the value
        // lands in slot 3.
        phone.seek("sport_mode_bar", 200);
        phone.idle(100);
        assertEquals((byte) 200, car.settings[3]);
        phone.back();
        phone.row("settings_listView", 3);
        assertEquals("Sensitivity: 200", Drive.text(phone, "cuurent_sport_mode"));
        phone.back();

        phone.row("settings_listView", 4);
        phone.tap("btn_minus");
        phone.idle(100);
        // btn_minus on row 4 leaves 126 in slot 5.
        assertEquals(126, car.settings[5]);
        phone.back();
        phone.row("settings_listView", 4);
        assertEquals("Angle: 126", Drive.text(phone, "cuurent_sport_mode"));
        phone.back();

        phone.row("settings_listView", 5);
        phone.tap("btn_center");
        phone.idle(100);
        // A single press of btn_center must add exactly one to what car.count reports under 0x5A.
        assertEquals(1, car.count(0x5A));
        // Seeking to 0 checks the low end of the range for slot 6.
        phone.seek("sport_mode_bar", 0);
        phone.idle(100);
        assertEquals(0, car.settings[6]);
        phone.back();
        phone.row("settings_listView", 5);
        assertEquals("Position: 0", Drive.text(phone, "cuurent_sport_mode"));
    }

    @Test
    public void carStatusStreamsWhileOpen() {
        Car car = new Car();
        Phone phone = settings(car);
        phone.row("settings_listView", 6);
        assertEquals(CarStateActivity.class, phone.front().getClass());
        // After 600 ms the stream is on and each label shows the car's value with two decimals and
        // its unit.
        phone.idle(600);
        assertTrue(car.statusOn);
        assertEquals("31.50 ℃", Drive.text(phone, "tv_temperature"));
        assertEquals("41.20 V", Drive.text(phone, "tv_battery_voltage"));
        assertEquals("3.30 V", Drive.text(phone, "tv_bar_voltage"));
        assertEquals("0.00 °", Drive.text(phone, "tv_angle"));
        phone.back();
        phone.idle(100);
        // Leaving the screen must switch the stream off.
        assertFalse(car.statusOn);
    }

    @Test
    public void aboutShowsTheVersionsAndTheGuide() throws Exception {
        Phone phone = settings(new Car());
        phone.row("settings_listView", 8);
        assertEquals(AboutActivity.class, phone.front().getClass());
        assertEquals("mcu version: 151.1.0.5", Drive.text(phone, "tv_version"));
        assertEquals("About 1.0", Drive.text(phone, "bar_title"));
        WebView guide = (WebView) ((ViewGroup) phone.view("ll_web")).getChildAt(0);
        String url = shadowOf(guide).getLastLoadedUrl();
        assertEquals("file:///android_asset/guide.html", url);
        // Opening guide.html from the assets and closing it proves the loaded file is packaged
        // with the app.
        phone.app.getAssets().open("guide.html").close();
    }

    @Test
    public void onlyAboutOpensWithoutTheCar() {
        Phone phone = Drive.connected(new Car());
        // After tapping bluetooth_main the car is no longer connected: row 0 stays on
        // SettingsActivity with a toast, while row 8 still opens About.
        phone.tap("bluetooth_main");
        phone.tap("bar_right_title");
        phone.row("settings_listView", 0);
        assertEquals(SettingsActivity.class, phone.front().getClass());
        assertEquals("Connect to the car first", Phone.toast());
        phone.row("settings_listView", 8);
        assertEquals(AboutActivity.class, phone.front().getClass());
    }
}
