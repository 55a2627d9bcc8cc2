package com.ralreria.Keroncong;

final class Audio322033$18
  implements Runnable
{
  final Audio322033 owner;
  final AudioItem item;

  Audio322033$18(Audio322033 paramAudio322033, AudioItem paramAudioItem)
  {
    this.owner = paramAudio322033;
    this.item = paramAudioItem;
  }

  /**
   * This is the fallback path. It shows dialog 2 from the item's title and path alone, with every
   * other field blanked.
   */
  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Audio322033.access$5100(this.owner);
    Audio322033.access$5300(this.owner);
    this.owner.infoTitle = this.item.title;
    this.owner.infoArtist = "";
    this.owner.infoAlbum = "";
    this.owner.infoGenre = "";
    this.owner.infoComment = "";
    this.owner.infoPath = this.item.path;
    Audio322033.access$4900(this.owner);
    this.owner.trackInfoShown = true;
    this.owner.showDialog(2);
  }
}
