/*
 * Runs an Android service that keeps a map of cached audio entries keyed by source URI, answers
 * the AudioCacheControl calls by delegating to that map, and starts the FileDownloader service to
 * fetch audio into the cache directory. Outcomes of the downloader, the AudioCacheSaver and the
 * AudioCacheLoader come back as broadcasts to three receivers registered in onCreate. Those
 * receivers update entry status and resend the results under this service's own broadcast actions.
 * Whole maps are saved and loaded by file name. requestLoad saves the current map before loading
 * another, parking the new name in pendingFileName until the save's result arrives. onDestroy
 * unregisters the receivers, saves under the loaded name and drops the map, after which every
 * delegating call returns its default.
 */
package com.ralreria.Keroncong;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheControl {
	
	/**
	 * Name of the file the current map came from. Empty means nothing has been loaded, so
	 * requestLoad loads at once without saving first, and onDestroy's save is skipped because
	 * startSave ignores empty names.
	 */
	private String loadedFileName = "";
	/**
	 * File to load once the running save ends. The saver receiver consumes it, and it is cleared
	 * whenever a load for that name starts or finishes.
	 */
	private String pendingFileName = "";

	/**
	 * Null after onDestroy, which is why the delegating methods check it. It is replaced wholesale
	 * when a load completes, and startSave casts it to AudioCacheMap to send it as a parcelable.
	 */
	private AudioCacheControl cache = new AudioCacheMap();
	
	private final Handler handler = new Handler();
	
	/**
	 * External listener. The cache's own listener, installed in onCreate and after each load,
	 * broadcasts the status change first and then forwards it here.
	 */
	private CacheListener listener;

	/**
	 * The accessors below return neutral values when cache is null: an empty item, an empty
	 * string, false or NONE. The setters then do nothing.
	 */
	@Override
	public final CacheItem getItem(String fromUri) {
		return ((cache != null) ? cache.getItem(fromUri) : CacheItem.empty());
	}

	@Override
	public final String getCacheDirPath() {
		return ((cache != null) ? cache.getCacheDirPath() : "");
	}

	@Override
	public final void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public final void setProgress(String fromUri, int progress) {
		if (cache != null)
			cache.setProgress(fromUri, progress);
	}

	@Override
	public final void setStatusAndCode(String fromUri,
					   			 int code, 
								 CacheItem.CacheStatus status) {
		if (cache != null)
			cache.setStatusAndCode(fromUri, code, status);
	}

	@Override
	public final void setStatus(String fromUri, CacheItem.CacheStatus status) {
		if (cache != null)
			cache.setStatus(fromUri, status);
	}

	@Override
	public final void setPath(String fromUri, String path) {
		if (cache != null)
			cache.setPath(fromUri, path);
	}

	@Override
	public final void setDownloaded(String fromUri, boolean downloaded) {
		if (cache != null)
			cache.setDownloaded(fromUri, downloaded);
	}

	@Override
	public final boolean contains(String fromUri) {
		return ((cache != null) ? cache.contains(fromUri) : false);
	}

	@Override
	public final boolean isCached(String fromUri) {
		return ((cache != null) ? cache.isCached(fromUri) : false);
	}

	@Override
	public final CacheItem.CacheStatus getStatus(String fromUri) {
		return ((cache != null) ? cache.getStatus(fromUri) : CacheItem.CacheStatus.NONE);
	}

	@Override
	public final String getPath(String fromUri) {
		return ((cache != null) ? cache.getPath(fromUri) : "");
	}

	@Override
	public final String getDownloadPath(String fromUri) {
		return ((cache != null) ? cache.getDownloadPath(fromUri) : "");
	}

	@Override
	public final String createPath(String fromUri) {
		return ((cache != null) ? cache.createPath(fromUri) : "");
	}

	/**
	 * Returns true when the file is already on disk (an ALREADY_IN_CACHE broadcast is sent) or a
	 * download was started. Returns false for a null cache, a null or empty URI, or no network.
	 */
	public final boolean download(String fromUri, boolean overwrite, boolean autoPlay) {
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			// A cached entry whose file has vanished from disk is not reported as ready; control
			// falls through and it is downloaded again.
			if (!overwrite && cache.isCached(fromUri)) {
				final String path = cache.getPath(fromUri);
				if (new File(path).exists()) {
					// Setting the status fires the cache listener, so a STATUS_CHANGE broadcast
					// goes out before ALREADY_IN_CACHE.
					cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
					final Intent broadcast = new Intent();
					broadcast.setAction("com.ralreria.Keroncong.AudioCache.broadcast.ALREADY_IN_CACHE");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.ralreria.Keroncong.extra.FROM_URI", fromUri);
					broadcast.putExtra("com.ralreria.Keroncong.extra.TO_PATH", path);
					broadcast.putExtra("com.ralreria.Keroncong.extra.AUTOPLAY", autoPlay);
					sendBroadcast(broadcast);
					return (true);
				}
			}
			if (NetworkState.isConnected()) {
				// The entry is marked QUEUED before the downloader starts, and cancelDownload
				// deliberately ignores entries in that state.
				cache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
				final File dir = new File(cache.getCacheDirPath());
				// Makes sure the cache directory exists before the downloader writes into it. The
				// boolean result is not checked.
				dir.mkdirs();
				final String toPath = cache.createPath(fromUri);
				// The new path is stored on the entry first and read back on the next lines, so
				// the intent carries exactly what the cache records.
				cache.setPath(fromUri, toPath);
				final Intent startDownload = new Intent (this, FileDownloader.class);
				startDownload.putExtra("com.ralreria.Keroncong.extra.FROM_URI", fromUri);
				startDownload.putExtra("com.ralreria.Keroncong.extra.TO_PATH", cache.getPath(fromUri));
				startDownload.putExtra("com.ralreria.Keroncong.extra.ACCEPT_HEADER", "audio/*");
				startDownload.putExtra("com.ralreria.Keroncong.extra.AUTOPLAY", autoPlay);
				startDownload.putExtra("com.ralreria.Keroncong.extra.OVERWRITE", false);
				final ArrayList<String> mimeTypes = new ArrayList<String>();
				mimeTypes.add("text/html");
				startDownload.putStringArrayListExtra("com.ralreria.Keroncong.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
				startService(startDownload);
				return (true);
			}
		}
		return (false);
	}
	
	/**
	 * Only an entry in DOWNLOADING gets a CANCEL intent sent to FileDownloader; QUEUED and every
	 * other status are left alone. The entry becomes CANCELLED only later, when the downloader's
	 * CANCELLED broadcast reaches FileDownloaderReceiver.
	 */
	public final void cancelDownload(String fromUri) {
		if (cache != null) {
			if (fromUri != null && fromUri.length() > 0) {
				final CacheItem.CacheStatus status = cache.getStatus(fromUri);
				if (status != CacheItem.CacheStatus.QUEUED) {
					if (status == CacheItem.CacheStatus.DOWNLOADING) {
						final Intent cancel = new Intent ("com.ralreria.Keroncong.FileDownloader.action.CANCEL",
														  null, 
														  this.getApplicationContext(), 
														  FileDownloader.class);
						cancel.putExtra("com.ralreria.Keroncong.extra.FROM_URI", fromUri);
						startService(cancel);
					}
				}
			}
		}
	}
	
	/**
	 * The result only says whether the request was accepted. It is false for a null cache, an
	 * empty URI, no network, or an entry that is not cached. It is true otherwise, even if the
	 * asynchronous delete later fails or the stored path is empty and nothing happens.
	 */
	public final boolean deleteCachedFile(final String fromUri) {
		boolean deleted = true;
		if (cache != null
		&&	fromUri != null && fromUri.length() > 0
		&&	NetworkState.isConnected()
		&&	cache.isCached(fromUri)) {
			final String toPath = cache.getPath(fromUri);
			if (toPath != null && toPath.length() > 0) {
				final File file = new File(toPath);
				if (file.exists()) {
						// Deletion runs in FileDeleteTask, and its outcome arrives in the callback
						// after this method has already returned true.
						new FileDeleteTask(
							new FileDeleteTask.DeleteCallback() {
								@Override
								public final void onComplete(boolean result) {
									if (result) {
										// After deletion the entry goes back to READY with
										// downloaded cleared, so a later download fetches it
										// again. A destroyed service has no cache left to reset.
										if (cache != null) {
											cache.setDownloaded(fromUri, false);
											cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
										}
										broadcastDeleted(fromUri, toPath);
									}	
									else {
										// On failure the entry is left untouched. The ERROR
										// broadcast carries the source URI in its FILE extra and
										// the path in the message.
										final String errorMessage = getString(R.string.unable_to_delete_file, toPath);
										final Intent broadcast = new Intent();
										broadcast.setAction("com.ralreria.Keroncong.AudioCache.broadcast.ERROR");
										broadcast.addCategory(Intent.CATEGORY_DEFAULT);
										broadcast.putExtra("com.ralreria.Keroncong.extra.ERROR_MESSAGE", errorMessage);
										broadcast.putExtra("com.ralreria.Keroncong.extra.FILE", fromUri);
										sendBroadcast(broadcast);
									}
								}	
						}).execute(new String[] { toPath });
					}	
					else {
						// The file is already gone, so the entry is reset at once with no DELETED
						// broadcast.
						cache.setDownloaded(fromUri, false);
						cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
					}
				}	
		}
		else {
			deleted = false;
		}
		return (deleted);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
        // Clients bind to reach this service object directly through the ServiceBinder wrapper.
        return (new ServiceBinder<AudioCacheService>(this));
    }

    @Override
    public void onCreate () {
    	// The EMPTY sentinel is treated like null and replaced with a fresh map.
    	if (cache == null 
    	||	cache == AudioCacheMap.EMPTY) {
    		cache = new AudioCacheMap();
    	}
       	cache.setListener(new CacheListener() {
       		@Override
    		public final void onStatusChanged(final String fromUri, final CacheItem.CacheStatus status) {
    			broadcastStatus(fromUri, status);
    			if (listener != null) {
    				listener.onStatusChanged(fromUri, status);
    			}
    		}
    	});
    	// Each receiver is created and registered only while its field is null, so repeated
    	// onCreate calls cannot register it twice. onDestroy nulls the fields again.
    	if (downloaderReceiver == null) {
    		IntentFilter filter = new IntentFilter("com.ralreria.Keroncong.FileDownloader.broadcast.DOWNLOADED");
    		filter.addAction("com.ralreria.Keroncong.FileDownloader.broadcast.DOWNLOADING");
    		filter.addAction("com.ralreria.Keroncong.FileDownloader.broadcast.CANCELLED");
    		filter.addAction("com.ralreria.Keroncong.FileDownloader.broadcast.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		downloaderReceiver = new FileDownloaderReceiver();
    		if (downloaderReceiver != null) {
    			registerAppReceiver(downloaderReceiver, filter);
    		}
    	}    	
    	if (saverReceiver == null) {
    		IntentFilter filter = new IntentFilter("com.ralreria.Keroncong.AudioCacheSaver.broadcast.SAVED");
    		filter.addAction("com.ralreria.Keroncong.AudioCacheSaver.broadcast.CANCELLED");
    		filter.addAction("com.ralreria.Keroncong.AudioCacheSaver.broadcast.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		saverReceiver = new AudioCacheSaverReceiver();
    		if (saverReceiver != null) {
    			registerAppReceiver(saverReceiver, filter);
    			// Save state starts cleared, so the first startSave for any name is not blocked by
    			// a stale savingFileName.
    			saving = false;
    			savingFileName = "";
    		}
    	}    	
    	if (loaderReceiver == null) {
    		IntentFilter filter = new IntentFilter("com.ralreria.Keroncong.AudioCacheLoader.broadcast.LOADED");
    		filter.addAction("com.ralreria.Keroncong.AudioCacheLoader.broadcast.CANCELLED");
    		filter.addAction("com.ralreria.Keroncong.AudioCacheLoader.broadcast.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		loaderReceiver = new AudioCacheLoaderReceiver();
    		if (loaderReceiver != null) {
    			registerAppReceiver(loaderReceiver, filter);
    			loading = false;
    			loadingFileName = "";
    		}
    	} 
    }
    
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
    	// From API 33, runtime receivers must declare whether they are exported;
    	// RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
    		registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    	} else {
    		registerReceiver(receiver, filter);
    	}
    }
    
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when new clients bind after all have
        // unbound.
        return (true);
    }
    
    @Override
    public void onDestroy () {
    	if (downloaderReceiver != null) {
    		unregisterReceiver(downloaderReceiver);
    		downloaderReceiver = null;
    	}    	
    	if (saverReceiver != null) {
    		// savingFileName is cleared here, before the final save below, so that save is never
    		// rejected as a duplicate of an earlier one.
    		unregisterReceiver(saverReceiver);
    		saverReceiver = null;
    		saving = false;
    		savingFileName = "";
    	}    	
    	if (loaderReceiver != null) {
    		unregisterReceiver(loaderReceiver);
    		loaderReceiver = null;
    		loading = false;
    		loadingFileName = "";
    	}
    	// Saves the map under the name it was loaded from. An empty name skips the save. The saver
    	// receiver is already unregistered, so the outcome of this save is not handled.
    	startSave(loadedFileName);
    	if (cache != null) {
    		// The listener is detached before the map is dropped, so no status changes are
    		// forwarded from a destroyed service.
    		cache.setListener(null);    		
    	}
        cache = null;
    }
    
    /**
     * Name of the save in flight. startSave refuses a second save for the same name, and the saver
     * receiver acts only on broadcasts carrying this name.
     */
    private String savingFileName;
    
    private boolean saving;
    
    private AudioCacheSaverReceiver saverReceiver;
    
    /**
     * Name of the load in flight, matched the same way by startLoad and the loader receiver.
     */
    private String loadingFileName;
    
    private boolean loading;
    
    private AudioCacheLoaderReceiver loaderReceiver;

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.ralreria.Keroncong.AudioCache.action.START")) {
        	// Nothing to do: the service only needs to be running
        } else {
        	if (action.equals("com.ralreria.Keroncong.AudioCache.action.SAVE_CACHE")) {
        		String fileName = intent.getStringExtra("com.ralreria.Keroncong.extra.FILENAME");
        		// A missing or empty FILENAME extra falls back to the default cache file name;
        		// LOAD_CACHE below does the same.
        		if (fileName == null || fileName.length() == 0) {
        			fileName = "com.ralreria.Keroncong_cache.dat";                		
        		}
        		startSave(fileName);
        	}
        	else {
        		if (action.equals("com.ralreria.Keroncong.AudioCache.action.LOAD_CACHE")) {
        			String fileName = intent.getStringExtra("com.ralreria.Keroncong.extra.FILENAME");
                	if (fileName == null || fileName.length() == 0) {
                		fileName = "com.ralreria.Keroncong_cache.dat";                		
        			}
                	// startLoad is called directly, so unlike requestLoad the current map is not
                	// saved first.
                	startLoad(fileName);
        		} else {
        			if (action.equals("com.ralreria.Keroncong.AudioCache.action.SET_ITEM")) {
        				// Nothing to do
        			} else {
        				if (action.equals("com.ralreria.Keroncong.AudioCache.action.DOWNLOAD")) {
        					final String fromUri = intent.getStringExtra("com.ralreria.Keroncong.extra.FROM_URI");
        					final boolean overwrite = intent.getBooleanExtra("com.ralreria.Keroncong.extra.OVERWRITE", false);
        					final boolean autoPlay = intent.getBooleanExtra("com.ralreria.Keroncong.extra.AUTOPLAY", false);	
        					download(fromUri, overwrite, autoPlay);
        				} else {
        					if (action.equals("com.ralreria.Keroncong.AudioCache.action.DELETE")) {
        						final String fromUri = intent.getStringExtra("com.ralreria.Keroncong.extra.FROM_URI");        					
        	                    deleteCachedFile(fromUri);
        					}
        				}
        			}
        		}
        	}
        }
        // The system will not recreate this service with a null intent after killing it, so
        // onStartCommand never sees a null intent from a restart.
        return (START_NOT_STICKY);
    }
    
    /**
     * Turns downloader broadcasts into status changes on the cache. Every branch ignores URIs with
     * no cache entry, such as entries lost when another map was loaded.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
            if ("com.ralreria.Keroncong.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            	final String fromUri = intent.getStringExtra("com.ralreria.Keroncong.extra.FROM_URI");
            	if (fromUri != null && fromUri.length() > 0) {
            		if (cache.contains(fromUri)) {
                		final String toPath = intent.getStringExtra("com.ralreria.Keroncong.extra.TO_PATH");
            			// Setting the status sends STATUS_CHANGE through the cache listener. The
            			// separate DOWNLOADING broadcast adds the target path.
            			cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);            			
            			broadcastDownloading(fromUri, toPath);
            		}
            	}
            }
            if ("com.ralreria.Keroncong.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        		final String fromUri = intent.getStringExtra("com.ralreria.Keroncong.extra.FROM_URI");
            	if (fromUri != null && fromUri.length() > 0) {
            		if (cache.contains(fromUri)) {
                		final String toPath = intent.getStringExtra("com.ralreria.Keroncong.extra.TO_PATH");
                		// The downloaded flag is set before the status, so a listener reacting to
                		// DOWNLOADED already sees the flag as true.
                		cache.setDownloaded(fromUri, true);
            			cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                		// AUTOPLAY is read from the downloader's broadcast and passed on, carrying
                		// the caller's choice from download through to the DOWNLOADED broadcast.
                		final boolean autoPlay = intent.getBooleanExtra("com.ralreria.Keroncong.extra.AUTOPLAY", false);
                		broadcastDownloaded(fromUri, toPath, autoPlay);
            		}
            	}
            } else {
                if ("com.ralreria.Keroncong.FileDownloader.broadcast.CANCELLED".equals(action)) {
                	final String fromUri = intent.getStringExtra("com.ralreria.Keroncong.extra.FROM_URI");
                	if (fromUri != null && fromUri.length() > 0) {
                		if (cache.contains(fromUri)) {
                			// No broadcast of its own is sent here; the STATUS_CHANGE from the
                			// listener is the only notice of cancellation.
                			cache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);            			
                		}
                	}
                } else {
                    if ("com.ralreria.Keroncong.FileDownloader.broadcast.ERROR".equals(action)) {
                    	final String fromUri = intent.getStringExtra("com.ralreria.Keroncong.extra.FROM_URI");
                    	if (fromUri != null && fromUri.length() > 0) {
                    		if (cache.contains(fromUri)) {
            					cache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
        						final String error = intent.getStringExtra("com.ralreria.Keroncong.extra.ERROR_MESSAGE");
        						if (error != null && error.length() > 0) {
        							broadcastError(error);
        						}
        						else {
                   					// The qualifier is needed because this class declares its own
                   					// broadcastError(String), which hides every outer method of
                   					// that name. An unqualified no-argument call would not
                   					// compile.
                   					AudioCacheService.this.broadcastError();
        						}
                    		}
            			}
                    }
            	}
            }
        }

        /**
         * Unlike the service's no-argument broadcastError, this one carries the downloader's
         * message and no FILE extra.
         */
        private void broadcastError(String error) {
			final Intent broadcast = new Intent();
			broadcast.setAction("com.ralreria.Keroncong.AudioCache.broadcast.ERROR");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("com.ralreria.Keroncong.extra.ERROR_MESSAGE", error);
			sendBroadcast(broadcast);
		}

		private void broadcastDownloaded(final String fromUri, final String toPath, final boolean autoPlay) {
			final Intent broadcast = new Intent();
			broadcast.setAction("com.ralreria.Keroncong.AudioCache.broadcast.DOWNLOADED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("com.ralreria.Keroncong.extra.FROM_URI", fromUri);
			broadcast.putExtra("com.ralreria.Keroncong.extra.TO_PATH", toPath);
			broadcast.putExtra("com.ralreria.Keroncong.extra.AUTOPLAY", autoPlay);
			sendBroadcast(broadcast);
		}

		private void broadcastDownloading(final String fromUri, final String toPath) {
			final Intent broadcast = new Intent();
			broadcast.setAction("com.ralreria.Keroncong.AudioCache.broadcast.DOWNLOADING");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("com.ralreria.Keroncong.extra.FROM_URI", fromUri);
			broadcast.putExtra("com.ralreria.Keroncong.extra.TO_PATH", toPath);
			sendBroadcast(broadcast);
		}
    	
    };
    
    private FileDownloaderReceiver downloaderReceiver;
    
    /**
     * Saved, cancelled and failed saves are handled alike. Each clears the save state and starts
     * any pending load, so a load requested during a save still runs if the save fails. For
     * example, with "a.dat" loaded, requestLoad("b.dat") sets pending to "b.dat" and saves
     * "a.dat"; SAVED for "a.dat" then starts loading "b.dat".
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
            if ("com.ralreria.Keroncong.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            	final String fileName = intent.getStringExtra("com.ralreria.Keroncong.extra.FILENAME");
            	// Broadcasts for other names are ignored, including any about a save this instance
            	// did not start.
            	if (fileName != null
            	&&	fileName.equals(savingFileName)) {
            		broadcastSaved(fileName);
                	saving = false;
                	savingFileName = "";
                	if (pendingFileName != null
                	&&	pendingFileName.length() > 0) {
                		startLoad(pendingFileName);
                		// Cleared here as well, because startLoad leaves the pending name set when
                		// it skips a load already running under that name.
                		pendingFileName = "";                		
                	}
            	}
            } else {
            	if ("com.ralreria.Keroncong.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                	final String fileName = intent.getStringExtra("com.ralreria.Keroncong.extra.FILENAME");
                	if (fileName != null
                	&&	fileName.equals(savingFileName)) {
                		broadcastCancelled(fileName);
                    	saving = false;
                    	savingFileName = "";
                    	if (pendingFileName != null
                    	&&	pendingFileName.length() > 0) {
                    		startLoad(pendingFileName);
                    		pendingFileName = "";                		
                    	}
                	}
            	} else {
            		if ("com.ralreria.Keroncong.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                    	final String fileName = intent.getStringExtra("com.ralreria.Keroncong.extra.FILENAME");
                    	if (fileName != null
                    	&&	fileName.equals(savingFileName)) {
                    		// The saver receiver has no broadcastError of its own, so this reaches
                    		// the service's no-argument version.
                    		broadcastError();
                        	saving = false;
                        	savingFileName = "";
                        	if (pendingFileName != null
                        	&&	pendingFileName.length() > 0) {
                        		startLoad(pendingFileName);
                        		pendingFileName = "";                		
                        	}
                    	}
                	}
            	}
            }
        }
    };
    
    /**
     * Skips empty names, a null cache and a name already being saved. The map goes into the intent
     * as a parcelable extra, which needs the cast to AudioCacheMap.
     */
    private void startSave(String fileName) {
        if (fileName != null && fileName.length() > 0 &&
            cache != null &&
        	!fileName.equals(savingFileName)) {
        	final Intent saverIntent = new Intent (this,
        										   AudioCacheSaver.class);
        	saverIntent.putExtra("com.ralreria.Keroncong.extra.AUDIO_CACHE", (AudioCacheMap)cache);
        	saverIntent.putExtra("com.ralreria.Keroncong.extra.FILENAME", fileName);
        	saving = true;
        	savingFileName = fileName;
        	startService(saverIntent);
        }
    }
    
    /**
     * On LOADED the service switches to the map sent back by the loader. Cancelled and failed
     * loads keep the current map and loadedFileName unchanged.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
            if ("com.ralreria.Keroncong.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            	final String fileName = intent.getStringExtra("com.ralreria.Keroncong.extra.FILENAME");
            	if (fileName != null
            	&&	fileName.equals(loadingFileName)) {            		
            		loadedFileName = fileName;
            		// The old map and its listener are simply dropped, so status changes in the
            		// old map are no longer relayed.
            		cache = (AudioCacheMap)intent.getParcelableExtra("com.ralreria.Keroncong.extra.AUDIO_CACHE");            	
                	if (fileName.equals(pendingFileName)) {
                		pendingFileName = "";
                	}
                	// Installs the same broadcasting and forwarding listener as onCreate, so the
                	// new map reports status changes too.
                	cache.setListener(new CacheListener() {
                		@Override
                		public final void onStatusChanged(final String fromUri, final CacheItem.CacheStatus status) {
                			broadcastStatus(fromUri, status);
                			if (listener != null) {
                				listener.onStatusChanged(fromUri, status);
                			}
                		}
                	});
            		// Sent only after the new map and its listener are in place, so a receiver of
            		// LOADED can query the cache at once.
            		broadcastLoaded(fileName);
            		loading = false;
            		loadingFileName = "";
            	}
            } else {
            	if ("com.ralreria.Keroncong.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                	final String fileName = intent.getStringExtra("com.ralreria.Keroncong.extra.FILENAME");
                	if (fileName != null
                	&&	fileName.equals(loadingFileName)) {
                		broadcastCancelled(fileName);
                		loading = false;
                		loadingFileName = "";
                	}
            	} else {
            		if ("com.ralreria.Keroncong.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                    	final String fileName = intent.getStringExtra("com.ralreria.Keroncong.extra.FILENAME");
                    	if (fileName != null
                    	&&	fileName.equals(loadingFileName)) {                    		
                    		broadcastError();
                    		loading = false;
                    		loadingFileName = "";
                    	}
                	}
            	}
            }
        }
    }
	
    /**
     * Same guards as startSave, but checked against loadingFileName. Only the file name is sent;
     * the loaded map comes back in the LOADED broadcast.
     */
    final void startLoad(String fileName) {
        if (fileName != null && fileName.length() > 0 &&
            cache != null &&
        	!fileName.equals(loadingFileName)) {
        	final Intent loaderIntent = new Intent (this,
        										   AudioCacheLoader.class);
        	loaderIntent.putExtra("com.ralreria.Keroncong.extra.FILENAME", fileName);
        	loading = true;
        	loadingFileName = fileName;
        	startService(loaderIntent);
        	if (fileName.equals(pendingFileName)) {
        		pendingFileName = "";
        	}
        }
    }    
    
	/**
	 * fileName must not be null. With nothing loaded the file is loaded at once. With a different
	 * name loaded, the current map is saved first and the load waits in pendingFileName. With the
	 * same name, only the pending request is cleared and nothing reloads.
	 */
	public final void requestLoad(String fileName) {
		if (fileName.length() > 0) { 
			if (loadedFileName == null || loadedFileName.length() == 0) {
				startLoad(fileName);
				
			} else {
				if (!fileName.equals(loadedFileName)) {
					/* New load: save the current cache first, the load follows once saving ends */
					pendingFileName = fileName;
					// If a save of loadedFileName is already running, startSave does nothing, and
					// the pending load starts when that earlier save reports back.
					startSave(loadedFileName);
				}
				else {
					pendingFileName = "";
				}
			}
		}
	}
   
	private void broadcastSaved(String fileName) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.ralreria.Keroncong.AudioCache.broadcast.SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.ralreria.Keroncong.extra.FILENAME", fileName);
		sendBroadcast(broadcast);
	}
	
	/**
	 * The FILE extra is empty here, unlike delete failures, which put the URI in it.
	 */
	final void broadcastError() {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.ralreria.Keroncong.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.ralreria.Keroncong.extra.FILE", "");
		sendBroadcast(broadcast);
	}
	
	final void broadcastCancelled(String fileName) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.ralreria.Keroncong.AudioCache.broadcast.CANCELLED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.ralreria.Keroncong.extra.FILENAME", fileName);
		sendBroadcast(broadcast);
	}
	
	final void broadcastStatus(final String fromUri, final CacheItem.CacheStatus status) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.ralreria.Keroncong.AudioCache.broadcast.STATUS_CHANGE");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status travels as its enum constant name, not its ordinal.
		broadcast.putExtra("com.ralreria.Keroncong.extra.STATUS", status.name());
		broadcast.putExtra("com.ralreria.Keroncong.extra.FILE", fromUri);
		sendBroadcast(broadcast);
	}
	
	/**
	 * Sent only after the delete task reports success and the entry has been reset.
	 */
	final void broadcastDeleted(String fromUri, String toPath) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.ralreria.Keroncong.AudioCache.broadcast.DELETED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.ralreria.Keroncong.extra.FROM_URI", fromUri);
		broadcast.putExtra("com.ralreria.Keroncong.extra.TO_PATH", toPath);
		sendBroadcast(broadcast);
	}

	private void broadcastLoaded(String fileName) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.ralreria.Keroncong.AudioCache.broadcast.LOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.ralreria.Keroncong.extra.FILENAME", fileName);
		sendBroadcast(broadcast);
	}
	
}
