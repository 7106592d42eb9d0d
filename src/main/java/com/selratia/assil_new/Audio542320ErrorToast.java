/*
 * Runnable that removes dialog 3 of an Audio542320 and shows the unable_to_get_track_info string
 * as a long toast.
 */
package com.selratia.assil_new;

import android.widget.Toast;

final class Audio542320ErrorToast implements Runnable {
	final Audio542320 audio;

	Audio542320ErrorToast(Audio542320 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
