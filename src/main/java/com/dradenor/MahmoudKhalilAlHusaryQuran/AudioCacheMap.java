/*
 * Entries live in a HashMap keyed by track URI, and each access goes through the object lock.
 * Readers never add entries, while every setter creates one on first write through entry(). The
 * same HashMap is sent between components as a parcel and kept on disk with Java serialization.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.UUID;

/**
 * The audio cache: one CacheItem per track URI. Its methods are synchronized, since playlist
 * screens update it from worker threads while the service's receivers run on the main thread.
 * The listener is told of state changes outside the lock; it is neither parcelled nor saved.
 */
public class AudioCacheMap implements PlaylistLoader, Parcelable {

	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	private final HashMap<String, CacheItem> items;
	private CacheListener listener;

	public AudioCacheMap() {
		this(new HashMap<String, CacheItem>());
	}

	private AudioCacheMap(HashMap<String, CacheItem> items) {
		this.items = items;
	}

	/** Writes the entries to a file stream, for AudioCacheSaver. */
	public synchronized void writeTo(OutputStream out) throws IOException {
		ObjectOutputStream objects = new ObjectOutputStream(out);
		objects.writeObject(items);
		objects.flush();
	}

	/** Reads entries written by writeTo, for AudioCacheLoader. */
	@SuppressWarnings("unchecked")
	public static AudioCacheMap readFrom(InputStream in) throws IOException, ClassNotFoundException {
		return new AudioCacheMap((HashMap<String, CacheItem>) new ObjectInputStream(in).readObject());
	}

	/**
	 * Callers must hold the lock; each caller is synchronized or runs inside a synchronized block.
	 */
	private CacheItem entry(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem(uri);
			items.put(uri, item);
		}
		return item;
	}

	@Override
	public synchronized CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		// An unknown URI gets CacheItem.empty() and is not added, so hasItem stays false for it.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public synchronized boolean hasItem(String uri) {
		return items.containsKey(uri);
	}

	@Override
	public synchronized boolean isCached(String uri) {
		// Calling getItem here re-enters the lock the thread already holds, which Java allows.
		return getItem(uri).saved;
	}

	@Override
	public synchronized CacheItem.CacheState getItemState(String uri) {
		return getItem(uri).state;
	}

	@Override
	public synchronized String getItemPath(String uri) {
		return getItem(uri).path;
	}

	@Override
	public synchronized String getItemUrl(String uri) {
		return getItem(uri).url;
	}

	@Override
	public String generateItemPath(String uri) {
		String name = uri.substring(uri.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		String extension = dot >= 0 && name.length() - dot <= 5 ? name.substring(dot) : "";
		return new File(getCacheDirPath(), UUID.randomUUID() + extension).getPath();
	}

	/** The app's cache directory is Android's java.io.tmpdir; the files go into a folder of it. */
	@Override
	public String getCacheDirPath() {
		// The directory is not created here.
		return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
	}

	@Override
	public synchronized void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public synchronized void setItemProgress(String uri, int progress) {
		entry(uri).progress = progress;
	}

	@Override
	public void setItemProgressState(String uri, int progress, CacheItem.CacheState state) {
		// These are two separate locked calls, so another thread can see the new progress before
		// the new state.
		setItemProgress(uri, progress);
		setItemState(uri, state);
	}

	@Override
	public void setItemState(String uri, CacheItem.CacheState state) {
		CacheListener changeListener;
		synchronized (this) {
			CacheItem item = entry(uri);
			// A repeated state returns early so the listener hears only real changes; the entry is
			// still created.
			if (item.state == state) {
				return;
			}
			item.state = state;
			// The listener is read under the lock but called after it is released, so the callback
			// runs without holding it.
			changeListener = listener;
		}
		if (changeListener != null) {
			changeListener.onItemStateChanged(uri, state);
		}
	}

	@Override
	public synchronized void setItemPath(String uri, String path) {
		entry(uri).path = path;
	}

	@Override
	public synchronized void setItemSaved(String uri, boolean saved) {
		entry(uri).saved = saved;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public synchronized void writeToParcel(Parcel dest, int flags) {
		dest.writeSerializable(items);
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		@SuppressWarnings("unchecked")
		public AudioCacheMap createFromParcel(Parcel in) {
			// The receiving side gets a new map over the deserialized entries, with no listener
			// set.
			return new AudioCacheMap((HashMap<String, CacheItem>) in.readSerializable());
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
