package com.ralreria.Keroncong;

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

public class Audio322033 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnTrackSelectListener,
        PlaylistAdapter.OnTrackMenuListener {
    private static AndromoActivity.ThemeHelper themeHelper =
            new AndromoActivity.ThemeHelper();
    /**
     * Permission prompts carry the request across asynchronous callbacks. pendingRequestCode is
     * the context-menu group (1 ringtone, 2 notification, 3 alarm). pendingRequestArg is the
     * playlist index. -1 in either means nothing is pending, and both are always reset together.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private static boolean initialized = true;
    private Toast statusToast = null;
    /**
     * This is white at alpha 0xdf (223 of 255). It is used only until applyThemeColors replaces
     * it.
     */
    private int accentColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;
    private final Handler handler = new Handler();
    /**
     * Binding result for AudioService. audioService must be set before updateSeekBar, since
     * updateSeekBar reads it to decide whether the bar is enabled.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
            ServiceBinder servicebinder = (ServiceBinder) ibinder;
            audioService = (AudioService) servicebinder.serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // If the service already holds a non-empty version of this playlist, the activity
            // adopts the service's instance. Both then share one current index and one playback
            // state. An empty or missing service playlist is replaced by the local one. A
            // different non-empty playlist is left playing as it is.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoplay(false);
                        PlaylistAdapter playlistadapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistadapter != null) {
                            playlistadapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoplay(false);
                }
                // A refresh deferred until the service was available plays from the first track,
                // and only once.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname) {
            serviceBound = false;
        }
    };
    /**
     * Binding result for AudioCacheService. On connect it asks the service to load its state from
     * "Audio322033_cache.dat". On disconnect the pending cache item is dropped together with the
     * connection.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
            ServiceBinder servicebinder = (ServiceBinder) ibinder;
            audioCacheService = (AudioCacheService) servicebinder.serviceReference.get();
            cacheBound = true;
            audioCacheService.requestLoad("Audio322033_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname) {
            cacheBound = false;
            pendingCacheItem = null;
        }
    };
    private AudioCacheControl pendingCacheItem;
    private boolean cacheBound;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareIconVisible = true;
    int defaultTitleRes = -1;
    private SeekBar seekBar;
    private boolean blinkOn = false;
    /**
     * The blinker runs while paused. It alternates time_current between VISIBLE (0) and INVISIBLE
     * (4). INVISIBLE keeps the view's space, so the controls row does not shift on each blink.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                boolean nextBlinkOn;
                if (!blinkOn) {
                    nextBlinkOn = true;
                } else {
                    nextBlinkOn = false;
                }
                blinkOn = nextBlinkOn;
            }
        }
    });
    /**
     * Reschedules itself every 1000 ms only while the service reports playing, so the chain ends
     * by itself after pause or stop. Once onStop has nulled seekBar, the next run does nothing and
     * posts nothing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeCurrent("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    volatile String lastBadUrl;
    private String statusText;
    private boolean playlistExpandable;
    private boolean pendingRefresh;
    private boolean configChanging;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private MenuItem refreshItem;
    private boolean refreshPending;
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private int toolbarColor;
    private Audio322033.CacheSyncTask cacheSyncTask;
    private int lastRotation = -1;

    /**
     * Builds the share text from the title, with the non-empty parts in brackets. For example,
     * title "Song", empty artist, album "A" and year "1999" give "Song (A, 1999)". Without any of
     * the three, the brackets are left out.
     */
    private String getNowPlayingText(AudioItem audioitem) {
        String text;
        if (audioitem != null) {
            text = audioitem.title;
            if (text != null && text.length() > 0) {
                String artist = audioitem.artist;
                String album = audioitem.album;
                String year = audioitem.year;
                boolean haveArtist;
                boolean haveAlbum;
                boolean haveYear;
                if (artist != null && artist.length() > 0) {
                    haveArtist = true;
                } else {
                    haveArtist = false;
                }
                if (album != null && album.length() > 0) {
                    haveAlbum = true;
                } else {
                    haveAlbum = false;
                }
                if (year != null && year.length() > 0) {
                    haveYear = true;
                } else {
                    haveYear = false;
                }
                if (haveArtist || haveAlbum || haveYear) {
                    String content = text + " (";
                    if (haveArtist) {
                        content = content + artist;
                        if (haveAlbum) {
                            content = content + ", " + album;
                        }
                        if (haveYear) {
                            content = content + ", " + year;
                        }
                    } else if (haveAlbum) {
                        content = content + album;
                        if (haveYear) {
                            content = content + ", " + year;
                        }
                    } else if (haveYear) {
                        content = content + year;
                    }
                    text = content + ")";
                }
                // The title is non-empty on this path, so the URI is always set off by a space.
                if (audioitem.isUrlVisible()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + audioitem.url;
                }
            } else {
                // Without a title, the URI stands in, or an empty string when it is also missing.
                String uri = audioitem.url;
                if (uri != null && uri.length() > 0) {
                    text = audioitem.url;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        return getString(com.ralreria.Keroncong.R.string.listening_to, text);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.ralreria.Keroncong.R.string.Audio322033_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.ralreria.Keroncong.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 returns from the system write-settings screen opened by requestWriteSettings. The
     * result code is not used. canWriteSettings() is asked again, and the storage-permission step
     * follows only if the grant now holds and a request is still pending.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                    checkAndSetSound(pendingRequestCode, pendingRequestArg);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play always hands the local playlist to the service and starts at its current index, or 0
     * without a playlist.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == com.ralreria.Keroncong.R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    } else {
                        trackIndex = 0;
                    }
                    intent.putExtra("com.ralreria.Keroncong.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.ralreria.Keroncong.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == com.ralreria.Keroncong.R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == com.ralreria.Keroncong.R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == com.ralreria.Keroncong.R.id.prev) {
                // While the service plays this playlist, prev and next go through the service.
                // Otherwise only the local cursor moves and the list redraws.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.ralreria.Keroncong.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == com.ralreria.Keroncong.R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.ralreria.Keroncong.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == com.ralreria.Keroncong.R.id.indicator_shuffle) {
                Playlist.ShuffleMode shufflemode = getShuffleMode();
                if (shufflemode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(com.ralreria.Keroncong.R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.ralreria.Keroncong.R.string.audio_shuffle_is_off));
                }
            } else if (id == com.ralreria.Keroncong.R.id.indicator_repeat) {
                Playlist.RepeatMode repeatmode = getRepeatMode();
                // Each tap moves the repeat mode one step: OFF to ONE_TRACK to ALL_TRACKS, then
                // back to OFF.
                switch (repeatmode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.ralreria.Keroncong.R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.ralreria.Keroncong.R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(com.ralreria.Keroncong.R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The group id encodes the action and the item id carries the track index.
     * onContextItemSelected reads both back.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu contextmenu, int i) {
        if (playlist != null && playlist.isValidIndex(i)) {
            AudioItem audioitem = playlist.getItem(i);
            if (audioitem != null) {
                contextmenu.setHeaderTitle(audioitem.title);
                contextmenu.add(6, i, 0, com.ralreria.Keroncong.R.string.audio_context_menu_track_info);
            } else {
                contextmenu.setHeaderTitle(com.ralreria.Keroncong.R.string.audio_context_menu_title);
            }
            // The ringtone entry needs telephony. Notification and alarm sounds do not.
            if (ringtoneEnabled && hasTelephony()) {
                contextmenu.add(1, i, 0, com.ralreria.Keroncong.R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextmenu.add(2, i, 0, com.ralreria.Keroncong.R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextmenu.add(3, i, 0, com.ralreria.Keroncong.R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextmenu.add(4, i, 0, com.ralreria.Keroncong.R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean onContextItemSelected(MenuItem menuitem) {
        // An item id of -1 carries no track index, so the item is left to the superclass.
        int i = menuitem.getItemId();
        if (i != -1) {
            switch (menuitem.getGroupId()) {
                default:
                    return super.onContextItemSelected(menuitem);

                // Groups 1 to 3 need WRITE_SETTINGS before the storage-permission step.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            checkAndSetSound(1, i);
                        } else {
                            requestWriteSettings(1, i);
                        }
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkAndSetSound(2, i);
                        } else {
                            requestWriteSettings(2, i);
                        }
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkAndSetSound(3, i);
                        } else {
                            requestWriteSettings(3, i);
                        }
                    }
                    break;

                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioitem = playlist.getItem(i);
                            if (audioitem != null) {
                                String message = getNowPlayingText(audioitem);
                                if (message.length() == 0) {
                                    message = getString(com.ralreria.Keroncong.R.string.listening_to,
                                            AudioUtils.getAppName(this, defaultTitleRes));
                                }
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", message);
                            } else {
                                Toast.makeText(this, com.ralreria.Keroncong.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, com.ralreria.Keroncong.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                // Track Info
                case 6:
                    if (playlist != null) {
                        AudioItem audioitem = playlist.getItem(i);
                        if (audioitem != null) {
                            audioitem.source.isLive();
                            trackInfoItem = audioitem;
                            showDialog(3);
                        }
                    }
                    break;

                // Group 11 downloads with autoplay, and group 12 downloads without it. Only
                // downloadable items that are not streams qualify. If the cache service is not
                // bound, the request goes to it by intent instead.
                case 11:
                    if (playlist != null) {
                        AudioItem audioitem = playlist.getItem(i);
                        if (audioitem != null && audioitem.isDownloadable() && !audioitem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioitem.url, false, true);
                            } else {
                                Intent cacheIntent = new Intent("com.ralreria.Keroncong.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.ralreria.Keroncong.extra.FROM_URI", audioitem.url);
                                cacheIntent.putExtra("com.ralreria.Keroncong.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem audioitem = playlist.getItem(i);
                        if (audioitem != null && audioitem.isDownloadable() && !audioitem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioitem.url, false, false);
                            } else {
                                Intent cacheIntent = new Intent("com.ralreria.Keroncong.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.ralreria.Keroncong.extra.FROM_URI", audioitem.url);
                                cacheIntent.putExtra("com.ralreria.Keroncong.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioitem = playlist.getItem(i);
                        if (audioitem != null) {
                            audioCacheService.cancelDownload(audioitem.url);
                        }
                    }
                    break;

                case 14:
                    playTrack(i);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Resets the saved position for the track to 0. While the service plays this list
                // and the track is playable, playback also seeks to the start.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean updated;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
                            audioService.startIndex = 0;
                            audioService.setAutoplay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUrl(i), 0);
                            }
                            updated = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(i), 0);
                            updated = true;
                        } else {
                            updated = false;
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 15:
                    playTrack(i);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause (16) and stop (17) act only when the service is on this playlist and the
                // index is playable.
                case 16:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
                        audioService.startIndex = 0;
                        audioService.setAutoplay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
                        audioService.startIndex = 0;
                        audioService.setAutoplay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 19:
                    if (playlist != null) {
                        AudioItem audioitem = playlist.getItem(i);
                        if (audioitem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioitem.url);
                            } else {
                                Intent cacheIntent = new Intent("com.ralreria.Keroncong.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.ralreria.Keroncong.extra.FROM_URI", audioitem.url);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
            }
            return true;
        } else {
            return super.onContextItemSelected(menuitem);
        }
    }

    /**
     * The music-controls stub is inflated with inflated id -1 (View.NO_ID). The inflated root
     * therefore keeps the id it has in its own layout.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(com.ralreria.Keroncong.R.string.Audio322033_activity_title);
        ViewStub viewstub = (ViewStub) findViewById(com.ralreria.Keroncong.R.id.music_controls);
        if (viewstub != null) {
            viewstub.setLayoutResource(com.ralreria.Keroncong.R.layout.music_controls);
            viewstub.setInflatedId(View.NO_ID);
            if (viewstub.inflate() == null) {
                viewstub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.ralreria.Keroncong.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.ralreria.Keroncong.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(com.ralreria.Keroncong.R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(com.ralreria.Keroncong.R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(com.ralreria.Keroncong.R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(com.ralreria.Keroncong.R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(com.ralreria.Keroncong.R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultTitleRes == -1) {
            defaultTitleRes = AudioUtils.getAppId(this);
        }
        boolean haveTrackInfo = false;
        // The dialog and fetch state come back from onSaveInstanceState. haveTrackInfo is set
        // when a fetch or the info dialog was active at the time.
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadUrl = bundle.getString("LastBad7Html");
            trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                haveTrackInfo = true;
            } else {
                haveTrackInfo = showingTrackInfo;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        pendingRefresh = false;
        // No new load is started while the playlist manager is already loading or expanding. Its
        // broadcast will deliver the playlist instead.
        if (!Audio322033_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, com.ralreria.Keroncong.R.array.Audio322033_track_types, com.ralreria.Keroncong.R.array.Audio322033_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge;
                // The load uses a maximum age of 86400000 ms (24 hours), or 0 when track info was
                // being shown or fetched. The manager receives this as MAX_AGE_MILLISECS.
                if (!showingTrackInfo && !haveTrackInfo) {
                    maxAge = 86400000L;
                } else {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            } else {
                // Playlists that need no expansion are built synchronously from the resource
                // arrays, with the stored shuffle and repeat modes.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio322033/playlist_803546_633959_322033";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, com.ralreria.Keroncong.R.array.Audio322033_track_files, com.ralreria.Keroncong.R.array.Audio322033_track_titles, com.ralreria.Keroncong.R.array.Audio322033_track_descriptions, com.ralreria.Keroncong.R.array.Audio322033_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(this, com.ralreria.Keroncong.R.array.Audio322033_track_types, com.ralreria.Keroncong.R.array.Audio322033_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio322033_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys change playback volume on this
        // screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attachTo(this, (LinearLayout) findViewById(com.ralreria.Keroncong.R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to take the accent from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the progress dialog. Closing dialog 2 either way
     * clears showingTrackInfo, so it is not reopened after recreation.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(com.ralreria.Keroncong.R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(com.ralreria.Keroncong.R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialoginterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case 3:
                ProgressDialog progressdialog = new ProgressDialog(this);
                dialog = progressdialog;
                progressdialog.setMessage(getString(com.ralreria.Keroncong.R.string.getting_track_info));
                progressdialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog. The next
                // showDialog(3) then builds a fresh one and starts a new fetch. Nothing happens if
                // no task is running.
                progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The refresh item exists only when needRefreshAction is set. A showRefreshAction call made
     * before the menu existed is applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(com.ralreria.Keroncong.R.menu.audio_list_options_menu, menu);
        if (shareIconVisible) {
            MenuItem menuitem = menu.findItem(com.ralreria.Keroncong.R.id.share);
            if (menuitem != null) {
                menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuitem.setIcon(com.ralreria.Keroncong.R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(com.ralreria.Keroncong.R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(com.ralreria.Keroncong.R.id.refresh);
            if (refreshPending) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(com.ralreria.Keroncong.R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuinflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem) {
        boolean handled;
        switch (menuitem.getItemId()) {
            case com.ralreria.Keroncong.R.id.goto_current_track:
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, com.ralreria.Keroncong.R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;

            case com.ralreria.Keroncong.R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case com.ralreria.Keroncong.R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case com.ralreria.Keroncong.R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case com.ralreria.Keroncong.R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            // Share prefers the service's live title, unless it is the no_track placeholder, then
            // the playlist's current item. With neither, a fallback text built from the app name
            // is used.
            case com.ralreria.Keroncong.R.id.share:
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(com.ralreria.Keroncong.R.string.no_track))) {
                        message = getString(com.ralreria.Keroncong.R.string.listening_to, title);
                    }
                    AudioItem audioitem = audioService.getCurrentItem();
                    if (audioitem != null && audioitem.isUrlVisible()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + audioitem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = getNowPlayingText(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(com.ralreria.Keroncong.R.string.listening_to,
                            AudioUtils.getAppName(this, defaultTitleRes));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", message);
                startActivity(intent);
                handled = true;
                break;

            case com.ralreria.Keroncong.R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case com.ralreria.Keroncong.R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case com.ralreria.Keroncong.R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(menuitem);
    }

    /**
     * The scroll position and playback state are saved on every pause, so refreshList can restore
     * them.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        configChanging = false;
    }

    /**
     * showDialog(3) lands here each time the progress dialog is shown, and that starts the fetch
     * for trackInfoItem. Every outcome ends with removeDialog(3) posted through the handler. This
     * runs it on the main thread, after this method has returned from inside showDialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id != 2) {
            if (id == 3) {
                final AudioItem audioitem = trackInfoItem;
                if (audioitem != null) {
                    if (audioitem.source.isLive()) {
                        // A stream whose URI equals lastBadUrl skips the network fetch and shows
                        // the dialog with empty metadata.
                        if (isNewUrl(audioitem.url)) {
                            trackInfoItem = audioitem;
                            Audio322033LoadCallback metadatacallback = new Audio322033LoadCallback(this, audioitem);
                            MetadataFetchTask metadatafetchtask = new MetadataFetchTask(metadatacallback);
                            trackInfoTask = metadatafetchtask;
                            metadatafetchtask.execute(new String[]{
                                    audioitem.url
                            });
                        } else {
                            showTrackInfo(audioitem, TrackMetadata.empty());
                        }
                    } else {
                        trackInfoItem = audioitem;
                        Audio322033TrackInfoCallback assetinfocallback = new Audio322033TrackInfoCallback(this, audioitem);
                        if (audioitem.isAsset()) {
                            AssetInfoTask assetinfotask = new AssetInfoTask(assetinfocallback);
                            trackInfoTask = assetinfotask;
                            try {
                                String assetFilename = audioitem.url;
                                // Asset paths are relative to the playlist folder. For example,
                                // folder "music" and uri "a.mp3" open "music/a.mp3". A null or
                                // empty folder, or a playlist still loading after a restart, opens
                                // the uri as it is.
                                String assetFolder = playlist != null ? playlist.folder : null;
                                String path = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + assetFilename : assetFilename;
                                assetinfotask.execute(new AssetFileDescriptor[]{
                                        getAssets().openFd(path)
                                });
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio322033ShowTrackInfoTask(this, audioitem));
                                }
                            }
                        } else {
                            FileInfoTask fileinfotask = new FileInfoTask(assetinfocallback);
                            trackInfoTask = fileinfotask;
                            fileinfotask.execute(new String[]{
                                    audioitem.url
                            });
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Audio322033UnableToGetTrackInfo(this));
                }
            }
        } else if (showingTrackInfo && trackInfoView != null) {
            TextView dialogTitle = (TextView) trackInfoView.findViewById(com.ralreria.Keroncong.R.id.title_text);
            if (dialogTitle != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    dialogTitle.setText(trackInfoTitle);
                } else {
                    dialogTitle.setText(getString(com.ralreria.Keroncong.R.string.track_has_no_title));
                }
            }
            View artistHeading = trackInfoView.findViewById(com.ralreria.Keroncong.R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(com.ralreria.Keroncong.R.id.artist_line);
            TextView artist = (TextView) trackInfoView.findViewById(com.ralreria.Keroncong.R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artist != null) {
                    artist.setText(trackInfoArtist);
                    artist.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artist != null) {
                    artist.setVisibility(View.GONE);
                }
            }
            View albumHeading = trackInfoView.findViewById(com.ralreria.Keroncong.R.id.album_heading);
            View albumLine = trackInfoView.findViewById(com.ralreria.Keroncong.R.id.album_line);
            TextView album = (TextView) trackInfoView.findViewById(com.ralreria.Keroncong.R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (album != null) {
                    album.setText(trackInfoAlbum);
                    album.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (album != null) {
                    album.setVisibility(View.GONE);
                }
            }
            View yearHeading = trackInfoView.findViewById(com.ralreria.Keroncong.R.id.year_heading);
            View yearLine = trackInfoView.findViewById(com.ralreria.Keroncong.R.id.year_line);
            TextView year = (TextView) trackInfoView.findViewById(com.ralreria.Keroncong.R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (year != null) {
                    year.setText(trackInfoYear);
                    year.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (year != null) {
                    year.setVisibility(View.GONE);
                }
            }
            View shoutcastHeading = trackInfoView.findViewById(com.ralreria.Keroncong.R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(com.ralreria.Keroncong.R.id.shoutcast_line);
            TextView shoutcast = (TextView) trackInfoView.findViewById(com.ralreria.Keroncong.R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcast != null) {
                    shoutcast.setText(trackInfoShoutcast);
                    shoutcast.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcast != null) {
                    shoutcast.setVisibility(View.GONE);
                }
            }
            View descriptionHeading = trackInfoView.findViewById(com.ralreria.Keroncong.R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(com.ralreria.Keroncong.R.id.description_line);
            TextView description = (TextView) trackInfoView.findViewById(com.ralreria.Keroncong.R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (description != null) {
                    description.setText(trackInfoDescription);
                    description.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.ralreria.Keroncong.R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll position is applied in a posted runnable because the
                        // ScrollView has no laid-out content yet while the dialog is being
                        // prepared.
                        scrollView.post(new Runnable() {

                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (description != null) {
                    description.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuitem = menu.findItem(com.ralreria.Keroncong.R.id.shuffle_mode);
        if (menuitem != null) {
            SubMenu submenu = menuitem.getSubMenu();
            if (submenu != null) {
                MenuItem modeMenuItem;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    modeMenuItem = submenu.findItem(com.ralreria.Keroncong.R.id.shuffle_mode_off);
                } else {
                    modeMenuItem = submenu.findItem(com.ralreria.Keroncong.R.id.shuffle_mode_on);
                }
                if (modeMenuItem != null) {
                    modeMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(com.ralreria.Keroncong.R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                int id;
                MenuItem modeMenuItem;
                switch (getRepeatMode()) {
                    default:
                        id = com.ralreria.Keroncong.R.id.repeat_mode_off;
                        break;

                    case OFF:
                        id = com.ralreria.Keroncong.R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = com.ralreria.Keroncong.R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = com.ralreria.Keroncong.R.id.repeat_mode_all;
                        break;
                }
                modeMenuItem = submenu.findItem(id);
                if (modeMenuItem != null) {
                    modeMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Request codes are the context-menu groups 1 to 3, mapped to sound types 1, 2 and 4
            // as in checkAndSetSound. Only a non-empty result whose first entry is
            // PERMISSION_GRANTED (0) proceeds.
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, including denial and unknown codes,
        // so a later prompt never reuses a stale index.
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * On return to the screen, the manager's status decides what happens: an expanded list is
     * expanded again, and a saved one is reloaded with the 24-hour maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reload();
            PlaylistStatus playliststatus = Audio322033_PlaylistManager.readStatus(this);
            if (playliststatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playliststatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * This marks a configuration change in progress. onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys here must match those read in onCreate, including the spelling "LastBad7Html". The
     * scroll offset is read from the live dialog only while it is showing. Otherwise the last
     * stored value is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadUrl);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScrollView = trackInfoView.findViewById(com.ralreria.Keroncong.R.id.scrollview);
            if (trackInfoScrollView != null) {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshPending);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * serviceBinding stops a second bindService while the first connection is still pending. Flag
     * 1 is Context.BIND_AUTO_CREATE.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.ralreria.Keroncong.audio.action.START", null, this, com.ralreria.Keroncong.AudioService.class);
            intent.putExtra("com.ralreria.Keroncong.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null. onStop unregisters it and
        // nulls the field, so start and stop stay paired.
        if (serviceReceiver == null) {
            IntentFilter intentfilter = new IntentFilter("com.ralreria.Keroncong.broadcast.STATE_CHANGED");
            intentfilter.addAction("com.ralreria.Keroncong.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("com.ralreria.Keroncong.broadcast.POSITION_CHANGED");
            intentfilter.addAction("com.ralreria.Keroncong.broadcast.TRACK_CHANGED");
            intentfilter.addAction("com.ralreria.Keroncong.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                registerReceiver(serviceReceiver, intentfilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralreria.Keroncong.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ralreria.Keroncong.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralreria.Keroncong.Audio322033.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ralreria.Keroncong.Audio322033.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ralreria.Keroncong.Audio322033.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ralreria.Keroncong.Audio322033.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ralreria.Keroncong.Audio322033.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        updateSeekBar();
    }

    /**
     * The playlist file is saved on stop unless the manager is already saving or expanding it. The
     * background cache sync is cancelled here as well.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio322033_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (serviceReceiver != null) {
            unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping the cached views makes the next start look them up again. Without seekBar, the
        // progress updater also stops rescheduling.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
        // The service connection starts blinking again when the screen comes back paused
        stopBlinking();
    }

    /**
     * swatchColor is the toolbar swatch colour, and -1 means none is available. swatchTextColor is
     * passed on, and -1 there means the theme default.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout linearlayout = (LinearLayout) findViewById(com.ralreria.Keroncong.R.id.music_controls);
            if (linearlayout != null) {
                linearlayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatchTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(com.ralreria.Keroncong.R.layout.audio_main);
    }

    @Override
    public void onTrackSelected(int i) {
        if (i >= 0) {
            playTrack(i);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * -1 derives the accent from the toolbar theme. tintColor blends the theme with the accent and
     * is used for the idle shuffle and repeat icons. Active modes get accentColor in the indicator
     * updaters.
     */
    private void applyThemeColors(int swatchTextColor) {
        if (swatchTextColor == -1) {
            int toolbarTheme = ThemeAttrs.resolveThemeId(this, com.ralreria.Keroncong.R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeAttrs.themeColor(ThemeAttrs.resolveTheme(this, toolbarTheme));
            }
        } else {
            accentColor = swatchTextColor;
        }
        tintColor = accentColor;
        int toolbarTheme = ThemeAttrs.resolveThemeId(this, com.ralreria.Keroncong.R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColor = ThemeAttrs.blend(ThemeAttrs.resolveTheme(this, toolbarTheme), accentColor);
        }
        ImageView playImage = (ImageView) findViewById(com.ralreria.Keroncong.R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(com.ralreria.Keroncong.R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(com.ralreria.Keroncong.R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView currentTime = (TextView) findViewById(com.ralreria.Keroncong.R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }
        ImageView prevImage = (ImageView) findViewById(com.ralreria.Keroncong.R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) findViewById(com.ralreria.Keroncong.R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(com.ralreria.Keroncong.R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(com.ralreria.Keroncong.R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(com.ralreria.Keroncong.R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    /**
     * Accepts only the sound types 1, 2 and 4. Any other value throws IllegalArgumentException, so
     * callers must map context-menu group 3 to 4 first.
     */
    private String getSoundTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(com.ralreria.Keroncong.R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(com.ralreria.Keroncong.R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(com.ralreria.Keroncong.R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Before API 23, WRITE_SETTINGS is granted at install time, so nothing needs to be asked.
     */
    @SuppressWarnings("deprecation")
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * Hands one playlist item to SetRingtoneService. type is the sound type (1, 2 or 4). External
     * storage must be mounted. Streams are refused. A ringtone (type 1) is refused on devices
     * without telephony.
     */
    @SuppressWarnings("deprecation")
    private void setSoundFromItem(int itemIndex, int type) {
        String state = Environment.getExternalStorageState();
        if ("mounted".equals(state)) {
            if (playlist != null) {
                AudioItem audioitem = null;
                if (playlist.isValidIndex(itemIndex)) {
                    audioitem = playlist.getItem(itemIndex);
                }
                if (audioitem != null) {
                    if (audioitem.source.isLive()) {
                        Toast.makeText(this, getString(com.ralreria.Keroncong.R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, com.ralreria.Keroncong.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ralreria.Keroncong.SetRingtoneService.AUDIO_ITEM", audioitem);
                        intent.putExtra("com.ralreria.Keroncong.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ralreria.Keroncong.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, com.ralreria.Keroncong.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, com.ralreria.Keroncong.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(com.ralreria.Keroncong.R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Records the request first, because the storage-permission answer arrives later in
     * onRequestPermissionsResult under the same code.
     */
    private void checkAndSetSound(int requestType, int itemIndex) {
        pendingRequestCode = requestType;
        pendingRequestArg = itemIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the platform asks for a rationale, an explanation dialog comes first. Its
            // positive button (-1) asks for the permission with the recorded code. The negative
            // button (-2), any other button, or cancel drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = getString(com.ralreria.Keroncong.R.string.file_save_permission_request);
                DialogInterface.OnClickListener onclicklistener = new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialoginterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio322033.this, new String[] {
                                    "android.permission.WRITE_EXTERNAL_STORAGE"
                                }, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener oncancellistener = new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                };
                showPermissionDialog(message, onclicklistener, oncancellistener);
            } else {
                ActivityCompat.requestPermissions(this, new String[] {
                        "android.permission.WRITE_EXTERNAL_STORAGE"
                }, requestType);
            }
        } else {
            // Permission is already held, so the sound is set at once. Group 3 (alarm) maps to
            // type 4, the value getSoundTypeName and the ringtone service expect for alarms.
            // Groups 1 and 2 keep their numbers.
            switch (requestType) {
                case 1:
                    setSoundFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setSoundFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setSoundFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener onclicklistener, DialogInterface.OnCancelListener oncancellistener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();
    }

    /**
     * Writing a ringtone, notification or alarm sound needs WRITE_SETTINGS. Here the app can only
     * send the user to the system screen for this package. The request code 50 must match the
     * check in onActivityResult.
     */
    @SuppressWarnings("deprecation")
    private void requestWriteSettings(int requestType, int itemIndex) {
        pendingRequestCode = requestType;
        pendingRequestArg = itemIndex;
        String message = getString(com.ralreria.Keroncong.R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onclicklistener = new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialoginterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.ralreria.Keroncong"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener oncancellistener = new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialoginterface) {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        };
        showPermissionDialog(message, onclicklistener, oncancellistener);
    }

    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(com.ralreria.Keroncong.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeCurrent(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(com.ralreria.Keroncong.R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    private void setTimeTotal(String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(com.ralreria.Keroncong.R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    /**
     * The local index is set before the service receives the playlist. Nothing is sent if the
     * adapter has no item at i or the service is unbound.
     */
    private void playTrack(int i) {
        if (playlist != null) {
            playlist.setCurrentIndex(i);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioitem;
        if (adapter != null) {
            audioitem = adapter.getItem(i);
        } else {
            audioitem = null;
        }
        if (audioitem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoplay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ralreria.Keroncong.extra.TRACK_INDEX", i);
            startService(intent);
            // Nulling the title view lets updateSeekBar fill in the new track's title, because it
            // sets the title only when the view is not cached.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * The template playlist goes to the manager through the static setCurrentPlaylist before the
     * service starts. The manager saves to "Audio322033_playlist.json" after expanding and answers
     * with PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ralreria.Keroncong.Audio322033.PlaylistManager.action.EXPAND", null, getApplicationContext(), com.ralreria.Keroncong.Audio322033_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio322033/playlist_803546_633959_322033";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio322033_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.ralreria.Keroncong.PlaylistManager.extra.FILES_RES_ID", com.ralreria.Keroncong.R.array.Audio322033_track_files);
        intent.putExtra("com.ralreria.Keroncong.PlaylistManager.extra.TITLES_RES_ID", com.ralreria.Keroncong.R.array.Audio322033_track_titles);
        intent.putExtra("com.ralreria.Keroncong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.ralreria.Keroncong.R.array.Audio322033_track_descriptions);
        intent.putExtra("com.ralreria.Keroncong.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.ralreria.Keroncong.R.array.Audio322033_track_types);
        intent.putExtra("com.ralreria.Keroncong.PlaylistManager.extra.FILENAME", "Audio322033_playlist.json");
        intent.putExtra("com.ralreria.Keroncong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * The answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers an
     * expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.ralreria.Keroncong.Audio322033.PlaylistManager.action.LOAD", null, this, com.ralreria.Keroncong.Audio322033_PlaylistManager.class);
        intent.putExtra("com.ralreria.Keroncong.PlaylistManager.extra.FILENAME", "Audio322033_playlist.json");
        intent.putExtra("com.ralreria.Keroncong.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Clears the task fields immediately, then posts the UI work to the main thread. The empty
     * metadata is recognised by reference comparison with TrackMetadata.empty().
     */
    private void showTrackInfo(final AudioItem audioitem, final TrackMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    Audio322033.this.removeDialog(3);
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String newLine = System.getProperty("line.separator");
                        if (metadata.getTitle().length() > 0) {
                            // A stream title is appended under the playlist title after two line
                            // breaks. For example, "Radio" and "Song" become "Radio", a blank
                            // line, then "Song".
                            trackInfoTitle = audioitem.title + newLine + newLine + metadata.getTitle();
                        } else {
                            trackInfoTitle = audioitem.title;
                        }
                        // The listener summary has one line per value, in this order: online or
                        // offline status, current and unique listeners, peak, maximum, then
                        // bitrate.
                        trackInfoShoutcast = new StringBuilder()
                                .append(metadata.online != 0
                                        ? getString(com.ralreria.Keroncong.R.string.metadata_status_online)
                                        : getString(com.ralreria.Keroncong.R.string.metadata_status_offline))
                                .append(newLine)
                                .append(getString(com.ralreria.Keroncong.R.string.metadata_current_listeners,
                                        Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                                .append(newLine)
                                .append(getString(com.ralreria.Keroncong.R.string.metadata_peak_listeners,
                                        Integer.valueOf(metadata.peakListeners)))
                                .append(newLine)
                                .append(getString(com.ralreria.Keroncong.R.string.metadata_max_listeners,
                                        Integer.valueOf(metadata.maxListeners)))
                                .append(newLine)
                                .append(getString(com.ralreria.Keroncong.R.string.metadata_bitrate,
                                        Integer.valueOf(metadata.bitrate)))
                                .toString();
                    } else {
                        trackInfoTitle = audioitem.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioitem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(audioitem.url);
                }
            });
        }
    }

    static void showTrackInfo(Audio322033 activity, AudioItem audioitem, TrackMetadata metadata) {
        activity.showTrackInfo(audioitem, metadata);
    }

    static void stopRefreshAnimation(Audio322033 activity) {
        activity.hideRefreshAction();
    }

    static void refreshPlaylistView(Audio322033 activity) {
        activity.refreshList();
    }

    /**
     * A new dialog opens at the top. The finished task and its item are cleared, as showTrackInfo
     * does.
     */
    static void updateTrackInfoFields(Audio322033 activity) {
        activity.trackInfoScrollY = 0;
        activity.trackInfoTask = null;
        activity.trackInfoItem = null;
    }

    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                // The adapter is created only once. Later refreshes swap the playlist into it,
                // which keeps the RecyclerView and its scroll state.
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, com.ralreria.Keroncong.R.layout.audio_list_row_audio322033));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                // This restores the row index that savePlaylistState stored under "listIndex" in
                // the activity's own preferences. It defaults to row 0.
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // pendingRefresh starts the first track only in two cases: when the service is
            // stopped, or when it is paused on another playlist. The condition reads as
            // isStopped() || (isPaused() && !samePlaylist). A service paused on this same list is left
            // alone.
            if (pendingRefresh && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * The stored preference takes priority. Its value is the enum name written by setRepeatMode,
     * and OFF is the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedpreferences = getSharedPreferences("com.ralreria.Keroncong.AudioActivity", Context.MODE_PRIVATE);
        if (sharedpreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedpreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedpreferences = getSharedPreferences("com.ralreria.Keroncong.AudioActivity", Context.MODE_PRIVATE);
        if (sharedpreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedpreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * The service's playlist is reshuffled only when it is not the same instance as the local
     * one. After onServiceConnected it may be the very same object, which has just been shuffled
     * above.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shufflemode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shufflemode;
            if (shufflemode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shufflemode;
            if (shufflemode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.isSameInstance(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shufflemode);
        SharedPreferences sharedpreferences = getSharedPreferences("com.ralreria.Keroncong.AudioActivity", Context.MODE_PRIVATE);
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shufflemode.name());
                // commit() writes synchronously, so the new mode is stored before the toast shows.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences sharedpreferences = getSharedPreferences("com.ralreria.Keroncong.AudioActivity", Context.MODE_PRIVATE);
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Stores the first fully visible row. -1 (no row fully visible) is stored as 0.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences sharedpreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedpreferences != null) {
                SharedPreferences.Editor editor = sharedpreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void savePlaylistFile() {
        Intent intent = new Intent("com.ralreria.Keroncong.Audio322033.PlaylistManager.action.SAVE", null, this, com.ralreria.Keroncong.Audio322033_PlaylistManager.class);
        intent.putExtra("com.ralreria.Keroncong.PlaylistManager.extra.FILENAME", "Audio322033_playlist.json");
        Audio322033_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @SuppressWarnings("deprecation")
    private void updateShuffleIndicator(Playlist.ShuffleMode shufflemode) {
        switch (shufflemode) {
            default:
                ImageButton defaultIndicator = (ImageButton) findViewById(com.ralreria.Keroncong.R.id.indicator_shuffle);
                if (defaultIndicator != null) {
                    defaultIndicator.setImageDrawable(getResources().getDrawable(com.ralreria.Keroncong.R.drawable.ic_shuffle_black_24dp));
                    defaultIndicator.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                }
                break;

            // Shuffle on only recolours the icon to the accent and keeps its current drawable.
            case SHUFFLE:
                ImageButton shuffleIndicator = (ImageButton) findViewById(com.ralreria.Keroncong.R.id.indicator_shuffle);
                if (shuffleIndicator != null) {
                    shuffleIndicator.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                }
                break;

            case SEQUENTIAL:
                ImageButton sequentialIndicator = (ImageButton) findViewById(com.ralreria.Keroncong.R.id.indicator_shuffle);
                if (sequentialIndicator != null) {
                    sequentialIndicator.setImageDrawable(getResources().getDrawable(com.ralreria.Keroncong.R.drawable.ic_shuffle_black_24dp));
                    sequentialIndicator.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                }
                break;
        }
    }

    @SuppressWarnings("deprecation")
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        switch (repeatMode) {
            case OFF:
                ImageView offIndicator = (ImageView) findViewById(com.ralreria.Keroncong.R.id.indicator_repeat);
                if (offIndicator != null) {
                    offIndicator.setImageDrawable(getResources().getDrawable(com.ralreria.Keroncong.R.drawable.ic_repeat_black_24dp));
                    offIndicator.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                }
                break;

            case ONE_TRACK:
                ImageView oneTrackIndicator = (ImageView) findViewById(com.ralreria.Keroncong.R.id.indicator_repeat);
                if (oneTrackIndicator != null) {
                    oneTrackIndicator.setImageDrawable(getResources().getDrawable(com.ralreria.Keroncong.R.drawable.ic_repeat_one_black_24dp));
                    oneTrackIndicator.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                }
                break;

            case ALL_TRACKS:
                ImageView allTracksIndicator = (ImageView) findViewById(com.ralreria.Keroncong.R.id.indicator_repeat);
                if (allTracksIndicator != null) {
                    allTracksIndicator.setImageDrawable(getResources().getDrawable(com.ralreria.Keroncong.R.drawable.ic_repeat_black_24dp));
                    // The later SRC_IN filter replaces this one, so ALL_TRACKS shows in
                    // accentColor.
                    allTracksIndicator.setColorFilter(ThemeAttrs.resolveColor(this, com.ralreria.Keroncong.R.attr.colorPrimary));
                    allTracksIndicator.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                }
                break;

            default:
                ImageView defaultIndicator = (ImageView) findViewById(com.ralreria.Keroncong.R.id.indicator_repeat);
                if (defaultIndicator != null) {
                    defaultIndicator.setImageDrawable(getResources().getDrawable(com.ralreria.Keroncong.R.drawable.ic_repeat_black_24dp));
                    defaultIndicator.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                }
                break;
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * The blinker may have left the time hidden, so it is made visible again when blinking stops.
     */
    private void stopBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(com.ralreria.Keroncong.R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeCurrent("0:00");
    }

    /**
     * Returns false when the cache service is not bound or the URI is empty.
     */
    private boolean cachedFileExists(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    // Carries the service's current track and playback state over to a newly loaded playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(current.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's current index as
                    // built. The playback state is copied either way, so row highlighting matches
                    // the service.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // The service is always switched to the new list and restarts from position 0, unless
            // the early return above was taken.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * If the menu does not exist yet, the request is remembered in refreshPending and saved across
     * recreation as "StartProgressWhenActionReady".
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, com.ralreria.Keroncong.R.layout.refresh_action_view);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        refreshPending = false;
    }

    /**
     * Gates the player controls and every service broadcast. The service must be bound and playing
     * a version of this playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Returns false for a null URI, or for one equal to the last URI stored in lastBadUrl.
     */
    private boolean isNewUrl(String uri) {
        return uri != null && !uri.equals(lastBadUrl);
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while playing this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying;
        if (!playing || !isPlayingCurrentPlaylist()) {
            isPlaying = false;
        } else {
            isPlaying = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.ralreria.Keroncong.R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.ralreria.Keroncong.R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The bar is enabled only while the service plays this playlist. Its maximum is the track
     * duration, and a position or duration of -1 shows as "0:00".
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(com.ralreria.Keroncong.R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTimeTotal(TimeFormatter.format(duration));
                    } else {
                        setTimeTotal("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                        // Only changes made by the user seek. Progress set by code arrives with
                        // fromUser false.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setTimeCurrent(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekbar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekbar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Phone type 0 is TelephonyManager.PHONE_TYPE_NONE. A missing manager counts as telephony
     * present.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonymanager = (TelephonyManager) getSystemService("phone");
        return telephonymanager == null || telephonymanager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * A single Toast is reused, so quick taps replace the text instead of queueing messages.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.ralreria.Keroncong.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ralreria.Keroncong.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies results from Audio322033_PlaylistManager. The new playlist is handed over through
     * the manager's static getCurrentPlaylist(), not through the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean attachToService = true;
            String action = intent.getAction();
            if ("com.ralreria.Keroncong.Audio322033.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // attachToService is decided before the field is replaced, so it compares the
                // service's list with the old local one. An unbound service counts as not
                // attachable. A bound service with no playlist counts as attachable.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    attachToService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio322033_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    // Modes saved in preferences override whatever the loaded file carried. That
                    // keeps the toggles consistent across reloads.
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // A successful load is written straight back to the playlist file.
                    savePlaylistFile();
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.ralreria.Keroncong.Audio322033.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable could be loaded, so a fresh expansion is started. Its result
                // comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.ralreria.Keroncong.Audio322033.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    attachToService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio322033_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if (!"com.ralreria.Keroncong.Audio322033.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ralreria.Keroncong.Audio322033.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has a handler. It stops the refresh indicator that
                // expandPlaylist turned on.
                String status = intent.getStringExtra("com.ralreria.Keroncong.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Broadcasts are ignored unless the service is playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.ralreria.Keroncong.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.ralreria.Keroncong.extra.STATE");
                    intent.getIntExtra("com.ralreria.Keroncong.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState playbackState;
                    try {
                        playbackState = AudioService.PlaybackState.valueOf(state);
                    } catch (NullPointerException | IllegalArgumentException e) {
                        // No STATE extra, or one that is not a PlaybackState name
                        return;
                    }
                    switch (playbackState) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTrackTitle());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeCurrent("0:00");
                            break;
                        // On stop the title is cleared, unless it already shows the no_track
                        // placeholder.
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null
                                    && !statusText.equals(getString(com.ralreria.Keroncong.R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.ralreria.Keroncong.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.ralreria.Keroncong.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    }
                } else if ("com.ralreria.Keroncong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.ralreria.Keroncong.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no_track placeholder. While stopped, other text is
                    // blanked, unless the placeholder is showing.
                    if (text != null && text.length() != 0) {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(com.ralreria.Keroncong.R.string.no_track))) {
                            text = "";
                        }
                    } else {
                        text = getString(com.ralreria.Keroncong.R.string.no_track);
                    }
                    setTrackTitle(text);
                } else if (!"com.ralreria.Keroncong.broadcast.TRACK_CHANGED".equals(action)
                        && "com.ralreria.Keroncong.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.ralreria.Keroncong.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache flags with the playlist in the background. Entries whose file is gone, or
     * whose storage is unavailable, are marked not downloaded. Queued downloads start when
     * allowed. Only the service's current track keeps a PLAYING, STREAMING or PAUSED state.
     * activity must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio322033 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean storageAvailable = CacheConditions.isStorageAvailable();
                boolean downloadAllowed = CacheConditions.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem current = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    // Cancellation is checked before each item, so onStop's cancel ends the pass
                    // early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean isCurrent = item.isSameAs(current);
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded && !(storageAvailable && activity.cachedFileExists(uri))) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheStatus state = cacheItem.status;
                                if (downloadAllowed && state == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.audioCacheService.download(item.url, false, false);
                                    }
                                } else if ((state == CacheItem.CacheStatus.PLAYING || state == CacheItem.CacheStatus.STREAMING
                                        || state == CacheItem.CacheStatus.PAUSED) && (!samePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            if (samePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            if (activity.audioCacheService.contains(uri)
                                    && activity.audioCacheService.getItem(uri).downloaded
                                    && !(storageAvailable && activity.cachedFileExists(uri))) {
                                activity.audioCacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only when something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
