/*
 * Stand-in for the phone, whose part Robolectric (the host) plays: it does what the Android
 * system does for the app (a fresh process, Bluetooth on, the BLE feature, location on with a
 * position, the app's permissions granted, BLEServiceTpad bound, activities started, finished and
 * given their results, surfaces created) and what the user does (taps, presses, touches, Back),
 * and tells what the screen shows. The start (PhoneSession) and the tests drive the app through it.
 */
package com.ralrirex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralrirex.app.car.BLEServiceTpad;
import com.ralrirex.app.car.LocationUtils;
import com.ralrirex.app.car.activity.MainActivity;
import com.ralrirex.app.car.activity.StartUpActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class Phone {
    static final String[] PERMISSIONS = {
        "android.permission.BLUETOOTH", "android.permission.BLUETOOTH_ADMIN",
        "android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT",
        "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION",
        "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE",
        "android.permission.INTERNET",
    };

    public final Application app = RuntimeEnvironment.getApplication();
    public final BluetoothAdapter adapter;
    public final BLEServiceTpad service;
    /** Set once the app has ended its process. */
    public boolean quit;
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
    private boolean touching;
    private int toastsSeen;

    /** A phone with these cars nearby. */
    public Phone(Car... cars) {
        newProcess();
        // Frames come when the clock reaches them, so an endless animation does not run it ahead.
        ShadowChoreographer.setPaused(true);
        shadowOf(app).grantPermissions(PERMISSIONS);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.2082);
        here.setLongitude(16.3738);
        here.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(here);
        service = Robolectric.setupService(BLEServiceTpad.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BLEServiceTpad.class), service.onBind(new Intent()));
        for (Car car : cars) {
            car.advertise(adapter);
        }
    }

    /** Each start of the app is a new process: the app's static state begins anew. */
    private static void newProcess() {
        ReflectionHelpers.setStaticField(StartUpActivity.class, "mLeScanner", null);
        StartUpActivity.mBleServiceTpad = null;
        ReflectionHelpers.setStaticField(LocationUtils.class, "instance", null);
        ReflectionHelpers.setStaticField(BLEServiceTpad.class, "writeBusy", false);
        BLEServiceTpad.mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
        BLEServiceTpad.mBleReady = false;
        BLEServiceTpad.autoConnect = false;
        BLEServiceTpad.autoConnectMain = false;
        BLEServiceTpad.writeCharacteristic = null;
        BLEServiceTpad.notifyCharacteristic = null;
        BLEServiceTpad.activeGatt = null;
        MainActivity.setCarCallback(null);
        MainActivity.setLimitSpeedCallback(null);
        MainActivity.setFWCallBack(null);
    }

    /** Points the app's firmware-server setting at this machine. */
    public void useFirmwareServer(String host, int port) {
        app.getSharedPreferences("fw_server", Context.MODE_PRIVATE).edit()
                .putString("host", host).putInt("port", port).commit();
    }

    /** Opens the launcher activity the manifest names, as a tap on the app's icon does. */
    public Activity launch() {
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    public Activity start(Intent intent) {
        open(intent);
        settle();
        return front();
    }

    public Activity front() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Lets the phone's clock run, opening and closing activities as they are started and finished. */
    public void idle(long ms) {
        for (long left = ms; left > 0; left -= 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(left, 10)));
            settle();
        }
        settle();
    }

    /** Runs the main thread, in real time too, until the condition holds; false after timeoutMs. */
    public boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
            idle(10);
        }
        return true;
    }

    /** Runs what is due, then opens started activities and closes finished ones. */
    public void settle() {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                open(next);
                continue;
            }
            Activity top = front();
            if (top != null && top.isFinishing()) {
                close();
                continue;
            }
            return;
        }
    }

    private void open(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            return; // the system's own screens (enable Bluetooth, location settings) need nothing
        }
        Class<? extends Activity> cls;
        try {
            cls = Class.forName(component.getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ActivityController<? extends Activity> previous = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (previous != null) {
            previous.pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        stack.add(controller);
        shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
        createSurfaces(controller.get().getWindow().getDecorView());
        if (previous != null) {
            previous.stop();
        }
    }

    /** The compositor's part: a SurfaceView gets its surface once it is laid out. */
    private static void createSurfaces(View view) {
        if (view instanceof SurfaceView) {
            SurfaceHolder holder = ((SurfaceView) view).getHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(
                    shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks())) {
                callback.surfaceCreated(holder);
                callback.surfaceChanged(holder, 0, view.getWidth(), view.getHeight());
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                createSurfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private void close() {
        ActivityController<? extends Activity> closing = stack.remove(stack.size() - 1);
        Activity finished = closing.get();
        closing.pause().stop().destroy();
        if (stack.isEmpty()) {
            return;
        }
        ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
        int resultCode = shadowOf(finished).getResultCode();
        Intent result = shadowOf(finished).getResultIntent();
        if (result != null || resultCode != Activity.RESULT_CANCELED) {
            try {
                shadowOf(top.get()).receiveResult(finished.getIntent(), resultCode, result);
            } catch (RuntimeException notForResult) {
                // started with startActivity: no result is owed
            }
        }
        top.restart().resume();
    }

    public View view(String idName) {
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        if (id == 0) {
            id = app.getResources().getIdentifier(idName, "id", "android"); // a ListActivity's list
        }
        Dialog dialog = dialog();
        View view = dialog == null ? null : dialog.getWindow().getDecorView().findViewById(id);
        if (view == null && front() != null) {
            view = front().getWindow().getDecorView().findViewById(id);
        }
        if (view == null) {
            throw new IllegalArgumentException("no view " + idName + " on the screen");
        }
        return view;
    }

    public void tap(String id) {
        view(id).performClick();
        afterAction();
    }

    public void longPress(String id) {
        view(id).performLongClick();
        afterAction();
    }

    /** The finger leaves the view. */
    public void up(String id) {
        touch(id, 0, 0, MotionEvent.ACTION_UP);
    }

    /** A finger down, or moved, on a view, dx and dy from its centre. */
    public void touch(String id, int dx, int dy) {
        touch(id, dx, dy, touching ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_DOWN);
    }

    private void touch(String id, int dx, int dy, int action) {
        View view = view(id);
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action,
                view.getWidth() / 2f + dx, view.getHeight() / 2f + dy, 0);
        view.dispatchTouchEvent(event);
        touching = action != MotionEvent.ACTION_UP;
        afterAction();
    }

    /** Taps row n of a list. */
    public void row(String id, int n) {
        AdapterView<?> list = (AdapterView<?>) view(id);
        list.performItemClick(list.getAdapter().getView(n, null, list), n, list.getItemIdAtPosition(n));
        afterAction();
    }

    /** Moves a seek bar to value and lets go. */
    public void seek(String id, int value) {
        SeekBar bar = (SeekBar) view(id);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(value);
        listener.onStopTrackingTouch(bar);
        afterAction();
    }

    /** Presses a button of the dialog in front: AlertDialog.BUTTON_POSITIVE, NEGATIVE or NEUTRAL. */
    public void button(int which) {
        ((AlertDialog) dialog()).getButton(which).performClick();
        afterAction();
    }

    /** The dialog in front, the last shown that still shows, or null. */
    public Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return shown.get(i);
            }
        }
        return null;
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Back; an app that ends its process on Back sets quit. */
    public void back() {
        Activity activity = front();
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new Quit();
            }
        });
        try {
            if (activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
                    && !activity.isFinishing()) {
                activity.onBackPressed();
            }
        } catch (Quit q) {
            quit = true;
        } finally {
            System.setSecurityManager(before);
        }
        if (!quit) {
            afterAction();
        }
    }

    /** What a user does shows on the next frame. */
    private void afterAction() {
        idle(ShadowChoreographer.getFrameDelay().toMillis() + 1);
    }

    private static class Quit extends SecurityException {
    }

    /** The name of the drawable an ImageView shows, or null. */
    public static String drawable(View view) {
        Drawable drawable = ((ImageView) view).getDrawable();
        int id = drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
        return id <= 0 ? null : view.getResources().getResourceEntryName(id);
    }

    /** What the screen shows: activity, action bar, texts, icons, lists, the dialog, a new toast. */
    public String screen() {
        StringBuilder sb = new StringBuilder();
        Activity activity = front();
        if (quit || activity == null) {
            return "(the app has quit)\n";
        }
        sb.append("[").append(activity.getClass().getSimpleName()).append("]\n");
        if (activity.getActionBar() != null && activity.getActionBar().getCustomView() != null) {
            sb.append("  bar:");
            describe(activity.getActionBar().getCustomView(), sb);
            sb.append("\n");
        }
        sb.append("  screen:");
        describe(activity.findViewById(android.R.id.content), sb);
        sb.append("\n");
        Dialog dialog = dialog();
        if (dialog != null) {
            sb.append("  dialog:");
            describe(dialog.getWindow().getDecorView(), sb);
            sb.append("\n");
        }
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            sb.append("  toast: ").append(toast()).append("\n");
        }
        return sb.toString();
    }

    private static void describe(View view, StringBuilder sb) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            AdapterView<?> list = (AdapterView<?>) view;
            sb.append(" {list ").append(name(view));
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                sb.append(" | row ").append(i).append(":");
                describe(list.getAdapter().getView(i, null, (ViewGroup) list), sb);
            }
            sb.append("}");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), sb);
            }
        } else if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) {
                sb.append(" \"").append(text).append("\"");
            }
        } else if (view instanceof ImageView && view.getId() != View.NO_ID && drawable(view) != null) {
            sb.append(" [").append(name(view)).append(": ").append(drawable(view)).append("]");
        }
    }

    private static String name(View view) {
        return view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
    }

    /** A PNG of the screen, with the dialog in front drawn over it, under target/screens. */
    public File shot(String name) throws IOException {
        View root = front().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = dialog();
        if (dialog != null) {
            View window = dialog.getWindow().getDecorView();
            canvas.translate((root.getWidth() - window.getWidth()) / 2f, (root.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        File file = new File("target/screens", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
