/*
 * Over-the-air firmware upgrade screen for the connected device. It shows the device name and
 * address from static fields of BLEServiceTpad and a firmware version passed as a byte-array
 * extra. The update button opens a confirmation dialog. Its positive button checks the connection
 * and the chosen file, gives the file to OtaUpgrader, reads its size as the progress maximum and
 * starts the transfer, then shows a progress dialog. Upgrader callbacks move the progress and the
 * final result onto the UI thread. A receiver for the disconnect broadcast disables both buttons.
 */
package com.ralrirex.app.car.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrirex.app.car.BLEServiceTpad;
import com.ralrirex.app.car.GattUtils;
import com.ralrirex.app.car.OtaUpgrader;
import com.ralrirex.app.car.R;
import com.ralrirex.fileexplorer.FileSelectionActivity;

import java.io.File;

/**
 * User interface for selecting a firmware file and upgrading the connected device over the air.
 */
public class UpgradeActivity extends Activity {
	private final static String TAG = "UpdateActivity";

    public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
    public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
    private static final int REQUEST_FILESELECT = 0;
    private static final int DIALOG_ID_OTA_UPGRAGE = 1;
    private static final int DIALOG_ID_OTA_UPGRAGE_PROGRESS = 2;

    /**
     * Static, so instances share them; onCreate reassigns both from the private "fw_info"
     * preferences.
     */
    private static SharedPreferences mPrefer;
    private static SharedPreferences.Editor mEditor;

    private TextView name_tv;
    private TextView address_tv;
    private TextView fw_version_tv;
    private TextView state_tv;
    private TextView progress_tv;
    private TextView info_tv;
    private TextView file_path_tv;
    private Button select_file_btn;
    private Button update_btn;
    
	private boolean mConnected;
    private String mDeviceName;
    private String mDeviceAddress;
    private byte[] fw_version;
    private String fw_abs_path = "";
    private String fw_parent_path = "";
	/**
	 * Patch size read just before the progress dialog is built; createUpgradeProgressDialog uses
	 * it as the bar's maximum.
	 */
	private int mMaxProgress;

	private AlertDialog mOtaUpgradeDialog;
    private ProgressDialog mUpgradeProgressDialog;
    private TextView mPatchPath_tv;
    private OtaUpgrader mOtaUpgrader;

    /**
     * Rebuilt on every onCreate and exposed statically to other classes.
     */
    public static GattUtils.RequestQueue mRequestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
         Log.d(TAG, "==== onCreate");
        setContentView(R.layout.update_fw);
        
        mPrefer = getSharedPreferences("fw_info",Context.MODE_PRIVATE);
    	mEditor = mPrefer.edit();
        
        name_tv = (TextView)findViewById(R.id.device_name);
        address_tv = (TextView)findViewById(R.id.device_address);
        fw_version_tv = (TextView)findViewById(R.id.fw_version);
        state_tv = (TextView)findViewById(R.id.device_state);
        progress_tv = (TextView)findViewById(R.id.progress);
        info_tv = (TextView)findViewById(R.id.info);
        file_path_tv = (TextView)findViewById(R.id.file_path);

        update_btn = (Button)findViewById(R.id.update);
        update_btn.setEnabled(false);

        getActionBar().setTitle(mDeviceName);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setTitle(getResources().getString(R.string.ota_mcu));
        getActionBar().setDisplayHomeAsUpEnabled(true);
        mRequestQueue = GattUtils.createRequestQueue();

