package com.ralreria.Keroncong;

final class Audio322034$17
  implements TrackInfoCallback
{
  final Audio322034 owner;
  final AudioItem item;

  Audio322034$17(Audio322034 paramAudio322034, AudioItem paramAudioItem)
  {
    this.owner = paramAudio322034;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.owner.removeDialog(3);
    Audio322034.access$5100(this.owner);
    this.owner.infoTitle = this.item.title;
    // A null info still opens the dialog, with artist, album and genre blanked instead of keeping
    // the previous track's values.
    if (paramTrackInfo != null)
    {
      this.owner.infoArtist = paramTrackInfo.artist;
      this.owner.infoAlbum = paramTrackInfo.album;
      this.owner.infoGenre = paramTrackInfo.genre;
    }
    else
    {
      this.owner.infoArtist = "";
      this.owner.infoAlbum = "";
      this.owner.infoGenre = "";
    }
    // The comment is always cleared, whatever the info carries.
    this.owner.infoComment = "";
    this.owner.infoPath = this.item.path;
    Audio322034.access$4900(this.owner);
    this.owner.trackInfoShown = true;
    Audio322034.access$5300(this.owner);
    this.owner.showDialog(2);
  }
}
