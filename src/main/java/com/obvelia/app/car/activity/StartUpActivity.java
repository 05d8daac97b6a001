/*
 * Runs the start screen. It checks for BLE support, binds the BLE service, launches a version
 * lookup, and scans for nearby devices that the user can pick from a dialog. Scanning runs in
 * rounds: startScan starts the animations and an LE scan and posts the stop task 3000 ms later,
 * while scheduleScanRestart and onResume post the restart task 100 ms later when no scan is
 * running. onPause cancels both posted tasks and stops scanning. isTargetDevice filters scan
 * results by three address bytes and by the manufacturer specific data in the advertisement. The
 * helper objects built here are given this activity and work on its package-visible fields.
 */
package com.obvelia.app.car.activity;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrirex.app.car.R;
import com.obvelia.app.car.AddressUtil;
import com.obvelia.app.car.BLEServiceTpad;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

public class StartUpActivity extends Activity
{
    // 日志标签
    private final String tag = "StartActivity";

    /**
     * SportActivity reads this static; none of this class's own methods assign it.
     */
    public static BLEServiceTpad service;

    // 蓝牙适配器
    private BluetoothAdapter  bluetoothAdapter;
    private Intent            serviceIntent;

    /**
     * A synchronized set shared statically; createDialog empties it each time a dialog is
     * prepared.
     */
    public static Set<Object> scannedDevices      = Collections.synchronizedSet(new HashSet<Object>());

    private TextView         scanButton;
    
    // Animations
    ImageView                   lineImage,searchImage,noneImage;
    private ImageView           logoImage;
    View searchDialogView;
    AlertDialog dialog;
    AlertDialog.Builder dialogBuilder;
    private ObjectAnimator logoScaleX, logoScaleY, searchScaleX, searchScaleY, searchRotation;
    AnimatorSet animatorSetAll, animatorSetSearch;

    ListView   deviceList;
    deviceListAdapter deviceAdapter;
    // bool变量，防止扫描多次
    boolean                   scanning = false;
    Handler            handler;

    boolean autoScan     = true;
    /**
     * Stays true until the first startScan, the only call that plays the logo animation together
     * with the search animation.
     */
    Boolean firstShow=true;
    String serverVersion="";
    String  localVersion="";
    /**
     * While true, the back key is swallowed and onResume does not restart scanning; it starts true
     * and is set to true again right after the version task is launched.
     */
    boolean isGetVersion=true; 

    String apkDir = Environment.getExternalStorageDirectory().getPath() + "/mouselet/";
    /**
     * Set by ignoreNextResume; the next qualifying onResume clears it instead of restarting the
     * scan, so one restart is skipped.
     */
    boolean ignoreResume = false;

    boolean          downloading = false;

    String    unusedText  = "";

    /**
     * The package that onResume looks for and that uninstallOldApp asks the system to remove.
     */
    String packageName = "com.obvelia.app.car";

    // Manufacturer specific data patterns of supported devices
    byte[] manufacturerPattern    = new byte[]{-1, -1, -64, -1, 3};
    byte[] manufacturerPatternAlt = new byte[]{-71, 5, -64, -1, 3};

