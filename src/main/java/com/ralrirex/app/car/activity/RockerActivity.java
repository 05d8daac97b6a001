/*
 * Shows a joystick that steers the car and a read-only speed display fed by the car's
 * notifications. onCreate reads the chosen top speed from the launching intent, derives the
 * seek-bar scale from it, builds the views and registers a receiver for BLE broadcasts. Joystick
 * moves go to the shared service as direction commands. Incoming packets of type 0x21 carry a
 * speed that is shown as text and as a bar position. Pausing stops the car, and destroying the
 * screen unregisters the receiver.
 */
package com.ralrirex.app.car.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralrirex.app.car.BLEServiceTpad;
import com.ralrirex.app.car.BleUtil;
import com.ralrirex.app.car.R;
import com.ralrirex.app.car.rudder.Rocker;

public class RockerActivity extends Activity {

	private final String TAG = "RockerActivity";
	
	private BLEServiceTpad mBleService;//蓝牙通信连接进程
	private boolean connect = false;//正在蓝牙连接
	
	Rocker rocker;
	private byte[] send_data;

	private TextView battery_remain_text;
	private TextView car_temp_text;

	private SeekBar speed_seek_bar;
	private TextView rocker_speed_text;
	private TextView max_speed;

	private int max_speed_int = 20;
	private String maxSpeed = "20";//默认20

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mBleService = StartUpActivity.mBleServiceTpad;

		setContentView(R.layout.activity_rocker);
        
        // MAX_SPEED must be present as a string extra; any value other than "6", "8" or "12" falls
        // back to 20.
        maxSpeed = this.getIntent().getExtras().getString("MAX_SPEED");
        Log.e(TAG,maxSpeed) ;
		if(maxSpeed.equals("6"))
			max_speed_int = 6 ;
		else if(maxSpeed.equals("8"))
			max_speed_int = 8 ;
		else if(maxSpeed.equals("12"))
			max_speed_int = 12 ;
		else
			max_speed_int = 20 ;

		// A car at full speed fills the whole bar.
		seekBarScale = (double) seekBarMax/max_speed_int;
		Log.d(TAG,"seekBarScale: "+seekBarScale);
        
		initBar() ;

		send_data = new byte[3];

		send_data[0] = 0x01;

