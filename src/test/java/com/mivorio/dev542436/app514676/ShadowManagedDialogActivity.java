/*
 * Replaces Activity.showDialog in Robolectric so that a dialog shown again is prepared again. When
 * a dialog already exists for the id, onPrepareDialog runs with the same arguments before
 * ShadowActivity shows it. On a first show no dialog is found, and ShadowActivity both creates and
 * prepares it.
 */
package com.mivorio.dev542436.app514676;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The host's part for managed dialogs: Android calls onPrepareDialog on every showDialog, Robolectric's
 * ShadowActivity only when it creates the dialog. Registered in robolectric.properties.
 */
@Implements(Activity.class)
public class ShadowManagedDialogActivity extends ShadowActivity {
    @RealObject
    private Activity activity;

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        Dialog dialog = getDialogById(id);
        if (dialog != null) {
            // Reflection is needed because onPrepareDialog is protected in Activity. The
            // three-argument form is called; its default implementation calls the two-argument
            // one.
            ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onPrepareDialog",
                    ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, dialog),
                    ClassParameter.from(Bundle.class, args));
        }
        return super.showDialog(id, args);
    }
}
