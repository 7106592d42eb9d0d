/*
 * Runnable that removes dialog 3 on the Audio542321 it holds and shows a long toast with the
 * unable-to-get-track-info message.
 */
package com.selratia.assil_new;

import android.widget.Toast;

final class Audio542321ErrorToast implements Runnable {
    final Audio542321 outer;

    Audio542321ErrorToast(final Audio542321 audio) {
        super();
        this.outer = audio;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
