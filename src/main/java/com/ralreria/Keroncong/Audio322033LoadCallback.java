package com.ralreria.Keroncong;

/**
 * Only error codes -3 and -1 store the stream URL in lastBadUrl; any other code leaves the
 * previous value untouched.
 */
final class Audio322033LoadCallback
  implements MetadataFetchTask.LoadCallback
{
  final Audio322033 owner;
  final AudioItem item;

  Audio322033LoadCallback(Audio322033 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onLoaded(TrackMetadata metadata)
  {
    Audio322033.showTrackInfo(this.owner, this.item, metadata);
  }

  @Override
  public final void onError(String url, int status)
  {
    switch (status)
    {
    case MetadataFetchTask.ERROR_BAD_URL:
    case MetadataFetchTask.ERROR_NO_STATS:
      this.owner.lastBadUrl = url;
      break;
    default:
      break;
    }
  }
}
