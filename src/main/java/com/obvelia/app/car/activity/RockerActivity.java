/*
 * Shows a joystick screen for driving the car and a live speed readout. onCreate reads the chosen
 * top speed from the launching intent and derives a scale that maps km/h onto a 0–100 seek bar. It
 * then sets up the Rocker view with its two bitmaps and a RockerListener, and registers a
 * GattUpdateReceiver for four BLE broadcast actions. handleData takes a packet whose first byte is
 * a type and whose next four bytes hold a float. For a speed packet it updates the large label,
 * the bar position and the colour of the speed text. onPause calls the rocker's stopCar, and
 * onDestroy unregisters the receiver that onCreate registered.
 */
package com.obvelia.app.car.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralrirex.app.car.R;
import com.obvelia.app.car.BLEServiceTpad;
import com.obvelia.app.car.DataParser;
import com.obvelia.app.car.rudder.Rocker;

public class RockerActivity extends Activity{
	
	/**
	 * Three-byte buffer whose first byte onCreate sets to 1; the other two bytes stay zero within
	 * this class.
	 */
	private byte[] command;
	/**
	 * Top speed in km/h, one of 6, 8, 12 or 20, chosen in onCreate from the MAX_SPEED extra.
	 */
	int maxSpeed = 20;
	
	BLEServiceTpad service;

	private boolean resumed = false;
	
	private TextView tempText;
	
	private final String TAG = "RockerActivity";
	TextView speedText;
	private TextView batteryText;
	private TextView maxSpeedText;
	
	private String maxSpeedValue = "20";
	
	int maxProgress = 100;
	/**
	 * Bar units per km/h; it stays 0 until onCreate sets it, e.g. 100 / 8 = 12.5 for an 8 km/h
	 * limit.
	 */
	double seekBarScale = 0;
	
	
	SeekBar seekBar;
	
	Rocker rocker;
	
