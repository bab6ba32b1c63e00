package com.belbetec.bestkaraokenewpllapa;

final 
class Audio539865Closure18 implements Runnable 
{
	final Audio539865 activity;
	final AudioItem audioItem;
	Audio539865Closure18(Audio539865 a, 
				   AudioItem audioItem)
	{
		activity = a;
		this.audioItem = audioItem;
	}
	@Override
	public final void run()
	{	
		activity.removeDialog(3);
		Audio539865.access$4500(activity);
		Audio539865.access$4700(activity);
		activity.trackInfoTitle = audioItem.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		Audio539865.access$4300(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
