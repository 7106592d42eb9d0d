/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string on the given
 * Audio542322 activity.
 */
package com.selratia.assil_new;

import android.widget.Toast;

final class Audio542322ErrorToast implements Runnable {
	final Audio542322 audio;
	
	Audio542322ErrorToast(Audio542322 activity) {
		super();
		audio = activity;
	}
	
	@Override
	public final void run() {
	        audio.removeDialog(3);
	        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	    }
	
}
