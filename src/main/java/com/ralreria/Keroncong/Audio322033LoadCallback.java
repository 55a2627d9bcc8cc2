package com.ralreria.Keroncong;

/**
 * Only error codes -3 and -1 store the stream URL in lastBadHtml; any other code leaves the
 * previous value untouched.
 */
final class Audio322033LoadCallback
  implements MetadataFetchTask.LoadCallback
{
  final Audio322033 owner;
  final AudioItem item;

  Audio322033LoadCallback(Audio322033 paramAudio322033, AudioItem paramAudioItem)
  {
    this.owner = paramAudio322033;
    this.item = paramAudioItem;
  }

  @Override
  public final void onLoaded(TrackMetadata paramTrackMetadata)
  {
    Audio322033.showTrackInfo(this.owner, this.item, paramTrackMetadata);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    switch (paramInt)
    {
    case -3:
    case -1:
      this.owner.lastBadHtml = paramString;
      break;
    default:
      break;
    }
  }
}
