/*
 * Holds the Audio542323 instance, which serves both as the dialog owner and as the Context for the
 * long toast built from unable_to_get_track_info.
 */
package com.selratia.assil_new;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and reports failure with a toast.
 */
final class TrackInfoErrorRunnable implements Runnable {
	final Audio542323 outer;

	TrackInfoErrorRunnable(Audio542323 paramAudioActivity) {
		this.outer = paramAudioActivity;
	}

	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
