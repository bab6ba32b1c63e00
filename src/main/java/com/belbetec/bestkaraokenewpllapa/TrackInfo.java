/*
 * Holds the numbers and song title from a Shoutcast 7.html page. parse takes the body text, splits
 * it on commas and returns null for anything that doesn't fit; empty() returns one shared blank
 * instance.
 */
package com.belbetec.bestkaraokenewpllapa;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A Shoutcast stream's status, as its 7.html page gives it. */
public class TrackInfo {
    private static final TrackInfo EMPTY = new TrackInfo();
    private static final Pattern BODY =
            Pattern.compile("<body>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public int currentListeners;
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String songTitle = "";

    public static TrackInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Parses a 7.html page, whose body is
     * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE;
     * null when it is not one.
     */
    static TrackInfo parse(String html) {
        Matcher body = BODY.matcher(html);
        if (!body.find()) {
            return null;
        }
        // The limit of 7 keeps commas inside the title: "3,1,5,100,2,128,Artist, Song" gives
        // values[6] = "Artist, Song".
        String[] values = body.group(1).trim().split(",", 7);
        if (values.length < 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < numbers.length; i++) {
                // The first six fields must each parse as an int after trimming; one bad field
                // rejects the whole page.
                numbers[i] = Integer.parseInt(values[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        TrackInfo info = new TrackInfo();
        info.currentListeners = numbers[0];
        info.status = numbers[1];
        info.peakListeners = numbers[2];
        info.maxListeners = numbers[3];
        info.uniqueListeners = numbers[4];
        info.bitrate = numbers[5];
        info.songTitle = values[6];
        return info;
    }
}
