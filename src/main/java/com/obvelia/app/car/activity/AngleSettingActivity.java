/*
 * Lets the user set an angle value from 0 to 255 with a seek bar and with minus, center and plus
 * buttons. The value starts from the one stored under the service's angleSetKey. Each button press
 * goes through updateAngle, which shows the value, stores it back as text and sends it to the car
 * as a control packet with command byte 84. The service object comes from StartUpActivity's static
 * bleService field, so that field must be set before this screen opens.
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

public class AngleSettingActivity extends Activity implements View.OnClickListener {
	private final String logTag = "SportActivity";
	private SeekBar seekBar;
	private TextView valueView;
	private ImageButton minusButton, centerButton, plusButton;
	private BLEServiceTpad bleService;
	int angle = 127;

	/**
	 * Shows, saves and sends newVal in that order. The cast to byte keeps the low eight bits, so
	 * 200 goes out as 0xC8. Passing false leaves the seek bar where it is.
	 */
	final void updateAngle(int newVal, boolean updateProgress){
    	valueView.setText(getResources().getString(R.string.angle_value) + newVal);
 		bleService.saveCarString(bleService.angleSetKey, "" + newVal);
 		bleService.sendControlPacket((byte) 84, (byte)newVal);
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
		// Steps the angle by one and clamps it to 0..255, or resets it to the middle value 127. At
		// 255, a plus press computes 256, which is held at 255. Any other view id still resends
		// the current angle.
		switch (v.getId()){
		case R.id.btn_minus:
			angle -= 1;
			if (angle < 0)
				angle = 0;
			break;
		case R.id.btn_center:
			angle = 127;
			break;
		case R.id.btn_plus:
			angle += 1;
			if (angle > 255)
				angle = 255;
			break;
		default:
			break;
		}
		Log.d(logTag, "angle: " + angle);
		updateAngle(angle, true);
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
        View view = LayoutInflater.from(this).inflate(R.layout.actionbar_angle_layout, null);
        getActionBar().setCustomView(view);
		
		seekBar = (SeekBar) findViewById(R.id.sport_mode_bar);
		valueView = (TextView) findViewById(R.id.cuurent_sport_mode);
		minusButton = (ImageButton) findViewById(R.id.btn_minus);
		centerButton = (ImageButton) findViewById(R.id.btn_center);
		plusButton = (ImageButton) findViewById(R.id.btn_plus);
		
		minusButton.setOnClickListener(this);
		centerButton.setOnClickListener(this);
		plusButton.setOnClickListener(this);
		seekBar.setOnSeekBarChangeListener(new AngleSeekBarListener(this));
		
		bleService = StartUpActivity.bleService;
		String temp = bleService.getCarString(bleService.angleSetKey);
		// An empty stored string keeps the default 127 and leaves the seek bar untouched, while
		// non-numeric text would make parseInt throw.
		if (!temp.equals("")) {
			Log.d(logTag, "get operatio bar info");
			angle = Integer.parseInt(temp);
			// keep the stored value within one byte
			angle &= 0x000000FF;
			seekBar.setProgress(angle);
		}
		valueView.setText(getResources().getString(R.string.angle_value) + angle);
		Log.d(logTag, "temp: " + temp + " angle: " + angle);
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
