/*
 * The start: runs the app on its host, Robolectric, as a user meets it. The phone stand-in does
 * the system's part, the car stand-in is nearby and the firmware server runs on 127.0.0.1. The
 * user's actions come from the session file named by -Dsession, one a line; after each, what the
 * screen shows is printed.
 */
package com.ralrirex.stubs;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class PhoneSession {
    private Phone phone;
    private Car car;

    @Test
    public void run() throws Exception {
        String session = System.getProperty("session", "stubs/phone/sample.session");
        // Robolectric reports every broadcast it delivers on System.err; the screens matter here.
        System.setErr(new PrintStream(System.err, true) {
            @Override
            public PrintStream format(String format, Object... args) {
                return format.startsWith("Intent = ") ? this : super.format(format, args);
            }
        });
        FirmwareServer server = new FirmwareServer();
        byte[] image = server.offer("151.1.0.6.bin", 300);
        car = new Car();
        phone = new Phone(car);
        // The same image on the phone, in the folder the upgrade screen opens first (/sdcard/Download).
        File download = new File(Environment.getExternalStorageDirectory(), "Download");
        download.mkdirs();
        Files.write(new File(download, "151.1.0.6.bin").toPath(), image);
        phone.useFirmwareServer("127.0.0.1", server.port());
        phone.launch();
        System.out.print(phone.screen());
        try {
            for (String line : Files.readAllLines(Paths.get(session))) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                System.out.println("> " + line);
                perform(line.split("\\s+"));
                System.out.print(phone.screen());
                if (phone.quit) {
                    break;
                }
            }
        } finally {
            server.stop();
        }
    }

    private void perform(String[] w) throws Exception {
        switch (w[0]) {
            case "wait":
                // The phone's clock and the real one run together, so background work keeps up.
                for (long ms = Long.parseLong(w[1]); ms > 0; ms -= 50) {
                    Thread.sleep(Math.min(ms, 50));
                    phone.idle(Math.min(ms, 50));
                }
                break;
            case "show":
                break;
            case "tap":
                phone.tap(w[1]);
                break;
            case "long":
                phone.longPress(w[1]);
                break;
            case "up":
                phone.up(w[1]);
                break;
            case "row":
                phone.row(w[1], Integer.parseInt(w[2]));
                break;
            case "button":
                phone.button("positive".equals(w[1]) ? AlertDialog.BUTTON_POSITIVE
                        : "negative".equals(w[1]) ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_NEUTRAL);
                break;
            case "seek":
                phone.seek(w[1], Integer.parseInt(w[2]));
                break;
            case "touch":
                if ("up".equals(w[2])) {
                    phone.up(w[1]);
                } else {
                    phone.touch(w[1], Integer.parseInt(w[2]), Integer.parseInt(w[3]));
                }
                break;
            case "back":
                phone.back();
                break;
            case "start":
                phone.start(new Intent().setClassName(phone.app, "com.ralrirex.app.car.activity." + w[1]));
                break;
            case "shot":
                System.out.println("  shot: " + phone.shot(w[1]));
                break;
            case "car":
                if ("error".equals(w[1])) {
                    car.error(Integer.parseInt(w[2]));
                } else if ("off".equals(w[1])) {
                    car.off();
                } else {
                    car.on();
                }
                phone.idle(0);
                break;
            default:
                throw new IllegalArgumentException("unknown action: " + w[0]);
        }
    }
}
