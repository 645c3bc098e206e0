/*
 * Takes looked-up info for an item, removes dialog 3, clears the pending request and shows dialog
 * 2; title and description come from the item itself.
 */
package com.bramemex.duetnellakharismaferygerry;

final class TrackInfoCallback implements TrackInfoListener {
	final Audio586566 activity;
	final AudioItem item;

	TrackInfoCallback(Audio586566 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(3);
		activity.clearTrackInfoRequest();	
		activity.trackInfoTitle = item.title;
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		activity.restartClock();
		activity.showDialog(2);
	}
}
