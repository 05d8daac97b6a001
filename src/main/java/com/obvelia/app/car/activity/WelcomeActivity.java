/*
 * Splash screen that posts a task to run 1.5 s after creation and removes it on destroy or when
 * back is pressed. Pressing back also kills the app's own process and exits.
 */
package com.obvelia.app.car.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;

public class WelcomeActivity extends Activity
{
    /**
     * The handler is static and shared by all instances; removeCallbacks with this instance's
     * runnable removes only that instance's post.
     */
    private static Handler handler = new Handler();
    
    private Runnable delayedStart = new welcomeTimeoutTask(this); 

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d("WelcomeActivity", "======= onCreate");
        handler.postDelayed(delayedStart, 1500); 
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        handler.removeCallbacks(delayedStart);
        Log.d("WelcomeActivity", "======= onDestroy");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            Log.d("WelcomeActivity",  "@@@@ onKeyDown");
            handler.removeCallbacks(delayedStart);
            android.os.Process.killProcess(android.os.Process.myPid());   
            System.exit(0);  
            this.finish();
        }
        else
        {
            return super.onKeyDown(keyCode, event);
        }
        return false;
    }
}
