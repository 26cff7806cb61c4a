/*
 * Robolectric shadow for Activity that overrides only showDialog and leaves everything else to
 * ShadowActivity.
 */
package com.valmetec.kirtan;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ActivityReflector;
import org.robolectric.shadows.ShadowActivity;

/**
 * Shows managed dialogs as a device's Activity does: a dialog that already exists is prepared
 * again (onPrepareDialog) each time it is shown, where Robolectric prepares it only when it
 * creates it.
 */
@Implements(Activity.class)
public class DeviceActivityShadow extends ShadowActivity {

    @Implementation
    @Override
    protected boolean showDialog(final int id, final Bundle args) {
        Dialog dialog = getDialogById(id);
        // Null means the dialog was never created; super then creates and prepares it, so
        // preparing here as well would prepare it twice.
        if (dialog != null) {
            reflector(ActivityReflector.class, realActivity).onPrepareDialog(id, dialog, args);
        }
        return super.showDialog(id, args);
    }
}
