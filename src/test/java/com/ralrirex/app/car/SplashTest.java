/*
 * Checks the launch screen's timing: WelcomeActivity is still in front at 1400 ms, and
 * StartUpActivity with its scan view by 1600 ms. Pressing back on the splash quits the app without
 * the search screen ever opening.
 */
package com.ralrirex.app.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ralrirex.app.car.activity.StartUpActivity;
import com.ralrirex.app.car.activity.WelcomeActivity;
import com.ralrirex.stubs.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    @Test
    public void launcherOpensTheCarSearchAfterOneAndAHalfSeconds() {
        Phone phone = new Phone();
        assertEquals(WelcomeActivity.class, phone.launch().getClass());
        phone.idle(1400);
        assertEquals(WelcomeActivity.class, phone.front().getClass());
        phone.idle(200);
        assertEquals(StartUpActivity.class, phone.front().getClass());
        assertNotNull(phone.view("iv_scan"));
    }

    @Test
    public void backOnTheSplashQuitsWithoutOpeningTheSearch() {
        Phone phone = new Phone();
        phone.launch();
        phone.back();
        assertTrue(phone.quit);
        // Waiting past the 1.5 s mark proves the delayed switch did not happen after back was
        // pressed.
        phone.idle(2000);
        assertEquals(WelcomeActivity.class, phone.front().getClass());
    }
}
