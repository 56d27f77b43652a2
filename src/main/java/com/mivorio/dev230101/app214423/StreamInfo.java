package com.mivorio.dev230101.app214423;

/** What a Shoutcast server says of its stream. */
public class StreamInfo {
    /**
     * Shared by every caller, and its fields are public, so a change to it shows everywhere.
     */
    private static final StreamInfo EMPTY = new StreamInfo();

    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    /**
     * An empty string, not null, when no title is known.
     */
    String songTitle = "";

    /** The one instance that stands for "nothing known". */
    public static StreamInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
