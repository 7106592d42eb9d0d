/*
 * Shows the track info for an item when no details were looked up. It clears the pending task and
 * item, resets the scroll position, takes title and description from the item, and blanks artist,
 * album, year and shoutcast. It then removes dialog 3 and shows dialog 2, the same result as
 * Audio542325InfoCallback gives for null info.
 */
package com.selratia.assil_new;

final class Audio542325TrackInfoReset implements Runnable
{
  final Audio542325 audio;
  
  final AudioItem item;
  
  Audio542325TrackInfoReset(Audio542325 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    this.audio.pendingTask = null;
    this.audio.pendingItem = null;
    this.audio.trackInfoScrollY = 0;
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
