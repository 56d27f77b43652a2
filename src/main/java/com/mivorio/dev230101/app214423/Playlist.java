/*
 * Holds an ordered track list, a current position that starts at -1 for none, and the shuffle and
 * repeat modes; next and previous move the position. PlaylistBuilder collects tracks from parallel
 * string arrays and builds a playlist. PlaylistStore writes one to a private file as JSON and
 * reads it back, and the Playlist(store, context) constructor turns the loaded JSON into a
 * playlist. Both helpers keep a volatile state so another thread can cancel them.
 */
package com.mivorio.dev230101.app214423;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of tracks with its current index and play modes. PlaylistBuilder makes one from
 * the track resource arrays, and PlaylistStore keeps one as JSON in the app's files folder.
 */
public class Playlist {

    public enum Type { MANUAL }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum AdvanceReason { MANUAL }

    public String id;
    public String title;
    public String name;
    public String folder;
    public String creator;
    public String annotation;
    public String image;
    public String info;
    public String options;
    public String ownerClassName;
    public Type type = Type.MANUAL;
    public PlaylistBuilder.Origin origin;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public List<AudioItem> tracks = new ArrayList<>();
    public AudioService.State playbackState = AudioService.State.STOPPED;
    /**
     * -1 means no track is current; setCurrentIndex takes any value, so readers check it with
     * isValidIndex.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /** Makes the playlist that the store loaded. */
    public Playlist(PlaylistStore store, Context context) {
        // Needs a store whose load or save has run, since json is set only there. Absent keys give
        // null fields and absent enum keys give the defaults; a name that matches no constant
        // makes valueOf throw IllegalArgumentException. The current index is not stored, so it
        // stays -1.
        final JSONObject json = store.json;
        id = text(json, "id");
        title = text(json, "title");
        name = text(json, "name");
        folder = text(json, "folder");
        creator = text(json, "creator");
        annotation = text(json, "annotation");
        image = text(json, "image");
        info = text(json, "info");
        options = text(json, "options");
        ownerClassName = text(json, "ownerClassName");
        type = Type.valueOf(json.optString("type", Type.MANUAL.name()));
        // Unlike the other enums, origin has no default: it is null when the key is absent.
        origin = json.has("origin") ? PlaylistBuilder.Origin.valueOf(json.optString("origin")) : null;
        shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
        final JSONArray array = json.optJSONArray("tracks");
        // A missing tracks array leaves the list empty. Each entry needs a trackType name; without
        // one optString gives an empty string and valueOf throws.
        for (int i = 0; array != null && i < array.length(); i++) {
            final JSONObject track = array.optJSONObject(i);
            final AudioItem item = new AudioItem(text(track, "uri"), text(track, "title"),
                    text(track, "description"), AudioItem.TrackType.valueOf(track.optString("trackType")));
            item.artist = text(track, "artist");
            item.album = text(track, "album");
            item.year = text(track, "year");
            tracks.add(item);
        }
    }

    /**
     * Returns null for an absent key instead of optString's empty string, so a null field that is
     * saved and loaded comes back null.
     */
    private static String text(JSONObject json, String key) {
        return json.has(key) ? json.optString(key) : null;
    }

