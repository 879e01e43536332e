package kr.dorsania.common;

/**
 * Which local music may wake the user: songs from one to ten minutes (MediaStore durations are in
 * milliseconds), and no recordings or unknown artists.
 */
public class Filter {
    /**
     * 60,000 to 600,000 ms. "<unknown>" below is the artist text MediaStore stores when the artist
     * is missing.
     */
    public static final int DURATION_MIN_FILTER = 60 * 1000;
    public static final int DURATION_MAX_FILTER = 10 * 60 * 1000;
    /**
     * Lower-case artist names that are left out.
     */
    public static final String[] ARTIST_FILTER = {"<unknown>"};
    /**
     * Lower-case parts of artist names that are left out.
     */
    public static final String[] ARTIST_LIKE_FILTER = {"record", "voice"};
}
