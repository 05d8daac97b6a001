/*
 * Lets the user pick a speed limit of 8, 12, 16 or 18 km/h, shown as images, with left and right
 * buttons moving an index over parallel drawable and value arrays. onCreate restores the index
 * from the stored limit string. If no voltage type has been recorded, it asks the car for one with
 * command 96, behind a progress dialog with a 4-second timeout. The reply comes in through
 * onVoltageTypeChanged, since this activity registers as MainActivity's voltage callback. The
 * voltage type caps the index at 3 for type 2 and at 2 otherwise. Pressing back saves the chosen
 * value and returns it as the "Result" extra.
 */
package com.obvelia.app.car.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrirex.app.car.R;
import com.obvelia.app.car.BLEServiceTpad;

public class SpeedActivity extends Activity implements VoltageCallback {
	private final String TAG = "SpeedActivity";
	private TextView introText;
	
	private ImageView leftButton;
	private ImageView rightButton;

	private static boolean autoConnect = true;
	
	private static boolean voltageChecked = false;

    private String defaultLimit = "6";
	
	ImageView speedImage;
	
	BLEServiceTpad service;
	
	/**
	 * Highest allowed index: 3 for voltage type 2, otherwise 2, so 18 km/h is offered only for
	 * type 2.
	 */
	int limitLevel = 2;
	
	/**
	 * Index into speedImages and speedValues, kept within 0 to limitLevel.
	 */
	int index = 0;
	
	int[] speedImages = new int[4];
	byte[] speedValues = new byte[4];
	
	ProgressDialog voltageDialog = null;
	
	/**
	 * Static, so the timeout is posted to and removed from one Handler shared by all instances.
	 */
	private static Handler handler = new Handler();

	private Runnable timeoutTask = new VoltageTimeoutRunnable(this);
	
	@Override
	public final void onVoltageTypeChanged(int voltageType)
	{
		// Cancels the 4-second timeout first, so it cannot act after the reply arrived.
		handler.removeCallbacks(timeoutTask);
		if (voltageDialog != null && voltageDialog.isShowing())
		{
			voltageDialog.dismiss();
		}

		// Stores the type so later openings skip the query and apply the cap directly.
		service.saveCarBoolean(BLEServiceTpad.voltageTypeInitKey, true);
		service.saveCarInt(BLEServiceTpad.voltageTypeKey, voltageType);
		updateLimit(voltageType);
	}

	@Override
	public void onBackPressed() {
		Log.i(TAG, "onBackPressed index: " + index + " speed: " + speedValues[index]);
	
		if (null != service) {
			// Saved as a decimal string, e.g. index 2 stores "16", which onCreate maps back to
			// index 2.
			service.saveCarString(BLEServiceTpad.limitSpeedKey, "" + speedValues[index]);
			
			service.clearSendCallbacks();
		}
		
		Intent intent = new Intent();
		// The chosen km/h value, not the index, is returned to the caller.
		intent.putExtra("Result", (int) speedValues[index]);
		setResult(Activity.RESULT_OK, intent);
		finish();
		super.onBackPressed();
	}
	
	private void updateLimit(int type)
	{
		// Only type 2 unlocks index 3; any other type lowers an index of 3 to 2, e.g. 18 km/h
		// becomes 16 km/h.
		if (2 == type)
		{
			limitLevel = 3;
			introText.setText(getResources().getString(R.string.msg_limit_speed));
		}
		else
		{
			limitLevel = 2;
			introText.setText(getResources().getString(R.string.msg_limit_speed_0));
			if (index > limitLevel) index = limitLevel;
		}
		speedImage.setImageResource(speedImages[index]);
	}

