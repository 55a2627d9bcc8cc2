/*
 * Shows one fixed playlist of audio tracks, built from resource arrays, and controls its playback
 * through a bound AudioService, keeping the on-screen controls in step with what the service
 * reports. onCreate either builds the playlist directly or asks Audio322026_PlaylistManager to
 * load or expand it; the manager answers with broadcasts that PlaylistManagerReceiver turns into a
 * new playlist, which attachPlaylistToService hands to the service. onStart binds the audio
 * service and registers the receivers, and onStop undoes both, so service references and
 * broadcasts only arrive between those two calls. Shuffle and repeat modes are stored in shared
 * preferences and read back by getShuffleMode and getRepeatMode. Per-track context menu actions
 * cover setting a ringtone (behind two permission steps), sharing, a track info dialog that
 * fetches metadata in the background, and cache download actions.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for every control button and as the playlist adapter's select and
 * menu listener, so all user input on the screen ends in this one instance and its shared fields.
 */
public class Audio322026 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackSelectListener, PlaylistAdapter.OnTrackMenuListener {

    // Theme support
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

    private static boolean sessionStarted = true;

    // Active playlist
    private Playlist playlist;

    // Toolbar color
    private int toolbarColor;
    
    // Views
    protected RecyclerView recyclerView;
    /**
     * Used to scroll to the current track and to read the first fully visible row that
     * saveListPosition stores and refreshPlaylistView restores.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Cleared in onStop and looked up again by refreshSeekBar, so POSITION_CHANGED broadcasts and
     * progressUpdater only move it while it is non-null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Holds the last text given to setTrackTitle, even when the title view is missing; it is saved
     * across restarts and compared with the no_track string to decide whether a stopped player
     * clears the title.
     */
    private String statusText;
    /**
     * Play and pause share one slot in the controls; updatePlayPauseButtons shows one and hides
     * the other.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Toolbar menu items
    private MenuItem refreshMenuItem;

    // Audio cache service connection
    private boolean cacheBound;
    /**
     * Stays null until cacheServiceConnection connects; the download, delete and cache-sync paths
     * check it and fall back to sending intents to the cache service when it is null.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheControl pendingSync;
    /**
     * Cancelled and dropped in onStop so a background pass does not outlive the visible screen.
     */
    private CacheSyncTask cacheSyncTask;

    // Audio service connection
    private AudioService audioService;
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers it once, onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True while the track info dialog is open; it is saved with the instance state and, when set
     * on restart, forces the playlist to be reloaded with a zero maximum age.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll of the track info description, captured in onSaveInstanceState and reapplied
     * by onPrepareDialog after the dialog is rebuilt.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose information is being fetched; it is saved as a parcelable so that after a
     * restart the metadata dialog can start the fetch again in onPrepareDialog.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata or file-info task; the metadata dialog's cancel listener and onDestroy
     * cancel it, and showTrackInfo clears it once results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewUrl to decide whether a live stream's metadata is fetched; it is volatile
     * so a value written from a background callback is seen by the main thread.
     */
    volatile String lastBadUrl;

    // Default title when there's no URL
    int defaultTitleRes = -1;

    // Pending permission request
    private int pendingPermissionRequest = -1;

    // Pending track index
    private int pendingTrackIndex = -1;

    // Scrolling
    private boolean scrollPending;

    // Flag to determine whether we're keeping configuration data
    private boolean retainingConfig;

    // Desired visual appearance
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
     * expandable and saved across restarts.
     */
    private boolean needRefreshAction;

    // Player type
    private PlayerType playerType = PlayerType.STREAM;

    // Toast
    private Toast toast = null;

    // Theme attributes
    private int accentColor = -536870913;
    /**
     * Starts at the same value as accentColor; applyToolbarColors replaces both from the theme or
     * the toolbar swatch before the indicators use them.
     */
    private int tintColor = -536870913;

    // Service bound flag and pending task
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and left set after the connection arrives; with serviceBound
     * it keeps onStart from binding twice, and onStop clears both flags together.
     */
    private boolean serviceBinding = false;

    // Internal ringtone menu flag
    private boolean ringtoneMenuEnabled = true;

    // Internal notification menu flag
    private boolean notificationMenuEnabled = true;

    // Internal alarm menu flag
    private boolean alarmMenuEnabled = true;

    // Internal share menu flag
    private boolean shareMenuEnabled = true;

    // Internal share icon flag
    private boolean shareIconEnabled = true;

    // Flag for auto-expanding the playlist
    private boolean playlistExpandable;

    // Blink on/off next frame?
    private boolean blinkOn = false;

    // Events
    private final Handler handler = new Handler();

    // Device rotation when we started the activity
    private int displayRotation = -1;

    // Service connections
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Runs once the bind completes, possibly long after onStart; it syncs the seek bar,
        // resumes blinking for a paused player, reconciles the two playlists and refreshes the
        // mode indicators.
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // Get service
            audioService = (AudioService) ((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;
            refreshSeekBar();

            // A paused service makes the current time blink.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Reconciles the activity's playlist with the service's. If the service already holds
            // a non-empty list that is the same playlist, the activity adopts the service's
            // instance so the current index and state shown match what is playing; if the service
            // has no list or an empty one, it receives this one. A different non-empty service
            // list is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Start index zero and autoplay off make the handover itself start no
                        // playback.
                        audioService.startIndex = 0;
                        audioService.setAutoplay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Same handover without adoption: the service takes this screen's list, again
                    // without autoplay.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoplay(false);
                }

                // A pending scroll request is met by playing the first track, and the flag is
                // cleared so refreshPlaylistView does not do it again.
                if (scrollPending) {
                    playTrackAt(0);
                    scrollPending = false;
                }
            }

