/*
 * Splash screen that opens StartUpActivity after a 1.5 second delay and then finishes itself. The
 * runnable is posted on a static Handler and removed on destroy or back press, so leaving early
 * does not launch the next screen. Back ends the whole process.
 */
package com.ralrirex.app.car.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;

/**
 * {@code WelcomeActivity} launches {@code StartUpActivity} after presenting the
 * welcome screen
 */
public class WelcomeActivity extends Activity {
    private final static String TAG = "WelcomeActivity";
    private  static Handler mHandler = new Handler();
    private Runnable runnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "======= onCreate");

        runnable = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "======= test");
                Intent stratIntent = new Intent(WelcomeActivity.this, StartUpActivity.class);
                WelcomeActivity.this.startActivity(stratIntent);
                WelcomeActivity.this.finish();
            }
        }; 
        // 1500 ms delay; finishing in run removes the splash from the back stack.
        mHandler.postDelayed(runnable, 1500);
    }
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removal keeps a still-pending runnable from starting StartUpActivity after this screen
		// is gone.
		mHandler.removeCallbacks(runnable);
		Log.d(TAG, "======= onDestroy");
  
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	Log.d(TAG,"@@@@ onKeyDown");
        	mHandler.removeCallbacks(runnable);
        	// Killing the process ends the app, so the lines after it are not expected to run.
        	android.os.Process.killProcess(android.os.Process.myPid());
        	System.exit(0);
        	finish();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }
}
