/*
 * Builds a non-cancelable dialog with fixed Chinese text asking whether to upgrade to newly
 * detected firmware and warning that the car is locked first. Both buttons report the choice
 * through OTAListener.otaFlag: true for confirm, false for cancel.
 */
package com.ralrirex.app.car.alert;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class AlertDialogFW {

    private OTAListener otaListener;

    private AlertDialog.Builder builder;

    public AlertDialogFW(Context context, OTAListener listener) {

        this.builder = new AlertDialog.Builder(context);
        this.otaListener = listener;
        builder.setCancelable(false);

        builder.setTitle("提示");

        builder.setMessage("检测到新版本固件，是否升级？\n 注意：升级前会自动锁车！");

        builder.setNeutralButton("确认", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The listener is called without a null check, so a listener must be passed to the
                // constructor.
                otaListener.otaFlag(true);
            }
        });

        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                otaListener.otaFlag(false);
            }
        });
    }

    public AlertDialog.Builder getFWIns() {
        return builder;
    }

    public interface OTAListener {
        void otaFlag(boolean flag);
    }
}
