/*
 * An IntentService that loads, expands and saves one playlist on its worker thread, choosing the
 * job by intent action. Progress is kept in a volatile status field and mirrored to private
 * SharedPreferences under one key, so static helpers can query it from any context without a
 * service instance. The playlist lives in a static field: LOAD or EXPAND replaces it, EXPAND reads
 * the one already there, and SAVE writes it to a file. Results go out as broadcasts with file
 * name, playlist id or status extras. A CANCEL intent acts in onStartCommand on the main thread,
 * so it can flag and stop the running file task or expander while another intent is still being
 * handled.
 */
package com.ralreria.Keroncong;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio322034_PlaylistManager extends IntentService {

    //---------------------------------------------------------------------------------------------------------
    // Data members
    //---------------------------------------------------------------------------------------------------------
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set to true by a CANCEL intent in onStartCommand; the worker thread checks it after loading
     * and before and after expanding to report a cancelled outcome instead of a result.
     */
    private volatile boolean cancelled;

    /**
     * Static so the playlist outlives this service instance, which the IntentService stops once
     * its queue is empty; a later instance, and the package helpers, see the same value.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread assigns it, while onStartCommand and onDestroy read it
     * and set its state from the main thread.
     */
    private volatile Playlist.PlaylistFile fileTask;
    private volatile Playlist.PlaylistExpander expander;
    //---------------------------------------------------------------------------------------------------------

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null for every outcome except a fresh, uncancelled, successful load. The status
     * records why: STALE, NOT_FOUND, ERROR_LOADING or FRESH. If the task was cancelled without
     * failing, no status is set here and the caller reports the cancellation.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist theList = null;
        fileTask = new Playlist.PlaylistFile();
        if (fileTask != null) {
            try {
                // The clock is read before load, so the time spent loading does not count toward
                // the file's age.
                long now = System.currentTimeMillis();
                fileTask.load(this, fileName);
                if (!fileTask.isCancelled() && !fileTask.isFailed()) {
                    // Example: with maxAge 86400000 and a file saved 90000000 ms before now, age
                    // exceeds maxAge, so the status is STALE and null is returned. A negative age,
                    // meaning a save time later than now, is also stale. A maxAge of zero or less
                    // turns the check off.
                    long age = now - fileTask.savedMillis;
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        theList = fileTask.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (fileTask.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return theList;
    }

    /**
     * Reads the persisted status, so it works from any component, whether or not the service is
     * running. The stored string must be a PlaylistStatus constant name, as setStatus writes it,
     * or valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.ralreria.Keroncong.Audio322034.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREFKEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREFKEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Overwritten after each successful LOAD or EXPAND; package code may also set it before
     * sending EXPAND or SAVE, which both read it.
     */
    static void setCurrentPlaylist(Playlist newValue) {
        currentPlaylist = newValue;
    }

    //---------------------------------------------------------------------------------------------------------
    // Save playlist to the specified file
    //---------------------------------------------------------------------------------------------------------
    private void savePlaylist(Playlist thePlaylist, String fileName) {
        // success stays false unless the save and its broadcast complete. So a null playlist, a
        // null or empty name, or an IOException all end as ERROR_SAVING with an error broadcast
        // carrying the attempted name.
        boolean success = false;
        if (thePlaylist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Storing the save task in fileTask lets onDestroy see it; onDestroy leaves it running
            // while the status is SAVING.
            if ((fileTask = new Playlist.PlaylistFile(thePlaylist)) != null) {
                try {
                    fileTask.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction("com.ralreria.Keroncong.Audio322034.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.ralreria.Keroncong.PlaylistManager.extra.FILENAME", fileName);
                    sendBroadcast(intent);
                    success = true;
                } catch (IOException ioEx) {
                    ioEx.printStackTrace();
                }
            }
        }
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }
    //---------------------------------------------------------------------------------------------------------

    //---------------------------------------------------------------------------------------------------------
    // Update status
    //---------------------------------------------------------------------------------------------------------
    private void setStatus(PlaylistStatus newStatus) {
        // The field is set first because broadcastError and the not-loaded broadcast read it.
        // commit() writes synchronously, so readStatus elsewhere sees the new value once this
        // returns.
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.ralreria.Keroncong.Audio322034.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null ) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(STATUS_PREFKEY, newStatus.name()); // persist the new status
                prefsEditor.commit();
            }
        }
    }
    //---------------------------------------------------------------------------------------------------------

    //---------------------------------------------------------------------------------------------------------
    // Broadcast error
    //---------------------------------------------------------------------------------------------------------
    private void broadcastError(String attemptedFileName, String playlistId) {
        // Reads the status field rather than taking a parameter, so callers set the specific error
        // or cancellation status before calling. The file name and id extras are added only when
        // non-null.
        Intent intent = new Intent();
        intent.setAction("com.ralreria.Keroncong.Audio322034.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralreria.Keroncong.PlaylistManager.extra.STATUS", status.name());
        if (attemptedFileName != null) {
            intent.putExtra("com.ralreria.Keroncong.PlaylistManager.extra.FILENAME", attemptedFileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.ralreria.Keroncong.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }
    //---------------------------------------------------------------------------------------------------------

    //---------------------------------------------------------------------------------------------------------
    // Is playlist currently being expanded?
    //---------------------------------------------------------------------------------------------------------
    static boolean isExpanding(ContextWrapper context) {
        // Based on the last persisted status, not on whether a service instance is alive.
        PlaylistStatus theStatus = readStatus(context);
        return (theStatus == PlaylistStatus.EXPANDING);
    }
    //---------------------------------------------------------------------------------------------------------

    //---------------------------------------------------------------------------------------------------------
    // Is playlist currently being loaded or expanded?
    //---------------------------------------------------------------------------------------------------------
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus theStatus = readStatus(context);
        return (theStatus == PlaylistStatus.LOADING || theStatus == PlaylistStatus.EXPANDING);
    }
    //---------------------------------------------------------------------------------------------------------

    //---------------------------------------------------------------------------------------------------------
    // Is playlist currently being saved or expanded?
    //---------------------------------------------------------------------------------------------------------
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus theStatus = readStatus(context);
        return (theStatus == PlaylistStatus.SAVING || theStatus == PlaylistStatus.EXPANDING);
    }
    //---------------------------------------------------------------------------------------------------------

    private static final String STATUS_PREFKEY = "STATUS";

    /**
     * The name passed to IntentService becomes its worker thread's name.
     */
    public Audio322034_PlaylistManager() {
        super("Audio322034_PlaylistManager");
    }

    //---------------------------------------------------------------------------------------------------------
    // Service has been created
    //---------------------------------------------------------------------------------------------------------
    @Override
    public void onCreate() {
        super.onCreate();
    }
    //---------------------------------------------------------------------------------------------------------

    //---------------------------------------------------------------------------------------------------------
    // Service has been destroyed
    //---------------------------------------------------------------------------------------------------------
    @Override
    public void onDestroy() {
        // A save in progress is left to finish rather than abandoned part-way; a pending or
        // running load task is marked cancelled by setting its state directly.
        if (status != PlaylistStatus.SAVING && fileTask != null && (fileTask.isPending() || fileTask.isRunning())) {
            fileTask.state = Playlist.PlaylistFile.TaskState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    //---------------------------------------------------------------------------------------------------------

    //---------------------------------------------------------------------------------------------------------
    // Handle queued work intent
    //---------------------------------------------------------------------------------------------------------
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one queued intent at a time, so LOAD, EXPAND
        // and SAVE never overlap within one instance.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.ralreria.Keroncong.Audio322034.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted before the name is checked, so a missing or empty name
                // still moves the status on, to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("com.ralreria.Keroncong.PlaylistManager.extra.FILENAME");
                // Without the extra, a saved playlist older than 86400000 ms (24 hours) counts as
                // stale.
                long maxAge = intent.getLongExtra("com.ralreria.Keroncong.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (fileName != null && !"".equals(fileName)) {
                    Playlist thePlaylist = loadPlaylist(fileName, maxAge);
                    // Cancellation is checked before the result, so a playlist that loaded fully
                    // is still discarded if a CANCEL arrived meanwhile.
                    if (cancelled || (fileTask != null && fileTask.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (thePlaylist != null) {
                        if (thePlaylist != null) {
                            Intent newIntent = new Intent();
                            newIntent.setAction("com.ralreria.Keroncong.Audio322034.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(thePlaylist);
                            newIntent.putExtra("com.ralreria.Keroncong.PlaylistManager.extra.FILENAME", fileName);
                            sendBroadcast(newIntent);
                        }
                    } else {
                        // Status here is the reason set in loadPlaylist, such as STALE, NOT_FOUND
                        // or ERROR_LOADING, so receivers can tell a stale file from a missing one.
                        Intent newIntent = new Intent();
                        newIntent.setAction("com.ralreria.Keroncong.Audio322034.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        newIntent.putExtra("com.ralreria.Keroncong.PlaylistManager.extra.STATUS", status.name());
                        newIntent.putExtra("com.ralreria.Keroncong.PlaylistManager.extra.FILENAME", fileName);
                        sendBroadcast(newIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if ("com.ralreria.Keroncong.Audio322034.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist thePlaylist = null;
                // EXPAND builds on the playlist already held; without one, the status becomes
                // ERROR_EXPANDING and the error carries neither name nor id.
                Playlist thisPlaylist = getCurrentPlaylist();
                if (thisPlaylist != null) {
                    String thisPlaylistId = thisPlaylist.id;
                    // Every resource id defaults to 0, which is not a valid resource, so callers
                    // must supply all four array ids for getStringArray to succeed.
                    int filesResId = intent.getIntExtra("com.ralreria.Keroncong.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.ralreria.Keroncong.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.ralreria.Keroncong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.ralreria.Keroncong.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String fileName = intent.getStringExtra("com.ralreria.Keroncong.PlaylistManager.extra.FILENAME");
                    // A null name passes this test, so a null name with the flag set still calls
                    // savePlaylist, which then reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(fileName)
                            && intent.getBooleanExtra("com.ralreria.Keroncong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    // A CANCEL that arrived before expansion skips the resource work and reports
                    // CANCELLED_EXPANDING with the current id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, thisPlaylist.id);
                    } else if (thisPlaylist != null) {
                        Resources res = getResources();
                        // The id and name go to the constructor, and the remaining fields are
                        // copied below, so the expanded list keeps the original's metadata.
                        if (res != null && (expander = new Playlist.PlaylistExpander(thisPlaylist.id, thisPlaylist.name)) != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            // Reads the volatile field once, so the expansion below works on a
                            // single expander reference.
                            Playlist.PlaylistExpander theExpander = expander;
                            theExpander.description = thisPlaylist.description;
                            theExpander.language = thisPlaylist.language;
                            theExpander.category = thisPlaylist.category;
                            theExpander.iconUrl = thisPlaylist.iconUrl;
                            // The four arrays are passed in parallel; the expander turns them into
                            // tracks and build() yields the new playlist, which has not yet
                            // replaced the current one.
                            thePlaylist = theExpander.expand(files, titles, descriptions, trackTypes)
                                 .build();
                        }
                    }
                    // An expander cancelled from onStartCommand during expand wins over any
                    // playlist it returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, thisPlaylistId);
                    } else if (thePlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (thePlaylist != null) {
                            Intent newIntent = new Intent();
                            newIntent.setAction("com.ralreria.Keroncong.Audio322034.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(thePlaylist);
                            newIntent.putExtra("com.ralreria.Keroncong.PlaylistManager.extra.PLAYLIST_ID", thePlaylist.id);
                            sendBroadcast(newIntent);
                        }
                        // Saving runs only after the expanded broadcast, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(thePlaylist, fileName);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, thisPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.ralreria.Keroncong.Audio322034.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever playlist is current; if none is held, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra("com.ralreria.Keroncong.PlaylistManager.extra.FILENAME");
                savePlaylist(getCurrentPlaylist(), fileName);
            } else if ("com.ralreria.Keroncong.Audio322034.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand()
            }
        }
    }
    //---------------------------------------------------------------------------------------------------------

    //---------------------------------------------------------------------------------------------------------
    // Handle start command
    //---------------------------------------------------------------------------------------------------------
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as each intent arrives, so CANCEL takes effect at
        // once instead of waiting behind queued work. stopSelf leads to onDestroy, which also
        // cancels pending tasks.
        if (intent != null && "com.ralreria.Keroncong.Audio322034.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.fileTask != null) {
                this.fileTask.state = Playlist.PlaylistFile.TaskState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        // Every intent, CANCEL included, is passed to IntentService, which queues it for
        // onHandleIntent; a queued CANCEL does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }
    //---------------------------------------------------------------------------------------------------------
}
