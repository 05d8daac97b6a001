/*
 * Presents the car's settings list and drives firmware updates. onCreate reads the device name,
 * address and a four-byte firmware version from the intent and turns the version into an
 * "a.b.c.d.bin" file name. It fills the list with nine entries and registers this activity as
 * MainActivity's SettingCallback. When a new version arrives in onFwVersionReceived, the pending
 * timeout is cancelled and the name is rebuilt. If the firmware item is selected, startFwUpdate
 * then builds an FtpUpdater and starts an FwUpdateThread; otherwise the sync dialog closes.
 * Progress and results flow through the handler, listener and dialog helper objects, each built
 * around this activity.
 */
package com.obvelia.app.car.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.Toast;

import com.ralrirex.app.car.R;
import com.obvelia.app.car.BLEServiceTpad;
import com.obvelia.app.car.DataParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingsActivity extends Activity implements SettingCallback {
	
	BLEServiceTpad service;
	
	private String deviceName;
	private String deviceAddress;
	byte[] fwVersion;
	/**
	 * Unsigned values 0–255 of the four version bytes; a first part of 0 makes startFwUpdate
	 * refuse to start.
	 */
	int[] fwVersionParts = new int[4];
		
	private ListView listView = null;
	
	/**
	 * Raw list of item maps handed to SettingsListAdapter; positions follow insertion order in
	 * onCreate.
	 */
	List items = new ArrayList();
	
	private AlertDialog alertDialog;;
	/**
	 * Read only when dialog id 1 is built in onCreateDialog.
	 */
	String dialogMessage = "";
	
	/**
	 * Created at the end of onCreate, once deviceAddress is known.
	 */
	com.obvelia.app.car.FirmwareUpgrader deviceCallback;
	
	private int ftpTimeout = 22;
	private String ftpUser = "FTP_USER";
	private String ftpPassword = "FTP_PASSWORD";
	private String ftpHost = "203.0.113.10";
	String fwFileName;
	String mouseletDir = Environment.getExternalStorageDirectory().getPath() + "/mouselet/";
	String ftpPath = "/ftp";
	
	ProgressDialog progressDialog;
	/**
	 * Used as the bar maximum when dialog id 2 is built, so it must be set before that dialog is
	 * created.
	 */
	int progressMax;
	
	String statusText = "";
	
	Boolean fwUpdating = false;
	
	com.obvelia.utils.FtpUpdater fwUpdater;
	
	/**
	 * Decides in onFwVersionReceived whether a received version starts an update or just closes
	 * the sync dialog.
	 */
	SettingsItem selectedItem = SettingsItem.ITEM_NONE;
    ProgressDialog syncDialog = null;
	/**
	 * Shared through the static handler below; onFwVersionReceived removes any pending run of this
	 * task before handling the reply.
	 */
	Runnable timeoutTask = new FwVersionTimeoutRunnable(this);
	/**
	 * Static, so one Handler is shared by every instance of this activity.
	 */
	static Handler handler = new Handler();

	/**
	 * Returns the package's versionName, or null when the lookup throws NameNotFoundException.
	 */
	public static String getAppVersion(Context context) {
		String verName = null;
		PackageManager packageManager = context.getPackageManager();
		try {
			PackageInfo info = packageManager.getPackageInfo(
					context.getPackageName(), 0);
			verName = info.versionName;
			int verCode = info.versionCode;
			Log.d("SettingsActivity", "ver code: " + verCode + " app name: " + verName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return verName;
	}

	Handler fwHandler = new FwUpdateHandler(this);
	Handler progressHandler = new ProgressHandler(this);

	/**
	 * Does nothing when no sync dialog was created or it is no longer showing.
	 */
	final void dismissSyncDialog()
	{
		if (syncDialog != null && syncDialog.isShowing())
		{
			syncDialog.dismiss();
		}
	}

	// 启动下载
	final void startFwUpdate()
	{
		if (0 == fwVersionParts[0])
		{
			Toast.makeText(SettingsActivity.this, getResources().
					getString(R.string.get_local_fw_ver_failed), Toast.LENGTH_SHORT).show();
			return;
		}
		
		// A new FtpUpdater is built on every call from the host, credentials and timeout fields,
		// before the worker thread starts.
		fwUpdating = true;
		fwUpdater = new com.obvelia.utils.FtpUpdater(ftpHost, ftpUser, ftpPassword, ftpTimeout);
		Log.d("SettingsActivity", "fw update update");
		new FwUpdateThread(this).start();
	}

	// Shows a blocking dialog while device info is being synced
	static void showSyncDialog(SettingsActivity activity)
	{
		// Overwrites the field without dismissing an earlier dialog; this one cannot be cancelled
		// by the user, so it closes only through dismissSyncDialog.
		activity.syncDialog = new ProgressDialog(activity, R.style.progressDialog);
		activity.syncDialog.setMessage(activity.getResources().getString(R.string.tip_sync_info_doing));
		activity.syncDialog.setCanceledOnTouchOutside(false);
		activity.syncDialog.setCancelable(false);
		activity.syncDialog.show();
	}

	/**
	 * Drops the reference only; the dialog itself is not dismissed here.
	 */
	static void clearProgressDialog(SettingsActivity activity)
	{
		activity.progressDialog = null;
	}

	@Override
	public final void onFwVersionReceived(byte[] result) {
		// Cancelled first so the timeout cannot fire after the reply has been handled.
		handler.removeCallbacks(timeoutTask);
		int i;
		// Byte 0 of result is skipped and bytes 1–4 overwrite, in place, the array taken from the
		// intent extras, so result needs at least five bytes.
		System.arraycopy(result, 1, fwVersion, 0, 4);
		for (i = 0; i < 4; i++) {
			// Masking keeps the bytes unsigned, e.g. byte -1 becomes 255, not -1.
			fwVersionParts[i] = fwVersion[i] & 0xFF;
		}
		
		// E.g. parts 1, 0, 2, 15 give "1.0.2.15.bin".
		fwFileName =  String.format("%d.%d.%d.%d.bin",
				fwVersionParts[0], fwVersionParts[1],
				fwVersionParts[2], fwVersionParts[3]);
		
		Log.d("SettingsActivity", "@@@ on_get_fw_version " + DataParser.bytesToString(fwVersion) + " " + fwFileName);

		// When an update starts, the sync dialog is not dismissed on this path.
		if (SettingsItem.ITEM_FW_UPDATE == selectedItem)
		{
			startFwUpdate();
		}
		else
		{
			dismissSyncDialog();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		
		getActionBar().setDisplayHomeAsUpEnabled(false); 
        getActionBar().setHomeButtonEnabled(true); 
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setDisplayShowTitleEnabled(false);
        getActionBar().setDisplayShowCustomEnabled(true);
        
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.actionbar_settings_layout, null);
        getActionBar().setCustomView(view); 
	    	  
		// Keeps the screen on for as long as this activity's window is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		Log.d("SettingsActivity", "onCreate");
		service = StartUpActivity.service;
		
		// onDestroy sets this callback back to null.
		MainActivity.setSettingCallback(this);
		listView = (ListView)findViewById(R.id.settings_listView);
		
		Bundle extras = getIntent().getExtras();
		deviceName = extras.getString("DEVICE_NAME");
		deviceAddress = extras.getString("DEVICE_ADDRESS");
		// The loop below reads four bytes of this array, so the FW_VERSION extra must hold at
		// least four.
		fwVersion = extras.getByteArray("FW_VERSION");
		
	    int i;
	    for (i = 0; i < 4; i++) {
			fwVersionParts[i] = fwVersion[i] & 0xFF;
		}
	    fwFileName =  String.format("%d.%d.%d.%d.bin",
				fwVersionParts[0], fwVersionParts[1],
				fwVersionParts[2], fwVersionParts[3]);
					
		Log.d("SettingsActivity", "====> SettingActivity mDeviceName: " + deviceName + " mDeviceAddress: " + deviceAddress);
		if (null != fwVersion) {
			Log.e("SettingsActivity", " fw version: " + DataParser.bytesToString(fwVersion));
		}
					
		// add items
		listView = (ListView) findViewById(R.id.settings_listView);
				
		// Each map holds an icon, title, arrow icon, itemType and, for most items, the target
		// activity class; the gyro and firmware entries have no "class" key.
		Map<String, Object> item = new HashMap<String, Object>();
		item.put("image", R.drawable.set_light_blue);
		item.put("title", getResources().getString(R.string.tail_led_set));
		item.put("imageTri", R.drawable.triangle_blue);
		item.put("class", LightActivity.class);
		item.put("itemType", SettingsItem.ITEM_LED_SET);
		items.add(item);
		
		item = new HashMap<String, Object>();
		item.put("image", R.drawable.set_gyro_calib);
		item.put("title", getResources().getString(R.string.gyro));
		item.put("imageTri", R.drawable.triangle_blue);
		item.put("itemType", SettingsItem.ITEM_GYRO_CALIB);
		items.add(item);
			
		item = new HashMap<String, Object>();
		item.put("image", R.drawable.set_motion_blue);
		item.put("title", getResources().getString(R.string.sport_mode));
		item.put("imageTri", R.drawable.triangle_blue);
		item.put("class", SportActivity.class);
		item.put("itemType", SettingsItem.ITEM_SPORT_MODE);
		items.add(item);

		item = new HashMap<String, Object>();
		item.put("image", R.drawable.set_motion_blue);
		item.put("title", getResources().getString(R.string.bar_sensi));
		item.put("imageTri", R.drawable.triangle_blue);
		item.put("class", BarSensiActivity.class);
		item.put("itemType", SettingsItem.ITEM_BAR_SENSI);
		items.add(item);

		item = new HashMap<String, Object>();
		item.put("image", R.drawable.set_motion_blue);
		item.put("title", getResources().getString(R.string.angle_set));
		item.put("imageTri", R.drawable.triangle_blue);
		item.put("class", AngleSettingActivity.class);
		item.put("itemType", SettingsItem.ITEM_ANGLE_SET);
		items.add(item);
		
		item = new HashMap<String, Object>();
		item.put("image", R.drawable.location);
		item.put("title", getResources().getString(R.string.location));
		item.put("imageTri", R.drawable.triangle_blue);
		item.put("class", LocationActivity.class);
		item.put("itemType", SettingsItem.ITEM_LOCATION);
		items.add(item);
		
		item = new HashMap<String, Object>();
		item.put("image", R.drawable.car_state);
		item.put("title", getResources().getString(R.string.car_status));
		item.put("imageTri", R.drawable.triangle_blue);
		item.put("class", CarStateActivity.class);
		item.put("itemType", SettingsItem.ITEM_STATUS);
		items.add(item);
		
		item = new HashMap<String, Object>();
		item.put("image", R.drawable.fw_update);
		item.put("title", getResources().getString(R.string.fw_update));
		item.put("imageTri", R.drawable.triangle_blue);
		item.put("itemType", SettingsItem.ITEM_FW_UPDATE);
		items.add(item);
		
		item = new HashMap<String, Object>();
		item.put("image", R.drawable.about);
		item.put("title", getResources().getString(R.string.about_fotbot));
		item.put("imageTri", R.drawable.triangle_blue);
		item.put("class", AboutActivity.class);
		item.put("itemType", SettingsItem.ITEM_ABOUT);
		items.add(item);

		// The adapter reads the same list, so list position equals the order of the items added
		// above.
		com.obvelia.app.car.SettingsListAdapter itemAdapter = new com.obvelia.app.car.SettingsListAdapter(SettingsActivity.this, items);
		listView.setAdapter(itemAdapter);
		
		//创建item监听 
		listView.setOnItemClickListener(new SettingsItemClickListener(this));

		// Built last, after deviceAddress has been read from the extras.
		deviceCallback = new com.obvelia.app.car.FirmwareUpgrader(this, deviceAddress, new FirmwareCallback(this));
	}
	
	@Override
	public Dialog onCreateDialog(int id)
	{
		// Id 1 is a message box with an OK button; id 2 is the non-cancelable firmware progress
		// bar; other ids return null.
		Dialog mDialog = null;  
        switch (id) {  
        case 1:  
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		// The message is taken when the dialog is built, so dialogMessage must be set before
    		// it is first shown.
    		builder.setMessage(dialogMessage);
    		builder.setTitle(getResources().getString(R.string.msg_tip));
    		builder.setPositiveButton(getResources().getString(R.string.msg_ok ),  
    			    new DialogOkListener(this));
    		alertDialog=builder.create();
        	mDialog = alertDialog; 
            break;  
        case 2:
        	{
        		ProgressDialog dialog = new ProgressDialog(this);
        		dialog.setTitle(R.string.ota_upgrade_progress_dialog_title);
        		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        		dialog.setMax(progressMax);
        		dialog.setProgress(0);
        		dialog.setCancelable(false);
            	dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel), new ProgressCancelListener(this));
            	// Stored so progress updates can reach the bar; clearProgressDialog later resets
            	// the reference.
            	progressDialog = dialog;
            	mDialog = progressDialog;
        	}
        	
        default:  
        }  
        
        return mDialog;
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
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d("SettingsActivity", "onDestroy");
		// Unregisters this activity so MainActivity stops calling a destroyed screen.
		MainActivity.setSettingCallback((SettingCallback)null);
		finish();
	}

	

	/**
	 * Built during field initialization and bound to this activity, like the handlers above.
	 */
	private com.obvelia.app.car.update.FwListener fwListener = new FwListenerAdapter(this);
	com.obvelia.app.car.update.DialogListener updateListener = new UpdateDialogListener(this);
	
}
