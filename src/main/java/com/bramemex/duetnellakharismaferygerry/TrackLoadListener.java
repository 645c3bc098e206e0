package com.bramemex.duetnellakharismaferygerry;

final class TrackLoadListener implements RemoteTrackInfoTask.LoaderListener {
	final Audio586566 activity;
	final AudioItem item;

	TrackLoadListener(Audio586566 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResponse(String s, int responseCode) {
		// Only response codes -3 and -1 store the raw response text on the activity; all other
		// codes are ignored.
		if (responseCode == -3 || responseCode == -1) {
			activity.lastBadHtml = s;
		}
	}

	@Override
	public final void onLoaded(LoadResult result) {
		// Track info loading continues in the activity with the result.
		activity.loadTrackInfo(item, result);
	}
}
