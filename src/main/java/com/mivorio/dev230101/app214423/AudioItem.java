package com.mivorio.dev230101.app214423;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. An asset's uri is a path inside the app's assets (relative to the
 * playlist's folder when it has one); a file's is an absolute path; a URL's is the URL.
 */
public class AudioItem implements Parcelable {

    public enum TrackType {
        ASSET, FILE, URL, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public String uri;
    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    /**
     * A track with no type given is treated as an asset.
     */
    public TrackType trackType = TrackType.ASSET;

    public AudioItem() {
    }

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /** An item with no uri, which matches no track. */
    public static AudioItem empty() {
        return new AudioItem();
    }

    /** The uri without its query or fragment, which names the same media whatever is asked of it. */
    public static String getMediaId(String uri) {
        int end = uri.length();
        for (char c : new char[]{'?', '#'}) {
            final int index = uri.indexOf(c);
            if (index >= 0 && index < end) {
                end = index;
            }
        }
        return uri.substring(0, end);
    }

    public static boolean isSame(AudioItem a, AudioItem b) {
        return EqualsUtil.areEqual(a, b);
    }

    public boolean isUrl() {
        // The check is case-sensitive and looks only at the uri, not at trackType.
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /** Only tracks fetched from a URL can be downloaded into the cache. */
    public boolean isCacheable() {
        // Goes by the uri, so any http or https track counts, whatever its type.
        return isUrl();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        final AudioItem other = (AudioItem) o;
        return EqualsUtil.areEqual(uri, other.uri) && EqualsUtil.areEqual(title, other.title)
                && EqualsUtil.areEqual(artist, other.artist) && EqualsUtil.areEqual(album, other.album)
                && EqualsUtil.areEqual(year, other.year) && EqualsUtil.areEqual(description, other.description)
                && trackType == other.trackType;
    }

    @Override
    public int hashCode() {
        // Only the uri is hashed. Equal items have equal uris, so this agrees with equals.
        return uri != null ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The read order in CREATOR must match this write order field for field.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(description);
        dest.writeString(trackType.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Reads uri and title in write order. Description and type are filled from the parcel
            // below.
            final AudioItem item = new AudioItem(in.readString(), in.readString(), null, null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.description = in.readString();
            // valueOf throws for a name that is not a TrackType.
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
