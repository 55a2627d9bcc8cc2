/*
 * Adapts a Playlist to RecyclerView rows, one row per track, with the row layout chosen by the
 * caller. Each row's click and context-menu listeners are set once when its holder is created, and
 * they report the holder's position at the moment of the event. Binding copies one AudioItem into
 * the row and adds a play or pause icon only on the playlist's current index. setPlaylist swaps
 * the data and redraws every row, and a null playlist shows no rows.
 */
package com.ralreria.Keroncong;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows of a playlist: title, description and a status icon on the current track. A tap selects
 * the track, a long press opens its context menu through the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

	public interface OnTrackSelectListener {
		void onTrackSelected(int index);
	}

	public interface OnTrackMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int index);
	}

	/**
	 * Holds the row's three child views, looked up once per inflated row so that rebinding a
	 * recycled row needs no further lookups.
	 */
	public static class TrackViewHolder extends RecyclerView.ViewHolder {
		final ImageView status;
		final TextView title;
		final TextView description;

		TrackViewHolder(View itemView) {
			super(itemView);
			status = itemView.findViewById(R.id.row_status);
			title = itemView.findViewById(R.id.row_title);
			description = itemView.findViewById(R.id.row_description);
		}
	}

	private final LayoutInflater inflater;
	private final OnTrackSelectListener selectListener;
	private final OnTrackMenuListener menuListener;
	private final int rowLayoutResId;
	/**
	 * Not final because setPlaylist replaces it; null is allowed and reads as an empty list in
	 * getItem and getItemCount.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, OnTrackSelectListener selectListener, OnTrackMenuListener menuListener,
			Playlist playlist, int rowLayoutResId) {
		this.inflater = LayoutInflater.from(context);
		this.selectListener = selectListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayoutResId = rowLayoutResId;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Every row is rebound, because the old and new playlists are not compared.
		notifyDataSetChanged();
	}

	public AudioItem getItem(int index) {
		return playlist == null ? null : playlist.getItem(index);
	}

	@Override
	public int getItemCount() {
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final TrackViewHolder holder = new TrackViewHolder(inflater.inflate(rowLayoutResId, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The position is read at tap time and not captured at creation, because one
				// holder is rebound to many positions; RecyclerView returns NO_POSITION (-1) while
				// a row's position is not known.
				selectListener.onTrackSelected(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
				menuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(TrackViewHolder holder, int position) {
		AudioItem item = getItem(position);
		if (item == null)
			return;
		// An item with a null or empty title shows its url instead.
		holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.url);
		boolean hasDescription = item.description != null && item.description.length() > 0;
		holder.description.setText(hasDescription ? item.description : "");
		// GONE removes the line's space, so a row without a description is shorter.
		holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);

		// Only the current row shows the playback state.
		int icon = 0;
		// playlist cannot be null here, because a null playlist makes getItem return null and the
		// bind stops above.
		if (position == playlist.getCurrentIndex()) {
			switch (playlist.playbackState) {
				case Playing:
				case Preparing:
					icon = android.R.drawable.ic_media_play;
					break;
				case Paused:
					icon = android.R.drawable.ic_media_pause;
					break;
				default:
					break;
			}
		}
		// The icon is cleared explicitly because holders are recycled; a row that was current when
		// last bound would otherwise keep its old icon.
		if (icon == 0)
			holder.status.setImageDrawable(null);
		else
			holder.status.setImageResource(icon);
	}
}
