/*
 * Fills the activity's track-info fields from the item's own title and description only, then
 * shows dialog 2 after removing dialog 3.
 */
package com.bramemex.duetnellakharismaferygerry;

final class ShowTrackRunnable implements Runnable {
	final Audio586566 activity;
	final AudioItem item;

	ShowTrackRunnable(Audio586566 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.clearTrackInfoRequest();
		activity.restartClock();
		activity.trackInfoTitle = item.title;
		// Blanked rather than left as they were, so nothing from an earlier track stays in the
		// dialog.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
