package com.ralreria.Keroncong;

final class Audio322034$18
  implements Runnable
{
  final Audio322034 owner;
  final AudioItem item;

  Audio322034$18(Audio322034 paramAudio322034, AudioItem paramAudioItem)
  {
    this.owner = paramAudio322034;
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
    Audio322034.access$5100(this.owner);
    Audio322034.access$5300(this.owner);
    this.owner.infoTitle = this.item.title;
    this.owner.infoArtist = "";
    this.owner.infoAlbum = "";
    this.owner.infoGenre = "";
    this.owner.infoComment = "";
    this.owner.infoPath = this.item.path;
    Audio322034.access$4900(this.owner);
    this.owner.trackInfoShown = true;
    this.owner.showDialog(2);
  }
}
