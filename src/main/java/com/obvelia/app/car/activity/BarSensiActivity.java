/*
 * Handles a sensitivity value from 0 to 255 with a seek bar and with minus, center and plus
 * buttons, starting from the string stored under the service's operationBarKey. Each button press
 * goes through updateSensitivity, which updates the label, stores the number as text and sends it
 * with command byte 76. The shared service is read from StartUpActivity's static bleService field
 * in onCreate, so it has to exist before this activity starts.
 */
package com.obvelia.app.car.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralrirex.app.car.R;
import com.obvelia.app.car.BLEServiceTpad;

public class BarSensiActivity extends Activity implements View.OnClickListener {
	private final String logTag = "SportActivity";
	private SeekBar seekBar;
	private TextView valueView;
	private ImageButton minusButton, centerButton, plusButton;
	private BLEServiceTpad bleService;
	int sensitivity = 127;

	/**
	 * The cast to byte keeps the low eight bits, so 255 is sent as 0xFF, which Java sees as -1.
	 * With updateProgress false the seek bar is not moved, and only the label, the stored value
	 * and the packet change.
	 */
	final void updateSensitivity(int newVal, boolean updateProgress){
    	valueView.setText(getResources().getString(R.string.msg_sensitivity) + newVal);
 		bleService.saveCarString(bleService.operationBarKey, "" + newVal);
 		bleService.sendControlPacket((byte) 76, (byte)newVal);
 		if (updateProgress)
 			seekBar.setProgress(newVal);
	}

    @Override
    public void onBackPressed() {
       super.onBackPressed();
       Log.d(logTag, "onBackPressed " + bleService);
       if (bleService != null) {
    	   bleService.clearSendCallbacks();
       }
       finish();
    }

	@Override
	public void onClick(View v) {
		// Minus and plus move the value by one within the limits 0 and 255, and center sets it to
		// 127. For example, 0 minus one gives -1, which is held at 0.
		switch (v.getId()){
		case R.id.btn_minus:
			sensitivity -= 1;
			if (sensitivity < 0)
				sensitivity = 0;
			break;
		case R.id.btn_center:
			sensitivity = 127;
			break;
		case R.id.btn_plus:
			sensitivity += 1;
			if (sensitivity > 255)
				sensitivity = 255;
			break;
		default:
			break;
		}
		Log.d(logTag, "sensity: " + sensitivity);
		updateSensitivity(sensitivity, true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sport);
		
        getActionBar().setDisplayHomeAsUpEnabled(false);
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setDisplayShowTitleEnabled(false);
        getActionBar().setDisplayShowCustomEnabled(true);
        View view = LayoutInflater.from(this).inflate(R.layout.actionbar_barsensi_layout, null);
        getActionBar().setCustomView(view);
		
		seekBar = (SeekBar) findViewById(R.id.sport_mode_bar);
		valueView = (TextView) findViewById(R.id.cuurent_sport_mode);
		minusButton = (ImageButton) findViewById(R.id.btn_minus);
		centerButton = (ImageButton) findViewById(R.id.btn_center);
		plusButton = (ImageButton) findViewById(R.id.btn_plus);
		
		minusButton.setOnClickListener(this);
		centerButton.setOnClickListener(this);
		plusButton.setOnClickListener(this);
		seekBar.setOnSeekBarChangeListener(new SensiSeekBarListener(this));
		
		bleService = StartUpActivity.bleService;
		String temp = bleService.getCarString(bleService.operationBarKey);
		if (!temp.equals("")) {
			Log.d(logTag, "get operatio bar info");
			sensitivity = Integer.parseInt(temp);
			// keep the stored value within one byte
			sensitivity &= 0x000000FF;
			seekBar.setProgress(sensitivity);
		}
		valueView.setText(getResources().getString(R.string.msg_sensitivity) + sensitivity);
		Log.d(logTag, "temp: " + temp + " sensity: " + sensitivity);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
