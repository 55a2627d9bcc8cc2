package com.ralreria.Keroncong;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread. CANCEL is
 * acted on in onStartCommand instead. Each outcome is broadcast under an action with this class's
 * own prefix. The extra keys share one prefix with the other manager, so receivers must filter by
 * action.
 */
public class Audio322032_PlaylistManager extends IntentService {
	// Used to check whether to cancel loading or expanding
    private volatile boolean cancelled;
    // Current status of the background loading or expanding process
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it is shared by every instance of this service and outlives it. Only a successful
     * load or expansion, or setCurrentPlaylist, replaces it.
     */
    private static Playlist currentPlaylist;

    private volatile Playlist.PlaylistFile fileTask;
    private volatile Playlist.PlaylistExpander expandTask;

    public Audio322032_PlaylistManager() {
        super("Audio322032_PlaylistManager");
    }

    /**
     * Returns the status last persisted by setStatus, so callers outside the service can poll
     * progress. Returns UNKNOWN when nothing is stored. An unrecognised stored name makes valueOf
     * throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	// The preferences file name is specific to this class, so the two manager services keep
    	// separate statuses.
    	SharedPreferences settings = contextWrapper.getSharedPreferences("com.ralreria.Keroncong.Audio322032.PlaylistManager", MODE_PRIVATE);
    	if (settings != null) {
    		if (settings.contains("STATUS")) {
    			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    		}
    	}
    	return status;
    }
    
    /**
     * Gets the static instance of the current/most-recently-created playlist
     */
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
    	return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    	final PlaylistStatus status = readStatus(contextWrapper);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    	final PlaylistStatus status = readStatus(contextWrapper);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Sets the static instance of the current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }

    /**
     * Loads Playlist instance from file
     * @param fileName Path and name of file to be loaded
     * @param maxAgeMillis Maximum age of the saved playlist; 0 or less accepts any age
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
    	// Returns null unless the file loads, is neither cancelled nor failed, and passes the age
    	// check. If load ends failed without throwing, the status is ERROR_LOADING; if cancelled,
    	// it is left as LOADING.
    	Playlist playlist = null;
        fileTask = new Playlist.PlaylistFile();
        if (fileTask != null) {
        	long nowMillis = 0L;
        	try {
            	// Taken before loading, so the age is measured from when the load started.
            	nowMillis = System.currentTimeMillis();
            	fileTask.load(this, fileName);
            	if (!fileTask.isCancelled() && !fileTask.isFailed()) {
            		// Age of the saved copy. Example: with maxAgeMillis 86400000 (24 h), a copy
            		// saved 25 h earlier gives 90000000, which exceeds the limit, so STALE. A
            		// negative age means a save time later than now, and it is rejected too.
            		final long ageMillis = nowMillis - fileTask.savedMillis;
	            	if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis ) ) {
	            		// Saved playlist is too old to use
	            		setStatus(PlaylistStatus.STALE);
        			}
            		else {
            			playlist = fileTask.toPlaylist(this);
            			setStatus(PlaylistStatus.FRESH);
	            	}
            	}
            	else if (fileTask.isFailed()) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            	}
        	}
        	catch (FileNotFoundException fnfe) {
        		// FileNotFoundException is a subclass of IOException, so this catch must stay
        		// before the general one.
        		setStatus(PlaylistStatus.NOT_FOUND);
        	}
        	catch (IOException e) {
        		e.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
        	}
        }
        return playlist;
    }
    
    /**
     * Saves a Playlist instance to file
     * @param fileName Path and name of file to be saved
     */
    private void savePlaylist(Playlist playlist, String fileName) {
    	
    	// First check that the fileName and playlist have values
    	// before trying to save it
    	if (playlist != null && fileName != null && !"".equals(fileName)) {
    		// Set before writing so readStatus sees SAVING, and so onDestroy leaves this file task
    		// uncancelled.
    		setStatus(PlaylistStatus.SAVING);
            fileTask = new Playlist.PlaylistFile(playlist);
            if (fileTask == null) {
            	return;
            }
            try {
            	fileTask.save(this, fileName);
            	setStatus(PlaylistStatus.SAVED); 
                
            	// Send result intent to notify listeners that playlist has been saved
                final Intent resultIntent = new Intent();
                resultIntent.setAction("com.ralreria.Keroncong.Audio322032.PlaylistManager.broadcast.PLAYLIST_SAVED");
                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                resultIntent.putExtra("com.ralreria.Keroncong.PlaylistManager.extra.FILENAME", fileName);
                sendBroadcast(resultIntent);
                return;
            }
            catch (IOException e) {
            	e.printStackTrace();
            }
    	}
        // Reached when playlist or fileName is null or empty, or when save throws.
        setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(fileName, null);
    }
    
    /**
     * Keeps the in-memory status that broadcastError reads and persists it for readStatus. commit
     * writes synchronously, so a readStatus after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
    	
    	// Store in SharedPreferences so that readStatus can read it
    	SharedPreferences settings = getSharedPreferences("com.ralreria.Keroncong.Audio322032.PlaylistManager", MODE_PRIVATE);
    	if (settings != null) {
    		SharedPreferences.Editor edit = settings.edit();
    		if (edit != null) {
    			edit.putString("STATUS", newStatus.name());
    			edit.commit();
    		}
    	}
    }
    
    /**
     * The STATUS extra comes from the current status field, so callers must call setStatus first.
     */
    private void broadcastError(String fileName, String playlistId) {
    	final Intent resultIntent = new Intent();
        resultIntent.setAction("com.ralreria.Keroncong.Audio322032.PlaylistManager.broadcast.ERROR");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.ralreria.Keroncong.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
        	resultIntent.putExtra("com.ralreria.Keroncong.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
        	resultIntent.putExtra("com.ralreria.Keroncong.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(resultIntent);
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    }
    
    @Override
    public void onDestroy() {
    	{
    		// A file task is not cancelled while saving, so destroying the service does not
    		// abandon a save in progress. Loads and expansions are cancelled.
    		if (status != PlaylistStatus.SAVING && fileTask != null &&
    			(fileTask.isPending() || fileTask.isRunning()))
    		{
    			fileTask.state = Playlist.PlaylistFile.TaskState.CANCELLED;
    		}
    	}
    	if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
    		expandTask.cancel();
    	}
    	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            
            if ("com.ralreria.Keroncong.Audio322032.PlaylistManager.action.LOAD".equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	
            	// Load a saved Playlist instance from filename, rejecting it if it is
            	// older than the maximum age.
            	final String fileName = intent.getStringExtra("com.ralreria.Keroncong.PlaylistManager.extra.FILENAME");
            	// A missing extra means 24 hours (86400000 ms). A value of 0 or less turns the age
            	// check off.
            	final long maxAgeMillis = intent.getLongExtra(
            			"com.ralreria.Keroncong.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            	
            	// A null or empty filename fails at once with ERROR_LOADING.
            	if (fileName != null && !"".equals(fileName)) {
            		final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
            		
            		// Check fileTask and expandTask statuses again in case they had
            		// been cancelled during loadPlaylist
                    if (cancelled || ((fileTask != null && fileTask.isCancelled()) ||
                	    (expandTask != null && expandTask.isCancelled()))) {
                    	// If playlist was loading or just expanding, and was cancelled,
                    	// transmit appropriate status.
                    	setStatus(PlaylistStatus.CANCELLED_LOADING);
                    	broadcastError(fileName, null);
                    }
                    else if (playlist != null) {
	            		// Send result intent to notify listeners, since playlist was finished
		                if (playlist != null) {
		                    final Intent resultIntent = new Intent();
		                    resultIntent.setAction("com.ralreria.Keroncong.Audio322032.PlaylistManager.broadcast.PLAYLIST_LOADED");
		                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                    // Set before sendBroadcast so receivers calling getCurrentPlaylist get
		                    // the loaded playlist.
		                    currentPlaylist = playlist;
		                    resultIntent.putExtra("com.ralreria.Keroncong.PlaylistManager.extra.FILENAME", fileName);
		                    sendBroadcast(resultIntent);
		                }
                   	}
                    else {
                    	// Send NOT_LOADED intent with status so that listeners have more 
                    	// details on why it failed.
	                    final Intent resultIntent = new Intent();
	                    resultIntent.setAction("com.ralreria.Keroncong.Audio322032.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    // The status here is NOT_FOUND, STALE or ERROR_LOADING.
	                    resultIntent.putExtra("com.ralreria.Keroncong.PlaylistManager.extra.STATUS", status.name());
	                    resultIntent.putExtra("com.ralreria.Keroncong.PlaylistManager.extra.FILENAME", fileName);
	                    sendBroadcast(resultIntent);
                   	}
            	}
            	else {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(fileName, null);
            	}
            } 
            else if ("com.ralreria.Keroncong.Audio322032.PlaylistManager.action.EXPAND".equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	// Expands the current playlist using the string-array resources
            	// given in the intent.
            	
        		final Playlist playlist = currentPlaylist;
        		// Declared outside the block so the cancellation and failure broadcasts below can
        		// report the id.
        		String playlistId = null;
            	if (playlist != null) {
            		playlistId = playlist.id;
            		
	            	// All four resource ids must be supplied. A missing extra gives 0, which
	            	// getStringArray cannot resolve, so it throws Resources.NotFoundException.
	            	final int filesResId = intent.getIntExtra(
	            			"com.ralreria.Keroncong.PlaylistManager.extra.FILES_RES_ID", 0);
	            	final int titlesResId = intent.getIntExtra(
	            			"com.ralreria.Keroncong.PlaylistManager.extra.TITLES_RES_ID", 0);
	            	final int descriptionsResId = intent.getIntExtra(
	            			"com.ralreria.Keroncong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	            	final int trackTypesResId = intent.getIntExtra(
	            			"com.ralreria.Keroncong.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	            	final String fileName = intent.getStringExtra(
	            			"com.ralreria.Keroncong.PlaylistManager.extra.FILENAME");
	            	// A null fileName still passes this check; savePlaylist then rejects it with
	            	// ERROR_SAVING.
	            	final boolean saveAfterExpanding = (!"".equals(fileName) 
		            	&& intent.getBooleanExtra(
		            		"com.ralreria.Keroncong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
	            	Playlist finishedPlaylist = null;
	            	
	            	// Check cancelled status again in case it has changed
	            	if (cancelled) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, playlist.id);
                   	}
	            	else if (playlist != null) {
		                final Resources res = getResources();
		                if (res != null) {
			                // Stored in the field so onStartCommand and onDestroy can cancel it
			                // while expand runs.
			                expandTask = new Playlist.PlaylistExpander
			                		(playlist.id, playlist.name);
	
			                if (expandTask != null) {
				                final String[] files = res.getStringArray(filesResId);
				                final String[] titles = res.getStringArray(titlesResId);
				                final String[] descriptions = 
				                		res.getStringArray(descriptionsResId);
				                final String[] trackTypes =
				                		res.getStringArray(trackTypesResId);
				                
				                // Initialise Playlist attributes before expansion
				            	expandTask.description = playlist.description;
				            	expandTask.language = playlist.language;
				            	expandTask.category = playlist.category;
				            	expandTask.iconUrl = playlist.iconUrl;
			                	
				                // Get the Playlist instance, using expandTask,
				                // since internal state has already been initialised.
				                finishedPlaylist = expandTask
			                		.expand(files, titles, descriptions, trackTypes)
			                		.build();
			                }
		                }
	            	}
	            	
                	// If expansion was cancelled, report it as an error
	            	if (expandTask != null && expandTask.isCancelled()) {
	            		// Checked after building, so a cancel arriving during expand is reported
	            		// as CANCELLED_EXPANDING even when a playlist was produced.
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, playlistId);
	            	}
	            	else if (finishedPlaylist != null) {
	            		setStatus(PlaylistStatus.EXPANDED);
	            		
			            // Send result intent to notify listeners, since playlist was finished
		                if (finishedPlaylist != null) {
		                    final Intent resultIntent = new Intent();
		                    resultIntent.setAction("com.ralreria.Keroncong.Audio322032.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                    // Set before the broadcast so receivers can fetch the expanded
		                    // playlist through getCurrentPlaylist.
		                    currentPlaylist = finishedPlaylist;
		                    resultIntent.putExtra("com.ralreria.Keroncong.PlaylistManager.extra.PLAYLIST_ID", 
		                    		finishedPlaylist.id);
		                    sendBroadcast(resultIntent);
		                }
		                
		                // Saving runs after the EXPANDED broadcast and moves the status on to
		                // SAVED or ERROR_SAVING.
		                if (saveAfterExpanding) {
		                	savePlaylist(finishedPlaylist, fileName);
		                }
	            	}
	            	else if (!cancelled) {
	            		// Playlist expansion failed; a cancel was already reported above
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
	            		broadcastError(null, playlistId);
	            	}
            	}
            	else {
            		// There is no current playlist to expand.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            }
            else if ("com.ralreria.Keroncong.Audio322032.PlaylistManager.action.SAVE".equals(action)) {
            	// SAVE always writes currentPlaylist. With none set, savePlaylist reports
            	// ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	final String fileName = intent.getStringExtra("com.ralreria.Keroncong.PlaylistManager.extra.FILENAME");
            	savePlaylist(currentPlaylist, fileName);
            }
            else if ("com.ralreria.Keroncong.Audio322032.PlaylistManager.action.CANCEL".equals(action)) {
            	// Cancelling is handled in onStartCommand
            }
        }
    }
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
            // Handled here rather than in onHandleIntent. IntentService queues intents on a single
            // worker thread, so a queued CANCEL would only run after the job it is meant to stop.
            if ("com.ralreria.Keroncong.Audio322032.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (fileTask != null) {
                	fileTask.state = Playlist.PlaylistFile.TaskState.CANCELLED;
                }
                if (expandTask != null) {
                	expandTask.cancel();
                }
                // The tasks must notice their cancelled state themselves. stopSelf then ends the
                // service, and onDestroy runs its own cancellation checks.
                stopSelf();
            }
		}
		// The CANCEL intent is still queued by the superclass; its branch in onHandleIntent does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
