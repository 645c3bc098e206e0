/*
 * Resolves fallback values from the app's theme and manifest at call time; nothing is cached, so
 * each call reads the given Context afresh.
 */
package com.bramemex.duetnellakharismaferygerry;

import android.content.Context;

/** App-wide fallbacks: the theme colour and the app's name. */
public final class AppDefaults {

    /** The theme's colorPrimary. */
    static int defaultColor(Context context) {
        return ThemeUtils.resolveColor(context, R.attr.colorPrimary);
    }

    /** The application label; the colour plays no part in it. */
    static String defaultTitle(Context context, int color) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
