/*
 * These tests build playlists in memory and check how advance, previous and shuffle move the
 * current index under each play order and repeat mode. They also check how items and playlists are
 * matched, and that an AudioItem survives a Parcel and a whole playlist survives a saved file.
 * playlist gives n tracks with predictable uris t0 to t(n-1). played records the indices advance
 * visits, capped at two rounds, so a repeat mode that never stops still yields a finite list. The
 * round-trip tests set every field, then compare each one read back.
 */
package com.belbetec.bestkaraokenewpllapa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

// The rules of a playlist the playback and the managers rest on
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Titles double as descriptions and every track has type url, so track 2's uri ends in t2.mp3.
     */
    private static Playlist playlist(int size, Playlist.PlayOrder order, Playlist.RepeatMode repeat) {
        String[] files = new String[size], titles = new String[size], types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "http://media.example.com:8080/karaoke/t" + i + ".mp3";
            titles[i] = "Track " + i;
            types[i] = "url";
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("list", "List");
        builder.playOrder = order;
        builder.repeatMode = repeat;
        return builder.addTracks(files, titles, titles, types).build();
    }

    // The tracks advance(AUTOMATIC) plays from the current one on, until it answers false (at most 2 rounds)
    private static List<Integer> played(Playlist playlist) {
        List<Integer> played = new ArrayList<>();
        // The cap is tested before advance, so no further advance runs once 2 * size entries are
        // recorded; for 3 tracks that is at most 6.
        for (int i = 0; i < 2 * playlist.size() && playlist.advance(Playlist.AdvanceMode.AUTOMATIC); i++)
            played.add(playlist.getCurrentIndex());
        return played;
    }

    @Test
    public void advanceInOrder() {
        Playlist off = playlist(3, Playlist.PlayOrder.SEQUENTIAL, Playlist.RepeatMode.OFF);
        // A new playlist has no current track, shown as -1.
        assertEquals(-1, off.getCurrentIndex());
        assertEquals(List.of(0, 1, 2), played(off)); // ends at the last track
        // The advance that answered false left the index on the last track.
        assertEquals(2, off.getCurrentIndex());
        assertTrue(off.advance(Playlist.AdvanceMode.MANUAL)); // next button wraps
        assertEquals(0, off.getCurrentIndex());

        Playlist one = playlist(3, Playlist.PlayOrder.SEQUENTIAL, Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        // ONE_TRACK repeats track 1 until the cap of six, yet a MANUAL advance still moves on to
        // 2.
        assertEquals(List.of(1, 1, 1, 1, 1, 1), played(one));
        assertTrue(one.advance(Playlist.AdvanceMode.MANUAL));
        assertEquals(2, one.getCurrentIndex());

        Playlist all = playlist(3, Playlist.PlayOrder.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(1);
        // Starting from 1, ALL_TRACKS wraps after 2 and stops only at the cap; the sixth step
        // leaves index 1 current.
        assertEquals(List.of(2, 0, 1, 2, 0, 1), played(all));

        // From index 1, previous goes to 0.
        assertTrue(all.previous());
        assertEquals(0, all.getCurrentIndex());
        assertTrue(all.previous()); // wraps to the last
        assertEquals(2, all.getCurrentIndex());
        // With no tracks, even a manual advance answers false.
        assertFalse(playlist(0, Playlist.PlayOrder.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS)
                .advance(Playlist.AdvanceMode.MANUAL));
    }

    @Test
    public void shuffle() {
        Playlist shuffled = playlist(12, Playlist.PlayOrder.SHUFFLE, Playlist.RepeatMode.OFF);
        shuffled.setCurrentIndex(5);
        // Index 5, set before shuffling, stays current.
        shuffled.shuffle();
        assertEquals(5, shuffled.getCurrentIndex()); // keeps the current track, first in the new order
        List<Integer> order = played(shuffled);
        Set<Integer> rest = new HashSet<>(order);
        // With OFF, playback stops after the other 11 tracks, each played once, well under the cap
        // of 24.
        assertEquals(11, order.size());
        assertEquals(11, rest.size());
        assertFalse(rest.contains(5));
        // previous goes back along the same order
        assertTrue(shuffled.previous());
        // The current track is order.get(10), the last one played, so one step back lands on
        // order.get(9).
        assertEquals(order.get(9), Integer.valueOf(shuffled.getCurrentIndex()));

        shuffled.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Setting the last track of the order means the next automatic step must wrap to the
        // first, index 5.
        shuffled.setCurrentIndex(order.get(10));
        assertTrue(shuffled.advance(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(5, shuffled.getCurrentIndex()); // all tracks again from the first of the order

        Playlist inOrder = playlist(12, Playlist.PlayOrder.SEQUENTIAL, Playlist.RepeatMode.OFF);
        // Two sequential playlists of 12 tracks share an order.
        assertTrue(inOrder.hasSameOrder(playlist(12, Playlist.PlayOrder.SEQUENTIAL, Playlist.RepeatMode.OFF)));
        assertFalse(inOrder.hasSameOrder(shuffled)); // 1 in 11! to be the same
        assertFalse(inOrder.hasSameOrder(null));
    }

    @Test
    public void identityAndLookups() {
        Playlist a = playlist(3, Playlist.PlayOrder.SEQUENTIAL, Playlist.RepeatMode.OFF);
        Playlist b = playlist(3, Playlist.PlayOrder.SEQUENTIAL, Playlist.RepeatMode.OFF);
        // The same id and tracks make two instances the same, yet only an instance is identical to
        // itself.
        assertTrue(a.isSameAs(b));
        assertFalse(a.isIdenticalTo(b));
        assertTrue(a.isIdenticalTo(a));
        b.id = "other";
        assertFalse(a.isSameAs(b));
        assertFalse(a.isSameAs(null));

        String uri = a.getTrackUri(2);
        // A different title still finds index 2 with the same uri and type URL, while a LIVE item
        // with the same uri and title gives -1.
        assertEquals(2, a.indexOf(new AudioItem(uri, "Another title", null, TrackType.URL)));
        assertEquals(-1, a.indexOf(new AudioItem(uri, "Track 2", null, TrackType.LIVE)));
        assertEquals(2, a.indexOfUri(uri));
        assertEquals(-1, a.indexOfUri("http://media.example.com:8080/karaoke/none.mp3"));
        // Out-of-range positions, 3 in a list of 3 or -1, give null instead of throwing.
        assertNull(a.getItem(3));
        assertNull(a.getTrackUri(-1));
        // Index 7 is past the end, so the current index stays -1 and there is no current item.
        a.setCurrentIndex(7);
        assertEquals(-1, a.getCurrentIndex());
        assertNull(a.getCurrentItem());
        a.setCurrentIndex(1);
        assertTrue(a.isCurrentIndex(1));
        assertFalse(a.isCurrentIndex(2));
    }

    @Test
    public void audioItemThroughBundle() {
        AudioItem item = new AudioItem("http://radio.example.com:8000", "Radio", "Live all day", TrackType.LIVE);
        item.artist = "Artist";
        item.album = "Album";
        item.year = "2001";
        Bundle bundle = new Bundle();
        // The item goes through a Bundle, so it is written and read the way Parcelables travel in
        // extras.
        bundle.putParcelable("item", item);
        Parcel parcel = Parcel.obtain();
        bundle.writeToParcel(parcel, 0);
        // The parcel is rewound to its start before reading what was written.
        parcel.setDataPosition(0);
        // The class loader passed here is what the bundle uses to find AudioItem when it rebuilds
        // the item.
        Bundle read = parcel.readBundle(AudioItem.class.getClassLoader());
        parcel.recycle();

        AudioItem copy = read.getParcelable("item");
        assertEquals(List.of(item.uri, item.title, item.description, item.artist, item.album, item.year),
                List.of(copy.uri, copy.title, copy.description, copy.artist, copy.album, copy.year));
        // The type is checked on its own because the list above holds only strings.
        assertEquals(TrackType.LIVE, copy.type);
    }

    @Test
    public void playlistFileRoundTrip() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id.1", "Name");
        builder.title = "Title";
        builder.description = "Description";
        builder.author = "Author";
        builder.version = "2";
        // path is read back as audioFolder.
        builder.path = "Folder";
        builder.playOrder = Playlist.PlayOrder.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        builder.currentTrackIndex = 1;
        builder.playbackPosition = 4200;
        // Types are given in lower case, asset and live; asset reads back as TrackType.ASSET.
        Playlist saved = builder.addTracks(new String[]{"a.wav", "http://radio.example.com:8000"},
                new String[]{"A", "Radio"}, new String[]{"First", "Live"}, new String[]{"asset", "live"}).build();
        saved.getItem(0).artist = "Artist";
        saved.getItem(0).album = "Album";
        saved.getItem(0).year = "1999";
        // Taken before saving, so the stored timestamp must fall between this and the moment of
        // the check.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistSerializer(saved).save(context, "round.json");

        Playlist.PlaylistSerializer loader = new Playlist.PlaylistSerializer();
        loader.load(context, "round.json");
        assertFalse(loader.isFailed());
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        Playlist loaded = loader.getPlaylist(context);
        assertEquals(List.of("id.1", "Name", "Title", "Description", "Author", "2", "Folder"), List.of(loaded.id,
                loaded.name, loaded.title, loaded.description, loaded.author, loaded.version, loaded.audioFolder));
        assertEquals(Playlist.PlayOrder.SHUFFLE, loaded.playOrder);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(4200, loaded.playbackPosition);
        assertEquals(2, loaded.size());
        AudioItem a = loaded.getItem(0);
        assertEquals(List.of("a.wav", "A", "First", "Artist", "Album", "1999"),
                List.of(a.uri, a.title, a.description, a.artist, a.album, a.year));
        assertEquals(TrackType.ASSET, a.type);
        // The second item had no tags set, so it still matches the original and its artist stays
        // null.
        assertTrue(loaded.getItem(1).isSameItem(saved.getItem(1)));
        assertNull(loaded.getItem(1).artist);
    }
}
