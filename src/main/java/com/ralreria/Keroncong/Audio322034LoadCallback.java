package com.ralreria.Keroncong;

/**
 * Only error codes -3 and -1 store the stream URL in lastBadHtml; any other code leaves the
 * previous value untouched.
 */
final class Audio322034LoadCallback
  implements MetadataFetchTask.LoadCallback
{
  final Audio322034 owner;
  final AudioItem item;

  Audio322034LoadCallback(Audio322034 paramAudio322034, AudioItem paramAudioItem)
  {
    this.owner = paramAudio322034;
    this.item = paramAudioItem;
  }

  @Override
  public final void onLoaded(TrackMetadata paramTrackMetadata)
  {
    Audio322034.showTrackInfo(this.owner, this.item, paramTrackMetadata);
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