        // Restores the last chosen file, saved by onActivityResult, and falls back to a default
        // path string resource.
        fw_abs_path = mPrefer.getString("abs_path", getResources().getString(R.string.ota_upgrade_default_path_pre));
        file_path_tv.setText(fw_abs_path);
        select_file_btn = (Button)findViewById(R.id.select_file);
        select_file_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                info_tv.setText("");
                progress_tv.setText("0 %");
                Intent fileExploreIntent = new Intent(UpgradeActivity.this, FileSelectionActivity.class);
                // Opens the browser in the parent folder of the last chosen file, or
                // "/sdcard/Download" the first time, showing "bin" files only.
                String loggingDirectoryName = mPrefer.getString("path","/sdcard/Download");
                Log.d(TAG, ">>>>> loggingDirectoryName: "+ loggingDirectoryName);
                fileExploreIntent.putExtra("initialdir", loggingDirectoryName);
                fileExploreIntent.putExtra("ext", "bin");
                UpgradeActivity.this.startActivityForResult(fileExploreIntent, REQUEST_FILESELECT);
            }
        });
        update_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "going to update, mConnected: "+mConnected);
                info_tv.setText("");
                progress_tv.setText("0 %");
                // Disabled while the dialog is open; every exit path from the dialogs enables it
                // again, except a disconnected device.
                update_btn.setEnabled(false);
                showDialog(DIALOG_ID_OTA_UPGRAGE);
            }
        });
        update_btn.setEnabled(BLEServiceTpad.mConnectionState == BluetoothProfile.STATE_CONNECTED);

        mOtaUpgrader = new OtaUpgrader(this, mDeviceAddress, new OtaUpgrader.Callback(){

			@Override
			public void onFinish(int result) {
				final int resId;
				// Only a successful upgrade disconnects the upgrader; a cancelled or failed one
				// keeps the connection.
				if (result == OtaUpgrader.RESULT_OK){
					resId = R.string.upgrade_success;
                    mOtaUpgrader.disconnect();
                }else{
                    if(result == OtaUpgrader.RESULT_CANCELLED){
                        resId = R.string.upgrade_cancelled;
                    }else{
                        resId = R.string.upgrade_failed;
                    }
                }
				Log.d(TAG, "####@@@ onFinish: "+getResources().getString(resId)+" cancel connection.");
				// The view changes run through runOnUiThread, so they reach the UI thread
				// whichever thread the upgrader calls from.
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						// Cleared before the dialog is removed, so any progress callback that
						// arrives later returns early instead of touching a discarded dialog.
						mUpgradeProgressDialog = null;
						removeDialog(DIALOG_ID_OTA_UPGRAGE_PROGRESS);
						Toast.makeText(UpgradeActivity.this, resId, Toast.LENGTH_SHORT).show();
						updateInfo(info_tv,getResources().getString(resId), true);
					}
				});
			}

			@Override
			public void onProgress(final int realSize, final int precent) {
				Log.d(TAG, "===@@@ realSize: "+realSize+" precent: "+precent);
				if(100 == precent){
					Log.d(TAG, "@@@@!!!! update success! send checksum...");
				}
				// Before the progress dialog exists or after the result arrives, updates are
				// dropped, including the percent label.
				if(null == mUpgradeProgressDialog)
					 return;
				runOnUiThread(new Runnable(){
					 @Override
		                public void run() {
                        // The bar gets the raw size, measured against the patch size set as its
                        // maximum; the label shows the percentage reported separately.
                        mUpgradeProgressDialog.setProgress(realSize);
		                progress_tv.setText(precent+" %");
					 }
				 });
			}
		});
        final Intent intent = getIntent();
        address_tv.setText(BLEServiceTpad.remote_addr);
        name_tv.setText(BLEServiceTpad.remote_name);
        fw_version = intent.getByteArrayExtra("FW_VERSION");
        if (null != this.fw_version)
            fw_version_tv.setText(String.format("%d.%d.%d.%d", (this.fw_version[0] & 0xff), (this.fw_version[1] & 0xff), (this.fw_version[2] & 0xff), (this.fw_version[3] & 0xff)));
        if (BLEServiceTpad.mConnectionState == BluetoothProfile.STATE_CONNECTED) {
            updateInfo(state_tv, "connected", true);
            update_btn.setEnabled(true);
        }else
            updateInfo(state_tv, "disconnect", false);
        // The flagged overload is used on SDK levels from O; the not-exported flag keeps other
        // apps from delivering broadcasts to this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        }else {
            registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        }
    }

    /**
     * Sets text and colour, green for true and red for false, on the UI thread, so worker-thread
     * callers can use it.
     */
    public void updateInfo(final TextView tv, final String info, final boolean state){
    	runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(state == true)
					tv.setTextColor(getResources().getColor(R.color.green));
	            else
	            	tv.setTextColor(getResources().getColor(R.color.red));
	        	tv.setText(info);
			}
		});
    }
        
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                Log.d(TAG, "=== onOptionsItemSelected actionbar is pressed.");
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Called through showDialog. The callers close these dialogs with removeDialog, which discards
     * them, so each showDialog builds a new one with the current file path and patch size.
     */
    @Override
    public Dialog onCreateDialog(int id) {
        switch (id) {
	        case DIALOG_ID_OTA_UPGRAGE:
	        	mOtaUpgradeDialog = createOtaUpgradeDialog();
	            return mOtaUpgradeDialog;
	        case DIALOG_ID_OTA_UPGRAGE_PROGRESS:
	        		mUpgradeProgressDialog = createUpgradeProgressDialog();
	        		return mUpgradeProgressDialog;
        }
        return null;
    }

    /**
     * Creates the dialog that confirms the OTA upgrade and shows the selected patch path
     */
    @SuppressLint("InflateParams")
	private AlertDialog createOtaUpgradeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
        .setTitle(R.string.ota_mcu)
        .setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {

        	@Override
    		public void onClick(DialogInterface dialog, int which) {
    			Log.d(TAG,"=== createOtaUpgradeDialog mOtaUpgrader: "+mOtaUpgrader);
    			// Removed rather than dismissed, so the next showDialog rebuilds the dialog with
    			// the file path chosen since.
    			removeDialog(DIALOG_ID_OTA_UPGRAGE);
    			// On disconnect it returns before the progress dialog appears, and the update
    			// button stays disabled until the activity is created again.
    			if(BLEServiceTpad.mConnectionState == BluetoothProfile.STATE_DISCONNECTED){
	                String msg = "apk has disconnected with device, please search and connect again.";
	                Log.d(TAG,"=== "+msg);
	                update_btn.setEnabled(false);
	            	updateInfo(info_tv, msg, false);
	                return;
	            }
    			if(mOtaUpgrader != null){
    				// The path is read from the dialog's label, which holds fw_abs_path as it was
    				// when the dialog was built.
    				String patchPath = mPatchPath_tv.getText().toString();
    				Log.d(TAG,"=== patchPath: "+patchPath);
    			    File file = new File(patchPath);
    				if (!file.exists()) {
    					String msg = patchPath + " isn't exist, load ota file failed.";
    					Log.d(TAG,msg);
    					Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                        // A missing file re-enables the update button, so the user can pick
                        // another file and retry.
                        update_btn.setEnabled(true);
                        updateInfo(info_tv, msg, false);
    					return ;
    				}
    				mOtaUpgrader.setPatchFilePath(patchPath);
    				// Must come before showDialog below, because the progress dialog reads
    				// mMaxProgress as its maximum when it is built.
    				mMaxProgress = mOtaUpgrader.getPatchSize();
    				Log.d(TAG,"=== mMaxProgress: "+mMaxProgress);
    				OtaUpgrader.otaFlag = true;
    				mOtaUpgrader.start();
    			}
    			showDialog(DIALOG_ID_OTA_UPGRAGE_PROGRESS);			
        	}
        })
        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                update_btn.setEnabled(true);
                info_tv.setText(R.string.upgrade_cancelled);
                Toast.makeText(UpgradeActivity.this, R.string.upgrade_cancelled, Toast.LENGTH_SHORT).show();
                // Clears the shared upgrade flag, the same flag the positive button sets just
                // before start.
                OtaUpgrader.otaFlag = false;
                removeDialog(DIALOG_ID_OTA_UPGRAGE);
            }
        });

        View layout = getLayoutInflater().inflate(R.layout.ota_upgrade_dialog, null);
        builder.setView(layout);
        mPatchPath_tv = (TextView) layout.findViewById(R.id.patch_path);
        Log.d(TAG, "createOtaUpgradeDialog: fw_abs_path: "+fw_abs_path);
        mPatchPath_tv.setText(fw_abs_path);
        return builder.create();
    }

	private ProgressDialog createUpgradeProgressDialog() {
		// Create a progress dialog
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setTitle(R.string.ota_upgrade_progress_dialog_title);        
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        
        dialog.setMax(mMaxProgress);
        dialog.setProgress(0);
        // Back and outside touches cannot close it; only the Cancel button or removeDialog in
        // onFinish does.
        dialog.setCancelable(false);	            

        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            	Log.d(TAG,"===### createUpgradeProgressDialog BUTTON_NEGATIVE");
            	update_btn.setEnabled(true);
            	if(mOtaUpgrader != null){

            		// Clears the flag before stop, the reverse of the start order in the
            		// confirmation dialog.
            		OtaUpgrader.otaFlag = false;
                    mOtaUpgrader.stop();
            	}          
            }
        });
      	            
        return dialog;
	}
	
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == REQUEST_FILESELECT && Activity.RESULT_OK == resultCode) {
            // The file browser returns its choice as a Serializable File under "file"; no bundle
            // leaves the current path unchanged.
            final Bundle bundle = data.getExtras();            
            if (null != bundle) {
                final File file = (File) bundle.getSerializable("file");
				fw_abs_path = file.getAbsolutePath();
				fw_parent_path = file.getParent();	
				file_path_tv.setText(fw_abs_path);
				// Both paths are saved: "abs_path" restores the selection in onCreate and "path"
				// sets the browser's start folder. commit writes them synchronously.
				mEditor.putString("abs_path",fw_abs_path);
	            mEditor.putString("path", fw_parent_path);
	            mEditor.commit(); 
	            Log.d(TAG,"fw_abs_path: "+fw_abs_path+" path: "+fw_parent_path);
            }
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.d(TAG,"@@@@ onKeyDown");
            finish();
            // Back finishes the activity directly, so onDestroy stops the upgrader; the menu key
            // skips the superclass handler.
            return false;
        }else if(keyCode == KeyEvent.KEYCODE_MENU){
        	return false;
        }
        return super.onKeyDown(keyCode, event);
    }
    
	@Override
	protected void onResume() {
        Log.d(TAG,"===== onResume");
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG,"===== onDestroy mConnected: "+mConnected);
		// Matches the registration in onCreate; stopping the upgrader keeps a transfer from
		// outliving the screen.
		unregisterReceiver(mGattUpdateReceiver);
		mOtaUpgrader.stop();
		super.onDestroy();
	}
    
    // Disables the buttons and shows the disconnected state when the device disconnects.
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                Log.d(TAG,"^^^^ ACTION_GATT_DISCONNECTED");
                select_file_btn.setEnabled(false);
                update_btn.setEnabled(false);
                displayData(state_tv, getResources().getString(R.string.disconnected), false);
            }
        }
    };

    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        return intentFilter;
    }
    /**
     * Same colour rule as updateInfo but without posting to the UI thread, so it must be called
     * from the main thread; a null view or text does nothing.
     */
    private void displayData(TextView tv, String state, boolean connect) {
        if (state != null && tv != null) {
            if (connect == true)
                tv.setTextColor(getResources().getColor(R.color.green));
            else
                tv.setTextColor(getResources().getColor(R.color.red));
            tv.setText(state);
        }
    }
}
