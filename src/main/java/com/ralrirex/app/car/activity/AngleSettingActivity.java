package com.ralrirex.app.car.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralrirex.app.car.BLEServiceTpad;
import com.ralrirex.app.car.R;

/**
 * Lets the user set an angle value from 0 to 255 with a seek bar or with minus, center and plus
 * buttons. The starting value comes from the shared BLEServiceTpad under ANGLE_SET. Every change
 * runs through process, which updates the label, saves the value as a decimal string and sends it
 * in a 'T' control packet. StartUpActivity.mBleServiceTpad must be set before this activity is
 * created.
 */
public class AngleSettingActivity extends Activity implements View.OnClickListener {
	private final String TAG = "SportActivity";
	private BLEServiceTpad mBleService;
	private SeekBar seekBar;
	private TextView tv;
	private ImageButton btn_minus;
	private ImageButton btn_center;
	private ImageButton btn_plus;

	/**
	 * Kept within 0–255; 127 is the midpoint that the center button restores and the value used
	 * when nothing is saved.
	 */
	private int angle = 127;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sport);
		initBar();
		seekBar = (SeekBar) findViewById(R.id.sport_mode_bar);
		tv = (TextView) findViewById(R.id.cuurent_sport_mode);
		btn_minus = (ImageButton) findViewById(R.id.btn_minus);
		btn_center = (ImageButton) findViewById(R.id.btn_center);
		btn_plus = (ImageButton) findViewById(R.id.btn_plus);
		
		btn_minus.setOnClickListener(this);
		btn_center.setOnClickListener(this);
		btn_plus.setOnClickListener(this);
		
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			// Sends only when the thumb is released, so one drag produces one packet instead of
			// one per step.
			public void onStopTrackingTouch(SeekBar bar) {
				angle = bar.getProgress();
				process(angle, false);
			}

			public void onStartTrackingTouch(SeekBar bar) {
			}

			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
			}
		});

		mBleService = StartUpActivity.mBleServiceTpad;
		String temp = mBleService.getCarInfo(BLEServiceTpad.ANGLE_SET);
		// An empty string means no saved angle; any other value must parse as an integer or
		// parseInt throws NumberFormatException.
		if (!(temp.equals(""))){
			Log.d(TAG, "get operatio bar info");
			// Keeps only the low 8 bits, so a saved "300" becomes 44.
			angle =  Integer.parseInt(temp)&0xFF;
			seekBar.setProgress(angle);
		}
		tv.setText(getResources().getString(R.string.angle_value) + angle);
		Log.d(TAG, "temp: "+ temp + " angle: " + angle);
	}

	/**
	 * tf is true for button presses, which must move the seek bar to match; the seek bar path
	 * passes false because the thumb is already there.
	 */
	void process(int x, boolean tf) {
		tv.setText(getResources().getString(R.string.angle_value) + x);
		mBleService.saveCarInfo(BLEServiceTpad.ANGLE_SET, ""+x);
		// The cast keeps the low 8 bits, so 200 is sent as the byte -56, with the same bit
		// pattern.
		mBleService.sendCtlPkt((byte)'T', (byte)x);
		if (tf) {
			seekBar.setProgress(x);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Log.d(TAG, "onBackPressed " + mBleService);
		if (mBleService != null) {
			// Clears the callbacks registered on the shared service before the activity closes.
			mBleService.removeCallbacks();
		}
		finish();
	}

	private void initBar() {
		getActionBar().setDisplayHomeAsUpEnabled(false);
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayShowHomeEnabled(false);
		getActionBar().setDisplayShowTitleEnabled(false);
		getActionBar().setDisplayShowCustomEnabled(true);
		View root = LayoutInflater.from(this).inflate(R.layout.actionbar_angle_layout, null);
		getActionBar().setCustomView(root);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_minus:
			angle--;
			// Clamped at both ends; the value is still sent, so pressing minus at 0 resends 0.
			if (angle < 0){
				angle = 0;
			}
			break;
		case R.id.btn_center:
			angle = 127;
			break;
		case R.id.btn_plus:
			angle++;
			if (angle > 0xFF){
				angle = 0xFF;
			}
			break;
		default:
			break;
		}
		Log.d(TAG, "angle: " + angle);
		// Runs for every click, including the default branch, which resends the unchanged angle.
		process(angle, true);
		
	}
}
