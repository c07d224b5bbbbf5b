/*
 * An IntentService that loads, expands and saves playlists on its worker thread, reporting each
 * step as a status name persisted in private SharedPreferences and as broadcasts. onHandleIntent
 * dispatches on the action: LOAD reads a file through Playlist.PlaylistLoader and rejects it as
 * STALE when older than a maximum age; EXPAND builds a new playlist from the current one plus four
 * string-array resources through Playlist.PlaylistExpander, optionally saving it; SAVE writes the
 * current playlist. Loaded or expanded playlists go into a static field that other code reads
 * through getCurrentPlaylist. CANCEL is acted on in onStartCommand, which runs on the main thread
 * while a request may be in progress, so it sets volatile fields that the worker checks after each
 * step.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio339985_PlaylistManager extends IntentService
{
	/**
	 * Mirrors the last status passed to writeStatus; broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast read it to report why a request ended, and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
	/**
	 * Loader and expander are volatile so onStartCommand and onDestroy, on the main thread, can
	 * mark the one the worker is using as cancelled.
	 */
	private volatile Playlist.PlaylistLoader mPlaylistLoader;
	private volatile Playlist.PlaylistExpander mPlaylistExpander;
	/**
	 * Set only by CANCEL and never cleared here, so once set, every later LOAD or EXPAND handled
	 * by this instance ends as cancelled.
	 */
	private volatile boolean mCancelled;
	/**
	 * Static, so the playlist outlives this service instance and can be read by callers that never
	 * bind to it.
	 */
	private static Playlist mCurrentPlaylist;

	public Audio339985_PlaylistManager()
	{
		super("Audio339985_PlaylistManager");
	}

	static Playlist getCurrentPlaylist()
	{
		return mCurrentPlaylist;
	}

	/**
	 * Returns a playlist only when the load neither failed nor was cancelled and the file is
	 * fresh; otherwise it returns null after writing STALE, NOT_FOUND or ERROR_LOADING. A
	 * cancelled load writes no status, leaving LOADING for the caller to replace. A
	 * maxAgeMillisecs of zero or less turns the age check off.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;

		mPlaylistLoader = new Playlist.PlaylistLoader();

		if (mPlaylistLoader != null)
		{
			try
			{
				// The time is taken before load, so however long the read takes, it does not count
				// toward the playlist's age.
				long loadTime = System.currentTimeMillis();

				mPlaylistLoader.load(this, filename);

				if (!mPlaylistLoader.isCancelled() && !mPlaylistLoader.hasFailed())
				{
					long age = loadTime - mPlaylistLoader.timestamp;
					// Example: with the default one-day limit of 86400000 ms, a timestamp 90000000
					// ms before loadTime gives an age above the limit, so the result is STALE and
					// null. A timestamp later than loadTime gives a negative age and is treated as
					// stale too.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
						writeStatus(PlaylistStatus.STALE);
					else
					{
						playlist = mPlaylistLoader.readPlaylist(this);
						writeStatus(PlaylistStatus.FRESH);
					}
				}
				else if (mPlaylistLoader.hasFailed())
					writeStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException fnfe)
			{
				writeStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				writeStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; Enum.valueOf throws if the stored string
	 * is not one of the PlaylistStatus names.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(
				"com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339985.PlaylistManager", MODE_PRIVATE);

		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
			{
				status = PlaylistStatus.valueOf(prefs.getString("STATUS",
						PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		mCurrentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename is reported as ERROR_SAVING without touching
	 * storage. A null filename leaves the FILENAME extra off the error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename)) {
			writeStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			writeStatus(PlaylistStatus.SAVING);

			mPlaylistLoader = new Playlist.PlaylistLoader(playlist);

			if (mPlaylistLoader != null) {
				try {
					mPlaylistLoader.save(this, filename);
					writeStatus(PlaylistStatus.SAVED);

					Intent broadcast = new Intent();
					broadcast.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339985.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);

					broadcast.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);

					sendBroadcast(broadcast);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					writeStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * commit writes synchronously, so a receiver of a broadcast sent after this call that calls
	 * readStatus sees the new status.
	 */
	private void writeStatus(PlaylistStatus status)
	{
		mStatus = status;

		SharedPreferences prefs = getSharedPreferences(
				"com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339985.PlaylistManager", MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra comes from mStatus, so callers write the status first; null filename or id
	 * leaves that extra off.
	 */
	private void broadcastError(String filename, String id)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339985.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		broadcast.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS", mStatus.name());

		if (filename != null)
			broadcast.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);
		if (id != null)
			broadcast.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID", id);

		sendBroadcast(broadcast);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);

		// EXPANDING counts as loading here, and as saving in isSaving.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// The loader is left alone while SAVING so a save in progress is not cut off by the
		// service stopping.
		if (mStatus != PlaylistStatus.SAVING && mPlaylistLoader != null
				&& (mPlaylistLoader.isRunning() || mPlaylistLoader.isPending()))
		{
			mPlaylistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (mPlaylistExpander != null && (mPlaylistExpander.isRunning() || mPlaylistExpander.isPending()))
		{
			mPlaylistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			Playlist playlist;

			String action = intent.getAction();

			if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339985.PlaylistManager.action.LOAD".equals(action))
			{
				writeStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
				// The default maximum age, 86400000 ms, is 24 hours.
				long maxAge = intent.getLongExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);

				if (filename != null && !"".equals(filename))
				{
					playlist = loadPlaylist(filename, maxAge);

					// Cancellation is checked after the load returns, so even a playlist that
					// loaded fully is discarded and reported as CANCELLED_LOADING.
					if (mCancelled
							|| (mPlaylistLoader != null && mPlaylistLoader.isCancelled())
							|| (mPlaylistExpander != null && mPlaylistExpander.isCancelled()))
					{
						writeStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent broadcast = new Intent();
								broadcast.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339985.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);

								// The current playlist is replaced before the broadcast goes out,
								// so receivers calling getCurrentPlaylist get the new one.
								mCurrentPlaylist = playlist;
								broadcast.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);

								sendBroadcast(broadcast);
							}
						}
						else
						{
							Intent broadcast = new Intent();
							broadcast.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339985.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// STATUS carries whatever loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcast.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS", mStatus.name());
							broadcast.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);

							sendBroadcast(broadcast);
						}
					}
				}
				else
				{
					writeStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339985.PlaylistManager.action.EXPAND".equals(action))
			{
				writeStatus(PlaylistStatus.EXPANDING);

				// Expansion starts from the current playlist; with none set, the result is
				// ERROR_EXPANDING and an error broadcast carrying only the status.
				playlist = mCurrentPlaylist;

				if (playlist != null)
				{
					String id = playlist.id;
					Playlist expandedPlaylist = null;

					// Each of the four resource ids falls back to 0, which is not a valid resource
					// id, so getResources().getStringArray gets no usable array unless the sender
					// supplies all four extras.
					int filesArrayResId = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesArrayResId = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsArrayResId = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesArrayResId = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					String filename = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
					// The save flag is read only when the filename is neither null nor empty.
					boolean save = (filename != null && !"".equals(filename)) ? intent.getBooleanExtra(
							"com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;

					// Checking before reading resources avoids expanding at all when CANCEL
					// arrived before this request started.
					if (mCancelled)
					{
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else
					{
						if (playlist != null)
						{
							Resources res = getResources();
							if (res != null)
							{
								// The expander takes the id and title; description, author and
								// image are copied onto it so the expanded playlist keeps them.
								mPlaylistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

								if (mPlaylistExpander != null)
								{
									String[] files = res.getStringArray(filesArrayResId);
									String[] titles = res.getStringArray(titlesArrayResId);
									String[] descriptions = res.getStringArray(descriptionsArrayResId);
									String[] types = res.getStringArray(typesArrayResId);

									mPlaylistExpander.description = playlist.description;
									mPlaylistExpander.author = playlist.author;
									mPlaylistExpander.image = playlist.image;

									expandedPlaylist = mPlaylistExpander.expand(files, titles, descriptions,
											types).build();
								}
							}
						}
					}

					// Checked again after expansion because CANCEL may have arrived while expand
					// was running; a finished result is then dropped.
					if (mCancelled || (mPlaylistExpander != null && mPlaylistExpander.isCancelled()))
					{
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else if (expandedPlaylist != null)
					{
						writeStatus(PlaylistStatus.EXPANDED);

						if (expandedPlaylist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339985.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							mCurrentPlaylist = expandedPlaylist;
							broadcast.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

							sendBroadcast(broadcast);
						}

						// Saving runs after the EXPANDED status and broadcast, so a failed save
						// reports ERROR_SAVING without undoing the new current playlist.
						if (save)
						{
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						writeStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
				else
				{
					writeStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339985.PlaylistManager.action.SAVE".equals(action))
			{
				// SAVING is written here and again inside savePlaylist unless the arguments are
				// rejected, in which case ERROR_SAVING replaces it.
				writeStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
				savePlaylist(mCurrentPlaylist, filename);
			}
			else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339985.PlaylistManager.action.CANCEL".equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect while an earlier
	 * request is still being handled on the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();

			if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339985.PlaylistManager.action.CANCEL".equals(action))
			{
				mCancelled = true;

				if (mPlaylistLoader != null)
				{
					mPlaylistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (mPlaylistExpander != null)
				{
					mPlaylistExpander.cancel();
				}

				// stopSelf asks the system to stop the service; onDestroy then cancels the loader
				// and expander again if they are still running or pending.
				stopSelf();
			}
		}

		// IntentService's implementation queues the intent for onHandleIntent, so CANCEL also
		// reaches that method, where it is ignored.
		return super.onStartCommand(intent, flags, startId);
	}
}
