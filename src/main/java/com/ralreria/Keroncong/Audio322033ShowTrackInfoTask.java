package com.ralreria.Keroncong;

final class Audio322033ShowTrackInfoTask
  implements Runnable
{
  final Audio322033 owner;
  final AudioItem item;

  Audio322033ShowTrackInfoTask(Audio322033 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  /**
   * This is the fallback path. It shows dialog 2 from the item's title and description alone, with every
   * other field blanked.
   */
  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Audio322033.stopRefreshAnimation(this.owner);
    Audio322033.refreshPlaylistView(this.owner);
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    Audio322033.updateTrackInfoFields(this.owner);
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
