/*
 * Describes one playlist track by its uri, display texts and TrackType, and derives what can be
 * done with it from the type. Only URL tracks are cacheable; URL and LIVE tracks are web links. It
 * travels between components as a Parcelable, with the type written by its enum name.
 */
package com.belbetec.bestkaraokenewpllapa;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

// One track of a playlist. For an asset track the uri is the file name under assets/<audioFolder>/.
public class AudioItem implements Parcelable {
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isCacheable() {
        return type == TrackType.URL;
    }

    public boolean isWebLink() {
        return type == TrackType.URL || type == TrackType.LIVE;
    }

    public boolean isSameItem(AudioItem other) {
        // Identity is uri plus type only; titles and tags are ignored, so one uri as an asset and
        // as a URL gives two different items.
        return other != null && Objects.equals(uri, other.uri) && type == other.type;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same; a null against an item does not.
        return a == null ? b == null : a.isSameItem(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Reads must follow the write order: uri, title, description, artist, album, year,
            // type name. Type is passed as null here and set last, once its string is read.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
