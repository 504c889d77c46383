/*
 * Runs playlist requests one at a time on a worker thread. LOAD reads a playlist file through a
 * PlaylistLoader and checks its age; EXPAND rebuilds the loaded playlist from string-array
 * resources and may save it; SAVE writes the loaded playlist to a file. CANCEL is caught on the
 * main thread in onStartCommand, which marks the running loader and expander cancelled and stops
 * the service. Each step records a LoadStatus both in a field and in shared preferences, where the
 * static isLoading, isSaving and isExpanding read it. Each outcome goes out as a local broadcast,
 * and the loaded playlist sits in a static field that is also handed to AudioService.
 */
package com.selratro.rohani;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class PlaylistManager extends IntentService {
	/**
	 * The volatile fields are written by onStartCommand on the main thread and read by
	 * onHandleIntent on the worker thread, so a cancel must be visible to the running load or
	 * expand.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Also used as the STATUS extra of error and not-loaded broadcasts, so those always carry the
	 * status set just before them.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives this service instance and is shared by every caller of
	 * getLoadedPlaylist and setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Set in onCreate, which runs before any intent reaches onHandleIntent, so the broadcast
	 * helpers can use it.
	 */
	private LocalBroadcastManager broadcastManager;

	public PlaylistManager() {
		super(PlaylistManager.class.getSimpleName());
	}

	/**
	 * Helper method for creating a LOAD intent
	 *
	 * @param context Context
	 * @param src     file to load
	 * @return Intent for action to load playlist from file
	 */
	static Intent createLoadIntent(Context context, String src) {
		// An explicit intent naming this class; passing it to startService queues a LOAD.
		Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, src);
		// A max age of 0 turns off the staleness check in loadPlaylist. If the extra is absent,
		// onHandleIntent uses 24 hours (86400000 ms) instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * This matches the ACTION_* constants only. The EXTRA_* keys use the shorter
	 * "com.selratro.rohani.PlaylistManager." prefix.
	 */
	public static String getActionPrefix() {
		return "com.selratro.rohani.Audioplayer_1591650648_1b48029170.PlaylistManager.";
	}

	/**
	 * Loads the playlist file on the calling thread
	 *
	 * @param src name of the playlist file
	 * @return the loaded playlist, or null if it could not be loaded, was cancelled or is stale
	 */
	private Playlist loadPlaylist(String src, long minTimestamp) {
		// The loader field is replaced before loading starts, so a CANCEL arriving on the main
		// thread meanwhile reaches this loader. A cancel leaves the stored status at LOADING here,
		// and onHandleIntent then writes CANCELLED_LOADING.
		Playlist list = null;
		loader = new Playlist.PlaylistLoader();
		try {
			// now is read before loading, so the age is measured from when the request
			// started.
			long now = System.currentTimeMillis();
			// A missing file makes openFileInput throw FileNotFoundException, which the first
			// catch turns into NOT_FOUND; that catch has to come before the IOException one, since
			// it is a subclass. Bad JSON throws nothing and leaves the state FAILED.
			loader.load(this, src);
			if (loader.isCancelled()) {
				// cancelled, thus we don't even need to update status
			} else if (loader.state == Playlist.PlaylistLoader.LoaderState.FAILED) {
				updateStatus(LoadStatus.ERROR_LOADING);
			} else {
				long timediff = now - loader.timestamp;
				// minTimestamp is a maximum age in ms. A file timestamp in the future
				// (timediff < 0) is also stale. For example, with a limit of 86400000 and a
				// file saved 25 h earlier, timediff is 90000000, so the status is STALE and
				// null is returned.
				if (minTimestamp > 0 && (timediff < 0 || timediff > minTimestamp)) {
					updateStatus(LoadStatus.STALE);
				} else {
					// The loader's list is copied into a new Playlist. It becomes the static
					// loaded playlist only later, in broadcastPlaylistLoaded, and only if no
					// cancel is seen.
					list = new Playlist(loader, this);
					updateStatus(LoadStatus.FRESH);
					// if it throws we catch it overall
					AudioService.onPlaylistLoaded(list);
				}
			}
		} catch (FileNotFoundException ex) {
			updateStatus(LoadStatus.NOT_FOUND);
		} catch (IOException ex) {
			ex.printStackTrace();
			// Any other read failure is logged and counts as ERROR_LOADING, the same as malformed
			// JSON.
			updateStatus(LoadStatus.ERROR_LOADING);
		}
		return list;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// savePlaylist also stores its loader in this field. Skipping it while SAVING keeps a
		// running save from being marked cancelled.
		if (status != LoadStatus.SAVING && loader != null && (
			loader.state == Playlist.PlaylistLoader.LoaderState.PENDING || loader.state == Playlist.PlaylistLoader.LoaderState.RUNNING)
			) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// A running expansion is cancelled the same way: addTracks checks the flag before each
		// track, so it stops at the next one.
		if (expander != null && (
			expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING ||
				expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)
			) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored first, so isLoading reports true for the whole request,
				// including the empty-name case that fails at once.
				updateStatus(LoadStatus.LOADING);
				final String src = intent.getStringExtra(EXTRA_FILENAME);
				final long minTimestamp = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A missing or empty filename is reported as ERROR_LOADING. The broadcast then has
				// no filename extra when src is null.
				if (src == null || "".equals(src)) {
					updateStatus(LoadStatus.ERROR_LOADING);
					broadcastError(src, null);
				} else {
					Playlist playlist = loadPlaylist(src, minTimestamp);
					// Cancellation is checked after loading and takes precedence, so a playlist
					// that loaded during a cancel is reported as CANCELLED_LOADING and is not
					// stored.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						updateStatus(LoadStatus.CANCELLED_LOADING);
						broadcastError(src, null);
					} else {
						if (playlist != null) {
							broadcastPlaylistLoaded(src, playlist);
						} else {
							// A null result without a cancel means loadPlaylist has already stored
							// NOT_FOUND, STALE or ERROR_LOADING, and that status travels in the
							// broadcast.
							broadcastPlaylistNotLoaded(src);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(LoadStatus.EXPANDING);
				Playlist list = getLoadedPlaylist();
				// EXPAND works on the static loaded playlist, so a LOAD, an earlier EXPAND or
				// setLoadedPlaylist must have set it in this process. Otherwise the request ends
				// in ERROR_EXPANDING with neither a file name nor an id.
				if (list != null) {
					String pid = list.id;
					// Every resource id must be supplied. 0 is not a valid id, and getStringArray
					// throws Resources.NotFoundException for it.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int tracktypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String src = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expansion needs both the flag and a non-empty name. A null src
					// passes this test, but savePlaylist rejects it and reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(src) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist newlist = null;
					// With the cancel flag already set, no resources are read and newlist stays
					// null.
					if (cancelled) {
						updateStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, pid);
					} else {
						Resources resources = getResources();
						if (resources != null) {
							// The expanded list keeps the original id, so pid also identifies
							// the result.
							expander = new Playlist.PlaylistExpander(list.id, list.name);
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descrResId);
							String[] tracktypes = resources.getStringArray(tracktypesResId);

							// Only the header fields come from the loaded list. The new expander
							// starts with no tracks, so the result holds only the resource tracks,
							// not the loaded ones.
							expander.title = list.title;
							expander.description = list.description;
							expander.subtitle = list.subtitle;
							expander.artwork = list.artwork;
							// build runs even if addTracks stopped early on a cancel; the check
							// below then drops the partial list.
							newlist = expander.addTracks(files, titles, descriptions, tracktypes).build();
						}
					}
					// The expander's own flag catches a cancel that arrived during addTracks, so
					// neither AudioService nor the static playlist receives a partial list.
					if (expander != null && expander.isCancelled()) {
						updateStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, pid);
					} else {
						if (newlist != null) {
							updateStatus(LoadStatus.EXPANDED);
							// AudioService gets the list before the broadcast goes out.
							AudioService.onPlaylistExpanded(newlist);
							// This replaces the static loaded playlist with newlist before any
							// save, so a following ACTION_SAVE writes the expanded list.
							broadcastPlaylistExpanded(newlist);
							if (saveAfterExpanding) {
								// savePlaylist replaces the EXPANDED status with SAVING and then
								// SAVED or ERROR_SAVING, so after an expand-and-save the stored
								// status is a save status.
								savePlaylist(newlist, src);
							}
						} else {
							updateStatus(LoadStatus.ERROR_EXPANDING);
							broadcastError(null, pid);
						}
					}
				} else {
					updateStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else
			if (ACTION_SAVE.equals(action)) {
				updateStatus(LoadStatus.SAVING);
				// A null playlist, with nothing loaded yet, ends in ERROR_SAVING inside
				// savePlaylist.
				final Playlist playlist = getLoadedPlaylist();
				final String src = intent.getStringExtra(EXTRA_FILENAME);
				// This writes the playlist of the last successful LOAD or EXPAND, or the one set
				// through setLoadedPlaylist, under the given name.
				savePlaylist(playlist, src);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// cancelled is never reset on this instance. Any later LOAD or EXPAND it handles
				// reports as cancelled.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf without a start id asks for the service to stop even while other start
				// requests are pending; onDestroy follows once the system stops it.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued and later reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	private void savePlaylist(Playlist list, String src) {
		// A null playlist, or a null or empty name, is rejected before any file is touched.
		if (list != null && src != null && !"".equals(src)) {
			updateStatus(LoadStatus.SAVING);
			// The loader field is reused so that cancel and onDestroy can see the save.
			loader = new Playlist.PlaylistLoader(list);
			try {
				// save does not read the loader's state, so a CANCEL that marks this loader
				// cancelled does not stop the file from being written.
				loader.save(this, src);
				updateStatus(LoadStatus.SAVED);
				broadcastPlaylistSaved(src);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Every path that does not finish a save, whether the input was invalid or an IOException
		// was thrown, ends here.
		updateStatus(LoadStatus.ERROR_SAVING);
		broadcastError(src, null);
	}

	/**
	 * Sets and stores current status of this service
	 *
	 * @param status the new status
	 */
	private void updateStatus(LoadStatus status) {
		this.status = status;
		// commit() writes synchronously, so isLoading and the related checks read the new value
		// right away. The stored status survives the service; if the process dies mid-load,
		// LOADING stays stored.
		persistStatus(KEY_APP_STATUS, status);
	}

	/**
	 * Failures and cancels of every kind share ACTION_ERROR, and receivers tell them apart by the
	 * STATUS extra. The file name and the playlist id are added only when they are known.
	 */
	private void broadcastError(String src, String pid) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (src != null) {
			intent.putExtra(EXTRA_FILENAME, src);
		}
		if (pid != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, pid);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Stores the playlist and sends broadcast upon successful loading of a playlist
	 *
	 * @param src      filename identifying the playlist
	 * @param playlist loaded Playlist
	 */
	private void broadcastPlaylistLoaded(String src, Playlist playlist) {
		// A null playlist sends nothing; onHandleIntent only calls this with a non-null one.
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The list is stored before broadcasting, so receivers calling getLoadedPlaylist get
			// the new list.
			setLoadedPlaylist(playlist);
			intent.putExtra(EXTRA_FILENAME, src);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Broadcasts PLAYLIST_NOT_LOADED intent with the current status
	 *
	 * @param src filename that was not possible to load
	 */
	private void broadcastPlaylistNotLoaded(String src) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		// src is never null here, because LOAD rejects a missing name before loading.
		intent.putExtra(EXTRA_FILENAME, src);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Stores the playlist and sends broadcast upon succesful expansion of a playlist
	 *
	 * @param playlist expanded Playlist
	 */
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setLoadedPlaylist(playlist);
			// Only the id is sent; EXPAND broadcasts carry no file name.
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved(String src) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, src);
		broadcastManager.sendBroadcast(intent);
	}

	private void persistStatus(String tag, LoadStatus status) {
		// The file name must match the one in readStatus.
		SharedPreferences sharedPref = getSharedPreferences("com.selratro.rohani.Audioplayer_1591650648_1b48029170.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				// The status is stored by its name, and readStatus turns it back with valueOf.
				editor.putString(tag, status.name());
				editor.commit();
			}
		}
	}

	static boolean isLoading(ContextWrapper context) {
		// Reads the stored status rather than the field, so any component with a Context can ask
		// without reaching the service instance.
		LoadStatus status = readStatus(context);
		return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
	}

	static Playlist getLoadedPlaylist() {
		// Null until a LOAD or an EXPAND succeeds, or setLoadedPlaylist is called, in this
		// process; it is not persisted, so a new process starts without one.
		return loadedPlaylist;
	}

	static boolean isSaving(ContextWrapper context) {
		LoadStatus status = readStatus(context);
		// EXPANDING counts as saving as well as loading.
		return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		LoadStatus status = readStatus(context);
		// True only while the stored status is EXPANDING, a value isLoading and isSaving also
		// accept.
		return status == LoadStatus.EXPANDING;
	}

	static void setLoadedPlaylist(Playlist pl) {
		// Whatever is set here is what the next EXPAND rebuilds and the next SAVE writes.
		PlaylistManager.loadedPlaylist = pl;
	}

	private static LoadStatus readStatus(ContextWrapper context) {
		// UNKNOWN is returned when no status was ever stored.
		LoadStatus status = LoadStatus.UNKNOWN;
		SharedPreferences sharedPref = context.getSharedPreferences("com.selratro.rohani.Audioplayer_1591650648_1b48029170.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPref != null) {
			if (sharedPref.contains(KEY_APP_STATUS)) {
				// A stored name that matches no LoadStatus constant makes valueOf throw
				// IllegalArgumentException.
				status = LoadStatus.valueOf(sharedPref.getString(KEY_APP_STATUS, LoadStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static final String ACTION_LOAD = "com.selratro.rohani.Audioplayer_1591650648_1b48029170.PlaylistManager.action.LOAD";

	public static final String ACTION_EXPAND = "com.selratro.rohani.Audioplayer_1591650648_1b48029170.PlaylistManager.action.EXPAND";

	public static final String ACTION_SAVE = "com.selratro.rohani.Audioplayer_1591650648_1b48029170.PlaylistManager.action.SAVE";

	public static final String ACTION_CANCEL = "com.selratro.rohani.Audioplayer_1591650648_1b48029170.PlaylistManager.action.CANCEL";

	/**
	 * Replies go through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers registered
	 * with it in this process get them.
	 */
	public static final String ACTION_PLAYLIST_LOADED = "com.selratro.rohani.Audioplayer_1591650648_1b48029170.PlaylistManager.broadcast.PLAYLIST_LOADED";

	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.selratro.rohani.Audioplayer_1591650648_1b48029170.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String ACTION_PLAYLIST_EXPANDED = "com.selratro.rohani.Audioplayer_1591650648_1b48029170.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	public static final String ACTION_PLAYLIST_SAVED = "com.selratro.rohani.Audioplayer_1591650648_1b48029170.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public static final String ACTION_ERROR = "com.selratro.rohani.Audioplayer_1591650648_1b48029170.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_FILENAME = "com.selratro.rohani.PlaylistManager.extra.FILENAME";

	/**
	 * A negative value turns the age check off just as zero does, because loadPlaylist checks only
	 * for a value above zero.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.selratro.rohani.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_FILES_RES_ID = "com.selratro.rohani.PlaylistManager.extra.FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID = "com.selratro.rohani.PlaylistManager.extra.TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.selratro.rohani.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.selratro.rohani.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_STATUS = "com.selratro.rohani.PlaylistManager.extra.STATUS";

	/**
	 * The preference key for the status name, shared by persistStatus and readStatus.
	 */
	private static final String KEY_APP_STATUS = "STATUS";

	/**
	 * A boolean, honoured only when FILENAME is present and not empty.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.selratro.rohani.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_PLAYLIST_ID = "com.selratro.rohani.PlaylistManager.extra.PLAYLIST_ID";

}
