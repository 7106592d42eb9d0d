/*
 * Receives track info for an item and fills the Audio542325 track-info fields: title and
 * description come from the item, and artist, album and year come from the info, or are empty
 * strings when the info is null. It then clears the pending task and item, resets the scroll
 * position, removes dialog 3 and shows dialog 2.
 */
package com.selratia.assil_new;

final class Audio542325InfoCallback implements InfoCallback
{
  final Audio542325 audio;
  
  final AudioItem item;
  
  Audio542325InfoCallback(Audio542325 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.audio.removeDialog(3);
    this.audio.pendingTask = null;
    this.audio.pendingItem = null;
    this.audio.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
      this.audio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    // The shoutcast field is always cleared, whatever the info holds.
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.showingTrackInfo = true;
    this.audio.trackInfoScrollY = 0;
    this.audio.showDialog(2);
  }
}
