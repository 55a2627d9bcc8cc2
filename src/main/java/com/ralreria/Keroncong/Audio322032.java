/*
 * Presents a playlist of audio tracks in a RecyclerView and controls a bound AudioService by
 * sending it start-service intents for play, pause, stop, previous and next, while the service
 * reports back through broadcasts that AudioServiceReceiver turns into seek bar, title and button
 * updates. The playlist is either built straight from resource arrays or, when those arrays make
 * it expandable, loaded or expanded by Audio322032_PlaylistManager, whose result arrives as a
 * broadcast to PlaylistManagerReceiver and is then merged with what the service already holds.
 * Repeat and shuffle modes live in shared preferences and are copied into the playlist, the
 * service and the indicator icons. The service binding and the three receivers are set up in
 * onStart and torn down in onStop. Track details go through two managed dialogs: a progress dialog
 * whose preparation starts a fetch task, and an info dialog filled from fields that survive
 * recreation through the saved instance state.
 */
package com.ralreria.Keroncong;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralreria.Keroncong.AudioService.PlaybackState;
import com.ralreria.Keroncong.Playlist.AdvanceReason;
import com.ralreria.Keroncong.Playlist.ExpandMode;
import com.ralreria.Keroncong.Playlist.RepeatMode;
import com.ralreria.Keroncong.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

///////////////////////////////////////////////////////////////////////////
// Audio322032
//
// Audio player activity showing the track list of its playlist.

public class Audio322032 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.OnTrackSelectListener, PlaylistAdapter.OnTrackMenuListener
{
	// Dialog ids
	static final int DIALOG_TRACK_INFO = 2;
	/**
	 * DIALOG_GETTING_TRACK_INFO is the progress dialog shown while track details are fetched, and
	 * DIALOG_TRACK_INFO shows the result. Both go through showDialog, and removeDialog drops the
	 * progress dialog so the next showDialog builds it again.
	 */
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	// Context menu groups
	private static final int MENU_GROUP_RINGTONE = 1;
	/**
	 * Group ids name the action of a track context entry; the item id of the same entry carries
	 * the track's list position, which onContextItemSelected reads back with getItemId.
	 */
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_REQUEST = 11;
	private static final int MENU_GROUP_QUEUE = 12;
	private static final int MENU_GROUP_CANCEL = 13;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_RESUME = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_RESTART = 18;
	private static final int MENU_GROUP_REMOVE = 19;

	// Permission request codes
	private static final int PERMISSION_REQUEST_ACCESS_WRITE_FOR_RINGTONE = 1;
	/**
	 * These codes serve both as runtime permission request codes and as values of
	 * permissionRequestCode, so onRequestPermissionsResult and onActivityResult can tell which
	 * sound type was being set. 50 tags the return from the system write-settings screen and is
	 * kept apart from the three storage codes.
	 */
	private static final int PERMISSION_REQUEST_ACCESS_WRITE_FOR_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_ACCESS_WRITE_FOR_ALARM = 3;
	private static final int PERMISSION_REQUEST_CHANGE_SYSTEM_SETTINGS = 50;

	// Maximum age of the saved playlist: one day
	private static final long PLAYLIST_MAX_AGE = 86400000L;

	/**
	 * -1 until onCreate fills it from AudioUtils.getAppId; the id feeds AudioUtils.getAppName when
	 * share text falls back to the app name.
	 */
	int appId = -1;

	/**
	 * Static, so one helper serves every instance; isParentReachable asks it whether up navigation
	 * can reach a parent screen.
	 */
	private static AndromoActivity.ThemeHelper navigationHelper = new AndromoActivity.ThemeHelper();

	private static boolean firstLaunch = true;
	/**
	 * Set when the refresh animation is requested while refreshMenuItem is still null;
	 * onCreateOptionsMenu then starts the animation. It is saved across recreation, so a rotation
	 * during an expand keeps the spinner.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it follows playlistExpandable.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or list refresh starts playback at track 0 and clears
	 * it; onCreate resets it to false.
	 */
	private boolean refreshPending;
	private boolean retainingInstance;
	/**
	 * The refresh action item, or null before the menu is built or when the refresh item was
	 * removed; the animation methods test it before touching the action view.
	 */
	private MenuItem refreshMenuItem;

	// Permission flags
	private int permissionRequestCode = -1;
	/**
	 * Pending permission request and the list position of its track; both are -1 when nothing is
	 * pending. They carry the choice across the rationale dialog, the system permission prompt and
	 * the write-settings screen, and each outcome path resets them to -1.
	 */
	private int permissionRequestArg = -1;

	private PlayerType playerMode = PlayerType.STREAM;

	private Playlist playlist;

	/**
	 * One Toast reused by showToast, so a new message replaces the text of the current one instead
	 * of queuing another toast.
	 */
	private Toast toast = null;

	/**
	 * Tints for the control icons until applyThemeColors replaces them: the active color marks
	 * enabled modes and the main controls, the inactive one marks modes that are off.
	 */
	private int activeIconColor = 0xdfffffff;
	private int inactiveIconColor = 0xdfffffff;
	/**
	 * Background color of the music controls, kept from onToolbarSwatchReady.
	 */
	private int toolbarColor;

