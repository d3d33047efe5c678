/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, reports each
 * outcome by local broadcast, and records its progress as a status name in shared preferences.
 * Callers start it with action intents, for example the one built by createLoadIntent.
 * onHandleIntent dispatches on the action: loads go through loadPlaylist and a PlaylistStore with
 * an age check, expansion rebuilds the current playlist with tracks taken from string-array
 * resources, and saves go through savePlaylist. The loaded or expanded playlist is kept in a
 * static field that other classes reach through getCurrentPlaylist. Cancel requests are acted on
 * in onStartCommand, and readStatus and the is... helpers let other components poll the persisted
 * status.
 */
package com.ixlerel.dev2092.app54522;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8_PlaylistManager extends IntentService {

    /**
     * Prefixes the request actions, the broadcast actions and the preferences file name; the extra
     * keys below use their own literal prefix instead.
     */
    private static final String PACKAGE_NAME = "com.ixlerel.dev2092.app54522.Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8";

	/**
	 * Request actions; LOAD, EXPAND and SAVE are handled in onHandleIntent, while CANCEL is acted
	 * on in onStartCommand.
	 */
	private static final String ACTION_LOAD = PACKAGE_NAME + ".PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = PACKAGE_NAME + ".PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = PACKAGE_NAME + ".PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = PACKAGE_NAME + ".PlaylistManager.action.CANCEL";
	/**
	 * Every broadcast action is built from this base, so each one starts with the string returned
	 * by getActionPrefix, as the request actions do.
	 */
	private static final String ACTION_BROADCAST = PACKAGE_NAME + ".PlaylistManager.broadcast";
	private static final String PLAYLIST_SAVED_BROADCAST = ACTION_BROADCAST + ".PLAYLIST_SAVED";
	private static final String PLAYLIST_LOADED_BROADCAST = ACTION_BROADCAST + ".PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST = ACTION_BROADCAST + ".PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_BROADCAST = ACTION_BROADCAST + ".PLAYLIST_EXPANDED";
	private static final String PLAYLIST_ERROR_BROADCAST = ACTION_BROADCAST + ".ERROR";

    private static final String EXTRA_STATUS = "com.ixlerel.dev2092.app54522.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev2092.app54522.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILENAME = "com.ixlerel.dev2092.app54522.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev2092.app54522.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev2092.app54522.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev2092.app54522.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev2092.app54522.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev2092.app54522.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev2092.app54522.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and touch these fields
	 * while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistBuilder builder;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, so once a cancel arrives every later request handled by this service
	 * instance also sees it.
	 */
	private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    public Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8_PlaylistManager() {
		// The name is used for the service's worker thread.
		super(Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8_PlaylistManager.class.getSimpleName());
	}
	
	public static String getActionPrefix() {
		return PACKAGE_NAME + ".PlaylistManager.";
	}

	/**
	 * Reads the same file and key that persistStatus writes and returns UNKNOWN when nothing has
	 * been stored yet; valueOf throws IllegalArgumentException if the stored text is not a
	 * constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PACKAGE_NAME + ".PlaylistManager", 0);
		if (settings != null && settings.contains("STATUS")) {
			String value = PlaylistStatus.UNKNOWN.name();
			value = settings.getString("STATUS", value);
			status = PlaylistStatus.valueOf(value);
		}
		return status;
	}

	@Override
    public void onCreate() {
        super.onCreate();
        // Assigned here so it exists before any onHandleIntent call sends a broadcast.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
	
	@Override
	public void onDestroy() {
		// While the status is SAVING the store is left alone, so tearing down the service does not
		// mark a write in progress as cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistStore.State.CANCELLED;
		}
		
		if (builder != null && (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}
		
		super.onDestroy();
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept the stored playlist however old it is.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// Persisted before the work starts, so isLoadingOrExpanding reports true for the
            	// whole load.
            	updateStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, age);
                    // Cancellation is checked before the result, so a playlist that was read
                    // before the cancel is dropped and reported as an error with
                    // CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (builder != null && builder.isCancelled())) {
                    	updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // Broadcasts the action
                            // as a broadcast intent.
                            Intent i = new Intent();
                            i.setAction(PLAYLIST_LOADED_BROADCAST);
                            i.addCategory(Intent.CATEGORY_DEFAULT);

                            // The loaded playlist becomes the one that later EXPAND and SAVE
                            // requests work on.
                            currentPlaylist = playlist;
                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcaster.sendBroadcast(i);
                        }
                    } else {
                        // The status extra tells listeners which outcome of loadPlaylist occurred,
                        // for example STALE or NOT_FOUND.
                        Intent i = new Intent();
                        i.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(i);
                    }
                } else {
                	// Reached when the filename extra is missing or empty.
                	updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	updateStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expansion works on the static current playlist, so a load or setCurrentPlaylist
                // must come first; otherwise the request ends as ERROR_EXPANDING with no playlist
                // id.
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand != null) {
	                // Each of the four ids must name a string-array resource, because
	                // getStringArray throws Resources.NotFoundException for an id such as the
	                // default 0.
	                int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                
	                String filename = intent.getStringExtra(EXTRA_FILENAME);
	                // Saving needs both the extra set to true and a filename that is not empty; a
	                // null filename passes this test, and savePlaylist then reports ERROR_SAVING.
	                boolean saveAfterExpanding = !"".equals(filename)
	                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	                
	                if (cancelled) {
	                	updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, playlistToExpand.id);
	                    return;
	                } else if (playlistToExpand != null) {
	                    Resources res = getResources();
	                    if (res != null) {
		                    // Stored in the field so that a cancel in onStartCommand or onDestroy
		                    // can reach the builder while it is adding tracks.
		                    builder = new Playlist.PlaylistBuilder(
		                            playlistToExpand.id, playlistToExpand.name);
		                    
		                    if (builder != null) {
			                    String[] files = res.getStringArray(filesId);
			                    String[] titles = res.getStringArray(titlesId);
		                        String[] descriptions = res.getStringArray(descriptionsId);
		                        String[] trackTypes = res.getStringArray(trackTypesId);
		                        // Copies the metadata across so the expanded playlist keeps the
		                        // title, source, description and flags of the one it replaces.
		                        builder.title = playlistToExpand.title;
		                    	builder.source = playlistToExpand.source;
		                    	builder.description = playlistToExpand.description;
		                    	builder.flags = playlistToExpand.flags;
		                        playlist = builder
	                        		.addTracks(files, titles, descriptions, trackTypes).build();
		                    }
	                    }
				    } 
                
                    // A cancelled builder takes priority: even a built playlist is then reported
                    // as CANCELLED_EXPANDING.
                    if (builder == null || !builder.isCancelled()) {
	                    if (playlist != null) {
	                    	updateStatus(PlaylistStatus.EXPANDED);
	                    	AudioService.onPlaylistExpanded(playlistToExpand); 
	                    	
	                        if (playlist != null) {
	                            // Broadcasts the action
	                            // as a broadcast intent.
	                            Intent i = new Intent();
	                            i.setAction(PLAYLIST_EXPANDED_BROADCAST);
	                            i.addCategory(Intent.CATEGORY_DEFAULT);
	                            // The expanded playlist replaces the current one, so a later SAVE
	                            // writes the expanded version.
	                            currentPlaylist = playlist;
	                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                            broadcaster.sendBroadcast(i);
                            }
	                        
                            // Runs after the expanded broadcast, so listeners hear EXPANDED before
                            // SAVED or an error.
                            if (saveAfterExpanding) { 
                            	savePlaylist(playlist, filename);
                            }
	                    } else {
	                    	updateStatus(PlaylistStatus.ERROR_EXPANDING);
	                        broadcastError(null, playlistToExpand.id);
	                    }
                    } else {
                    	updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                    }
                } else {
                	updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
            	updateStatus(PlaylistStatus.SAVING);
            	// Saves whatever is current at that moment; when nothing has been loaded,
            	// savePlaylist gets null and reports ERROR_SAVING.
            	Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while a long request is still running on the worker thread.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
        	cancelled = true;
    		if (loader != null) {
    			loader.state = Playlist.PlaylistStore.State.CANCELLED;
    		}
    		if (builder != null) {
    			builder.cancel();
    		}
    		stopSelf();
    	}
	    // The cancel intent is still passed on and queued, and it reaches the empty CANCEL branch
	    // in onHandleIntent.
	    return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Static, so the playlist outlives this service instance and can be shared through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
    private Playlist loadPlaylist(String filename, long maxAgeInMilliSecs) {
        Playlist result = null;
        
    	// Kept in the field so that onStartCommand and onDestroy can mark the load as cancelled.
    	loader = new Playlist.PlaylistStore();
        if (loader != null) {
	        try {
		        final long now = System.currentTimeMillis();
		        loader.open(this, filename);
		        if (!loader.isCancelled() && !loader.hasFailed()) {
                    // For example, a timestamp 1000 ms old with the default limit of 86400000 ms
                    // is accepted, while a timestamp in the future gives a negative age and is
                    // rejected unless the limit is zero or less.
                    final long age = now - loader.timestamp;
                    // A max age of zero or less accepts a playlist of any age
	                if (maxAgeInMilliSecs <= 0 || 
	                        (age > -1 && age <= maxAgeInMilliSecs)) {
	                    result = loader.read(this);
	                    updateStatus(PlaylistStatus.FRESH);
	                    // AudioService is told about the playlist before the caller sends its
	                    // broadcast.
	                    AudioService.onPlaylistLoaded(result);
	                } else {
	                	updateStatus(PlaylistStatus.STALE);
	                }
		        }
            } catch (FileNotFoundException fnex) {
            	updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioex) {
            	ioex.printStackTrace();
            	updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }
    
    /**
     * Keeps the in-memory status, which broadcastError reads, in step with the persisted copy that
     * readStatus reads.
     */
    private void updateStatus(PlaylistStatus currentStatus) {
    	status = currentStatus;
    	persistStatus("STATUS", status);
    }
    
    private void broadcastError(String filename, String playlistId) {
    	// Broadcasts the error
        // as a broadcast intent.
        Intent i = new Intent();
        i.setAction(PLAYLIST_ERROR_BROADCAST);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status as it stands when the error is sent, so receivers can tell
        // cancellation from failure.
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(i);
	}
	
    private void persistStatus(String name, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences(PACKAGE_NAME + ".PlaylistManager", 0);
	    if (settings != null) {
	        SharedPreferences.Editor editor = settings.edit();
		    if (editor != null) {
		        editor.putString(name, value.name());
		        // commit writes synchronously on the worker thread, so a readStatus that follows
		        // the call already sees the new value.
		        editor.commit();
		    }
	    }
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean errorSaving = false;
	    // A playlist and a non-empty filename are both required; anything else goes straight to
	    // ERROR_SAVING.
	    if (playlist != null && filename != null && !"".equals(filename)) {
	    	updateStatus(PlaylistStatus.SAVING);
	    	// A new store wraps the playlist and replaces any loader left over from an earlier
	    	// load.
	    	loader = new Playlist.PlaylistStore(playlist);
	    	if (loader != null) {
		        try {
                    loader.write(this, filename);
                    updateStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException ioex) {
                    ioex.printStackTrace();
                    errorSaving = true;
                }
            } else {
                errorSaving = true;
            }
        } else {
            errorSaving = true;
        }
		// Every failure path ends here with ERROR_SAVING and one error broadcast carrying the
		// filename.
		if (errorSaving) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		// Broadcasts the action
        // as a broadcast intent.
        Intent i = new Intent();
        i.setAction(PLAYLIST_SAVED_BROADCAST);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(i);
	}
	
	/**
	 * These helpers read only the persisted status, so any component can call them without binding
	 * to the service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Lets other classes set the playlist that a later EXPAND or SAVE request will use.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

}
