/*
 * Owns a single MediaPlayer and plays the current track of its Playlist, driven by start intents
 * and by bound screens calling its public methods. A PLAY for a playlist it does not hold is
 * parked: the service records the id and index, registers itself as the waiting service, and fires
 * the supplied load intent. When onPlaylistLoaded or onPlaylistExpanded receives a playlist with
 * that id, the main thread installs it and plays. Every state change is mirrored into the
 * playlist's playbackState and broadcast locally with the player type.
 */
package com.mivorio.dev230101.app214423;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer: assets (relative to the playlist's folder),
 * files and URLs. It is bound by the screens that show the playlist and started with the PLAY,
 * PAUSE, STOP, NEXT and PREVIOUS actions, and it broadcasts each change of state and track.
 */
public class AudioService extends Service {

    public enum State { STOPPED, PLAYING, PAUSED }

    private static final String PREFIX = "com.mivorio.dev230101.app214423.";

    /** The service that waits for a playlist it was asked to play from, if any. */
    private static volatile AudioService waitingService;

    /**
     * Sent with each state broadcast. A PLAY may replace it from its PLAYER_TYPE extra; otherwise
     * it keeps its last value.
     */
    public int playerType;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private boolean continuousPlay;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next release. Seeking and reading the position need a
     * prepared player.
     */
    private boolean prepared;
    /**
     * Whether the current track's uri is http or https. isStreaming also requires the PLAYING
     * state.
     */
    private boolean streaming;
    private State state = State.STOPPED;
    private String pendingPlaylistId;
    /**
     * -1 means no index is requested, so play falls back to the current track or the first one.
     */
    private int pendingIndex = -1;

    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getNextAction() {
        return PREFIX + "audio.action.NEXT";
    }

    public String getPreviousAction() {
        return PREFIX + "audio.action.PREVIOUS";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            playerType = intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
            final int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
            final String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
            // Plays at once when no id is given or the id matches the held playlist. Otherwise the
            // request waits for a hand-over.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Played once the playlist manager hands this playlist over.
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                waitingService = this;
                final PendingIntent loadIntent = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            // Only a playing track is paused; in any other state PAUSE is ignored.
            if (state == State.PLAYING) {
                player.pause();
                setState(State.PAUSED);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            // next and previous decide whether there is a track to move to. When they return
            // false, playback is left as it is.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                startTrack();
            }
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.previous()) {
                startTrack();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Clears the static reference only if it points here, so no destroyed service stays
        // registered.
        if (waitingService == this) {
            waitingService = null;
        }
        releasePlayer();
        super.onDestroy();
    }

    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    private static void handOver(final Playlist loaded) {
        final AudioService service = waitingService;
        // Matching is by id, so loading or expanding any other playlist leaves the request
        // waiting.
        if (service != null && loaded != null && loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
            // Cleared before posting, so a second hand-over of the same playlist does not play it
            // twice.
            waitingService = null;
            // The service's fields and player are changed on the main looper, whatever thread
            // calls handOver.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.pendingPlaylistId = null;
                    service.setPlaylist(loaded);
                    service.play(service.pendingIndex);
                }
            });
        }
    }

    /** Plays the track at the index (the current, else the first, when it is not valid). */
    private void play(int index) {
        if (playlist == null || playlist.getTrackCount() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // For example, index -1 with current index 3 plays track 3. With current index -1 it
            // plays track 0.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        // Resuming the same paused track continues from its position. Any other index reloads the
        // track from the start.
        if (state == State.PAUSED && playlist.isCurrentIndex(index)) {
            player.start();
            setState(State.PLAYING);
        } else {
            playlist.setCurrentIndex(index);
            startTrack();
        }
    }

    private void startTrack() {
        final AudioItem item = playlist.getCurrentTrack();
        // The old player is released before a new one is created, so only one MediaPlayer exists
        // at a time.
        releasePlayer();
        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                mp.start();
                setState(State.PLAYING);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                onTrackFinished();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning true marks the error as handled, so MediaPlayer does not also call
                // onCompletion.
                fail(item);
                return true;
            }
        });
        try {
            if (item.isAsset()) {
                final String folder = playlist.folder;
                // For example, folder "music" and uri "a.mp3" open the asset "music/a.mp3". With
                // no folder, the uri is used as is.
                final String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
                try (AssetFileDescriptor descriptor = getAssets().openFd(path)) {
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                            descriptor.getLength());
                }
            } else {
                player.setDataSource(item.uri);
            }
            streaming = item.isUrl();
            // TRACK_CHANGED is sent before preparation, so receivers see the new track while it is
            // still loading.
            broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            fail(item);
        }
    }

    /** At a track's end: the same again, the next (round to the first), the next, or stop. */
    private void onTrackFinished() {
        // Example with 4 tracks at index 3: ONE_TRACK replays track 3, and ALL_TRACKS goes to
        // (3+1)%4 = 0. With continuous play it stops, because index 4 is not valid.
        final int index = playlist.getCurrentIndex();
        if (repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            startTrack();
        } else if (repeatMode == Playlist.RepeatMode.ALL_TRACKS) {
            playlist.setCurrentIndex((index + 1) % playlist.getTrackCount());
            startTrack();
        } else if (continuousPlay && playlist.isValidIndex(index + 1)) {
            playlist.setCurrentIndex(index + 1);
            startTrack();
        } else {
            stop();
        }
    }

    private void fail(AudioItem item) {
        releasePlayer();
        setState(State.STOPPED);
        final Intent intent = new Intent(PREFIX + "broadcast.ERROR");
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.error_unable_to_play,
                item.title != null ? item.title : item.uri));
        broadcast(intent);
    }

    private void stop() {
        releasePlayer();
        setState(State.STOPPED);
        // The player is already released, so this only broadcasts position 0.
        resetPosition();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // prepared is reset even when there is no player, so getCurrentPosition and resetPosition
        // never use a released one.
        prepared = false;
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        final Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /** Goes back to the track's start. */
    public void resetPosition() {
        // Only a prepared player is seeked, but the POSITION_CHANGED broadcast with 0 is sent
        // either way.
        if (player != null && prepared) {
            player.seekTo(0);
        }
        final Intent intent = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
        intent.putExtra(PREFIX + "extra.SEEK_POSITION", 0);
        broadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // A new playlist brings its own repeat mode, and setRepeatMode writes a change back
            // into the playlist.
            repeatMode = playlist.repeatMode;
        }
    }

    public void setContinuousPlay(boolean continuousPlay) {
        this.continuousPlay = continuousPlay;
    }

    /** The position in the track in milliseconds, or -1 when no track is ready. */
    public int getCurrentPosition() {
        return player != null && prepared ? player.getCurrentPosition() : -1;
    }

    public boolean isPlaying() {
        return state == State.PLAYING;
    }

    public boolean isPaused() {
        return state == State.PAUSED;
    }

    public boolean isStopped() {
        return state == State.STOPPED;
    }

    public boolean isStreaming() {
        // A paused or stopped URL track does not count as streaming.
        return isPlaying() && streaming;
    }

    public State getPlaybackState() {
        return state;
    }

    public AudioItem getCurrentTrack() {
        return playlist != null ? playlist.getCurrentTrack() : null;
    }

    public boolean hasCurrentTrack() {
        return getCurrentTrack() != null;
    }

    public String getTrackName() {
        final AudioItem item = getCurrentTrack();
        // Falls back to the no_track string when there is no track or the track has no title.
        return item != null && item.title != null ? item.title : getString(R.string.no_track);
    }

    public Playlist.RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // With no playlist, the shuffle mode reads as SEQUENTIAL.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
