/*
 * Runnable that removes dialog 3 from its owner and shows a long toast with the
 * unable_to_get_track_info string, using the owner as Context.
 */
package com.selratia.assil_new;

import android.widget.Toast;

final class Audio542327ErrorToast
        implements Runnable {
    final Audio542327 owner;

    Audio542327ErrorToast(Audio542327 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
