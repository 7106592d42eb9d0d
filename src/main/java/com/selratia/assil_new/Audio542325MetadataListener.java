package com.selratia.assil_new;

/**
 * Passes loaded metadata for this item back to the activity.
 */
final class Audio542325MetadataListener implements MetadataLoadTask.Callback
{
  final Audio542325 audio;
  
  final AudioItem item;
  
  Audio542325MetadataListener(Audio542325 paramAudio, AudioItem paramAudioItem)
  {
    this.audio = paramAudio;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onLoaded(TrackMetadata paramTrackMetadata)
  {
    this.audio.loadPlayerTask(this.item, paramTrackMetadata);
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 keep the response text. All other codes are ignored.
    if ((paramInt == -3) || (paramInt == -1)) {
      this.audio.lastHtml = paramString;
    }
  }
}
