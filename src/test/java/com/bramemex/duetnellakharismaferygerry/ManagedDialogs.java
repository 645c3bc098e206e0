/*
 * Each override wraps realActivity in a reflector over the Framework interface and forwards its
 * arguments unchanged; showDialog passes back the framework's own result. @Direct makes each call
 * run Activity's original method instead of the shadowed one, which also keeps an override from
 * calling itself.
 */
package com.bramemex.duetnellakharismaferygerry;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host's part: Activity's managed dialogs as Android runs them. Robolectric's own stand-ins
 * prepare a dialog only when first created, remove it without dismissing it, and keep none across a
 * recreation; these hand the calls to the framework's code instead.
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {
    /**
     * The reflector finds the methods by signature, so each one here must match Activity's name,
     * parameters and return type exactly.
     */
    @ForType(Activity.class)
    interface Framework {
        @Direct boolean showDialog(int id, Bundle args);

        @Direct void dismissDialog(int id);

        @Direct void removeDialog(int id);
    }

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        return reflector(Framework.class, realActivity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void dismissDialog(int id) {
        reflector(Framework.class, realActivity).dismissDialog(id);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        reflector(Framework.class, realActivity).removeDialog(id);
    }
}
