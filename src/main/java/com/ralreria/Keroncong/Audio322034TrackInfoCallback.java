package com.ralreria.Keroncong;

final class Audio322034TrackInfoCallback
  implements TrackInfoCallback
{
  final Audio322034 owner;
  final AudioItem item;

  Audio322034TrackInfoCallback(Audio322034 paramAudio322034, AudioItem paramAudioItem)
  {
    this.owner = paramAudio322034;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.owner.removeDialog(3);
    Audio322034.stopRefreshAnimation(this.owner);
    this.owner.trackInfoTitle = this.item.title;
    // A null info still opens the dialog, with artist, album and year blanked instead of keeping
    // the previous track's values.
    if (paramTrackInfo != null)
    {
      this.owner.trackInfoArtist = paramTrackInfo.artist;
      this.owner.trackInfoAlbum = paramTrackInfo.album;
      this.owner.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    // The stream row is always cleared, whatever the info carries.
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    Audio322034.updateTrackInfoFields(this.owner);
    this.owner.showingTrackInfo = true;
    Audio322034.refreshPlaylistView(this.owner);
    this.owner.showDialog(2);
  }
}