            // The indicators show the modes saved in preferences rather than the modes the service
            // reports.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIndicator(shuffleMode);

            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        // Only the flag is cleared here; audioService keeps its last value, so code that tests it
        // for null still sees the old service object.
        public final void onServiceDisconnected(ComponentName componentName) {
            // Kill service connection
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Takes the cache service out of the binder and asks it to load its stored data from the
        // named file before any cache lookup uses it.
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // Get service
            audioCacheService = (AudioCacheService) ((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;

            // Tell service to load data
            audioCacheService.requestLoad("Audio322026_cache.dat");
        }

        // Dropping pendingSync here means a sync request waiting for this connection is forgotten
        // when the connection ends.
        public final void onServiceDisconnected(ComponentName componentName) {
            // Kill service connection
            cacheBound = false;
            pendingSync = null;
        }
    };

    // Receivers
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public final void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Mirrors the service's broadcasts into the controls, dispatching on the action string
         * that onStart's filter allows.
         */
        public final void onReceive(Context context, Intent intent) {
            String actionName = intent.getAction();
            // Broadcasts are ignored while the service plays some other playlist, so another
            // screen's playback cannot move this screen's seek bar, buttons or title.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            // Status changed?
            if ("com.ralreria.Keroncong.broadcast.STATE_CHANGED".equals(actionName)) {
                String stateName = intent.getStringExtra("com.ralreria.Keroncong.extra.STATE");
                intent.getIntExtra("com.ralreria.Keroncong.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state;
                try {
                    state = AudioService.PlaybackState.valueOf(stateName);
                } catch (NullPointerException | IllegalArgumentException e) {
                    // No STATE extra, or one that is not a PlaybackState name
                    return;
                }
                // Each state sets the seek bar, time text, buttons and blinker to match: Stopped
                // and Preparing reset the position to zero, Playing re-reads it from the service,
                // and Paused starts the blinking clock.
                switch (state) {
                    case Stopped:
                        // The seek bar may have been dropped in onStop or never looked up, so it
                        // is fetched again before resetting.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // A stopped player clears the title unless it already shows the no_track
                        // text, which is kept so the user still sees why nothing plays.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }

                        break;
                        // The title is taken from the service as soon as preparation starts, and
                        // the pause button is shown before any sound so a second tap can stop it.
                        case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }

                        updatePlayPauseButtons(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                        // refreshSeekBar re-reads duration and position from the service and
                        // starts the once-a-second progress loop.
                        case Playing:
                        refreshSeekBar();
                        updatePlayPauseButtons(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                        // The blinking current time is how the screen signals a paused track.
                        case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                }

                // Every state change redraws the whole list so each row's play state icon follows
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ralreria.Keroncong.broadcast.POSITION_CHANGED".equals(actionName)) {
                // Update progress
                if (seekBar != null) {
                    // The position extra is in the same units as the seek bar maximum, which
                    // refreshSeekBar sets from getDuration, so it can be applied to the bar
                    // directly; a missing extra reads as zero.
                    int seekPosition = intent.getIntExtra("com.ralreria.Keroncong.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    // No more updates
                }
            } else if ("com.ralreria.Keroncong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(actionName)) {
                // An empty or missing text becomes the no_track string.
                String titleText = intent.getStringExtra("com.ralreria.Keroncong.extra.NOW_PLAYING_TEXT");
                if (titleText == null || titleText.length() == 0) {
                    titleText = getString(R.string.no_track);
                } else {
                    // A non-empty text that arrives while the service is stopped blanks the title,
                    // unless the title shows no_track. For example, with "Song A" on screen and
                    // the player stopped, new text "Song B" leaves the title empty; with no_track
                    // on screen, "Song B" is shown.
                    if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    titleText = "";
                                }
                            }
                        }
                    }
                }

                setTrackTitle(titleText);
            } else if ("com.ralreria.Keroncong.broadcast.TRACK_CHANGED".equals(actionName)) {

            } else if ("com.ralreria.Keroncong.broadcast.ERROR".equals(actionName)) {
                // The error text replaces the track title; a broadcast without a message leaves
                // the title unchanged.
                String errorMessage = intent.getStringExtra("com.ralreria.Keroncong.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public final void onReceive(Context context, Intent intent) {
            String actionName = intent.getAction();
            if ("com.ralreria.Keroncong.SetRingtoneService.RINGTONE_SET".equals(actionName)) {

            } else if ("com.ralreria.Keroncong.SetRingtoneService.ERROR".equals(actionName)) {

            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Applies the playlist manager's results: a loaded or expanded playlist replaces the
         * current one, a missing saved playlist triggers expansion, and expansion errors stop the
         * refresh spinner.
         */
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralreria.Keroncong.Audio322026.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: the service should receive the
                // new list only if it has none or holds the list this screen showed until now.
                boolean audioServiceUpdated = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // The saved modes are read before the swap and written onto the loaded playlist,
                // so the stored file cannot override the user's shuffle or repeat choice.
                Playlist.RepeatMode savedRepeat = getRepeatMode();
                Playlist.ShuffleMode savedShuffle = getShuffleMode();

                // The manager leaves its result in a static slot; null means there is nothing to
                // swap in and the screen keeps its playlist.
                Playlist savedPlaylist = Audio322026_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = savedRepeat;
                    playlist.shuffleMode = savedShuffle;

                    // Try to restore current track information
                    attachPlaylistToService(playlist);

                    refreshPlaylistView();

                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    updateShuffleIndicator(shuffleMode);

                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    updateRepeatIndicator(repeatMode);

                    // Writing the playlist back stores it with the modes just applied.
                    savePlaylist();

                    // setPlaylist is repeated here because attachPlaylistToService returns early,
                    // without handing over, when the service plays an unrelated list; this check
                    // covers a service with no list.
                    if (audioServiceUpdated) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshSeekBar();

                    // After a swap the paused clock has to blink again, because the blinker is
                    // stopped whenever the screen goes into the background.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.ralreria.Keroncong.Audio322026.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist
                expandPlaylist();
            } else if ("com.ralreria.Keroncong.Audio322026.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as for a loaded playlist, but without saving here, since the expand
                // request asks the manager to save after expanding.
                boolean audioServiceUpdated = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode savedRepeat = getRepeatMode();
                Playlist.ShuffleMode savedShuffle = getShuffleMode();

                Playlist savedPlaylist = Audio322026_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = savedRepeat;
                    playlist.shuffleMode = savedShuffle;

                    // Try to restore current track information
                    attachPlaylistToService(playlist);

                    refreshPlaylistView();

                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    updateShuffleIndicator(shuffleMode);

                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    updateRepeatIndicator(repeatMode);

                    if (audioServiceUpdated) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner is stopped even when no expanded playlist is available, so a failed
                // or empty expansion does not leave it running.
                stopRefreshAnimation();
            } else if ("com.ralreria.Keroncong.Audio322026.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.ralreria.Keroncong.Audio322026.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name comes from the manager's broadcast; of the statuses, only
                // ERROR_EXPANDING changes the screen, by stopping the spinner started for the
                // expansion.
                String playlistStatusName = intent.getStringExtra("com.ralreria.Keroncong.PlaylistManager.extra.STATUS");
                if (playlistStatusName != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusName);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    // Track information dialog
    static final int DIALOG_TRACK_INFO = 2;

    // Progress dialog shown while fetching metadata
    static final int DIALOG_METADATA = 3;

    /**
     * Request code for the system write-settings screen; it differs from the codes 1 to 3 used for
     * the storage permission request, so onActivityResult can tell the two apart.
     */
    static final int RESULT_PERMISSIONS_REQUEST_CODE = 50;

    /**
     * Sets up the screen in an order that matters: the control stub is inflated before its buttons
     * are looked up, the list view exists before refreshPlaylistView, and saved state is read
     * before choosing how old a stored playlist may be.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio322026_activity_title);

        // Set up on-screen controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The stub is inflated with NO_ID, so the inflated root keeps the id that its own layout
        // gives it instead of taking the stub's.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        // Every control button reports to onClick, which dispatches on the view id.
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Set up RecyclerView
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets the list skip re-measuring itself when row contents change, which
        // happens on every playback broadcast.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set up default title
        if (defaultTitleRes == -1) {
            // defaultTitleRes is later used to build the app-name text for sharing when no track
            // text is available.
            defaultTitleRes = AudioUtils.getAppId(this);
        }

        // Restore saved state
        boolean needPlaylistLoad = false;
        // Keys read here must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was in progress forces the playlist load below to use a zero maximum
            // age.
            if (pendingTrackInfoItem != null) {
                needPlaylistLoad = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text that was on screen; setTrackTitle also puts it back into
            // statusText.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // scrollPending starts false on every creation, so a scroll request from an earlier
        // instance does not carry over.
        scrollPending = false;

        // When the manager is already loading or expanding, for example after a rotation, no new
        // request is sent; its broadcast will arrive at this instance. Only a first start, with no
        // saved state, recomputes whether the playlist is expandable.
        if (Audio322026_PlaylistManager.isLoadingOrExpanding(this)) {
            // Playlist is loading or expanding

            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio322026_track_types,
                    R.array.Audio322026_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Expansion shows the spinner; a plain load does not.
            if (Audio322026_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // Playlist is not loading or expanding

            // Playlist may need to be expanded
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio322026_track_types,
                R.array.Audio322026_track_files);
            // An expandable playlist is loaded from the stored file, which the manager accepts
            // only within the maximum age; a PLAYLIST_NOT_LOADED reply makes the receiver expand
            // it instead.
            if (playlistExpandable) {
                needRefreshAction = true;

                // 86400000 milliseconds is 24 × 60 × 60 × 1000, that is one day.
                long maxAgeMilliSecs = 86400000L;
                // With the info dialog open or a fetch pending, a maximum age of zero is
                // requested.
                if (showingTrackInfo || needPlaylistLoad) {
                    maxAgeMilliSecs = 0L;
                }
                requestPlaylistLoad(maxAgeMilliSecs);
            } else {
                // Playlist does not need expansion
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same playlist id is used in expandPlaylist, so both paths describe the same
                // playlist for isSamePlaylist comparisons.
                expander.playlistId = "Audio322026/playlist_803546_633959_322026";
                // Builds the items from four parallel resource arrays: files, titles, descriptions
                // and track types.
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Audio322026_track_files,
                        R.array.Audio322026_track_titles,
                        R.array.Audio322026_track_descriptions,
                        R.array.Audio322026_track_types);
                // Modes come from preferences so the new list matches the indicators; the owner
                // class name records which screen built the list.
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();

                // A non-expandable playlist is ready at once, so the list is filled here without
                // waiting for a broadcast.
                playlist = resourceExpander.build();

                refreshPlaylistView();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // The ad layout is looked up by id and handed to AdManager without a null check here.
        AdManager.attachTo(this, contentAdLayout);

        // Get device rotation
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        // The rotation at start is stored in displayRotation.
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing -1 tells applyToolbarColors to take colors from the toolbar theme, since no
        // swatch has arrived yet.
        applyToolbarColors(-1);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio322026_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Runs when the user returns from the system write-settings screen. If the permission is now
     * held, the stored menu group and track go on to the storage-permission step; for example,
     * choosing ringtone on row 4 stores 1 and 4, and here requestSaveTrack(1, 4) continues.
     * Otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RESULT_PERMISSIONS_REQUEST_CODE) {
            if (canWriteSettings()) {
                // Both stored values must still be set; a value of -1 means the request was
                // already abandoned.
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    requestSaveTrack(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the menu group: 1 sets a ringtone, 2 a notification sound, 3 an alarm
     * sound. A denied request does nothing further.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending group and track are cleared after every result, including codes handed to
        // the base class, so a later result cannot act on a stale track.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Builds the two dialogs this screen shows through the older managed-dialog API; each is
     * created once per id and reused, and onPrepareDialog fills in the content every time it is
     * shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field so that onPrepareDialog and
                // onSaveInstanceState can reach its child views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        // Both the OK button and cancel clear showingTrackInfo, so a closed dialog
                        // is not reopened after a restart.
                        public final void onClick(DialogInterface dialog, int whichButton) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    });

                dialog = builder.create();
                break;
            }

            case DIALOG_METADATA: {
                // An indeterminate spinner, because no fetch task reports progress.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch, forgets the pending item and removes the dialog so
                // the next showDialog creates a fresh one; nothing is done if no task is running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_METADATA);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * onSaveInstanceState runs before this, so clearing the pending item here does not remove it
     * from a bundle that was already saved.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        // Just in case
        audioService = null;
    }

    /**
     * The share item becomes a toolbar icon when shareIconEnabled is set and is removed otherwise;
     * the refresh item survives only when a refresh action is needed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Icon display of share action
        if (shareIconEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // If there's no action, hide the refresh button
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Returning true marks an item as handled. The shuffle cases leave refreshNeeded false, so the
     * base class also sees those items after the mode has changed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean refreshNeeded = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                // The list position is saved first so the list can return there after expansion
                // replaces the playlist.
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                refreshNeeded = true;
                break;

            case R.id.goto_current_track:
                // Scrolls only to an index the playlist accepts as valid; otherwise the user is
                // told there is no current track.
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                refreshNeeded = true;
                break;

            // Shuffle mode
            case R.id.shuffle_mode_on:
                // Shuffle items change the mode without a toast, since the menu's check mark
                // already shows the choice.
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat
            case R.id.repeat_mode_off:
                // Repeat changes need a playlist to carry the mode; without one the item is passed
                // on unhandled.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    refreshNeeded = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    refreshNeeded = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    refreshNeeded = true;
                }
                break;

            case R.id.stop:
                // Stop goes through an intent to the service's stop action rather than a direct
                // call.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                refreshNeeded = true;
                break;

            case R.id.share: {
                // The shared text prefers the service's track: its title, when it is not empty or
                // the no_track text, followed by its URL when the item shows it. Without a service
                // track the playlist's current item is formatted; if nothing yields text, the app
                // name is shared.
                String message = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isUrlVisible()) {
                            if (message.length() > 0) {
                                message += " ";
                            }
                            message += audioItem.url;
                        }
                    }
                } else if (playlist != null) {
                    // An index of -1 means the playlist has no current item, so nothing is
                    // formatted.
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        message = formatNowPlaying(currentItem);
                    } else {
                        message = "";
                    }
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AudioUtils.getAppName(this, defaultTitleRes));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(intent);
                refreshNeeded = true;
                break;
            }
        }

        // Unhandled items, and the shuffle items, fall through to the base class.
        return refreshNeeded || super.onOptionsItemSelected(item);
    }

    /**
     * Saving here stores the list position and playback state whenever the screen loses focus, not
     * only when it stops.
     */
    @Override
    protected void onPause() {
        super.onPause();

        saveListPosition();
        // The flag is reset here and becomes true only if onRetainCustomNonConfigurationInstance
        // runs afterwards, as the framework does for a configuration change.
        retainingConfig = false;
    }

    /**
     * Runs before each display of the menu and checks the shuffle and repeat sub-items that match
     * the saved modes, so the menu cannot show a stale choice.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem == null) {
        } else {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu == null) {
            } else {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the shuffle-on item.
                int menuItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleMenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem == null) {
        } else {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu == null) {
            } else {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId = 0;
                // Each repeat mode has its own sub-item; any other value falls back to the off
                // item.
                switch (repeatMode) {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                        case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                        case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem item = repeatMenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Fills a managed dialog just before it appears: the track info dialog from the stored
     * trackInfo fields, and the metadata dialog by starting the background fetch for the pending
     * item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Content is written only while the dialog is meant to be showing and its view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // A missing or empty title is replaced by the track_has_no_title text.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                final View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                final TextView artTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                // Each section has a heading, a divider line and a text view; all three are shown
                // when the value is non-empty and all three are hidden otherwise. The album, year,
                // stream and description sections below follow the same rule.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artTextView != null) {
                        artTextView.setText(trackInfoArtist);
                        artTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artTextView != null) {
                        artTextView.setVisibility(View.GONE);
                    }
                }

                final View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                final View albumLineView = trackInfoView.findViewById(R.id.album_line);
                final TextView albTextView = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albTextView != null) {
                        albTextView.setText(trackInfoAlbum);
                        albTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albTextView != null) {
                        albTextView.setVisibility(View.GONE);
                    }
                }

                final View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                final View yearLineView = trackInfoView.findViewById(R.id.year_line);
                final TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                final View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                final View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog has been laid out;
                        // before layout the scroll view has no content height to scroll into.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_METADATA) {
            // Starts the fetch that fits the item: live streams fetch stream metadata, assets and
            // other files read track information, and each result reaches showTrackInfo through a
            // callback.
            AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.source.isLive()) {
                    // A live URL equal to lastBadUrl is not fetched again; the dialog opens at
                    // once with empty metadata instead.
                    if (isNewUrl(item.url)) {
                        pendingTrackInfoItem = item;
                        Audio322026LoadCallback listener = new Audio322026LoadCallback(this, item);

                        // Fetch the metadata
                        MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                        trackInfoTask = fetchTask;

                        // Results come back through Audio322026LoadCallback, which holds this
                        // activity and the item.
                        fetchTask.execute(item.url);
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    Audio322026TrackInfoCallback trackInfoTaskListener = new Audio322026TrackInfoCallback(this, item);

                    // Assets are opened from the app package; any other source goes to
                    // FileInfoTask by URL.
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoTaskListener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String fileName = item.url;
                            // A playlist still loading after a restart gives no folder
                            String folder = playlist != null ? playlist.folder : null;
                            // A null or empty folder means asset names are used as given.
                            // Otherwise folder "music" and file "a.mp3" become "music/a.mp3".
                            if (folder == null || "".equals(folder)) {
                            } else {
                                fileName = folder + "/" + fileName;
                            }

                            // openFd throws IOException when the name does not exist in the assets
                            // or cannot be opened this way, which leads to the catch below.
                            AssetFileDescriptor afd = getAssets().openFd(fileName);

                            assetInfoTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            // On failure the task state is cleared and a posted task shows the
                            // info that the item alone provides.
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Audio322026ShowTrackInfoTask(this, item));
                            }
                        }
                    } else {
                        FileInfoTask fileInfoTask = new FileInfoTask(trackInfoTaskListener);
                        trackInfoTask = fileInfoTask;
                        fileInfoTask.execute(item.url);
                    }
                }
            } else {
                // With no pending item, for example a dialog rebuilt after its fetch had finished,
                // a posted task reports that track info is unavailable.
                if (handler != null) {
                    handler.post(new Audio322026UnableToGetTrackInfo(this));
                }
            }
        }
    }

    /**
     * Only an expandable playlist is re-checked on return. An EXPANDED status triggers a new
     * expansion, SAVED triggers a load that accepts a file up to one day old, and any other status
     * is left for the manager to finish.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reload();

            PlaylistStatus playlistStatus = Audio322026_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                long maxAgeMilliSecs = 86400000L;

                requestPlaylistLoad(maxAgeMilliSecs);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being kept for a configuration change; the flag is reset in
     * onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Every key written here is read back in onCreate under the same name.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is stored only when a fetch is in progress, so a restored screen
        // resumes that fetch.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog only while it is open; otherwise the
        // last stored value is saved.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                final View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service once and registers the receivers for service, ringtone and
     * playlist-manager broadcasts; onStop undoes all of this.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Get player type
        playerType = PodcastPreferences.getPlayerType(this);

        // The two flags prevent a second bind while one is connected or still pending.
        if (!serviceBound && !serviceBinding) {
            // Start service
            serviceBinding = true;

            Intent intent = new Intent("com.ralreria.Keroncong.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ralreria.Keroncong.extra.PLAYER_TYPE", 0);

            // BIND_AUTO_CREATE creates the service if it is not running; the connection arrives
            // later, so audioService is still null when this method returns.
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each filter lists exactly the actions its receiver's onReceive dispatches on, and adds
        // the default category.
        if (audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.ralreria.Keroncong.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ralreria.Keroncong.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ralreria.Keroncong.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ralreria.Keroncong.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ralreria.Keroncong.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.ralreria.Keroncong.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ralreria.Keroncong.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.ralreria.Keroncong.Audio322026.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ralreria.Keroncong.Audio322026.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ralreria.Keroncong.Audio322026.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ralreria.Keroncong.Audio322026.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ralreria.Keroncong.Audio322026.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Called before the connection exists, refreshSeekBar finds no service and only disables
        // the bar; onServiceConnected refreshes it again.
        refreshSeekBar();
    }

    /**
     * Stops background work and detaches from the service and broadcasts while the screen is
     * hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved only when it came from the manager and the manager is not already
        // saving or expanding it.
        if (playlistExpandable) {
            if (!Audio322026_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are reset so the next onStart binds again. A bind still waiting for its
        // connection is undone too.
        if (serviceBound || serviceBinding) {
            // Unbinding while the bind is still pending also withdraws that request, so no
            // connection callback reaches a stopped screen.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Reclaim UI objects
        trackTitleView = null;
        // Dropping the cached views makes later calls look them up again, which refreshSeekBar and
        // setTrackTitle do.
        seekBar = null;

        // The spinner is removed, so a still-running expansion is shown again only if onCreate or
        // a later request starts it.
        stopRefreshAnimation();

        // The service connection starts the blinker again when the screen comes back paused
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A toolbar color of -1 leaves the music controls as they are; the text color is passed on,
     * and -1 there makes applyToolbarColors use the theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            final LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
        // Do nothing
    }

    /**
     * Returns "audio_event": the lower-cased "Audio" followed by "_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
     * manager counts as having phone service. The ringtone option is hidden and refused when this
     * is false.
     */
    private boolean hasPhoneService() {
        boolean hasService = false;

        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            hasService = true;
        } else {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
            } else {
                hasService = true;
            }
        }

        return hasService;
    }

    /**
     * From API 23 (M) writing system settings needs the user's grant; on older releases the check
     * passes.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Maps a RingtoneManager type to its label for messages; any other type throws
     * IllegalArgumentException.
     */
    private String getTypeName(int settingType) {
        String typeName = null;
        switch (settingType) {
            case RingtoneManager.TYPE_RINGTONE: {
                typeName = getString(R.string.ringtone);
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                typeName = getString(R.string.notification_sound);
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                typeName = getString(R.string.alarm_sound);
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + settingType);
            }
        }

        return typeName;
    }

    /**
     * One listener serves both buttons and receives which one was pressed; back or an outside
     * touch goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener);
        dialogBuilder.create().show();
    }

    /**
     * Chooses two colors and applies them: accentColor to the play, pause, previous and next
     * buttons and the time and title texts, and tintColor to the shuffle and repeat indicators,
     * which use it for their inactive state.
     */
    private void applyToolbarColors(int textColor) {
        // A text color of -1 means no swatch: the accent comes from the toolbar theme when one is
        // set, and otherwise keeps its previous value.
        if (textColor == -1) {
            int auxToolbarTheme = ThemeAttrs.resolveThemeId(this, R.attr.toolbar_theme);
            if (auxToolbarTheme != 0) {
                this.accentColor = ThemeAttrs.themeColor(ThemeAttrs.resolveTheme(this, auxToolbarTheme));
            }
        } else {
            this.accentColor = textColor;
        }

        // The tint starts as the accent and becomes a blend of the accent with the toolbar theme
        // when such a theme exists.
        this.tintColor = this.accentColor;

        int auxToolbarTheme = ThemeAttrs.resolveThemeId(this, R.attr.toolbar_theme);
        if (auxToolbarTheme != 0) {
            this.tintColor = ThemeAttrs.blend(ThemeAttrs.resolveTheme(this, auxToolbarTheme), this.accentColor);
        }

        ImageView auxView = (ImageView)findViewById(R.id.play);
        if (auxView != null) {
            auxView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        auxView = (ImageView)findViewById(R.id.pause);
        if (auxView != null) {
            auxView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

        auxView = (ImageView)findViewById(R.id.prev);
        if (auxView != null) {
            auxView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        auxView = (ImageView)findViewById(R.id.next);
        if (auxView != null) {
            auxView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        auxView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (auxView != null) {
            auxView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        auxView = (ImageView)findViewById(R.id.indicator_repeat);
        if (auxView != null) {
            auxView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
    }

    /**
     * One Toast is reused and its text replaced, so repeated taps on the indicators update a
     * single message; null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The view is looked up once and cached; if it is missing, the text is dropped.
     */
    private void setCurrentTimeText(String currentTimeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    private void setTotalTimeText(String totalTimeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    /**
     * statusText is recorded even when the view cannot be found, so the saved state still holds
     * the latest title.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Before the menu exists there is no item to animate, so the request is remembered and
     * onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem == null) {
            startProgressWhenReady = true;
        } else {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_view);
            startProgressWhenReady = false;
        }
    }

    /**
     * Clearing the flag as well stops a deferred request from starting the spinner later.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it
     * afterwards; the result comes back as a PLAYLIST_EXPANDED broadcast, and the refresh spinner
     * runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ralreria.Keroncong.Audio322026.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio322026_PlaylistManager.class);

        // The expander gets the same id, modes and owner as the list built in onCreate, but no
        // resources; the manager receives the resource ids through the intent instead.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio322026/playlist_803546_633959_322026";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        // Save a reference to the playlist
        Audio322026_PlaylistManager.setCurrentPlaylist(expander.build());

        // The manager is given resource ids rather than the arrays themselves, plus the file name
        // to save under.
        intent.putExtra("com.ralreria.Keroncong.PlaylistManager.extra.FILES_RES_ID", R.array.Audio322026_track_files);
        intent.putExtra("com.ralreria.Keroncong.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio322026_track_titles);
        intent.putExtra("com.ralreria.Keroncong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio322026_track_descriptions);
        intent.putExtra("com.ralreria.Keroncong.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio322026_track_types);
        intent.putExtra("com.ralreria.Keroncong.PlaylistManager.extra.FILENAME", "Audio322026_playlist.json");
        // With this set, the manager saves after expanding, which is why the expanded broadcast
        // does not call savePlaylist.
        intent.putExtra("com.ralreria.Keroncong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Uses the application context so the request does not depend on this activity.
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * The manager answers with PLAYLIST_LOADED when a stored playlist within the maximum age
     * exists, or with PLAYLIST_NOT_LOADED, which makes the receiver expand it instead.
     */
    private void requestPlaylistLoad(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.ralreria.Keroncong.Audio322026.PlaylistManager.action.LOAD", null, this, Audio322026_PlaylistManager.class);
        intent.putExtra("com.ralreria.Keroncong.PlaylistManager.extra.FILENAME", "Audio322026_playlist.json");
        intent.putExtra("com.ralreria.Keroncong.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);

        startService(intent);
    }

    /**
     * The manager saves the playlist it holds in its static slot, so that slot is set to the
     * current playlist before the request is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ralreria.Keroncong.Audio322026.PlaylistManager.action.SAVE", null, this, Audio322026_PlaylistManager.class);
        intent.putExtra("com.ralreria.Keroncong.PlaylistManager.extra.FILENAME", "Audio322026_playlist.json");
        Audio322026_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * A null URL is never new; any other URL is new unless it equals the last failed one.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Marks the track current, hands the playlist to the service without autoplay, and sends a
     * play intent carrying the index. Nothing is sent when the adapter has no item at that index
     * or no service is connected.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem item = null;
        // The item comes from the adapter, so an index the adapter does not know stops the call
        // here, after the playlist index has already been set.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }

        if (item == null) {
            // Item is empty
        } else {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoplay(false);

                // Start track
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ralreria.Keroncong.extra.TRACK_INDEX", trackIndex);

                // Start service
                startService(intent);

                // Force refresh of track title
                trackTitleView = null;

                // Once bound, the seek bar is refreshed now; otherwise a bind is started with the
                // same intent and onServiceConnected refreshes it.
                if (serviceBound) {
                    refreshSeekBar();
                } else {
                    serviceBinding = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Clears the fetch state at once, then posts the dialog work to the handler, which runs it on
     * the thread that created the activity.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    removeDialog(DIALOG_METADATA);

                    // Metadata equal to the shared empty instance, or null, means there is nothing
                    // beyond the item's own title.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSep = System.getProperty("line.separator");
                        if (metadata.getTitle().length() > 0) {
                            // A stream title is added under the item title after a blank line; for
                            // example "Song" and "Live Now" give "Song", an empty line, then "Live
                            // Now".
                            trackInfoTitle = item.title + lineSep + lineSep + metadata.getTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // The stream block has five lines joined by the platform line separator:
                        // status (online when the online value is non-zero), current and unique
                        // listeners, peak, max, and bitrate.
                        trackInfoShoutcast =
                            (metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                                + lineSep + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSep + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSep + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                + lineSep + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    // Artist, album and year are cleared, so onPrepareDialog hides those sections;
                    // the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // showingTrackInfo is set before showDialog, since onPrepareDialog fills the
                    // view only while it is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewUrl(item.url);
                }
            });
        }
    }

    /** Bridges for the track info helpers. */
    static void showTrackInfo(Audio322026 activity, AudioItem item, TrackMetadata metadata) {
        // Static bridge so the callback helpers can reach the private instance method.
        activity.showTrackInfo(item, metadata);
    }

    static void stopRefreshAnimation(Audio322026 activity) {
        activity.stopRefreshAnimation();
    }

    static void refreshPlaylistView(Audio322026 activity) {
        activity.refreshPlaylistView();
    }

    /**
     * A new dialog opens at the top. The finished task and its pending item are cleared, as
     * showTrackInfo does.
     */
    static void updateTrackInfoFields(Audio322026 activity) {
        activity.trackInfoScrollY = 0;
        activity.trackInfoTask = null;
        activity.pendingTrackInfoItem = null;
    }

    /**
     * SHUFFLE only recolors the indicator with the accent; the other modes reset the icon and use
     * the plain tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK gets its own icon; OFF and ALL_TRACKS share the repeat icon and differ only in
     * color, tint for off and accent for all.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                // The second setColorFilter replaces the first, so the accent color is the one
                // that stays.
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode everywhere it is kept: the service, the playlist, the indicator and the
     * preferences that getRepeatMode reads. A null or empty message, as the menu passes, shows no
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // commit writes synchronously, so getRepeatMode sees the new mode at once.
        SharedPreferences prefs = getSharedPreferences("com.ralreria.Keroncong.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Sets the mode on both playlists and stores it in preferences. Choosing SHUFFLE reorders the
     * lists; choosing SEQUENTIAL only changes the mode field and does not restore an order here.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            } else {
                // Do nothing
            }
        }

        Playlist servicePlaylist;
        if (audioService == null) {
            servicePlaylist = null;
        } else {
            servicePlaylist = audioService.getPlaylist();
        }

        // The service's list gets the same mode even when it is a different playlist.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled only when isSameInstance says it differs from the
            // activity's, so the shuffle above is not repeated on it.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.isSameInstance(playlist))) {
                servicePlaylist.shuffle();
            } else {
                // Do nothing
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getSharedPreferences("com.ralreria.Keroncong.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist and a valid item exist,
     * and that the item is not a live stream; a ringtone also needs phone service. Each failure
     * shows its own toast, and on success SetRingtoneService receives the item, the playlist
     * folder and the type.
     */
    private void setTrackAs(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // External storage is mounted
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }

            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else {
                if (item.source.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
                } else {
                    // Notification and alarm sounds pass without phone service; only a ringtone is
                    // refused on a device reporting no phone.
                    if (hasPhoneService() || !(type == RingtoneManager.TYPE_RINGTONE)) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ralreria.Keroncong.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ralreria.Keroncong.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ralreria.Keroncong.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Stores the group and track, then makes sure WRITE_EXTERNAL_STORAGE is held. Without it, the
     * permission is requested, after an explanation dialog when the platform asks for one, with
     * the group id as request code, so onRequestPermissionsResult finishes the job. With it, the
     * track is set at once and the pending values are cleared.
     */
    private void requestSaveTrack(final int menuGroupId, final int trackIndex) {
        pendingPermissionRequest = menuGroupId;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously*
                // After the user sees the explanation, try again to request the permission
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int id) {
                            switch (id) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                                    // The stored menu group id (1 to 3) is the request code, which
                                    // onRequestPermissionsResult maps back to a setting type.
                                    ActivityCompat.requestPermissions(Audio322026.this, permissions, pendingPermissionRequest);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionRequest = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        public final void onCancel(DialogInterface dialog) {
                            pendingPermissionRequest = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            } else {
                // No explanation needed, we can request the permission
                String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                // The group id (1 to 3) doubles as the request code, as in the rationale path.
                ActivityCompat.requestPermissions(this, permissions, menuGroupId);
            }
        } else {
            // Group 1 is ringtone, 2 notification and 3 alarm; any other value sets nothing.
            switch (menuGroupId) {
                case 1:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Explains the need, then on OK opens the system screen that grants this package permission to
     * write settings; the answer arrives in onActivityResult with RESULT_PERMISSIONS_REQUEST_CODE.
     * Cancel or back drops the pending request.
     */
    private void requestWriteSettings(final int menuGroupId, final int trackIndex) {
        pendingPermissionRequest = menuGroupId;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialog, int id) {
                    switch (id) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI takes the user straight to this app's entry on that
                            // settings screen.
                            intent.setData(Uri.parse("package:com.ralreria.Keroncong"));
                            startActivityForResult(intent, RESULT_PERMISSIONS_REQUEST_CODE);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionRequest = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                public final void onCancel(DialogInterface dialog) {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * Shows pause while playing and play otherwise; a requested playing state counts only while
     * the service plays this screen's playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Can only show as playing if the service plays this playlist
        isPlaying = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton == null) {
        } else {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton == null) {
        } else {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a connected service and a playlist that isSamePlaylist matches against the
     * service's list.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // OnTrackSelectListener
    @Override
    public final void onTrackSelected(int trackIndex) {
        // Negative indexes are ignored; any other index is passed to playTrackAt.
        if (trackIndex >= 0) {
            // Player track
            playTrackAt(trackIndex);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is, under listIndex, along with the
     * playlist's playback state and current index, in this activity's own preferences;
     * refreshPlaylistView reads listIndex back.
     */
    private void saveListPosition() {
        if (layoutManager == null) {
        } else {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The stored name defaults to OFF. The playlist, service and OFF fallbacks apply only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.ralreria.Keroncong.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Mirrors getRepeatMode with the PLAYLIST_MODE key and SEQUENTIAL as the default name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.ralreria.Keroncong.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Rebuilds the seek bar from the service: disabled unless the service plays this playlist,
     * maximum set to the track duration, progress and time texts from the current position, and
     * the progress loop started while playing.
     */
    private void refreshSeekBar() {
        final boolean isPlayingCurrentPlaylist = isPlayingCurrentPlaylist();
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar == null) {
            // Done
        } else if (audioService == null || !isPlayingCurrentPlaylist) {
            seekBar.setEnabled(false);
        } else {
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                if (trackTitleView == null) {
                    setTrackTitle(audioService.getTrackTitle());
                }

                int seekPosition = audioService.getPosition();
                // A position of -1 is treated as unknown and shown as zero; a duration of -1 shows
                // a total of 0:00.
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int duration = audioService.getDuration();

                if (duration != -1) {
                    setTotalTimeText(TimeFormatter.format(duration));
                } else {
                    setTotalTimeText("0:00");
                }

                // progressUpdater then reschedules itself every 1000 ms for as long as the service
                // keeps playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // Only changes made by the user seek, and only when the service plays this playlist;
            // progress changes set by code update nothing here.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // Update progress
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only seek if change came from user
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Play and pause buttons follow the service's own playing flag.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * saved first row.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio322026));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int firstVisible = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(firstVisible);
                }
            }

            // A pending scroll plays the first track when the service is stopped, or paused on a
            // different playlist; the flag is cleared in either case.
            if (scrollPending && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
                scrollPending = false;
            }
        }
    }

    // Hands a freshly loaded playlist to the service, keeping the current track where possible
    private void attachPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {

                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service list's own index is trusted only if its item there matches the
                    // item the service reports as current; otherwise the item is looked up in the
                    // new list, first as an item, then by URL. For example, a current item with
                    // URL X at index 3 that sits at index 5 in the new list makes 5 the new index.
                    int savedTrackIndex = servicePlaylist.getCurrentIndex();
                    if (savedTrackIndex == -1 || !AudioItem.isSame(servicePlaylist.getItem(savedTrackIndex), audioService.getCurrentItem())) {
                        AudioItem savedItem = audioService.getCurrentItem();
                        if (savedItem != null) {
                            savedTrackIndex = newPlaylist.indexOf(savedItem);
                            if (savedTrackIndex == -1) {
                                savedTrackIndex = newPlaylist.indexOfUrl(savedItem.url);
                            }
                        } else {
                            savedTrackIndex = -1;
                        }
                    }

                    // An index of -1 or one outside the new list leaves the new list's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(savedTrackIndex)) {
                        newPlaylist.setCurrentIndex(savedTrackIndex);
                    }
                }

                // The playback state is copied whenever the service has a list, even when the
                // track index was not transferred.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
        } else {
            // Dispatches on the id of the tapped control.
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    int trackIndex = 0;
                    // Play starts the playlist's current index, or index 0 when there is no
                    // playlist.
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.ralreria.Keroncong.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.ralreria.Keroncong.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                // When the service plays this playlist, previous and next go to the service;
                // otherwise only the playlist's cursor moves and the list is redrawn to show the
                // new current row.
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and confirms with a
                // toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
                // with a toast at each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    // Progress updater
    private Runnable progressUpdater = new Runnable() {
        // Copies the service's position to the seek bar and reposts itself every 1000 ms while the
        // service is playing; the loop ends once playback stops, the bar is gone or the service is
        // null.
        public final void run() {
            if (audioService != null) {
                if (seekBar == null) {
                } else {
                    // A position of -1 is passed to the seek bar, which clamps it to its minimum,
                    // and the time text shows 0:00.
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        // Come back later and update again
                        seekBar.postDelayed(progressUpdater, 1000);
                    } else {
                    }
                }
            }
        }
    };

    // Blinker for "current time" text view
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick flips visibility. Callers set VISIBLE right after stopping, so the clock is
        // never left hidden when blinking ends.
        public final void run() {
            if (currentTimeView == null) {
            } else {
                // blinkOn records which state the next tick shows, so successive ticks alternate
                // visible and invisible.
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * True only with a connected cache service, a non-empty name and an existing file at the path
     * the cache service gives for that name.
     */
    static boolean isCachedFile(Audio322026 activity, String filename) {
        return activity.audioCacheService != null && filename != null && filename.length() > 0 && new File(activity.audioCacheService.getPath(filename)).exists();
    }

    /**
     * Background pass that checks each playlist row against the cache service, correcting stale
     * downloaded flags and play statuses; when anything changed, the list is redrawn on the main
     * thread. It reads the activity through its activity field.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio322026 activity;

        /**
         * Returns a Boolean telling onPostExecute whether any cache entry was changed.
         */
        protected final Object doInBackground(Object[] params) {
            boolean updated;

            // With no playlist or no cache service there is nothing to check, and the result is
            // false.
            if (activity.playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                }

                updated = false;
            } else {
                // Storage and download conditions are read once per pass and used for every row.
                boolean storageAvailable = CacheConditions.isStorageAvailable();
                boolean downloadAllowed = CacheConditions.isDownloadAllowed();
                updated = false;

                // Without the audio service only the downloaded flags are checked; play statuses
                // are left alone.
                if (activity.audioService == null) {
                    // Not bound to streaming service
                    int listSize = activity.playlist.size();
                    for (int i = 0; !isCancelled() && i < listSize; ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String uri = audioItem.url;
                            boolean isUrlCached = activity.audioCacheService.contains(uri);
                            if (isUrlCached) {
                                CacheItem item = activity.audioCacheService.getItem(uri);
                                boolean isUrlDownloaded = item.downloaded;
                                if (isUrlDownloaded) {
                                    boolean isOnDisk = isCachedFile(activity, uri);
                                    // A downloaded entry stays marked only when the cache storage is available and its
                                    // file exists. In every other case it is marked not downloaded
                                    // and the list is redrawn.
                                    if (!(storageAvailable && isOnDisk)) {
                                        // Not on disk
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Bound to streaming service

                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, an empty item stands in as current, so
                    // no row matches it.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int listSize = activity.playlist.size();
                    // isCancelled is checked before each row, so a cancel from onStop ends the
                    // pass early.
                    for (int i = 0; !isCancelled() && i < listSize; ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String uri = audioItem.url;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            boolean isUrlCached = activity.audioCacheService.contains(uri);

                            if (isUrlCached) {
                                CacheItem item = activity.audioCacheService.getItem(uri);
                                boolean isUrlDownloaded = item.downloaded;
                                if (isUrlDownloaded) {
                                    boolean isOnDisk = isCachedFile(activity, uri);
                                    if (!(storageAvailable && isOnDisk)) {
                                        // Not on disk
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        updated = true;
                                    }
                                }

                                // A QUEUED entry is sent to download when downloads are allowed. A
                                // PLAYING, STREAMING or PAUSED entry that is not the service's
                                // current item is reset to STOPPED.
                                CacheItem.CacheStatus cacheStatus = item.status;
                                // When downloads are allowed, queued items are sent to download with
                                // both flags false, but only if they are downloadable and not
                                // live.
                                if (downloadAllowed && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                                        activity.audioCacheService.download(audioItem.url, false, false);
                                    }
                                } else if (cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.STREAMING
                                        || cacheStatus == CacheItem.CacheStatus.PAUSED) {
                                    // Only the service's current item may keep a PLAYING,
                                    // STREAMING or PAUSED status. Any other row is reset to STOPPED.
                                    if (!samePlaylist || !isCurrentItem) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // The current item's status is set from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused; other states leave it as
                            // it is.
                            if (samePlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                        updated = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                        updated = true;
                                    }
                                } else {
                                    if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(updated);
        }

        protected final void onCancelled() {
            // Do nothing
        }

        /**
         * Redraws only when the pass changed something and was not cancelled.
         */
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean)result;
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Formats a share text: the title, then artist, album and year in parentheses, separated by
     * commas and skipping empty ones, then the URL if it is visible; a track without a title uses
     * its URL alone. For example title "Song", artist "A" and year "1999" give "Song (A, 1999)".
     * The result is placed in the listening_to string.
     */
    private String formatNowPlaying(AudioItem item) {
        String content = "";
        if (item == null) {
        } else {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                content = title;

                // Parentheses are added only when at least one of artist, album or year is
                // present.
                if (hasArtist || hasAlbum || hasYear) {
                    content = content + " (";
                    if (hasArtist) {
                        content = content + artist;
                        if (hasAlbum) {
                            content = content + ", " + album;
                        }
                        if (hasYear) {
                            content = content + ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            content = content + album;
                            if (hasYear) {
                                content = content + ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                content = content + year;
                            }
                        }
                    }
                    content = content + ")";
                }

                if (item.isUrlVisible()) {
                    if (content.length() > 0) {
                        content += " ";
                    }
                    content += item.url;
                }
            } else {
                // With no title, a non-empty URL is used and an empty one leaves the content
                // empty.
                String url = item.url;
                if (url != null && url.length() > 0) {
                    content = item.url;
                }
            }
        }

        return getString(R.string.listening_to, content);
    }

    /**
     * The menu group picks the action and the item id is the track index, as
     * onCreateTrackContextMenu adds them. An item id of -1 and any unknown group go to the base
     * class; every known group counts as handled, even when its action did nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Set ringtone
                    if (ringtoneMenuEnabled) {
                        // Setting a sound needs two grants in turn: write-settings first, then
                        // storage, whose handler sets the track.
                        if (!canWriteSettings()) {
                            requestWriteSettings(1, itemId);
                        } else {
                            requestSaveTrack(1, itemId);
                        }
                    }
                    break;

                case 2:
                    // Set notification
                    if (notificationMenuEnabled) {
                        if (!canWriteSettings()) {
                            requestWriteSettings(2, itemId);
                        } else {
                            requestSaveTrack(2, itemId);
                        }
                    }
                    break;

                case 3:
                    // Set alarm
                    if (alarmMenuEnabled) {
                        if (!canWriteSettings()) {
                            requestWriteSettings(3, itemId);
                        } else {
                            requestSaveTrack(3, itemId);
                        }
                    }
                    break;

                // Shares the formatted text of the chosen track, with the app name as fallback
                // text.
                case 4:
                    // Share track
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist == null) {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        } else {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem == null) {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            } else {
                                String message = formatNowPlaying(audioItem);

                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AudioUtils.getAppName(this, defaultTitleRes));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            }
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Stores the item and opens the metadata dialog; onPrepareDialog starts the fetch
                // for it.
                case 6:
                    // Show audio track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem == null) {
                        } else {
                            audioItem.source.isLive();

                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_METADATA);
                        }
                    }
                    break;

                // Download with autoplay: the cache service is called directly when connected, or
                // reached by a DOWNLOAD intent with AUTOPLAY true; live or non-downloadable items
                // are skipped.
                case 11:
                    // Queue for download and play when done
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem == null) {
                        } else {
                            boolean canBeCached = audioItem.isDownloadable();
                            if (canBeCached && !audioItem.source.isLive()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.url, false, true);
                                } else {
                                    Intent intent = new Intent("com.ralreria.Keroncong.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ralreria.Keroncong.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.ralreria.Keroncong.extra.AUTOPLAY", true);
                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;

                // Same as the autoplay download, but with AUTOPLAY false.
                case 12:
                    // Download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem == null) {
                        } else {
                            boolean canBeCached = audioItem.isDownloadable();
                            if (canBeCached && !audioItem.source.isLive()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.url, false, false);
                                } else {
                                    Intent intent = new Intent("com.ralreria.Keroncong.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ralreria.Keroncong.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.ralreria.Keroncong.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;

                // Cancelling needs a connected cache service; without one the item is ignored.
                case 13:
                    // Cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem == null) {
                        } else {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;

                // Both play items restart the chosen track through playTrackAt.
                case 14:
                    // Play from beginning & download
                    playTrackAt(itemId);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    // Play from beginning
                    playTrackAt(itemId);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only when the row is the current track of the playlist the
                // service plays; any other row is ignored.
                case 16:
                    // Pause
                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                        if (isCurrentTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoplay(false);

                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;

                case 17:
                    // Stop
                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                        if (isCurrentTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoplay(false);

                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;

                // For the current track the service seeks to zero and the cached progress is
                // reset; for any other row only the cached progress is reset, which needs the
                // cache service. The list is redrawn when either happened.
                case 18:
                    // Reset progress
                    if (audioService != null && playlist != null) {
                        boolean updateNeeded = false;

                        boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                        if (isCurrentTrack) {
                            // A currently playing item, just seek to zero
                            audioService.startIndex = 0;
                            audioService.setAutoplay(false);
                            audioService.seekTo(0);

                            // Reset file if cached
                            if (audioCacheService != null) {
                                final String uri = playlist.getUrl(itemId);
                                audioCacheService.setProgress(uri, 0);
                            }

                            updateNeeded = true;
                        } else if (audioCacheService != null) {
                            // Not a current track just set progress
                            final String uri = playlist.getUrl(itemId);
                            audioCacheService.setProgress(uri, 0);

                            updateNeeded = true;
                        }

                        if (updateNeeded) {
                            // Update the icons
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached file directly, or through a DELETE intent when the cache
                // service is not connected.
                case 19:
                    // Remove from cache

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem == null) {
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.url);
                            } else {
                                Intent intent = new Intent("com.ralreria.Keroncong.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ralreria.Keroncong.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Builds a row's menu with the track index as item id and the action as group id; the ringtone
     * entry is added only on a device with phone service. An invalid index or missing playlist
     * adds nothing.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist == null) {
        } else if (playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item == null) {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            } else {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The parent counts as reachable when themeHelper reports it for "material".
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Class names of parent screens come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
}
