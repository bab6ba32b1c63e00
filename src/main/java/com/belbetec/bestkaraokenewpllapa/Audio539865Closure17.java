package com.belbetec.bestkaraokenewpllapa;

final 
class Audio539865Closure17 implements TrackTagsListener
{
	final Audio539865 activity;
	final AudioItem audioItem;
	Audio539865Closure17(Audio539865 paramAudio539865, AudioItem paramAudioItem) 
	{
		activity = paramAudio539865;
		audioItem = paramAudioItem;
	}
	@Override
	public final void onTagsRead(TrackTags trackInfo)
	{	
		activity.removeDialog(3);
		Audio539865.access$4500(activity);
		activity.trackInfoTitle = audioItem.title;
		if (trackInfo != null) 
		{
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} 
		else 
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		Audio539865.access$4300(activity);
		activity.showingTrackInfo = true;
		Audio539865.access$4700(activity);
		activity.showDialog(2);
	}
}
