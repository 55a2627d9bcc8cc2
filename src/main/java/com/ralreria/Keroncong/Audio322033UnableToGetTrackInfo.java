/*
 * When run, removes dialog 3 from the owning Audio322033 and shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.ralreria.Keroncong;

import android.widget.Toast;

final class Audio322033UnableToGetTrackInfo
  implements Runnable
{
  final Audio322033 owner;

  Audio322033UnableToGetTrackInfo(Audio322033 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
