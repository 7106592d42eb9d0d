package com.selratia.assil_new;

/**
 * Shows dialog 2 with only the item's own title and description, with every other field blank.
 */
final class Audio542325$18 implements Runnable
{
  final Audio542325 audio;
  
  final AudioItem item;
  
  Audio542325$18(Audio542325 paramAudio, AudioItem paramAudioItem)
  {
    this.audio = paramAudio;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Audio542325.access$4500(this.audio);
    Audio542325.access$4700(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    // The fields are cleared so nothing from an earlier track remains.
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio542325.access$4300(this.audio);
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
