/*
 * Displays four readings labelled temperature, bar voltage, angle and battery voltage while the
 * screen is open. onCreate registers this activity with MainActivity as the CarStateCallback and
 * sends command 88 with value 1. onDestroy sends 88 with value 0 and unregisters by passing null.
 * Between the two, showState receives the readings and writes them to the four text views.
 */
package com.obvelia.app.car.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ralrirex.app.car.R;
import com.obvelia.app.car.BLEServiceTpad;

public class CarStateActivity extends Activity implements CarStateCallback {
	private static final String TAG = CarStateActivity.class.getSimpleName();
	private TextView batteryVoltageView, angleView, barVoltageView, temperatureView;
	private BLEServiceTpad bleService;

	@Override
	public final void showState(float temperature, float barVoltage, float angle, float batteryVoltage){
		Log.d(TAG, "showMessage tmpr: " + temperature + " barV: " + barVoltage + " angle: " + angle + " batteryV: " + batteryVoltage);
		// always show a dot as decimal separator, whatever the locale
		String display = String.format("%.2f \u2103", temperature);
		display = display.replace(",", ".");
		temperatureView.setText(display);
		display = String.format("%.2f V", barVoltage);
		display = display.replace(",", ".");
		barVoltageView.setText(display);
		display = String.format("%.2f \u00B0", angle);
		display = display.replace(",", ".");
		angleView.setText(display);
		display = String.format("%.2f V", batteryVoltage);
		display = display.replace(",", ".");
		batteryVoltageView.setText(display);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_car_state);
		getActionBar().setDisplayHomeAsUpEnabled(false);
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayShowHomeEnabled(false);
		getActionBar().setDisplayShowTitleEnabled(false);
		getActionBar().setDisplayShowCustomEnabled(true);
		View view = LayoutInflater.from(this).inflate(R.layout.actionbar_car_state_layout, null);
		getActionBar().setCustomView(view);
		
		temperatureView = (TextView) findViewById(R.id.tv_temperature);
		batteryVoltageView = (TextView) findViewById(R.id.tv_battery_voltage);
		angleView = (TextView) findViewById(R.id.tv_angle);
		barVoltageView = (TextView) findViewById(R.id.tv_bar_voltage);
	
		// Hands this activity to MainActivity's static setter as the state callback, and onDestroy
		// passes null to undo it.
		MainActivity.setCarStateCallback(this);
		
		String display = String.format("0.00 \u2103");
		display = display.replace(",", ".");
		temperatureView.setText(display);
		
		display = String.format("0.00 V");
		display = display.replace(",", ".");
		batteryVoltageView.setText(display);
		
		display = String.format("0.00 \u00B0");
		display = display.replace(",", ".");
		angleView.setText(display);
		
		display = String.format("0.00 V");
		display = display.replace(",", ".");
		barVoltageView.setText(display);
		
		// The service comes from StartUpActivity's static field and must be non-null here, since
		// the packet below is sent at once and another is sent in onDestroy.
		bleService = StartUpActivity.bleService;
		
		bleService.sendControlPacket((byte) 88, (byte)1);
	}
	
	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");
		bleService.sendControlPacket((byte) 88, (byte)0);
		MainActivity.setCarStateCallback((CarStateCallback) null);
		finish();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "onResume");
		super.onResume();
	}
}
