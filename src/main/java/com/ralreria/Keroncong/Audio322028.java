/*
 * Runs a music playlist screen. It binds to AudioService for playback and asks
 * Audio322028_PlaylistManager to load a saved JSON playlist or expand one from resource arrays.
 * The playlist is shown in a RecyclerView through PlaylistAdapter. Receivers registered in onStart
 * and removed in onStop bring player state, positions and playlist results back into the views, so
 * nothing updates until onStart has bound and registered. Shuffle and repeat modes are kept in
 * shared preferences and copied into both this playlist and the service's playlist. A per-track
 * context menu can set a track as a system sound after permission checks, share it, manage its
 * cached download, or show metadata gathered by a background task behind a progress dialog.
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the player controls and its own PlaylistAdapter
 * listener for row taps and row context menus. onCreate and refreshPlaylistView pass it in as
 * both.
 */
public class Audio322028 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackSelectListener,
        PlaylistAdapter.OnTrackMenuListener {
    private static boolean playlistFlag = true;

    private static AndromoActivity.ThemeHelper parentChecker = new AndromoActivity.ThemeHelper();    // Used to check whether the parent activity is reachable

    /**
     * Set only by onToolbarSwatchReady when the swatch colour is not -1, then used as the
     * background of the music controls bar.
     */
    private int toolbarColor;

    // The string to display when showing the currently-playing song
    private String statusText;

    /**
     * Bound asynchronously through playerConnection and cleared only in onDestroy. Almost every
     * player action checks it for null first, because clicks and broadcasts can arrive before the
     * connection completes.
     */
    private AudioService playerService;

    /**
     * Non-null exactly while registered. onStart creates and registers it only when null, and
     * onStop unregisters and nulls it, so a repeated onStart does not register a second receiver.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * cacheBound and cacheService are filled by cacheConnection. Context menu actions use
     * cacheService directly when present and otherwise send intents to AudioCacheService.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;

    /**
     * Follows the same null-means-unregistered rule as audioReceiver and listens for the ringtone
     * service's RINGTONE_SET and ERROR actions.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Receives playlist manager results (loaded, not loaded, saved, expanded, error), and its
     * handlers replace the playlist field. It uses the same null-means-unregistered rule as the
     * other receivers.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Cancelled and cleared in onStop so a running cache check does not outlive the visible
     * screen.
     */
    private CacheRefreshTask cacheTask;

    /**
     * Inflated for dialog 2 in onCreateDialog and filled in onPrepareDialog. onSaveInstanceState
     * also reads the dialog's scroll position from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info ScrollView. It is saved and restored across
     * recreation and reset to 0 whenever a new info dialog is built.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are what dialog 2 displays. A null or empty value hides that section's
     * heading, divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Track whose info is being fetched
    AudioItem trackInfoItem;
    /**
     * Restored in onCreate and saved in onSaveInstanceState under "LastBad7Html". isNewUrl
     * compares stream URLs against it before fetching metadata. volatile makes a write from any
     * thread visible to the UI thread.
     */
    volatile String lastBadUrl;

    /**
     * The running metadata task. The progress dialog's cancel and onDestroy cancel it, and
     * showTrackInfo and updateTrackInfoFields drop the reference once a result arrives.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * -1 means not yet looked up. onCreate fills it from AudioUtils.getAppId, and share falls back
     * to the app name it identifies when no track text is available.
     */
    int defaultTitleRes = -1;
    /**
     * True when the track arrays need expanding by the playlist manager. It decides whether
     * onCreate loads or builds the playlist, whether onRestart reloads it, and whether onStop
     * saves it.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshPlaylistView or the player connection starts track 0 and then clears the
     * flag. onCreate resets it to false on every creation.
     */
    private boolean refreshPending;
    private boolean retainingInstance;

    /**
     * Both are created in onCreate before any playlist arrives. layoutManager's first visible row
     * is persisted as "listIndex" by savePlaylistPosition and restored by refreshPlaylistView.
     */
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * Non-null only while the options menu contains the refresh item. startRefreshSpin attaches
     * its spinner here, or falls back to startProgressWhenReady when it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the options menu existed. onCreateOptionsMenu honours
     * it, and it is kept across recreation in the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set true whenever the
     * playlist is expandable.
     */
    private boolean needRefreshAction;

    /**
     * True while dialog 2 is open. OK or cancel clears it. onCreate reads it to decide whether a
     * saved playlist of any age may be loaded.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list. After the player connects it may be the very same object as
     * the service's playlist, so changes to it also affect playback.
     */
    private Playlist playlist;
    private AudioCacheControl cacheState;

    /**
     * Views in this group are found lazily with findViewById and cached. onStop and playTrack null
     * trackTitleView and seekBar so the next update looks them up again.
     */
    private TextView trackTitleView;

    /**
     * updatePlayPauseButtons keeps exactly one of these two visible when both exist.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Starting tint until applyColorTheme runs in onCreate. iconColor begins equal to textColor
     * and may later be blended with the toolbar theme.
     */
    private int textColor = -536870913;
    private int iconColor = -536870913;

    /**
     * Its maximum is the track duration reported by the service, and positions from the service
     * and from broadcasts use the same units.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;

    private TextView totalTimeView;

    /**
     * A single Toast reused by showToast, so quick successive messages replace each other instead
     * of queueing.
     */
    private Toast toast = null;

    /**
     * Created with the activity on the main thread. Background task callbacks post their UI work
     * through it.
     */
    private final Handler handler = new Handler();

    /**
     * -1 means no request is pending. They hold the sound type (1 ringtone, 2 notification, 3
     * alarm) and the playlist index across the system settings screen and permission dialogs. The
     * type also serves as the permission request code.
     */
    private int pendingRequestType = -1;
    private int pendingRequestTarget = -1;

    /**
     * playerBindRequested blocks a second bindService between the bind call and
     * onServiceConnected. onStop unbinds when either flag is set and then clears both.
     */
    private boolean playerBound = false;
    private boolean playerBindRequested = false;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Each flag gates both adding the matching context menu item and acting on it in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * True makes share an always-visible toolbar action; false removes it from the menu.
     */
    private boolean shareMenuVisible = true;

    /**
     * Flipped on every blink tick to alternate the current-time label between visible and
     * invisible.
     */
    private boolean blinkOn = false;

    private int lastRotation = -1;


    /**
     * Lowercases the type name and appends a suffix, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text for a track and wraps it in the listening_to string. For example,
     * title "Song", artist "A", no album and year "1999" give "Song (A, 1999)". A null track
     * passes an empty string to the format.
     */
    private String nowPlayingText(AudioItem track) {
        String content = "";

        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                content = title;
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // Details appear in parentheses in the fixed order artist, album, year, separated
                // by ", ". The first present field opens the list, so album plus year alone gives
                // "(Album, 1999)".
                if (haveArtist || haveAlbum || haveYear) {
                    content += " (";
                    if (haveArtist) {
                        content += artist;
                        if (haveAlbum) {
                            content += ", " + album;
                        }
                        if (haveYear) {
                            content += ", " + year;
                        }
                    }
                    else if (haveAlbum) {
                        content += album;
                        if (haveYear) {
                            content += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        content += year;
                    }
                    content += ")";
                }
                // The uri is appended after the parenthesised details only when the track has a
                // title and isUrlVisible() allows it.
                if (track.isUrlVisible()) {
                    if (content.length() > 0) {
                        content += " ";
                    }
                    content += track.url;
                }
            }
            else {
                // An untitled track is shown by its uri alone. Artist, album, year and
                // isUrlVisible are ignored on this path, and an empty uri leaves the content
                // empty.
                String uri = track.url;
                if (uri != null && uri.length() > 0) {
                    content += track.url;
                }
            }
        }

        return getString(R.string.listening_to, content);
    }

    /**
     * Stores the pending request and explains why settings access is needed. OK opens the system
     * write-settings page for this package with request code 50, and onActivityResult then
     * continues into checkStoragePermission. Negative, any other button, or back clears the
     * pending request.
     */
    private void requestSettingsPermission(int requestType, int itemIndex) {
        pendingRequestType = requestType;
        pendingRequestTarget = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The grant is not read from the result code. onActivityResult
                                // asks canWriteSettings again when the page returns.
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ralreria.Keroncong"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingRequestTarget = -1;
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingRequestTarget = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestTarget = -1;
                    }
                });
    }

    /**
     * With storage permission already granted, the sound is set at once and the pending request is
     * cleared. Otherwise it shows a rationale dialog or requests directly, using requestType as
     * the request code, so onRequestPermissionsResult can map codes 1 to 3 back to sound types
     * along with pendingRequestTarget.
     */
    private void checkStoragePermission(int requestType, final int itemIndex) {
        pendingRequestType = requestType;
        pendingRequestTarget = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses pendingRequestType, which was set to requestType at
                                        // the start of this method, so the callback code matches
                                        // the context menu group.
                                        ActivityCompat.requestPermissions(Audio322028.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestType = -1;
                                        pendingRequestTarget = -1;
                                        break;
                                    default:
                                        pendingRequestType = -1;
                                        pendingRequestTarget = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingRequestTarget = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        }
        else {
            // The mapping 1 ringtone, 2 notification, 3 alarm must match
            // onRequestPermissionsResult and the context menu groups. Any other type sets nothing
            // but still clears the pending request.
            switch (requestType) {
                case 1:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingRequestTarget = -1;
        }
    }

    /**
     * Checks conditions in order: external storage mounted, a playlist exists, the index is valid,
     * the track is not live, and a ringtone needs telephony. Each failure shows a long toast. On
     * success SetRingtoneService receives the track, the playlist folder and the RingtoneManager
     * type.
     */
    private void setAsSound(int itemIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem track = null;
            if (playlist != null) {
                if (playlist.isValidIndex(itemIndex)) {
                    track = playlist.getItem(itemIndex);
                }
                if (track != null) {
                    if (track.source.isLive()) {
                        // getSoundTypeName throws for values other than the three RingtoneManager
                        // types; callers here pass only those.
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Notification and alarm sounds are allowed without telephony; only a
                        // ringtone needs a phone. hasTelephony counts a missing TelephonyManager
                        // as having telephony.
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent service = new Intent(Audio322028.this, SetRingtoneService.class);
                            service.putExtra("com.ralreria.Keroncong.SetRingtoneService.AUDIO_ITEM", track);
                            service.putExtra("com.ralreria.Keroncong.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            service.putExtra("com.ralreria.Keroncong.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(service);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            // SD card not mounted
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Null or empty messages are ignored. The toast is created once with empty text and its text
     * is replaced on each call.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Asks the playlist manager to read the saved JSON playlist no older than maxAgeMillisecs,
     * with 0 meaning any age per onCreate. The answer arrives as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent service = new Intent("com.ralreria.Keroncong.Audio322028.PlaylistManager.action.LOAD", null, this, Audio322028_PlaylistManager.class);
        service.putExtra("com.ralreria.Keroncong.PlaylistManager.extra.FILENAME", "Audio322028_playlist.json");
        service.putExtra("com.ralreria.Keroncong.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(service);
    }

    /**
     * Sequential mode restores the plain drawable and uses the muted iconColor. Shuffle keeps the
     * drawable and tints it with textColor, so the active state stands out.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist and then to the service's playlist. The service's
     * list is shuffled only when it is a different instance, so a shared object is not shuffled
     * twice. It then updates the icon, stores the mode name under "PLAYLIST_MODE", and shows the
     * message if one is given.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (playerService != null) {
            servicePlaylist = playerService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !servicePlaylist.isSameInstance(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        // This preference file is the one getShuffleMode and getRepeatMode read. commit writes it
        // before returning.
        SharedPreferences prefs = getSharedPreferences("com.ralreria.Keroncong.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF uses the repeat drawable with iconColor. ONE_TRACK switches to the repeat-one drawable
     * and ALL_TRACKS uses the repeat drawable, both tinted with textColor to mark repeat as
     * active.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // setColorFilter keeps one filter per view, so the tint left after the next
                    // line is textColor with SRC_IN.
                    repeatIndicator.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service receives the mode through its own setter, and the local playlist gets it
     * directly. The mode name is then stored under "REPEAT_MODE" for getRepeatMode and future
     * screens.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, String message) {
        if (playerService != null) {
            playerService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getSharedPreferences("com.ralreria.Keroncong.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One listener receives both OK and Cancel clicks, and callers tell them apart with the which
     * argument. The separate cancel listener covers back or a touch outside.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();

    }

    /**
     * Returns the localized name used in error toasts. Any type other than the three
     * RingtoneManager constants throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String name = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * A null uri, or the uri recorded in lastBadUrl, returns false. onPrepareDialog then skips
     * the fetch.
     */
    private boolean isNewUrl(String uri) {
        return uri != null && !uri.equals(lastBadUrl);
    }

    /**
     * Requires a bound cache service and a non-empty uri. It maps the uri to a local path with
     * cacheService.getPath and checks that the file exists. CacheRefreshTask calls it from its
     * background thread.
     */
    private boolean isCachedFileAvailable(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * A playing service counts only if it plays this screen's playlist, so while another playlist
     * plays, this screen shows the play button.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = (playing && isPlayingPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Stores the text in statusText as well, so it survives recreation and can be compared by the
     * receivers even when the view is not found.
     */
    private void setTrackTitleText(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Builds an empty playlist shell carrying the id, saved modes and owner class, and hands it to
     * the manager through setCurrentPlaylist. It then asks the manager to fill it from the four
     * track arrays and save the result to the JSON file. The spinner stays until PLAYLIST_EXPANDED
     * or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent service = new Intent("com.ralreria.Keroncong.Audio322028.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio322028_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio322028/playlist_803546_633959_322028";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio322028_PlaylistManager.setCurrentPlaylist(expander.build());
        service.putExtra("com.ralreria.Keroncong.PlaylistManager.extra.FILES_RES_ID", R.array.Audio322028_track_files);
        service.putExtra("com.ralreria.Keroncong.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio322028_track_titles);
        service.putExtra("com.ralreria.Keroncong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio322028_track_descriptions);
        service.putExtra("com.ralreria.Keroncong.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio322028_track_types);
        service.putExtra("com.ralreria.Keroncong.PlaylistManager.extra.FILENAME", "Audio322028_playlist.json");
        service.putExtra("com.ralreria.Keroncong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(service);
        startRefreshSpin();
    }

    /**
     * The first call creates the adapter, and later calls swap in the current playlist. It then
     * scrolls back to the "listIndex" row that savePlaylistPosition stored in this activity's
     * preferences, defaulting to 0.
     */
    private void refreshPlaylistView() {
        if (playlistView != null) {
            if (playlistView.getAdapter() == null) {
                playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio322028));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int firstVisibleItem = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(firstVisibleItem);
                }
            }

            // A pending refresh starts playback from the first track
            if (refreshPending && playlist != null && playerService != null) {
                boolean playingPlaylist = playlist.isSamePlaylist(playerService.getPlaylist());
                // A pending refresh starts track 0 only if nothing is playing or a different
                // playlist is paused. Playback of this playlist, playing or paused, is left alone.
                if (playerService.isStopped() || (playerService.isPaused() && !playingPlaylist)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Compares only playlist identity through isSamePlaylist, not playback state, so a paused or
     * stopped service still counts. It returns false while unbound or before any playlist exists.
     */
    private boolean isPlayingPlaylist() {
        boolean isPlaying = false;
        if (playerService != null && playlist != null) {
            isPlaying = playlist.isSamePlaylist(playerService.getPlaylist());
        }
        return isPlaying;
    }

    /**
     * The stored name, defaulting to OFF, decides whenever the preferences object exists. The
     * playlist, service and OFF fallbacks run only when it does not. valueOf throws
     * IllegalArgumentException for a stored name that is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.ralreria.Keroncong.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (playerService != null) {
                repeatMode = playerService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Mirrors getRepeatMode with key "PLAYLIST_MODE" and default SEQUENTIAL. An unknown stored
     * name throws from valueOf.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.ralreria.Keroncong.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (playerService != null) {
                mode = playerService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * -1 means no swatch text colour: textColor comes from the toolbar theme when that theme
     * resolves, and otherwise keeps its current value. iconColor is textColor blended with the
     * toolbar theme when available. Transport controls and time labels get textColor, and the
     * shuffle and repeat indicators get iconColor until their update methods retint them by mode.
     */
    private void applyColorTheme(int swatchTextColor) {
        if (swatchTextColor == -1) {
            // Use default text color
            int toolbarTheme = ThemeAttrs.resolveThemeId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeAttrs.themeColor(ThemeAttrs.resolveTheme(this, toolbarTheme));
            }
        }
        else {
            textColor = swatchTextColor;
        }
        iconColor = textColor;

        int toolbarTheme = ThemeAttrs.resolveThemeId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            iconColor = ThemeAttrs.blend(ThemeAttrs.resolveTheme(this, toolbarTheme), textColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(textColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(textColor);
        }
        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(textColor);
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static helper with the "material" key; the helper's answer decides
     * whether up-navigation to the parent is offered.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio322028_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * The parent activity class names come from a string array resource, so changing parents needs
     * no code change here.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Request code 50 comes from requestSettingsPermission. If settings are now writable and a
     * request is pending, the storage step resumes with the saved type and index; otherwise the
     * pending request is dropped. super runs for every code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingRequestTarget != -1) {
                    checkStoragePermission(pendingRequestType, pendingRequestTarget);
                }
            }
            else {
                pendingRequestType = -1;
                pendingRequestTarget = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1 to 3 are the request types passed by checkStoragePermission. A grant sets the sound
     * for pendingRequestTarget, and a denial does nothing visible. The pending request is cleared
     * after every code, including codes forwarded to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestTarget, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestTarget, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestTarget, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingRequestTarget = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Play hands this playlist to the service and starts at the playlist's current index, or 0
     * without a playlist. Pause and stop send service actions. Prev and next go to the service
     * only when it plays this playlist; otherwise they move the local cursor and redraw the rows.
     * The two indicators toggle shuffle and cycle repeat.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Start playing the playlist's current track
                if (playerService != null) {
                    // Replaces whatever the service was playing with this playlist before the play
                    // intent is sent, so TRACK_INDEX refers to this list.
                    playerService.setPlaylist(playlist);
                    playerService.startIndex = 0;
                    Intent service = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
                    service.putExtra("com.ralreria.Keroncong.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    service.putExtra("com.ralreria.Keroncong.extra.PLAYER_TYPE", 0);
                    startService(service);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                // Pause playback
                if (playerService != null) {
                    startService(new Intent(playerService.getPauseAction(), null, this, playerService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                // Stop playback
                if (playerService != null) {
                    startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // Go to previous track
                if (isPlayingPlaylist()) {
                    startService(new Intent(playerService.getPreviousAction(), null, this, playerService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    // playlistView is set in onCreate, so only its adapter needs a null check
                    // here.
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                // Go to next track
                if (isPlayingPlaylist()) {
                    startService(new Intent(playerService.getNextAction(), null, this, playerService.getClass()));
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Change shuffle mode -- update the indicator, set the playlist's shuffle mode,
                // and save the shuffle mode for next time
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast
                // for each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Order matters: the music controls stub must be inflated before the buttons are looked up,
     * because they live in its layout. The playlist is then loaded, built or awaited depending on
     * the manager's state. Rotation and the default colour theme come last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio322028_activity_title);

        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout root instead of taking
            // a replacement id.
            musicControlsStub.setInflatedId(View.NO_ID);
            View v = musicControlsStub.inflate();
            if (v == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Player controls
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // Adapter changes do not resize the RecyclerView, so swapping playlists only rebinds rows.
        playlistView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (defaultTitleRes == -1) {
            defaultTitleRes = AudioUtils.getAppId(this);
        }

        boolean haveTrackInfo = false;
        // The keys read here must match those written in onSaveInstanceState, including the odd
        // "LastBad7Html" key for lastBadUrl.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                haveTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A recreated activity does not carry a pending auto-play over from an earlier instance.
        refreshPending = false;

        // Only start loading or expanding the playlist if the playlist manager isn't busy with it
        if (Audio322028_PlaylistManager.isLoadingOrExpanding(this) == false) {
            // Decided from the track type and file arrays; when true, the list comes from the
            // playlist manager instead of being built here.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio322028_track_types, R.array.Audio322028_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load the saved playlist if it is at most a day old, or any saved playlist
                // if track info was being shown
                long maxAge = 0;
                if (showingTrackInfo == false && haveTrackInfo == false) {
                    // 24 × 60 × 60 × 1000 = 86,400,000 milliseconds, one day. When track info was
                    // showing or being fetched, maxAge stays 0 so the previous list is reused
                    // whatever its age.
                    maxAge = 24 * 60 * 60 * 1000;
                }
                loadPlaylist(maxAge);
            }
            else {
                // Playlist built directly from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Uses the same playlist id string as expandPlaylist, so both construction paths
                // give the playlist the same id.
                expander.playlistId = "Audio322028/playlist_803546_633959_322028";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio322028_track_files, R.array.Audio322028_track_titles,
                        R.array.Audio322028_track_descriptions, R.array.Audio322028_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                // Built synchronously from resources and shown at once, with no manager round trip
                // or saved file.
                playlist = resourceExpander.build();

                refreshPlaylistView();
            }
        }
        else {
            // The manager is busy, so no new request is made; its result arrives later through
            // playlistReceiver. A fresh start computes the expandable flags, while a recreation
            // keeps the restored ones.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio322028_track_types, R.array.Audio322028_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio322028_PlaylistManager.isExpanding(this)) {
                // Playlist manager is still expanding the playlist, so show the progress spin
                startRefreshSpin();
            }
        }

        // Hardware volume buttons control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Banner ad
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.attachTo(this, contentAdLayout);

        // Keep track of the display rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Default theme colours are applied now; onToolbarSwatchReady applies swatch colours later
        // if they exist.
        applyColorTheme(-1);
    }

    /**
     * Dialog 2 shows track info, and OK or cancel clears showingTrackInfo. Dialog 3 is an
     * indeterminate progress dialog. Cancelling it cancels the loader and removes the dialog, so
     * the next showDialog(3) builds a new one and onPrepareDialog starts a new fetch.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog = null;
        switch (dialogId) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    /**
     * Keeps share as an always-shown action or removes it. The refresh item is kept only when
     * needRefreshAction is set, and its reference is stored so the spinner can attach. A spinner
     * requested earlier starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpin();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any metadata fetch after super so its callback no longer has a track to act on, and
     * drops the service reference that the connection set.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        trackInfoItem = null;
        playerService = null;
    }

    /**
     * Goto scrolls to the current track. Refresh saves the scroll position before re-expanding so
     * the list returns there. Repeat items act only with a playlist. Share prefers the service's
     * track title and URL, then the playlist's current item, then the app name. Shuffle items
     * leave handled false, so super.onOptionsItemSelected also runs for them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.share:
                String message = "";
                if (playerService != null && playerService.hasTrack()) {
                    String title = playerService.getTrackTitle();
                    // A title equal to the no_track placeholder is not shared as a track name.
                    if (title != null
                            && title.length() > 0
                            && title.equals(getString(R.string.no_track)) == false) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem track = playerService.getCurrentItem();
                    if (track != null && track.isUrlVisible()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += track.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = nowPlayingText(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AudioUtils.getAppName(this, defaultTitleRes));
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(share);

                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (playerService != null) {
                    startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
                }
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu opens, checking the submenu items that match the stored shuffle
        // and repeat modes.
        MenuItem shuffleSubmenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleSubmenu != null) {
            SubMenu submenu = shuffleSubmenu.getSubMenu();
            if (submenu != null) {
                MenuItem modeMenuItem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeMenuItem != null) {
                    modeMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatSubmenu = menu.findItem(R.id.repeat_mode);
        if (repeatSubmenu != null) {
            SubMenu submenu = repeatSubmenu.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem modeMenuItem = submenu.findItem(id);
                if (modeMenuItem != null) {
                    modeMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Stores the scroll position and current track before leaving, so refreshPlaylistView can
     * restore the row on return.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistPosition();
        retainingInstance = false;
    }

    /**
     * For dialog 2, each section is shown only when its text is non-empty, and the description
     * scroll position is restored. For dialog 3, the fetch for trackInfoItem starts: stream
     * metadata, asset info or file info. A null track posts an error task instead.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Skipped when the dialog was not opened through showTrackInfo or the view was
                // never inflated.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView dialogTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (dialogTitle != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            dialogTitle.setText(trackInfoTitle);
                        }
                        else {
                            dialogTitle.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                    }
                    else {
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

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                    }
                    else {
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

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                    }
                    else {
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

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                    }
                    else {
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

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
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

                            // Restore the scroll position
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the dialog lays out its text;
                                // scrolling earlier would be limited to the unlaid content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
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
                break;
            case 3:
                // Captured locally because the fields can be cleared by showTrackInfo or by
                // cancelling while this method is still running.
                final AudioItem track = trackInfoItem;
                if (track != null) {
                    if (track.source.isLive()) {
                        // Stream
                        if (isNewUrl(track.url)) {
                            // A stream uri for which isNewUrl is false is not fetched
                            // again. Empty metadata is shown immediately instead.
                            trackInfoItem = track;
                            // The callback holds the activity and track and receives the fetch
                            // result from the task.
                            Audio322028LoadCallback callback = new Audio322028LoadCallback(this, track);

                            MetadataFetchTask task = new MetadataFetchTask(callback);
                            trackInfoLoader = task;
                            // The stream URL is the only task argument.
                            task.execute(new String[]{track.url});
                        }
                        else {
                            // Metadata was fetched from this stream previously unsuccessfully --
                            // Don't bother trying again, just show the track info we do have.
                            showTrackInfo(track, TrackMetadata.empty());
                        }
                    }
                    else {
                        // Local file
                        trackInfoItem = track;
                        // Assets and plain files share one callback type; only the task reading
                        // the data differs.
                        Audio322028TrackInfoCallback callback = new Audio322028TrackInfoCallback(this, track);

                        if (track.isAsset()) {
                            // Asset
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoLoader = task;
                            try {
                                String assetFilename = track.url;
                                String assetFolder = playlist != null ? playlist.folder : null;
                                // The asset path is the playlist folder joined with the uri, for
                                // example folder "audio" and uri "a.mp3" give "audio/a.mp3". A
                                // null or empty folder, or a playlist still loading after a
                                // restart, uses the uri as it is.
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    assetFilename = assetFolder + "/" + assetFilename;
                                }
                                // openFd runs on the UI thread and throws IOException when the
                                // asset cannot be opened as a file descriptor, for example when it
                                // does not exist.
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFilename)});
                            }
                            catch (IOException e) {
                                // On failure the loader and item are cleared, and the info step is
                                // posted for the track so the dialog flow still continues.
                                e.printStackTrace();
                                trackInfoLoader = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio322028ShowTrackInfoTask(this, track));
                                }
                            }
                        }
                        else {
                            // File
                            FileInfoTask task = new FileInfoTask(callback);
                            trackInfoLoader = task;
                            // The file path is the track's url, passed as the only argument.
                            task.execute(new String[]{track.url});
                        }
                    }
                }
                else {
                    if (handler != null) {
                        // Without a track there is nothing to fetch, so the error task is posted
                        // to the UI thread.
                        handler.post(new Audio322028UnableToGetTrackInfo(this));
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Non-expandable playlists are built in onCreate and need nothing here. An EXPANDED status
        // re-expands, SAVED reloads a copy at most a day old, and any other status leaves the list
        // unchanged.
        if (playlistExpandable) {
            // Reload or re-expand the playlist depending on the playlist manager's last status
            AdManager.reload();
            PlaylistStatus status = Audio322028_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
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
     * Records that the activity is being kept for a configuration change; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The item being fetched is saved only when present. The scroll offset is read from the live
     * view only while the dialog shows; otherwise the last stored value is written. These keys
     * must match the ones onCreate reads.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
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
     * Binds to the player once, tracked by playerBound and playerBindRequested. It registers the
     * three receivers only when unregistered, then draws the seek bar, which stays disabled until
     * the connection arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Bind to the audio service if not bound yet
        playerType = PodcastPreferences.getPlayerType(this);
        if (playerBound == false && playerBindRequested == false) {
            playerBindRequested = true;
            // BIND_AUTO_CREATE creates the service if needed. The START action and player type
            // extra travel in the binding intent.
            Intent service = new Intent("com.ralreria.Keroncong.audio.action.START", null, this, AudioService.class);
            service.putExtra("com.ralreria.Keroncong.extra.PLAYER_TYPE", 0);
            bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register to receive notifications from the audio player
        if (audioReceiver == null) {
            // Listens for state, now-playing text, position, track and error broadcasts from the
            // player. AudioServiceReceiver discards all of them unless the service plays this
            // playlist.
            IntentFilter filter = new IntentFilter("com.ralreria.Keroncong.broadcast.STATE_CHANGED");
            filter.addAction("com.ralreria.Keroncong.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ralreria.Keroncong.broadcast.POSITION_CHANGED");
            filter.addAction("com.ralreria.Keroncong.broadcast.TRACK_CHANGED");
            filter.addAction("com.ralreria.Keroncong.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        // Register to receive notifications from the set ringtone service
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralreria.Keroncong.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ralreria.Keroncong.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register to receive notifications from the playlist manager
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralreria.Keroncong.Audio322028.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ralreria.Keroncong.Audio322028.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ralreria.Keroncong.Audio322028.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ralreria.Keroncong.Audio322028.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ralreria.Keroncong.Audio322028.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * On connect it refreshes the seek bar and resumes blinking if playback is paused. An empty
     * service receives this playlist without autoplay. If it already plays the same playlist, this
     * screen adopts the service's instance so both share one cursor. A different playlist is left
     * alone. Icons are then redrawn from the stored modes.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            // The service object is taken from the binder's serviceReference.
            playerService = (AudioService) binder.serviceReference.get();
            playerBound = true;
            updateSeekBar();

            if (playerService.getPlaybackState() == AudioService.PlaybackState.Paused && blinkHandler != null) {
                blinkHandler.start();
            }

            if (playlist != null && playerService != null) {
                Playlist servicePlaylist = playerService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    playerService.setPlaylist(playlist);
                    playerService.startIndex = 0;
                    playerService.setAutoplay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // From here on, playlist and the service's playlist are one object, which is
                    // why setShuffleMode checks isSameInstance before shuffling the service's
                    // copy.
                    playlist = servicePlaylist;
                    playerService.startIndex = 0;
                    playerService.setAutoplay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag changes; playerService keeps its reference until onDestroy.
            playerBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            // Once connected, the cache index file "Audio322028_cache.dat" is requested so cache
            // states can be shown.
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            cacheService.requestLoad("Audio322028_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheState = null;
        }
    };

    /**
     * Saves the expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, and unbinds. It also unregisters all three receivers, drops cached views, stops
     * the spinner and stops blinking, which mirrors onStart.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while the manager is saving or expanding, so a second save is not started on top
        // of its own.
        if (playlistExpandable && !Audio322028_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A requested bind is undone whether or not it has connected, and both flags are reset so
        // that onStart binds again.
        if (playerBound || playerBindRequested) {
            // Unbinds even when the connection never completed, so onStart's next bind starts from
            // cleared flags.
            unbindService(playerConnection);
            playerBound = false;
            playerBindRequested = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so updateSeekBar and the setters look the views up again. A null trackTitleView
        // also makes updateSeekBar refresh the title from the service.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpin();

        // The service connection starts the blinking again when the screen comes back paused
        if (blinkHandler != null && currentTimeView != null) {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A swatch colour of -1 leaves the controls background alone. The text colour is applied in
     * either case, and -1 there falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {

                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(swatchTextColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    /**
     * Before Android M no runtime grant exists for writing system settings, so the answer is true;
     * from M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        else {
            canWrite = true;
        }
        return canWrite;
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
     * The background pass reconciles cache records with the disk and the player. It clears
     * downloaded flags for missing files, starts queued downloads when allowed, resets stale
     * playing, streaming or paused statuses to STOPPED, and sets the current track's status. The
     * activity field must be set before execute. The result tells onPostExecute whether rows need
     * redrawing.
     */
    final class CacheRefreshTask extends AsyncTask {
        Audio322028 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needsRefresh = false;

            if (activity.playlist != null && activity.cacheService != null) {
                boolean storageAvailable = CacheConditions.isStorageAvailable();
                boolean downloadAllowed = CacheConditions.isDownloadAllowed();
                if (activity.playerService != null) {
                    boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.playerService.getPlaylist());
                    // current is the service's item only when it plays this playlist; otherwise
                    // AudioItem.empty() is compared against each row.
                    AudioItem current = playingPlaylist ? activity.playerService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled on every step, so onStop's cancel stops the pass
                    // early.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean isCurrent = item.isSameAs(current);

                            // Get cache state
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // Mark as not downloaded if the cached file can't be found
                                if (cacheItem.downloaded && !(storageAvailable && activity.isCachedFileAvailable(uri))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    needsRefresh = true;
                                }
                                CacheItem.CacheStatus state = cacheItem.status;
                                // Queued downloads start only when downloads are allowed, and never for live streams
                                // or non-downloadable items.
                                if (downloadAllowed && state == CacheItem.CacheStatus.QUEUED) {
                                    // If downloads are allowed, start downloading queued items
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.cacheService.download(item.url, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheStatus.PLAYING
                                        || state == CacheItem.CacheStatus.STREAMING
                                        || state == CacheItem.CacheStatus.PAUSED)
                                        && (playingPlaylist == false || isCurrent == false)) {
                                    // Marked as playing or paused but it isn't the current track
                                    activity.cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    needsRefresh = true;
                                }
                            }

                            // Check playback status
                            if (playingPlaylist && isCurrent) {
                                // Currently playing item
                                if (activity.playerService.isPlaying()) {
                                    if (activity.playerService.isStreaming()) {
                                        // Streaming and playing
                                        activity.cacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                        needsRefresh = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                        needsRefresh = true;
                                    }
                                } else if (activity.playerService.isPaused()) {
                                    // Paused
                                    activity.cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    needsRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the downloaded flags can be checked; playback
                    // statuses are left as they are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;

                            // Mark as not downloaded if the cached file can't be found
                            if (activity.cacheService.contains(uri)
                                    && activity.cacheService.getItem(uri).downloaded
                                    && !(storageAvailable && activity.isCachedFileAvailable(uri))) {
                                activity.cacheService.setDownloaded(uri, false);
                                needsRefresh = true;
                            }
                        }
                    }
                }
            }
            else {
                if (activity.playlist != null) {
                }
            }
            return new Boolean(needsRefresh);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean needsRefresh = (Boolean) result;
            // Rows are redrawn only for a completed pass that changed something and only while the
            // list view exists.
            if (!isCancelled() && needsRefresh && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Moves the local cursor first and then takes the track from the adapter at the same index.
     * With a track and a service, the service gets this playlist and a play intent naming the
     * index. If the adapter, track or service is missing, only the cursor moves.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // Get the selected track
        AudioItem track = null;
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        if (adapter != null) {
            track = adapter.getItem(index);
        }
        if (track != null && playerService != null) {
            playerService.setPlaylist(playlist);
            playerService.startIndex = 0;
            playerService.setAutoplay(false);
            Intent service = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
            service.putExtra("com.ralreria.Keroncong.extra.TRACK_INDEX", index);
            startService(service);

            // Cleared so the next updateSeekBar writes the new track's title.
            trackTitleView = null;

            // Bind to the service
            if (playerBound == false) {
                playerBindRequested = true;
                // Binds with the play intent when the connection is not yet up; onServiceConnected
                // then draws the seek bar.
                bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * The manager reads the playlist from its static setCurrentPlaylist slot and writes it to the
     * JSON file that loadPlaylist reads back. This screen takes no action on the PLAYLIST_SAVED
     * broadcast.
     */
    private void savePlaylistFile() {
        Intent service = new Intent("com.ralreria.Keroncong.Audio322028.PlaylistManager.action.SAVE", null, this, Audio322028_PlaylistManager.class);
        service.putExtra("com.ralreria.Keroncong.PlaylistManager.extra.FILENAME", "Audio322028_playlist.json");
        Audio322028_PlaylistManager.setCurrentPlaylist(playlist);
        startService(service);
    }

    private void savePlaylistPosition() {
        if (layoutManager != null) {
            // NO_POSITION, which occurs with an empty list or no fully visible row, is stored as
            // row 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            // getPreferences is this activity's own file, separate from the shared AudioActivity
            // file that holds the modes.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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

    /**
     * Only a TelephonyManager that reports PHONE_TYPE_NONE means no telephony; a missing manager
     * counts as telephony present.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = false;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = true;
        }
        return hasTelephony;
    }

    // Hands the new playlist to the service, keeping the service's current track if it plays the same playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service plays something unrelated, the new playlist is not handed over. Otherwise
        // the new playlist takes the playing index and playback state before the service receives
        // it, so loading a fresh copy does not move the highlighted track.
        if (playerService != null && newPlaylist != null) {
            Playlist servicePlaylist = playerService.getPlaylist();
            if (servicePlaylist != null) {
                // Both callers assign the new playlist to the field before calling, so this
                // compares the service's list with the new one. An equal list skips the index
                // fix-up.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int playingIndex = servicePlaylist.getCurrentIndex();
                    // If the service's cursor no longer points at the item it plays, the item is
                    // searched in the new list, first as an item and then by URL. For example, a
                    // cursor of -1 with the playing item at position 2 of the new list yields 2.
                    if (playingIndex == -1 || !AudioItem.isSame(servicePlaylist.getItem(playingIndex), playerService.getCurrentItem())) {
                        AudioItem track = playerService.getCurrentItem();
                        if (track != null) {
                            playingIndex = newPlaylist.indexOf(track);
                            if (playingIndex == -1) {
                                playingIndex = newPlaylist.indexOfUrl(track.url);
                            }
                        } else {
                            playingIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(playingIndex)) {
                        newPlaylist.setCurrentIndex(playingIndex);
                    }
                }
                // The playback state is copied whenever the service had a playlist, including when
                // the lists were equal.
                newPlaylist.playbackState = playerService.getPlaybackState();
            }
            // Past the early return the service always receives the new list, including when it
            // had none before.
            playerService.setPlaylist(newPlaylist);
            playerService.startIndex = 0;
        }
    }

    /**
     * Each item's id is the track index and its group id is the action: 6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share. These must match the switch in onContextItemSelected. A null
     * track gets the generic header and no info item, but the sound and share items are still
     * added.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem track = playlist.getItem(index);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onTrackSelected(int index) {
        // Negative indexes, such as a row with no position, are ignored.
        if (index >= 0) {
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The item id carries the track index and the group id the action. An id of -1 or an unknown
     * group goes to super; handled groups return true. Sound groups pass through the settings and
     * storage permission chain, and groups 11 to 19 handle playback and cache actions.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    // Ringtone
                    if (ringtoneEnabled) {
                        // The settings check comes first, so the storage request runs only after
                        // settings access is granted, either here or in onActivityResult.
                        if (canWriteSettings()) {
                            checkStoragePermission(1, index);
                        }
                        else {
                            requestSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    // Notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(2, index);
                        }
                        else {
                            requestSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    // Alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(3, index);
                        }
                        else {
                            requestSettingsPermission(3, index);
                        }
                    }
                    break;
                case 4:
                    // Share
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(index);
                            if (track != null) {
                                String message = nowPlayingText(track);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AudioUtils.getAppName(this, defaultTitleRes));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    // Track info
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            // The track's metadata is gathered in the background once the
                            // progress dialog is prepared
                            track.source.isLive();
                            // onPrepareDialog reads trackInfoItem when dialog 3 is prepared, so it
                            // must be set before showDialog(3).
                            trackInfoItem = track;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        // Download it now and play it
                        if (track != null && track.isDownloadable() && !track.source.isLive()) {
                            // A bound cache service downloads directly. Otherwise an intent starts
                            // AudioCacheService with the same URL, and the autoplay flag is true
                            // here and false in group 12.
                            if (cacheService != null) {
                                cacheService.download(track.url, false, true);
                            } else {
                                Intent cacheIntent = new Intent("com.ralreria.Keroncong.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.ralreria.Keroncong.extra.FROM_URI", track.url);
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
                        AudioItem track = playlist.getItem(index);
                        // Download it without playing
                        if (track != null && track.isDownloadable() && !track.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(track.url, false, false);
                            } else {
                                Intent cacheIntent = new Intent("com.ralreria.Keroncong.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.ralreria.Keroncong.extra.FROM_URI", track.url);
                                cacheIntent.putExtra("com.ralreria.Keroncong.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            cacheService.cancelDownload(track.url);
                        }
                    }
                    break;
                case 14:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause
                    if (playerService != null && playlist != null) {
                        boolean shouldPause = false;
                        // Pause and stop act only when this row is the current track of the
                        // playlist the service plays; on any other row they do nothing.
                        if (playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            shouldPause = true;
                        }
                        if (shouldPause) {
                            playerService.startIndex = 0;
                            playerService.setAutoplay(false);
                            startService(new Intent(playerService.getPauseAction(), null, this, playerService.getClass()));
                        }
                    }
                    break;
                case 17:
                    // Stop
                    if (playerService != null && playlist != null) {
                        boolean shouldStop = false;
                        if (playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            shouldStop = true;
                        }
                        if (shouldStop) {
                            playerService.startIndex = 0;
                            playerService.setAutoplay(false);
                            startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
                        }
                    }
                    break;
                case 18:
                    // Reset the playback position
                    if (playerService != null && playlist != null) {
                        boolean shouldReset = false;
                        boolean reset = false;
                        // On the playing row, the player seeks to 0 and the cached progress is
                        // cleared. On another row, only the cached progress is cleared, and only
                        // with a bound cache. Rows are redrawn when either path ran.
                        if (playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            shouldReset = true;
                        }
                        if (shouldReset) {
                            playerService.startIndex = 0;
                            playerService.setAutoplay(false);
                            playerService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUrl(index), 0);
                            }
                            reset = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUrl(index), 0);
                            reset = true;
                        }
                        if (reset) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Delete the cached file
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(track.url);
                            } else {
                                Intent cacheIntent = new Intent("com.ralreria.Keroncong.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.ralreria.Keroncong.extra.FROM_URI", track.url);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        }
        else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Replaces the refresh item with a spinning action view. Without the menu, it records the
     * request so onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshSpin() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_view);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the request flag even when no menu exists, so a later menu creation does not start a
     * spinner.
     */
    private void stopRefreshSpin() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * The seek bar is enabled only while the service plays this playlist. Unknown positions or
     * durations of -1 show "0:00". The once-a-second updater starts when playing, and a drag
     * listener is installed that seeks the service. The play and pause buttons are then matched to
     * the state.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (playerService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (playerService.hasTrack()) {
                    seekBar.setMax(playerService.getDuration());

                    if (trackTitleView == null) {
                        setTrackTitleText(playerService.getTrackTitle());
                    }

                    int position = playerService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = playerService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    if (playerService.isPlaying()) {
                        // progressUpdater reposts itself every 1000 ms for as long as the service
                        // reports playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seek,
                                                          int progress, boolean fromUser) {
                                // Programmatic setProgress calls from the updater and broadcasts
                                // report fromUser false, so they never seek the player.
                                if (fromUser) {
                                    if (playerService != null) {
                                        // Only the playing stream supports seeking
                                        if (isPlayingPlaylist()) {
                                            playerService.seekTo(progress);
                                        }
                                        setCurrentTimeText(TimeFormatter.format(progress));
                                    }
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                                // Nothing to do here
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                                // Nothing to do here
                            }
                        });

                updatePlayPauseButtons(playerService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Each tick alternates the current-time label. Receivers start it for the paused state, and
     * other states stop it with the label forced visible.
     */
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Moves the seek bar and label to the service's position, showing "0:00" when the position is
     * -1, and stops rescheduling once playback is no longer playing.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (playerService != null) {
                if (seekBar != null) {
                    int pos = playerService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (playerService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * May be called from a background callback, so it clears the loader and item at once and posts
     * the rest to the UI thread. The posted part removes the progress dialog, fills the info
     * fields and shows dialog 2. Artist, album and year are emptied, so those sections stay
     * hidden.
     */
    private void showTrackInfo(final AudioItem track, final TrackMetadata metadata) {
        // If we were called from a non-UI thread, make sure we're
        // removing the progress dialog on the UI thread as well as showing the dialog
        // afterward
        trackInfoLoader = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String newLine = System.getProperty("line.separator");
                    // Empty metadata is recognised by reference comparison with
                    // TrackMetadata.empty(), or by null.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        if (metadata.getTitle().length() > 0) {
                            // A stream title is appended after a blank line. For example, track
                            // "Radio" with metadata title "Live Show" gives "Radio", a blank line,
                            // then "Live Show".
                            trackInfoTitle = track.title + newLine + newLine + metadata.getTitle();
                        }
                        else {
                            trackInfoTitle = track.title;
                        }
                        // Five lines: an online or offline status chosen by metadata.online being
                        // non-zero, then current and unique listeners, peak listeners, maximum
                        // listeners and bitrate.
                        trackInfoShoutcast =
                                (metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newLine +
                                        getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine +
                                        getString(R.string.metadata_peak_listeners, metadata.peakListeners)+ newLine +
                                        getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine +
                                        getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(track.url);
                }
            });
        }
    }

    /**
     * The static bridges in this group let the callback and task classes reach private members of
     * a given activity instance.
     */
    static void showTrackInfo(Audio322028 activity, AudioItem item, TrackMetadata metadata) {
        activity.showTrackInfo(item, metadata);
    }

    static void stopRefreshAnimation(Audio322028 activity) {
        activity.stopRefreshSpin();
    }

    static void refreshPlaylistView(Audio322028 activity) {
        activity.refreshPlaylistView();
    }

    /**
     * A new info dialog opens at the top; the finished loader and its track are dropped, as
     * showTrackInfo does.
     */
    static void updateTrackInfoFields(Audio322028 activity) {
        // Resets the scroll position for a new info dialog and drops the finished loader and its
        // track, the same way showTrackInfo does.
        activity.trackInfoScrollY = 0;
        activity.trackInfoLoader = null;
        activity.trackInfoItem = null;
    }

    /**
     * Every broadcast is ignored unless the service plays this playlist, which includes the time
     * before the player connects. State changes update the title, buttons, seek bar and blinking,
     * then redraw rows. Position, now-playing text and error broadcasts update the bar and the
     * title line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                // Not playing the playlist broadcast, ignore it
                return;
            }

            if ("com.ralreria.Keroncong.broadcast.STATE_CHANGED".equals(action)) {
                String extra = intent.getStringExtra("com.ralreria.Keroncong.extra.STATE");
                intent.getIntExtra("com.ralreria.Keroncong.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState;
                try {
                    playbackState = AudioService.PlaybackState.valueOf(extra);
                } catch (NullPointerException | IllegalArgumentException e) {
                    // No STATE extra, or one that does not name a PlaybackState constant
                    return;
                }
                // Preparing resets the time and shows the pause button. Stopped resets the bar and
                // clears a real title. Playing restarts progress updates. Paused starts the
                // blinking time label.
                switch (playbackState) {
                    case Preparing:
                        if (playerService != null) {
                            setTrackTitleText(playerService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        // Make sure the current play time is visible
                        if (blinkHandler != null && currentTimeView != null) {
                            blinkHandler.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        // Make sure the current play time is visible
                        if (blinkHandler != null && currentTimeView != null) {
                            blinkHandler.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The no_track placeholder stays visible after stopping, while a real
                        // track title is cleared.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        // Make sure the current play time is visible
                        if (blinkHandler != null && currentTimeView != null) {
                            blinkHandler.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Make the current play time blink
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.ralreria.Keroncong.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ralreria.Keroncong.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.ralreria.Keroncong.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.ralreria.Keroncong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // The line at top -- normally, "Now playing" + track info or "no track"
                String title = intent.getStringExtra("com.ralreria.Keroncong.extra.NOW_PLAYING_TEXT");
                // Missing text becomes the no_track string. After a stop, new text is blanked
                // unless the title line already shows the placeholder.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                }
                else if (playerService != null && playerService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }
                setTrackTitleText(title);
            }
            else if ("com.ralreria.Keroncong.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ralreria.Keroncong.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Load and expand results replace the playlist, reapply the stored modes, sync the service and
     * redraw. A load also re-saves the file and refreshes the seek bar and blinking. Not-loaded
     * triggers expansion. Expanded and ERROR_EXPANDING stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralreria.Keroncong.Audio322028.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Playlist loaded successfully

                // Remember whether the playlist is currently being played
                boolean playlistWasCurrent = false;

                if (playerService != null) {
                    Playlist servicePlaylist = playerService.getPlaylist();
                    // Computed against the old playlist before it is replaced. A service with no
                    // playlist also counts, so it receives the new one below.
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        playlistWasCurrent = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes its result through a static slot; null leaves the current
                // playlist untouched.
                Playlist newPlaylist = Audio322028_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    // Reflect the saved modes in the indicators
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylistFile();

                    if (playlistWasCurrent) {
                        // Update the playerService with the new playlist
                        playerService.setPlaylist(playlist);
                        playerService.startIndex = 0;
                    }
                    updateSeekBar();

                    // Restart the blink timer if playback is paused
                    if (playerService != null && isPlayingPlaylist()) {
                        if (playerService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkHandler != null) {
                                blinkHandler.start();
                            }
                        }
                    }
                }
            }
            else if ("com.ralreria.Keroncong.Audio322028.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist not loaded because it doesn't exist or is too old
                // Expand the playlist
                expandPlaylist();
            }
            else if ("com.ralreria.Keroncong.Audio322028.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Remember whether the playlist is currently being played
                boolean playlistWasCurrent = false;

                if (playerService != null) {
                    Playlist servicePlaylist = playerService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        playlistWasCurrent = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio322028_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    // Reflect the saved modes in the indicators
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playlistWasCurrent) {
                        // Update the playerService with the new playlist
                        playerService.setPlaylist(playlist);
                        playerService.startIndex = 0;
                    }
                }

                // Stop displaying the progress spin
                stopRefreshSpin();
            }
            else if ("com.ralreria.Keroncong.Audio322028.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.ralreria.Keroncong.Audio322028.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatusString = intent.getStringExtra("com.ralreria.Keroncong.PlaylistManager.extra.STATUS");
                if (playlistStatusString != null) {
                    // valueOf throws IllegalArgumentException for a status string that names no
                    // PlaylistStatus constant. Only ERROR_EXPANDING has an effect here.
                    PlaylistStatus reason = PlaylistStatus.valueOf(playlistStatusString);
                    switch (reason) {
                        case ERROR_EXPANDING:
                            // Stop displaying the progress spin
                            stopRefreshSpin();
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
}
