/*
 * Removes dialog 3 from the activity, then shows a long toast saying the track info could not be
 * obtained.
 */
package com.bramemex.duetnellakharismaferygerry;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable  {
	final Audio586566 activity;

	TrackInfoErrorRunnable(Audio586566 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