    /**
     * Returns the version name of this app's own package, or null if the lookup throws.
     */
    private static String getAppVersionName(Context context)
    {
        String versionName = null;
        // 包管理操作管理类
        PackageManager pm = context.getPackageManager();
        try
        {
            // 根据包名,得到packageInfo
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
            int versionCode = packageInfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        return versionName;
    }

    // Builds the device selection dialog
    void createDialog()
    {
        // Only prepares the builder; nothing is created or shown here. Both the adapter's list and
        // scannedDevices are emptied, so each new dialog starts with no devices. deviceAdapter
        // must already exist, which onCreate ensures.
        Log.d(tag, "createDialog");
        searchDialogView = LayoutInflater.from(this).inflate(R.layout.search_dialog, null);
        deviceList = (ListView)searchDialogView.findViewById(R.id.lv_scan);
        deviceList.setAdapter(deviceAdapter);
        deviceList.setOnItemClickListener(new deviceItemClickListener(this));
        deviceAdapter.clearDevices();
        scannedDevices.clear();
        dialogBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
        dialogBuilder.setTitle(getResources().getString(R.string.select_car));
        dialogBuilder.setView(searchDialogView);
    }

    // 设置Scanning状态函数
    private void setScanning(boolean b)
    {
        // The same leScanCallback is passed to start and stop, because stopLeScan needs the
        // callback that started the scan; invalidateOptionsMenu lets the menu be rebuilt for the
        // new state.
        if (b)
        {
            scanning = true;
            bluetoothAdapter.startLeScan(leScanCallback);
        }
        else
        {
            scanning = false;
            bluetoothAdapter.stopLeScan(leScanCallback);
        }
        invalidateOptionsMenu();
    }

    /**
     * Does blocking network I/O, which Android rejects on the main thread. A body
     * [{"verName":"1.2"}] sets serverVersion to "1.2" and returns true; [] returns true and leaves
     * serverVersion as it was; a body that is not a JSON array returns false.
     */
    final boolean fetchServerVersion()
    {
        // 1.生成请求的路径，生成HttpGet对象
        // 2.生成HttpClient对象
        // 3.执行HttpClinet对象的execute方法获得HttpResponse对象
        // 4.调用HttpResponse对象的getEntity方法获得HttpEntity对象
        boolean isResponseSuccess = true;
        try
        {
            StringBuilder sb = new StringBuilder();
            HttpClient httpClient = new DefaultHttpClient();
            HttpParams httpParams = httpClient.getParams();
            // Waits up to 3 s to connect and 5 s for data between reads.
            HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
            HttpConnectionParams.setSoTimeout(httpParams, 5000);
            HttpGet httpGet = new HttpGet("https://www.appserver.example/FOTBOT.json");
            // 获得HttpResponse对象
            HttpResponse response = httpClient.execute(httpGet);
            HttpEntity entity = response.getEntity();
            // A null entity leaves sb empty, so the JSONArray parse below throws and the method
            // returns false.
            if (entity != null)
            {
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(entity.getContent(), "UTF-8"), 8192))
                {
                    String line = null;
                    while ((line = reader.readLine()) != null)
                    {
                        // readLine strips line breaks, so they are added back to keep the text
                        // whole for the JSON parser.
                        sb.append(line + "\n");
                    }
                }
            }

            String info = sb.toString();
            Log.d(tag, "server version info: " + info);
            JSONArray jArray = new JSONArray(info);
            if (jArray.length() > 0)
            {
                JSONObject jsonObject = jArray.getJSONObject(0);
                // getString throws when verName is missing; that path clears serverVersion and
                // returns false at once.
                try
                {
                    serverVersion = jsonObject.getString("verName");
                }
                catch (Exception e)
                {
                    serverVersion = "";
                    return false;
                }
            }
        }
        catch (Exception e)
        {
            Log.e(tag, "e: " + e.getMessage());
            isResponseSuccess = false;
        }
        return isResponseSuccess;
    }    

    /**
     * 检查packagename所对应的应用是否安装
     * @param packagename 包名
     * @return true为安装，false为未安装
     */
    private static boolean isPackageInstalled(Context context,String packagename)
    {

        // A null or empty name counts as not installed; otherwise a NameNotFoundException from the
        // lookup means not installed.
        if(packagename == null || "".equals(packagename))return false;
        try
        {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packagename, 0);
            if(info == null)return false;
            return true;

        }
        catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }

    /**
     * Each task is created once per activity, so onPause can remove the same instances from the
     * handler.
     */
    Runnable restartScanRunnable    = new restartScanTask(this);
    Runnable stopScanRunnable       = new scanTimeoutTask(this);
    
    /**
     * Compares only the first size bytes and returns false if either array is shorter, so a 4-byte
     * payload never matches a 5-byte pattern.
     */
    private static boolean bytesEqualPrefix(byte[] a, byte[] b, int size)
    {
        if (a.length < size || b.length < size)
        {
            return false;
        }
        for (int i = 0; i < size; i++)
        {
            if (a[i] != b[i])
            {
                return false;
            }
        }
        return true;
    }

    void startScan()
    {
        searchImage.setVisibility(View.VISIBLE);
        noneImage.setVisibility(View.GONE);
        // Only the first scan plays the combined logo-and-search set and hides lineImage; later
        // scans play only the search set.
        if (firstShow)
        {
            firstShow = false;
            animatorSetAll.start();
            lineImage.setVisibility(View.GONE);
        }
        animatorSetSearch.start();
        setScanning(true);
        // Each round posts one stop task 3000 ms after the scan starts.
        handler.postDelayed(stopScanRunnable, 3000);
    }

    void scheduleScanRestart()
    {
        // Posts only when no scan is active, so a running scan is not restarted.
        if (!scanning)
        {
            handler.postDelayed(restartScanRunnable, 100);
        }
    }

    void ignoreNextResume()
    {
        ignoreResume = true;
    }

    void uninstallOldApp()
    {
        // Opens the system uninstall screen for packageName; the package is removed only if the
        // user confirms there.
        Uri uri = Uri.parse("package:" + packageName);
        startActivity(new Intent(Intent.ACTION_DELETE, uri));
    }

    // Checks the address prefix, then compares the manufacturer specific data (AD type 0xFF) with the known patterns
    public final boolean isTargetDevice(byte[] scanRecord, String address)
    {
        // parseAddress fills addressBytes; bytes 3 to 5 are then read as unsigned values for the
        // comparison below.
        byte[] addressBytes = new byte[7];
        int[] prefix = new int[3];
        AddressUtil.parseAddress(address, addressBytes);
        prefix[0] = addressBytes[3] & 0xff;
        prefix[1] = addressBytes[4] & 0xff;
        prefix[2] = addressBytes[5] & 0xff;
        // Only addresses matching one of the two byte triples go on to the payload check; all
        // others return false.
        if (105 == prefix[0] && 149 == prefix[1] && prefix[2] == 0
                || 215 == prefix[0] && 172 == prefix[1] && 240 == prefix[2])
        {
            ByteBuffer buffer = ByteBuffer.wrap(scanRecord).order(ByteOrder.LITTLE_ENDIAN);
            // The record is a run of AD structures, each a length byte followed by that many
            // bytes, the first being the AD type. More than two bytes must be left to read a
            // length and a type.
            while (buffer.remaining() > 2)
            {
                int length = buffer.get() & 0xff;
                // A zero length marks the end of the data, so no match was found.
                if (length == 0)
                {
                    return false;
                }
                // A length running past the end of the buffer means a malformed record, which is
                // rejected.
                if (length > buffer.remaining())
                {
                    return false;
                }
                // AD type 0xFF reads as -1 in a signed byte. The first manufacturer data structure
                // alone decides the result.
                if (buffer.get() == -1)
                {
                    // The payload is the length minus the type byte, so a length of 6 gives a
                    // 5-byte payload, just enough to match a 5-byte pattern.
                    byte[] data = new byte[length - 1];
                    length--;
                    buffer.get(data, 0, length);
                    if (!bytesEqualPrefix(data, manufacturerPattern, manufacturerPattern.length)
                            && !bytesEqualPrefix(data, manufacturerPatternAlt, manufacturerPatternAlt.length))
                    {
                        return false;
                    }
                    return true;
                }
                // Skips the rest of a non-matching structure. For a flags structure 02 01 06 the
                // length is 2 and the type byte is already read, so 1 byte is skipped.
                length--;
                int skip = length;
                if (skip > 0)
                {
                    buffer.position(skip + buffer.position());
                }
            }
            // The record ended without a manufacturer data structure.
            return false;
        }
        return false;
    }
    
    // 设置扫描CallBack调用
    private BluetoothAdapter.LeScanCallback leScanCallback =  new leScanner(this);

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request 1 is the Bluetooth enable prompt from onResume; if the user declines it, this
        // screen closes.
        if (requestCode == 1 && resultCode == Activity.RESULT_CANCELED)
        {
            this.finish();
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);    
    }

    // 配置onCreate函数
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d(tag, "onCreate");
        // Must come before setContentView, because Android requires window features to be
        // requested before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_search);
        handler = new Handler();

        // 检查手机是否支持BLE
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
        {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            finish();
        }

        // 初始化手机自带的蓝牙管理器
        bluetoothAdapter = ((BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE))
                .getAdapter();

        // 检查手机是否有蓝牙适配器
        if (bluetoothAdapter == null)
        {
            Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            finish();
        }

        // 获得service的Intent
        serviceIntent = new Intent(this, BLEServiceTpad.class);
        // 绑定服务，并设置手机和服务间的连接线路
        bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);

        // Must exist before createDialog, which attaches and clears it.
        deviceAdapter = new deviceListAdapter(this);

        lineImage  = (ImageView)findViewById(R.id.iv_line);       
        logoImage  = (ImageView)findViewById(R.id.iv_log);
        scanButton = (TextView)findViewById(R.id.iv_scan);
        searchImage =(ImageView)findViewById(R.id.iv_search);
        noneImage=(ImageView)findViewById(R.id.iv_none);
        scanButton.setOnClickListener(new scanButtonClickListener(this));
         
        logoScaleX=ObjectAnimator.ofFloat(logoImage, "scaleX", 1.0f, 0.7f);
        logoScaleX.setDuration(3000);
        
        logoScaleY=ObjectAnimator.ofFloat(logoImage, "scaleY", 1.0f, 0.7f);
        logoScaleY.setDuration(3000);
        
        searchScaleX=ObjectAnimator.ofFloat(searchImage, "scaleX", 1.0f, 1.5f);
        searchScaleX.setDuration(1000);
        
        searchScaleY=ObjectAnimator.ofFloat(searchImage, "scaleY", 1.0f, 1.5f);
        searchScaleY.setDuration(1000);
        
        searchRotation=ObjectAnimator.ofFloat(searchImage, "rotation", 0.0f, 359.0f);
        searchRotation.setDuration(1000);
        searchRotation.setRepeatCount(ObjectAnimator.INFINITE); 
        
        animatorSetAll = new AnimatorSet();
        
        // Linking with() across the chain starts all five animators together: the logo shrinks to
        // 70% over 3 s while the search icon grows to 150% over 1 s and spins without end.
        animatorSetAll.play(logoScaleX).with(logoScaleY);
        animatorSetAll.play(logoScaleY).with(searchScaleX);      
        animatorSetAll.play(searchScaleX).with(searchScaleY);
        animatorSetAll.play(searchScaleY).with(searchRotation);
 
        animatorSetSearch=new AnimatorSet();
        
        animatorSetSearch.play(searchScaleX).with(searchScaleY);
        animatorSetSearch.play(searchScaleY).with(searchRotation);
        
        dialogBuilder = new AlertDialog.Builder(this,AlertDialog.THEME_HOLO_DARK);
        localVersion = getAppVersionName(this);
        // The version lookup is started asynchronously, and isGetVersion is then set to true,
        // which blocks the back key and scan restarts until it is set to false.
        new serverVersionTask(this).execute("https://www.appserver.example/FOTBOT_To_Server.apk");
        isGetVersion=true;

    }

    @Override
    protected void onDestroy()
    {
        Log.e(tag, "StartActivity Destroyed");
        super.onDestroy();
    }

    /**
     * Set when the object is constructed, so it is ready for bindService in onCreate and
     * unbindService in onKeyDown.
     */
    private final ServiceConnection serviceConnection = new bleServiceConnection(this);

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            Log.d(tag ,  "@@@@ onKeyDown isGetVerFlag: " + isGetVersion);
            // While the version lookup is marked as pending, back is swallowed and the screen
            // stays open.
            if(isGetVersion)
            {
                Log.d(tag ,  "### get apk version, can't return.");
                return false;
            }
            
            if (scanning)
            {
                bluetoothAdapter.stopLeScan(leScanCallback);
            }
            
            // Stops any scan and unbinds, then kills the app's own process and exits, so the whole
            // app closes rather than just this screen.
            unbindService(serviceConnection);
            android.os.Process.killProcess(android.os.Process.myPid());   //获取PID 
            System.exit(0);   //常规java、c#的标准退出法，返回值为0代表正常退出
            this.finish();
            return false;
        }
        else if (keyCode == KeyEvent.KEYCODE_MENU)
        {
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        Log.d(tag, "onPause");
        Log.d(tag, "initPause");
        
        // Animations are cancelled only if a scan was running; the posted tasks are always removed
        // and scanning is always stopped.
        if(scanning)
        {
            if (animatorSetAll != null)
            {
                animatorSetAll.cancel();
            }
        
            if (animatorSetSearch != null)
            {
                animatorSetSearch.cancel();
            }
        }
        // Removing both tasks keeps a pending restart or stop from firing while the screen is
        // paused.
        handler.removeCallbacks(restartScanRunnable);
        handler.removeCallbacks(stopScanRunnable);
        
        setScanning(false);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Log.d(tag, "onResume");
        if (!bluetoothAdapter.isEnabled())
        {
            if (!bluetoothAdapter.isEnabled())
            {
                // Asks the user to turn Bluetooth on; onActivityResult handles request code 1.
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                
                startActivityForResult(enableBtIntent, 1);
            }
        }

        // The scan restarts 100 ms after resume unless one is running, the version lookup is
        // pending, or ignoreNextResume asked to skip this once.
        if (!scanning && (!isGetVersion))
        {
            if (ignoreResume)
            {
                ignoreResume = false;
                Log.d(tag, "Download apk over, ignore this once.");
            }
            else
            {
                handler.postDelayed(restartScanRunnable, 100);
            }
        }

        Log.d(tag, "old FOTBOT: " + isPackageInstalled(StartUpActivity.this, packageName));
        // The prompt appears on every resume while the package is installed; its two listeners
        // decide what happens next.
        if (isPackageInstalled(StartUpActivity.this, packageName))
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(StartUpActivity.this);
            builder.setTitle(getResources().getString(R.string.msg_tip));
            builder.setMessage(getResources().getString(R.string.msg_delete_old_fotbot));

            // 设置一个PositiveButton　
            builder.setPositiveButton(getResources().getString(R.string.msg_ok), new deleteOldConfirmListener(this));

            builder.setNegativeButton(getResources().getString(R.string.msg_cancel), new deleteOldCancelListener(this));

            builder.show();
            
        }

    }
}