    /** The screen goes through the playlist manager (load, else expand and save) when this is true. */
    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_is_expandable);
    }

    /** Nothing is shared between playlists, so there is nothing to set up first. */
    public static void ensureInitialized() {
    }

    public int getTrackCount() {
        return tracks != null ? tracks.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < getTrackCount();
    }

    public AudioItem getTrack(int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    public String getTrackUri(int index) {
        final AudioItem item = getTrack(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // -1 is never current, even while currentIndex is -1.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentTrack() {
        return getTrack(currentIndex);
    }

    /** Moves to the next track, from the last to the first only when repeating all tracks. */
    public boolean next(AdvanceReason reason) {
        // From -1 this moves to the first track. With 3 tracks at index 2, OFF and ONE_TRACK
        // return false and keep 2, while ALL_TRACKS wraps to 0.
        if (isValidIndex(currentIndex + 1)) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS && getTrackCount() > 0) {
            currentIndex = 0;
        } else {
            return false;
        }
        return true;
    }

    /** Moves to the track before, from the first to the last only when repeating all tracks. */
    public boolean previous() {
        // The currentIndex > 0 test keeps index 0 from stepping to -1. With 3 tracks at 0,
        // ALL_TRACKS wraps to 2 and any other mode returns false; from -1 only ALL_TRACKS moves,
        // to the last track.
        if (currentIndex > 0 && isValidIndex(currentIndex - 1)) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS && getTrackCount() > 0) {
            currentIndex = getTrackCount() - 1;
        } else {
            return false;
        }
        return true;
    }

    /** True for the same playlist: the same kind, id, folder, modes, options, tracks and owner. */
    public boolean isSameAs(Playlist other) {
        // Title, creator, annotation, image, info and the current index are not compared, so
        // playlists that differ only there count as the same. Tracks are compared with
        // List.equals, element by element.
        return other != null && (other == this
                || (EqualsUtil.areEqual(type, other.type) && EqualsUtil.areEqual(id, other.id)
                && EqualsUtil.areEqual(name, other.name) && EqualsUtil.areEqual(folder, other.folder)
                && EqualsUtil.areEqual(shuffleMode, other.shuffleMode)
                && EqualsUtil.areEqual(origin, other.origin)
                && EqualsUtil.areEqual(repeatMode, other.repeatMode)
                && EqualsUtil.areEqual(options, other.options)
                && EqualsUtil.areEqual(tracks, other.tracks)
                && EqualsUtil.areEqual(ownerClassName, other.ownerClassName)));
    }

    /** Makes a playlist from the track resource arrays. */
    public static class PlaylistBuilder {
        public enum Origin { RESOURCES }

        public enum State { PENDING, RUNNING, CANCELLED, DONE }

        public String id;
        public String title;
        public String creator;
        public String annotation;
        public String image;
        public String info;
        public String ownerClassName;
        public Origin origin;
        public Type type = Type.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * Volatile so a cancel from another thread is seen by the loop in addTracks and by build.
         */
        public volatile State state = State.PENDING;
        private final List<AudioItem> tracks = new ArrayList<>();

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Adds a track for each file, with the title, description and type at the same index. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The first call moves PENDING to RUNNING; a cancelled builder stays cancelled and
            // adds nothing.
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                // Matches the arrays by index and fills gaps in the shorter ones. Files {a, b, c}
                // with titles {A, B} and no types give a third track with a null title, and all
                // three tracks as ASSET. A type name that matches no TrackType throws.
                tracks.add(new AudioItem(files[i], i < titles.length ? titles[i] : null,
                        i < descriptions.length ? descriptions[i] : null,
                        i < types.length ? AudioItem.TrackType.valueOf(types[i]) : AudioItem.TrackType.ASSET));
            }
            return this;
        }

        /** The playlist, or null once cancelled. */
        public Playlist build() {
            // A cancel at any point before this drops the whole result.
            if (isCancelled()) {
                return null;
            }
            final Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.creator = creator;
            playlist.annotation = annotation;
            playlist.image = image;
            playlist.info = info;
            playlist.ownerClassName = ownerClassName;
            playlist.origin = origin;
            playlist.type = type;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // Copies the collected items into the playlist's own list, so later addTracks calls do
            // not change a playlist already built.
            playlist.tracks.addAll(tracks);
            // A DONE builder can still build again, and a cancel after this makes the next build
            // return null.
            state = State.DONE;
            return playlist;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /** Reads and writes a playlist as a JSON file in the app's files folder. */
    public static class PlaylistStore {
        public enum State { PENDING, RUNNING, CANCELLED, FAILED, DONE }

        /**
         * Volatile so a cancel from another thread stops the read loop in load.
         */
        public volatile State state = State.PENDING;
        public long savedTimeMillis;
        private Playlist playlist;
        /**
         * Set by load and save and read by the Playlist(store, context) constructor.
         */
        JSONObject json;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when there is no such file and IOException when it is not a playlist. */
        public void load(Context context, String filename) throws IOException {
            // A cancelled store reads nothing and keeps its old json.
            if (isCancelled()) {
                return;
            }
            state = State.RUNNING;
            try (InputStream in = context.openFileInput(filename)) {
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                final byte[] buffer = new byte[8192];
                // Copies in 8192-byte chunks and stops early once cancelled; the bytes read so far
                // then go to the parser.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                // The file must hold savedTimeMillis; without it getLong throws JSONException,
                // which becomes the IOException below.
                savedTimeMillis = json.getLong("savedTimeMillis");
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Not a playlist: " + filename, e);
            }
            // Only RUNNING becomes DONE, so a cancel during the read leaves the state CANCELLED.
            if (state == State.RUNNING) {
                state = State.DONE;
            }
        }

        /**
         * Needs the store made with a playlist; the no-argument constructor leaves playlist null.
         * MODE_PRIVATE replaces any earlier file of the same name.
         */
        public void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            savedTimeMillis = System.currentTimeMillis();
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // A null field removes its key instead of writing a null, and enum values are
                // written by their names, the form valueOf reads back.
                json = new JSONObject()
                        .put("savedTimeMillis", savedTimeMillis)
                        .put("id", playlist.id)
                        .put("title", playlist.title)
                        .put("name", playlist.name)
                        .put("folder", playlist.folder)
                        .put("creator", playlist.creator)
                        .put("annotation", playlist.annotation)
                        .put("image", playlist.image)
                        .put("info", playlist.info)
                        .put("options", playlist.options)
                        .put("ownerClassName", playlist.ownerClassName)
                        .put("type", playlist.type)
                        .put("origin", playlist.origin)
                        .put("shuffleMode", playlist.shuffleMode)
                        .put("repeatMode", playlist.repeatMode);
                final JSONArray array = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("artist", item.artist).put("album", item.album).put("year", item.year)
                            .put("description", item.description).put("trackType", item.trackType));
                }
                // The tracks array is added last, so json then holds the whole file as written.
                out.write(json.put("tracks", array).toString().getBytes("UTF-8"));
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Unable to write playlist " + filename, e);
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }
}
