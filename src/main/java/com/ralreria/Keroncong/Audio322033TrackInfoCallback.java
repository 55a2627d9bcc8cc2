package com.ralreria.Keroncong;

final class Audio322033TrackInfoCallback
  implements TrackInfoCallback
{
  final Audio322033 owner;
  final AudioItem item;

  Audio322033TrackInfoCallback(Audio322033 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.owner.removeDialog(3);
    Audio322033.stopRefreshAnimation(this.owner);
    this.owner.trackInfoTitle = this.item.title;
    // A null info still opens the dialog, with artist, album and year blanked instead of keeping
    // the previous track's values.
    if (trackInfo != null)
    {
      this.owner.trackInfoArtist = trackInfo.artist;
      this.owner.trackInfoAlbum = trackInfo.album;
      this.owner.trackInfoYear = trackInfo.year;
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
    Audio322033.updateTrackInfoFields(this.owner);
    this.owner.showingTrackInfo = true;
    Audio322033.refreshPlaylistView(this.owner);
    this.owner.showDialog(2);
  }
}