		// On Android O and later the receiver is registered with RECEIVER_NOT_EXPORTED, on older
		// versions with the two-argument call; onDestroy undoes either registration.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
			registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(),Context.RECEIVER_NOT_EXPORTED);

		}else{
			registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());

		}
    }

	void initBar(){

		getActionBar().setDisplayHomeAsUpEnabled(false);
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayShowHomeEnabled(false);
		getActionBar().setDisplayShowTitleEnabled(false);

		getActionBar().setDisplayShowCustomEnabled(true);
		View customView =LayoutInflater.from(this).inflate(R.layout.actionbar_rocker_layout,null);
		getActionBar().setCustomView(customView);

		// Runs after setContentView and after maxSpeed has been read in onCreate, because initView
		// shows maxSpeed and sizes the bar.
		initView();
		rocker = (Rocker) findViewById(R.id.rudder_tpad);
		Bitmap rockerBg = BitmapFactory.decodeResource(getResources(),
				R.drawable.rocker_bg);
		Bitmap rockerCtrl = BitmapFactory.decodeResource(getResources(),
				R.drawable.rocker_ctrl);
		// Background and knob images for the joystick, decoded from drawables.
		rocker.setRockerBg(rockerBg);
		rocker.setRockerCtrl(rockerCtrl);
		rocker.setRudderListener(new Rocker.RudderListener() {
			@Override
			public void onSteeringWheelChanged(int action, int xx, int yy) {
				Log.d(TAG,"onSteeringWheelChanged xx: "+xx +" yy: " + yy);
				// Only ACTION_RUDDER sends a direction. The service takes y first, then x.
				if (action == Rocker.ACTION_RUDDER) {//主杆控制更新
					if(mBleService!=null) {
						mBleService.sendDirection(yy,xx);
					}else{
						Log.e(TAG,"Cannot get service Instance");
					}
				}
			}
		});

	}

	@Override
	protected void onResume() {
		connect = true ;
		super.onResume();
		Log.d(TAG,"onResume") ;
	}
	// 处理蓝牙数据的回调函数
	private boolean processData(byte[] data)
	{
		// The first byte is the packet type; bytes 1 to 4 are the four-byte payload.
		byte typByte = data[0];
		
		byte[] param = new byte[4] ;
		// A packet shorter than five bytes leaves param as its initial zero bytes.
		if(data.length >= 5)
			 System.arraycopy(data, 1, param, 0, 4) ;
		
		// Only type 0x21 is handled; every other type is ignored.
		if(typByte == (byte)0x21){
			float speed = BleUtil.combineByte_float(param);
			curSpeed(speed) ;
			updateSeekBarUI(speed) ;
			Log.i(TAG,"Speed = " + speed) ;
		}

		// Returns false for every packet, so the receiver logs the success message each time.
		return false ;
	}
	
	@Override
	protected void onPause() {
		super.onPause();

		Log.d(TAG,"@@###@@@ onPause") ;
		// Tells the joystick to stop the car whenever the screen leaves the foreground.
		rocker.stopCar();
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG,"@@###@@@ onDestroy") ;

		// Undoes the registration made in onCreate.
		unregisterReceiver(mGattUpdateReceiver);
		finish();

		super.onDestroy();
	}


	public void initView() {
		speed_seek_bar = (SeekBar) findViewById(R.id.speed_seek_bar);
		rocker_speed_text = (TextView) findViewById(R.id.rocker_speed_text);
		max_speed = (TextView) findViewById(R.id.max_speed);
		String str = "MAX:" + maxSpeed + "km/h" ;
		max_speed.setText(str) ;

        Log.e(TAG,"MAX = "+max_speed_int) ;
		// The bar range stays fixed at seekBarMax (100); speed is mapped onto it through
		// seekBarScale rather than by changing the maximum.
		speed_seek_bar.setMax(seekBarMax);
				
		speed_seek_bar.setProgress(0);
		speed_seek_bar.setOnSeekBarChangeListener(seekBarChangeListener);
		battery_remain_text = (TextView) findViewById(R.id.battery_remain_text);
		car_temp_text = (TextView) findViewById(R.id.car_temp_text);
		// Shows 0.0 km/h until the first speed packet arrives.
		curSpeed(0) ;
		
	}
	/**
	 * Set in onCreate to seekBarMax divided by the top speed. Both fields are initialised when the
	 * object is built, so seekBarMax is already 100 when that division runs.
	 */
	double seekBarScale = 0;
	int seekBarMax = 100 ;
	
	private void updateSeekBarUI(float cur_speed){
		// Rounds to the nearest bar step. With top speed 12 the scale is 100/12 ≈ 8.33, so 6.0
		// km/h gives 50.5 → 50, and 13 km/h gives 108.8 → 108, which is then clamped to 100.
		int cur_index = (int)(cur_speed*seekBarScale+0.5) ;
		if(cur_index > seekBarMax){
			Log.d(TAG,"!!!! error, speed : "+cur_speed + " maxSpeed: " + max_speed_int);
			cur_index = seekBarMax ;
		}
		rocker_speed_text.setText(cur_speed+"km/h") ;
		speed_seek_bar.setProgress(cur_index);
		
		// Above 80 steps, that is above 80% of the top speed, the text turns red; otherwise it is
		// blue.
		if(cur_index > 80)
			rocker_speed_text.setTextColor(getResources().getColor(
					R.color.red )); 
		else
			rocker_speed_text.setTextColor(getResources().getColor(
					R.color.blue ));
	}
	
	/**
	 * The handlers are empty, so the bar only displays speed and dragging it has no effect on the
	 * car.
	 */
	private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			
		}
	};
	
	private void curSpeed(float speed) {
		// Formats to one decimal place in the default locale, for example 5.26 becomes "5.3". The
		// number is drawn at 40dp and the unit at normal size.
		String temp = String.format("%.1f", speed) ;
		SpannableString ss = new SpannableString(temp);
		ss.setSpan(new AbsoluteSizeSpan(40,true), 0, temp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		car_temp_text.setText(TextUtils.concat(ss, "km/h"));
	}
	
	
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// A disconnect closes the screen. The connected and services-discovered actions are in
			// the filter but do nothing here.
			if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
				finish();
			} else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {

				byte[] buffer = intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_ORIG_DATA");

				// Empty payloads are skipped, so processData always sees at least the type byte.
				if(buffer.length > 0 ){
					//处理串口数据
					if(processData(buffer)){
						Log.e(TAG, "Invalid Data");
					}else{
						Log.d(TAG, "Data Process OK");
					}
				}

			}
		}
	};
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
		return intentFilter;
	}
}
