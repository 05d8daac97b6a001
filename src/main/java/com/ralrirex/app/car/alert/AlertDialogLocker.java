/*
 * Builds a non-cancelable confirm/cancel dialog asking about the front headlight. Confirm passes
 * ledOpen to LockerListener; cancel does nothing.
 */
package com.ralrirex.app.car.alert;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class AlertDialogLocker {
    
    private AlertDialog.Builder builder;
    
    private boolean ledOpen ;
    
    private String tip;
    
    public AlertDialogLocker(Context context,final LockerListener locker) {
        
        this.builder = new AlertDialog.Builder(context);
        // ledOpen is set to true just before the test, so the first branch is the only one taken:
        // the prompt asks whether to turn the headlight off and ledOpen ends as false.
        ledOpen = true;
        tip = "是否关闭前大灯?";
        if( ledOpen ){
            ledOpen = false;
            tip = "是否关闭前大灯?";
        }else{
            ledOpen = true;
            tip ="是否开启前大灯?";
        }
        
        builder.setCancelable(false);
        
        builder.setTitle("提示");
        
        builder.setMessage(tip);
        
        builder.setNeutralButton("确认",new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                
                if( null != locker ){
                    // Reads the field when the button is clicked; given the constructor's fixed
                    // path it is false, so confirm reports false.
                    locker.lockerListener(ledOpen);
                }
                
            }
        });
        
        builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                
            }
        });
    }
    
    public AlertDialog.Builder getLockerBuilder(){
        return builder;
    }
    
    public interface LockerListener{
        
        void lockerListener( boolean flag );
        
    }
    
}
