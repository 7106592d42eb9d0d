package com.selratia.assil_new;

final class Audio542324$18 implements Runnable {
	final Audio542324 activity;
	final AudioItem item;

	Audio542324$18(Audio542324 audioactivity, AudioItem audioitem) {
		this.activity = audioactivity;
		this.item = audioitem;
	}

	@Override
	public final void run() {
		// Used when no track info is fetched: every field except title and description is blanked.
		activity.removeDialog(3);
		Audio542324.access$4500(activity);
		Audio542324.access$4700(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio542324.access$4300(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
