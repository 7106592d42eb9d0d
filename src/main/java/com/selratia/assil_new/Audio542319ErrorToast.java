/*
 * Runnable that removes the activity's dialog 3 and shows a long toast saying the track info could
 * not be fetched.
 */
package com.selratia.assil_new;

import android.widget.Toast;

final class Audio542319ErrorToast
        implements Runnable {
    final Audio542319 activity;

    Audio542319ErrorToast(Audio542319 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
