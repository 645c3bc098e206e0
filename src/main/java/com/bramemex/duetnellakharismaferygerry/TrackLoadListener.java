package com.bramemex.duetnellakharismaferygerry;

final class TrackLoadListener implements RemoteTrackInfoTask.LoaderListener {
	final Audio586566 activity;
	final AudioItem item;

	TrackLoadListener(Audio586566 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResponse(String responseText, int responseCode) {
		// Only BAD_PAGE and UNEXPECTED_PAGE store the raw response text on the activity; all
		// other codes are ignored.
		if (responseCode == RemoteTrackInfoTask.BAD_PAGE || responseCode == RemoteTrackInfoTask.UNEXPECTED_PAGE) {
			activity.lastBadHtml = responseText;
		}
	}

	@Override
	public final void onLoaded(LoadResult result) {
		// Track info loading continues in the activity with the result.
		activity.showTrackInfo(item, result);
	}
}
