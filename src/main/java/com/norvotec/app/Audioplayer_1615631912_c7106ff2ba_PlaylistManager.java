/*
 * Runs playlist jobs on a background worker: LOAD reads a stored playlist file, EXPAND rebuilds
 * the current playlist with tracks taken from string-array resources, and SAVE writes the current
 * playlist to a file. Each job records its progress as a status that is kept in a field and also
 * written to private shared preferences, so other components can poll it through the static status
 * helpers without binding to the service. Results go out as local broadcasts carrying the status,
 * filename or playlist id. A successful load or expand replaces the static current playlist, which
 * EXPAND and SAVE later read. A CANCEL intent is caught as it arrives rather than queued behind
 * the running job, and it flags the active store or builder so that job stops early.
 */
package com.norvotec.app;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1615631912_c7106ff2ba_PlaylistManager extends IntentService {

	// Intent actions.

	private static final String LOAD = "com.norvotec.app.Audioplayer_1615631912_c7106ff2ba.PlaylistManager.action.LOAD";
	private static final String EXPAND = "com.norvotec.app.Audioplayer_1615631912_c7106ff2ba.PlaylistManager.action.EXPAND";
	private static final String SAVE = "com.norvotec.app.Audioplayer_1615631912_c7106ff2ba.PlaylistManager.action.SAVE";
	private static final String CANCEL = "com.norvotec.app.Audioplayer_1615631912_c7106ff2ba.PlaylistManager.action.CANCEL";

	// Broadcast actions.

	private static final String PLAYLIST_LOADED = "com.norvotec.app.Audioplayer_1615631912_c7106ff2ba.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Sent when a LOAD finishes without being cancelled but yields no playlist; the status extra
	 * tells the receiver why.
	 */
	private static final String PLAYLIST_NOT_LOADED = "com.norvotec.app.Audioplayer_1615631912_c7106ff2ba.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = "com.norvotec.app.Audioplayer_1615631912_c7106ff2ba.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = "com.norvotec.app.Audioplayer_1615631912_c7106ff2ba.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Sent by sendError for missing input, cancellations and failed expands or saves, always with
	 * the status name and, where known, the filename or playlist id.
	 */
	private static final String ERROR = "com.norvotec.app.Audioplayer_1615631912_c7106ff2ba.PlaylistManager.broadcast.ERROR";

	// Intent extras.

	private static final String EXTRA_FILENAME = "com.norvotec.app.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.norvotec.app.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.norvotec.app.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.norvotec.app.PlaylistManager.extra.STATUS";
	/**
	 * Resource ids of the four string arrays that EXPAND reads; each defaults to 0 when absent
	 * from the intent.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.norvotec.app.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.norvotec.app.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.norvotec.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.norvotec.app.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Only read when the EXPAND intent's filename is not the empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.norvotec.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Shared Preferences.

	private static final String SHARED_PREFERENCES_NAME = "com.norvotec.app.Audioplayer_1615631912_c7106ff2ba.PlaylistManager";
	/**
	 * Key under which setStatus stores the enum name and getStatus reads it back.
	 */
	private static final String STATUS = "STATUS";

	// Singleton with the last loaded or expanded playlist.
	
	private static Playlist currentPlaylist = null;
	
	// Instance variables.
	
	private LocalBroadcastManager broadcaster = null;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the service's worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Once a CANCEL sets this, it stays set for the life of this instance; LOAD and EXPAND check
	 * it, SAVE does not.
	 */
	private volatile boolean cancelled = false;
	
	/**
	 * Replaced by each EXPAND job so that CANCEL and onDestroy reach the builder currently in use;
	 * it stays set after the job ends.
	 */
	private volatile Playlist.Builder builder = null;
	/**
	 * Replaced by each load and each save, for the same reason as the builder.
	 */
	private volatile Playlist.PlaylistStore store = null;
	
	// Instance (de-)initialisation

	public Audioplayer_1615631912_c7106ff2ba_PlaylistManager() {
		// IntentService uses this name for the worker thread it creates.
		super(Audioplayer_1615631912_c7106ff2ba_PlaylistManager.class.getSimpleName());
	}
	
	// Singleton management
	
	static void setCurrentPlaylist(Playlist playlist) {
		
		// Static, so the playlist outlives each service instance and is shared with callers; LOAD
		// and EXPAND also assign the field directly.
		currentPlaylist = playlist;
		
	}
	
	/**
	 * Returns null until a playlist has been set, loaded or expanded.
	 */
	static Playlist getCurrentPlaylist() {
		
		return currentPlaylist;
		
	}
	
	// Service state management - overrides
	
	@Override
	public void onCreate() {
		
		super.onCreate();
		
		// Must be set before any job runs, since every broadcast goes through this local manager,
		// which only reaches receivers inside the app.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
		
	}
	
	/**
	 * Setting the store state to CANCELLED is how a running load is asked to stop; the builder is
	 * cancelled only while it is still expanding or building.
	 */
	@Override
	public void onDestroy() {
		
		// Cancel loading or saving the file, unless we are saving.
		
		if( this.status != PlaylistStatus.SAVING && this.store != null &&
				( this.store.state == Playlist.PlaylistStore.FileState.LOADING ||
						this.store.state == Playlist.PlaylistStore.FileState.SAVING ) ) {

			// Cancel saving or loading.

			this.store.state = Playlist.PlaylistStore.FileState.CANCELLED;
			
		}
		
		// Cancel expanding, if any.
		
		if( this.builder != null && ( this.builder.state == Playlist.Builder.ExpandState.EXPANDING ||
				this.builder.state == Playlist.Builder.ExpandState.BUILDING ) ) {

			// Cancel expanding.

			this.builder.cancel();
			
		}
		
		super.onDestroy();
		
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before IntentService queues it, so a CANCEL
	 * takes effect while an earlier job is still running on the worker thread; other actions just
	 * pass through.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if( intent != null ) {
			
			final String action = intent.getAction();
			
			if( CANCEL.equals(action) ) {
				
				this.cancelled = true;
				
				if( this.store != null ) {
					
					this.store.state = Playlist.PlaylistStore.FileState.CANCELLED;
					
				}
				
				if( this.builder != null ) {
					
					this.builder.cancel();
					
				}
				
				// The super call below still runs, so the CANCEL intent is queued as well;
				// onHandleIntent does nothing with it.
				stopSelf();
				
			}
			
		}
		
		return super.onStartCommand(intent, flags, startId);
		
	}
	
	/**
	 * Runs on the single worker thread, one intent at a time in arrival order, so LOAD, EXPAND and
	 * SAVE never overlap within one instance.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if( intent != null ) {
			
			final String action = intent.getAction();
			
			if( LOAD.equals(action) ) {
				
				// Set before any checks, so isBusyLoading reports true while the file is read.
				this.setStatus(PlaylistStatus.LOADING);
				
				// Get parameters (default maximum age is one day).
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A value of 0 or less accepts a file of any age, and createLoadIntent always sends 0.
				final long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				Playlist new_playlist = null;
				
				// A null or empty filename fails at once with ERROR_LOADING, without touching any
				// file.
				if( filename != null && ! "".equals(filename) ) {
					
					// Load playlist from disk.
					
					new_playlist = this.loadPlaylist(filename, max_age_millisecs);
					
				} else {
					
					// Send broadcast to tell parent the playlist wasn't loaded.
					
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.sendError(filename, null);
					
					return;
					
				}
				
				// Checked after loadPlaylist returns, so a cancel that arrives during the read
				// discards any playlist already built.
				if( this.cancelled || ( this.store != null && this.store.isCancelled() ) || ( this.builder != null && this.builder.isCancelled() ) ) {
					
					// We cancelled loading.
					
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					
					new_playlist = null;
					
					sendError(filename, null);
					
				} else {
					
					// We finished loading.
					
					if( new_playlist == null ) {
						
						// Treat loading a stale or missing playlist as an error.
						
						// Send broadcast to tell parent the playlist wasn't loaded.
						
						Intent broadcastIntent = new Intent();
						// The status is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING, or still LOADING if the store reported FAILED without
						// throwing.
						broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						this.broadcaster.sendBroadcast(broadcastIntent);
						
					} else {
						
						if( new_playlist != null ) {
							
							// Update current local playlist.
							
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Update current playlist for other classes to use.

							Audioplayer_1615631912_c7106ff2ba_PlaylistManager.currentPlaylist = new_playlist;
							
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							// Receivers get only the id; the playlist object itself is read
							// through getCurrentPlaylist.
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, new_playlist.playlistId);
							
							this.broadcaster.sendBroadcast(broadcastIntent);
							
						}
						
					}
					
				}
				
			} else if( EXPAND.equals(action) ) {
				
				// isExpanding, isBusyLoading and isBusySaving all report true from here until a
				// final status is set.
				this.setStatus(PlaylistStatus.EXPANDING);
				
				// Get parameters.
				
				int filenames_resid = 0;
				int titles_resid = 0;
				int descriptions_resid = 0;
				int track_types_resid = 0;
				String filename = null;
				boolean save_expanded = false;
				
				Playlist improved_playlist = null;
				// EXPAND works on the playlist from the last LOAD, EXPAND or setCurrentPlaylist;
				// without one it fails with ERROR_EXPANDING and no ids.
				Playlist current_playlist = Audioplayer_1615631912_c7106ff2ba_PlaylistManager.currentPlaylist;
				String old_playlist_id = null;
				
				if( current_playlist != null ) {
					
					old_playlist_id = current_playlist.playlistId;
					
					filenames_resid = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titles_resid = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptions_resid = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					track_types_resid = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					filename = intent.getStringExtra(EXTRA_FILENAME);
					
					// A null filename also passes this test, so save_expanded can be true with no
					// filename; savePlaylist then ends in ERROR_SAVING.
					if( ! "".equals(filename) ) {
						
						save_expanded = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					
				} else {
					
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.sendError(null, null);
					
					return;
					
				}
				
				// A CANCEL received before this point stops the job before any resources are read.
				if( this.cancelled ) {
					
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.sendError(null, current_playlist.playlistId);
					
					return;
					
				} else {
					
					Resources resources = this.getResources();
					
					if( resources != null ) {
						
						// Start a builder from the current playlist.
						
						this.builder = new Playlist.Builder(current_playlist.playlistId, current_playlist.version);

						// Build the new playlist from arrays contained in the binary.
						
						if( this.builder != null ) {
							
							// Read the track arrays.
							
							String[] filenames = resources.getStringArray(filenames_resid);
							String[] titles = resources.getStringArray(titles_resid);
							String[] descriptions = resources.getStringArray(descriptions_resid);
							String[] track_types = resources.getStringArray(track_types_resid);
							
							// Set fixed part of Playlist.
							
							this.builder.name = current_playlist.name;
							// Name, author, description and language carry over unchanged, and the
							// builder keeps the old id and version; only the tracks come from the
							// four arrays passed together to withFiles.
							this.builder.author = current_playlist.author;
							this.builder.description = current_playlist.description;
							this.builder.language = current_playlist.language;
							
							// Append tracks and build Playlist from the builder.
							
							improved_playlist = this.builder.withFiles(filenames, titles, descriptions, track_types).build();
							
						}
						
					}
					
				}
				
				// CANCEL or onDestroy can cancel the builder while withFiles or build runs; any
				// result is then dropped and the old id is reported.
				if( this.builder != null && this.builder.isCancelled() ) {
					
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.sendError(null, old_playlist_id);
					
					return;

				}
				
				// If no playlist was built, for instance because getResources returned null, the
				// job ends in ERROR_EXPANDING.
				if( improved_playlist != null ) {
					
					// Set before any save, so a following save replaces it with SAVING and then
					// SAVED or ERROR_SAVING.
					this.setStatus(PlaylistStatus.EXPANDED);
					
					// Notify AudioService.
					
					AudioService.onPlaylistExpanded(improved_playlist);
					
					// Send broadcast to tell parent the playlist was expanded.
					
					if( improved_playlist != null ) {
						
						// Update internal Playlist.
						
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Update current playlist for other classes to use.

						Audioplayer_1615631912_c7106ff2ba_PlaylistManager.currentPlaylist = improved_playlist;
						
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, improved_playlist.playlistId);
						
						this.broadcaster.sendBroadcast(broadcastIntent);
						
					}
					
					// The save runs on this same worker thread, inside the EXPAND job.
					if( save_expanded ) {
						
						this.savePlaylist(improved_playlist, filename);
						
					}
					
				} else {
					
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.sendError(null, old_playlist_id);
					
				}
				
			} else if( SAVE.equals(action) ) {
				
				// Saves whatever playlist is current when this job runs, not when the intent was
				// sent; if there is none, it ends in ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				
				// Get parameters.
				
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				this.savePlaylist(playlist, filename);
				
			} else if( CANCEL.equals(action) ) {
				
				// Handled in onStartCommand.
				
			}
			
		}
		
	}
	
	// Helper methods
	
	private Playlist loadPlaylist(String filename, long max_age_millisecs) {
		
		// Load Playlist.store from disk.
		
		Playlist new_playlist = null;

		// A new store for each load, so CANCEL and onDestroy reach this read and not an earlier
		// one.
		this.store = new Playlist.PlaylistStore();
		
		if( this.store != null ) {
			
			// Load.
			
			try {
				
				// Taken before the read, so the age is measured from the start of loading.
				final long now = System.currentTimeMillis();
				
				this.store.load(this, filename);
				
				// A cancelled or failed load returns null and leaves the status unchanged.
				if( this.store.isCancelled() || this.store.state == Playlist.PlaylistStore.FileState.FAILED ) {
					
					new_playlist = null;
					
				} else {
					
					// Determine age of playlist file.
					
					final long age_millisecs = now - this.store.timestamp;
					
					// Example: with a maximum age of 86,400,000 ms, a file stamped 90,000,000 ms
					// ago is STALE; a timestamp in the future gives a negative age, which is also
					// STALE unless the maximum is 0 or less.
					if( max_age_millisecs <= 0L || ( age_millisecs >= 0L && age_millisecs <= max_age_millisecs ) ) {
						
						// Playlist is fresh enough: use it.
						
						new_playlist = new Playlist(this.store, this);
						// FRESH means a playlist was built and AudioService was notified; the
						// caller still sets the static current playlist.
						this.setStatus(PlaylistStatus.FRESH);
						
						// Notify AudioService.
						
						AudioService.onPlaylistLoaded(new_playlist);
						
					} else {
						
						this.setStatus(PlaylistStatus.STALE);
						
					}
					
				}
				
			} catch(final FileNotFoundException e) {
				
				// Caught before IOException because FileNotFoundException is a subclass of it; the
				// null result becomes a PLAYLIST_NOT_LOADED broadcast.
				this.setStatus(PlaylistStatus.NOT_FOUND);
				
			} catch(final IOException e) {
				
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				
			}
			
		}
		
		return new_playlist;
		
	}
	
	/**
	 * Used by both SAVE and EXPAND; a null playlist, a null or empty filename, or an IOException
	 * all fall through to ERROR_SAVING and an error broadcast with the filename.
	 */
	private void savePlaylist(Playlist current_playlist, String filename) {
		
		if( current_playlist != null && filename != null && ! "".equals(filename) ) {
			
			// Needed on the EXPAND path, which arrives here with the status EXPANDED.
			this.setStatus(PlaylistStatus.SAVING);
			
			// Build Playlist.store for easy serialisation.
			
			this.store = new Playlist.PlaylistStore(current_playlist);
			
			if( this.store != null ) {
				
				try {
					
					// Save to disk.
					
					this.store.save(this, filename);
					
					this.setStatus(PlaylistStatus.SAVED);
					
					// Send broadcast to tell parent the playlist was saved.
					
					this.sendSaved(filename);
					
					// Returning here is what skips the error path below.
					return;
					
				} catch (IOException e) {
					
					e.printStackTrace();
					
				}
				
			}
			
		}
		
		// Playlist wasn't saved.
		
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		
		this.sendError(filename, null);
		
	}
	
	// Shared Preferences methods
	
	private void setStatus(PlaylistStatus status) {
		
		// The field is set first; sendError reads it, so each error broadcast carries the status
		// set just before it.
		this.status = status;
		
		// Store status in Shared Preferences so caller can tell if we're busy loading.
		
		this.saveStatus(STATUS, status);
		
	}
	
	private void saveStatus(String key, PlaylistStatus value) {
		
		// MODE_PRIVATE keeps the stored status visible only to this app.
		SharedPreferences sharedPreferences = this.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		
		if( sharedPreferences != null ) {
			
			SharedPreferences.Editor editor = sharedPreferences.edit();
			
			if( editor != null ) {
				
				editor.putString(key, value.name());
				
				// commit blocks until the value is written; setStatus is only called from job code
				// on the worker thread.
				editor.commit();
				
			}
			
		}
		
	}

	/**
	 * The stored value survives the service being destroyed, so it reflects the last status
	 * written, not whether a job is running now.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		
		// Default status if caller hasn't requested anything yet.
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		
		if( sharedPreferences != null ) {
			
			if( sharedPreferences.contains(STATUS) ) {
				
				status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
				
			} else {
				
				status = PlaylistStatus.UNKNOWN;
				
			}
			
		}

		return status;
		
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		
		// True if expanding.
		
		PlaylistStatus status = getStatus(contextWrapper);
		
		return ( status == PlaylistStatus.EXPANDING );
		
	}
	
	static boolean isBusyLoading(ContextWrapper contextWrapper) {
		
		// True if either loading or expanding.
		
		PlaylistStatus status = getStatus(contextWrapper);
		
		return ( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING );
		
	}
	
	/**
	 * EXPANDING is included here because an expand can end with a save.
	 */
	static boolean isBusySaving(ContextWrapper contextWrapper) {
		
		// True if either saving or expanding.
		
		PlaylistStatus status = getStatus(contextWrapper);
		
		return ( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING );
		
	}
	
	// Prepare intent for caller to send.
	
	static Intent createLoadIntent(Context context, String filename) {
		
		// Names this class explicitly, so only this service receives the intent.
		Intent intent = new Intent(Audioplayer_1615631912_c7106ff2ba_PlaylistManager.LOAD, null, context, Audioplayer_1615631912_c7106ff2ba_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 turns the staleness check off, so a LOAD started this way never
		// reports STALE.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
		
	}
	
	// Broadcasts
	
	private void sendSaved(String filename) {
		
		Intent broadcastIntent = new Intent();
		// Carries only the filename, with no status or playlist id.
		broadcastIntent.setAction(PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		
		this.broadcaster.sendBroadcast(broadcastIntent);
		
	}
	
	private void sendError(String filename, String playlist_id) {
		
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Never null: the field starts as UNKNOWN and setStatus is always passed a constant.
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		
		if( filename != null ) {
			
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			
		}

		if( playlist_id != null ) {
			
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
			
		}
		
		this.broadcaster.sendBroadcast(broadcastIntent);
		
	}
	
	// Intent action prefix
	
	public static String getActionPrefix() {
		
		// Matches the start of every action and broadcast name above, but not the extra keys.
		return "com.norvotec.app.Audioplayer_1615631912_c7106ff2ba.PlaylistManager.";
		
	}
	
}
