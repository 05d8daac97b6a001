/*
 * Chains two dialogs. Pressing OK on the first, built here, reports btn_click(true) and then shows
 * an AlertDialogCalibration, whose OK is forwarded as btn_click_car(true). Cancel on the first
 * dialog reports btn_click(false) and ends the chain; cancel on the second reports nothing.
 * Callers show the builder returned by getLockIns.
 */
package com.ralrirex.app.car.alert;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.ralrirex.app.car.R;

public class AlertDialogLock {

    /**
     * Assigned only when OK is pressed, and replaced with a new instance on each press.
     */
    private AlertDialogCalibration.CalibrationListener calibrationListener;

    private AlertDialog.Builder builder;

    private AlertListener alertListener;

    public AlertDialogLock(final Context context, final AlertListener listener) {

        this.builder = new AlertDialog.Builder(context);

        builder.setCancelable(false);

        builder.setTitle(context.getResources().getString(R.string.msg_tip));

        builder.setMessage(context.getResources().getString(R.string.msg_gyro_step1));

        alertListener = listener;

        builder.setNeutralButton(context.getResources().getString(R.string.msg_ok),
                new DialogInterface.OnClickListener()

                {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The check tests the captured constructor argument, which is the same
                        // object stored in alertListener, so the field is non-null whenever the
                        // call runs.
                        if (null != listener) {
                            alertListener.btn_click(true);
                        }
                        calibrationListener = new AlertDialogCalibration.CalibrationListener() {
                            @Override
                            public void btn_click_car(boolean isLockCar) {
                                // AlertDialogCalibration only ever passes true, so the false
                                // branch is not reached through it.
                                if (isLockCar) {
                                    if (null != listener) {
                                        alertListener.btn_click_car(true);
                                    }
                                } else {
                                    if (null != listener) {
                                        alertListener.btn_click_car(false);
                                    }
                                }

                            }
                        };
                        // The second dialog uses the same context and is shown from inside the
                        // first dialog's button handler.
                        new AlertDialogCalibration(context, calibrationListener).getCalibrationIns().show();
                    }
                });

        builder.setNegativeButton(context.getResources().getString(R.string.msg_cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (null != listener) {
                    alertListener.btn_click(false);
                }
            }
        });
    }

    public AlertDialog.Builder getLockIns() {
        return builder;
    }

    public interface AlertListener {
        void btn_click(boolean flag);

        void btn_click_car(boolean flag);
    }
}
