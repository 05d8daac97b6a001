/*
 * Runs the screen that sends a firmware file to the connected device. It shows the device name,
 * the address and the version bytes passed in the intent, and remembers the chosen file path in
 * the fw_info preferences. The update button is enabled only while the service reports a connected
 * state. Dialog 1 asks the user to confirm the upgrade and shows the file path; dialog 2 is a
 * progress bar whose maximum is progressMax. The listeners and callbacks built here are given this
 * activity and work on its package-visible fields. A receiver for a GATT disconnect broadcast is
 * registered in onCreate and removed in onDestroy.
 */
package com.obvelia.app.car.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ralrirex.app.car.R;
import com.obvelia.app.car.BLEServiceTpad;
import com.obvelia.app.car.FirmwareUpdater;
import com.obvelia.app.car.FirmwareUpgrader;

import java.io.File;

public class UpgradeActivity extends Activity
{
    /**
     * Static and reassigned in each onCreate; it holds the chosen file path under abs_path and its
     * folder under path.
     */
    static SharedPreferences prefs;
    private static SharedPreferences.Editor prefsEditor;
    
    TextView deviceStateView, progressView, infoView, patchPathView;
    private TextView deviceNameView, deviceAddressView, fwVersionView, filePathView;
    Button updateButton, selectFileButton;
    private String title, deviceAddress;
    boolean connected;
    /**
     * A new instance is made in each onCreate and exposed statically.
     */
    public static FirmwareUpdater updater = null;

    private byte []fwVersion;   

    private String absPath = "", parentPath = "";
    /**
     * Read only when dialog 2 is built; Activity reuses dialogs made through onCreateDialog, so a
     * later change does not reach an existing dialog.
     */
    int progressMax;
    FirmwareUpgrader firmwareUpgrader;
    ProgressDialog progressDialog;
    private AlertDialog upgradeDialog;
    
    private final BroadcastReceiver disconnectReceiver = new gattDisconnectReceiver(this);

    // Shows the text in red
    void showError(TextView view, String text)
    {
        // A null text or view does nothing; the red color stays on that view for any later text.
        if (text != null && view != null)
        {
            view.setTextColor(getResources().getColor(R.color.red));
            view.setText(text);
        }
    }

    void clearProgressDialog()
    {
        // Only drops the reference; the dialog itself is not dismissed here.
        progressDialog = null;
    }

    // 设置TextView显示
    public final void setStateText(final TextView field, final String name,
            final boolean enabled)
    {
        // Posting through runOnUiThread lets callers on other threads update the view.
        runOnUiThread(new stateUpdateTask(this, enabled, field, name));
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A request 0 result carries the chosen File under the extras key "file". commit writes
        // synchronously, so both paths are stored before this method returns.
        if (requestCode == 0 && RESULT_OK == resultCode)
        {
            Bundle bundle = data.getExtras();
            if (bundle != null)
            {
                File file = (File)bundle.getSerializable("file");
                absPath = file.getAbsolutePath();
                parentPath = file.getParent();
                filePathView.setText(absPath);
                prefsEditor.putString("abs_path", absPath);
                prefsEditor.putString("path", parentPath);
                prefsEditor.commit();
                Log.d("UpdateActivity", "fw_abs_path: " + absPath + " path: " + parentPath);
            }
        }
    }

    // 配置onCreate函数
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d("UpdateActivity", "==== onCreate");
        setContentView(R.layout.update_fw);

        // prefsEditor depends on prefs, so it is created right after it.
        prefs = getSharedPreferences("fw_info", MODE_PRIVATE);
        prefsEditor = prefs.edit();

        deviceNameView    = (TextView)findViewById(R.id.device_name);
        deviceAddressView = (TextView)findViewById(R.id.device_address);
        fwVersionView     = (TextView)findViewById(R.id.fw_version);
        deviceStateView   = (TextView)findViewById(R.id.device_state);
        progressView      = (TextView)findViewById(R.id.progress);
        infoView          = (TextView)findViewById(R.id.info);
        filePathView      = (TextView)findViewById(R.id.file_path);
        updateButton      = (Button)findViewById(R.id.update);
        
        updateButton.setEnabled(false);

        getActionBar().setTitle(title);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        // This second setTitle replaces the first, so the bar shows the OTA string.
        getActionBar().setTitle(getResources().getString(R.string.ota_mcu));
        getActionBar().setDisplayHomeAsUpEnabled(true);

