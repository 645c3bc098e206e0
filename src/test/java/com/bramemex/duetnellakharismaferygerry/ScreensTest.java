package com.bramemex.duetnellakharismaferygerry;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Test
    public void opensEachScreenFromItsLauncherIntent() {
        Host host = new Host();
        Audio586566 songs = host.launch(Audio586566.class, null).get();
        RecyclerView rows = songs.findViewById(R.id.recycler);
        assertEquals(4, rows.getAdapter().getItemCount());
        assertEquals("Songs and Stream", songs.getSupportActionBar().getTitle().toString());
        System.out.println("title " + ((TextView) songs.findViewById(R.id.track_title)).getText());
    }
}
