/*
 * Takes the tags read for one AudioItem, closes dialog 3, fills Audio539865's trackInfo fields
 * from the item and the tags, then shows dialog 2.
 */
package com.belbetec.bestkaraokenewpllapa;

final class Audio539865TrackTagsListener implements TrackTagsListener
{
	final Audio539865 activity;
	final AudioItem audioItem;
	Audio539865TrackTagsListener(Audio539865 activity, AudioItem audioItem) 
	{
		this.activity = activity;
		this.audioItem = audioItem;
	}
	@Override
	public final void onTagsRead(TrackTags tags)
	{	
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.trackInfoTitle = audioItem.title;
		// With no tags, artist, album and year become empty strings so the dialog never keeps a
		// previous track's values.
		if (tags != null) 
		{
			activity.trackInfoArtist = tags.artist;
			activity.trackInfoAlbum = tags.album;
			activity.trackInfoYear = tags.year;
		} 
		else 
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		// Clearing pendingTrackItem and setting showingTrackInfo before showDialog marks the
		// request as answered.
		activity.pendingTrackItem = null;
		activity.showDialog(2);
	}
}