	/**
	 * Switches for the context menu entries and the toolbar share action; onCreateTrackContextMenu
	 * adds an entry only when its flag is set, and onContextItemSelected checks the flag again
	 * before acting.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private AudioCacheControl cacheSession;
	private boolean serviceBound;
	private boolean cacheServiceBound;
	/**
	 * True from a bindService call until onStop, so onStart does not bind a second time while the
	 * connection callback is still pending; onStop unbinds when either this or serviceBound is
	 * set.
	 */
	private boolean bindRequested;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Cancelled with interruption and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * The visibility the next blink tick gives the current time label; it flips on every tick.
	 */
	private boolean blinkOn = false;
	/**
	 * Started when the service reports Paused, which makes the current time blink; the Stopped,
	 * Preparing and Playing cases and onStop stop it and set the label back to VISIBLE.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() { public void run() {
		if (currentTimeView != null)
		{
			if (blinkOn)
				currentTimeView.setVisibility(View.VISIBLE);
			else
				currentTimeView.setVisibility(View.INVISIBLE);
			blinkOn = !blinkOn;
		}
	}});
	/**
	 * Created on the thread that builds the activity, the main thread, so Runnables posted by
	 * showTrackInfo and onPrepareDialog run there and may touch views and dialogs.
	 */
	private final Handler handler = new Handler();
	/**
	 * Polls the service once a second while it plays. Each run reschedules itself only when
	 * isPlaying is still true, so pausing or stopping ends the loop, and updateSeekBar starts it
	 * again.
	 */
	private Runnable progressUpdater = new Runnable() { public void run() {
		if (audioService != null)
		{
			if (seekBar != null)
			{
				int time = audioService.getPosition();
				// getPosition returns -1 when there is no position; the label then reads 0:00.
				if (time != -1)
				{
					seekBar.setProgress(time);
					setCurrentTimeText(TimeFormatter.format(time));
				}
				else
				{
					seekBar.setProgress(time);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	}};
	/**
	 * Contents of the track info dialog. showTrackInfo fills them, onPrepareDialog reads them, and
	 * onSaveInstanceState stores them so the dialog can be rebuilt with the same text after
	 * recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose details are being fetched; onSaveInstanceState stores it and onCreate reads
	 * it back, treating a non-null item as a fetch that was under way.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running fetch task, kept so cancelling the progress dialog or onDestroy can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * isNewUrl treats a live stream url equal to this one as not new, so onPrepareDialog shows
	 * empty metadata for it without starting a fetch. Restored from saved state under the key
	 * "LastBad7Html".
	 */
	volatile String lastBadUrl;
	boolean showingTrackInfo;
	/**
	 * Inflated by onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads the
	 * scroll offset from it.
	 */
	private View trackInfoView;
	/**
	 * Last title passed to setTrackTitle, kept even when the view is missing so it can be saved
	 * and restored.
	 */
	private String statusText;
	private int lastRotation = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Links this screen to the player. On connection the activity either adopts the service's
	 * playlist, when it is the same list, so the rows show the service's current track and state,
	 * or hands its own playlist to a service that has none. Playback is not started here unless
	 * refreshPending is set.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder rawBinder) {
			// The binder carries a reference to the service instance; the cast requires the
			// service to return a ServiceBinder.
			audioService
				= (AudioService) ((ServiceBinder)rawBinder).serviceReference.get();
			serviceBound = true;

			// Now that the service is known, the seek bar can show its position and duration.
			updateSeekBar();
			if (audioService.getPlaybackState() == PlaybackState.Paused)
				startBlinkTimer();

			if (playlist != null && audioService != null)
			{
				Playlist pl = audioService.getPlaylist();
				if (pl != null && pl.size() != 0)
				{
					// Same list: take the service's instance so both share one object and give it
					// to the adapter; startIndex 0 with autoplay off is what each hand-off in this
					// class sets.
					if (playlist.isSamePlaylist(pl))
					{
						playlist = pl;
						audioService.startIndex = 0;
						audioService.setAutoplay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(pl);
					}
				}
				else
				{
					// The service has no list or an empty one: give it this playlist without
					// starting playback.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoplay(false);
				}
				if (refreshPending)
				{
					playTrackAt(0);
					refreshPending = false;
				}
			}

			// Shuffle and Repeat
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps the last instance, and playTrackAt
			// binds again when it sees serviceBound false.
			serviceBound = false;
		}
	};

	/**
	 * On connection the cache service is asked to load this screen's cache file; a disconnect
	 * drops the flag and cacheSession.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder rawBinder) {
			cacheService
				= (AudioCacheService) ((ServiceBinder)rawBinder).serviceReference.get();
			cacheServiceBound = true;

			cacheService.requestLoad("Audio322032_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheSession = null;
		}
	};

	/**
	 * Yields "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * The stored preference wins: the name saved under REPEAT_MODE is read with OFF as default, so
	 * a fresh install gives OFF. The playlist, then the service, then OFF are used only when the
	 * preferences object is null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences preferences = getSharedPreferences("com.ralreria.Keroncong.AudioActivity", MODE_PRIVATE);
		if (preferences != null)
		{
			// valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
			// constant.
			String modeString = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeString);
		}
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Applies the mode to the service and the playlist, retints the indicator, then persists it
	 * under REPEAT_MODE. A null or empty message shows no toast, which is how the options menu
	 * calls it.
	 */
	private void setRepeatMode(RepeatMode mode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIndicator(mode);

		// Save
		SharedPreferences preferences = getSharedPreferences("com.ralreria.Keroncong.AudioActivity", MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				// commit writes synchronously, so a getRepeatMode call right after sees the new
				// value.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * OFF and unknown modes show the plain repeat icon in the inactive color, ONE_TRACK the
	 * repeat-one icon and ALL_TRACKS the plain icon, both in the active color. A missing indicator
	 * view is skipped.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView v = (ImageView) findViewById(R.id.indicator_repeat);
		if (v != null)
		{
			switch (mode)
			{
				case OFF:
					v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					v.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					v.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;

				// The later SRC_IN filter replaces the primary color filter set just before it, so
				// ALL_TRACKS ends in activeIconColor.
				case ALL_TRACKS:
					v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					v.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
					v.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					v.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Gate for most UI updates: true only when service and playlist both exist and the service
	 * holds the same list, judged by isSamePlaylist. Broadcasts and seek bar drags are ignored
	 * while the service plays a different list.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return audioService != null
			&& playlist != null
			&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void startBlinkTimer()
	{
		if (blinkTimer != null)
			blinkTimer.start();
	}

	/**
	 * Sets the mode on this playlist, shuffling it for SHUFFLE, and on the service's playlist. The
	 * service's list is shuffled only when it is a different instance from this one, so a shared
	 * instance is not shuffled twice. The mode is saved under PLAYLIST_MODE.
	 */
	private void setShuffleMode(ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		if (audioService != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				servicePlaylist.shuffleMode = mode;
				if (mode == ShuffleMode.SHUFFLE)
				{
					// With no local playlist the service list is shuffled without that check.
					boolean canShuffle = playlist != null
						? !servicePlaylist.isSameInstance(playlist)
						: true;
					if (canShuffle)
						servicePlaylist.shuffle();

				}
			}
		}
		updateShuffleIndicator(mode);

		// Save
		SharedPreferences preferences = getSharedPreferences("com.ralreria.Keroncong.AudioActivity", MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * SHUFFLE only changes the tint and keeps whatever drawable is set; the other modes reset the
	 * drawable to the shuffle icon in the inactive color.
	 */
	private void updateShuffleIndicator(ShuffleMode mode)
	{
		ImageButton v = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (v != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
					v.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					v.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					v.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					v.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					v.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Stores the first fully visible row under listIndex in this activity's private preferences,
	 * where refreshPlaylistView reads it back to restore the scroll. Does nothing before the
	 * layout manager exists.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION, as for an empty list or when no row is fully visible, is stored as 0.
			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;

			SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					// Playback state name and current index are written only when a playlist
					// exists.
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Asks the playlist manager service to read the saved JSON playlist. The outcome comes back as
	 * PLAYLIST_LOADED, handled by PlaylistManagerReceiver, or PLAYLIST_NOT_LOADED, which triggers
	 * expandPlaylist. onCreate passes 0 when a track info dialog was open or being fetched, and
	 * PLAYLIST_MAX_AGE otherwise.
	 */
	private void loadPlaylist(long maxAgeInMillsecs)
	{
		Intent msgIntent = new Intent("com.ralreria.Keroncong.Audio322032.PlaylistManager.action.LOAD", null, this, Audio322032_PlaylistManager.class);
		msgIntent.putExtra("com.ralreria.Keroncong.PlaylistManager.extra.FILENAME", "Audio322032_playlist.json");
		msgIntent.putExtra("com.ralreria.Keroncong.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillsecs);
		startService(msgIntent);
	}

	/**
	 * Starts a full rebuild of the playlist by the manager service. The manager first receives a
	 * playlist carrying the id, the stored shuffle and repeat modes and this class as owner; the
	 * intent then names the four resource arrays to expand and asks for the result to be saved.
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING status later stops the spinner started here.
	 */
	private void expandPlaylist()
	{
		Intent msgIntent = new Intent("com.ralreria.Keroncong.Audio322032.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio322032_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.playlistId = "Audio322032/playlist_803546_633959_322032";
		builder.expandMode = ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		// Set before startService so the target playlist is in place when the EXPAND intent is
		// sent.
		Audio322032_PlaylistManager.setCurrentPlaylist(builder.build());

		msgIntent.putExtra("com.ralreria.Keroncong.PlaylistManager.extra.FILES_RES_ID", R.array.Audio322032_track_files);
		msgIntent.putExtra("com.ralreria.Keroncong.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio322032_track_titles);
		msgIntent.putExtra("com.ralreria.Keroncong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio322032_track_descriptions);
		msgIntent.putExtra("com.ralreria.Keroncong.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio322032_track_types);
		msgIntent.putExtra("com.ralreria.Keroncong.PlaylistManager.extra.FILENAME", "Audio322032_playlist.json");
		msgIntent.putExtra("com.ralreria.Keroncong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(msgIntent);
		startRefreshAnimation();
	}

	/**
	 * True only for a non-null url that differs from lastBadUrl; a null url is never new.
	 */
	private boolean isNewUrl(String urlString)
	{
		boolean is = false;
		if (urlString != null
			&& !urlString.equals(lastBadUrl))
		{
			is = true;
		}
		return is;
	}

	/**
	 * Builds the share text for one item. With title "Song", artist "A", no album and year "1999"
	 * the inner text is "Song (A, 1999)"; the url follows after a space when isUrlVisible. Without
	 * a title the url alone is used. The result is passed through the listening_to format string.
	 */
	private String buildListeningText(AudioItem item)
	{
		String text = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				text = title;

				// Adds more info in parenthesis
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// The parenthesis is added only when at least one of artist, album or year is
				// non-empty, and its parts are joined by ", ".
				if (hasArtist || hasAlbum || hasYear)
				{
					text += " (";
					if (hasArtist)
					{
						text += artist;
						if (hasAlbum)
							text += ", " + album;
						if (hasYear)
							text += ", " + year;
					}
					else if (hasAlbum)
					{
						text += album;
						if (hasYear)
							text += ", " + year;
					}
					else if (hasYear)
					{
						text += year;
					}
					text += ")";
				}

				// Adds url if any
				if (item.isUrlVisible())
				{
					if (text.length() > 0)
						text += " ";
					text += item.url;
				}
			}
			else
			{
				// Without a title, use the url if any
				String url = item.url;
				if (url != null && url.length() > 0)
					text = url;
			}
		}
		text = getString(R.string.listening_to, text);
		return text;
	}

	/**
	 * Fills the dialog fields from an item and optional stream metadata, then shows the info
	 * dialog. The item and task are cleared at once; the rest is posted to the handler so dialog
	 * and view work runs on the main thread whichever thread calls this, and the progress dialog
	 * is removed first.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
	{
		// Clear
		trackInfoItem = null;
		trackInfoTask = null;

		// Build state
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				public void run()
				{
					// Remove progress dialog
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					// Handle null strings
					String nl = System.getProperty("line.separator");
					// Reference comparison with the instance TrackMetadata.empty() returns; any
					// other non-null metadata fills the stream section. The title then becomes the
					// item title, a blank line and the stream title when that is non-empty.
					if (metadata != null && metadata != TrackMetadata.empty())
					{
						if (metadata.getTitle().length() > 0)
							trackInfoTitle = item.title + nl + nl + metadata.getTitle();
						else
							trackInfoTitle = item.title;
						StringBuilder sb = new StringBuilder();
						String onlineString;
						// online is numeric; any non-zero value reads as online.
						if (metadata.online != 0)
							onlineString = getString(R.string.metadata_status_online);
						else
							onlineString = getString(R.string.metadata_status_offline);
						sb.append(onlineString).append(nl)
							.append(getString(R.string.metadata_current_listeners
								, metadata.currentListeners, metadata.uniqueListeners))
							.append(nl)
							.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
							.append(nl)
							.append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
							.append(nl).append(getString(R.string.metadata_bitrate, metadata.bitrate));
						trackInfoShoutcast = sb.toString();
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are cleared so onPrepareDialog hides their rows; the
					// scroll offset restarts at the top.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					// Show track info
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewUrl(item.url);
				}
			});
		}
	}

	/**
	 * Static entry points that forward to the private instance methods, for code that holds only
	 * the activity reference.
	 */
	static void showTrackInfo(Audio322032 activity, AudioItem item, TrackMetadata metadata)
	{
		activity.showTrackInfo(item, metadata);
	}

	static void stopRefreshAnimation(Audio322032 activity)
	{
		activity.stopRefreshAnimation();
	}

	static void refreshPlaylistView(Audio322032 activity)
	{
		activity.refreshPlaylistView();
	}

	/**
	 * A new info dialog opens at the top; the finished task and its item are dropped, as
	 * showTrackInfo does.
	 */
	static void updateTrackInfoFields(Audio322032 activity)
	{
		activity.trackInfoScrollY = 0;
		activity.trackInfoTask = null;
		activity.trackInfoItem = null;
	}

	/**
	 * Starts SetRingtoneService for the item at position once each condition holds: external
	 * storage mounted, a playlist, a valid index with an item, a non-live source, and, for
	 * TYPE_RINGTONE only, a phone radio. Each failing condition shows its own long toast instead.
	 */
	private void setRingtoneFromItem(int position, int type)
	{
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(position))
					item = playlist.getItem(position);
				if (item != null)
				{
					// A live source is refused for every sound type.
					if (item.source.isLive())
					{
						Toast.makeText(this
							, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type))
							, Toast.LENGTH_LONG).show();
					}
					else if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this
							, R.string.unable_to_set_ringtone_on_wifi
							, Toast.LENGTH_LONG).show();
					}
					else
					{
						// The playlist folder goes with the item; onPrepareDialog treats asset
						// urls as relative to that folder.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.ralreria.Keroncong.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.ralreria.Keroncong.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.ralreria.Keroncong.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this
				, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type))
				, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Names the sound type for messages; a type other than the three RingtoneManager constants
	 * throws IllegalArgumentException. Each caller here passes one of the three.
	 */
	private String getSoundTypeName(int type)
	{
		String name;
		switch (type)
		{
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/**
	 * A null TelephonyManager counts as having a radio; only PHONE_TYPE_NONE means no radio, which
	 * hides the ringtone entry and refuses ringtone setting.
	 */
	private boolean hasPhoneRadio()
	{
		TelephonyManager telephonyManager
			= (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null
			|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Looked up on first use and cached; a missing view makes the call a no-op.
	 */
	private void setTotalTimeText(String s)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
		{
			totalTimeView.setText(s);
		}
	}

	private void setCurrentTimeText(String s)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
		{
			currentTimeView.setText(s);
		}
	}

	/**
	 * Below API level M writing system settings needs no runtime grant, so true is returned.
	 */
	private boolean canWriteSettings()
	{
		boolean can = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			can = Settings.System.canWrite(this);
		return can;
	}

	/**
	 * Records the pending request and asks the user to allow system settings changes. OK opens the
	 * system write-settings screen for this package with code
	 * PERMISSION_REQUEST_CHANGE_SYSTEM_SETTINGS, and onActivityResult continues with
	 * requestPermissionAndSet. Cancel or the negative button clears the pending request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int arg)
	{
		permissionRequestCode = requestCode;
		permissionRequestArg = arg;

		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int button)
			{
				switch (button)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.ralreria.Keroncong"));
						startActivityForResult(intent, PERMISSION_REQUEST_CHANGE_SYSTEM_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						permissionRequestCode = -1;
						permissionRequestArg = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				// Clear
				permissionRequestCode = -1;
				permissionRequestArg = -1;
			}
		};
		showPermissionDialog(message, listener, cancelListener);
	}

	/**
	 * Second step, needing WRITE_EXTERNAL_STORAGE. If already granted the sound is set at once:
	 * code PERMISSION_REQUEST_ACCESS_WRITE_FOR_ALARM with arg 4 calls setRingtoneFromItem(4,
	 * TYPE_ALARM) and clears the pending fields. Otherwise a rationale dialog or the system prompt
	 * appears and onRequestPermissionsResult finishes the job.
	 */
	private void requestPermissionAndSet(int requestCode, int arg) {
		permissionRequestCode = requestCode;
		permissionRequestArg = arg;
		int checkPermission
			= ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (checkPermission != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this
				, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int button)
					{
						switch (button)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the stored code, which equals requestCode unless another
								// request replaced it while the dialog was open.
								ActivityCompat.requestPermissions(Audio322032.this
									, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}
									, permissionRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								permissionRequestArg = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						// Clear
						permissionRequestCode = -1;
						permissionRequestArg = -1;
					}
				};
				showPermissionDialog(message, listener, cancelListener);
			}
			else
			{
				// Request the permission
				ActivityCompat.requestPermissions(this
					, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }
					, requestCode);
			}
		}
		else // Permission is granted immediately
		{
			// An unknown code matches no case; the pending fields are still cleared.
			switch (requestCode)
			{
				case PERMISSION_REQUEST_ACCESS_WRITE_FOR_RINGTONE:
					setRingtoneFromItem(arg, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_REQUEST_ACCESS_WRITE_FOR_NOTIFICATION:
					setRingtoneFromItem(arg, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_REQUEST_ACCESS_WRITE_FOR_ALARM:
					setRingtoneFromItem(arg, RingtoneManager.TYPE_ALARM);
					break;
			}
			// Clear
			permissionRequestCode = -1;
			permissionRequestArg = -1;
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the button value; back or an
	 * outside touch goes to cancelListener.
	 */
	private void showPermissionDialog(
		String message
		, DialogInterface.OnClickListener listener
		, DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder b
			= new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				;
		b.create().show();
	}

	/**
	 * statusText is updated even when the view is missing.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Makes index current in this playlist and, if the adapter has an item there and the service
	 * is known, hands the playlist to the service and sends a play intent with the index. Nothing
	 * is sent while audioService is null.
	 */
	private void playTrackAt(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
		{
			item = adapter.getItem(index);
		}
		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoplay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.ralreria.Keroncong.extra.TRACK_INDEX", index);
				startService(intent);
				// Dropping the cached title view makes the next updateSeekBar set the title from
				// the service, since it only does so when trackTitleView is null.
				trackTitleView = null;

				// When unbound, the same play intent is used to bind; the connection callback then
				// refreshes the seek bar.
				if (!serviceBound)
				{
					bindRequested = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * Creates the adapter on first use or gives the existing one the current playlist, then
	 * scrolls to the row saved by savePlaybackState, or row 0 if none.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView != null)
		{
			PlaylistAdapter adapter = null;
			if (recyclerView.getAdapter() == null)
			{
				adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio322032);
				recyclerView.setAdapter(adapter);
			}
			else
			{
				adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				int listIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(listIndex);
			}

			// A pending refresh restarts from track 0 only if the service is stopped, or is paused
			// on a different list. Either way the flag is cleared once playlist and service both
			// exist.
			if (refreshPending)
			{
				if (playlist != null && audioService != null)
				{
					boolean isSameAsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped()
						|| (audioService.isPaused()
							&& !isSameAsCurrent))
						playTrackAt(0);
					refreshPending = false;
				}
			}
		}
	}

	/**
	 * Syncs the seek bar with the service. It is enabled only when the service plays this list;
	 * then max is the duration, progress and labels follow the position, the title is filled if no
	 * cached title view exists, the poll restarts while playing and the play and pause buttons are
	 * updated. Otherwise it is only disabled.
	 */
	private void updateSeekBar()
	{
		// Looked up on every call because onStop nulls the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null)
						setTrackTitle(audioService.getTrackTitle());
					int time = audioService.getPosition();
					if (time != -1)
					{
						seekBar.setProgress(time);
						setCurrentTimeText(TimeFormatter.format(time));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					time = audioService.getDuration();
					if (time != -1)
					{
						setTotalTimeText(TimeFormatter.format(time));
					}
					else
					{
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					seekBar.setProgress(0);
				}

				// Set listener
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
					{
						// Only user drags seek, and only while the service plays this list; the
						// label follows the drag either way. Each updateSeekBar call installs a
						// new listener in place of the old one.
						public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser)
						{
							if (fromUser && audioService != null)
							{
								if (isPlayingCurrentPlaylist())
									audioService.seekTo(position);
								setCurrentTimeText(TimeFormatter.format(position));
							}
						}
						public void onStartTrackingTouch(SeekBar seekBar)
						{
						}
						public void onStopTrackingTouch(SeekBar seekBar)
						{
						}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * show is the playing flag and counts only when the service plays this list. Playing shows
	 * pause and hides play, any other case the reverse, so one of the two is visible when both
	 * views exist.
	 */
	private void updatePlayPauseButtons(boolean show)
	{
		if (show && isPlayingCurrentPlaylist())
			show = true;
		else
			show = false;

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setVisibility(show ? View.GONE : View.VISIBLE);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * Puts the animated action view on the refresh item. Before the menu exists the request is
	 * kept in startProgressWhenReady and onCreateOptionsMenu replays it.
	 */
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			// Start animating the refresh icon
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_view);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	/**
	 * Also clears startProgressWhenReady so a later menu build does not restart the spinner.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			// Stop animating the refresh icon
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * -1 means no swatch color, and the active color then comes from the toolbar theme if one is
	 * set. An opaque white swatch, 0xFFFFFFFF, also equals -1 and takes that path. The inactive
	 * color blends the toolbar theme with the active color and stays equal to it without a toolbar
	 * theme. Main controls, title and times get the active color; shuffle and repeat get the
	 * inactive one until their update methods retint them.
	 */
	private void applyThemeColors(int swatchColor)
	{
		// Handle icon colors
		if (swatchColor == -1)
		{
			int toolbarThemeResId = ThemeAttrs.resolveThemeId(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0)
			{
				activeIconColor = ThemeAttrs.themeColor(ThemeAttrs.resolveTheme(this, toolbarThemeResId));
			}
		}
		else
		{
			activeIconColor = swatchColor;
		}
		inactiveIconColor = activeIconColor;
		int toolbarThemeResId = ThemeAttrs.resolveThemeId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0)
		{
			inactiveIconColor = ThemeAttrs.blend(ThemeAttrs.resolveTheme(this, toolbarThemeResId), activeIconColor);
		}

		// Play/Pause
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null)
			playView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null)
			pauseView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

		// Text
		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setTextColor(activeIconColor);
		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setTextColor(activeIconColor);

		// Prev/Next
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null)
			prevView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null)
			nextView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

		// Shuffle / Repeat
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null)
			shuffleView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null)
			repeatView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setTextColor(activeIconColor);
	}

	/**
	 * Stores the current playlist in the manager's static holder, then sends SAVE; the
	 * PLAYLIST_SAVED broadcast needs no action here.
	 */
	private void savePlaylist()
	{
		Intent msgIntent = new Intent("com.ralreria.Keroncong.Audio322032.PlaylistManager.action.SAVE", null, this, Audio322032_PlaylistManager.class);
		msgIntent.putExtra("com.ralreria.Keroncong.PlaylistManager.extra.FILENAME", "Audio322032_playlist.json");
		Audio322032_PlaylistManager.setCurrentPlaylist(playlist);
		startService(msgIntent);
	}

	/**
	 * Inflates the control bar, wires the buttons, sets up the list, restores dialog and refresh
	 * state, then obtains a playlist: built directly from resources when it cannot expand, loaded
	 * through the manager when it can, or left to the manager's pending broadcast when a load or
	 * expand is already running.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Set toolbar title, if any
		setToolbarTitle(R.string.Audio322032_activity_title);

		// Set controls view stub
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null)
			prev.setOnClickListener(this);
		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null)
			next.setOnClickListener(this);

		// Shuffle / Repeat
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
			shuffleIndicator.setOnClickListener(this);
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
			repeatIndicator.setOnClickListener(this);

		// Get track list
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The layout must contain R.id.recycler, since the list is used here without a null check.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Get app id
		if (appId == -1)
			appId = AudioUtils.getAppId(this);

		// Read state
		boolean shouldRefresh = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A non-null item means a fetch was under way when state was saved, which makes an
			// expandable playlist reload with max age 0 below.
			if (trackInfoItem != null)
				shouldRefresh = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Set defaults
		refreshPending = false;

		// Set playlist
		if (!Audio322032_PlaylistManager.isLoadingOrExpanding(this))
		{
			// The manager is idle: whether the resource arrays make the playlist expandable
			// decides between loading the saved list and building it now.
			playlistExpandable = Playlist.isExpandable(this
				, R.array.Audio322032_track_types, R.array.Audio322032_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;

				// Load the saved playlist
				if (showingTrackInfo || shouldRefresh)
					loadPlaylist(0);
				else
					loadPlaylist(PLAYLIST_MAX_AGE);
			}
			else
			{
				// Not expandable: the playlist is built synchronously from the four resource
				// arrays with the stored modes and shown at once.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.playlistId = "Audio322032/playlist_803546_633959_322032";
				builder = builder.withResources(this
					, R.array.Audio322032_track_files
					, R.array.Audio322032_track_titles
					, R.array.Audio322032_track_descriptions
					, R.array.Audio322032_track_types
				);
				builder.expandMode = ExpandMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// The manager is busy and its result arrives as a broadcast. On a fresh start the
			// flags are computed here; after recreation they were restored above.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this
					, R.array.Audio322032_track_types, R.array.Audio322032_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Show refresh status
			if (Audio322032_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// Set controls volume
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Set ad view
		AdManager.attachTo(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Remember rotation
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		// lastRotation keeps the display rotation at creation; nothing else here reads it.
		Display display = wm.getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

		// Apply theme colors
		applyThemeColors(-1);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Asks the shared helper, with the "material" style, whether the parent screen can be reached.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int background, int text)
	{
		// background -1 means no toolbar swatch, so the control bar keeps its color; the text
		// color goes on to applyThemeColors, where -1 selects the theme colors.
		if (background != -1)
		{
			// Set background on music_controls element
			toolbarColor = background;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(text);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio322032_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Repeat items act only with a playlist. Shuffle items change the mode but return unhandled.
	 * Refresh saves the scroll position before the list is rebuilt. Share picks its text from the
	 * service's track, else the list's current item, else the app name.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				// handled stays false, so super.onOptionsItemSelected also receives this item.
				handled = false;
				break;

			// scrollToPosition needs layoutManager, created in onCreate.
			case R.id.goto_current_track:
				if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex()))
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				else
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:

				// Save playback state
				savePlaybackState();
				expandPlaylist();

				handled = true;
				break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			case R.id.share:
			{
				String listeningString = "";

				// Build from audio service, if service has track.
				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getTrackTitle();
					if (title != null && title.length() > 0)
					{
						// A title equal to the no_track placeholder is skipped, leaving the text
						// empty unless a visible url is added, so the app-name fallback can apply.
						String noTrackTitle = getString(R.string.no_track);
						if (!title.equals(noTrackTitle))
							listeningString = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null)
					{
						if (currentItem.isUrlVisible())
						{
							if (listeningString.length() > 0)
								listeningString += " ";
							listeningString += currentItem.url;
						}
					}
				}

				// Otherwise build from list element
				else if (playlist != null)
				{
					// -1 means no current track, and the share text then falls back to the app
					// name.
					int index = playlist.getCurrentIndex();
					if (index != -1)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						listeningString = buildListeningText(currentItem);
					}
				}
				// If still no title use app name
				if (listeningString.length() == 0)
				{
					String appName = AudioUtils.getAppName(this, appId);
					listeningString = getString(R.string.listening_to, appName);
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, listeningString);
				startActivity(shareIntent);
				handled = true;
			}
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share menu
		if (shareActionEnabled) {
			// Share is forced into the toolbar with its icon when enabled, else removed from the
			// menu.
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Refresh
		if (needRefreshAction)
		{
			// Refresh is kept only when needRefreshAction is set, and a spinner requested earlier
			// starts now that the item exists.
			refreshMenuItem = menu.findItem(R.id.refresh);
			// Reflect saved state in button
			if (startProgressWhenReady)
				startRefreshAnimation();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The base class overload finishes building the menu.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Shuffle
		SubMenu shuffleMenu = null;
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null)
		{
			shuffleMenu = shuffleMenuItem.getSubMenu();
			if (shuffleMenu != null)
			{
				// Each time the menu opens, the submenu entries matching the stored modes are
				// checked; a missing submenu or entry is skipped.
				shuffleMenuItem = shuffleMenu.findItem(
					getShuffleMode() == ShuffleMode.SEQUENTIAL
					? R.id.shuffle_mode_off
					: R.id.shuffle_mode_on);
				if (shuffleMenuItem != null)
					shuffleMenuItem.setChecked(true);
			}
		}

		// Repeat
		SubMenu repeatMenu = null;
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null)
		{
			repeatMenu = repeatMenuItem.getSubMenu();
			if (repeatMenu != null)
			{
				RepeatMode repeatMode = getRepeatMode();
				int itemId;
				switch (repeatMode)
				{
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;
				}
				repeatMenuItem = repeatMenu.findItem(itemId);
				if (repeatMenuItem != null)
					repeatMenuItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Keys here must match those read in onCreate. The dialog scroll offset is read from the live
	 * view only while the info dialog shows; otherwise the last stored value is saved.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		if (trackInfoItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		savedInstanceState.putString("LastBad7Html", lastBadUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View contentView = trackInfoView.findViewById(R.id.scrollview);
			if (contentView != null)
			{
				trackInfoScrollY = contentView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Binds the player, registers receivers for service, ringtone and playlist manager broadcasts,
	 * then syncs the seek bar. The bind is asynchronous; while the service is not connected the
	 * final updateSeekBar only disables the seek bar, and onServiceConnected runs it again.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// Get player type
		playerMode = PodcastPreferences.getPlayerType(this);

		// Start and bind player
		if (!serviceBound && !bindRequested) {
			// BIND_AUTO_CREATE creates the service if needed; player type 0 is passed as in the
			// play intent.
			bindRequested = true;
			Intent intent = new Intent("com.ralreria.Keroncong.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.ralreria.Keroncong.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Receive service broadcasts
		if (audioServiceReceiver == null) {
			// The receivers are null after onStop, so each start registers each of them once.
			IntentFilter audioReceiverFilter
					= new IntentFilter("com.ralreria.Keroncong.broadcast.STATE_CHANGED");
			audioReceiverFilter.addAction("com.ralreria.Keroncong.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioReceiverFilter.addAction("com.ralreria.Keroncong.broadcast.POSITION_CHANGED");
			audioReceiverFilter.addAction("com.ralreria.Keroncong.broadcast.TRACK_CHANGED");
			audioReceiverFilter.addAction("com.ralreria.Keroncong.broadcast.ERROR");
			audioReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, audioReceiverFilter);
		}

		// Receive set ringtone broadcasts
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter
					= new IntentFilter("com.ralreria.Keroncong.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.ralreria.Keroncong.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, ringtoneFilter);
		}

		// Receive playlist broadcasts
		if (playlistReceiver == null) {
			IntentFilter playlistFilter
					= new IntentFilter("com.ralreria.Keroncong.Audio322032.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.ralreria.Keroncong.Audio322032.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.ralreria.Keroncong.Audio322032.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.ralreria.Keroncong.Audio322032.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.ralreria.Keroncong.Audio322032.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, playlistFilter);
		}

		// Sync view with service state
		updateSeekBar();
	}

	/**
	 * Coming back from stopped, an expandable list is refreshed from the manager's last status:
	 * EXPANDED starts a new expand and SAVED reloads the saved list. Ads are reloaded as well.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.reload();
			PlaylistStatus playlistManagerStatus = Audio322032_PlaylistManager.readStatus(this);
			if (playlistManagerStatus == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (playlistManagerStatus == PlaylistStatus.SAVED)
				loadPlaylist(PLAYLIST_MAX_AGE);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Saves the scroll row and playback state on every pause.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		// Save state
		savePlaybackState();

		// retainingInstance is true only between onRetainCustomNonConfigurationInstance and the
		// next onPause.
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds from the player, which keeps playing, unregisters the three receivers
	 * and resets cached views and the blink.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Save playlist
		if (playlistExpandable && !Audio322032_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		// Cancel tasks no longer in use
		if (cacheSyncTask != null) {
			// cancel(true) may interrupt the background loop, which also checks isCancelled before
			// each item.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Allow service to continue in background,
		// but stop local updates.
		if (serviceBound || bindRequested) {
			// bindRequested covers a bind whose connection has not arrived yet, which still has to
			// be unbound.
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cleared so the next updateSeekBar and setTrackTitle look them up again.
		trackTitleView = null;
		seekBar = null;

		// Stop refresh animation
		stopRefreshAnimation();

		// The service connection starts the blink timer again when the screen comes back paused
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Cancels a running info fetch and drops the service reference.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Cancel track info task
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		// Clear references
		audioService = null;
	}

	/**
	 * Play hands this playlist to the service and plays its current index, or 0 without a
	 * playlist. Previous and next go to the service when it plays this list; otherwise they only
	 * move this list's current index and redraw the rows. Shuffle toggles, and repeat cycles OFF,
	 * ONE_TRACK, ALL_TRACKS, then OFF again, each with a toast.
	 */
	@Override
	public void onClick(View v)
	{
		int id;

		if (v != null)
			id = v.getId();
		else
			return;

		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.ralreria.Keroncong.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.ralreria.Keroncong.extra.PLAYER_TYPE", 0);
				startService(intent);
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			if (isPlayingCurrentPlaylist())
			{
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingCurrentPlaylist())
			{
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.advance(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == ShuffleMode.SEQUENTIAL)
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode)
			{
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	/**
	 * Builds the menu for the row at index. Each entry uses the index as item id and its action as
	 * group id, which onContextItemSelected reads back. An invalid index or no playlist leaves the
	 * menu empty.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int index)
	{
		if (playlist != null)
		{
			if (playlist.isValidIndex(index))
			{
				AudioItem item = playlist.getItem(index);
				if (item != null)
				{
					menu.setHeaderTitle(item.title);
					// Track info is offered only when the item exists; otherwise the generic menu
					// title is used.
					menu.add(MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
				}
				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				// Ringtone only on devices with a phone radio
				if (ringtoneMenuEnabled && hasPhoneRadio())
					menu.add(MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
				if (notificationMenuEnabled)
					menu.add(MENU_GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
				if (alarmMenuEnabled)
					menu.add(MENU_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
				if (shareMenuEnabled)
					menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	// Show dialogs

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Builds each managed dialog when it is first shown or after removeDialog dropped it;
		// content is filled in onPrepareDialog. OK or cancel on the info dialog clears
		// showingTrackInfo, so later saves no longer record it as open.
		Dialog dialog;
		switch(id)
		{
			case DIALOG_TRACK_INFO:
				{
					LayoutInflater inflater = LayoutInflater.from(this);
					trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
					android.support.v7.app.AlertDialog.Builder builder
						= new android.support.v7.app.AlertDialog.Builder(this)
							.setTitle(R.string.audio_context_menu_track_info)
							.setView(trackInfoView)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int id) {
										showingTrackInfo = false;
									}
								})
							.setOnCancelListener(new DialogInterface.OnCancelListener()
								{
									public void onCancel(DialogInterface dialog) {
										showingTrackInfo = false;
									}
								})
							;
					dialog = builder.create();
				}
				break;

			case DIALOG_GETTING_TRACK_INFO:
				{
					ProgressDialog progressDialog = new ProgressDialog(this);
					dialog = progressDialog;
					progressDialog.setMessage(getString(R.string.getting_track_info));
					progressDialog.setIndeterminate(true);
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						// Listens for "Cancel" event
						public void onCancel(DialogInterface dialog)
						{
							// Cancelling the progress dialog cancels the fetch, clears item and
							// task and drops the dialog; with no task running the dialog simply
							// closes.
							if (trackInfoTask != null)
							{
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								trackInfoItem = null;
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						}
					});
				}
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Runs on every showDialog. For the info dialog it fills the title, hides each of the artist,
	 * album, year, stream and description sections whose text is null or empty, and restores the
	 * scroll offset. For the progress dialog it starts the fetch suited to the item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null)
				{
					// A null or empty title shows the track_has_no_title text.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						titleView.setText(trackInfoTitle);
					else
						titleView.setText(getString(R.string.track_has_no_title));
				}

				// Show or hide artist
				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeadingView != null)
						artistHeadingView.setVisibility(View.VISIBLE);
					if (artistLineView != null)
						artistLineView.setVisibility(View.VISIBLE);
					if (artistTextView != null)
					{
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeadingView != null)
						artistHeadingView.setVisibility(View.GONE);
					if (artistLineView != null)
						artistLineView.setVisibility(View.GONE);
					if (artistTextView != null)
						artistTextView.setVisibility(View.GONE);
				}

				// Show or hide album
				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeadingView != null)
						albumHeadingView.setVisibility(View.VISIBLE);
					if (albumLineView != null)
						albumLineView.setVisibility(View.VISIBLE);
					if (albumTextView != null)
					{
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeadingView != null)
						albumHeadingView.setVisibility(View.GONE);
					if (albumLineView != null)
						albumLineView.setVisibility(View.GONE);
					if (albumTextView != null)
						albumTextView.setVisibility(View.GONE);
				}

				// Show or hide year
				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeadingView != null)
						yearHeadingView.setVisibility(View.VISIBLE);
					if (yearLineView != null)
						yearLineView.setVisibility(View.VISIBLE);
					if (yearTextView != null)
					{
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeadingView != null)
						yearHeadingView.setVisibility(View.GONE);
					if (yearLineView != null)
						yearLineView.setVisibility(View.GONE);
					if (yearTextView != null)
						yearTextView.setVisibility(View.GONE);
				}

				// Show or hide shoutcast
				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeadingView != null)
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					if (shoutcastLineView != null)
						shoutcastLineView.setVisibility(View.VISIBLE);
					if (shoutcastTextView != null)
					{
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeadingView != null)
						shoutcastHeadingView.setVisibility(View.GONE);
					if (shoutcastLineView != null)
						shoutcastLineView.setVisibility(View.GONE);
					if (shoutcastTextView != null)
						shoutcastTextView.setVisibility(View.GONE);
				}

				// Show or hide description
				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeadingView != null)
						descriptionHeadingView.setVisibility(View.VISIBLE);
					if (descriptionLineView != null)
						descriptionLineView.setVisibility(View.VISIBLE);
					if (descriptionTextView != null)
					{
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);

						// Restore scroll position
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posted so the scroll runs after the dialog lays out its content;
							// trackInfoScrollY is read when the runnable runs.
							scrollView.post(new Runnable()
							{
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeadingView != null)
						descriptionHeadingView.setVisibility(View.GONE);
					if (descriptionLineView != null)
						descriptionLineView.setVisibility(View.GONE);
					if (descriptionTextView != null)
						descriptionTextView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			// trackInfoItem was set by the context menu, or restored after recreation.
			final AudioItem item = trackInfoItem;
			if (item != null)
			{
				// Live streams get a metadata fetch on their url; other items are read from an
				// asset descriptor or from their url.
				if (item.source.isLive())
				{
					// A live stream whose url equals lastBadUrl skips the network fetch and shows
					// the dialog with empty metadata.
					if (isNewUrl(item.url))
					{
						trackInfoItem = item;
						Audio322032LoadCallback listener = new Audio322032LoadCallback(this, item);
						MetadataFetchTask rawTrackInfoTask = new MetadataFetchTask(listener);
						trackInfoTask = rawTrackInfoTask;
						rawTrackInfoTask.execute(new String[] { item.url });
					}
					else
					{
						showTrackInfo(item, TrackMetadata.empty());
					}
				}
				else
				{
					trackInfoItem = item;
					Audio322032TrackInfoCallback listener = new Audio322032TrackInfoCallback(this, item);
					if (item.isAsset())
					{
						AssetInfoTask rawTrackInfoTask = new AssetInfoTask(listener);
						trackInfoTask = rawTrackInfoTask;
						try
						{
							String url = item.url;
							// Asset urls are relative to the playlist folder. With folder "music"
							// and url "a.mp3" the asset opened is "music/a.mp3"; a null or empty
							// folder, or a playlist still loading after a restart, uses the url as is.
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder))
								url = folder + "/" + url;
							// openFd opens the file inside the app's assets and throws IOException
							// when the asset is missing or cannot be opened as a descriptor.
							AssetFileDescriptor afd = this.getAssets().openFd(url);
							rawTrackInfoTask.execute(new AssetFileDescriptor[] { afd });
						}
						catch (IOException e)
						{
							e.printStackTrace();
							// On failure the task and item are cleared and
							// Audio322032ShowTrackInfoTask is posted with the item instead.
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null)
							{
								handler.post(new Audio322032ShowTrackInfoTask(this, item));
							}
						}
					}
					else
					{
						FileInfoTask rawTrackInfoTask = new FileInfoTask(listener);
						trackInfoTask = rawTrackInfoTask;
						rawTrackInfoTask.execute(new String[] { item.url });
					}
				}
			}
			else
			{
				// Without an item Audio322032UnableToGetTrackInfo is posted to the handler.
				if (handler != null)
				{
						handler.post(new Audio322032UnableToGetTrackInfo(this));
				}
			}
		}
	}

	/**
	 * Finishes a storage permission request for the stored track position. An empty result array,
	 * as on cancel, or a denial sets nothing. The pending fields are cleared afterwards for every
	 * request code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
		String permissions[], int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_REQUEST_ACCESS_WRITE_FOR_RINGTONE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setRingtoneFromItem(
						permissionRequestArg, RingtoneManager.TYPE_RINGTONE);

				}
				break;
			}
			case PERMISSION_REQUEST_ACCESS_WRITE_FOR_NOTIFICATION: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setRingtoneFromItem(
						permissionRequestArg, RingtoneManager.TYPE_NOTIFICATION);

				}
				break;
			}
			case PERMISSION_REQUEST_ACCESS_WRITE_FOR_ALARM: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setRingtoneFromItem(
						permissionRequestArg, RingtoneManager.TYPE_ALARM);

				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		permissionRequestCode = -1;
		permissionRequestArg = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		switch (requestCode)
		{
			case PERMISSION_REQUEST_CHANGE_SYSTEM_SETTINGS:
				// Back from the write-settings screen: if writing is now allowed the storage
				// permission step follows with the stored code and position; otherwise they are
				// cleared.
				if (canWriteSettings())
				{
					// Both fields must still be set, so a request cleared meanwhile does nothing.
					if (permissionRequestCode != -1 && permissionRequestArg != -1)
						requestPermissionAndSet(permissionRequestCode, permissionRequestArg);
				}
				else
				{
					// Clear
					permissionRequestCode = -1;
					permissionRequestArg = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * The item id is the track position and the group the action, as set in
	 * onCreateTrackContextMenu; id -1 goes to super. Sound entries check write-settings access
	 * first and storage permission second. Download entries use the bound cache service when
	 * present, else an intent. Pause, stop and restart act on the service only for this list's
	 * current track.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position;
		boolean handled = true;
		position = item.getItemId();

		if (position != -1)
		{
			int groupId = item.getGroupId();
			switch (groupId)
			{
				case MENU_GROUP_RINGTONE:
					if (ringtoneMenuEnabled)
					{
						if (canWriteSettings())
							requestPermissionAndSet(PERMISSION_REQUEST_ACCESS_WRITE_FOR_RINGTONE, position);
						else
							requestWriteSettingsPermission(PERMISSION_REQUEST_ACCESS_WRITE_FOR_RINGTONE, position);
					}
					break;

				case MENU_GROUP_NOTIFICATION:
					if (notificationMenuEnabled)
					{
						if (canWriteSettings())
							requestPermissionAndSet(PERMISSION_REQUEST_ACCESS_WRITE_FOR_NOTIFICATION, position);
						else
							requestWriteSettingsPermission(PERMISSION_REQUEST_ACCESS_WRITE_FOR_NOTIFICATION, position);
					}
					break;

				case MENU_GROUP_ALARM:
					if (alarmMenuEnabled)
					{
						if (canWriteSettings())
							requestPermissionAndSet(PERMISSION_REQUEST_ACCESS_WRITE_FOR_ALARM, position);
						else
							requestWriteSettingsPermission(PERMISSION_REQUEST_ACCESS_WRITE_FOR_ALARM, position);
					}
					break;

				// Share text for the chosen row; a missing item or playlist shows a toast and no
				// share sheet.
				case MENU_GROUP_SHARE:
					if (shareMenuEnabled)
					{
						Intent shareIntent = null;
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null)
							{
								String listeningString = buildListeningText(audioItem);
								if (listeningString.length() == 0)
								{
									String appName = AudioUtils.getAppName(this, appId);
									listeningString = getString(R.string.listening_to, appName);
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, listeningString);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null)
						{
							startActivity(shareIntent);
						}
					}
					break;

				case MENU_GROUP_TRACK_INFO:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							// Set item and call Dialog
							trackInfoItem = audioItem;
							// Showing the progress dialog runs onPrepareDialog, which starts the
							// fetch for trackInfoItem.
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;

				// REQUEST downloads with autoplay on, QUEUE with autoplay off; live and
				// non-downloadable items are ignored by both.
				case MENU_GROUP_REQUEST:

					// Download the item and play it when done
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive())
						{
							if (cacheService != null)
							{
								cacheService.download(audioItem.url, false, true);
							}
							else
							{
								// Queue the item for download
								Intent msgIntent
									= new Intent("com.ralreria.Keroncong.AudioCache.action.DOWNLOAD", null
										, getApplicationContext(), AudioCacheService.class);
								msgIntent.putExtra("com.ralreria.Keroncong.extra.FROM_URI", audioItem.url);
								// The intent path is taken while the cache service is not bound.
								msgIntent.putExtra("com.ralreria.Keroncong.extra.AUTOPLAY", true);
								startService(msgIntent);
							}
						}
					}
					break;

				case MENU_GROUP_QUEUE:

					// Queue the item for download
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive())
						{
							if (cacheService != null)
							{
								cacheService.download(audioItem.url, false, false);
							}
							else
							{
								// Queue the item for download
								Intent msgIntent
									= new Intent("com.ralreria.Keroncong.AudioCache.action.DOWNLOAD", null
										, getApplicationContext(), AudioCacheService.class);
								msgIntent.putExtra("com.ralreria.Keroncong.extra.FROM_URI", audioItem.url);
								msgIntent.putExtra("com.ralreria.Keroncong.extra.AUTOPLAY", false);
								startService(msgIntent);
							}
						}
					}
					break;

				// Cancelling needs the bound cache service; without it nothing happens.
				case MENU_GROUP_CANCEL:

					// Cancel the download if in progress or queued.
					if (playlist != null && cacheService != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							cacheService.cancelDownload(audioItem.url);
						}
					}
					break;

				// Play and resume both call playTrackAt, which sends a play intent for the
				// position.
				case MENU_GROUP_PLAY:
				case MENU_GROUP_RESUME:

					// Play the track.
					playTrackAt(position);
					break;

				// Pauses only when the service plays this list and position is its current track.
				case MENU_GROUP_PAUSE:

					// Pause the track if current and playing.
					boolean canPause = audioService != null && playlist != null;
					canPause = canPause && playlist.isSamePlaylist(audioService.getPlaylist());
					canPause = canPause && playlist.isCurrentIndex(position);
					if (canPause)
					{
						audioService.startIndex = 0;
						audioService.setAutoplay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;

				case MENU_GROUP_STOP:

					// Stop the track if current and playing.
					boolean canStop = audioService != null && playlist != null;
					canStop = canStop && playlist.isSamePlaylist(audioService.getPlaylist());
					canStop = canStop && playlist.isCurrentIndex(position);
					if (canStop)
					{
						audioService.startIndex = 0;
						audioService.setAutoplay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;

				// For the current track of the playing list: seek to 0 and reset the stored
				// progress. For any other track only the stored progress is reset, which needs the
				// bound cache service. Rows redraw when something changed.
				case MENU_GROUP_RESTART:

					// Restart the track if current, and reset its saved progress.
					if (audioService != null && playlist != null)
					{
						boolean canSetTrack = playlist.isSamePlaylist(audioService.getPlaylist());
						canSetTrack = canSetTrack && playlist.isCurrentIndex(position);
						boolean updateView = false;
						if (canSetTrack)
						{
							// Set index, pause, and seek to beginning
							audioService.startIndex = 0;
							audioService.setAutoplay(false);
							audioService.seekTo(0);

							// Set progress
							if (cacheService != null)
								cacheService.setProgress(playlist.getUrl(position), 0);
							updateView = true;
						}
						else
						{
							if (cacheService != null)
							{
								cacheService.setProgress(playlist.getUrl(position), 0);
								updateView = true;
							}
						}
						// Tell the adapter to update the UI
						if (updateView)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;

				// Deletes the cached file through the bound service or, when unbound, through a
				// DELETE intent.
				case MENU_GROUP_REMOVE:

					// Delete the cached file of the item.
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							if (cacheService != null)
							{
								cacheService.deleteCachedFile(audioItem.url);
							}
							else
							{
								Intent msgIntent = new Intent("com.ralreria.Keroncong.AudioCache.action.DELETE", null
									, getApplicationContext(), AudioCacheService.class);
								msgIntent.putExtra("com.ralreria.Keroncong.extra.FROM_URI", audioItem.url);
								startService(msgIntent);
							}
						}
					}
					break;

				// Groups not handled here go to super.
				default:
					handled = super.onContextItemSelected(item);
					break;
			}
		}
		else
		{
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	/**
	 * Registered in onStart for the set and error broadcasts of SetRingtoneService; onReceive
	 * reads the action and changes nothing in the activity.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.ralreria.Keroncong.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.ralreria.Keroncong.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/** Receives the broadcasts of the AudioService. */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts while the service plays a different list are ignored, so its playback
			// does not move this screen's seek bar or title.
			if (isPlayingCurrentPlaylist())
			{
				if ("com.ralreria.Keroncong.broadcast.STATE_CHANGED".equals(action))
				{
					// A missing or unknown state name ends handling through the catch below.
					String stateName = intent.getStringExtra("com.ralreria.Keroncong.extra.STATE");
					int playerType = intent.getIntExtra("com.ralreria.Keroncong.extra.PLAYER_TYPE", 0);
					PlaybackState state;
					try
					{
						state = PlaybackState.valueOf(stateName);
					}
					catch (NullPointerException | IllegalArgumentException e)
					{
						// No STATE extra, or one that is not a PlaybackState name
						return;
					}
					switch (state)
					{
						// Stopped resets the position to 0:00, shows play, stops the blink and
						// clears the title unless it shows the no_track text.
						case Stopped:
							if (seekBar == null)
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							if (blinkTimer != null)
							{
								if (currentTimeView != null)
								{
									blinkTimer.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							// Clear title
							if (statusText != null)
							{
								if (!statusText.equals(getString(R.string.no_track)))
									setTrackTitle("");
							}
							break;

						// Preparing shows the new title and the pause button before playback
						// begins, with the position reset.
						case Preparing:
							if (audioService != null)
								setTrackTitle(audioService.getTrackTitle());
							updatePlayPauseButtons(true);
							if (blinkTimer != null)
							{
								if (currentTimeView != null)
								{
									blinkTimer.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTimeText("0:00");
							break;

						case Playing:
							// updateSeekBar sets max and progress and restarts the once-a-second
							// poll.
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (blinkTimer != null)
							{
								if (currentTimeView != null)
								{
									blinkTimer.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							break;

						// Paused starts the blink of the current time.
						case Paused:
							updatePlayPauseButtons(false);
							startBlinkTimer();
							break;
					}

					// Update items to show status
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}

				else if ("com.ralreria.Keroncong.broadcast.POSITION_CHANGED".equals(action))
				{
					// seekBar is null between onStop and the next updateSeekBar, and position
					// updates are skipped then.
					if (seekBar != null)
					{
						int value = intent.getIntExtra("com.ralreria.Keroncong.extra.SEEK_POSITION", 0);
						seekBar.setProgress(value);
						setCurrentTimeText(TimeFormatter.format(value));
					}
				}

				else if ("com.ralreria.Keroncong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					// Empty text becomes the no_track text. Non-empty text arriving while the
					// service is stopped becomes "" unless the title shows no_track; a stopped
					// player sending "Song" while the title reads "Old" clears the title.
					String text = intent.getStringExtra("com.ralreria.Keroncong.extra.NOW_PLAYING_TEXT");
					if (text == null || text.length() == 0)
					{
						text = getString(R.string.no_track);
					}
					else
					{
						if (audioService != null)
						{
							if (audioService.getPlaybackState() == PlaybackState.Stopped)
							{
								// Clear title
								if (statusText != null)
								{
									if (!statusText.equals(getString(R.string.no_track)))
										text = "";
								}
							}
						}
					}
					setTrackTitle(text);
				}

				else if ("com.ralreria.Keroncong.broadcast.TRACK_CHANGED".equals(action))
				{
					// Nothing to do
				}

				else if ("com.ralreria.Keroncong.broadcast.ERROR".equals(action))
				{
					// An error message replaces the title; a missing message changes nothing.
					String text = intent.getStringExtra("com.ralreria.Keroncong.extra.ERROR_MESSAGE");
					if (text != null)
					{
						setTrackTitle(text);
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	* Syncs the cache states of the playlist items with the player state
	* in the background, and refreshes the list when something changed.
	*/
	final class CacheSyncTask extends AsyncTask
	{
		/** The activity that owns this async task. */
		Audio322032 activity;

		/**
		 * Walks each playlist item the cache knows. A downloaded entry whose file is gone, or
		 * whose storage is unavailable, loses its downloaded mark. With the service known, QUEUED
		 * entries are queued again when downloads are allowed, stale PLAYING, STREAMING or PAUSED
		 * marks become STOPPED, and the service's current item then gets STREAMING, PLAYING or
		 * PAUSED. Returns whether anything changed; cancellation is checked before each item.
		 */
		@Override
		@SuppressWarnings({"rawtypes", "unchecked"})
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			if (activity.playlist != null && activity.cacheService != null)
			{
				boolean storageAvailable
					= CacheConditions.isStorageAvailable();
				boolean downloadAllowed
					= CacheConditions.isDownloadAllowed();
				if (activity.audioService != null)
				{
					boolean currentListIsPlaying
						= activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When another list plays, current is AudioItem.empty(); the reset below then
					// follows from currentListIsPlaying being false.
					AudioItem current
						= currentListIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int length = activity.playlist.size();
					for (int i = 0; i < length; i++)
					{
						// Cancel this task asap
						if (isCancelled())
							break;

						// Update item
						AudioItem listItem = activity.playlist.getItem(i);
						if (listItem != null)
						{
							String url = listItem.url;
							boolean listItemIsPlaying = listItem.isSameAs(current);
							if (activity.cacheService.contains(url))
							{
								// Mark as not downloaded if the file can't be used
								CacheItem cacheItem = activity.cacheService.getItem(url);
								if (cacheItem.downloaded)
								{
									boolean found
										= storageAvailable
											&& activity.cacheService != null
											&& (url != null
											&& url.length() > 0)
											&& new File(activity.cacheService.getPath(url)).exists();
									if (!found)
									{
										activity.cacheService.setDownloaded(url, false);
										changed = true;
									}
								}

								// Re-queue from interrupted downloads
								// or remove playing item if stopped
								CacheItem.CacheStatus status = cacheItem.status;
								// Downloads left QUEUED are queued again only when downloads
								// are allowed, and live or non-cacheable items are skipped.
								if (downloadAllowed && status == CacheItem.CacheStatus.QUEUED)
								{
									// Ignore tracks that can't download
									boolean cacheable
										= listItem.isDownloadable()
											&& !listItem.source.isLive();
									if (cacheable)
										activity.cacheService.download(listItem.url, false, false);
								}

								// Set status of playing or streaming track to
								// stopped if neither played nor streamed
								else
								{
									// A PLAYING, STREAMING or PAUSED mark that no longer belongs
									// to the service's current track is reset to STOPPED. A stale
									// mark from an earlier track would otherwise stay in the list.
									boolean isPlaying
										= status == CacheItem.CacheStatus.PLAYING
											|| status == CacheItem.CacheStatus.STREAMING
											|| status == CacheItem.CacheStatus.PAUSED;
									if (isPlaying)
									{
										boolean mustUpdate
											= !currentListIsPlaying
											|| !listItemIsPlaying;
										if (mustUpdate)
										{
											// Set the playing or streaming item to be stopped
											activity.cacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
											changed = true;
										}
									}
								}
							}
							// This runs for the current item whether or not the cache knows its
							// url, and while playing or paused the status is written on each pass,
							// so changed becomes true each time.
							if (currentListIsPlaying && listItemIsPlaying)
							{
								// Flag current audio as streaming
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setStatus(url, CacheItem.CacheStatus.STREAMING);
										changed = true;
									}
									else
									{
										activity.cacheService.setStatus(url, CacheItem.CacheStatus.PLAYING);
										changed = true;
									}
								}
								// Or flag current audio as paused
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setStatus(url, CacheItem.CacheStatus.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without the service only the missing-file check runs.
					int length = activity.playlist.size();
					for (int i = 0; i < length; i++)
					{
						// Cancel this task asap
						if (isCancelled())
							break;

						AudioItem listItem = activity.playlist.getItem(i);
						if (listItem != null)
						{
							String url = listItem.url;
							if (activity.cacheService.contains(url))
							{
								CacheItem cacheItem = activity.cacheService.getItem(url);
								if (cacheItem.downloaded)
								{
									boolean found
										= storageAvailable
											&& activity.cacheService != null
											&& (url != null
											&& url.length() > 0)
											&& new File(activity.cacheService.getPath(url)).exists();
									if (!found)
									{
										activity.cacheService.setDownloaded(url, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			// Boxed so it passes through the raw AsyncTask result type.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Redraws the rows only when something changed and the task was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object o) {
			Boolean changed = (Boolean)o;
			if (!isCancelled())
			{
				if (changed)
				{
					// Tell the adapter to update the UI
					if (activity.recyclerView != null)
					{
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Mirrors getRepeatMode: the name stored under PLAYLIST_MODE wins, SEQUENTIAL is the default,
	 * and an unknown name makes valueOf throw.
	 */
	private ShuffleMode getShuffleMode()
	{
		ShuffleMode mode = null;
		SharedPreferences preferences = getSharedPreferences("com.ralreria.Keroncong.AudioActivity", MODE_PRIVATE);
		if (preferences != null)
		{
			String modeString = preferences.getString(
				"PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
			mode = ShuffleMode.valueOf(modeString);
		}
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Merges the service's state into a newly loaded playlist. With no service playlist the new
	 * list is handed over as is. A service list that isEqualTo the field playlist, which both
	 * callers have just set to the new list, only has its playback state copied. A service list of
	 * another identity makes it return without touching the service. Otherwise the service's
	 * current track is located in the new list and made current before handing it over.
	 */
	private void applyPlaylistFromService(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				if (!servicePlaylist.isEqualTo(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;

					// Keep the track the service is on
					int index = servicePlaylist.getCurrentIndex();
					// The service list's own index is kept when its item there matches the
					// service's current item; index 3 holding the playing track gives 3. Otherwise
					// the new list is searched by item, then by url, and -1 leaves the new list's
					// index unchanged.
					if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								index = newPlaylist.indexOfUrl(currentItem.url);
						}
						else
						{
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// Runs for any non-null service list that got this far, including the equal-list
				// case.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Applies manager results. LOADED and EXPANDED replace the playlist with the manager's, apply
	 * the stored modes, merge the service state and redraw; LOADED also saves and resyncs the seek
	 * bar and blink, and EXPANDED stops the spinner. NOT_LOADED starts an expand, and an
	 * ERROR_EXPANDING status stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.ralreria.Keroncong.Audio322032.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Check if this is already the same playlist
				boolean alreadyPlaying = audioService != null
					&& (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSamePlaylist(playlist));

				// alreadyPlaying was computed against the old playlist, before it is replaced
				// here; it is also true when the service holds no list.
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				// Get the current playlist held by the playlist manager
				Playlist pl = Audio322032_PlaylistManager.getCurrentPlaylist();
				// A null manager playlist leaves the screen unchanged.
				if (pl != null)
				{
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					applyPlaylistFromService(playlist);

					// Update view
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Save refreshed playlist
					savePlaylist();

					// Hands the new list to the service, which applyPlaylistFromService may
					// already have done.
					if (alreadyPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// Update seekbar progress
					updateSeekBar();

					// Update blink timer
					if (audioService != null && isPlayingCurrentPlaylist())
					{
						if (audioService.getPlaybackState() == PlaybackState.Paused)
							startBlinkTimer();
					}
				}
			}

			else if ("com.ralreria.Keroncong.Audio322032.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}

			else if ("com.ralreria.Keroncong.Audio322032.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Check if this is already the same playlist
				boolean alreadyPlaying = audioService != null
					&& (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSamePlaylist(playlist));

				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				// Get the current playlist held by the playlist manager
				Playlist pl = Audio322032_PlaylistManager.getCurrentPlaylist();
				if (pl != null)
				{
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					applyPlaylistFromService(playlist);

					// Update view
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (alreadyPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The spinner stops even when the manager had no playlist.
				stopRefreshAnimation();
			}

			else if ("com.ralreria.Keroncong.Audio322032.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Nothing to do
			}

			else if ("com.ralreria.Keroncong.Audio322032.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.ralreria.Keroncong.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// valueOf throws for a status name that is not a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	@Override
	public final void onTrackSelected(int index)
	{
		// Negative indexes, such as RecyclerView.NO_POSITION, are ignored; others play that track.
		if (index >= 0)
		{
			playTrackAt(index);
		}
	}

}