	// Keeps the index within range; a valid index is shown and sent to the car
	static void updateSpeedIndex(SpeedActivity activity)
	{
		// An out-of-range index is only clamped; nothing is shown or sent on that call, e.g. index
		// 3 with limitLevel 2 is set back to 2 silently.
		if (activity.index > activity.limitLevel)
		{
			activity.index = activity.limitLevel;
		}
		else if (activity.index < 0)
		{
			activity.index = 0;
		}
		else
		{
			activity.speedImage.setImageResource(activity.speedImages[activity.index]);
			// Sends command 67 with the km/h value of the selected entry as its byte.
			activity.service.sendCommandValue((byte) 67, activity.speedValues[activity.index]);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		setContentView(R.layout.activity_speed);
		
		
		leftButton = (ImageView) findViewById(R.id.left_btn);
		rightButton = (ImageView) findViewById(R.id.right_btn);	
		speedImage = (ImageView) findViewById(R.id.speed_set);
		// Drawables and values share one order, so each index selects a matching image and speed.
		speedImages[0] = R.drawable.eight;
		speedImages[1] = R.drawable.twelve;
		speedImages[2] = R.drawable.sixteen;
		speedImages[3] = R.drawable.eighteen;
		speedValues[0] = 8;
		speedValues[1] = 12;
		speedValues[2] = 16;
		speedValues[3] = 18;
		
		introText = (TextView)findViewById(R.id.introduction_text);
		// Placeholder text; updateLimit near the end of onCreate replaces it based on the voltage
		// type.
		introText.setText(getResources().getString(R.string.msg_limit_speed));
		introText.getPaint().setFakeBoldText(true);
		introText.setTextSize(20);
		
		leftButton.setOnClickListener(new LeftButtonClickListener(this));
		
		rightButton.setOnClickListener(new RightButtonClickListener(this));
		
		getActionBar().setDisplayHomeAsUpEnabled(false); 
        getActionBar().setHomeButtonEnabled(true); 
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setDisplayShowTitleEnabled(false);
        getActionBar().setDisplayShowCustomEnabled(true);
        
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.actionbar_layout, null);
        getActionBar().setCustomView(view); 
		
		service = StartUpActivity.service;

		String info = service.getCarString(BLEServiceTpad.limitSpeedKey);
        
        // An empty string means no stored limit and index stays 0; a non-numeric string makes
        // parseInt throw, and an unknown number falls to index 0.
        if (!info.equals("")) {
        	
        	int limitMode = Integer.parseInt(info);
        	
        	Log.d(TAG, "get limit mode info " + limitMode);
        	switch(limitMode) {
        	
        	case  8:
        		index = 0;
        		break;        
        	case 12:
        		index = 1;
        		break;        
        	case 16:
        		index = 2;
        		break;        
        	case 18:
        		index = 3;
        		break;
        	default:
        		index = 0;
        		break;
        		
    		}
        }
        
        final boolean voltageInit = service.getCarBoolean(BLEServiceTpad.voltageTypeInitKey);
        int voltage = service.getCarInt(BLEServiceTpad.voltageTypeKey);
        // Queries the car only when no type was stored and the init flag is still false.
        if (voltage == 0 && !voltageInit)
        {
	    	voltageDialog = new ProgressDialog(this,R.style.progressDialog);      
            voltageDialog.setMessage(getResources().getString(R.string.tip_get_voltage));      
            voltageDialog.show();      
            voltageDialog.setCanceledOnTouchOutside(false);  
            service.sendCommand((byte) 96);
            // If no reply arrives within 4000 ms, timeoutTask runs; onVoltageTypeChanged removes
            // it otherwise.
            handler.postDelayed(timeoutTask, 4000L);
	    	// The flag is saved at once, so a later opening does not ask again even if this
	    	// request gets no reply.
	    	service.saveCarBoolean(BLEServiceTpad.voltageTypeInitKey, true);
        }
        
        // While the query is pending, voltage is 0, so the cap stays at index 2 until a reply
        // arrives.
        updateLimit(voltage);

		Log.d(TAG, info + " index: " + index + " voltageType: " + voltage + " voltageInit: " + voltageInit);
		
		// onDestroy clears this registration.
		MainActivity.setVoltageCallback(this);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			Log.d(TAG, "go back to main UI1");
			finish();
			return true;
		}
        return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MainActivity.setVoltageCallback(null);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.e(TAG, "onResume");
	}

}
