/*
 * Shows a playlist's rows and keeps them in step with the audio cache. The constructor binds to
 * AudioCacheService and registers a receiver for its broadcasts; both connecting and receiving
 * just redraw every row. Each bind reads the current index and playback state from the playlist
 * itself, and the cache entry from the bound service. A long press calls createContextMenu, which
 * picks actions from the same two sources. Everything set up in the constructor is undone in
 * onActivityDestroyed, so the adapter must not be used after its activity ends.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's playlist. Each row shows its track's title and description, marks the
 * current track with its playback state, and shows the track's cache state, read from
 * AudioCacheService. A tap goes to ItemClickListener.onItemClick; a long press opens the row's
 * context menu with the playback and download actions the screens handle (group = action,
 * item id = position), followed by the screen's own items.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	public interface ContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	private final Activity activity;
	private final ContextMenuListener menuListener;
	private final ItemClickListener clickListener;
	private final int rowLayoutResId;
	/**
	 * May be null; the adapter then has no rows until setPlaylist supplies one.
	 */
	private Playlist playlist;

	/**
	 * Null until the binding connects and again after a disconnect or teardown; each reader checks
	 * it, so rows drawn meanwhile simply show no cache part.
	 */
	private AudioCacheService cacheService;
	private final ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			// Rows bound before the connection had no cache data, so all are redrawn once it
			// arrives.
			notifyDataSetChanged();
		}
		public void onServiceDisconnected(ComponentName name) {
			cacheService = null;
		}
	};

	/** Cache changes redraw the rows. */
	private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			notifyDataSetChanged();
		}
	};

	/** The binding and the receiver live as long as the activity. */
	private final Application.ActivityLifecycleCallbacks lifecycle = new Application.ActivityLifecycleCallbacks() {
		public void onActivityDestroyed(Activity a) {
			// Callbacks on the Application fire for every activity, so only this adapter's own
			// activity triggers the teardown.
			if (a == activity) {
				// Removing the callback too means the Application keeps no reference to this
				// adapter after the screen is gone.
				activity.getApplication().unregisterActivityLifecycleCallbacks(this);
				activity.unregisterReceiver(cacheReceiver);
				activity.unbindService(cacheConnection);
				cacheService = null;
			}
		}
		public void onActivityCreated(Activity a, Bundle b) {}
		public void onActivityStarted(Activity a) {}
		public void onActivityResumed(Activity a) {}
		public void onActivityPaused(Activity a) {}
		public void onActivityStopped(Activity a) {}
		public void onActivitySaveInstanceState(Activity a, Bundle b) {}
	};

	public PlaylistAdapter(Activity activity, ContextMenuListener menuListener, ItemClickListener clickListener,
			Playlist playlist, int rowLayoutResId) {
		this.activity = activity;
		this.menuListener = menuListener;
		this.clickListener = clickListener;
		this.playlist = playlist;
		this.rowLayoutResId = rowLayoutResId;

		// Without BIND_AUTO_CREATE: the cache service is whatever the screens started.
		activity.bindService(new Intent(activity, AudioCacheService.class), cacheConnection, 0);
		// Any of the three cache actions causes a full redraw; the intent's contents are not read.
		IntentFilter filter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.broadcast.STATUS_CHANGE");
		filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.broadcast.DELETED");
		filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.broadcast.LOADED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// From API 33 a receiver registered at runtime must say whether it is exported; not
		// exported keeps out broadcasts from other apps.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			activity.registerReceiver(cacheReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			activity.registerReceiver(cacheReceiver, filter);
		}
		activity.getApplication().registerActivityLifecycleCallbacks(lifecycle);
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/** The track at position, or null when there is none. */
	public Object getItem(int position) {
		// Playlist.getItem already rejects bad indexes; this check is needed for the null-playlist
		// case.
		if (playlist == null || position < 0 || position >= playlist.size()) {
			return null;
		}
		return playlist.getItem(position);
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(rowLayoutResId, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = (AudioItem)getItem(position);
		// A missing item leaves the recycled row's old contents untouched.
		if (item == null) {
			return;
		}
		// When the playlist has no current track its index is -1, which matches no position, so no
		// row is marked.
		boolean current = isCurrent(position);
		holder.itemView.setActivated(current);
		// An empty or null title falls back to the track's uri, so the row is never blank.
		holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		// The description and status views are optional in the row layout; when absent they are
		// null and are skipped.
		if (holder.description != null) {
			boolean hasDescription = item.description != null && item.description.length() > 0;
			holder.description.setText(hasDescription ? item.description : "");
			holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
		}
		if (holder.status != null) {
			String status = statusText(item, current);
			holder.status.setText(status);
			// An empty status hides the view, so a row that is neither current nor cached takes no
			// extra space.
			holder.status.setVisibility(status.length() > 0 ? View.VISIBLE : View.GONE);
		}
	}

	private boolean isCurrent(int position) {
		return playlist != null && position == playlist.getCurrentIndex();
	}

	private AudioService.PlaybackState playbackState() {
		return playlist != null ? playlist.playbackState : null;
	}

	private CacheItem cacheItem(AudioItem item) {
		// hasItem is checked first; an unbound service or an unknown uri both give null, meaning
		// "not cached".
		return cacheService != null && cacheService.hasItem(item.uri) ? cacheService.getItem(item.uri) : null;
	}

	/** "Playing · Downloaded · Resumes at 1:05": each part only when it applies. */
	private String statusText(AudioItem item, boolean current) {
		StringBuilder text = new StringBuilder();
		AudioService.PlaybackState state = playbackState();
		// For example, the current row while Playing with a saved copy gives the Playing text, the
		// separator, then the Downloaded text. Stopped and any other state add nothing.
		if (current && state != null) {
			switch (state) {
			case Preparing: append(text, R.string.row_status_preparing); break;
			case Playing: append(text, R.string.row_status_playing); break;
			case Paused: append(text, R.string.row_status_paused); break;
			default: break;
			}
		}
		CacheItem cached = cacheItem(item);
		if (cached != null) {
			// A saved copy takes priority, so a saved item never shows a queued, downloading or
			// failed state.
			if (cached.saved) {
				append(text, R.string.row_status_downloaded);
			} else if (cached.state == CacheItem.CacheState.QUEUED) {
				append(text, R.string.row_status_queued);
			} else if (cached.state == CacheItem.CacheState.DOWNLOADING) {
				append(text, R.string.row_status_downloading);
			} else if (cached.state == CacheItem.CacheState.ERROR) {
				append(text, R.string.row_status_download_failed);
			} else if (cached.state == CacheItem.CacheState.CANCELLED) {
				append(text, R.string.row_status_download_cancelled);
			}
			// The position part can appear on any cached row, not only the current one, but never
			// on a live stream.
			if (cached.progress > 0 && !item.type.isLiveStream()) {
				if (text.length() > 0) {
					text.append(activity.getString(R.string.row_status_separator));
				}
				text.append(activity.getString(R.string.row_status_position, TimeFormatter.format(cached.progress)));
			}
		}
		return text.toString();
	}

	private void append(StringBuilder text, int resId) {
		if (text.length() > 0) {
			text.append(activity.getString(R.string.row_status_separator));
		}
		text.append(activity.getString(resId));
	}

	/** Adds the row actions that suit the row's state; the screen adds its own items after them. */
	void createContextMenu(ContextMenu menu, int position) {
		AudioItem item = (AudioItem)getItem(position);
		if (item != null) {
			// Only the current row takes the playback state; every other row is treated as idle
			// and gets Play.
			AudioService.PlaybackState state = isCurrent(position) ? playbackState() : null;
			boolean live = item.type.isLiveStream();
			if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
				// Groups: 11 download and play, 12 download, 13 cancel download, 14 play, 15
				// resume, 16 pause, 17 stop, 18 rewind, 19 delete download. The item id is the row
				// position, so the handler can tell which track was pressed.
				menu.add(16, position, 0, R.string.audio_context_menu_pause);
				menu.add(17, position, 0, R.string.audio_context_menu_stop);
			} else if (state == AudioService.PlaybackState.Paused) {
				menu.add(15, position, 0, R.string.audio_context_menu_resume);
				menu.add(17, position, 0, R.string.audio_context_menu_stop);
			} else {
				menu.add(14, position, 0, R.string.audio_context_menu_play);
			}
			CacheItem cached = cacheItem(item);
			// Rewind is offered while playing or paused, or when a cached position exists; it is
			// never offered for a live stream.
			if (!live && (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Paused
					|| (cached != null && cached.progress > 0))) {
				menu.add(18, position, 0, R.string.audio_context_menu_rewind);
			}
			// The download actions depend on the cache: delete when saved, cancel while queued or
			// downloading, and otherwise both download choices, including after an error or a
			// cancel.
			if (item.isDownloadable() && !live) {
				if (cached != null && cached.saved) {
					menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
				} else if (cached != null && (cached.state == CacheItem.CacheState.QUEUED
						|| cached.state == CacheItem.CacheState.DOWNLOADING)) {
					menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				} else {
					menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
					menu.add(12, position, 0, R.string.audio_context_menu_download);
				}
			}
		}
		// The screen's items are added even when the position has no track.
		if (menuListener != null) {
			menuListener.onCreateItemContextMenu(menu, position);
		}
	}

	public class RowHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;
		final TextView status;

		RowHolder(View row) {
			super(row);
			// Each lookup returns null when the layout lacks that id; the binding code allows this
			// for description and status.
			title = (TextView)row.findViewById(R.id.row_title);
			description = (TextView)row.findViewById(R.id.row_description);
			status = (TextView)row.findViewById(R.id.row_status);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {
			// While a layout change is pending the position is NO_POSITION, and the tap is then
			// ignored rather than sent for a row that may be gone.
			int position = getAdapterPosition();
			if (clickListener != null && position != RecyclerView.NO_POSITION) {
				clickListener.onItemClick(position);
			}
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			int position = getAdapterPosition();
			if (position != RecyclerView.NO_POSITION) {
				createContextMenu(menu, position);
			}
		}
	}
}
