package com.ralrirex.app.car;

import android.widget.TextView;

import com.ralrirex.stubs.Car;
import com.ralrirex.stubs.Phone;

/** How the tests get to a screen: the way a user does. */
final class Drive {
    /** The app opened on a phone near the car, the car picked from the list, connected and synced. */
    static Phone connected(Car car) {
        Phone phone = new Phone(car);
        phone.launch();
        phone.idle(1600);
        phone.idle(3200);
        phone.row("lv_scan", 0);
        phone.idle(1000);
        return phone;
    }

    static String text(Phone phone, String id) {
        return ((TextView) phone.view(id)).getText().toString();
    }
}
