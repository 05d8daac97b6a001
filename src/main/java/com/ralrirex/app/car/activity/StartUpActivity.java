/*
 * Runs the start screen that finds nearby BLE devices and hands the one chosen to MainActivity.
 * onCreate gets the Bluetooth adapter, then wires the scan button and animations, and binds
 * BLEServiceTpad once checkBle passes; checkBle chains the permission, Bluetooth-enable and
 * location checks, and any of them may launch a system request and return false. Each resume posts
 * animOnceRunnable, which rebuilds the picker dialog and starts a timed low-latency scan whose
 * results are filtered by isSearchDevice and collected in searchListSet and MyAdapter. When
 * SCAN_PERIOD ends, runnable stops the scan and either opens MainActivity for the remembered
 * address or shows the picker or the empty image. isBleReady gates every scan and is set once
 * binding is requested.
 */
package com.ralrirex.app.car.activity;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ralrirex.app.car.BLEServiceTpad;
import com.ralrirex.app.car.DeviceBean;
import com.ralrirex.app.car.R;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class StartUpActivity extends Activity
{
    /**
     * Shares the value 1 with REQUEST_OPEN_BT_CODE, so the answer to the enable-Bluetooth prompt
     * lands in onActivityResult's REQUEST_OPEN_BT_CODE case.
     */
    private static final int REQUEST_ENABLE_BT                              = 1;
    private static final int REQUEST_LOCATION_STEP1                     = 2;
    /**
     * Used for the location settings screen; when it returns, onActivityResult checks the
     * providers again.
     */
    private static final int REQUEST_LOCATION_STEP2                     = 3;
    /**
     * Milliseconds each scan runs before runnable stops it and picks what to show, here 3 seconds.
     */
    private static final long SCAN_PERIOD = 3000;

    /**
     * Created in onCreate on the main thread, so animOnceRunnable and runnable posted through it
     * touch views on that thread.
     */
    private static Handler mHandler;
    /**
     * Static and filled lazily by scanLeDevice on first use, so later instances of this activity
     * reuse the same scanner.
     */
    private static BluetoothLeScanner mLeScanner;

    private final String TAG = "StartActivity";

    /**
     * Static and public, so it can be read without an instance of this activity; set in
     * onServiceConnected and nulled in onServiceDisconnected.
     */
    static public BLEServiceTpad mBleServiceTpad;

    private Intent tpadBLEServiceIntent;

    private MyAdapter mLeDeviceListAdapter;
    private ListView listViewStart;
    private ImageView iv_logo;
    private ImageView iv_search;
    private ImageView iv_none;
    private ImageView iv_line;
    private TextView iv_scan;

    private BluetoothAdapter mBTAdapter;
    /**
     * True from startScan until stopScan in scanLeDevice; the scan button and onResume check it so
     * a second scan is not started on top of a running one.
     */
    private boolean mScanning = false;
    private final static int REQUEST_OPEN_BT_CODE = 1;

    boolean debug = true;
    private AlertDialog.Builder builder;
    private AlertDialog alertDialog;

    //animation
    private AnimatorSet animSet;
    private AnimatorSet animSet2;
    private ObjectAnimator anim1;
    private ObjectAnimator anim2;
    private ObjectAnimator anim3;
    private ObjectAnimator anim4;
    private ObjectAnimator anim5;

    private View searchView;

    /**
     * The combined logo and search animation runs only on the first scan; later scans run only
     * animSet2.
     */
    private Boolean animOnce = true;
    private String oldVerName = "";
    private final static int REQUEST_SDCARD = 4;
    /**
     * When true, the next onResume skips its automatic scan once and clears the flag.
     */
    private boolean ignoreOnce = false;

    /**
     * When true, the scan button also opens MainActivity with a fixed address before scanning.
     */
    public static boolean isUIDebug = false;
    /**
     * Set by the scan callbacks when the address stored in BLEServiceTpad.preAddr is seen while
     * autoConnect is on; runnable then opens MainActivity instead of the picker.
     */
    private boolean connectOnce = false;
    /**
     * Device name captured together with connectOnce and passed on as DEVICE_NAME.
     */
    private String tempName = "";
    private TextView tvAppVer = null;
    /**
     * scanLeDevice does nothing while this is false; it becomes true as soon as binding is
     * requested and again in onServiceConnected.
     */
    private boolean isBleReady = false;

    /**
     * Addresses already listed during the current scan; it drops repeated results, its size
     * decides between the dialog and the empty image, and initDialog clears it before each scan.
     */
    public static Set<String> searchListSet = Collections.synchronizedSet(new HashSet<String>());

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_search);

        // bleInit must run before initView, because initView calls checkBle, which reads
        // mBTAdapter.
        mHandler = new Handler();
        bleInit();
        initView();
    }

    /**
     * Binds views, sets the scan button, builds the animations and shows the version, then binds
     * the service if the checks already pass.
     */
    private void initView()
    {
        mLeDeviceListAdapter = new MyAdapter();
        iv_line = (ImageView)findViewById(R.id.iv_line);
        iv_logo = (ImageView)findViewById(R.id.iv_log);
        iv_scan = (TextView) findViewById(R.id.iv_scan);
        iv_search = (ImageView) findViewById(R.id.iv_search);
        iv_none = (ImageView) findViewById(R.id.iv_none);
        tvAppVer = (TextView)findViewById(R.id.tv_app_version);
        iv_scan.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Log.d(TAG, "scan button is pressed");
                // Below Android S the storage permission must be granted first; if it is missing
                // the request is sent and this click ends.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    if(!isGrantExternalRW(StartUpActivity.this)){
                        return;
                    }
                }

                if(!checkBle())
                {
                    return;
                }
                // The first click that passes the checks only binds the service and returns, so
                // scanning starts on a later click.
                if(!isBleReady){
                    isBleReady = true;
                    tpadBLEServiceIntent = new Intent(StartUpActivity.this,BLEServiceTpad.class);
                    bindService(tpadBLEServiceIntent,mServiceConnection,BIND_AUTO_CREATE);
                    return;
                }

                if(isUIDebug) {
                    //for test
                    BLEServiceTpad.preAddr = "11:22:33:44:55:66";
                    Intent intent = new Intent(StartUpActivity.this, MainActivity.class);
                    intent.putExtra("DEVICE_NAME", tempName);
                    intent.putExtra("DEVICE_ADDRESS", BLEServiceTpad.preAddr);
                    startActivity(intent);
                }

                // Cleared so that an auto-connect mark from an earlier scan cannot fire at the end
                // of this one.
                connectOnce = false;
                if (!mScanning) {
                    // initDialog must come before startAnim, because it empties the list and
                    // searchListSet that the new scan fills.
                    initDialog();
                    startAnim();
                    Log.d(TAG, "start to scan device, searchlist: " + searchListSet.size());
                }
            }
        });

        initAnim();

        // getAPPVersionCodeFromAPP returns null when the package lookup fails, and the text then
        // ends in "null".
        oldVerName = getAPPVersionCodeFromAPP(this);
        tvAppVer.setText("FOTBOT" + " v" + oldVerName);
        // If a check fails here, the request it launched runs and binding waits for the scan
        // button.
        if(checkBle()){
            bindBleService();
        }
        // Asks for storage permission if it is missing; the result is not used here.
        isGrantExternalRW(this);
    }


    /**
     * The logo shrinks to 70% over 3 s while the search icon grows to 1.5x over 1 s and spins with
     * no end, so both sets stop only through cancel().
     */
    private void initAnim()
    {
        anim1 = ObjectAnimator.ofFloat(iv_logo, "scaleX", 1.0f,0.7f);
        anim1.setDuration(3000);
        anim2 = ObjectAnimator.ofFloat(iv_logo, "scaleY", 1.0f, 0.7f);
        anim2.setDuration(3000);
        anim3 = ObjectAnimator.ofFloat(iv_search, "scaleX", 1.0f, 1.5f);
        anim3.setDuration(1000);
        anim4 = ObjectAnimator.ofFloat(iv_search, "scaleY", 1.0f, 1.5f);
        anim4.setDuration(1000);
        anim5 = ObjectAnimator.ofFloat(iv_search, "rotation", 0, 359);
        anim5.setDuration(1000);
        anim5.setRepeatCount(ObjectAnimator.INFINITE);

        // The play().with() chains link all five animators so they start together.
        animSet = new AnimatorSet();
        //logo
        animSet.play(anim1).with(anim2);
        animSet.play(anim2).with(anim3);
        //rotate search
        animSet.play(anim3).with(anim4);
        animSet.play(anim4).with(anim5);

        // Holds only the search icon's grow and spin, used for every scan after the first.
        animSet2 = new AnimatorSet();
        animSet2.play(anim3).with(anim4);
        animSet2.play(anim4).with(anim5);
        // Makes builder non-null from the start; initDialog replaces it before each scan.
        builder = new AlertDialog.Builder(StartUpActivity.this, AlertDialog.THEME_HOLO_DARK);
    }
    /**
     * Shows the searching icon, starts the animations and the scan, and schedules runnable to end
     * the scan after SCAN_PERIOD.
     */
    private void startAnim()
    {
        iv_search.setVisibility(View.VISIBLE);
        iv_none.setVisibility(View.GONE);
        if (animOnce)
        {
            animOnce = false;
            animSet.start();
            iv_line.setVisibility(View.GONE);
        }
        animSet2.start();
        scanLeDevice(true);
        mHandler.postDelayed(runnable, SCAN_PERIOD);
    }

    /**
     * Posted from onResume with a 100 ms delay; does the same as the scan button's scan branch.
     */
    Runnable animOnceRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            initDialog();
            startAnim();
        }
    };
    /**
     * Runs when SCAN_PERIOD ends: stops the animations and the scan, then decides what the user
     * sees.
     */
    Runnable runnable = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                if (animSet != null)
                {
                    animSet.cancel();
                }
                if (animSet2 != null)
                {
                    animSet2.cancel();
                }
                scanLeDevice(false);
                // Cleared so only the first scan after this point can auto-connect.
                BLEServiceTpad.autoConnect = false;
                // When the remembered address was found, MainActivity opens directly with tempName
                // and preAddr, and the picker is skipped.
                if(connectOnce) {
                    connectOnce = false;
                    Log.d(TAG, "name: " + tempName + " addr: " + BLEServiceTpad.preAddr);
                    Intent intent = new Intent(StartUpActivity.this, MainActivity.class);
                    intent.putExtra("DEVICE_NAME", tempName);
                    intent.putExtra("DEVICE_ADDRESS", BLEServiceTpad.preAddr);
                    startActivity(intent);
                    return;
                }
                // With at least one device found the picker is shown and can't be closed by
                // touching outside it; with none, the empty image replaces the searching icon.
                if(searchListSet.size() > 0) {
                    alertDialog = builder.show();
                    alertDialog.setCanceledOnTouchOutside(false);
                } else {
                    iv_search.setVisibility(View.GONE);
                    iv_none.setVisibility(View.VISIBLE);
                }
            }catch(Exception e) {
                e.printStackTrace();
                System.out.println("exception...");
            }
        }
    };

    /**
     * Inflates a fresh dialog view around the shared adapter and prepares builder; a row click
     * opens MainActivity with that row's name and address.
     */
    private void initDialog()
    {
        Log.d(TAG, "createDialog");
        LayoutInflater inflater = LayoutInflater.from(this);
        searchView = inflater.inflate(R.layout.search_dialog, null);
        listViewStart = (ListView) searchView.findViewById(R.id.lv_scan);
        listViewStart.setAdapter(mLeDeviceListAdapter);
        listViewStart.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
            {
                // position indexes the adapter's list sorted by address, so the row clicked and
                // the device sent match.
                final DeviceBean device = mLeDeviceListAdapter.getDevice(position);
                if (device == null)
                {
                    return;
                }
                Log.d(TAG, "name: " + device.getDeviceName() + " addr: " + device.getBtAddrStr());
                Intent intent = new Intent(StartUpActivity.this, MainActivity.class);
                intent.putExtra("DEVICE_NAME", device.getDeviceName());
                intent.putExtra("DEVICE_ADDRESS", device.getBtAddrStr());
                startActivity(intent);
                // alertDialog was set by runnable when the picker was shown, and rows can only be
                // clicked inside it.
                alertDialog.dismiss();
            }
        });

        // Both the list and the dedupe set are emptied, so every scan starts from nothing.
        mLeDeviceListAdapter.clear();
        searchListSet.clear();

        builder = new AlertDialog.Builder(StartUpActivity.this, AlertDialog.THEME_HOLO_DARK);
        builder.setTitle(getResources().getString(R.string.select_car));
        builder.setView(searchView);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Log.d(TAG, "onResume");
        // Each return to this screen starts a new scan after 100 ms, unless one is running or
        // ignoreOnce is set; initPause removes the post if the screen pauses first.
        if (!mScanning)
        {
            if (ignoreOnce)
            {
                ignoreOnce = false;
                Log.d(TAG, "Download apk over, ignore this once.");
            }
            else
            {
                mHandler.postDelayed(animOnceRunnable, 100);
            }
        }
    }

    /**
     * Binds only while no intent exists yet, so this path binds the service once per activity
     * instance.
     */
    private void bindBleService() {
        if(tpadBLEServiceIntent==null){
            isBleReady = true;
            tpadBLEServiceIntent = new Intent(this,BLEServiceTpad.class);
            bindService(tpadBLEServiceIntent,mServiceConnection,BIND_AUTO_CREATE);
        }
    }
    /**
     * Returns true only when every step passes; a failing step has already started a system prompt
     * or dialog, so callers just stop.
     */
    private boolean checkBle(){
        // Below S the order is enable Bluetooth, then location permission, then location
        // providers.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.S) {
            if (mBTAdapter != null && !mBTAdapter.isEnabled()) {
                startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
                return false;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                boolean locationFlag = checkLocationStep1();
                if (!locationFlag) {
                    Log.d(TAG, "!!!attention!!! checkLocationStep1 is failed.");
                    return false;
                }
                locationFlag = checkLocationStep2(getApplicationContext());
                if (!locationFlag) {
                    Log.d(TAG, "!!!attention!!! checkLocationStep2 is failed.");
                    AskForPermission();
                    return false;
                }
            }
        }
        else {
            // From S on, the Bluetooth permissions come before enableBle, because
            // ACTION_REQUEST_ENABLE needs BLUETOOTH_CONNECT there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                boolean locationFlag = checkLocationStep1();
                if (!locationFlag) {
                    Log.d(TAG, "!!!attention!!! checkLocationStep1 is failed.");
                    return false;
                }
                locationFlag = enableBle();
                if (!locationFlag) {
                    Log.d(TAG, "!!!attention!!! checkLocationStep1, start to enable ble.");
                    return false;
                }
                locationFlag = checkLocationStep2(getApplicationContext());
                if (!locationFlag) {
                    Log.d(TAG, "!!!attention!!! checkLocationStep2 is failed.");
                    AskForPermission();
                    return false;
                }

            }
        }
        return true;
    }
    /**
     * Returns false only when an adapter exists and is off, after launching the enable prompt;
     * with no adapter it returns true.
     */
    private boolean enableBle(){
        if (mBTAdapter != null && !mBTAdapter.isEnabled()) {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
            return false;
        }
        return true;
    }
    /**
     * Below S it checks coarse location but requests both coarse and fine; from S on it checks
     * BLUETOOTH_SCAN and requests both scan and connect. The answer arrives later, so false means
     * "asked, try again".
     */
    private boolean checkLocationStep1()
    {
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.S){
            boolean permissionCoarseLocation =
                    ContextCompat.checkSelfPermission(this,
                            Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            if (!permissionCoarseLocation)
            {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION},
                        REQUEST_LOCATION_STEP1);
                return false;
            }
        }
        else {
            if(checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN)!=PackageManager.PERMISSION_GRANTED){
                ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT},REQUEST_LOCATION_STEP1);
                return false;
            }
        }
        return true;
    }

    /**
     * Tests whether system location is switched on at all, meaning the GPS or network provider is
     * enabled, not whether the permission was granted.
     */
    public boolean checkLocationStep2(final Context context)
    {
        LocationManager locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        // Lets detect Location:
        // 1. GPS 2.Network
        boolean gps = locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);

        boolean network = locationManager
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (gps || network)
        {
            return true;
        }
        return false;
    }
    /**
     * Explains the need for location; Settings opens the location settings for
     * REQUEST_LOCATION_STEP2, and Cancel only closes the dialog.
     */
    private void AskForPermission()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Note");
        builder.setMessage("App need location permission in android 6.0+, please open it.");
        builder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                });
        builder.setPositiveButton("Settings",
                new DialogInterface.OnClickListener()
                {

                    public void onClick(DialogInterface dialog,
                                        int which)
                    {
                        Intent intent = new Intent(
                                Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivityForResult(intent, REQUEST_LOCATION_STEP2);
                    }
                });
        builder.create().show();
    }
    /**
     * Returns true below M or when write access is granted; otherwise it requests read and write
     * with REQUEST_SDCARD and returns false.
     */
    public boolean isGrantExternalRW(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_SDCARD);
            return false;
        }
        return true;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "requestCode: " + requestCode + " resultCode: " + resultCode);
        // After the enable prompt, a non-cancel result runs checkBle again to continue the chain;
        // after location settings the dialog comes back while location is still off.
        switch (requestCode) {
            case REQUEST_OPEN_BT_CODE:
                if (resultCode == Activity.RESULT_CANCELED) { // did not enable the BT
                    return;
                }
                checkBle();
                break;
            case REQUEST_LOCATION_STEP2:
                boolean flag = checkLocationStep2(getApplicationContext());
                if(!flag) {
                    AskForPermission();
                }
                break;
            case REQUEST_SDCARD:
                checkBle();
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Stops everything a scan has in flight so that no scan starts and no picker appears while the
     * screen is paused.
     */
    private void initPause()
    {
        Log.d(TAG, "initPause");
        if(mScanning )
        {
            if (animSet != null)
            {
                animSet.cancel();
            }
            if (animSet2 != null)
            {
                animSet2.cancel();
            }
        }
        // Both pending posts are removed: the delayed scan start from onResume and the end-of-scan
        // handler.
        mHandler.removeCallbacks(animOnceRunnable);
        mHandler.removeCallbacks(runnable);
        // Calls stop even when idle; scanLeDevice's own guards decide whether anything happens.
        scanLeDevice(false);

    }
    @Override
    protected void onPause()
    {
        super.onPause();
        Log.d(TAG, "onPause");
        initPause();
    }

    @Override
    protected void onDestroy()
    {
        Log.e(TAG,"StartActivity Destroyed");
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back stops any scan, unbinds the service if it was bound, and ends the whole process,
        // not just this screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.d(TAG, "@@@@ onKeyDown");
            if(mScanning)
                mLeScanner.stopScan(mScanCallback);
            if (tpadBLEServiceIntent != null)
                unbindService(mServiceConnection);
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
            finish();

            return false;
        }
        else if (keyCode == KeyEvent.KEYCODE_MENU)
            return false;
        else
            return super.onKeyDown(keyCode, event);
    }

    /**
     * finish() only schedules closing, so execution still continues to the adapter lookup after
     * the toast.
     */
    private void bleInit()
    {

        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            finish();
        }
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBTAdapter = bluetoothManager.getAdapter();
        if (mBTAdapter == null) {
            Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Guards run in order: adapter, with a fallback to the default, then Bluetooth on, cached
     * scanner, isBleReady. If any fails, nothing changes and mScanning keeps its value; with
     * Bluetooth off, runnable still fires after 3 s and shows the empty image.
     */
    private void scanLeDevice(final boolean enable)
    {
        if (mBTAdapter == null)
        {
            mBTAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBTAdapter == null)
            {
                return;
            }
        }

        if (!mBTAdapter.isEnabled())
            return;

        if (mLeScanner == null)
        {
            mLeScanner = mBTAdapter.getBluetoothLeScanner();
            if (mLeScanner == null) {
                return;
            }
        }
        if(!isBleReady)
            return;

        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
        if (enable)
        {
            mScanning = true;
          // A null filter list means every advertiser is reported, and isSearchDevice does the
          // filtering.
          mLeScanner.startScan(null, settings, mScanCallback);
        }
        else
        {
            mScanning = false;
            mLeScanner.stopScan(mScanCallback);
            // Blocks the calling thread for 50 ms after stopping.
            sleep(50);
        }
        // Asks the system to rebuild the options menu after the scan state changed.
        invalidateOptionsMenu();
    }

    /**
     * Blocks the calling thread; if interrupted, the exception is printed and the method returns
     * early.
     */
    public static void sleep(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Casts the binder to BLEServiceTpad.LocalBinder, keeps the service in the static field and
     * initializes it; if initialization fails the activity finishes.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            Log.e(TAG,"onServiceConnected");
            mBleServiceTpad = ((BLEServiceTpad.LocalBinder) rawBinder).getService();
            if(mBleServiceTpad!=null) {
                Log.e(TAG, "Get Service Instance");
            }
            if (!mBleServiceTpad.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
                finish();
            }
            isBleReady = true;
        }

        public void onServiceDisconnected(ComponentName classname) {
            mBleServiceTpad = null;
        }
    };

    /**
     * Results arrive off the main thread, so the work moves to the UI thread, where the adapter
     * and searchListSet are changed.
     */
    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    final BluetoothDevice device = result.getDevice();
                    byte[] scanRecord = result.getScanRecord().getBytes();
                    DeviceBean devData = new DeviceBean();
                    devData.setBtAddrStr(device.getAddress());
                    devData.setDeviceName(device.getName());
                    boolean bFind = isSearchDevice(scanRecord, devData.getBtAddrStr());
                    if (!bFind)
                    {
                        return;
                    }

                    // Each address is added once per scan, even though the scanner reports it many
                    // times.
                    if (searchListSet.contains(device.getAddress()))
                    {
                        return;
                    }
                    Log.e(TAG, "Find the device, add once.  Address = " + devData.getBtAddrStr() + " name: "+devData.getDeviceName());
                    searchListSet.add(device.getAddress());
                    mLeDeviceListAdapter.addDevice(devData);
                    mLeDeviceListAdapter.notifyDataSetChanged();
                    // The auto-connect mark is taken only once per scan, because autoConnect is
                    // cleared here.
                    if(device.getAddress().equals(BLEServiceTpad.preAddr) && BLEServiceTpad.autoConnect) {
                        BLEServiceTpad.autoConnect = false;
                        connectOnce = true;
                        tempName = device.getName();
                    }
                }
            });
        }
    };

    /**
     * Applies the same filter, dedupe and auto-connect steps as mScanCallback, for the older
     * LeScanCallback interface.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
        new BluetoothAdapter.LeScanCallback()
        {
            @Override
            public void onLeScan(final BluetoothDevice device, int i, final byte[] scanRecord)
            {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        DeviceBean devData = new DeviceBean();
                        devData.setBtAddrStr(device.getAddress());
                        devData.setDeviceName(device.getName());
                        Log.e(TAG,"Device Address = " + devData.getBtAddrStr() + " name: "+devData.getDeviceName());
                        boolean bFind = isSearchDevice(scanRecord, devData.getBtAddrStr());

                        if (!bFind)
                        {
                            return;
                        }

                        if (searchListSet.contains(device.getAddress()))
                        {
                            return;
                        }

                        Log.e(TAG, "Find the device, add once.  Address = " + devData.getBtAddrStr() + " name: "+devData.getDeviceName());

                        searchListSet.add(device.getAddress());
                        mLeDeviceListAdapter.addDevice(devData);
                        mLeDeviceListAdapter.notifyDataSetChanged();
                        if(device.getAddress().equals(BLEServiceTpad.preAddr) && BLEServiceTpad.autoConnect) {
                            BLEServiceTpad.autoConnect = false;
                            connectOnce = true;
                            tempName = device.getName();
                        }
                    }
                });
            }
        };

    /**
     * Compares the first len bytes; both arrays must hold at least len bytes, which isSearchDevice
     * checks before calling.
     */
    boolean byte_equal(byte[] x, byte[] y, int len)
    {
        for (int i = 0; i < len; i++)
        {
            if (x[i] != y[i])
            {
                return false;
            }
        }
        return true;
    }
    /**
     * Two fixed 5-byte prefixes; a device matches if its manufacturer data starts with either one.
     */
    byte[] normal_adv1 = new byte[]{(byte) 0xff, (byte) 0xff, (byte) 0xc0, (byte) 0xff,
            (byte) 0x03};
    byte[] normal_adv2 = new byte[]{(byte) 0xb9, (byte) 0x05, (byte) 0xc0, (byte) 0xff,
            (byte) 0x03};

    /**
     * Accepts a device only if its address contains one of two fixed prefixes and the first
     * manufacturer-specific block in its advertisement starts with normal_adv1 or normal_adv2. A
     * null address, a record of two bytes or fewer, or a malformed record all give false.
     */
    public boolean isSearchDevice(byte[] scanRecord, String addr)
    {
        if (addr == null)
        {
            return false;
        }
        // Upper-casing makes the prefix test independent of how the address is cased.
        String addrUpper = addr.toUpperCase();
        if (!addrUpper.contains("F0:AC:D7") && !addrUpper.contains("EC:C5:7F"))
        {
            return false;
        }

        final ByteBuffer buffer = ByteBuffer.wrap(scanRecord).order(ByteOrder.LITTLE_ENDIAN);

        //if there is no adv information, return
        if (buffer.remaining() <= 2)
        {
            return false;
        }

        // Each structure is a length byte, a type byte and length-1 data bytes. For example 02 01
        // 06 reads length 2 and type 0x01 and skips 1 byte, then moves on to the next structure.
        while (buffer.remaining() > 2)
        {
            int length = buffer.get() & 0xff;
            // A zero length marks the padding after the last structure, so parsing stops.
            if (length == 0)
            {
                return false;
            }
            // A length running past the end of the record is treated as malformed.
            if (length > buffer.remaining())
            {
                return false;
            }
            byte type = buffer.get();
            // manufacturer specific data
            if (type == (byte) 0xff)
            {
                // The length covers the type byte too, so the data is length-1 bytes; a length of
                // 6 gives 5 bytes, exactly a prefix's size.
                byte[] manufacturerData = new byte[length - 1];
                buffer.get(manufacturerData, 0, length - 1);

                boolean result1 = manufacturerData.length >= normal_adv1.length
                        && byte_equal(manufacturerData, normal_adv1, normal_adv1.length);
                if (result1)
                {
                    return true;
                }
                boolean result2 = manufacturerData.length >= normal_adv2.length
                        && byte_equal(manufacturerData, normal_adv2, normal_adv2.length);
                if (result2)
                {
                    return true;
                }
                // Only the first manufacturer block is examined; if it matches neither prefix, the
                // loop stops and the method returns false.
                break;
            }
            int count = length - 1;
            if (count > 0)
            {
                buffer.position(buffer.position() + count);
            }
        }

        return false;
    }

    /**
     * Starts a scan after 100 ms unless one is running, as onResume does.
     */
    private void startScanDevice()
    {
        if(!mScanning){
            mHandler.postDelayed(animOnceRunnable,100);
        }
    }

    /**
     * Returns the versionName of this app's package, or null if the package lookup fails.
     */
    public String getAPPVersionCodeFromAPP(Context context) {
        String APPVersionCode;
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            APPVersionCode = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            APPVersionCode=null;
        }
        return APPVersionCode;
    }

    /**
     * Holds the devices for the picker and keeps them sorted by address after each add, so rows
     * and getDevice positions stay in step.
     */
    class MyAdapter extends BaseAdapter
    {
        private ArrayList<DeviceBean> mLeDevices;
        private LayoutInflater mInflator;

        public MyAdapter()
        {
            super();
            mLeDevices = new ArrayList<>();
            mInflator = StartUpActivity.this.getLayoutInflater();
        }

        public void addDevice(DeviceBean device)
        {
            // Whether a device is already present depends on DeviceBean equality; the scan
            // callbacks also drop repeats by address through searchListSet.
            if (!mLeDevices.contains(device))
            {
                mLeDevices.add(device);
                Collections.sort(mLeDevices, new SortByAddr());
            }
        }

        public DeviceBean getDevice(int position)
        {
            return mLeDevices.get(position);
        }

        public void clear()
        {
            mLeDevices.clear();
        }

        @Override
        public int getCount()
        {
            return mLeDevices.size();
        }

        @Override
        public Object getItem(int i)
        {
            return mLeDevices.get(i);
        }

        @Override
        public long getItemId(int i)
        {
            return i;
        }

        /**
         * Reuses a recycled row through the ViewHolder stored in its tag, so each row is inflated
         * only once.
         */
        @Override
        public View getView(final int position, View view, ViewGroup viewGroup)
        {

            ViewHolder viewHolder;
            if (view == null)
            {
                view = mInflator.inflate(R.layout.search_listview, null);
                viewHolder = new ViewHolder();
                viewHolder.tv_name = (TextView) view.findViewById(R.id.tv_car);
                viewHolder.tv_addr = (TextView) view.findViewById(R.id.tv_addr);
                view.setTag(viewHolder);
            }
            else
            {
                viewHolder = (ViewHolder) view.getTag();
            }
            // The label is a fixed text plus the 1-based row position rather than the device name,
            // so the third row in address order ends in 3.
            viewHolder.tv_name.setText("FOTBOT" + (position + 1));
            DeviceBean device = mLeDevices.get(position);
            viewHolder.tv_addr.setText(device.getBtAddrStr());
            return view;
        }
    }

    /**
     * Caches a row's views so getView does not look them up again.
     */
    class ViewHolder
    {
        TextView tv_name;
        TextView tv_addr;
        ImageView iv_icon;
    }
}
