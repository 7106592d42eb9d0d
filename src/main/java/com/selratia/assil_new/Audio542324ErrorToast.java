/*
 * Runnable that removes dialog 3 from the Audio542324 activity it holds, then shows a long toast
 * saying the track info could not be fetched.
 */
package com.selratia.assil_new;

import android.widget.Toast;

final class Audio542324ErrorToast implements Runnable {
	final Audio542324 activity;

	Audio542324ErrorToast(Audio542324 audioactivity) {
		this.activity = audioactivity;
	}

	@Override
	public final void run() {
		// Dialog 3 is dismissed before the failure toast appears.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