        updater = new FirmwareUpdater();  
        
        // Falls back to a default path string from resources when no path has been saved.
        absPath = prefs.getString("abs_path", getResources()
                .getString(R.string.ota_upgrade_default_path_pre));     // file name
        filePathView.setText(absPath);

        selectFileButton = (Button)findViewById(R.id.select_file);
        selectFileButton.setOnClickListener(new selectFileClickListener(this));
        updateButton.setOnClickListener(new updateClickListener(this));
        
        // Enabled only while connectionState equals STATE_CONNECTED; the check below repeats this
        // test and also sets the state text.
        updateButton.setEnabled(BluetoothProfile.STATE_CONNECTED == BLEServiceTpad.connectionState);

        firmwareUpgrader = new FirmwareUpgrader(this, deviceAddress,
                new upgradeCallback(this));

        Intent intent = getIntent();
        deviceAddressView.setText(MainActivity.deviceAddress);
        deviceNameView.setText(BLEServiceTpad.deviceName);
        
        // get and show fw version
        fwVersion = intent.getByteArrayExtra("FW_VERSION");
        if(fwVersion != null)
        {
            fwVersionView.setText(String.format("%d.%d.%d.%d", 
                                                fwVersion[0] & 0x000000FF,
                                                fwVersion[1] & 0x000000FF,
                                                fwVersion[2] & 0x000000FF,
                                                fwVersion[3] & 0x000000FF
                    )
                    );
        }
        
        if (BluetoothProfile.STATE_CONNECTED == BLEServiceTpad.connectionState)
        {
            setStateText(deviceStateView, "connected", true);
            updateButton.setEnabled(true);
        }
        else
        {
            setStateText(deviceStateView, "disconnect", false);
        }
        
        // register disconnect receiver
        final BroadcastReceiver receiver = disconnectReceiver;
        final IntentFilter filter = new IntentFilter();
        // Registered here and removed in onDestroy, so each registration has a matching
        // unregister.
        filter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        
        registerReceiver(receiver, filter);
    }

    // AlertDialog显示
    public Dialog onCreateDialog(int id)
    {
        AlertDialog dialog = null;
        ProgressDialog progressDialog;
        switch (id)
        {
        case 1:
            // Built when Activity first asks for dialog 1; patchPathView shows absPath as it was
            // at that moment.
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    UpgradeActivity.this, AlertDialog.THEME_HOLO_LIGHT);
            builder.setTitle(R.string.ota_mcu);
            builder.setPositiveButton(R.string.upgrade,
                    new upgradeConfirmListener(this));
            builder.setNegativeButton(R.string.cancel,
                    new upgradeCancelListener(this));
            View layout = getLayoutInflater().inflate(
                    R.layout.ota_upgrade_dialog, null);
            builder.setView(layout);
            patchPathView = (TextView)layout.findViewById(R.id.patch_path);
            Log.d("UpdateActivity", "createOtaUpgradeDialog: fw_abs_path: "
                    + absPath);
            patchPathView.setText(absPath);
            upgradeDialog = builder.create();
            dialog = upgradeDialog;
            break;
        case 2:
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle(R.string.ota_upgrade_progress_dialog_title);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMax(progressMax);
            progressDialog.setProgress(0);
            // The back key cannot cancel it; only the negative button's listener handles
            // cancelling.
            progressDialog.setCancelable(false);
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                    getString(R.string.cancel), new progressCancelListener(this));
            // Kept in the field, which clearProgressDialog later resets to null.
            this.progressDialog = progressDialog;
            return this.progressDialog;
        default:
        }
        return dialog;
    }

    // activity destroy
    @Override
    protected void onDestroy()
    {
        // Unregister broadcast receiver
        Log.d("UpdateActivity", "===== onDestroy mConnected: " + connected);
        unregisterReceiver(disconnectReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            Log.d("UpdateActivity", "@@@@ onKeyDown");
            // Back closes only this screen, unlike StartUpActivity, which ends the whole process.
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
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle presses on the action bar items
        switch (item.getItemId())
        {
        // The action bar home button, enabled in onCreate, closes the screen.
        case android.R.id.home:
            Log.d("UpdateActivity", "=== onOptionsItemSelected actionbar is pressed.");
            finish();
            return true;

        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume()
    {
        Log.d("UpdateActivity", "===== onResume");
        super.onResume();
    }
}
