/*
 * Shows and adjusts one sensitivity value, kept between 0 and 255 and starting at 127. onCreate
 * restores the value saved under the sport mode key and shows it on the label and the seek bar.
 * The minus and plus buttons step the value by one, and the center button resets it to 127. Each
 * button press goes through updateSensitivity, which updates the label, saves the value as text,
 * sends it to the device as a one-byte setting and moves the seek bar to match.
 */
package com.obvelia.app.car.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralrirex.app.car.R;
import com.obvelia.app.car.BLEServiceTpad;

public class SportActivity extends Activity implements OnClickListener
{
    private final String tag = "SportActivity";
    private SeekBar       seekBar;
    private TextView      modeText;
    private ImageButton   minusButton, centerButton, plusButton;
    private BLEServiceTpad service;

    /**
     * Default middle value, which the center button also restores; onClick keeps it within 0..255.
     */
    int sensitivity = 127;

    /**
     * With updateBar true the seek bar is moved to match; with false only the label, the saved
     * text and the sent setting change.
     */
    final void updateSensitivity(int value, boolean updateBar)
    {
        String msgString = getResources().getString(R.string.msg_sensitivity);
        modeText.setText(msgString + value);

        // Saved as decimal text so that onCreate can parse it back on the next visit.
        BLEServiceTpad.setCarString(BLEServiceTpad.sportModeKey, ""+value);
        // The int is narrowed to a byte, so 200 goes out as bit pattern 0xC8, which is -56 as a
        // signed byte.
        BLEServiceTpad.sendSetting((byte)0x45, (byte)value);

        if (updateBar)
        {
            seekBar.setProgress(value);
        }
    }    

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        Log.d(tag, "onBackPressed " + service);
        // Send callbacks are cleared only when onCreate picked up a non-null service reference
        // from StartUpActivity.
        if (service != null)
        {
            BLEServiceTpad.clearSendCallbacks(); 
        }
        this.finish(); 
    }

    @Override
    public void onClick(View pressedButton)
    {
        // Any other id leaves sensitivity unchanged, but the value is still resent below.
        switch (pressedButton.getId())
        {
        case R.id.btn_minus:
        {
            sensitivity--;
            // Clamp: pressing minus at 0 leaves the value at 0.
            if (sensitivity < 0)
            {
                sensitivity = 0;
            }
            break;
        }
        case R.id.btn_center:
        {
            sensitivity = 127;
            break;
        }
        case R.id.btn_plus:
        {
            sensitivity++;
            // Clamp: pressing plus at 255 leaves the value at 255.
            if (sensitivity > 255)
            {
                sensitivity = 255;
            }
            break;
        }
        }
        
        Log.d(tag, "sensity: " + sensitivity);
        // Resent on every press, including clamped presses where the value did not change.
        updateSensitivity(sensitivity, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sport);

        getActionBar().setDisplayHomeAsUpEnabled(false);
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setDisplayShowTitleEnabled(false);
        getActionBar().setDisplayShowCustomEnabled(true);
        View titleLayout = LayoutInflater.from(this).inflate(R.layout.actionbar_sport_layout, null);
        getActionBar().setCustomView(titleLayout);

        seekBar = (SeekBar)findViewById(R.id.sport_mode_bar);
        modeText = (TextView)findViewById(R.id.cuurent_sport_mode);

        minusButton = (ImageButton)findViewById(R.id.btn_minus);
        centerButton = (ImageButton)findViewById(R.id.btn_center);
        plusButton = (ImageButton)findViewById(R.id.btn_plus);
        minusButton.setOnClickListener(this);
        centerButton.setOnClickListener(this);
        plusButton.setOnClickListener(this);

        seekBar.setOnSeekBarChangeListener(new sensitivityBarListener(this));
        // Reuses the static service reference held by StartUpActivity; onBackPressed checks it for
        // null.
        service = StartUpActivity.service;

        String sensityTemp = BLEServiceTpad.getCarString(BLEServiceTpad.sportModeKey);
        // An empty saved string keeps the default 127; any other text must parse as an integer, or
        // parseInt throws.
        if (!sensityTemp.equals(""))
        {
            Log.d(tag, "get sport mode info");
            sensitivity = Integer.parseInt(sensityTemp);
            // Masking keeps only the low eight bits, so a saved "300" becomes 44 and "-1" becomes
            // 255.
            sensitivity = 0x000000FF & sensitivity;
            seekBar.setProgress(sensitivity);
        }

        String msgString = getResources().getString(R.string.msg_sensitivity);
        // The label is set here because the restore path above does not go through
        // updateSensitivity, so nothing is sent on entry.
        modeText.setText(msgString + sensitivity);

        Log.d(tag, "temp: " + sensityTemp + " sensity: " + sensitivity);

    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }
}
