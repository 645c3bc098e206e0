// Stand-in (stubs/): the ad service is not rebuilt; this shows no ads.
package com.bramemex.duetnellakharismaferygerry;

import android.app.Activity;
import android.widget.LinearLayout;

/** Stand-in for the ad service, which is not rebuilt: it loads and shows nothing. */
public final class AdManager {

    /** Would put a banner into the layout (which may be null). */
    public static void loadBanner(Activity activity, LinearLayout layoutOrNull) {
    }

    /** Would resume the ads on return to the screen. */
    public static void resume() {
    }
}