	/**
	 * Formats with one decimal in the default locale, draws the number at 40dp (the span's true
	 * flag means dip) and appends "km/h" at normal size, e.g. 12 gives "12.0km/h".
	 */
	final void showSpeed(float speed)
	{
		String str = String.format("%.1f", speed);
		SpannableString span = new SpannableString(str);
		AbsoluteSizeSpan absoluteSizeSpan = new AbsoluteSizeSpan(40, true);
		span.setSpan(absoluteSizeSpan, 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		tempText.setText(TextUtils.concat(span, "km/h"));
	}

	// Handles data received from the car; only speed reports (type 33) are shown
	static boolean handleData(RockerActivity activity, byte[] data)
	{
		// Starts at 100 so a speed beyond the bar's range pins the bar full instead of leaving the
		// old position.
		int progress = 100;
		// The type is read before any length check, so an empty array throws
		// ArrayIndexOutOfBoundsException here.
		byte type = data[0];
		// With fewer than five bytes the copy is skipped and a speed packet is parsed from four
		// zero bytes.
		byte[] value = new byte[4];
		if (data.length >= 5)
		{
			System.arraycopy(data, 1, value, 0, 4);
		}
		switch (type)
		{
		case 33:
			{
				float speed = DataParser.bytesToFloat(value);
				activity.showSpeed(speed);
				// Rounds to the nearest step: with maxSpeed 6 the scale is 16.67, so 3.3 km/h gives
				// 55 + 0.5, which truncates to 55.
				int scaled = (int) (speed * activity.seekBarScale + 0.5);
				// With maxSpeed 20 the scale is 5, so 20.2 km/h gives 101.5, truncated to 101;
				// that is logged and the bar stays at 100.
				if (scaled > 100)
				{
					Log.d(activity.TAG, "!!!! error, speed : " + speed + " maxSpeed: " + activity.maxSpeed);
				}
				else
				{
					progress = scaled;
				}
				// The raw float's toString is used, so this label is not rounded, unlike the one
				// showSpeed fills.
				activity.speedText.setText(String.valueOf(speed) + "km/h");
				activity.seekBar.setProgress(progress);
				// Turns red above 80% of the bar, e.g. with maxSpeed 20, 16.2 km/h gives 81.
				if (progress > 80)
				{
					activity.speedText.setTextColor(activity.getResources().getColor(R.color.red));
				}
				else
				{
					activity.speedText.setTextColor(activity.getResources().getColor(R.color.blue));
				}
				Log.i(activity.TAG, "Speed = " + speed);
				break;
			}
		default:
			break;
		}
		// Returns false on every path, including unknown types.
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		service = StartUpActivity.service;
		setContentView(R.layout.activity_rocker);
		
		// getExtras() must be non-null here, and MAX_SPEED must be present, or this throws a
		// NullPointerException; any string other than 6, 8 or 12 falls back to 20.
		maxSpeedValue = getIntent().getExtras().getString("MAX_SPEED");
		Log.e(TAG, maxSpeedValue);
		if(maxSpeedValue.equals("6"))
			maxSpeed = 6;
		else if(maxSpeedValue.equals("8"))
			maxSpeed = 8;
		else if(maxSpeedValue.equals("12"))
			maxSpeed = 12;
		else
			maxSpeed = 20;
		
		// At top speed the bar reaches 100.
		seekBarScale = (double) maxProgress / maxSpeed;
		Log.d(TAG, "seekBarScale: " + seekBarScale);
		 
		getActionBar().setDisplayHomeAsUpEnabled(false); 
        getActionBar().setHomeButtonEnabled(true); 
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setDisplayShowTitleEnabled(false);
        getActionBar().setDisplayShowCustomEnabled(true);
        
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.actionbar_rocker_layout, null);
        getActionBar().setCustomView(view); 
        
        seekBar   = (SeekBar)findViewById(R.id.speed_seek_bar);
        speedText = (TextView)findViewById(R.id.rocker_speed_text);
        maxSpeedText = (TextView)findViewById(R.id.max_speed);
        String maxText = "MAX:" + maxSpeedValue + "km/h";
        maxSpeedText.setText(maxText);
        
        Log.e(TAG, "MAX = "+maxSpeed);
        // The bar always spans 0–100 whatever the top speed; seekBarScale does the conversion.
        seekBar.setMax(maxProgress);
        seekBar.setProgress(0);
        
        seekBar.setOnSeekBarChangeListener(seekBarListener);
        
        batteryText = (TextView)findViewById(R.id.battery_remain_text);
        tempText = (TextView)findViewById(R.id.car_temp_text);
		showSpeed(0);
		rocker = (Rocker) findViewById(R.id.rudder_tpad);
		Bitmap base = BitmapFactory.decodeResource(getResources(), R.drawable.rocker_bg);
		Bitmap knob = BitmapFactory.decodeResource(getResources(), R.drawable.rocker_ctrl);
		rocker.setBaseBitmap(base);
		rocker.setKnobBitmap(knob);
		// The listener holds this activity, so rocker events can reach its fields.
		rocker.setListener(new RockerListener(this));
		
		command = new byte[3];
		command[0] = 1;
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
		filter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
		filter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
		filter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
		// Registered once per onCreate; onDestroy unregisters the same receiver instance.
		registerReceiver(gattReceiver, filter);
	}

	/**
	 * Built by the field initializer, which runs before onCreate, so it already exists when
	 * registerReceiver is called.
	 */
	private final BroadcastReceiver gattReceiver = new GattUpdateReceiver(this);


	@Override
	protected void onDestroy() {
		Log.d(TAG, "@@###@@@ onDestroy");
		unregisterReceiver(gattReceiver);
		finish();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "@@###@@@ onPause");
		// Runs on every pause, so the rocker's stopCar is called whenever the screen leaves the
		// foreground.
		rocker.stopCar();
	}

	@Override
	protected void onResume() {
		resumed = true;
		super.onResume();
		Log.d(TAG, "onResume");
	}
	
	/**
	 * All three callbacks are empty, so dragging the bar changes nothing; only handleData moves
	 * it.
	 */
	private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener()
	{

		@Override
		public void onProgressChanged(SeekBar seekBar, int  progress , boolean fromUser) {
			
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			
		}
		
	};

}
