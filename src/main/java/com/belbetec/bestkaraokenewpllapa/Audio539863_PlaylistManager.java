/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeps the result in a process-wide static playlist, and reports each outcome through a local
 * broadcast. Each step records its progress with setStatus, which writes the status name into
 * private shared preferences, so the static helpers such as getStatus can query it from any
 * context. Loading reads a serialized playlist and rejects it as stale when it is older than a
 * maximum age. Expanding rebuilds the current playlist with tracks taken from four string-array
 * resources and can then save it. Cancel requests are handled in onStartCommand on the main
 * thread, which flags the running loader or builder before the queued work finishes.
 */
package com.belbetec.bestkaraokenewpllapa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio539863_PlaylistManager extends IntentService
{
	/**
	 * Shared by all instances; written by load and expand results and by setCurrentPlaylist, and
	 * read by the save and expand actions.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread; loader serves both loading and saving.
	 */
	private volatile Playlist.PlaylistSerializer loader = null;
	private volatile Playlist.PlaylistBuilder builder = null;
	private volatile boolean cancelled = false;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set in onCreate; every result and error broadcast of this class goes through it.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager = null;
	
	static void setCurrentPlaylist(Playlist newCurrentPlaylist)
	{
		currentPlaylist = newCurrentPlaylist;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	public Audio539863_PlaylistManager()
	{
		super("Audio539863_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// Cancel any in-progress loading.
		if (status != PlaylistStatus.SAVING)
		{
			if ((loader != null) && (loader.isRunning() || loader.isPending()))
			{
				loader.state = Playlist.PlaylistSerializer.State.CANCELLED;
			}
		}
		
		// Cancel any in-progress building.
		if ((builder != null) && (builder.isRunning() || builder.isPending()))
		{
			builder.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Cancel is handled here because intents for onHandleIntent wait in a queue behind the
		// running request, while this method runs at once; the cancelled flag is not cleared
		// anywhere in this class.
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				
				if (loader != null)
				{
					// Setting the cancelled state should stop the load operation.
					loader.state = Playlist.PlaylistSerializer.State.CANCELLED;
				}
				
				if (builder != null)
				{
					// Calling cancel() should stop the build operation.
					builder.cancel();
				}
				
				stopSelf();
			}
		}
		
		// The cancel intent is still queued, but in onHandleIntent it matches no branch and does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 86400000 ms is 24 hours; createLoadIntent passes 0, which loadPlaylist treats as
				// having no age limit.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);	// Default value is 24 hours.
				
				if ((filename == null) || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					// loadPlaylist sets its own final status (FRESH, STALE, NOT_FOUND or
					// ERROR_LOADING), and a cancellation below overwrites it.
					Playlist playlist = loadPlaylist(filename, maxAge);
					
					// Was the operation cancelled?
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((builder != null) && builder.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						// A null result means stale, not found or failed, and the broadcast
						// carries that status name; for example, STALE when the file is older than
						// maxAge.
						if (playlist == null)
						{
							Intent resultIntent = new Intent();
							resultIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							resultIntent.addCategory(CATEGORY_DEFAULT);
							resultIntent.putExtra(EXTRA_STATUS, status.name());
							resultIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(resultIntent);
						}
						else
						{
							if (playlist != null)
							{
								Intent resultIntent = new Intent();
								resultIntent.setAction(ACTION_PLAYLIST_LOADED);
								resultIntent.addCategory(CATEGORY_DEFAULT);
								
								// The static is set before the broadcast, so receivers of
								// PLAYLIST_LOADED can read it through getCurrentPlaylist.
								currentPlaylist = playlist;
								resultIntent.putExtra(EXTRA_FILENAME, filename);
								resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(resultIntent);
							}
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				// The static is read once, so the rest of the expansion works on one playlist even
				// if setCurrentPlaylist replaces it meanwhile.
				Playlist currentPlaylistCopy = currentPlaylist;
				
				// Nothing to expand.
				if (currentPlaylistCopy == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				String playlistIdCopy = (currentPlaylistCopy != null) ? currentPlaylistCopy.id : null;
				
				// An ID that is absent defaults to 0; getStringArray throws
				// Resources.NotFoundException for an ID it cannot resolve, so callers must supply
				// all four.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// An empty filename turns saving off; a null filename leaves the extra in force,
				// and savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = (((filename != null) && "".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, ((currentPlaylistCopy != null) ? currentPlaylistCopy.id : null));
				}
				else if (currentPlaylistCopy != null)
				{
					final Resources resources = getResources();
					if (resources != null)
					{
						// Stored in the field so that a cancel request or onDestroy can call
						// cancel() on it while build runs.
						this.builder = new Playlist.PlaylistBuilder(currentPlaylistCopy.id, currentPlaylistCopy.name);
						if (builder != null)
						{
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							
							// Only the tracks come from the resources; the title, description,
							// author and version are carried over from the current playlist.
							builder.title = currentPlaylistCopy.title;
							builder.description = currentPlaylistCopy.description;
							builder.author = currentPlaylistCopy.author;
							builder.version = currentPlaylistCopy.version;
							playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// Was the operation canceled?
				if ((this.builder != null) && builder.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistIdCopy);
				}
				else
				{
					// Did building succeed?
					if (playlist == null)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistIdCopy);
					}
					else
					{
						setStatus(PlaylistStatus.EXPANDED);					
						// AudioService is notified before the broadcast and before the static
						// playlist is replaced.
						AudioService.onPlaylistExpanded(playlist);
						
						if (playlist != null)
						{
							Intent resultIntent = new Intent();
							resultIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							resultIntent.addCategory(CATEGORY_DEFAULT);
							
							currentPlaylist = playlist;
							resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(resultIntent);
						}
						
						// Saving runs on the same worker thread after the EXPANDED broadcast, so
						// the status then moves on to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
						{
							savePlaylist(playlist, filename);
						}
					}
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever playlist is current; savePlaylist reports ERROR_SAVING when it is
				// null or the filename is missing.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}
	
	/**
	 * Returns a playlist only when the file loaded and is fresh, and returns null otherwise; a
	 * cancelled load sets no status here and leaves that to the caller. For example, with a maxAge
	 * of 86400000 and a file saved 30 hours ago, the age is 108000000, which is too old, so the
	 * status is STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist loadedPlaylist = null;
		
		loader = new Playlist.PlaylistSerializer();
		if (loader != null)
		{
			try
			{
				// The time is taken before the load, so the time spent reading does not add to the
				// age; a negative age (a timestamp in the future) also counts as stale.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed())
				{
					final long age = (now - loader.timestamp);
					
					if ((maxAge > 0) && ((age < 0) || (age > maxAge)))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						loadedPlaylist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				}
				else if (loader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnf)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return loadedPlaylist;
	}
	
	/**
	 * The success path returns early; a missing playlist, a missing or empty filename, or an
	 * IOException falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist != null) && (filename != null) && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistSerializer(playlist);
			if (loader == null)
			{
				return;
			}
			
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent resultIntent = new Intent();
				resultIntent.setAction(ACTION_PLAYLIST_SAVED);
				resultIntent.addCategory(CATEGORY_DEFAULT);
				resultIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(resultIntent);
				
				return;
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit() writes synchronously, so getStatus in another component sees the new value as soon
	 * as this returns, and the value stays after the service stops.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		
		SharedPreferences preferences = getSharedPreferences(Audio539863_PlaylistManager.PREFERENCES, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN until a status has been stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = contextWrapper.getSharedPreferences(Audio539863_PlaylistManager.PREFERENCES, Context.MODE_PRIVATE);
		if ((preferences != null) && preferences.contains("STATUS"))
		{
			returnStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return returnStatus;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	public static String getPrefix()
	{
		return MY_PREFIX;
	}
	
	private static final String MY_PREFIX = "com.belbetec.bestkaraokenewpllapa.Audio539863.PlaylistManager.";
	
	/**
	 * The same as MY_PREFIX without its trailing dot.
	 */
	private static final String PREFERENCES = MY_PREFIX.substring(0, (MY_PREFIX.length() - 1));
	
	private static final String EXTRA_FILENAME = "com.belbetec.bestkaraokenewpllapa.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE = "com.belbetec.bestkaraokenewpllapa.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.belbetec.bestkaraokenewpllapa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.belbetec.bestkaraokenewpllapa.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.belbetec.bestkaraokenewpllapa.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.belbetec.bestkaraokenewpllapa.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.belbetec.bestkaraokenewpllapa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.belbetec.bestkaraokenewpllapa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.belbetec.bestkaraokenewpllapa.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String ACTION_LOAD = MY_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = MY_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = MY_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = MY_PREFIX + "action.CANCEL";
	
	private static final String CATEGORY_DEFAULT = "android.intent.category.DEFAULT";
	
	private static final String ACTION_PLAYLIST_LOADED = MY_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = MY_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = MY_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = MY_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_ERROR = MY_PREFIX + "broadcast.ERROR";
	
	/**
	 * A max age of 0 turns off the staleness check, so any file that reads successfully is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio539863_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, 0L);

		return intent;
	}
	
	/**
	 * Carries the current status name so receivers can tell an error from a cancellation; the
	 * filename and playlist ID are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent resultIntent = new Intent();
		resultIntent.setAction(ACTION_PLAYLIST_ERROR);
		resultIntent.addCategory(CATEGORY_DEFAULT);
		
		resultIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			resultIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(resultIntent);
	}
}
