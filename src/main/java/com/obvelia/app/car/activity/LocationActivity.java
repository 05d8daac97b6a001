/*
 * Adjusts a location value between 0 and 255 with a seek bar and three buttons. onCreate reads the
 * last value saved under the service's locationKey and defaults to 127. Button presses go through
 * updateLocation, which refreshes the label, saves the number as text and transmits it with
 * command byte 90. The BLE service reference is copied from StartUpActivity.bleService.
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

public class LocationActivity extends Activity implements View.OnClickListener {
	private final String logTag = "LocationActivity";
	private SeekBar seekBar;
	private TextView valueView;
	private ImageButton minusButton, centerButton, plusButton;
	private BLEServiceTpad bleService;
	int location = 127;

	/**
	 * Updates the label first, then the stored value, then the packet. The byte cast keeps the low
	 * eight bits, so 128 goes out as 0x80. Pass false when the seek bar should keep its position.
	 */
	final void updateLocation(int newVal, boolean updateProgress){
    	valueView.setText(getResources().getString(R.string.location_value) + newVal);
 		bleService.saveCarString(bleService.locationKey, "" + newVal);
 		bleService.sendControlPacket((byte) 90, (byte)newVal);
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
		// Clamping keeps location inside 0..255, so the byte sent carries the same number the
		// label shows. Center jumps straight back to 127.
		switch (v.getId()){
		case R.id.btn_minus:
			location -= 1;
			if (location < 0)
				location = 0;
			break;
		case R.id.btn_center:
			location = 127;
			break;
		case R.id.btn_plus:
			location += 1;
			if (location > 255)
				location = 255;
			break;
		default:
			break;
		}
		Log.d(logTag, "location: " + location);
		updateLocation(location, true);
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
        View view = LayoutInflater.from(this).inflate(R.layout.actionbar_location_layout, null);
        getActionBar().setCustomView(view);
		
		seekBar = (SeekBar) findViewById(R.id.sport_mode_bar);
		valueView = (TextView) findViewById(R.id.cuurent_sport_mode);
		minusButton = (ImageButton) findViewById(R.id.btn_minus);
		centerButton = (ImageButton) findViewById(R.id.btn_center);
		plusButton = (ImageButton) findViewById(R.id.btn_plus);
		
		minusButton.setOnClickListener(this);
		centerButton.setOnClickListener(this);
		plusButton.setOnClickListener(this);
		seekBar.setOnSeekBarChangeListener(new LocationSeekBarListener(this));
		
		bleService = StartUpActivity.bleService;
		String temp = bleService.getCarString(bleService.locationKey);
		// Without a saved value the default 127 is shown, but the seek bar keeps its layout
		// position. A saved value such as 42 is parsed, masked and moved onto the bar.
		if (!temp.equals("")) {
			Log.d(logTag, "get operatio bar info");
			location = Integer.parseInt(temp);
			// keep the stored value within one byte
			location &= 0x000000FF;
			seekBar.setProgress(location);
		}
		valueView.setText(getResources().getString(R.string.location_value) + location);
		Log.d(logTag, "temp: " + temp + " location: " + location);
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
