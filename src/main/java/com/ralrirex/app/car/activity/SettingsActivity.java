/*
 * Shows a settings list for a connected Bluetooth device and sends each tap to another screen, a
 * gyro calibration dialog or an over-the-air firmware update. The update runs as a chain. A tap on
 * the firmware row asks the device for its version over BLE if fw_ver is still zero, and the
 * answer arrives in on_get_fw_version. A background thread then asks the SFTP server for a newer
 * file name and posts the result to handler. Confirming downloads the file on another thread and
 * posts to handler2, which passes it to OtaUpgrader and shows a progress dialog fed by the
 * upgrader's callback. fw_ver, preName, itemType and the loginSFTP flag are shared by the click
 * listener, the BLE callback and both handlers.
 */
package com.ralrirex.app.car.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrirex.app.car.BLEServiceTpad;
import com.ralrirex.app.car.BleUtil;
import com.ralrirex.app.car.OtaUpgrader;
import com.ralrirex.app.car.R;
import com.ralrirex.app.car.SetListAdapter;
import com.ralrirex.app.car.alert.AlertDialogFW;
import com.ralrirex.app.car.alert.AlertDialogLock;
import com.ralrirex.utils.SFTPUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingsActivity extends Activity implements MainActivity.FWCallBack{
    // Log
    private final static String TAG = SettingsActivity.class.getSimpleName();
    /**
     * Schedules only progressOverRunnale, the four-second timeout armed after each version request
     * and removed in on_get_fw_version.
     */
    private static Handler mHandler = new Handler();
    /**
     * Patch size taken from the upgrader in handler2, before showDialog builds the progress
     * dialog, which reads it as its maximum.
     */
    private int mMaxProgress;
    private OtaUpgrader mOtaUpgrader;

    private ProgressDialog mUpgradeProgressDialog;
    /**
     * IDs for showDialog and onCreateDialog: 1 is the result tip dialog, 2 is the upgrade progress
     * dialog.
     */
    private static final int DIALOG_ID_OTA_UPGRAGE = 1;
    private static final int DIALOG_ID_OTA_UPGRAGE_PROGRESS = 2;

    private AlertDialog mDialog;

    BLEServiceTpad mBleService;
    private String mDeviceAddress;
    private String mDeviceName;
    /**
     * Raw version bytes from the intent. on_get_fw_version later overwrites them in place, so the
     * array needs at least four bytes.
     */
    private byte[] fw_version;
    /**
     * Unsigned copies of the four version bytes, each 0 to 255. A first value of 0 is taken to
     * mean the version is not known yet, which makes the firmware, location and motion rows ask
     * the device first.
     */
    private int[] fw_ver = new int[4];

    private ListView listView = null;
    /**
     * Rows in adapter order, appended by getData. The click listener looks rows up by position in
     * this same list.
     */
    List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();

    /**
     * Result text set in onFinish just before the tip dialog is rebuilt; createDialog reads it at
     * build time.
     */
    private String mTip = "";

    private int port = 22;
    private String username = "sftp_user";//SFTP用户名
    private String password = "YOUR_SFTP_PASSWORD"; //登陆密码
    private String uri = "203.0.113.10";//服务器地址IP地址
    String localPath = Environment.getExternalStorageDirectory().getPath()+"/mouselet/";//本地下载目录
    String remotePath = "/ftp";//远程下载目录
    /**
     * Full path of the downloaded patch, set in handler2 and deleted once the upgrade finishes.
     */
    String patchPath = "";
    /**
     * Current firmware file name, for example bytes 1, 2, 0, 5 give "1.2.0.5.bin". It is sent to
     * compareFileName and shown in the confirm dialog.
     */
    private String preName;
    /**
     * True from the start of the server lookup until the chain ends with no new file, a server
     * failure, a cancel or the upgrader's finish; while it is set, list taps are ignored.
     */
    private Boolean loginSFTP = false;

    /**
     * Each row stores one of these; only ITEM_FW_UPDATE is tested, in on_get_fw_version.
     */
    private enum ITEM_TYPE { ITEM_NONE,
                            ITEM_LED_SET,
                            ITEM_GYRO_CALIB,
                            ITEM_SPORT_MODE,ITEM_BAR_SENSI,ITEM_ANGLE_SET,
                            ITEM_LOCATION,
                            ITEM_STATUS,
                            ITEM_FW_UPDATE,
                            ITEM_ABOUT
    } ;

    /**
     * Type of the row tapped last, so the version callback knows whether to go on to the server
     * lookup.
     */
    private ITEM_TYPE itemType = ITEM_TYPE.ITEM_NONE;

    private SFTPUtils sftp;

    /**
     * What codes for handler; MSG_FW_UPDATE_START goes to handler2 instead.
     */
    private static final int MSG_FW_UPDATE_PREPARE      = 1;
    private static final int MSG_NO_NEW_FW              = 2;
    private static final int MSG_CONNECT_SERVER_FAILED  = 3 ;
    private static final int MSG_GET_APP_VERSION        = 4 ;
    private static final int MSG_FW_UPDATE_START        = 5 ;

    private ProgressDialog progressDialog = null;

    /**
     * The guard lets the timeout and the handlers all call this even when no dialog is showing.
     */
    private void dismissProgress()
    {
        if(progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.dismiss();
        }
    }

    /**
     * Each call builds a new dialog that cannot be cancelled and replaces the stored reference, so
     * only the latest one can be dismissed through dismissProgress.
     */
    private void initProgressDlg()
    {

        progressDialog = new ProgressDialog(this, R.style.progressDialog);
        progressDialog.setMessage(getResources().getString(R.string.tip_sync_info_doing));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Fires if the device has not answered the version request within 4000 ms; on_get_fw_version
     * removes it when the answer comes.
     */
    private Runnable progressOverRunnale = new Runnable() {
        @Override
        public void run() {
                dismissProgress();
                Toast.makeText(SettingsActivity.this, getResources().getString(R.string.tip_sync_info_failed), Toast.LENGTH_SHORT).show();
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        initBar();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Log.d("SettingsActivity","onCreate");

        // Uses the BLE service held statically by StartUpActivity rather than binding its own.
        mBleService=StartUpActivity.mBleServiceTpad;

        // Registers for firmware version answers; onDestroy clears the registration.
        MainActivity.setFWCallBack(this);

        listView = (ListView) findViewById(R.id.settings_listView);

        // The launching intent must carry DEVICE_NAME, DEVICE_ADDRESS and FW_VERSION with at least
        // four bytes, since the loop below indexes fw_version directly.
        final Bundle extras = getIntent().getExtras();
        mDeviceName = extras.getString("DEVICE_NAME");
        mDeviceAddress = extras.getString("DEVICE_ADDRESS");
        fw_version     = extras.getByteArray("FW_VERSION");

        for( int i = 0 ; i < 4 ; i++ ) {
            // Masking makes the signed byte unsigned, for example 0xC8 (-56) becomes 200.
            fw_ver[i] = fw_version[i] & 0xff;
        }

        preName = String.format("%d.%d.%d.%d.bin",fw_ver[0], fw_ver[1], fw_ver[2], fw_ver[3]);

        Log.d(TAG, "====> SettingActivity mDeviceName: " + mDeviceName + " mDeviceAddress: " + mDeviceAddress);

        if(fw_version != null )
        {
            Log.e(TAG, " fw version: " + BleUtil.byte2HexStr(fw_version));
        }

        // Builds the rows before the listener can be asked for any position.
        initList();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent,View view,int position,long id) {
                Map<String, Object> item = list.get(position);
                // With the link down only the About row, found by its image, still works.
                if(BLEServiceTpad.mConnectionState == BluetoothProfile.STATE_DISCONNECTED
                        && R.drawable.about != (int)item.get("image")) {
                        Log.d(TAG, "=== " + "apk has disconnected with device, please search and connect again.");
                        Toast.makeText(SettingsActivity.this, getResources().getString(R.string.msg_connect_first), Toast.LENGTH_SHORT).show();
                    return;
                }
                if( loginSFTP == true ) {
                    Log.d(TAG,"#### apk is logining sftp, don't login again or jump to other item");
                    return;
                }
                // Rows without a class entry (gyro and firmware) give null here.
                Class cls = (Class) item.get("class");

                itemType = (ITEM_TYPE) item.get("itemType");

                Log.d(TAG, "cls: " + cls + " fw ver: " + BleUtil.bytesToHexString(fw_version) + " itemType:" + String.valueOf(itemType));

                // Rows are identified by their image resource, not by itemType. For the firmware
                // row the progress dialog stays up until the version callback or a handler message
                // dismisses it.
                if( R.drawable.fw_update == (int)item.get("image")) {
                    initProgressDlg();
                    // Version unknown: request it and arm the timeout; on_get_fw_version then
                    // continues to startLoginSFTP because itemType is ITEM_FW_UPDATE.
                    if( fw_ver[0] == 0 ) {
                        // 请求固件版本
                        mBleService.sendCtlPkt((byte) 5);
                        mHandler.postDelayed(progressOverRunnale,4000);
                    }
                    else {
                       startLoginSFTP();
                    }
                }
                else if( R.drawable.set_gyro_calib == (int)item.get("image")) {
                    Log.d(TAG, "gyro calibation is press.");
                    // The lock dialog's buttons call alertListener, which runs the two calibration
                    // steps on the BLE service.
                    AlertDialogLock dialog_gyro = new AlertDialogLock(SettingsActivity.this, alertListener);
                    AlertDialog dialogUtils = dialog_gyro.getLockIns().create();

                    dialogUtils.show();
                }
                else if( R.drawable.about == (int)item.get("image")) {
                    // About needs the raw version bytes for its own display.
                    Intent intent = new Intent(SettingsActivity.this, cls);
                    intent.putExtra("FW_VERSION", fw_version);
                    startActivity(intent);
                }
                else if( R.drawable.location == (int)item.get("image") ||
                         R.drawable.set_motion_blue == (int)item.get("image")) {
                    // If the version is still unknown, the answer only dismisses the progress
                    // dialog, since itemType is not the firmware row; the user must tap again to
                    // open the screen.
                    if( fw_ver[0] == 0 ) {
                        initProgressDlg();
                        // 请求固件版本
                        mBleService.sendCtlPkt((byte) 5);
                        mHandler.postDelayed(progressOverRunnale,4000);
                    }
                    else {
                        Intent intent = new Intent(SettingsActivity.this, cls);
                        startActivity(intent);
                    }
                }
                else {
                    // Rows without a class do nothing here.
                    if (cls != null) {
                        Intent intent = new Intent(SettingsActivity.this, cls);
                        startActivity(intent);
                    }
                }
            }//onItemClick()
        });

        // The upgrader works on the device at mDeviceAddress. Its callback updates views through
        // runOnUiThread, so it may be called off the main thread.
        mOtaUpgrader = new OtaUpgrader(this, mDeviceAddress, new OtaUpgrader.Callback() {
            @Override
            public void onProgress(final int realSize, final int precent) {
                Log.d(TAG, "===@@@ realSize: " + realSize + " precent: " + precent);

                if( 100 == precent ) {
                    Log.d(TAG,"@@@@!!!! update success! send checksum...");
                }
                // Progress is the upgrader's realSize against a maximum of getPatchSize.
                // mUpgradeProgressDialog is null before the dialog exists and after onFinish, so
                // updates outside that span are dropped.
                if( mUpgradeProgressDialog != null) runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mUpgradeProgressDialog.setProgress(realSize);
                    }
                });
            }
            @Override
            public void onFinish(int result) {
                final int resutID;
                // Success also drops the Bluetooth link; cancel and every other code only choose
                // the message.
                switch (result) {
                    case OtaUpgrader.RESULT_OK:
                        resutID = R.string.upgrade_success;
                        mOtaUpgrader.disconnect();    //升级成功后断开蓝牙连接
                        break;

                    case OtaUpgrader.RESULT_CANCELLED:
                        resutID = R.string.upgrade_cancelled;
                        break;

                    default:
                        resutID = R.string.upgrade_failed;
                        break;
                }
                mTip = getResources().getString(resutID);
                Log.d(TAG,"####@@@ onFinish: " + getResources().getString(resutID) + " cancel connection.");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Removing the cached dialog makes the next upgrade build a new one with
                        // the new mMaxProgress.
                        mUpgradeProgressDialog = null;
                        removeDialog(DIALOG_ID_OTA_UPGRAGE_PROGRESS);

                        Toast.makeText(SettingsActivity.this, resutID, Toast.LENGTH_SHORT).show();

                        // showDialog reuses a cached dialog, so it is removed first so that
                        // createDialog runs again with the current mTip.
                        removeDialog(DIALOG_ID_OTA_UPGRAGE);
                        showDialog(DIALOG_ID_OTA_UPGRAGE);

                        // Ends the update chain so list taps work again, then removes the
                        // downloaded patch.
                        loginSFTP = false;

                        File file = new File(patchPath);

                        if( file.exists() ) {
                            Log.d(TAG,"#### local has fw, delete it. " + patchPath);
                            file.delete();
                        }
                    }
                });
            }
        });

    }
    /**
     * Runs the server lookup on a new thread and reports to handler, so the result is handled on
     * the main thread.
     */
    private void startLoginSFTP() {
        if( fw_ver[0] == 0 ) {
            Toast.makeText(SettingsActivity.this, getResources().getString(R.string.get_local_fw_ver_failed), Toast.LENGTH_SHORT).show();
            return;
        }
        // Set before the thread starts so a second tap cannot start another lookup.
        loginSFTP = true;
        // The firmware server's address and account are settings; the fields hold their defaults.
        SharedPreferences server = getSharedPreferences("fw_server", Context.MODE_PRIVATE);
        // Each value falls back to the matching field when the "fw_server" preferences lack it.
        // Host keys are kept in known_hosts under the app's files directory.
        sftp  = new SFTPUtils(server.getString("host", uri), server.getString("user", username),
                server.getString("password", password), server.getInt("port", port), getFilesDir() + "/known_hosts");
        Log.d(TAG, "fw update update");
        new Thread()
        {
            private String fileName;
            @Override
            public void run() {
                if(sftp.connect() != null)
                {
                    // Rebuilt from fw_ver so the lookup uses the latest version from
                    // on_get_fw_version.
                    preName = String.format("%d.%d.%d.%d.bin",fw_ver[0], fw_ver[1], fw_ver[2], fw_ver[3]);

                    // Returns the name of a newer file under remotePath, or null when there is
                    // none.
                    fileName = sftp.compareFileName(remotePath, preName);

                    // The session is closed here; the download opens a new one with the same sftp
                    // object.
                    sftp.disconnect();

                    if( fileName != null ) {
                        Message msg = new Message();
                        msg.what = MSG_FW_UPDATE_PREPARE;
                        msg.obj = fileName;
                        handler.sendMessage(msg);
                    }
                    else {
                        Message msg = new Message();
                        msg.what = MSG_NO_NEW_FW;
                        msg.obj = fileName;
                        handler.sendMessage(msg);
                    }
                }
                else
                {
                    //连接服务器失败！
                    Message msg = new Message();
                    // On this path and the no-firmware path obj is null; handler reads it only for
                    // MSG_FW_UPDATE_PREPARE.
                    msg.what = MSG_CONNECT_SERVER_FAILED;
                    msg.obj = fileName;
                    handler.sendMessage(msg);
                }
            }
        }.start();
    }

    void initBar()
    {
        // Hides the title and home icon and shows a custom view. The home button stays enabled,
        // and onOptionsItemSelected finishes the activity on it.
        getActionBar().setDisplayHomeAsUpEnabled(false);
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setDisplayShowTitleEnabled(false);
        getActionBar().setDisplayShowCustomEnabled(true);
        View view = LayoutInflater.from(this).inflate(R.layout.actionbar_settings_layout,null);
        getActionBar().setCustomView(view);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    public void initList()
    {
        // The local list is the field itself, since getData appends to the field and returns it,
        // so the adapter and the click listener share one list. Each call appends all nine rows
        // again.
        listView = (ListView) findViewById(R.id.settings_listView);
        //使用后面写的getData()方法获取数据
        List<Map<String, Object>> list = getData();
        //创建此代码中用到的适配器
        SetListAdapter adapter = new SetListAdapter(this,list);
        listView.setAdapter(adapter);
    }

    /**
     * Each row holds image, title, imageTri, class and itemType. The gyro and firmware rows have
     * no class and are handled directly in the click listener.
     */
    public List<Map<String,Object>> getData()
    {
        //listView项
        Map<String, Object> map = new HashMap<String, Object>();
        //灯光
        map.put("image",R.drawable.set_light_blue);
        map.put("title",getResources().getString(
                R.string.tail_led_set));
        map.put("imageTri",R.drawable.triangle_blue);
        map.put("class", LightActivity.class);
        map.put("itemType", ITEM_TYPE.ITEM_LED_SET);
        list.add(map);
        //陀螺仪校准
        map=new HashMap<String, Object>();
        map.put("image",R.drawable.set_gyro_calib);
        map.put("title",getResources().getString(
                R.string.gyro));
        map.put("imageTri",R.drawable.triangle_blue);
        map.put("itemType", ITEM_TYPE.ITEM_GYRO_CALIB);
        list.add(map);
        //健身运动模式
        map=new HashMap<String, Object>();
        map.put("image",R.drawable.set_motion_blue);
        map.put("title",getResources().getString(
                R.string.sport_mode));
        map.put("imageTri",R.drawable.triangle_blue);
        map.put("class", SportActivity.class);
        map.put("itemType", ITEM_TYPE.ITEM_SPORT_MODE);
        list.add(map);
        //电力条灵敏度
        map=new HashMap<String, Object>();
        map.put("image",R.drawable.set_motion_blue);
        map.put("title",getResources().getString(
                R.string.bar_sensi));
        map.put("imageTri",R.drawable.triangle_blue);
        map.put("class", BarSensiActivity.class);
        map.put("itemType", ITEM_TYPE.ITEM_BAR_SENSI);
        list.add(map);
        //角度设置
        map=new HashMap<String, Object>();
        map.put("image",R.drawable.set_motion_blue);
        map.put("title",getResources().getString(
                R.string.angle_set));
        map.put("imageTri",R.drawable.triangle_blue);
        map.put("class", AngleSettingActivity.class);
        map.put("itemType", ITEM_TYPE.ITEM_ANGLE_SET);
        list.add(map);
        //定位
        map=new HashMap<String, Object>();
        map.put("image",R.drawable.location);
        map.put("title",getResources().getString(
                R.string.location));
        map.put("imageTri",R.drawable.triangle_blue);
        map.put("class", LocationActivity.class);
        map.put("itemType", ITEM_TYPE.ITEM_LOCATION);
        list.add(map);
        //车辆状态
        map=new HashMap<String, Object>();
        map.put("image",R.drawable.car_state);
        map.put("title",getResources().getString(
                R.string.car_status));
        map.put("imageTri",R.drawable.triangle_blue);
        map.put("class", CarStateActivity.class);
        map.put("itemType", ITEM_TYPE.ITEM_STATUS);
        list.add(map);
        //固件升级
        map=new HashMap<String, Object>();
        map.put("image",R.drawable.fw_update);
        map.put("title",getResources().getString(
                R.string.fw_update));
        map.put("imageTri",R.drawable.triangle_blue);
        map.put("itemType", ITEM_TYPE.ITEM_FW_UPDATE);
        list.add(map);
        //APP信息
        map=new HashMap<String, Object>();
        map.put("image",R.drawable.about);
        map.put("title",getResources().getString(
                R.string.about_fotbot));
        map.put("imageTri",R.drawable.triangle_blue);
        map.put("class", AboutActivity.class);
        map.put("itemType", ITEM_TYPE.ITEM_ABOUT);
        list.add(map);
        return list;
    }

    /**
     * Horizontal bar whose maximum is mMaxProgress. The back key cannot close it; only the cancel
     * button, which clears the static otaFlag and stops the upgrader.
     */
    private ProgressDialog createUpgradeProgressDialog() {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setTitle(R.string.ota_upgrade_progress_dialog_title);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMax(mMaxProgress);
        dialog.setProgress(0);
        dialog.setCancelable(false);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d(TAG, "===### createUpgradeProgressDialog BUTTON_NEGATIVE");
                        if (mOtaUpgrader != null) {
                            OtaUpgrader.otaFlag = false;
                            mOtaUpgrader.stop();
                        }
                    }
                });
        return dialog;
    }

    private AlertDialog createDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // mTip is read once here, so a later change shows only after the dialog is removed and
        // rebuilt.
        builder.setMessage(mTip);
        builder.setTitle(getResources().getString(R.string.msg_tip));
        builder.setPositiveButton(getResources().getString(R.string.msg_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        return builder.create();
    }

    @Override
    public Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id){
            case DIALOG_ID_OTA_UPGRAGE:
                dialog = createDialog();
                // The references let the upgrader callback and onFinish reach the dialogs; any
                // other ID gives null.
                mDialog = (AlertDialog) dialog;
                break;

            case DIALOG_ID_OTA_UPGRAGE_PROGRESS:
                dialog = createUpgradeProgressDialog();
                mUpgradeProgressDialog = (ProgressDialog) dialog;
                break;

            default:
                dialog = null;
                break;
        }
        return dialog;
    }

    // 由空格分隔的版本字符串生成固件文件名（去掉每段的首字符）
    private String getFileName(String str){
        // For example "v1 v2 v3 v4" gives "1.2.3.4.bin". More than four tokens overrun version0,
        // and fewer than four put the text null in the name.
        String version[] = str.split(" ");
        String version0[] = new String[4];
        for(int i=0;i<version.length;i++)
        {
            version0[i] = version[i].substring(1);
        }
        String newName = version0[0]+"."+version0[1]+"."+version0[2]+"."+version0[3]+".bin";
        Log.e("version",newName);
        return newName;
    }

    public String getAPPVersionCodeFromAPP(Context context) {
        PackageManager pm = context.getPackageManager();
        String appVerName=null;

        //获取versionName:
        try {
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            // Gives versionName, or null when the package lookup throws.
            appVerName = pi.versionName;
            Log.d(TAG,"ver code: " + pi.versionCode + " app name: " + appVerName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appVerName;
    }

    /**
     * Created with the activity on the main thread, so its messages are handled there. The
     * download thread sends it MSG_FW_UPDATE_START whether or not the download worked; the file
     * check below decides.
     */
    private Handler handler2 = new Handler() { // handler用来接收消息，开始固件升级
        public void handleMessage(Message msg) {
            String newName = (String) msg.obj;

            switch (msg.what) {
                case MSG_FW_UPDATE_START:      //step2: start firmware upgrade!
                    // A dropped link ends the chain without starting the upgrade.
                    if(BLEServiceTpad.mConnectionState == BluetoothProfile.STATE_DISCONNECTED){
                        Log.d(TAG, "=== " + "apk has disconnected with device, please search and connect again.");
                        loginSFTP = false;
                        return;
                    }
                    if( mOtaUpgrader != null ) {
                        // Same directory the download thread wrote to.
                        patchPath = getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) + "/mouselet/" + newName;
                        Log.d(TAG,"=== patchPath: " + patchPath);
                        File file = new File(patchPath);
                        // The file is missing after a failed download. The toast shows the path
                        // with the failure text, and the flag is cleared.
                        if( !file.exists() ) {
                            patchPath += " isn't exist, load ota file failed.";
                            Log.d(TAG,patchPath);
                            Toast.makeText(getApplicationContext(),patchPath,Toast.LENGTH_SHORT).show();
                            loginSFTP = false;
                            return;
                        }
                        mOtaUpgrader.setPatchFilePath(patchPath);

                        // Must be read before showDialog below, because the progress dialog takes
                        // it as its maximum when it is created.
                        mMaxProgress = mOtaUpgrader.getPatchSize();
                        Log.d(TAG,"=== mMaxProgress: " + mMaxProgress);
                        // Static flag set before start; the dialog's cancel button clears it
                        // before stop.
                        OtaUpgrader.otaFlag = true;
                        mOtaUpgrader.start();
                    }
                    //提供进度显示
                    showDialog(DIALOG_ID_OTA_UPGRAGE_PROGRESS);
                    break;
            }
        }
    };

    /**
     * Handles the lookup results on the main thread. Every message first dismisses the version or
     * lookup progress dialog.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            dismissProgress();
            // Final so the download thread created in the OK button can use it.
            final String newName = (String) msg.obj;
            switch (msg.what) {
                case MSG_FW_UPDATE_PREPARE:
                    //开始升级
                    LayoutInflater inflater = LayoutInflater.from(SettingsActivity.this);// 为了获取到xml文件
                // 引入xml文件
                View view = inflater.inflate(R.layout.dialog_update,null);
                TextView view_prename = (TextView)view.findViewById(R.id.tv_prename);
                TextView view_newname = (TextView)view.findViewById(R.id.tv_name);
                // Shows the current preName beside the newer file name found on the server.
                view_prename.setText(getResources().getString(R.string.msg_update_tip1) + preName);
                view_newname.setText(getResources().getString(R.string.msg_update_tip2) + newName);
                AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                builder.setMessage(
                        getResources().getString(R.string.msg_update_tip_mcu)
                ).setView(view);
                builder.setTitle(getResources().getString(R.string.msg_tip));
                // The dialog cannot be dismissed without a choice, so one of its two buttons
                // always runs, and Cancel clears the flag.
                builder.setCancelable(false);
                builder.setPositiveButton(getResources().getString(R.string.msg_ok),
                        new DialogInterface.OnClickListener() {
                            //是否升级
                            public void onClick(DialogInterface dialog, int which) {
                                // The download blocks, so it runs on its own thread and reports to
                                // handler2.
                                new Thread(){
                                    @Override
                                    public void run() {
                                        // 获取APK在该手机上存储的目录
                                         localPath = getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) + "/mouselet/";
                                        // A failed download leaves no file to upload.
                                        if (sftp.connect() == null || !sftp.downloadFile(remotePath, newName, localPath, newName))
                                            new File(localPath + newName).delete();
                                        // Runs after success or failure; the deletion above means
                                        // handler2 finds no file on failure.
                                        sftp.disconnect();
                                        Message msg = new Message();
                                        msg.what = MSG_FW_UPDATE_START;
                                        msg.obj = newName;
                                        handler2.sendMessage(msg);
                                    }
                                }.start();    //需要升级固件
                                dialog.dismiss();
                            }
                        });
                builder.setNegativeButton(getResources().getString(R.string.msg_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Declining ends the chain so the list responds again.
                                loginSFTP = false;
                            }
                        });

                builder.show();
                break;

                case MSG_NO_NEW_FW:
                    Toast.makeText(SettingsActivity.this, getResources().getString(R.string.already_lastest_fw), Toast.LENGTH_SHORT).show();
                    loginSFTP = false;
                    break;

                case MSG_CONNECT_SERVER_FAILED:
                    Toast.makeText(SettingsActivity.this, getResources().getString(R.string.connect_server_failed), Toast.LENGTH_SHORT).show();
                    loginSFTP = false;
                    break;
                case MSG_GET_APP_VERSION:
                    // Shows the app's version name, which may be null if the package lookup
                    // failed.
                    String appVer = getAPPVersionCodeFromAPP(SettingsActivity.this);
                    AlertDialog.Builder lock_builder = new AlertDialog.Builder(SettingsActivity.this);
                    lock_builder.setMessage(getResources().getString(R.string.fotbot_ver) + appVer);
                    lock_builder.setTitle(getResources().getString(R.string.msg_tip));
                    lock_builder.setPositiveButton(getResources().getString(R.string.msg_ok),null).show();
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * On a true choice, opens UpgradeActivity with the same device extras this activity received.
     */
    private AlertDialogFW.OTAListener otaListener=new AlertDialogFW.OTAListener(){
        public void otaFlag(boolean choseItems){
            if( choseItems == true ) {
                Intent intent = new Intent(SettingsActivity.this, UpgradeActivity.class);

                intent.putExtra("DEVICE_NAME", mDeviceName);
                intent.putExtra("DEVICE_ADDRESS", mDeviceAddress);
                intent.putExtra("FW_VERSION", fw_version);

                startActivity(intent);
            }
        }
    };


    /**
     * Two-step calibration: the first button calibrates the gyroscope, the second confirms the
     * balance setting.
     */
    private AlertDialogLock.AlertListener alertListener=new AlertDialogLock.AlertListener(){
        public void btn_click(boolean alert_flag){
            if( alert_flag == true ) {
                mBleService.setGyrosope();
                Log.i(TAG,"校准Step 1");
            }
        }

        public void btn_click_car(boolean car_flag){
            if( car_flag == true ){
                mBleService.setBalanceEnsure();
                Log.i(TAG,"校准Step 2");
            }
        }
    };

    @Override
    public void on_get_fw_version( final byte[] fw  ) {
        // The answer arrived, so the timeout must not also fire and report failure.
        mHandler.removeCallbacks(progressOverRunnale);
        // The version is taken from bytes 1 to 4 of the packet, skipping byte 0, so fw needs at
        // least five bytes and overwrites the array from the intent.
        System.arraycopy(fw,1,this.fw_version,0,4);
        for( int i = 0 ; i < 4 ; i++ ) {
            fw_ver[i] = fw_version[i] & 0xff;
        }
        preName = String.format("%d.%d.%d.%d.bin",fw_ver[0], fw_ver[1], fw_ver[2], fw_ver[3]);
        Log.d(TAG,"@@@ on_get_fw_version " + BleUtil.byte2HexStr(fw_version) + " " + preName);
        // Only a firmware row tap goes on to the server lookup, leaving the progress dialog for
        // handler to dismiss. Other rows just close it.
        if( ITEM_TYPE.ITEM_FW_UPDATE == itemType ) startLoginSFTP();
        else {
            dismissProgress();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        // Unregisters so version answers no longer reach this destroyed activity.
        MainActivity.setFWCallBack(null) ;
        finish();
    }
}
