/*
 * Holds at most one MediaPlayer, built per track in load and dropped in release; onStartCommand
 * turns actions into play, pause, stop or a move through the playlist. setState is the one place
 * the state changes: it mirrors the state into the held playlist, runs a once-a-second position
 * broadcast only while Playing, and sends STATE_CHANGED. Failures while loading or reported by the
 * player go through fail, which halts before broadcasting ERROR. NEXT, PREVIOUS and completion ask
 * the playlist to move; when it cannot, the service stops itself.
 */
package com.ralreria.Keroncong;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the playlist a screen hands over, with MediaPlayer. Screens bind it to read its state
 * and send it commands with startService; it plays on after they unbind. State changes are
 * broadcast, the getters are the source of truth.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	public static final String ACTION_START = "com.ralreria.Keroncong.audio.action.START";
	public static final String ACTION_PLAY = "com.ralreria.Keroncong.audio.action.PLAY";
	public static final String ACTION_PAUSE = "com.ralreria.Keroncong.audio.action.PAUSE";
	public static final String ACTION_STOP = "com.ralreria.Keroncong.audio.action.STOP";
	public static final String ACTION_NEXT = "com.ralreria.Keroncong.audio.action.NEXT";
	public static final String ACTION_PREVIOUS = "com.ralreria.Keroncong.audio.action.PREVIOUS";

	private static final String BROADCAST = "com.ralreria.Keroncong.broadcast.";
	private static final String EXTRA = "com.ralreria.Keroncong.extra.";
	/**
	 * Milliseconds between POSITION_CHANGED broadcasts while Playing.
	 */
	private static final long POSITION_INTERVAL = 1000;

	/** Start point for an automatic start; no caller turns autoplay on */
	public int startIndex;
	private boolean autoplay;

	private volatile Playlist playlist;
	private volatile PlaybackState state = PlaybackState.Stopped;
	/**
	 * Used by getRepeatMode only when no playlist is held; a held playlist's own mode wins.
	 */
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

	private MediaPlayer player;
	/**
	 * True only from onPrepared until the next release; getPosition and getDuration return -1
	 * otherwise.
	 */
	private boolean prepared;
	private boolean pauseWhenPrepared;
	/**
	 * -1 means no seek is waiting; seekTo stores one while the player is still preparing, and
	 * onPrepared applies it.
	 */
	private int pendingSeek = -1;
	/** Item being played and its data source (asset path or URL), kept apart from the playlist cursor */
	private volatile AudioItem currentItem;
	private String currentSource;
	private volatile String trackTitle = "";

	/**
	 * Posts on the thread that built the service, so positionUpdater runs there.
	 */
	private final Handler handler = new Handler();
	private final Runnable positionUpdater = new Runnable() {
		public void run() {
			sendPosition();
			// Reposts itself each tick; setState and release remove it.
			handler.postDelayed(this, POSITION_INTERVAL);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		NetworkState.init(getApplicationContext());
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (ACTION_PLAY.equals(action)) {
			play(intent.getIntExtra(EXTRA + "TRACK_INDEX", -1));
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_NEXT.equals(action)) {
			Playlist list = playlist;
			// advance returning false, or no playlist, makes moveTo stop the service.
			moveTo(list != null && list.advance(Playlist.AdvanceReason.MANUAL));
		} else if (ACTION_PREVIOUS.equals(action)) {
			Playlist list = playlist;
			moveTo(list != null && list.previous());
		}
		// The system does not recreate the service with a null intent after killing its process.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		halt();
		super.onDestroy();
	}

	public void setAutoplay(boolean on) {
		autoplay = on;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Replaces the reference only; what plays goes on playing.
	 */
	public void setPlaylist(Playlist p) {
		playlist = p;
		// A newly set playlist takes on the current state even though it did not load the track
		// playing.
		if (p != null)
			p.playbackState = state;
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	public boolean isStreaming() {
		AudioItem item = currentItem;
		return item != null && !item.isAsset();
	}

	public boolean hasTrack() {
		return getCurrentItem() != null;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getTrackTitle() {
		return trackTitle;
	}

	public int getPosition() {
		return prepared ? player.getCurrentPosition() : -1;
	}

	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	public void seekTo(int ms) {
		// With no player at all the seek is dropped.
		if (prepared)
			player.seekTo(ms);
		else if (player != null)
			pendingSeek = ms;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		repeatMode = mode;
		Playlist list = playlist;
		if (list != null)
			list.repeatMode = mode;
	}

	public Playlist.RepeatMode getRepeatMode() {
		Playlist list = playlist;
		return list != null ? list.repeatMode : repeatMode;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		Playlist list = playlist;
		return list != null ? list.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	/**
	 * PLAY: an invalid index means the playlist's current item, else the first. The item already
	 * playing goes on (resumed when paused); the screen may have moved the cursor to it already,
	 * so data sources are compared, not indexes. Another item starts a pass of the play order.
	 */
	private void play(int index) {
		Playlist list = playlist;
		if (list == null)
			return;
		if (!list.isValidIndex(index))
			index = list.isValidIndex(list.getCurrentIndex()) ? list.getCurrentIndex() : 0;
		AudioItem item = list.getItem(index);
		if (item == null)
			return;
		if (player != null && source(list, item).equals(currentSource)) {
			list.setCurrentIndex(index);
			// A PLAY during Preparing cancels an earlier pause, so onPrepared starts playback.
			pauseWhenPrepared = false;
			if (state == PlaybackState.Paused) {
				player.start();
				setState(PlaybackState.Playing);
			}
			return;
		}
		// Starts a new pass first; load then sets the current index to the same item.
		list.playFirst(index);
		load(list, index);
	}

	private void pause() {
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		} else if (state == PlaybackState.Preparing) {
			pauseWhenPrepared = true;
		}
	}

	private void stop() {
		halt();
		stopSelf();
	}

	/** After NEXT, PREVIOUS or a completed track: plays the playlist's new current item, or stops. */
	private void moveTo(boolean moved) {
		// moved true means the playlist has already changed its current index.
		if (moved)
			load(playlist, playlist.getCurrentIndex());
		else
			stop();
	}

	private static String source(Playlist list, AudioItem item) {
		if (!item.isAsset() || list.folder == null || list.folder.length() == 0)
			return item.url;
		// Example: folder "music" and asset url "a.mp3" give "music/a.mp3"; a non-asset item, or
		// no folder, uses the url as it is.
		return list.folder + "/" + item.url;
	}

	private void load(Playlist list, int index) {
		AudioItem item = list.getItem(index);
		// release clears currentSource, so it must run before the new source is stored.
		release();
		list.setCurrentIndex(index);
		currentItem = item;
		currentSource = source(list, item);
		// An empty or null title falls back to the url for the title line.
		trackTitle = item.title != null && item.title.length() > 0 ? item.title : item.url;

		Intent trackChanged = broadcast("TRACK_CHANGED");
		trackChanged.putExtra(EXTRA + "TRACK_INDEX", index);
		trackChanged.putExtra(EXTRA + "CURRENT_ITEM", item);
		sendBroadcast(trackChanged);
		sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", trackTitle));
		// Sent after TRACK_CHANGED, and currentItem is already set, so STATE_CHANGED carries the
		// new item.
		setState(PlaybackState.Preparing);

		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnSeekCompleteListener(this);
		try {
			if (item.isAsset()) {
				AssetFileDescriptor fd = getAssets().openFd(currentSource);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// MediaPlayer allows the descriptor to be closed once setDataSource returns; the
				// offset and length pick the track out of the APK.
				fd.close();
			} else {
				player.setDataSource(currentSource);
			}
			// Returns at once; onPrepared or onError follows on the player's callback thread.
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			fail();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		if (pendingSeek >= 0)
			player.seekTo(pendingSeek);
		if (pauseWhenPrepared) {
			// A pause asked for while preparing leaves the player prepared but not started; a
			// later PLAY of the same source calls start.
			setState(PlaybackState.Paused);
		} else {
			player.start();
			setState(PlaybackState.Playing);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		Playlist list = playlist;
		moveTo(list != null && list.advance(Playlist.AdvanceReason.COMPLETED));
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		// Returning true marks the error as handled, so MediaPlayer does not call onCompletion
		// afterwards.
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		// Screens get the new position right after a seek instead of waiting for the next tick.
		sendPosition();
	}

	/**
	 * Goes Stopped before sending ERROR: the screens blank the title line on Stopped, so the
	 * message they show from ERROR must come last.
	 */
	private void fail() {
		// Built before halt, which clears trackTitle.
		String message = getString(R.string.unable_to_play, trackTitle);
		halt();
		sendBroadcast(broadcast("ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
	}

	/** Releases the player and leaves the track: Stopped. */
	private void halt() {
		release();
		// Cleared before setState, so the Stopped broadcast carries a null item.
		currentItem = null;
		trackTitle = "";
		setState(PlaybackState.Stopped);
	}

	private void release() {
		handler.removeCallbacks(positionUpdater);
		if (player != null) {
			player.release();
			player = null;
		}
		prepared = false;
		pauseWhenPrepared = false;
		pendingSeek = -1;
		currentSource = null;
	}

	/** Sets the state, writes it into the held playlist, then tells the screens. */
	private void setState(PlaybackState newState) {
		state = newState;
		Playlist list = playlist;
		if (list != null)
			list.playbackState = newState;
		// Removed on every change so at most one position timer is pending.
		handler.removeCallbacks(positionUpdater);
		if (newState == PlaybackState.Playing)
			handler.postDelayed(positionUpdater, POSITION_INTERVAL);

		Intent intent = broadcast("STATE_CHANGED");
		intent.putExtra(EXTRA + "STATE", newState.name());
		// PLAYER_TYPE is always the STREAM ordinal, whatever kind of item is playing.
		intent.putExtra(EXTRA + "PLAYER_TYPE", PlayerType.STREAM.ordinal());
		intent.putExtra(EXTRA + "CURRENT_ITEM", currentItem);
		sendBroadcast(intent);
	}

	private void sendPosition() {
		sendBroadcast(broadcast("POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", getPosition()));
	}

	private Intent broadcast(String name) {
		Intent intent = new Intent(BROADCAST + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Limits delivery to receivers inside this app's package.
		intent.setPackage(getPackageName());
		return intent;
	}
}
