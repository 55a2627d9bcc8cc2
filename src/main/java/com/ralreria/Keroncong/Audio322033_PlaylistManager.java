/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeps the resulting playlist in a process-wide static and announces each outcome by broadcast.
 * Each step records a PlaylistStatus both in a volatile field and in private shared preferences,
 * so the static helpers can report progress without a reference to the service. A LOAD reads a
 * saved file and rejects it when it is older than a maximum age. An EXPAND builds a playlist from
 * four string-array resources plus the current playlist's metadata and can then save it. A CANCEL
 * is handled in onStartCommand on the main thread, where it flags the running loader or expander
 * and stops the service.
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

public class Audio322033_PlaylistManager extends IntentService
{
  /**
   * This is process-wide. It is replaced only by a successful, uncancelled load or expand, or by
   * setCurrentPlaylist.
   */
  private static Playlist currentPlaylist = null;
  /**
   * These fields are volatile because onStartCommand and onDestroy write them on the main thread
   * while onHandleIntent reads them on the worker thread. Once cancelled is set it stays true for
   * the rest of this instance's life.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * The in-memory copy starts at UNKNOWN, while the persisted copy read by readStatus may still
   * hold a value written by an earlier instance.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistFile loader;

  public Audio322033_PlaylistManager()
  {
    super("Audio322033_PlaylistManager");
  }

  /**
   * This stays null until a load or expand succeeds or setCurrentPlaylist is called.
   */
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * Returns null when the playlist is stale, missing, unreadable, cancelled or failed. A failed
   * load without an exception sets ERROR_LOADING; a cancelled one leaves the status at LOADING.
   */
  private Playlist loadPlaylist(String fileName, long maxAge)
  {
    Playlist theList = null;
    // The new loader is published in the field before loading, so a CANCEL arriving meanwhile can
    // flag this exact loader.
    this.loader = new Playlist.PlaylistFile();
    if (this.loader != null)
    {
      try
      {
        // The time is taken before the load starts, so the age is measured from the start of the
        // request. For example, with now = 1,000,000 and savedMillis = 900,000 the age is 100,000
        // ms, well inside the default 86,400,000.
        long now = System.currentTimeMillis();
        this.loader.load(this, fileName);
        if ((!this.loader.isCancelled()) && (!this.loader.isFailed()))
        {
          long age = now - this.loader.savedMillis;
          // a non-positive maximum age accepts a saved playlist of any age
          if ((maxAge > 0L) && ((age < 0L) || (age > maxAge)))
          {
            // A stale file is read but not turned into a playlist, so null is returned.
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            theList = this.loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          }
        }
        else if (this.loader.isFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException fnfe)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return theList;
  }

  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // This is the same preferences file that setStatus writes, so the status reported here follows
    // the most recent committed step.
    SharedPreferences prefs = context.getSharedPreferences("com.ralreria.Keroncong.Audio322033.PlaylistManager", Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS")))
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return status;
  }

  static void setCurrentPlaylist(Playlist newValue)
  {
    currentPlaylist = newValue;
  }

  private void savePlaylist(Playlist thePlaylist, String fileName)
  {
    // A null playlist, or a null or empty file name, skips the save and falls through to
    // ERROR_SAVING; a null name then also leaves FILENAME out of the error broadcast.
    if ((thePlaylist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      // The loader field is replaced by a save-mode file, so later cancel and destroy checks act
      // on this object.
      this.loader = new Playlist.PlaylistFile(thePlaylist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.save(this, fileName);
        // SAVED and PLAYLIST_SAVED go out only when save returns without an IOException; the
        // return keeps the error path from running afterwards.
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction("com.ralreria.Keroncong.Audio322033.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.ralreria.Keroncong.PlaylistManager.extra.FILENAME", fileName);
        sendBroadcast(intent);
        return;
      }
      catch (IOException ioEx)
      {
        ioEx.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  /**
   * commit writes synchronously, so readStatus sees the new value as soon as this returns.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    SharedPreferences prefs = getSharedPreferences("com.ralreria.Keroncong.Audio322033.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null)
      {
        prefsEditor.putString("STATUS", newStatus.name());
        prefsEditor.commit();
      }
    }
  }

  private void broadcastError(String attemptedFileName, String playlistId)
  {
    // The STATUS extra is taken from the field, so every caller sets the status before calling
    // this method.
    Intent intent = new Intent();
    intent.setAction("com.ralreria.Keroncong.Audio322033.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.ralreria.Keroncong.PlaylistManager.extra.STATUS", this.status.name());
    if (attemptedFileName != null)
      intent.putExtra("com.ralreria.Keroncong.PlaylistManager.extra.FILENAME", attemptedFileName);
    if (playlistId != null)
      intent.putExtra("com.ralreria.Keroncong.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    sendBroadcast(intent);
  }

  static boolean isExpanding(ContextWrapper context)
  {
    // These checks use the persisted status rather than an instance field, so activities can call
    // them without holding the service.
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus theStatus = readStatus(context);
    return (theStatus == PlaylistStatus.LOADING) || (theStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus theStatus = readStatus(context);
    return (theStatus == PlaylistStatus.SAVING) || (theStatus == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
  }

  @Override
  public void onDestroy()
  {
    // The loader is flagged cancelled only when it is pending or running and the status is not
    // SAVING. The expander is cancelled under the same pending-or-running test.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && (this.loader.isPending() || this.loader.isRunning()))
      this.loader.state = Playlist.PlaylistFile.TaskState.CANCELLED;
    if ((this.expander != null) && (this.expander.isPending() || this.expander.isRunning()))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.ralreria.Keroncong.Audio322033.PlaylistManager.action.LOAD".equals(action))
      {
        // LOADING is committed first, so isLoadingOrExpanding reports true for the whole load.
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.ralreria.Keroncong.PlaylistManager.extra.FILENAME");
        // A missing MAX_AGE extra defaults to 86,400,000 ms, which is 24 hours.
        long maxAge = intent.getLongExtra("com.ralreria.Keroncong.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((fileName != null) && (!"".equals(fileName)))
        {
          Playlist thePlaylist = loadPlaylist(fileName, maxAge);
          // Cancellation can arrive through three routes: the service flag, a flagged loader, or a
          // cancelled expander left from an earlier request. Any one of them turns the result into
          // CANCELLED_LOADING.
          if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
          {
            if (thePlaylist != null)
            {
              if (thePlaylist != null)
              {
                Intent newIntent = new Intent();
                newIntent.setAction("com.ralreria.Keroncong.Audio322033.PlaylistManager.broadcast.PLAYLIST_LOADED");
                newIntent.addCategory("android.intent.category.DEFAULT");
                // The playlist is assigned before the broadcast so receivers can read it through
                // getCurrentPlaylist.
                currentPlaylist = thePlaylist;
                newIntent.putExtra("com.ralreria.Keroncong.PlaylistManager.extra.FILENAME", fileName);
                sendBroadcast(newIntent);
              }
            }
            else
            {
              // The STATUS extra carries whatever loadPlaylist left, such as STALE after the age
              // check or NOT_FOUND when the file is absent.
              Intent newIntent = new Intent();
              newIntent.setAction("com.ralreria.Keroncong.Audio322033.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              newIntent.addCategory("android.intent.category.DEFAULT");
              newIntent.putExtra("com.ralreria.Keroncong.PlaylistManager.extra.STATUS", this.status.name());
              newIntent.putExtra("com.ralreria.Keroncong.PlaylistManager.extra.FILENAME", fileName);
              sendBroadcast(newIntent);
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
          // A null or empty file name fails at once, without touching storage.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        }
      }
      else if ("com.ralreria.Keroncong.Audio322033.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // The static is read once, so the expansion and its id stay tied to the same playlist even
        // if the static changes meanwhile.
        Playlist thisPlaylist = currentPlaylist;
        if (thisPlaylist != null)
        {
          String playlistId = thisPlaylist.id;
          // A missing resource-id extra defaults to 0, so the intent has to supply all four array
          // ids for getStringArray to find them.
          int filesResId = intent.getIntExtra("com.ralreria.Keroncong.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.ralreria.Keroncong.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.ralreria.Keroncong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.ralreria.Keroncong.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.ralreria.Keroncong.PlaylistManager.extra.FILENAME");
          boolean saveAfterExpanding = false;
          // A null file name passes this test too; savePlaylist then rejects it with ERROR_SAVING.
          if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.ralreria.Keroncong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
            saveAfterExpanding = true;
          Playlist expandedPlaylist;
          // If CANCEL came in before expansion began, the error is sent here and nothing is
          // expanded. The !cancelled test further down then keeps a second error from going out.
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, thisPlaylist.id);
            expandedPlaylist = null;
          }
          else if (thisPlaylist != null)
          {
            Resources res = getResources();
            if (res != null)
            {
              this.expander = new Playlist.PlaylistExpander(thisPlaylist.id, thisPlaylist.name);
              if (this.expander != null)
              {
                String[] files = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descriptionsResId);
                String[] trackTypes = res.getStringArray(trackTypesResId);
                Playlist.PlaylistExpander theExpander = this.expander;
                // The source playlist's language, category, description and icon URL are set on
                // the expander before expand and build run.
                theExpander.language = thisPlaylist.language;
                theExpander.category = thisPlaylist.category;
                theExpander.description = thisPlaylist.description;
                theExpander.iconUrl = thisPlaylist.iconUrl;
                expandedPlaylist = theExpander.expand(files, titles, descriptions, trackTypes).build();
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
          // A cancelled expander takes precedence over any result it produced, so no EXPANDED
          // broadcast follows a cancel.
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
              Intent newIntent = new Intent();
              newIntent.setAction("com.ralreria.Keroncong.Audio322033.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              newIntent.addCategory("android.intent.category.DEFAULT");
              // The static is replaced before the broadcast, so receivers reading
              // getCurrentPlaylist see the expanded list.
              currentPlaylist = expandedPlaylist;
              newIntent.putExtra("com.ralreria.Keroncong.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              sendBroadcast(newIntent);
            }
            // The optional save comes after the EXPANDED broadcast, so the status then moves on to
            // SAVING and ends at SAVED or ERROR_SAVING.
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
          // Without a current playlist there is nothing to expand, so the error carries neither a
          // file name nor a playlist id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.ralreria.Keroncong.Audio322033.PlaylistManager.action.SAVE".equals(action))
      {
        // savePlaylist sets SAVING again for valid input; with no current playlist it goes
        // straight to ERROR_SAVING and broadcasts that.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra("com.ralreria.Keroncong.PlaylistManager.extra.FILENAME"));
      }
      else
      {
        // cancelling is handled in onStartCommand
        "com.ralreria.Keroncong.Audio322033.PlaylistManager.action.CANCEL".equals(action);
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // A CANCEL is acted on here, on the main thread, because onHandleIntent runs intents in order
    // and would only reach it after the current request.
    if ((intent != null) && ("com.ralreria.Keroncong.Audio322033.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistFile.TaskState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      // stopSelf ends the service, which leads to onDestroy and its own cancel checks.
      stopSelf();
    }
    // The super call still queues the intent for onHandleIntent, which takes no action for CANCEL.
    return super.onStartCommand(intent, flags, startId);
  }
}
