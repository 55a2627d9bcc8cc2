package com.ralreria.Keroncong;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.ralreria.Keroncong.Playlist.PlaylistExpander;
import com.ralreria.Keroncong.Playlist.PlaylistFile;
import com.ralreria.Keroncong.Playlist.PlaylistFile.TaskState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles loading, expanding or saving of playlists asynchronously.
 */
public class Audio322026_PlaylistManager extends IntentService
{
	/** Shared preference keys for notification status */
	private static final String PREFS_NAME = "com.ralreria.Keroncong.Audio322026.PlaylistManager";
	/**
	 * The status is stored under this key as the enum name, so other components can read it
	 * through getStatus.
	 */
	private static final String PREF_STATUS = "STATUS";
	
	/** The current playlist */
	private static Playlist currentPlaylist;
	
	/** Playlist loader */
	private volatile PlaylistFile playlistLoader;
	
	/** Playlist expander */
	private volatile PlaylistExpander playlistExpander;
	
	// Current status - also written to shared preferences so
	// accessible externally
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by a CANCEL intent and read on the worker thread. Once set, it stays
	 * true for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	
	// Public constructor - required
	public Audio322026_PlaylistManager ()
	{
		super("Audio322026_PlaylistManager");
	}

	
	/**
	 * Returns the current playlist, if any
	 * @return The current playlist or null if not set
	 */
	static Playlist getCurrentPlaylist ()
	{
		return currentPlaylist;
	}

	
	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. A failure sets
	 * ERROR_LOADING; on cancel the status is not changed here, so it stays LOADING.
	 */
	private Playlist loadPlaylist (String filename, long maxAge)
	{
		Playlist playlist = null;
		
		playlistLoader = new PlaylistFile();
		if (playlistLoader != null)
		{
			try 
			{
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed())
				{
					long age = now - playlistLoader.savedMillis;
					// A maxAge of 0 or less disables the age check. A modification time in the
					// future counts as stale. Example: maxAge 86400000 and a file modified 25
					// hours ago gives age 90000000, which is STALE.
					if (maxAge > 0 && (age < 0 || age > maxAge))
					{
						setStatus(PlaylistStatus.STALE);												
					}
					else
					{
						playlist = playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (playlistLoader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	
	/**
	 * Reads the current status of any load/save/cancel operation from shared preferences
	 * @return	The current status, or UNKNOWN if the preferences are not accessible or the shared preferences
	 * 			have not yet been set
	 */
	static PlaylistStatus getStatus (ContextWrapper wrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS))
		{
			// valueOf throws IllegalArgumentException if the stored string is not a constant name.
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	
	/**
	 * Set the current playlist
	 * @param playlist
	 */
	static void setCurrentPlaylist (Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	
	/**
	 * A null playlist or a null or empty filename falls through to ERROR_SAVING. Success
	 * broadcasts PLAYLIST_SAVED and returns before the error path.
	 */
	private void savePlaylist (Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
					
	        playlistLoader = new PlaylistFile(playlist);
	        if (playlistLoader == null)
	        {
	        	return;
	        }
	        try 
	        {
				playlistLoader.save(Audio322026_PlaylistManager.this, filename);
				setStatus(PlaylistStatus.SAVED);
				
	        	// Broadcast the saved playlist
				Intent intent = new Intent();
				intent.setAction("com.ralreria.Keroncong.Audio322026.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.ralreria.Keroncong.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(intent);
				
	        	return;
			} 
	        catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
		// Any reason to fall through means we couldn't save it
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
			
	
	/**
	 * Write the status both to internal variable and shared preferences.
	 * @param status The status value to write
	 */
	private void setStatus (PlaylistStatus status)
	{
		// Store to local memory
		this.status = status;

		// Also commit to shared preferences so it can be read externally
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs == null)
		{
			return;
		}
		SharedPreferences.Editor prefsEditor = prefs.edit();
		if (prefsEditor == null)
		{
			return;
		}
		prefsEditor.putString(PREF_STATUS, status.name());
		// commit writes synchronously, so another component reading the status after this returns
		// sees the new value.
		prefsEditor.commit();
	}
	
	
	/**
	 * Broadcast an error
	 * @param filename
	 * @param playlistId
	 */
	private void broadcastError (String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.ralreria.Keroncong.Audio322026.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status field as it is now, so callers must set the status before calling this.
		intent.putExtra("com.ralreria.Keroncong.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			intent.putExtra("com.ralreria.Keroncong.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			intent.putExtra("com.ralreria.Keroncong.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}
	
	
	/**
	 * Reads the current status and checks if expanding
	 * @return true if expanding
	 */
	static boolean isExpanding (ContextWrapper wrapper)
	{
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	
	/**
	 * Reads the current status and checks if loading or expanding.
	 * @return	true if loading or expanding, false otherwise or if status has not yet been set
	 */
	static boolean isLoadingOrExpanding (ContextWrapper wrapper)
	{
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	
	/**
	 * Reads the current status and checks if saving or expanding.
	 * @return	true if saving or expanding, false otherwise or if status has not yet been set
	 */
	static boolean isSavingOrExpanding (ContextWrapper wrapper)
	{
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	
	@Override
	public void onCreate ()
	{
		super.onCreate();
	}
	
	
	@Override
	public void onDestroy ()
	{
		// Clean up any playlist loader
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
		{
			playlistLoader.state = TaskState.CANCELLED;
		}

		// Cancel any expander
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}

		super.onDestroy();
	}
	
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		// This runs on the main thread while onHandleIntent may still be busy, so a cancel takes
		// effect at once. The intent is still queued, and onHandleIntent ignores it.
		if (intent != null && "com.ralreria.Keroncong.Audio322026.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			cancelled = true;
			if (playlistLoader != null)
			{
				playlistLoader.state = TaskState.CANCELLED;
			}
			if (playlistExpander != null)
			{
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	

	@Override
	protected void onHandleIntent (Intent intent) 
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if ("com.ralreria.Keroncong.Audio322026.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				// The parameters
				String filename = intent.getStringExtra("com.ralreria.Keroncong.PlaylistManager.extra.FILENAME");
				// The default maximum age is one day: 24 × 60 × 60 × 1000 = 86400000 ms.
				long maxAge = intent.getLongExtra("com.ralreria.Keroncong.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000 /* 1 day */);
				
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Load the playlist
				Playlist playlist = loadPlaylist(filename, maxAge);
				
				// Handle any other activity that has occurred whilst loading the playlist
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
				{
					// Cancellation is checked before the result, so a playlist that did load is
					// discarded if a cancel arrived.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist == null)
				{
					// Broadcast the playlist didn't load
					Intent notLoadedIntent = new Intent();
					// Carries the status, such as STALE or NOT_FOUND, so receivers can tell why
					// nothing was loaded.
					notLoadedIntent.setAction("com.ralreria.Keroncong.Audio322026.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra("com.ralreria.Keroncong.PlaylistManager.extra.STATUS", status.name());
					notLoadedIntent.putExtra("com.ralreria.Keroncong.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(notLoadedIntent);
				}
				else if (playlist != null)
				{
					// Broadcast the new playlist
					Intent loadedIntent = new Intent();
					loadedIntent.setAction("com.ralreria.Keroncong.Audio322026.PlaylistManager.broadcast.PLAYLIST_LOADED");
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is replaced before the broadcast, so receivers already see
					// the new playlist.
					currentPlaylist = playlist;
					loadedIntent.putExtra("com.ralreria.Keroncong.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(loadedIntent);
				}
			}
			else if ("com.ralreria.Keroncong.Audio322026.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Expand the current playlist with tracks from the given resource arrays
				Playlist previousPlaylist = currentPlaylist;
				if (previousPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				// Parameters
				String playlistId = previousPlaylist.id;
				// Each ID must name a string array resource. The default 0 names none.
				int filesResId = intent.getIntExtra("com.ralreria.Keroncong.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.ralreria.Keroncong.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.ralreria.Keroncong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.ralreria.Keroncong.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String saveAsFilename =  intent.getStringExtra("com.ralreria.Keroncong.PlaylistManager.extra.FILENAME");
				
				// A null filename passes this check. savePlaylist then rejects it with
				// ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(saveAsFilename) 
						&& intent.getBooleanExtra("com.ralreria.Keroncong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				
				Playlist playlist = null;
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, previousPlaylist.id);
				}
				else if (previousPlaylist != null)
				{
					Resources resources = getResources();
					if (resources != null)
					{
						playlistExpander = new PlaylistExpander(previousPlaylist.id, previousPlaylist.name);
						if (playlistExpander != null)
						{
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							playlistExpander.description = previousPlaylist.description;
							playlistExpander.language = previousPlaylist.language;
							playlistExpander.category = previousPlaylist.category;
							playlistExpander.iconUrl = previousPlaylist.iconUrl;
							playlistExpander.shuffleMode = previousPlaylist.shuffleMode;
							playlistExpander.repeatMode = previousPlaylist.repeatMode;
							playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// Handle any other activity that has occurred whilst expanding the playlist
				if (playlistExpander != null && playlistExpander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					
					if (playlist != null)
					{
						// Broadcast the newly expanded playlist
						Intent expandedIntent = new Intent();
						expandedIntent.setAction("com.ralreria.Keroncong.Audio322026.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the current one before the broadcast. Any
						// save happens after this.
						currentPlaylist = playlist;
						expandedIntent.putExtra("com.ralreria.Keroncong.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						sendBroadcast(expandedIntent);
					}
					
					if (saveAfterExpanding)
					{
						savePlaylist(playlist, saveAsFilename);
					}
				}
				else if (!cancelled)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if ("com.ralreria.Keroncong.Audio322026.PlaylistManager.action.SAVE".equals(action))
			{
				// SAVING is set here and again inside savePlaylist when its inputs are valid.
				setStatus(PlaylistStatus.SAVING);
				
				// Parameters
				String filename = intent.getStringExtra("com.ralreria.Keroncong.PlaylistManager.extra.FILENAME");
				// Saves whatever playlist is current. If it is null, the result is ERROR_SAVING
				// and an error broadcast.
				savePlaylist(currentPlaylist, filename);
			}
			else if ("com.ralreria.Keroncong.Audio322026.PlaylistManager.action.CANCEL".equals(action))
			{
				// Handled in onStartCommand when we can also do cleanup
			}
		}
	}
}
