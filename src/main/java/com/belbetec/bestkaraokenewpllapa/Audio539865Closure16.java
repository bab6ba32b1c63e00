package com.belbetec.bestkaraokenewpllapa;

final 
class Audio539865Closure16 implements ShoutcastInfoTask.Listener
{
	final Audio539865 activity;
	final AudioItem audioItem;
	Audio539865Closure16(Audio539865 paramAudio539865, AudioItem paramAudioItem) 
	{
		activity = paramAudio539865;
		audioItem = paramAudioItem;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		Audio539865.access$2900(activity, audioItem, trackInfo);
	}
	@Override
	public final void onError(String html, int responseCode) 
	{	
		if ((responseCode == -3) || (responseCode == -1)) 
			activity.lastBadHtml = html;
	}
}
