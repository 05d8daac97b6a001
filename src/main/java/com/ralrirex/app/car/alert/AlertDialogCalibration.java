/*
 * Builds a non-cancelable confirmation dialog for the step that AlertDialogLock opens after its
 * own OK button. The caller gets the configured builder from getCalibrationIns and must show it.
 * The neutral OK button reports true to the CalibrationListener, if one was given. The negative
 * Cancel button does nothing, so no callback is made for it.
 */
package com.ralrirex.app.car.alert;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.ralrirex.app.car.R;

public class AlertDialogCalibration {
    
    private AlertDialog.Builder builder;
    
    public AlertDialogCalibration(final Context context,final CalibrationListener listener) {
        
        this.builder = new AlertDialog.Builder(context);
        this.calibrationListener = listener;
        
        builder.setCancelable(false);
        
        builder.setTitle(context.getResources().getString(R.string.msg_tip));
        
        builder.setMessage(context.getResources().getString(R.string.msg_gyro_step2));
        
        builder.setNeutralButton(context.getResources().getString(R.string.msg_ok), new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if( null != calibrationListener ){
                    calibrationListener.btn_click_car(true);
                }
            }
        });
        
        builder.setNegativeButton(context.getResources().getString(R.string.msg_cancel), new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                
            }
        });
    }
    
    public AlertDialog.Builder getCalibrationIns() {
        return builder;
    }
    
    /**
     * Set in the constructor before any button can be clicked; a null listener makes OK a no-op.
     */
    private CalibrationListener calibrationListener;
    
    public interface CalibrationListener {
        void btn_click_car(boolean isLockCar);
    }
}
