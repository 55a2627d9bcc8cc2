package com.ralreria.Keroncong;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * LOAD, EXPAND and SAVE are handled one at a time on the worker thread. The current status is
 * persisted to shared preferences so the static getters can read it from any component.
 */
public class Audio322033_PlaylistManager extends IntentService
{
  /**
   * This is process-wide. It is replaced only by a successful, uncancelled load or expand, or by
   * setCurrentPlaylist.
   */
  private static Playlist currentPlaylist = null;
  /**
   * These are volatile because onStartCommand and onDestroy write them on the main thread while
   * onHandleIntent reads them on the worker thread.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistExpander expander;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistFile loader;

  public Audio322033_PlaylistManager()
  {
    super("Audio322033_PlaylistManager");
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * Returns null when the playlist is stale, missing, unreadable, cancelled or failed. A failed
   * load without an exception sets ERROR_LOADING; a cancelled one leaves the status at LOADING.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    Playlist localPlaylist = null;
    this.loader = new Playlist.PlaylistFile();
    if (this.loader != null)
    {
      try
      {
        // The time is taken before loading, so the load's own duration does not count toward the
        // playlist's age.
        long now = System.currentTimeMillis();
        this.loader.load(this, paramString);
        if ((!this.loader.isCancelled()) && (!this.loader.isFailed()))
        {
          // With the default 86,400,000 ms maximum, a playlist saved 25 h ago has an age of
          // 90,000,000 and is STALE. A saved time in the future gives a negative age, which is
          // STALE as well.
          long age = now - this.loader.savedMillis;
          // a non-positive maximum age accepts a saved playlist of any age
          if ((paramLong > 0L) && ((age < 0L) || (age > paramLong)))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            localPlaylist = this.loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          }
        }
        else if (this.loader.isFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return localPlaylist;
  }

  /**
   * Returns UNKNOWN if no status was ever stored. A stored name that matches no constant makes
   * valueOf throw.
   */
  static PlaylistStatus readStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.ralreria.Keroncong.Audio322033.PlaylistManager", 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS")))
      localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return localPlaylistStatus;
  }

  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }

  /**
   * A null playlist or a null or empty name ends in ERROR_SAVING plus an error broadcast, the same
   * as an IOException. Success returns early.
   */
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistFile(paramPlaylist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.save(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        Intent localIntent = new Intent();
        localIntent.setAction("com.ralreria.Keroncong.Audio322033.PlaylistManager.broadcast.PLAYLIST_SAVED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.ralreria.Keroncong.PlaylistManager.extra.FILENAME", paramString);
        sendBroadcast(localIntent);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }

  /**
   * commit writes synchronously, so readStatus sees the new value as soon as this returns.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    SharedPreferences localSharedPreferences = getSharedPreferences("com.ralreria.Keroncong.Audio322033.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("STATUS", paramPlaylistStatus.name());
        localEditor.commit();
      }
    }
  }

  /**
   * The STATUS extra reads the field, so setStatus must run before this.
   */
  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.ralreria.Keroncong.Audio322033.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.ralreria.Keroncong.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null)
      localIntent.putExtra("com.ralreria.Keroncong.PlaylistManager.extra.FILENAME", paramString1);
    if (paramString2 != null)
      localIntent.putExtra("com.ralreria.Keroncong.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    sendBroadcast(localIntent);
  }

  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return readStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
  }

  /**
   * A save in progress is left to finish. Only loading and expanding are cancelled here.
   */
  @Override
  public void onDestroy()
  {
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && (this.loader.isPending() || this.loader.isRunning()))
      this.loader.state = Playlist.PlaylistFile.TaskState.CANCELLED;
    if ((this.expander != null) && (this.expander.isPending() || this.expander.isRunning()))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent != null)
    {
      String action = paramIntent.getAction();
      if ("com.ralreria.Keroncong.Audio322033.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String fileName = paramIntent.getStringExtra("com.ralreria.Keroncong.PlaylistManager.extra.FILENAME");
        // The default maximum age is 86,400,000 ms, which is 24 hours.
        long maxAge = paramIntent.getLongExtra("com.ralreria.Keroncong.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((fileName != null) && (!"".equals(fileName)))
        {
          Playlist localPlaylist = loadPlaylist(fileName, maxAge);
          // Cancellation is checked after loading and wins even if a playlist was returned.
          if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
          {
            if (localPlaylist != null)
            {
              if (localPlaylist != null)
              {
                Intent localIntent = new Intent();
                localIntent.setAction("com.ralreria.Keroncong.Audio322033.PlaylistManager.broadcast.PLAYLIST_LOADED");
                localIntent.addCategory("android.intent.category.DEFAULT");
                // The playlist is assigned before the broadcast so receivers can read it through
                // getCurrentPlaylist.
                currentPlaylist = localPlaylist;
                localIntent.putExtra("com.ralreria.Keroncong.PlaylistManager.extra.FILENAME", fileName);
                sendBroadcast(localIntent);
              }
            }
            else
            {
              // Reached without cancellation. The STATUS extra carries the reason: STALE,
              // NOT_FOUND, ERROR_LOADING or LOADING.
              Intent localIntent = new Intent();
              localIntent.setAction("com.ralreria.Keroncong.Audio322033.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              localIntent.addCategory("android.intent.category.DEFAULT");
              localIntent.putExtra("com.ralreria.Keroncong.PlaylistManager.extra.STATUS", this.status.name());
              localIntent.putExtra("com.ralreria.Keroncong.PlaylistManager.extra.FILENAME", fileName);
              sendBroadcast(localIntent);
            }
          }
          else
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          }
        }
        else
        {
          // A missing or empty file name.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        }
      }
      else if ("com.ralreria.Keroncong.Audio322033.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist localPlaylist = currentPlaylist;
        if (localPlaylist != null)
        {
          String playlistId = localPlaylist.id;
          // All four ids must be supplied. A missing one stays 0, and getStringArray throws
          // Resources.NotFoundException for it.
          int filesResId = paramIntent.getIntExtra("com.ralreria.Keroncong.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = paramIntent.getIntExtra("com.ralreria.Keroncong.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = paramIntent.getIntExtra("com.ralreria.Keroncong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = paramIntent.getIntExtra("com.ralreria.Keroncong.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = paramIntent.getStringExtra("com.ralreria.Keroncong.PlaylistManager.extra.FILENAME");
          boolean saveAfterExpanding = false;
          // A null file name passes this test, and savePlaylist then rejects it with ERROR_SAVING.
          if ((!"".equals(fileName)) && (paramIntent.getBooleanExtra("com.ralreria.Keroncong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
            saveAfterExpanding = true;
          Playlist expandedPlaylist;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, localPlaylist.id);
            expandedPlaylist = null;
          }
          else if (localPlaylist != null)
          {
            Resources localResources = getResources();
            if (localResources != null)
            {
              this.expander = new Playlist.PlaylistExpander(localPlaylist.id, localPlaylist.name);
              if (this.expander != null)
              {
                String[] files = localResources.getStringArray(filesResId);
                String[] titles = localResources.getStringArray(titlesResId);
                String[] descriptions = localResources.getStringArray(descriptionsResId);
                String[] trackTypes = localResources.getStringArray(trackTypesResId);
                Playlist.PlaylistExpander localPlaylistExpander = this.expander;
                localPlaylistExpander.language = localPlaylist.language;
                localPlaylistExpander.category = localPlaylist.category;
                localPlaylistExpander.description = localPlaylist.description;
                localPlaylistExpander.iconUrl = localPlaylist.iconUrl;
                expandedPlaylist = localPlaylistExpander.expand(files, titles, descriptions, trackTypes).build();
              }
              else
              {
                expandedPlaylist = null;
              }
            }
            else
            {
              expandedPlaylist = null;
            }
          }
          else
          {
            expandedPlaylist = null;
          }
          // Cancellation is checked after expanding and takes precedence over any result.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            if (expandedPlaylist != null)
            {
              Intent localIntent = new Intent();
              localIntent.setAction("com.ralreria.Keroncong.Audio322033.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              localIntent.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = expandedPlaylist;
              localIntent.putExtra("com.ralreria.Keroncong.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              sendBroadcast(localIntent);
            }
            // The save runs after the EXPANDED broadcast, so the status moves on to SAVING.
            if (saveAfterExpanding)
              savePlaylist(expandedPlaylist, fileName);
          }
          else if (!this.cancelled)
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.ralreria.Keroncong.Audio322033.PlaylistManager.action.SAVE".equals(action))
      {
        // Saves whatever currentPlaylist holds at this moment, which may be null.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.ralreria.Keroncong.PlaylistManager.extra.FILENAME"));
      }
      else
      {
        // cancelling is handled in onStartCommand
        "com.ralreria.Keroncong.Audio322033.PlaylistManager.action.CANCEL".equals(action);
      }
    }
  }

  /**
   * CANCEL is acted on here, on the main thread, because onHandleIntent would reach it only after
   * queued work. cancelled is never reset, so this instance treats later intents as cancelled.
   */
  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    if ((paramIntent != null) && ("com.ralreria.Keroncong.Audio322033.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistFile.TaskState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
