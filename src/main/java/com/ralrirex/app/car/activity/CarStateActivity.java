package com.ralrirex.app.car.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ralrirex.app.car.BLEServiceTpad;
import com.ralrirex.app.car.R;

/**
 * Shows four live car readings: temperature, battery voltage, angle and bar voltage. On create it
 * registers itself as MainActivity's car-state callback and sends an 'X' packet with 1.
 * MainActivity then delivers readings through showMessage. On destroy it sends 'X' with 0 and
 * clears the callback.
 */
public class CarStateActivity extends Activity implements MainActivity.CarStateCallback {

	private static final String TAG = CarStateActivity.class.getSimpleName();
	private TextView tv_temperature,tv_battery_voltage,tv_angle,tv_bar_voltage;
	private BLEServiceTpad mBleService;	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG , "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_car_state);
		initBar();
		initView();
		initData();
		// Depends on initData having assigned mBleService first; the 1 here is paired with the 0
		// sent in onDestroy.
		mBleService.sendCtlPkt((byte)'X', (byte) 1);
	}
	
	private void initData() {
		// Placeholder text stays until the first showMessage call.
		tv_temperature.setText("0.00 ℃");
		tv_battery_voltage.setText("0.00 V");
		tv_angle.setText("0.00 °");
		tv_bar_voltage.setText("0.00 V");
		mBleService = StartUpActivity.mBleServiceTpad;		
	}

	private void initView() {
		tv_temperature = (TextView) findViewById(R.id.tv_temperature);
		tv_battery_voltage = (TextView) findViewById(R.id.tv_battery_voltage);
		tv_angle = (TextView) findViewById(R.id.tv_angle);
		tv_bar_voltage = (TextView) findViewById(R.id.tv_bar_voltage);
		// Registers before mBleService is set, which works because showMessage touches only the
		// text views.
		MainActivity.setCarCallback(this);
	}

	private void initBar() {
		getActionBar().setDisplayHomeAsUpEnabled(false);
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayShowHomeEnabled(false);
		getActionBar().setDisplayShowTitleEnabled(false);
		getActionBar().setDisplayShowCustomEnabled(true);
		View root = LayoutInflater.from(this).inflate(R.layout.actionbar_car_state_layout, null);
		getActionBar().setCustomView(root);
	}

	@Override
	public void showMessage(float temperature, float barVoltage, float angle,
			float batteryVoltage) {
		Log.d(TAG, "showMessage tmpr: " + temperature + 
				   " barV: " + barVoltage + " angle: " + angle + " batteryV: " + batteryVoltage );
		// Formatting follows the default locale, so a decimal comma is swapped for a dot; 23.456
		// under a comma locale gives "23,46", which becomes "23.46".
		String str = String.format("%.2f ℃", temperature).replace(",", ".");
		tv_temperature.setText(str);
		str = String.format("%.2f V", barVoltage).replace(",", ".");
		tv_bar_voltage.setText(str);
		str = String.format("%.2f °", angle).replace(",", ".");
		tv_angle.setText(str);
		str = String.format("%.2f V", batteryVoltage).replace(",", ".");
		tv_battery_voltage.setText(str);
	}
	
	@Override
	protected void onDestroy() {
		Log.d(TAG , "onDestroy");
		// Sends 0 before clearing the callback so readings stop and no late update reaches these
		// views.
		mBleService.sendCtlPkt((byte)'X', (byte) 0);
		MainActivity.setCarCallback(null);
		finish();
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		Log.d(TAG , "onResume");
		super.onResume();
	}

}
