/*
 * Lets the user set a driving-position value from 0 to 255 with a seek bar or with minus, centre
 * and plus buttons, and sends each change to the car through the shared BLE service. onCreate
 * restores the last value kept in the service's short-term memory. Every later change goes through
 * process, which updates the label, saves the value back to that memory and sends control packet
 * 0x5a. The buttons also move the seek bar, while the seek bar reports only when the user lets go.
 */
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

// 调节驾驶位置UI

public class LocationActivity extends Activity implements View.OnClickListener {

    private final String TAG = "LocationActivity";

    private SeekBar seekBar ;
    private BLEServiceTpad mBleService ;
    private TextView tv ;
    private ImageButton btn_minus ;
    private ImageButton btn_center ;
    private ImageButton btn_plus ;

    /**
     * Starts at 127, the same value the centre button restores, and is shown when no saved value
     * exists.
     */
    private int location = 127 ;
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sport) ;
        
        initBar() ;
		
		seekBar = (SeekBar) findViewById(R.id.sport_mode_bar);
		tv = (TextView) findViewById(R.id.cuurent_sport_mode);
		
		btn_minus = (ImageButton) findViewById(R.id.btn_minus) ;
		btn_center = (ImageButton) findViewById(R.id.btn_center) ;
		btn_plus = (ImageButton) findViewById(R.id.btn_plus) ;
		
		btn_minus.setOnClickListener(this) ;
		btn_center.setOnClickListener(this) ;
		btn_plus.setOnClickListener(this) ;

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
				// Only the released position is sent, so a drag sends one packet rather than one
				// per step. process is told not to move the bar because it is already there.
				location = arg0.getProgress() ;
				process(location,false);
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {

			}
		});
		
		// Uses the service instance held statically by StartUpActivity; it must already be set,
		// because getCarInfo is called on it straight away.
		mBleService = StartUpActivity.mBleServiceTpad;
		String temp = mBleService.getCarInfo(BLEServiceTpad.LOCATION) ;
		if(!temp.equals("")){//如果取得的短期记忆值不为空，就直接显示这个值
        	Log.d(TAG, "get operatio bar info") ;
			// Masking keeps the restored value within 0..255; for example a saved "-1" becomes
			// 255.
			location = Integer.parseInt(temp)&0xff;
			seekBar.setProgress(location);
		}
		tv.setText(getResources().getString(R.string.location_value) + location) ;

		Log.d(TAG,"temp: "+temp +" location: " + location) ;
	}
	
	void process(int myprogress,boolean seekbar) {
		
		tv.setText(getResources().getString(R.string.location_value) + myprogress) ;
		// 将最新的值 保存到短期记忆中
		mBleService.saveCarInfo(BLEServiceTpad.LOCATION,myprogress+"");
		// The int is cast to one byte, so 200 goes out as the bit pattern 0xC8.
		mBleService.sendCtlPkt((byte) 0x5a, (byte)myprogress);
		// Button presses pass true so the bar follows the new value; the seek bar's own callback
		// passes false.
		if(seekbar)
			seekBar.setProgress(myprogress);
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
	public void onBackPressed(){
        super.onBackPressed();
        Log.d(TAG,"onBackPressed "+mBleService);
        if(mBleService!=null){
        	// 取消循环发送
        	mBleService.removeCallbacks();
		}
        LocationActivity.this.finish();
    }

    // 顶部工具条
	private void initBar() {
        // Hides the default title and home icon and shows the location layout as a custom action
        // bar; the home button stays enabled though its icon is hidden.
        getActionBar().setDisplayHomeAsUpEnabled(false);
		getActionBar().setHomeButtonEnabled(true);
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setDisplayShowTitleEnabled(false);

        getActionBar().setDisplayShowCustomEnabled(true);
        View customView =LayoutInflater.from(this).inflate(R.layout.actionbar_location_layout,null);
        getActionBar().setCustomView(customView);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_minus:
				location -- ;
				// Clamped so repeated presses stop at 0; the plus branch stops at 255 the same
				// way.
				if(location<0)
					location = 0 ;
				break;
			case R.id.btn_plus:
				location ++ ;
				if(location>255)
					location = 255 ;
				break ;
			case R.id.btn_center:
				location = 127 ;
				break ;
		}
		Log.d(TAG,"location: "+location) ;
		// Every branch ends here, so even a press at a limit resends and saves the unchanged
		// value.
		process(location,true) ;
	}
}
