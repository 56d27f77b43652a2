/*
 * Loads, expands and saves playlists on the IntentService worker thread, reports each outcome as a
 * local broadcast and saves a status name in private SharedPreferences so other components can
 * poll it through readStatus and the is… helpers. onHandleIntent picks the work by intent action.
 * The static currentPlaylist links the steps: LOAD and EXPAND replace it, while EXPAND and SAVE
 * read it, so either of these fails unless a load or setCurrentPlaylist has run first. CANCEL is
 * handled in onStartCommand on the main thread, which is why the fields that thread shares with
 * the worker are volatile.
 */
package com.mivorio.dev230101.app214423;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev230101.app214423.Playlist.PlaylistBuilder;
import com.mivorio.dev230101.app214423.Playlist.PlaylistStore;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio20785_PlaylistManager extends IntentService {

	/**
	 * Equals 86,400,000 ms, one day, which fits in an int. It is used only when a LOAD intent has
	 * no max-age extra; createLoadIntent always puts 0L, which turns the age check off.
	 */
	private static final int DEFAULT_MAX_AGE_MILLISECS = 1 * 24 * 60 * 60 * 1000;

	private static final String PREFERENCES_NAME = "com.mivorio.dev230101.app214423.Audio20785.PlaylistManager";
	private static final String PREF_NAME_STATUS = "STATUS";
	private static final String ACTION_PREFIX = "com.mivorio.dev230101.app214423.Audio20785.PlaylistManager.";

	private static final String ACTION_LOAD = "com.mivorio.dev230101.app214423.Audio20785.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev230101.app214423.Audio20785.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev230101.app214423.Audio20785.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev230101.app214423.Audio20785.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev230101.app214423.Audio20785.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev230101.app214423.Audio20785.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev230101.app214423.Audio20785.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev230101.app214423.Audio20785.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev230101.app214423.Audio20785.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String EXTRA_FILENAME = "com.mivorio.dev230101.app214423.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev230101.app214423.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev230101.app214423.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev230101.app214423.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev230101.app214423.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev230101.app214423.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev230101.app214423.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev230101.app214423.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev230101.app214423.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static, so the playlist outlives this service instance, which is destroyed once its queued
	 * intents are done, and the next instance can still use it.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Replaced on every load or save; onDestroy and onStartCommand mark it cancelled from the main
	 * thread.
	 */
	private volatile PlaylistStore playlistStore;
	private volatile PlaylistBuilder playlistBuilder;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL in onStartCommand and never cleared here, so every LOAD or EXPAND this
	 * instance handles afterwards reports cancellation.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;


	public Audio20785_PlaylistManager() {
		super("Audio20785_PlaylistManager");
	}

	/**
	 * Creates an intent for a call to Service.onStartCommand() that will load a playlist.
	 * Call Context.startService(intent) to invoke.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD);
		intent.setClass(context, Audio20785_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylistFile accept a file of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/*
	 * Load a playlist file into a new playlistStore object. Then convert the playlistStore into a
	 * new playlist object.
	 */
	private Playlist loadPlaylistFile(String playlistFilename, long maxAgeMillisecs) {
		// Stays null on every failure path, so the caller tests for null to decide between the
		// loaded and not-loaded broadcasts.
		Playlist playlist = null;
		playlistStore = new PlaylistStore();
		// This local shadows the status field and is assigned only in the catch blocks, because
		// the try block always returns.
		PlaylistStatus status;
		try {
			// The clock is read before loading, so the time the load takes is not counted in the
			// file's age.
			long nowMillisecs = System.currentTimeMillis();
			playlistStore.load(this, playlistFilename);
			// A cancelled or FAILED store returns null without a new status, which leaves the
			// LOADING status the caller set.
			if (!playlistStore.isCancelled()
					&& (playlistStore.state != PlaylistStore.State.FAILED)) {
				long ageMillisecs = nowMillisecs - playlistStore.savedTimeMillis;
				// Example: with a max age of 86,400,000 and a file saved two days ago, the age is
				// 172,800,000, so the status is STALE and null is returned. A negative age,
				// meaning a save time later than now, is also treated as stale.
				if (maxAgeMillisecs > 0
						&& (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = new Playlist(playlistStore, this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
			return playlist;
		} catch (FileNotFoundException e1) {
			status = PlaylistStatus.NOT_FOUND;
		} catch (IOException e2) {
			e2.printStackTrace();
			status = PlaylistStatus.ERROR_LOADING;
		}
		// Reached only after an exception, with NOT_FOUND or ERROR_LOADING.
		setStatus(status);
		return playlist;
	}


	/*
	 * Convenience method to read the current state of the PlaylistManager service.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_NAME_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored text is not the name of a
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(prefs.getString(PREF_NAME_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/*
	 * Convenience method to hold the current playlist in a static variable.
	 */
	static void setCurrentPlaylist(Playlist playlistToSetCurrent) {
		currentPlaylist = playlistToSetCurrent;
	}

	private void savePlaylistFile(Playlist playlistToSave, String playlistFilename) {
		// A null playlist or a null or empty filename falls through to ERROR_SAVING, as does an
		// IOException from save.
		if (playlistToSave != null && playlistFilename != null && !"".equals(playlistFilename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new PlaylistStore(playlistToSave);
			try {
				playlistStore.save(this, playlistFilename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(playlistFilename);
				return;
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFilename, null);
	}


	/*
	 * Update the status and save it in private preferences
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field feeds broadcastError and onDestroy in this instance; the preference lets other
		// components read the status.
		status = newStatus;

		putStatusPref(PREF_NAME_STATUS, newStatus);
	}

	/*
	 * Send message to indicate playlist was successfully saved
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/*
	 * Convenience method to write a status to preferences
	 */
	private void putStatusPref(String prefName, PlaylistStatus statusPrefVal) {
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(prefName, statusPrefVal.name());
				// commit writes synchronously, so a readStatus right after this sees the new
				// value.
				editor.commit();
			}
		}
	}

	/*
	 * Send message indicating error during playlist loading, expanding or saving
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status field as it stands, so callers set the error status before calling
		// this.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/*
	 * Returns the most recently loaded or expanded playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/*
	 * Convenience method to determine whether a playlist is being expanded
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Reads the stored preference, not the field, so it works from any component without an
		// instance of this service.
		return readStatus(context).equals(PlaylistStatus.EXPANDING);
	}

	/*
	 * Convenience method to determine whether a playlist is being loaded or
	 * expanded
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status.equals(PlaylistStatus.LOADING) || status.equals(PlaylistStatus.EXPANDING));
	}

	/*
	 * Convenience method to determine whether a playlist file is being saved or
	 * a playlist is being expanded
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status.equals(PlaylistStatus.SAVING) || status.equals(PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, so it must be assigned here before any intent
		// is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		// Cancel any loading or expanding still in progress
		if (status != PlaylistStatus.SAVING && playlistStore != null) {
			if (playlistStore.state == PlaylistStore.State.PENDING || playlistStore.state == PlaylistStore.State.RUNNING ) {
				playlistStore.state = PlaylistStore.State.CANCELLED;
			}
		}
		if (playlistBuilder != null) {
			if (playlistBuilder.state == PlaylistBuilder.State.PENDING || playlistBuilder.state == PlaylistBuilder.State.RUNNING) {
				playlistBuilder.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A LOAD intent without the extra uses the one-day default; one from
				// createLoadIntent carries 0.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylistFile(filename, maxAgeMillisecs);
					// Cancellation wins over a loaded playlist. The builder check can also catch a
					// cancel left over from an earlier EXPAND in this instance.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled())
							|| (playlistBuilder != null && playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					} else if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before sending, so receivers that call getCurrentPlaylist get the
						// new playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries STALE, NOT_FOUND or ERROR_LOADING, or LOADING when the store
						// failed without an exception.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					return;
				} else {
					// A null or empty filename is reported as a load error without touching the
					// file system.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding needs a playlist from an earlier load or setCurrentPlaylist; without
				// one, control reaches the error at the end of this branch.
				Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand != null) {
					String playlistId = playlistToExpand.id;
					// Any missing resource-id extra becomes 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String outFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, but savePlaylistFile then rejects it and
					// reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(outFilename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else {
						Resources resources = getResources();
						if (resources != null) {
							// The new playlist keeps the id, title, creator, annotation, image and
							// info of the current one and takes its tracks from the four resource
							// arrays, which are passed to addTracks in this order.
							playlistBuilder = new PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							playlistBuilder.creator = playlistToExpand.creator;
							playlistBuilder.annotation = playlistToExpand.annotation;
							playlistBuilder.image = playlistToExpand.image;
							playlistBuilder.info = playlistToExpand.info;
							playlist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
					// Checked after build as well, because a CANCEL in onStartCommand can cancel
					// the builder while it is running.
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The listener is given the expanded playlist, which also replaces
						// currentPlaylist below.
						AudioService.onPlaylistExpanded(playlist);
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
								playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
						// Saving starts only after the EXPANDED broadcast and sends its own SAVED
						// or error broadcast.
						if (saveAfterExpanding) {
							savePlaylistFile(playlist, outFilename);
						}
						return;
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
				}
				// Reached only when there was no current playlist to expand.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist was last loaded, expanded or set; if there is none, the
				// result is ERROR_SAVING.
				savePlaylistFile(getCurrentPlaylist(), filename);
				return;
			} else if (ACTION_CANCEL.equals(action)) {
				// The cancel work was already done in onStartCommand before this intent was
				// queued.
				return;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a CANCEL reaches a store or
		// builder that the worker thread is still running.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = PlaylistStore.State.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				// Stops the service, so onDestroy runs and again cancels any store or builder that
				// is still pending or running.
				stopSelf();
			}
		}
		// The CANCEL intent is queued too, where onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}


}
