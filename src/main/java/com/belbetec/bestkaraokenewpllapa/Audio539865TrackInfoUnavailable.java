/*
 * Closes dialog 3 on the given activity and shows a long toast saying that the track info could
 * not be obtained.
 */
package com.belbetec.bestkaraokenewpllapa;

import android.widget.Toast;

final class Audio539865TrackInfoUnavailable implements Runnable 
{
	final Audio539865 activity;
	Audio539865TrackInfoUnavailable(Audio539865 activity) 
	{
		this.activity = activity;
	}
	@Override
	public final void run() 
	{	
		activity.removeDialog(3);	
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
