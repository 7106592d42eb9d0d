/*
 * Holds the Audio542325 screen it acts on. run uses that screen both as the owner of dialog 3 and
 * as the Context for the long toast.
 */
package com.selratia.assil_new;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports failure.
 */
final class Audio542325ErrorToast implements Runnable
{
  final Audio542325 audio;
  
  Audio542325ErrorToast(Audio542325 audio)
  {
    this.audio = audio;
  }
  
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
