/*
 * Turns theme attributes into colours or resource ids. Every colour read goes through color, which
 * obtains a one-attribute TypedArray and always recycles it. obtainTheme builds a separate copy of
 * the theme, so applying an overlay leaves the context's own theme unchanged; that copy is what
 * primaryTextColor and secondaryTextColor read.
 */
package com.bramemex.duetnellakharismaferygerry;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/** Reads colours and styles from themes. */
public final class ThemeUtils {

    /** The colour a theme attribute holds (the default one of a colour list), 0 if unset. */
    static int resolveColor(Context context, int attr) {
        return color(context.getTheme(), attr, 0);
    }

    /** The style or resource a theme attribute points to, 0 if unset. */
    static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed to the final value. An attribute the
        // theme lacks makes resolveAttribute return false, which gives 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context's theme with the style (e.g. a theme overlay) applied on top. */
    static Resources.Theme obtainTheme(Context context, int themeRes) {
        Resources.Theme theme = context.getResources().newTheme();
        // The context's theme is copied first and the style is applied afterwards; force true lets
        // the overlay's values replace ones already set.
        theme.setTo(context.getTheme());
        theme.applyStyle(themeRes, true);
        return theme;
    }

    /** The theme's primary text colour. */
    static int primaryTextColor(Resources.Theme theme) {
        return color(theme, android.R.attr.textColorPrimary, 0);
    }

    /** The theme's secondary text colour, or primaryColor when the theme has none. */
    static int secondaryTextColor(Resources.Theme theme, int primaryColor) {
        return color(theme, android.R.attr.textColorSecondary, primaryColor);
    }

    private static int color(Resources.Theme theme, int attr, int fallback) {
        TypedArray values = theme.obtainStyledAttributes(new int[] {attr});
        try {
            // For a colour state list this returns its default colour. The fallback is used when
            // the attribute is unset.
            return values.getColor(0, fallback);
        } finally {
            // Recycling happens in finally, so the array is returned even when getColor throws,
            // for example for a value that is not a colour.
            values.recycle();
        }
    }
}
