package com.mivorio.dev230101.app214423;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AdController {

	public static final String ACTION_START = "com.mivorio.dev230101.app214423.AudioCache.action.START";
	public static final String ACTION_SET_ITEM = "com.mivorio.dev230101.app214423.AudioCache.action.SET_ITEM";
	public static final String ACTION_DOWNLOAD = "com.mivorio.dev230101.app214423.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE = "com.mivorio.dev230101.app214423.AudioCache.action.DELETE";
	public static final String ACTION_LOAD_CACHE = "com.mivorio.dev230101.app214423.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_SAVE_CACHE = "com.mivorio.dev230101.app214423.AudioCache.action.SAVE_CACHE";

	private static final String BROADCAST_STATUS_CHANGE = "com.mivorio.dev230101.app214423.AudioCache.broadcast.STATUS_CHANGE";
	private static final String BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev230101.app214423.AudioCache.broadcast.ALREADY_IN_CACHE";
	private static final String BROADCAST_DOWNLOADING = "com.mivorio.dev230101.app214423.AudioCache.broadcast.DOWNLOADING";
	private static final String BROADCAST_DOWNLOADED = "com.mivorio.dev230101.app214423.AudioCache.broadcast.DOWNLOADED";
	private static final String BROADCAST_DELETED = "com.mivorio.dev230101.app214423.AudioCache.broadcast.DELETED";
	private static final String BROADCAST_LOADED = "com.mivorio.dev230101.app214423.AudioCache.broadcast.LOADED";
	private static final String BROADCAST_SAVED = "com.mivorio.dev230101.app214423.AudioCache.broadcast.SAVED";
	private static final String BROADCAST_CANCELLED = "com.mivorio.dev230101.app214423.AudioCache.broadcast.CANCELLED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev230101.app214423.AudioCache.broadcast.ERROR";

	AudioCacheMap cacheMap;
	LocalBroadcastManager broadcastManager;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener() {
		@Override
		public final void onFileDeleted(String fromUri, String toPath, boolean deleted) {
			if (deleted)
				AudioCacheService.this.broadcastDeleted(fromUri, toPath);
			else {
				String errorMessage = AudioCacheService.this.getString(R.string.unable_to_delete_file, toPath);
				AudioCacheService.this.broadcastErrorMessage(fromUri, errorMessage);
			}
		}
	};
	private StatusListener downloadListener = new StatusListener() {
		@Override
		public final void onStatusChanged(String fromUri, CacheItem.CacheStatus status) {
			AudioCacheService.this.lastActivityTime = System.currentTimeMillis();
			AudioCacheService.this.broadcastStatus(fromUri, status);
			if (AudioCacheService.this.statusCallback != null)
				AudioCacheService.this.statusCallback.onStatusChanged(fromUri, status);
		}
	};
	private StatusListener statusCallback;

	// Storage for keeping track of caches - one per cache map filename
	private static Map<String, AudioCacheMap> caches;

	String currentFilename = ""; // The cache map that was set

	private String savingFilename; // Nonblank if currently saving the filename

	private AudioCacheSaverReceiver saverReceiver;
	private String loadingFilename; // Nonblank if currently loading the filename
	private String pendingLoad = ""; // Nonblank if this filename should be loaded once current save completes
	private AudioCacheLoaderReceiver loaderReceiver;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private int activeDownloads;

    // URLs whose downloads are still being tracked by this service
	private Set<String> pendingUrls;

	private void addPending(String url) {
		if (pendingUrls == null)
			pendingUrls = new ArraySet<>();
		pendingUrls.add(url);
	}
	final boolean isPending(String url) {
		return pendingUrls != null && url != null && pendingUrls.contains(url);
	}

    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

	/**
	 * Maximum number for files in cache.
	 * @return The number of files allowed in cache at one time.
	 */
	static int getMaxCacheSize() {
		// Passed as the size limit whenever a new AudioCacheMap is created.
		return 1024;
	}


	/**
	 * Load a cache into memory.
	 */
	final void loadCache(String filename) {
		// Repeating a request for the file already loading is ignored, so one load at a time runs
		// per filename.
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.mivorio.dev230101.app214423.extra.FILENAME", filename);
			loadingFilename = filename;
			startService(intent);
			// A direct load of the pending filename satisfies the pending request, so it is
			// cleared to avoid loading twice.
			if (filename.equals(pendingLoad))
				pendingLoad = "";
		}
	}

	/**
	 * Set the new cache object, after a successful loading operation, and broadcast a message.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev230101.app214423.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev230101.app214423.extra.FILENAME");

                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev230101.app214423.extra.MERGE_AND_DELETE", false);
                    // Merge-and-delete loads fold another cache's contents into the current one,
                    // then remove that cache's file and in-memory entry and flag it as not found,
                    // so it is never loaded again.
                    if (mergeAndDelete) {
                        boolean loaded = false;
                        if (!filename.equals(currentFilename)) {
                            // A cache was loaded for some other item than the current one
                            AudioCacheMap otherCache = AudioCacheService.getCache(filename);
                            if (otherCache != null) {
                                // Merge it with the current cache
                                otherCache.fileDeleteListener = deleteListener;
                                otherCache.statusListener = downloadListener;
                                // Items from the previous in-memory map are merged into the
                                // loaded one before it replaces cacheMap, so nothing
                                // downloaded meanwhile is lost.
                                if (otherCache != cacheMap && cacheMap != null) {
                                    otherCache.merge(cacheMap);
                                }
                                cacheMap = otherCache;
                                // The merged map is stored under the current filename, not the
                                // loaded one, because the loaded entry is dropped just below.
                                AudioCacheService.putCache(currentFilename, cacheMap);

                                // Now delete the cache file, and mark it as not-found
                                File cacheFile = getFileStreamPath(filename);
                                String cacheFilePath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    // Delete asynchronously
                                    AsyncFileDeleter deleter = new AsyncFileDeleter(new AsyncFileDeleter.DeleteResultListener() {
                                        @Override
                                        public void onDeleteResult(boolean deleted) {
                                            // Ignore result
                                        }
                                    });
                                    deleter.execute(cacheFilePath);
                                }
                                // The not-found flag lives in shared preferences, so it outlasts
                                // the process and wasNotFound keeps reporting true for this
                                // filename.
                                markNotFound(AudioCacheService.this, filename);
                                AudioCacheService.putCache(filename, null);
                                loaded = true;
                            }
                        }

                        if (loaded) {
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }

                    else if (filename.equals(currentFilename)) {
                        AudioCacheService.this.switchCache(filename, true);
                        if (filename.equals(pendingLoad))
                            pendingLoad = "";
                        lastActivityTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
			}
			else if ("com.mivorio.dev230101.app214423.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev230101.app214423.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev230101.app214423.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, filename);
				}
				else if (filename != null && filename.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
			}
			else if ("com.mivorio.dev230101.app214423.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev230101.app214423.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			}
			else if ("com.mivorio.dev230101.app214423.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev230101.app214423.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev230101.app214423.extra.MERGE_AND_DELETE", false);
				if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
			}
		}
	}

	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (sharedPreferences != null) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if (editor != null) {
					editor.putBoolean(SP_NOTFOUND + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * @param context The context
	 * @param filename The cache file name
	 * @return True if the loader has already determined that file does not exist.
	 */
	static boolean wasNotFound(Context context, String filename) {
		boolean notFound = false;
		if (filename.length() > 0) {
			SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (sharedPreferences != null) {
				notFound = sharedPreferences.getBoolean(SP_NOTFOUND + filename, false);
			}
		}
		return notFound;
	}

	/**
	 * Save the cache to a file.
	 */
	final void saveCache(String filename) {
		startSaving(filename, cacheMap);
	}

	/**
	 * Handles broadcasts from the cache saver.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev230101.app214423.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev230101.app214423.extra.FILENAME");
				// Saver results for any filename other than the one in progress are ignored.
				if (filename != null && filename.equals(savingFilename)) {
					// Recording the check time makes isCacheChanged false until the next status
					// change.
					lastCheckTime = System.currentTimeMillis();
					broadcastSaved(filename);
					savingFilename = "";
					// Any load queued while saving starts only after the save ends, whether it
					// succeeded, was cancelled or failed, so a load never reads a file mid-write.
					if (pendingLoad != null && pendingLoad.length() > 0) {
						loadCache(pendingLoad);
						pendingLoad = "";
					}
				}
			}
			else if ("com.mivorio.dev230101.app214423.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev230101.app214423.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					savingFilename = "";
					if (pendingLoad != null && pendingLoad.length() > 0) {
						loadCache(pendingLoad);
						pendingLoad = "";
					}
				}
			}
			else if ("com.mivorio.dev230101.app214423.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev230101.app214423.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";
					if (pendingLoad != null && pendingLoad.length() > 0) {
						loadCache(pendingLoad);
						pendingLoad = "";
					}
				}
			}
		}
	}

	/**
	 * Stores the current cache object in memory
	 * @param filename Name of the cache file to use
	 * @param cache Cache object being stored
	 */
	public static void putCache(String filename, AudioCacheMap cache) {
		// A null cache removes the entry; an empty or null filename is ignored.
		if (filename != null && filename.length() > 0) {
			if (AudioCacheService.caches == null)
				AudioCacheService.caches = new ConcurrentHashMap<>();
			if (cache != null)
				AudioCacheService.caches.put(filename, cache);
			else
				AudioCacheService.caches.remove(filename);
		}
	}

	/**
	 * Retrieves a cache object from memory
	 * @param filename The File name specified when putCache() was called.
	 * @return Retrieved cache object or null if not found.
	 */
	public static AudioCacheMap getCache(String filename) {
		AudioCacheMap cache = null;
		if (filename != null && filename.length() > 0)
			if (AudioCacheService.caches != null)
				cache = AudioCacheService.caches.get(filename);
		return cache;
	}

	/**
	 * Begin saving the current cache to a file in the background.
	 * @param filename The filename to save to.
	 */
	private void startSaving(String filename, AudioCacheMap cache) {
		// A second save of the same file while one is running is skipped; a null cache or empty
		// filename saves nothing.
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			// The cache is placed in the shared static map so AudioCacheSaver, running separately,
			// can fetch it by filename.
			putCache(filename, cache); // Thread safe storage of the current cache object
			intent.putExtra("com.mivorio.dev230101.app214423.extra.FILENAME", filename);
			savingFilename = filename;
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * Save the cache to permanent storage, if it has been changed in-memory.
	 */
	private void saveCacheIfChanged() {
		// Changes are detected by time: any status change after the last successful save counts as
		// a change.
		if (isCacheChanged()) {
			startSaving(currentFilename, cacheMap);
		}
	}

	/**
	 * When a file has been downloaded (broadcast) or cancelled or error:
	 *    update cache map; also save to disk if this is the last download
	 * Called by a receiver for broadcast from downloader.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Determine whether this is for the current cache filename
			String cacheFilename = intent.getStringExtra("com.mivorio.dev230101.app214423.extra.AUDIO_CACHE_FILENAME");
			boolean currentCache = (cacheFilename != null && cacheFilename.equals(currentFilename));

			if ("com.mivorio.dev230101.app214423.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev230101.app214423.extra.FROM_URI");
				// Events for another cache are still handled when the item is marked downloaded in
				// the current cache; events for neither are dropped here.
				if (fromUri != null && fromUri.length() > 0 && (currentCache || cacheMap.isDownloaded(fromUri))) {
					String toPath = intent.getStringExtra("com.mivorio.dev230101.app214423.extra.TO_PATH");
					cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
					addPending(fromUri);
					broadcastDownloading(fromUri, toPath);
				}
			}

			if ("com.mivorio.dev230101.app214423.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev230101.app214423.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (currentCache || cacheMap.isDownloaded(fromUri)) {

						String toPath = intent.getStringExtra("com.mivorio.dev230101.app214423.extra.TO_PATH");
						cacheMap.setDownloaded(fromUri, true);
						cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
						if (intent.getBooleanExtra("com.mivorio.dev230101.app214423.extra.AUTOPLAY", false)) {
							PendingIntent playIntent = intent.getParcelableExtra("com.mivorio.dev230101.app214423.extra.AUTOPLAY_INTENT");
							if (playIntent != null) {
								try {
									playIntent.send();
								} catch (PendingIntent.CanceledException e) {
									// Do nothing
								}
							}
						}

						// A download counts toward activeDownloads only if it belongs to the
						// current cache or was tracked as pending; other completions leave the
						// foreground count alone.
						boolean isFinal = (currentCache || isPending(fromUri));
						if (pendingUrls != null) {
							pendingUrls.remove(fromUri);
							if (pendingUrls.isEmpty())
								pendingUrls = null;
						}
						broadcastDownloaded(fromUri, toPath);

						// If this is the last download, save the cache
						if (isFinal) {
							// activeDownloads is raised once per queued download; clamping at zero
							// keeps a stray completion from driving it negative.
							activeDownloads--;
							if (activeDownloads <= 0) {
                                activeDownloads = 0;
								// Saving happens before stopForeground so the save is started
								// while the service is still in the foreground.
								saveCacheIfChanged();
                                stopForeground(true);
                            }
						}
					}

					// A download that finished for a cache other than the current one is handed to
					// AudioCacheUpdater, which records it in that cache's file; the extras of the
					// downloader broadcast are copied so AUTOPLAY and AUTOPLAY_INTENT travel
					// along.
					if (!currentCache) {
						String toPath = intent.getStringExtra("com.mivorio.dev230101.app214423.extra.TO_PATH");
						if (cacheFilename != null && !cacheFilename.isEmpty() && fromUri != null && !fromUri.isEmpty() &&
								toPath != null && !toPath.isEmpty()) {
							Intent cacheUpdate = new Intent(
									"com.mivorio.dev230101.app214423.AudioCacheUpdater.action.SET_DOWNLOADED", null,
									getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								cacheUpdate.putExtras(intent.getExtras());
							}
							cacheUpdate.putExtra("com.mivorio.dev230101.app214423.extra.AUDIO_CACHE_FILENAME", cacheFilename);
							cacheUpdate.putExtra("com.mivorio.dev230101.app214423.extra.KEY", fromUri);
							cacheUpdate.putExtra("com.mivorio.dev230101.app214423.extra.PATH", toPath);
							ContextCompat.startForegroundService(AudioCacheService.this, cacheUpdate);
						}
					}
				}
			}

			else if ("com.mivorio.dev230101.app214423.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev230101.app214423.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (currentCache || cacheMap.isDownloaded(fromUri))) {
					long progressBytes = intent.getLongExtra("com.mivorio.dev230101.app214423.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.mivorio.dev230101.app214423.extra.TOTAL_BYTES", 0);
					String toPath = intent.getStringExtra("com.mivorio.dev230101.app214423.extra.TO_PATH");
					final String text = (toPath != null) ? getFilenamePortion(toPath) : "";

					Notification notification = getNotificationBuilder()
							.setContentText(text)
							.setProgress((int) totalBytes, (int) progressBytes, false)
							.build();

					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}

			else if ("com.mivorio.dev230101.app214423.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev230101.app214423.extra.FROM_URI");
				// The downloader reports a cancel both when asked and when its download loop ends;
				// only the first report of a download counts.
				if (fromUri != null && fromUri.length() > 0 && (currentCache || cacheMap.isDownloaded(fromUri))
						&& cacheMap.getStatus(fromUri) != CacheItem.CacheStatus.CANCELLED) {
					cacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);

					boolean isFinal = (currentCache || isPending(fromUri));
					if (pendingUrls != null) {
						pendingUrls.remove(fromUri);
						if (pendingUrls.isEmpty())
							pendingUrls = null;
					}

					// If this is the last download, save the cache and stop the foreground notification
					if (isFinal) {
						activeDownloads--;
						if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
					}
				}
			}

			else if ("com.mivorio.dev230101.app214423.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev230101.app214423.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (currentCache || cacheMap.isDownloaded(fromUri))) {
					cacheMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
					String errorMessage = intent.getStringExtra("com.mivorio.dev230101.app214423.extra.ERROR_MESSAGE");

					if (errorMessage != null && errorMessage.length() > 0) {
						broadcastError(errorMessage);
					}
					else {
						broadcastError();
					}

					boolean isFinal = (currentCache || isPending(fromUri));
					if (pendingUrls != null) {
						pendingUrls.remove(fromUri);
						if (pendingUrls.isEmpty())
							pendingUrls = null;
					}

					// If this is the last download, save the cache and stop the foreground notification
					if (isFinal) {
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCacheIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Handles broadcasts from AudioCacheUpdater, which sets the downloaded flag of an item
	 * in a cache other than the current one.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev230101.app214423.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev230101.app214423.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {

					String toPath = intent.getStringExtra("com.mivorio.dev230101.app214423.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.mivorio.dev230101.app214423.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent playIntent = intent.getParcelableExtra("com.mivorio.dev230101.app214423.extra.AUTOPLAY_INTENT");
						if (playIntent != null) {
							try {
								playIntent.send();
							} catch (PendingIntent.CanceledException e) {
								// Do nothing
							}
						}
					}

					// Only URLs this service was tracking lower activeDownloads; an untracked
					// SAVED still reports the download but leaves the foreground state alone.
					if (isPending(fromUri)) {
						if (pendingUrls != null) {
							pendingUrls.remove(fromUri);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}

						broadcastDownloaded(fromUri, toPath);

						// If this is the last download, save the cache
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCacheIfChanged();
							AudioCacheService.this.stopForeground(true);
						}
					}
					else {
						broadcastDownloaded(fromUri, toPath);
					}
				}
			}
			else if ("com.mivorio.dev230101.app214423.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev230101.app214423.extra.KEY");
				if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {

					if (pendingUrls != null) {
						pendingUrls.remove(fromUri);
						if (pendingUrls.isEmpty()) {
							pendingUrls = null;
						}
					}

					// If this is the last download, save the cache
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveCacheIfChanged();
						stopForeground(true);
					}
				}
			}
			else if ("com.mivorio.dev230101.app214423.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev230101.app214423.extra.KEY");
				if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {

					if (pendingUrls != null) {
						pendingUrls.remove(fromUri);
						if (pendingUrls.isEmpty()) {
							pendingUrls = null;
						}
					}

					// If this is the last download, save the cache
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveCacheIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Queue an item to be downloaded, unless already cached
	 * @param uri Absolute file uri
	 * @param overwrite True to download even if the file is already cached
	 * @param autoplay True to broadcast the autoplayIntent
	 * @param autoplayIntent When autoplay is true, this pending intent to broadcast
	 * @return True if the download was queued or the item is already cached, otherwise false
	 */
	public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		// A URL already in flight reports success without queueing a second download.
		if (isPending(uri))
			return true;
		boolean success = false;
		if (cacheMap != null && uri != null && uri.length() > 0) {
			// A cached item is downloaded again when asked to overwrite or when its file is gone
			// from disk.
			if (overwrite || !cacheMap.isCached(uri) || !new File(cacheMap.getPath(uri)).exists()) {
				if (CacheSettings.isAvailable()) {
					cacheMap.setStatus(uri, CacheItem.CacheStatus.QUEUED);
					String cacheDirectory = cacheMap.getDirectory();
					File audioDir = new File(cacheDirectory); // Auto-create dir if necessary
					audioDir.mkdirs();
					String filename = cacheMap.makeFilename(uri); // Filename segment
					cacheMap.setFilename(uri, filename);
					Intent downloaderIntent = new Intent(this, FileDownloader.class);
					downloaderIntent.putExtra("com.mivorio.dev230101.app214423.extra.FROM_URI", uri);
					downloaderIntent.putExtra("com.mivorio.dev230101.app214423.extra.TO_PATH", cacheMap.getPath(uri));
					// Accept only audio content
					downloaderIntent.putExtra("com.mivorio.dev230101.app214423.extra.ACCEPT_HEADER", "audio/*");
					downloaderIntent.putExtra("com.mivorio.dev230101.app214423.extra.AUTOPLAY", autoplay);
					downloaderIntent.putExtra("com.mivorio.dev230101.app214423.extra.AUDIO_CACHE_FILENAME", currentFilename);
					downloaderIntent.putExtra("com.mivorio.dev230101.app214423.extra.TIMESTAMP", System.currentTimeMillis());
					if (autoplayIntent != null)
						downloaderIntent.putExtra("com.mivorio.dev230101.app214423.extra.AUTOPLAY_INTENT", autoplayIntent);
					// OVERWRITE is always false for the downloader, whatever the caller passed.
					downloaderIntent.putExtra("com.mivorio.dev230101.app214423.extra.OVERWRITE", false);
					// An HTML response is refused, since a server error page would otherwise be
					// saved as audio.
					ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
					unacceptableMimeTypes.add("text/html");
					downloaderIntent.putStringArrayListExtra("com.mivorio.dev230101.app214423.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

					// Only a queued download shows the notification and raises activeDownloads.
					showForegroundNotification(getNotificationBuilder().setContentText("").build());
					startService(downloaderIntent);
					// The URL is marked pending only after the service is started, so a failure
					// before this leaves it untracked.
					addPending(uri);
					success = true;
				}
			}
			else {
				cacheMap.setStatus(uri, CacheItem.CacheStatus.READY);
				String file = cacheMap.getPath(uri);
				broadcastAlreadyInCache(uri, file);
				success = true;
			}
		}
		return success;
	}


	/**
	 * Delete the cached file of an item
	 * @param uri Original URL as specified in the download request
	 * @return True if the item is cached and its deletion was handled, otherwise false
	 */
	public final boolean deleteItem(String uri) {
		boolean success = false;
		if (cacheMap != null && uri != null && uri.length() > 0) {
			// Nothing is done, and false is returned, when caching is unavailable or the item is
			// not in the cache.
			if (CacheSettings.isAvailable() && cacheMap.isCached(uri)) {

				String path = cacheMap.getPath(uri);

				if (path == null || path.length() == 0) {
					success = true; // Nothing to do
				}
				else {
					File file = new File(path);
					boolean fileExists = file.exists();

					// A missing file only resets the item's flags; no deleted broadcast is sent in
					// that case.
					if (!fileExists) {
						// Nothing to do
						cacheMap.setDownloaded(uri, false);
						cacheMap.setStatus(uri, CacheItem.CacheStatus.READY);
						success = true;
					}
					else {
						// Delete the file asynchronously
						final String finalPath = path;
						final String finalUri = uri;
						AsyncFileDeleter deleter = new AsyncFileDeleter(new AsyncFileDeleter.DeleteResultListener() {
							@Override
							public void onDeleteResult(boolean success) {
								if (success) {
									cacheMap.setDownloaded(finalUri, false);
									cacheMap.setStatus(finalUri, CacheItem.CacheStatus.READY);
									AudioCacheService.this.broadcastDeleted(finalUri, finalPath);
								}
								else {
									String errorMessage = getString(R.string.unable_to_delete_file, finalPath);
									AudioCacheService.this.broadcastErrorMessage(finalUri, errorMessage);
								}
							}
						});
						deleter.execute(path); // Delete file asynchronously
						// True means the delete was started; its outcome arrives later as a
						// deleted or error broadcast.
						success = true;
					}
				}
			}
		}
		return success;
	}


	/**
	 * Retrieves information about any item.
	 * @param uri Absolute URI specified in the download request
	 * @return Item with the specified uri.
	 */
	public final CacheItem getItem(String uri) {
		CacheItem item;
		if (cacheMap != null)
			item = cacheMap.getItem(uri);
		else
			item = CacheItem.empty();
		return item;
	}

	/**
	 * Return true if the file has been downloaded
	 * @param uri Item uri
	 * @return True if marked as downloaded,
	 */
	public final boolean isItemDownloaded(String uri) {
		boolean downloaded = false;
		if (cacheMap != null)
			downloaded = cacheMap.isDownloaded(uri);
		return downloaded;
	}

	/**
	 * Return true if the item is in the cache
	 * @param uri Item uri
	 * @return True if the item is in this cache
	 */
	public final boolean isItemCached(String uri) {
		boolean cached = false;
		if (cacheMap != null)
			cached = cacheMap.isCached(uri);
		return cached;
	}

	/**
	 * Find the full path to a file.
	 * @param uri Original URL as specified in the download request
	 * @return Full path to the file on device file system
	 */
	public final String getItemPath(String uri) {
		String path = "";
		if (cacheMap != null)
			path = cacheMap.getPath(uri);
		return path;
	}

	/**
	 * Find the file name for an item, minus the folder part.
	 * @param uri Original URL as specified in the download request
	 * @return The uri's cached file name
	 */
	public final String getItemName(String uri) {
		String filename = "";
		if (cacheMap != null)
			filename = cacheMap.getName(uri);
		return filename;
	}

	/**
	 * Set the index of an item.
	 * @param uri Original URI as specified in the download request
	 * @param index Item index
	 */
	public final void setItemIndex(String uri, int index) {
		if (cacheMap != null)
			cacheMap.setIndex(uri, index);
	}

	/**
	 * Switch to a different media cache.
	 */
	final void switchCache(String filename, boolean dispose) {
		// With no map in memory for the filename, a fresh empty one is used at once and filled by
		// an asynchronous load.
		AudioCacheMap cache = getCache(filename);
		if (cache == null) {
			cacheMap = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), deleteListener);
			cacheMap.statusListener = downloadListener;
			putCache(filename, cacheMap);
			loadCache(filename);
		}
		else {
			// Preserve cache currently in memory
			cache.fileDeleteListener = deleteListener;
			cache.statusListener = downloadListener;
			// With dispose, the outgoing map's items are merged into the incoming one before the
			// switch.
			if (dispose && cacheMap != null && cache != cacheMap) {
				cache.merge(cacheMap);
			}
			cacheMap = cache;
		}
		currentFilename = filename;
	}

	/**
	 * Set cache map item parameters
	 * @param uri Absolute URI specified in the download request
	 * @param index Item index
	 * @param status The current item status
	 */
	public final void setItemStatusAt(String uri, int index, CacheItem.CacheStatus status) {
		if (cacheMap != null)
			cacheMap.setIndexAndStatus(uri, index, status);
	}

	/**
	 * Sets the status of an item
	 * @param uri Absolute URI specified in the download request
	 * @param status The current status
	 */
	public final void setItemStatus(String uri, CacheItem.CacheStatus status) {
		if (cacheMap != null)
			cacheMap.setStatus(uri, status);
	}

	/**
	 * Set the item's flag in the cache map.
	 * @param uri Absolute URI specified in the download request
	 * @param pinned The flag value
	 */
	public final void setItemPinned(String uri, boolean pinned) {
		if (cacheMap != null)
			cacheMap.setDownloaded(uri, pinned);
	}


	/**
	 * Enqueue an item to be downloaded, unless already cached
	 * @param uri Absolute file URI
	 * @return True if the download was queued or the item is already cached, otherwise false
	 */
	public final boolean enqueueDownload(String uri) {
		return download(uri, false, false, null);
	}

	/**
	 * Return the cache home directory
	 * @return Full path to the cache directory
	 */
	public final String getCacheDirectory() {
		String path = "";
		if (cacheMap != null)
			path = cacheMap.getDirectory();
		return path;
	}

	private long lastActivityTime;
	private long lastCheckTime;

	/**
	 * Returns true if the cache in memory has been changed
	 * @return True if the in-memory cache has changed since it was last saved
	 */
	private boolean isCacheChanged() {
		// Example: status change at 1000 ms, save finished at 900 ms gives changed; save at 1200
		// ms gives unchanged.
		return (lastActivityTime > lastCheckTime);
	}

	private void broadcastStatus(String file, CacheItem.CacheStatus status) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_STATUS_CHANGE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev230101.app214423.extra.STATUS", status.name());
		intent.putExtra("com.mivorio.dev230101.app214423.extra.FILE", file);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastAlreadyInCache(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ALREADY_IN_CACHE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev230101.app214423.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev230101.app214423.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastDownloading(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev230101.app214423.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev230101.app214423.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev230101.app214423.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev230101.app214423.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev230101.app214423.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev230101.app214423.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev230101.app214423.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev230101.app214423.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev230101.app214423.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev230101.app214423.extra.FILE", ""); // Not specified
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String filename, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev230101.app214423.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.mivorio.dev230101.app214423.extra.FILE", filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app214423.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
	}

	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			Context context = getApplicationContext();
			notificationBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Returns the part of a path after the last '/' (or, if there is none, the last '\').
	 */
	private static String getFilenamePortion(String path) {
		if (path == null)
			return "";
		// Example: "a/b\\c.mp3" gives "b\\c.mp3"; backslashes are used only if no '/' exists.
		int lastIndexOf = path.lastIndexOf('/');
		if (lastIndexOf < 0)
			lastIndexOf = path.lastIndexOf('\\');
		if (lastIndexOf >= 0)
			path = path.substring(lastIndexOf + 1);
		return path;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Create a channel for audio download notifications
			int importance = NotificationManager.IMPORTANCE_LOW;
			// Low importance with no lights, vibration, badge or lock screen display keeps the
			// download progress quiet.
			NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.audio_manager_notification_channel), importance);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);

			// Create the channel
			notificationManager.createNotificationChannel(notificationChannel);
		}

		// The shared EMPTY map is replaced, so listeners are never set on the shared instance.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
			cacheMap = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), deleteListener);
		cacheMap.statusListener = downloadListener;

		// Register download receiver
		if (downloaderReceiver == null) {
			IntentFilter downloadFilter = new IntentFilter("com.mivorio.dev230101.app214423.FileDownloader.broadcast.DOWNLOADED");
			downloadFilter.addAction("com.mivorio.dev230101.app214423.FileDownloader.broadcast.DOWNLOADING");
			downloadFilter.addAction("com.mivorio.dev230101.app214423.FileDownloader.broadcast.PROGRESS");
			downloadFilter.addAction("com.mivorio.dev230101.app214423.FileDownloader.broadcast.CANCELLED");
			downloadFilter.addAction("com.mivorio.dev230101.app214423.FileDownloader.broadcast.ERROR");
			downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			broadcastManager.registerReceiver(downloaderReceiver, downloadFilter);
		}

		// Register saver receiver
		if (saverReceiver == null) {
			IntentFilter saverFilter = new IntentFilter("com.mivorio.dev230101.app214423.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.mivorio.dev230101.app214423.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.mivorio.dev230101.app214423.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			broadcastManager.registerReceiver(saverReceiver, saverFilter);
			savingFilename = "";
		}

		// Register loader receiver
		if (loaderReceiver == null) {
			IntentFilter loaderFilter = new IntentFilter("com.mivorio.dev230101.app214423.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.mivorio.dev230101.app214423.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.mivorio.dev230101.app214423.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.mivorio.dev230101.app214423.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
			loadingFilename = "";
		}

		// Register updater receiver
		if (updaterReceiver == null) {
			IntentFilter updateFilter = new IntentFilter("com.mivorio.dev230101.app214423.AudioCacheUpdater.broadcast.SAVED");
			updateFilter.addAction("com.mivorio.dev230101.app214423.AudioCacheUpdater.broadcast.CANCELLED");
			updateFilter.addAction("com.mivorio.dev230101.app214423.AudioCacheUpdater.broadcast.ERROR");
			updateFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			broadcastManager.registerReceiver(updaterReceiver, updateFilter);
		}
	}

	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}

		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}

		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Saving starts after the receivers are unregistered, so its result broadcast is not
		// handled by this instance.
		saveCacheIfChanged();

		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.fileDeleteListener = null;
		}
		// Listeners are cleared because the map may stay in the static caches after the service is
		// gone, as may the maps of caches switched away from earlier.
		if (caches != null) {
			for (AudioCacheMap map : caches.values()) {
				map.statusListener = null;
				map.fileDeleteListener = null;
			}
		}
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	/**
	 * Returning true asks the system to call onRebind the next time a client binds.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		// So that onRebind will be called the next time a client binds.
		return true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or a missing action throws here, since both are dereferenced unchecked.
		String action = intent.getAction();
		if (!action.equals(ACTION_START)) {
			if (action.equals(ACTION_SAVE_CACHE)) {
				String filename = intent.getStringExtra("com.mivorio.dev230101.app214423.extra.FILENAME");
				// An empty or missing filename falls back to the current cache.
				if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
					filename = currentFilename;

				// Save only if the cache has been changed
				boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev230101.app214423.extra.ONLY_IF_CHANGED", false);
				if (!onlyIfChanged || isCacheChanged())
					saveCache(filename);
			}

			else if (action.equals(ACTION_LOAD_CACHE)) {
				String filename = intent.getStringExtra("com.mivorio.dev230101.app214423.extra.FILENAME");
				if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
					filename = currentFilename;
				loadCache(filename);
			}

			else if (action.equals(ACTION_SET_ITEM)) {
				// No action for this request
			}

			else if (action.equals(ACTION_DOWNLOAD)) {
				String uri = intent.getStringExtra("com.mivorio.dev230101.app214423.extra.FROM_URI");
				boolean overwrite = intent.getBooleanExtra("com.mivorio.dev230101.app214423.extra.OVERWRITE", false);
				boolean autoplay = intent.getBooleanExtra("com.mivorio.dev230101.app214423.extra.AUTOPLAY", false);
				PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev230101.app214423.extra.AUTOPLAY_INTENT");
				download(uri, overwrite, autoplay, autoplayIntent);
			}

			else if (action.equals(ACTION_DELETE)) {
				String uri = intent.getStringExtra("com.mivorio.dev230101.app214423.extra.FROM_URI");
				deleteItem(uri);
			}
		}

		// START_NOT_STICKY means the service is not restarted with a null intent after being
		// killed.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	private static final String SP_NOTFOUND = "notfound_"; // Shared preference "not found" flag key

	/** Notification channel ID */
	private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";
}
