/*
 * Forwards ShoutcastInfoTask results for one AudioItem to Audio539865 and marks some stream URLs
 * as bad.
 */
package com.belbetec.bestkaraokenewpllapa;

final class Audio539865ShoutcastInfoListener implements ShoutcastInfoTask.Listener
{
	final Audio539865 activity;
	final AudioItem audioItem;
	Audio539865ShoutcastInfoListener(Audio539865 activity, AudioItem audioItem) 
	{
		this.activity = activity;
		this.audioItem = audioItem;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		activity.onTrackInfoLoaded(audioItem, trackInfo);
	}
	@Override
	public final void onError(String url, int code) 
	{	
		// Only NOT_7_HTML and NO_CONNECTION set lastBadStreamUrl; any other error code is dropped
		// without changing the activity.
		if ((code == ShoutcastInfoTask.NOT_7_HTML) || (code == ShoutcastInfoTask.NO_CONNECTION)) 
			activity.lastBadStreamUrl = url;
	}
}
