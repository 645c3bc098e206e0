/*
 * Launches each screen through Host and flattens what it shows into one string, which is then
 * compared with what a person should see. The string holds the toolbar title, then the title and
 * description of every laid-out row, then the control bar's track, times and play or pause state,
 * all joined by " | ".
 */
package com.bramemex.duetnellakharismaferygerry;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /** What a person sees on opening each screen from the launcher: the first track plays by itself. */
    @Test
    @Config(qualifiers = "h720dp")  // room for every row
    public void opensEachScreenFromItsLauncherIntent() {
        Host host = new Host();
        String tone = "Tones from the asset folder";
        // The tones screen starts its first track itself, so the expected bar ends in "pause": the
        // play button is not visible.
        Activity tones = host.launch(Audio586564.class, null).get();
        assertScreen(tones, "Tones | tone_a | " + tone + " | tone_b | " + tone
                + " | tone_c | " + tone + " | tone_a 0:00 0:03 pause");
        shadowOf(tones).clickMenuItem(R.id.stop); // a playing track is left alone by the next screen's start
        host.settle();
        assertScreen(host.launch(Audio586566.class, null).get(), "Songs and Stream"
                + " | First Light | A short tone shipped with the app | Second Wind | Another short tone shipped with the app"
                + " | Remote Song | A tone served by the local stream server | Live Stream | The live stream of the local stream server"
                + " | First Light 0:00 0:03 pause");
    }

    /** The toolbar title, each row's title and description, and the control bar. */
    private static void assertScreen(Activity screen, String shown) {
        StringBuilder s = new StringBuilder(((AppCompatActivity) screen).getSupportActionBar().getTitle());
        RecyclerView rows = screen.findViewById(R.id.recycler);
        // Only rows attached as children are read, so a row that did not fit would drop out of the
        // string. The tall h720dp qualifier keeps every row in view.
        for (int i = 0; i < rows.getChildCount(); i++) {
            s.append(" | ").append(text(rows.getChildAt(i), R.id.row_title)).append(" | ").append(text(rows.getChildAt(i), R.id.row_description));
        }
        // The bar's views are found from the window's root, not from the list.
        View bar = screen.getWindow().getDecorView();
        s.append(" | ").append(text(bar, R.id.track_title)).append(' ').append(text(bar, R.id.time_current)).append(' ')
                .append(text(bar, R.id.time_total)).append(bar.findViewById(R.id.play).getVisibility() == View.VISIBLE ? " play" : " pause");
        assertEquals(shown, s.toString());
    }

    /**
     * Casts at once, so a missing view fails the test with an exception rather than reading as
     * empty.
     */
    private static CharSequence text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText();
    }
}
