/*
 * Runnable that removes dialog 3 from Audio542317 and shows a long toast saying the track info
 * could not be retrieved.
 */
package com.selratia.assil_new;

import android.widget.Toast;

final class Audio542317ErrorToast implements Runnable
{
    final Audio542317 outer;

    Audio542317ErrorToast(final Audio542317 outer)
    {
        this.outer = outer;
    }

    // -----------------------------------------------------------------------------------------------------------------

    @Override public final void run()
    {
        outer.removeDialog(3);

        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
