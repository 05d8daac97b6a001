/*
 * The phone's part in Activity.removeDialog: on a phone it dismisses the dialog it holds for that
 * id, then forgets it; Robolectric's ShadowActivity only forgets it. Registered for the start and
 * the tests in robolectric.properties.
 */
package com.ralrirex.stubs;

import android.app.Activity;
import android.app.Dialog;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(Activity.class)
public class PhoneActivityShadow extends ShadowActivity {
    @Implementation
    @Override
    protected void removeDialog(int id) {
        Dialog dialog = getDialogById(id);
        if (dialog != null) {
            dialog.dismiss();
        }
        super.removeDialog(id);
    }
}
