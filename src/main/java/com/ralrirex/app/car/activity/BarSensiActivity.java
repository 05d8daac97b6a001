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
 * Adjusts a sensitivity value from 0 to 255 using a seek bar and minus, center and plus buttons,
 * on the same layout the angle screen uses. The starting value is read from the shared
 * BLEServiceTpad under OPERATION_BAR. Each change goes through process, which updates the label,
 * stores the value as a decimal string and sends it in an 'L' control packet.
 * StartUpActivity.mBleServiceTpad must be non-null before onCreate runs.
 */
public class BarSensiActivity extends Activity implements View.OnClickListener {
	private final String TAG = "SportActivity";
	private BLEServiceTpad mBleService;
	private SeekBar seekBar;
	private TextView tv;
	private ImageButton btn_minus;
	private ImageButton btn_center;
	private ImageButton btn_plus;

	/**
	 * Held in 0–255; 127 is the center button's value and the default when no stored value exists.
	 */
	private int sensity = 127;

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

			// Acts only on release, so a drag sends a single packet with the final position.
			public void onStopTrackingTouch(SeekBar bar) {
				sensity = bar.getProgress();
				process(sensity, false);
			}

			public void onStartTrackingTouch(SeekBar bar) {
			}

			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
			}
		});

		mBleService = StartUpActivity.mBleServiceTpad;
		String temp = mBleService.getCarInfo(BLEServiceTpad.OPERATION_BAR);
		// An empty stored string means nothing was saved yet; a non-numeric string makes parseInt
		// throw.
		if (!(temp.equals(""))){
			Log.d(TAG, "get operatio bar info");
			// Only the low 8 bits survive, so a stored "260" becomes 4.
			sensity =  Integer.parseInt(temp)&0xFF;
			seekBar.setProgress(sensity);
		}
		tv.setText(getResources().getString(R.string.msg_sensitivity) + sensity);
		Log.d(TAG, "temp: "+ temp + " sensity: " + sensity);
	}

	/**
	 * Pass tf as true when the value did not come from the seek bar, so the bar is moved to show
	 * it.
	 */
	void process(int x, boolean tf) {
		tv.setText(getResources().getString(R.string.msg_sensitivity) + x);
		mBleService.saveCarInfo(BLEServiceTpad.OPERATION_BAR, ""+x);
		// Values above 127 go out as negative bytes with the same bits, for example 255 as -1.
		mBleService.sendCtlPkt((byte)'L', (byte)x);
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
			// Removes the callbacks held by the shared service so they stop firing once this
			// screen closes.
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
		View root = LayoutInflater.from(this).inflate(R.layout.actionbar_barsensi_layout, null);
		getActionBar().setCustomView(root);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_minus:
			sensity--;
			// Each button step is clamped to 0–255, and the clamped value is sent even if it did
			// not change.
			if (sensity < 0){
				sensity = 0;
			}
			break;
		case R.id.btn_center:
			sensity = 127;
			break;
		case R.id.btn_plus:
			sensity++;
			if (sensity > 0xFF){
				sensity = 0xFF;
			}
			break;
		default:
			break;
		}
		Log.d(TAG, "sensity: " + sensity);
		// Every click ends here, so even an unmatched id resends the current value.
		process(sensity, true);
		
	}
}
