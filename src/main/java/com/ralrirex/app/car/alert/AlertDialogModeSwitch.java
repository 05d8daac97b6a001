/*
 * Builds a two-button dialog choosing between adult and child mode and reports the pick as a byte
 * to ModeSwitch.modeFlag: 1 for the adult button, 0 for the child button. Unlike the other dialogs
 * it stays cancelable, so dismissing it reports nothing.
 */
package com.ralrirex.app.car.alert;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class AlertDialogModeSwitch {

    private AlertDialog.Builder builder;

    private ModeSwitch mSwitchListener;

    public AlertDialogModeSwitch(final Context context, final ModeSwitch listener) {

        this.builder = new AlertDialog.Builder(context);
        this.mSwitchListener = listener;
        builder.setTitle(" 小孩 或者 成人 ");

        builder.setNeutralButton("成人", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The listener is called without a null check.
                mSwitchListener.modeFlag((byte) 1);
            }
        });

        builder.setNegativeButton("小孩", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                mSwitchListener.modeFlag((byte) 0);
            }
        });
    }

    public AlertDialog.Builder getSwitchBuilder() {
        return builder;
    }

    public interface ModeSwitch {
        void modeFlag(byte flag);
    }
}
