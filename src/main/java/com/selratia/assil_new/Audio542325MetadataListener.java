/*
 * Carries the result of a metadata load back to Audio542325.
 */
package com.selratia.assil_new;

final class Audio542325MetadataListener implements MetadataLoadTask.Callback
{
  final Audio542325 audio;
  
  final AudioItem item;
  
  Audio542325MetadataListener(Audio542325 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onLoaded(TrackMetadata metadata)
  {
    // The item captured at construction is passed along with the metadata, so the player task
    // knows which item it loads.
    this.audio.loadPlayerTask(this.item, metadata);
  }
  
  @Override
  public final void onError(String uri, int errorCode)
  {
    // Only codes -3 and -1 keep the uri. All other codes are ignored.
    if ((errorCode == -3) || (errorCode == -1)) {
      this.audio.lastHtml = uri;
    }
  }
}
