/*
 * Shows the track-info dialog using only the item's title and description: it closes dialog 3,
 * clears the pending task and item, blanks the other info fields, and opens dialog 2.
 */
package com.belbetec.bestkaraokenewpllapa;

final class Audio539865TrackInfoWithoutTags implements Runnable 
{
	final Audio539865 activity;
	final AudioItem audioItem;
	Audio539865TrackInfoWithoutTags(Audio539865 activity, AudioItem audioItem)
	{
		this.activity = activity;
		this.audioItem = audioItem;
	}
	@Override
	public final void run()
	{	
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.pendingTrackItem = null;
		activity.trackInfoTitle = audioItem.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		// The scroll position is reset so the dialog opens at the top.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
