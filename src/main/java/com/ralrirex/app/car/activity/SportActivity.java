/*
 * Screen for adjusting one sensitivity value between 0 and 255 with a seek bar and minus, center
 * and plus buttons, shared through the BLE service held statically by StartUpActivity. On start it
 * reads the stored value for SPORT_MODE and moves the bar to it. Each change, from a button or
 * from releasing the bar, goes through process, which updates the label, saves the value and sends
 * it in a control packet.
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

public class SportActivity extends Activity implements View.OnClickListener{
    private final String TAG = SportActivity.class.getSimpleName();
    private ImageButton btn_minus;
    private ImageButton btn_center;
    private ImageButton btn_plus;
    private TextView tv;
    private SeekBar seekBar;
    private BLEServiceTpad mBleService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sport);
        initBar();
        seekBar = (SeekBar) findViewById(R.id.sport_mode_bar);
        tv = (TextView) findViewById(R.id.cuurent_sport_mode);
        btn_minus = (ImageButton)findViewById(R.id.btn_minus);
        btn_center = (ImageButton)findViewById(R.id.btn_center);
        btn_plus = (ImageButton)findViewById(R.id.btn_plus);
        btn_minus.setOnClickListener(this);
        btn_center.setOnClickListener(this);
        btn_plus.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Reacting only when the finger is lifted sends one packet per drag instead of one
                // per progress step; the bar already shows the value, so process is told not to
                // set it.
                sensity = seekBar.getProgress();
                process(sensity,false);
            }
        });
        mBleService = StartUpActivity.mBleServiceTpad;
        String temp = mBleService.getCarInfo(BLEServiceTpad.SPORT_MODE);
        if (!temp.equals("")) {
            Log.d(TAG,"get sport mode info");
            // The mask keeps only the low 8 bits, so a stored "300" gives 300 & 0xff = 44, and any
            // parsed value lands in 0..255.
            sensity = Integer.parseInt(temp) & 0x00ff;
            seekBar.setProgress(sensity);
        }

        // With nothing stored, the label shows the field's default of 127.
        tv.setText(getResources().getString(R.string.msg_sensitivity)+ sensity);
        Log.d(TAG, "temp: "+ temp+ " sensity: "+ sensity);
    }

    /**
     * Starts at 0x7f = 127, the same value the center button sets; field initializers run at
     * construction, before onCreate reads or overwrites it.
     */
    private int sensity = 0x7f;
    /**
     * Saves the value as a decimal string, the form onCreate parses back, and sends it as one
     * byte. Values 128..255 become negative bytes with the same bits, so 200 goes out as 0xC8.
     */
    void process(int sensity,boolean setBar){
        tv.setText(getResources().getString(R.string.msg_sensitivity) + sensity);
        mBleService.saveCarInfo(mBleService.SPORT_MODE,sensity+"");
        mBleService.sendCtlPkt((byte)0x45,(byte)sensity);
        if (setBar)
            seekBar.setProgress(sensity);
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
        if (mBleService != null)
            mBleService.removeCallbacks();
        finish();
    }

    private void initBar() {
        getActionBar().setDisplayHomeAsUpEnabled(false);
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setDisplayShowTitleEnabled(false);
        getActionBar().setDisplayShowCustomEnabled(true);
        LayoutInflater mInflater = LayoutInflater.from(this);
        View customActionBarView = mInflater.inflate(R.layout.actionbar_sport_layout, null);
        getActionBar().setCustomView(customActionBarView);
    }

    @Override
    public void onClick(View view) {
       switch (view.getId()){
           case R.id.btn_minus:
               // Clamped so that repeated presses stay inside the 0..255 byte range.
               sensity--;
               if (sensity < 0) sensity = 0;
               break;
           case R.id.btn_center:
               sensity = 127;
               break;
           case R.id.btn_plus:
               // Capped at 255, the largest value that fits the single unsigned byte sent by
               // process.
               sensity++;
               if (sensity > 255) sensity = 255;
               break;
       }
        Log.d(TAG, "sensity: "+ sensity);
        process(sensity,true);
    }
}
