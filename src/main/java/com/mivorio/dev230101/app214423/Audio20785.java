/*
 * Shows a list of audio tracks in a RecyclerView and drives playback through a bound audio
 * service, while a second bound cache service tracks downloaded copies of each track. The playlist
 * comes from string-array resources, or, when it is expandable, from a playlist manager service
 * that loads, expands and saves it and reports back through local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds both services and registers three receivers, and onStop
 * undoes each of them. The service connections hand the screen's playlist to the audio service and
 * start a background pass that reconciles cache status with the files on storage. Context-menu
 * groups carry the track index as the item id and route to ringtone setting behind permission
 * prompts, sharing, track-info dialogs, cache downloads and playback commands.
 */
package com.mivorio.dev230101.app214423;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio20785 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
    /**
     * Stored playlist file name passed to the playlist manager for load, save and expand requests,
     * so all three act on the same saved playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio20785_playlist.json";

    /**
     * Static, so one checker is shared by every instance of this screen; only isParentReachable
     * consults it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static boolean isFirstRun = true;
    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to resume
     * the ringtone action that was waiting for that permission.
     */
    private static final int REQUEST_CODE_CAN_WRITE_SETTINGS = 50;

    /**
     * Dialog ids for showDialog and onCreateDialog: 2 is the finished track-info dialog and 3 the
     * progress dialog shown while the info is being fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Permission request codes that double as the pending action type: onRequestPermissionsResult
     * maps 1 to a ringtone, 2 to a notification sound and 3 to an alarm sound.
     */
    private static final int REQUEST_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_NOTIFICATION = 2;
    private static final int REQUEST_PERMISSION_ALARM = 3;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; the same constant must
     * be used on both sides for a value to survive recreation.
     */
    private static final String SAVE_KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVE_KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SAVE_KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String SAVE_KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVE_KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVE_KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVE_KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVE_KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVE_KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVE_KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Only the key string is stored, so the constant's name and its text need not match.
     */
    private static final String SAVE_KEY_REFRESH_SPINNING = "StartProgressWhenActionReady";
    private static final String SAVE_KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SAVE_KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SAVE_KEY_STATUS_TEXT = "StatusText";

    /**
     * Preferences file that holds the repeat mode under PREF_REPEAT_MODE; loadRepeatModePref reads
     * it and saveRepeatModePref writes it.
     */
    private static final String PLAY_PREFS_NAME = "com.mivorio.dev230101.app214423.SoundBoardActivity";

    /**
     * Returned for analytics and lower-cased by getAnalyticsEventName, so the event name comes out
     * as "soundboard_event".
     */
    private static final String SCREEN_NAME = "Soundboard";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Last status or error text shown in the track title view; saved with the instance state so
     * onCreate can show it again.
     */
    private String statusText;

    /**
     * Action type and track index waiting on a permission prompt; -1 means nothing is pending, and
     * every outcome of a prompt (grant, refusal, cancel) resets both.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    /**
     * Set by audioServiceConnection once binding completes and cleared in onDestroy; binding is
     * asynchronous, so most handlers check it for null first.
     */
    private AudioService audioService;
    /**
     * The screen's playlist; when it matches the service's list the connection swaps in the
     * service's own object, and from then on both share one playlist's index and state.
     */
    private Playlist playlist;
    private AudioCacheService cacheService;
    private AdController adController;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private MenuItem refreshMenuItem;
    private View trackInfoView;

    /**
     * Remembers that the refresh spinner should appear once the options menu exists;
     * onCreateOptionsMenu checks it and startRefreshAnimation clears it after showing the spinner.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps its refresh item; set from playlistExpandable and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True when the playlist is built by the playlist manager rather than straight from resources;
     * it decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Package-private state of the track-info dialog: whether it is showing, its scroll offset and
     * the text of each section, all kept so onPrepareDialog can redraw it and onSaveInstanceState
     * can store it.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null while the progress dialog's task runs, and saved
     * as a Parcelable so a recreated screen shows the progress state again.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    private PlayerMode playerMode = PlayerMode.STREAM;
    private Toast toast = null;
    private int lastSeekPosition = -536870913;
    private int lastDuration = -536870913;
    /**
     * serviceBound turns true only when the connection arrives, while serviceStartRequested turns
     * true as soon as a bind is issued; together they keep onStart and playTrack from binding
     * twice.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    private int toolbarColor;
    /**
     * Holds bindService's return value from onStart and turns true again when the cache connection
     * arrives; onStop unbinds only while it is set.
     */
    private boolean cacheBound;
    /**
     * Volatile because task callbacks may read it off the main thread; isNewBadHtml compares a
     * stream's uri against it to decide whether to fetch live stream info.
     */
    volatile String lastBadHtml;
    private CacheSyncTask cacheSyncTask;
    private boolean playFirstOnConnect;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs after onPause during a
     * configuration change, and cleared in onPause; onDestroy and onUserLeaveHint skip stopping
     * playback while it is true.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Menu feature switches: ringtone, notification and alarm entries are offered, while the share
     * context entry and the share toolbar action stay off with these values.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = false;
    private boolean shareActionVisible = false;
    // Broadcast Manager
    private LocalBroadcastManager broadcastManager;

    /**
     * Visibility the blinker applies to the current-time label on its next run.
     */
    private boolean timeVisible = false;
    private final Handler handler = new Handler();
    /**
     * Each run shows the current-time label when timeVisible is true and hides it otherwise, then
     * flips the flag, so repeated runs make the label blink.
     */
    private DelayedRunner blinker = new DelayedRunner(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });
    private TextView currentTimeView;
    /**
     * Polls the service for the playback position, moves the seek bar and the time label to it,
     * and reposts itself every 1000 ms only while the service is playing, so the loop ends by
     * itself once playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has none; the label then shows 0:00
                    // instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        // Looked up lazily because the runnable is created with the activity,
                        // before the layout's views may exist.
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.format(position));
                        }
                    } else {
                        seekBar.setProgress(position);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Display rotation captured in onCreate; onPause compares against it to tell an ordinary pause
     * from one caused by rotating the screen.
     */
    private int initialRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none, and it is
     * consumed once, either by the connection callback or by refreshList.
     */
    private int autoPlayTrack = -1;
    /**
     * Position of this class in the activity_000_classes array, found in onCreate and used to
     * title shared text; stays -1 when the class is not listed.
     */
    int activityIndex = -1;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service; if that reference yields null, the
            // check below skips all playlist work.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            if (playlist != null && audioService != null) {
                final Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.getTrackCount() != 0) {
                    // A matching service playlist is adopted so the list reflects its current
                    // index and state; a non-matching one is left alone, and an empty or missing
                    // one is replaced by this screen's playlist.
                    if (playlist.isSameAs(audioServicePlaylist)) {
                        // use the service's playlist to keep its state
                        playlist = audioServicePlaylist;
                        // playerType 1 and continuous play off are set every time this screen
                        // hands the service a playlist, so the service plays single tracks for
                        // this screen.
                        audioService.playerType = 1;
                        audioService.setContinuousPlay(false);

                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setContinuousPlay(false);
                }
                // Pending autoplay runs only once the playlist has been handed over; an explicit
                // track index wins over playFirstOnConnect, and both are cleared so a later rebind
                // does not replay.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference itself is dropped in onDestroy.
            Audio20785.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            // Makes audio_cache.dat the active cache. With no map loaded it switches directly;
            // with another file active and a name set, that map is stored and saved under its own
            // name first, e.g. active "x.dat" leads to putCache("x.dat"), saveCache("x.dat"), then
            // switchCache("audio_cache.dat", false).
            final String filename = "audio_cache.dat";
            if (cacheService.cacheMap != null) {
                if (!filename.equals(cacheService.currentFilename)) {
                    if (cacheService.currentFilename == null || cacheService.currentFilename.length() <= 0) {
                        cacheService.switchCache(filename, true);
                    } else {
                        AudioCacheService.putCache(cacheService.currentFilename, cacheService.cacheMap);
                        cacheService.saveCache(cacheService.currentFilename);
                        cacheService.switchCache(filename, false);
                    }
                }
            } else {
                cacheService.switchCache(filename, false);
            }

            // An older per-screen cache file is merged into the shared one by AudioCacheLoader,
            // with the merge-and-delete extra set, unless the cache service reports that file as
            // not found or it is already the active file.
            final String sourceFilename = "Audio20785_cache.dat";
            if (!AudioCacheService.wasNotFound(cacheService, sourceFilename)
                    && !sourceFilename.equals(cacheService.currentFilename)) {
                final Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev230101.app214423.extra.FILENAME", sourceFilename);
                intent.putExtra("com.mivorio.dev230101.app214423.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }
            // A fresh sync task starts on every cache connection; the reference is kept so onStop
            // can cancel it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio20785.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Clears the bound flag so onStart binds again; the ad controller reference is dropped
            // as well.
            adController = null;
        }
    };

    /**
     * Reconciles each playlist item's cache record with the files on storage and with the player's
     * state, reading the activity's fields directly from a background thread. doInBackground
     * returns a Boolean telling whether any record changed, and onPostExecute, on the main thread,
     * refreshes the list only then.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned by the creator before execute, since doInBackground dereferences it at
         * once.
         */
        Audio20785 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean listNeedsUpdating = false;
            if (activity.playlist != null && activity.cacheService != null) {
                final String externalStorageState = Environment.getExternalStorageState();
                // Read-only mounts count as well, because this pass only checks whether files
                // exist.
                boolean externalStorageMounted = Environment.MEDIA_MOUNTED.equals(externalStorageState)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);
                boolean downloadQueueEnabled = CacheSettings.isDownloadQueueEnabled();

                // With the audio service bound, the loop also clears stale playing states and
                // mirrors the player onto the active item; without it, only the file-to-record
                // check below runs.
                if (activity.audioService != null) {
                    boolean isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playingItem;
                    // When another playlist is playing, the current item is AudioItem.empty(), so
                    // no item of this list is treated as active unless their media ids match.
                    if (isPlaying) {
                        playingItem = activity.audioService.getCurrentTrack();
                    } else {
                        playingItem = AudioItem.empty();
                    }

                    final int count = activity.playlist.getTrackCount();
                    // Checking isCancelled on each step lets onStop's cancel end a long pass
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getTrack(i);
                        if (item != null) {
                            final String itemUri = item.uri;
                            boolean isActivePlayingItem;
                            // Items are matched by comparing the ids AudioItem.getMediaId derives
                            // from each uri, ignoring case; a null uri on either side means no
                            // match.
                            if (playingItem == null
                                    || (item.uri == null || playingItem.uri == null)) {
                                isActivePlayingItem = false;
                            } else {
                                String itemMediaId = AudioItem.getMediaId(item.uri);
                                String playingMediaId = AudioItem.getMediaId(playingItem.uri);
                                isActivePlayingItem = itemMediaId.equalsIgnoreCase(playingMediaId);
                            }

                            // For downloaded items: a pinned item whose file is gone is unpinned;
                            // an unpinned DOWNLOADED item is pinned when its file exists and reset
                            // to NONE when it does not, and that case always marks the list for
                            // refresh.
                            if (activity.cacheService.isItemDownloaded(itemUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(itemUri);
                                if (cacheItem.pinned) {
                                    // unpin items whose file no longer exists
                                    boolean fileExists = externalStorageMounted
                                            && activity.cacheService != null
                                            && (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                            && new File(activity.cacheService.getItemPath(itemUri)).exists();
                                    if (!fileExists) {
                                        activity.cacheService.setItemPinned(itemUri, false);
                                        listNeedsUpdating = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean fileExists = externalStorageMounted
                                            && activity.cacheService != null
                                            && (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                            && new File(activity.cacheService.getItemPath(itemUri)).exists();
                                    if (fileExists) {
                                        activity.cacheService.setItemPinned(itemUri, true);
                                    } else {
                                        // file no longer exists, reset
                                        activity.cacheService.setItemStatus(itemUri, CacheItem.CacheStatus.NONE);
                                    }
                                    listNeedsUpdating = true;
                                }

                                // Queued downloads are re-enqueued only when the download queue is
                                // enabled and the item is cacheable and not a live stream; PLAYING
                                // or STREAMING left on an item this list is not currently playing
                                // becomes STOPPED.
                                final CacheItem.CacheStatus status = cacheItem.status;
                                // resume queued downloads
                                if (downloadQueueEnabled
                                        && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                        activity.cacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING
                                        || status == CacheItem.CacheStatus.STREAMING)
                                        && (!isPlaying || !isActivePlayingItem)) {
                                    activity.cacheService.setItemStatus(itemUri, CacheItem.CacheStatus.STOPPED);
                                    listNeedsUpdating = true;
                                }
                            }

                            // reflect the player state on the playing item
                            if (isPlaying && isActivePlayingItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(itemUri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(itemUri, CacheItem.CacheStatus.PLAYING);
                                    }
                                    listNeedsUpdating = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(itemUri, CacheItem.CacheStatus.PAUSED);
                                    listNeedsUpdating = true;
                                }
                            }
                        }
                    }
                } else {
                    // just check downloaded items for file/db sync
                    final int count = activity.playlist.getTrackCount();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getTrack(i);
                        if (item != null) {
                            final String itemUri = item.uri;
                            if (activity.cacheService.isItemDownloaded(itemUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(itemUri);
                                if (cacheItem.pinned) {
                                    boolean fileExists = externalStorageMounted
                                            && activity.cacheService != null
                                            && (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                            && new File(activity.cacheService.getItemPath(itemUri)).exists();
                                    if (!fileExists) {
                                        activity.cacheService.setItemPinned(itemUri, false);
                                        listNeedsUpdating = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean fileExists = externalStorageMounted
                                            && activity.cacheService != null
                                            && (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                            && new File(activity.cacheService.getItemPath(itemUri)).exists();
                                    if (fileExists) {
                                        activity.cacheService.setItemPinned(itemUri, true);
                                    } else {
                                        // file no longer exists, reset
                                        activity.cacheService.setItemStatus(itemUri, CacheItem.CacheStatus.NONE);
                                    }
                                    listNeedsUpdating = true;
                                }
                            }
                        }
                    }
                }
            }
            // Autoboxed to Boolean; onPostExecute casts it back.
            return listNeedsUpdating;
        }

        @Override
        protected void onPostExecute(Object result) {
            final Boolean taskResult = (Boolean) result;
            // A cancelled task or an unchanged pass skips the refresh; otherwise the whole adapter
            // is redrawn because several rows may have changed.
            if (!isCancelled() && taskResult && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle inState) {
        // The base onCreate runs first, so the layout is in place before the views below are
        // looked up.
        super.onCreate(inState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Audio20785_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip remeasuring itself when items change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Each array entry is prefixed with the package name and a dot and compared with the
        // runtime class name; e.g. package "p" and entry "Audio20785" match a class named
        // "p.Audio20785". The first match wins, and no match leaves -1.
        if (activityIndex == -1) {
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String packageName = getPackageName() + ".";
            int index = -1;
            for (int i = 0; i < classNames.length; i++) {
                String fullClassName = packageName + classNames[i];
                if (className.equals(fullClassName)) {
                    index = i;
                    break;
                }
            }
            activityIndex = index;
        }

        // also true while track info is still being fetched
        boolean showingTrackInfo;
        // The local copy also turns true when a fetch was pending, while the field keeps only
        // whether the dialog itself was showing.
        if (inState != null) {
            showingTrackInfo = inState.getBoolean(SAVE_KEY_SHOWING_TRACK_INFO);
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = inState.getString(SAVE_KEY_LAST_BAD_HTML);
            // A restored pending item makes onPrepareDialog start the fetch again when the
            // progress dialog is recreated.
            pendingTrackInfoItem = (AudioItem) inState.getParcelable(SAVE_KEY_GETTING_TRACK_INFO);
            if (pendingTrackInfoItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = inState.getString(SAVE_KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = inState.getString(SAVE_KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = inState.getString(SAVE_KEY_TRACK_INFO_ARTIST);
            trackInfoYear = inState.getString(SAVE_KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = inState.getString(SAVE_KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = inState.getString(SAVE_KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = inState.getInt(SAVE_KEY_TRACK_INFO_SCROLL_Y, 0);

            // Restored text is pushed straight to the title view so the last error stays visible
            // after recreation.
            statusText = inState.getString(SAVE_KEY_STATUS_TEXT);
            if (statusText != null) {
                this.setStatusText(statusText);
            }

            refreshSpinning = inState.getBoolean(SAVE_KEY_REFRESH_SPINNING);
            needRefreshAction = inState.getBoolean(SAVE_KEY_NEED_REFRESH_ACTION);
            playlistExpandable = inState.getBoolean(SAVE_KEY_PLAYLIST_IS_EXPANDABLE);
        } else {
            showingTrackInfo = false;
        }

        final Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnConnect = false;
        // While the playlist manager is already loading, no new request is sent; the result will
        // arrive through PlaylistManagerReceiver.
        if (!Audio20785_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                final long expireMillis;
                // A saved playlist up to one day old (86,400,000 ms) is accepted normally; with
                // track info showing or pending, a maximum age of 0 is sent instead.
                if (!this.showingTrackInfo && !showingTrackInfo) {
                    expireMillis = 24 * 60 * 60 * 1000; // 1 day
                } else {
                    expireMillis = 0;
                }
                loadPlaylist(expireMillis);
            } else {
                // Non-expandable playlists are built synchronously from four parallel resource
                // arrays, one entry per track in each array, under a fixed id with RESOURCES as
                // origin.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio20785/playlist_0";
                builder.origin = Playlist.PlaylistBuilder.Origin.RESOURCES;
                Resources resources = getResources();
                String[] trackFiles = resources.getStringArray(R.array.Audio20785_track_files);
                String[] trackTitles = resources.getStringArray(R.array.Audio20785_track_titles);
                String[] trackDescriptions = resources.getStringArray(R.array.Audio20785_track_descriptions);
                String[] trackTypes = resources.getStringArray(R.array.Audio20785_track_types);
                builder.addTracks(trackFiles, trackTitles, trackDescriptions, trackTypes);
                builder.type = Playlist.Type.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // Only a first start (no saved state) recomputes the expandable flag; after recreation
            // the saved values stand.
            if (inState == null) { // first time starting?
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already running shows the spinner again; startRefreshAnimation defers
            // it until the menu exists.
            if (Audio20785_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Taken once here, so onPause compares against the rotation the screen was created in.
            initialRotation = display.getRotation();
        }
    }

    /**
     * True only when the service is bound and holds a playlist that isSameAs this screen's.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null
                && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Creates the adapter on first call, with this activity as both click and context-menu
     * listener, or hands the existing one the current playlist, then restores the scroll position
     * and runs any pending autoplay.
     */
    private void refreshList() {
        if (recyclerView == null) {
            // nothing to refresh
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist != null && audioService != null) {
            // Autoplay starts only if the service is stopped, or paused on a different playlist;
            // e.g. paused on this same playlist leaves playback alone, yet the pending index is
            // still cleared.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playFirstOnConnect = false;
            } else if (playFirstOnConnect) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                playFirstOnConnect = false;
            }
        }
    }

    private void expandPlaylist() {
        // Asks the playlist manager to rebuild the playlist from the four resource arrays; the
        // result arrives as PLAYLIST_EXPANDED or ERROR.
        final Intent intent = new Intent(
                "com.mivorio.dev230101.app214423.Audio20785.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio20785_PlaylistManager.class);

        // A trackless playlist carrying this screen's id, modes and owner is registered as the
        // manager's current playlist before the service starts, and it is passed through that
        // static setter rather than the intent.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio20785/playlist_0";
        builder.type = Playlist.Type.MANUAL;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio20785_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev230101.app214423.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio20785_track_files);
        intent.putExtra("com.mivorio.dev230101.app214423.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio20785_track_titles);
        intent.putExtra("com.mivorio.dev230101.app214423.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio20785_track_descriptions);
        intent.putExtra("com.mivorio.dev230101.app214423.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio20785_track_types);
        intent.putExtra("com.mivorio.dev230101.app214423.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Asks the manager to save after expanding, which is why the EXPANDED branch of the
        // receiver does not call savePlaylist.
        intent.putExtra("com.mivorio.dev230101.app214423.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    private void loadPlaylist(long expiredMilliseconds) {
        // Asks the manager to load the saved playlist if it is no older than the given age; it
        // answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
        final Intent intent = new Intent(
                "com.mivorio.dev230101.app214423.Audio20785.PlaylistManager.action.LOAD",
                null, this, Audio20785_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev230101.app214423.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev230101.app214423.PlaylistManager.extra.MAX_AGE_MILLISECS",
                expiredMilliseconds);
        startService(intent);
    }

    private void restoreListPosition() {
        // getPreferences is private to this activity; a missing "listIndex" scrolls to position 0.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // Uses the first fully visible row; -1, returned when no row is fully visible, is
            // stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // commit writes synchronously, so the value is on disk before the activity
                    // goes on pausing.
                    editor.commit();
                }
            }
        }
    }

    /**
     * The saved preference wins; because loadRepeatModePref defaults to OFF whenever preferences
     * exist, the playlist, service and OFF fallbacks apply only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = loadRepeatModePref();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    private Playlist.RepeatMode loadRepeatModePref() {
        Playlist.RepeatMode result = null;

        SharedPreferences pref = getSharedPreferences(PLAY_PREFS_NAME, Context.MODE_PRIVATE);
        if (pref != null) {
            String mode = pref.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            // Enum.valueOf throws IllegalArgumentException if the stored string is not a
            // RepeatMode constant name.
            result = Playlist.RepeatMode.valueOf(mode);
        }

        return result;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Yields SEQUENTIAL; the resource builder, expandPlaylist and both playlist receivers
        // stamp this value onto each playlist the screen creates or adopts.
        Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The playlist index is set before the adapter is read, so the service receives a
            // playlist already pointing at the chosen track.
            playlist.setCurrentIndex(index);
        }
        // Requires recyclerView to be set, which onCreate does; the item is taken from the
        // adapter, and a null item or unbound service skips playback.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setContinuousPlay(false);
            // The play command carries the index as an extra and goes to whichever service class
            // is bound, using that service's own play action.
            final Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev230101.app214423.extra.TRACK_INDEX", index);
            startService(intent);
            // Cleared so the next status update looks the title view up again.
            trackTitleView = null;
            // If the connection has not arrived yet, binding with the same intent makes the
            // connection callback run when it does.
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private boolean isExternalStorageMounted() {
        final String externalStorageState = Environment.getExternalStorageState();
        // Only a read-write mount counts, since setting a sound needs to write a file.
        return Environment.MEDIA_MOUNTED.equals(externalStorageState);
    }

    /**
     * Checks storage, playlist, index, live stream and, for ringtones, telephony, each with its
     * own toast, then starts SetRingtoneService with the item, the playlist folder and the
     * RingtoneManager type; the service reports back through RINGTONE_SET or ERROR broadcasts.
     */
    private void setAsSound(int index, int type) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getTrack(index);
                }
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(Audio20785.this, getString(
                                R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio20785.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev230101.app214423.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev230101.app214423.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev230101.app214423.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Audio20785.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio20785.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio20785.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void requestPermissionAndSet(int type, int index) {
        // Storing type and index first lets the rationale dialog and onRequestPermissionsResult
        // act on them after the prompt returns.
        pendingPermissionRequest = type;
        pendingTrackIndex = index;

        final int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog asks before prompting; its positive button requests the
            // permission with the stored type as request code, and anything else clears the
            // pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat
                                                .requestPermissions(
                                                        Audio20785.this,
                                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        pendingPermissionRequest);
                                        break;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // The request code is the action type, so onRequestPermissionsResult can map the
                // grant back to ringtone, notification or alarm.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Already granted: the sound is set at once and the pending values cleared; a type
            // other than 1, 2 or 3 sets nothing.
            switch (type) {
                case REQUEST_PERMISSION_RINGTONE:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_PERMISSION_NOTIFICATION:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_PERMISSION_ALARM:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int position) {
        // -1 means no colour was produced, and the previous toolbar colour is kept.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the ad into the same content layout that onCreate filled.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio20785_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return SCREEN_NAME;
    }

    private static String getAnalyticsEventName() {
        return SCREEN_NAME.toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerMode(this);
        // Binds through SoundboardService's start action with player type 1; serviceStartRequested
        // is set first so playTrack does not issue a second bind before the connection arrives.
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            final Intent intent = new Intent("com.mivorio.dev230101.app214423.soundboard.action.START",
                    null, this, SoundboardService.class);
            intent.putExtra("com.mivorio.dev230101.app214423.extra.PLAYER_TYPE", 1);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The flag takes bindService's return value, so a failed bind is retried on the next
            // onStart.
            cacheBound = bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class),
                    cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null and unregistered and nulled in
        // onStop, keeping registration paired across start and stop.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev230101.app214423.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev230101.app214423.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev230101.app214423.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev230101.app214423.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev230101.app214423.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev230101.app214423.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev230101.app214423.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev230101.app214423.Audio20785.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.mivorio.dev230101.app214423.Audio20785.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.mivorio.dev230101.app214423.Audio20785.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.mivorio.dev230101.app214423.Audio20785.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev230101.app214423.Audio20785.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return; the status the manager last wrote
        // decides the action, and any other status leaves the list as it is.
        if (playlistExpandable) {
            AdHelper.reset();

            final PlaylistStatus status = Audio20785_PlaylistManager.readStatus(this);
            // An EXPANDED status rebuilds the playlist again, while SAVED reloads the saved file
            // with a one-day maximum age.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000); // 1 day
            }
        }
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23; below that the method reports permission as
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Shows a confirmation, then opens the system write-settings screen for this package;
     * onActivityResult resumes with the stored type and index once the user returns.
     */
    private void requestWriteSettingsAndSet(final int type, final int index) {
        pendingPermissionRequest = type;
        pendingTrackIndex = index;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        // Any button but the positive one clears the pending values, since both
                        // dialog buttons reach this listener.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                {
                                    Intent intent = new Intent(
                                            Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                    intent.setData(Uri.parse("package:com.mivorio.dev230101.app214423"));
                                    startActivityForResult(intent,
                                            REQUEST_CODE_CAN_WRITE_SETTINGS);
                                }
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void saveRepeatModePref(Playlist.RepeatMode state) {
        SharedPreferences pref = getSharedPreferences(PLAY_PREFS_NAME, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor edit = pref.edit();
            if (edit != null) {
                edit.putString(PREF_REPEAT_MODE, state.name());
                edit.commit();
            }
        }
    }

    /**
     * Applies the mode to the service, the playlist and the stored preference, in that order; a
     * non-empty message is shown in a single reused toast so quick repeated taps replace its text
     * rather than queueing toasts.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        saveRepeatModePref(mode);
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * With the menu item present, the spinner replaces its icon at once; otherwise refreshSpinning
     * records the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(new ProgressBar(this));
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Always clears the deferred flag, even when no menu item exists.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshSpinning = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved on each stop unless the manager is already saving or expanding,
        // since those runs write the file themselves.
        if (playlistExpandable && !Audio20785_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling interrupts the background pass, which checks isCancelled between items.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are reset so onStart binds again; a bind still waiting for its connection is
        // released too.
        if (serviceBound || serviceStartRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // View references are dropped so they are looked up again after the screen returns.
        trackTitleView = null;
        seekBar = null;
        // Clears both the spinner and its deferred flag so a stopped screen never resumes with a
        // stale spinner.
        stopRefreshAnimation();
    }

    /**
     * The playlist travels through the manager's static current-playlist slot, which must be set
     * before the service handles the SAVE action.
     */
    private void savePlaylist() {
        final Intent intent = new Intent(
                "com.mivorio.dev230101.app214423.Audio20785.PlaylistManager.action.SAVE",
                null, this, Audio20785_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev230101.app214423.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio20785_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // hands the new playlist to the service, keeping the track it is currently on
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Compares the screen's playlist with the service's field by field when they are different
        // objects, then carries the service's current track into the new playlist so playback
        // position is not lost.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                final Playlist current = this.playlist;
                boolean samePlaylist;
                if (current != servicePlaylist) {
                    if (current != null) {
                        samePlaylist = EqualsUtil.areEqual(servicePlaylist.type, current.type)
                                && EqualsUtil.areEqual(servicePlaylist.id, current.id)
                                && EqualsUtil.areEqual(servicePlaylist.name, current.name)
                                && EqualsUtil.areEqual(servicePlaylist.folder, current.folder)
                                && EqualsUtil.areEqual(servicePlaylist.shuffleMode, current.shuffleMode)
                                && EqualsUtil.areEqual(servicePlaylist.origin, current.origin)
                                && EqualsUtil.areEqual(servicePlaylist.repeatMode, current.repeatMode)
                                && EqualsUtil.areEqual(servicePlaylist.options, current.options)
                                && EqualsUtil.areEqual(servicePlaylist.tracks, current.tracks)
                                && EqualsUtil.areEqual(servicePlaylist.ownerClassName, current.ownerClassName);
                    } else {
                        samePlaylist = false;
                    }
                } else {
                    samePlaylist = true;
                }
                // The screen's playlist is already the new one when it comes from the manager, so
                // only the service's own object needs no track carried over.
                if (!samePlaylist || newPlaylist != servicePlaylist) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it points at the track being played;
                    // otherwise the new list is searched for that track, first by equals and then
                    // by uri ignoring case, e.g. service at index 3 playing the track now at
                    // position 5 gives 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.isSame(servicePlaylist.getTrack(index), audioService.getCurrentTrack())) {
                        final AudioItem currentItem = audioService.getCurrentTrack();
                        index = -1;
                        if (currentItem != null) {
                            if (newPlaylist.tracks != null) {
                                final int size = newPlaylist.tracks.size();
                                for (int i = 0; i < size; i++) {
                                    if (currentItem.equals(newPlaylist.tracks.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                final String uri = currentItem.uri;
                                if (newPlaylist.tracks != null && uri != null) {
                                    final int size = newPlaylist.tracks.size();
                                    for (int i = 0; i < size; i++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.tracks.get(i).uri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new playlist's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so the service sees the new object in the same
                // playing or paused state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached also when the service had no playlist, in which case the new one is handed
            // over with no index matching.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved only while a fetch is pending, so restored state with no key means no fetch to
        // resume.
        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable(SAVE_KEY_GETTING_TRACK_INFO, this.pendingTrackInfoItem);
        }
        outState.putString(SAVE_KEY_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SAVE_KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is showing; otherwise
        // the last stored offset is saved.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(SAVE_KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(SAVE_KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(SAVE_KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(SAVE_KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(SAVE_KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(SAVE_KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(SAVE_KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(SAVE_KEY_REFRESH_SPINNING, refreshSpinning);
        outState.putBoolean(SAVE_KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(SAVE_KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(SAVE_KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        // The share action is forced onto the toolbar when enabled and removed from the menu
        // otherwise.
        if (shareActionVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needed, and a spinner requested before the menu
        // existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;

        // Checks the submenu entry matching the current repeat mode; OFF, and any mode not listed,
        // leaves the "off" entry checked.
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int repeatModeId = R.id.repeat_mode_off;
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                }
                item = subMenu.findItem(repeatModeId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // Items that leave result false, including the shuffle entries and repeat entries with no
        // playlist, fall through to the base class handler.
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    result = false;
                }
                break;

            case R.id.shuffle_mode_off:
                {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    result = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    result = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    result = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    result = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            case R.id.stop:
                result = true;
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case R.id.refresh:
                result = true;
                // The scroll position is saved before expanding so refreshList can restore it when
                // the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.goto_current_track:
                result = true;
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;

            case R.id.share:
                result = true;
                String statusText = "";
                // With a track loaded in the service, the text is "listening to" its name plus its
                // uri for url tracks; otherwise the playlist's current track is described, and the
                // screen's title is used when nothing is found.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackName = audioService.getTrackName();
                    if (trackName != null && trackName.length() > 0
                            && !trackName.equals(getString(R.string.no_track))) {
                        statusText = getString(R.string.listening_to, trackName);
                    }
                    AudioItem track = audioService.getCurrentTrack();
                    if (track != null && track.isUrl()) {
                        if (statusText.length() > 0) {
                            statusText += " ";
                        }
                        statusText += track.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem track = playlist.getCurrentTrack();
                    statusText = describeNowPlaying(track);
                }
                if (statusText.length() == 0) {
                    String subjectText = ActivityTitles.getTitle(this, activityIndex);
                    statusText = getString(R.string.listening_to, subjectText);
                }
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, statusText);
                startActivity(intent);
                break;

            default:
                result = false;
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Builds the track title with artist, album and year in brackets, appends the uri for url
     * items, and wraps the result in listening_to; e.g. title "Song", artist "A", year "1999"
     * gives "Song (A, 1999)".
     */
    private String describeNowPlaying(AudioItem item) {
        String result = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);
            String title = item.title;
            if (hasArtist || hasAlbum || hasYear) {
                title += " (";
                if (hasArtist) {
                    title += artist;
                    if (hasAlbum) {
                        title += (", " + album);
                    }
                    if (hasYear) {
                        title += (", " + year);
                    }
                } else if (hasAlbum) {
                    title += album;
                    if (hasYear) {
                        title += (", " + year);
                    }
                } else if (hasYear) {
                    title += year;
                }
                title += ")";
            }
            result = title;
            if (item.isUrl()) {
                if (result.length() > 0) {
                    result += " ";
                }
                result += item.uri;
            }
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            result = item.uri;
        }

        return getString(R.string.listening_to, result);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_CAN_WRITE_SETTINGS) {
            // Back from the settings screen: with write access granted, the storage permission
            // step runs next for the stored action; otherwise the pending values are cleared.
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    requestPermissionAndSet(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Next and previous go to the service when it is playing this playlist; otherwise only
            // the local playlist index moves and the list is redrawn.
            if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    // send to playlist
                    final Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio20785.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.prev) {
                if (isPlaylistPlaying()) {
                    final Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio20785.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.play) {
                // Hands over the playlist and asks the service to play its current index, or index
                // 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.mivorio.dev230101.app214423.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev230101.app214423.extra.PLAYER_TYPE", 1);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast naming the new mode.
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills the track-info dialog from the saved fields; each of the sections (artist, album,
        // year, stream info, description) hides its heading, divider and text when its value is
        // null or empty.
        if (id == DIALOG_TRACK_INFO) {
            final View dialogView;

            // Nothing is filled unless the dialog is meant to be showing and its view was inflated
            // by onCreateDialog.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            dialogView = trackInfoView;

            TextView titleText = (TextView) dialogView.findViewById(R.id.title_text);
            if (titleText != null) {
                titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                        ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
            }

            View aView;

            final TextView artistText;
            aView = dialogView.findViewById(R.id.artist_heading);
            if (aView != null) {
                aView.setVisibility(trackInfoArtist != null && trackInfoArtist.length() > 0
                        ? View.VISIBLE : View.GONE);
            }
            aView = dialogView.findViewById(R.id.artist_line);
            if (aView != null) {
                aView.setVisibility(trackInfoArtist != null && trackInfoArtist.length() > 0
                        ? View.VISIBLE : View.GONE);
            }
            artistText = (TextView) dialogView.findViewById(R.id.artist_text);
            if (artistText != null) {
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                } else {
                    artistText.setVisibility(View.GONE);
                }
            }

            final TextView albumText;
            aView = dialogView.findViewById(R.id.album_heading);
            if (aView != null) {
                aView.setVisibility(trackInfoAlbum != null && trackInfoAlbum.length() > 0
                        ? View.VISIBLE : View.GONE);
            }
            aView = dialogView.findViewById(R.id.album_line);
            if (aView != null) {
                aView.setVisibility(trackInfoAlbum != null && trackInfoAlbum.length() > 0
                        ? View.VISIBLE : View.GONE);
            }
            albumText = (TextView) dialogView.findViewById(R.id.album_text);
            if (albumText != null) {
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                } else {
                    albumText.setVisibility(View.GONE);
                }
            }

            final TextView yearText;
            aView = dialogView.findViewById(R.id.year_heading);
            if (aView != null) {
                aView.setVisibility(trackInfoYear != null && trackInfoYear.length() > 0
                        ? View.VISIBLE : View.GONE);
            }
            aView = dialogView.findViewById(R.id.year_line);
            if (aView != null) {
                aView.setVisibility(trackInfoYear != null && trackInfoYear.length() > 0
                        ? View.VISIBLE : View.GONE);
            }
            yearText = (TextView) dialogView.findViewById(R.id.year_text);
            if (yearText != null) {
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                } else {
                    yearText.setVisibility(View.GONE);
                }
            }

            final TextView shoutcastText;
            aView = dialogView.findViewById(R.id.shoutcast_heading);
            if (aView != null) {
                aView.setVisibility(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0
                        ? View.VISIBLE : View.GONE);
            }
            aView = dialogView.findViewById(R.id.shoutcast_line);
            if (aView != null) {
                aView.setVisibility(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0
                        ? View.VISIBLE : View.GONE);
            }
            shoutcastText = (TextView) dialogView.findViewById(R.id.shoutcast_text);
            if (shoutcastText != null) {
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                } else {
                    shoutcastText.setVisibility(View.GONE);
                }
            }

            final TextView descriptionText;
            aView = dialogView.findViewById(R.id.description_heading);
            if (aView != null) {
                aView.setVisibility(trackInfoDescription != null && trackInfoDescription.length() > 0
                        ? View.VISIBLE : View.GONE);
            }
            aView = dialogView.findViewById(R.id.description_line);
            if (aView != null) {
                aView.setVisibility(trackInfoDescription != null && trackInfoDescription.length() > 0
                        ? View.VISIBLE : View.GONE);
            }
            descriptionText = (TextView) dialogView.findViewById(R.id.description_text);
            if (descriptionText != null) {
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                } else {
                    descriptionText.setVisibility(View.GONE);
                    return;
                }
            } else {
                return;
            }

            final ScrollView scrollView = (ScrollView) dialogView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // Posted so the scroll applies after the dialog has laid out its content.
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollTo(0, trackInfoScrollY);
                    }
                });
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Starts the fetch that matches the item: live stream info, asset file metadata or a
            // download probe; every path ends in showTrackInfo, which closes the progress dialog.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    // live stream info
                    if (isNewBadHtml(item.uri)) {
                        final StreamTask.Callback callback = new StreamTask.Callback() {
                            @Override
                            public void onResult(StreamInfo streamInfo) {
                                showTrackInfo(item, streamInfo);
                            }
                        };
                        pendingTrackInfoItem = item;
                        trackInfoTask = new StreamTask(callback);
                        trackInfoTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    final ShoutcastTask.Callback callback = new ShoutcastTask.Callback() {
                        @Override
                        public void onResult(AudioItem item) {
                            showTrackInfo(item, null);
                        }
                    };
                    pendingTrackInfoItem = item;
                    if (item.isAsset()) {
                        // asset file info
                        trackInfoTask = new AssetMetadataTask(item, callback);
                        try {
                            String fileUri = item.uri;
                            // Asset paths are resolved against the playlist folder, e.g. folder
                            // "sounds" and uri "a.mp3" open "sounds/a.mp3"; an empty or null
                            // folder uses the uri alone.
                            if (playlist.folder != null && !"".equals(playlist.folder)) {
                                fileUri = playlist.folder + "/" + fileUri;
                            }
                            AssetFileDescriptor assetFileDescriptor
                                    = getAssets().openFd(fileUri);
                            ((AssetMetadataTask) trackInfoTask).execute(assetFileDescriptor);
                        } catch (IOException ex) {
                            // If the asset cannot be opened, the pending state is cleared and the
                            // item's own fields are shown, posted to run after this prepare call
                            // returns.
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // no descriptor, show what the item itself has
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        // regular file download info
                        trackInfoTask = new ShoutcastTask(item, callback);
                        trackInfoTask.execute(item.uri);
                    }
                }
            } else if (handler != null) {
                // With no pending item, such as after a cancel, the progress dialog is removed in
                // a posted runnable rather than from inside onPrepareDialog.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * True when the url is non-null and differs from lastBadHtml; a null url always gives false.
     */
    private boolean isNewBadHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    private String formatStreamInfo(StreamInfo info) {
        // Joins five lines with the platform line separator: online or offline, current and unique
        // listeners, peak, maximum and bitrate; any non-zero online value counts as online.
        final String lineEnd = System.getProperty("line.separator");
        return getString(info.online != 0
                ? R.string.metadata_status_online
                : R.string.metadata_status_offline) + lineEnd
                + getString(R.string.metadata_current_listeners,
                        info.currentListeners, info.uniqueListeners) + lineEnd
                + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineEnd
                + getString(R.string.metadata_max_listeners, info.maxListeners) + lineEnd
                + getString(R.string.metadata_bitrate, info.bitrate);
    }

    /**
     * Can be called from task callbacks, so the dialog work is posted to the handler, which was
     * created with the activity on the main thread.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Compared by reference with StreamInfo.empty(); when real info exists, a
                    // non-empty song title is added after a blank line, e.g. "Station" plus song
                    // "Tune" gives "Station", blank line, "Tune".
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        final String lineEnd = System.getProperty("line.separator");
                        if (streamInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineEnd + lineEnd + streamInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = formatStreamInfo(streamInfo);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always cleared, so those sections stay hidden and
                    // only title, stream info and description can appear.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Inflated once per created dialog and kept in trackInfoView so onPrepareDialog
                // and onSaveInstanceState can reach its views.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag, so the dialog is not treated
                                // as showing when state is saved.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch, clears the pending
                // item and removes the dialog; with no task running, cancel only dismisses it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    private String getSoundTypeName(int ringtoneType) {
        String streamTypeName = "";
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                streamTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                streamTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                streamTypeName = getString(R.string.alarm_sound);
                break;
            default:
                // Any type besides ringtone, notification and alarm is rejected with an exception
                // rather than an empty name.
                throw new IllegalArgumentException("Invalid type: "
                        + ringtoneType);
        }
        return streamTypeName;
    }

    @Override
    public void onTrackClick(int index) {
        // A negative index, such as a click on a row no longer bound to an item, is ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The shared static checker decides reachability using the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Runs only when the activity is being recreated for a configuration change, after onPause
        // has cleared the flag, so onDestroy sees true only in that case.
        this.configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Playback is stopped when pausing in the same rotation the screen was created in, e.g.
        // created at ROTATION_0 and paused at ROTATION_0 stops it, while a rotated display keeps
        // playback going.
        if (audioService != null && audioService.isPlaying()) {
            final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                final int rotation = display.getRotation();
                if (initialRotation == rotation) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
            }
        }

        // The scroll position is saved on every pause so refreshList can restore it later.
        saveListPosition();

        this.configChanging = false;
    }

    @Override
    public void onDestroy() {
        if (audioService != null) {
            // Playback stops when the screen is destroyed for good, but not when it is recreated
            // for a configuration change.
            if (!configChanging) {
                if (audioService.isPlaying()) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
            }
        }

        // Any running fetch is cancelled so its callback does not post dialog work for a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
        // Leaving the app by the user's own action, such as Home, stops playback unless a
        // configuration change is in progress.
        if (audioService != null) {
            if (!configChanging) {
                if (audioService.isPlaying()) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean result = true;
        final int id = menuItem.getItemId();
        if (id != -1) {
            Intent intent;
            final int groupId = menuItem.getGroupId();
            switch (groupId) {
                // Groups 1 to 3 first need write-settings access, then storage permission; each
                // step stores the action type and index for the next one.
                case 1: // ringtone
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestPermissionAndSet(REQUEST_PERMISSION_RINGTONE, id);
                        } else {
                            requestWriteSettingsAndSet(REQUEST_PERMISSION_RINGTONE, id);
                        }
                    }
                    break;
                case 2: // notification
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestPermissionAndSet(REQUEST_PERMISSION_NOTIFICATION, id);
                        } else {
                            requestWriteSettingsAndSet(REQUEST_PERMISSION_NOTIFICATION, id);
                        }
                    }
                    break;
                case 3: // alarm
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestPermissionAndSet(REQUEST_PERMISSION_ALARM, id);
                        } else {
                            requestWriteSettingsAndSet(REQUEST_PERMISSION_ALARM, id);
                        }
                    }
                    break;
                case 4: // share
                    // Shares the selected track's description, falling back to the screen's title
                    // when the description is empty.
                    intent = null;
                    if (shareMenuEnabled) {
                        if (playlist != null) {
                            final AudioItem item = playlist.getTrack(id);
                            if (item != null) {
                                String statusText = describeNowPlaying(item);
                                if (statusText.length() == 0) {
                                    String subjectText = ActivityTitles.getTitle(this, activityIndex);
                                    statusText = getString(R.string.listening_to, subjectText);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, statusText);
                            } else {
                                Toast.makeText(Audio20785.this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio20785.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6: // track info
                    if (playlist != null) {
                        final AudioItem item = playlist.getTrack(id);
                        if (item != null) {
                            // Stores the item and shows the progress dialog, whose onPrepareDialog
                            // starts the fetch.
                            pendingTrackInfoItem = item;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case 11: // play from cache
                    if (playlist != null) {
                        final AudioItem item = playlist.getTrack(id);
                        if (item != null && item.isCacheable() && !item.trackType.isLiveStream()) {
                            // Separate codes from RequestCodeGenerator for the play and load
                            // PendingIntents keep the two from matching each other or earlier
                            // ones.
                            final int requestCode = RequestCodeGenerator.next();
                            final String trackName = item.title;
                            intent = new Intent("com.mivorio.dev230101.app214423.audio.action.PLAY",
                                    null, this, AudioService.class);
                            intent.putExtra("com.mivorio.dev230101.app214423.extra.TRACK_INDEX", id);
                            intent.putExtra("com.mivorio.dev230101.app214423.extra.PLAYER_TYPE", 1);
                            intent.putExtra("com.mivorio.dev230101.app214423.extra.PLAYLIST_ID", playlist.id);
                            intent.putExtra("com.mivorio.dev230101.app214423.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio20785_PlaylistManager.getActionPrefix());
                            if (trackName != null && !trackName.isEmpty()) {
                                intent.putExtra("com.mivorio.dev230101.app214423.extra.TITLE", trackName);
                            }

                            // A PendingIntent for loading the saved playlist rides along so the
                            // audio service can reload this playlist before playing the downloaded
                            // track.
                            Intent loadIntent = Audio20785_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            PendingIntent loadPendingIntent = PendingIntent.getService(
                                    this, RequestCodeGenerator.next(), loadIntent, 0);
                            intent.putExtra("com.mivorio.dev230101.app214423.extra.PLAYLIST_LOAD_INTENT",
                                    loadPendingIntent);

                            final PendingIntent playPendingIntent = PendingIntent.getService(this,
                                    requestCode, intent, 0);
                            if (playPendingIntent != null) {
                                // Downloads through the bound cache service when available,
                                // otherwise through a DOWNLOAD intent; either way the play
                                // PendingIntent is attached so playback starts when the file is
                                // ready.
                                if (cacheService != null) {
                                    cacheService.download(item.uri, false, true, playPendingIntent);
                                } else {
                                    final Intent downloadIntent = new Intent(
                                            "com.mivorio.dev230101.app214423.AudioCache.action.DOWNLOAD",
                                            null, this.getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev230101.app214423.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.mivorio.dev230101.app214423.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev230101.app214423.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(Audio20785.this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12: // cache file
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getTrack(id);
                        if (item != null && item.isCacheable() && !item.trackType.isLiveStream()) {
                            // Without a bound cache service, a DOWNLOAD intent with autoplay off
                            // is sent; with one, the uri goes into its download queue.
                            if (cacheService == null) {
                                intent = new Intent("com.mivorio.dev230101.app214423.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev230101.app214423.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev230101.app214423.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                cacheService.enqueueDownload(item.uri);
                            }
                        }
                    }
                    break;
                case 13: // cancel download
                    if (this.playlist != null && cacheService != null) {
                        final AudioItem item = this.playlist.getTrack(id);
                        if (item != null) {
                            final String uri = item.uri;
                            // Cancel is sent only for a track that is queued or downloading, and
                            // names the active cache file so the downloader updates the right
                            // record.
                            if (cacheService.cacheMap != null && uri != null && uri.length() > 0) {
                                final CacheItem.CacheStatus status = cacheService.cacheMap.getStatus(uri);
                                if (status == CacheItem.CacheStatus.QUEUED
                                        || status == CacheItem.CacheStatus.DOWNLOADING) {
                                    final Intent cancelIntent = new Intent(
                                            "com.mivorio.dev230101.app214423.FileDownloader.action.CANCEL",
                                            null, cacheService.getApplicationContext(), FileDownloader.class);
                                    cancelIntent.putExtra("com.mivorio.dev230101.app214423.extra.FROM_URI", uri);
                                    cancelIntent.putExtra("com.mivorio.dev230101.app214423.extra.TIMESTAMP",
                                            System.currentTimeMillis());
                                    cancelIntent.putExtra("com.mivorio.dev230101.app214423.extra.AUDIO_CACHE_FILENAME",
                                            cacheService.currentFilename);
                                    cacheService.startService(cancelIntent);
                                }
                            }
                        }
                    }
                    break;
                // Both entries play the track through playTrack; the service decides how the track
                // is sourced.
                case 14: // play from stream
                case 15: // play from download
                    playTrack(id);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16: // pause
                    // Pause and stop act only on the track that is current in the playlist the
                    // service is playing.
                    if (audioService != null && this.playlist != null) {
                        if (this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
                            audioService.playerType = 1;
                            audioService.setContinuousPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17: // stop
                    if (audioService != null && this.playlist != null) {
                        if (this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
                            audioService.playerType = 1;
                            audioService.setContinuousPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18: // mark as heard
                    // The track's stored position index is reset to 0; when it is the track now
                    // playing, the player's position is reset too.
                    if (audioService != null && this.playlist != null) {
                        boolean updated = false;
                        if (this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
                            audioService.playerType = 1;
                            audioService.setContinuousPlay(false);
                            audioService.resetPosition();
                            if (cacheService != null) {
                                cacheService.setItemIndex(this.playlist.getTrackUri(id), 0);
                            }
                            updated = true;
                        } else if (cacheService != null) {
                            cacheService.setItemIndex(this.playlist.getTrackUri(id), 0);
                            updated = true;
                        }
                        if (updated) {
                            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy through the bound service, or by a DELETE intent when
                // the service is not bound.
                case 19: // delete from cache
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getTrack(id);
                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(item.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev230101.app214423.AudioCache.action.DELETE",
                                        null, this.getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev230101.app214423.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    result = super.onContextItemSelected(menuItem);
                    break;
            }
        } else {
            result = super.onContextItemSelected(menuItem);
        }
        return result;
    }

    private void setStatusText(String text) {
        // The text is stored even when the view is missing, so onSaveInstanceState still keeps it.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Both buttons go to the same listener, which tells them apart by the which argument; callers
     * treat anything but BUTTON_POSITIVE as a refusal.
     */
    private void showConfirmDialog(String message,
                                   final DialogInterface.OnClickListener onPositiveListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onPositiveListener)
                .setNegativeButton(android.R.string.cancel, onPositiveListener)
                .setOnCancelListener(onCancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The request code selects the sound type and pendingTrackIndex supplies the track; the
        // pending values are cleared after every result, granted or not.
        switch (requestCode) {
            case REQUEST_PERMISSION_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_PERMISSION_NOTIFICATION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_PERMISSION_ALARM:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    private boolean hasTelephony() {
        // Defaults to true when no telephony manager is available; only PHONE_TYPE_NONE marks the
        // device as unable to take calls.
        boolean result = true;
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    @Override
    public void populateItemMenu(ContextMenu itemMenu, int index) {
        // An invalid index adds nothing, so no context menu entries appear for that row.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        AudioItem item = playlist.getTrack(index);
        if (item == null) {
            itemMenu.setHeaderTitle(R.string.audio_context_menu_title);
        } else {
            itemMenu.setHeaderTitle(item.title);
        }
        if (ringtoneMenuEnabled && hasTelephony()) {
            // Each entry uses the track index as its item id and the action as its group, which
            // onContextItemSelected reads back; the ringtone entry appears only on devices with
            // telephony.
            itemMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            itemMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            itemMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled) {
            itemMenu.add(4, index, 0, R.string.audio_context_menu_share);
        }
        itemMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Receives the ringtone service's result broadcasts while registered, between onStart and
         * onStop.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev230101.app214423.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev230101.app214423.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Broadcasts are ignored unless the service is playing this screen's playlist, so
            // another screen's playback does not change this list.
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev230101.app214423.broadcast.STATE_CHANGED".equals(action)) {
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev230101.app214423.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the seek bar and time label only when a seek bar has been
                // assigned.
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.mivorio.dev230101.app214423.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(position));
                    }
                }
            } else if ("com.mivorio.dev230101.app214423.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev230101.app214423.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev230101.app214423.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra(
                        "com.mivorio.dev230101.app214423.extra.ERROR_MESSAGE");
                // A service error message replaces the status text shown in the track title.
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev230101.app214423.Audio20785.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Whether the service's playlist matches is decided against the old playlist,
                // before it is replaced; a service with no playlist also counts as a match.
                boolean filesMatch = false;
                if (audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    if (audioServicePlaylist == null || audioServicePlaylist.isSameAs(playlist)) {
                        filesMatch = true;
                    }
                }

                // Repeat and shuffle modes are read before the swap, since getRepeatMode can fall
                // back to the playlist, and are then stamped onto the loaded one.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist playlist = Audio20785_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio20785.this.playlist = playlist;
                    Audio20785.this.playlist.repeatMode = repeatMode;
                    Audio20785.this.playlist.shuffleMode = shuffleMode;

                    // The service is synced first so the adopted playlist already carries the
                    // service's current track when the list redraws and the save is issued.
                    syncServicePlaylist(Audio20785.this.playlist);

                    refreshList();
                    savePlaylist();

                    if (filesMatch) {
                        audioService.setPlaylist(Audio20785.this.playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.mivorio.dev230101.app214423.Audio20785.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved playlist: rebuild it from resources instead.
                expandPlaylist();
            } else if ("com.mivorio.dev230101.app214423.Audio20785.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same adoption as PLAYLIST_LOADED, minus the save, since the expand request asked
                // the manager to save.
                boolean filesMatch = false;
                if (audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    if (audioServicePlaylist == null || audioServicePlaylist.isSameAs(playlist)) {
                        filesMatch = true;
                    }
                }

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist playlist = Audio20785_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio20785.this.playlist = playlist;
                    Audio20785.this.playlist.repeatMode = repeatMode;
                    Audio20785.this.playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(Audio20785.this.playlist);

                    refreshList();

                    if (filesMatch) {
                        audioService.setPlaylist(Audio20785.this.playlist);
                        audioService.playerType = 1;
                    }
                }

                // The spinner stops whether or not the manager provided a playlist.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev230101.app214423.Audio20785.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev230101.app214423.Audio20785.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                final String status = intent.getStringExtra(
                        "com.mivorio.dev230101.app214423.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a status string
                    // that is not a constant name; only ERROR_EXPANDING stops the spinner.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
