package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with a current index, a shuffle order and the modes that drive advance() and
 * previous(). Built by PlaylistExpander; saved and loaded by PlaylistLoader.
 */
public class Playlist {

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum AdvanceReason { MANUAL }

	public enum PlaylistSource { AUTOMATIC }

	private static final Random RANDOM = new Random();

	public String id;
	public String title;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	/** Asset folder that asset track uris are relative to; null or "" for none. */
	public String folder;
	public PlaylistSource source;
	public String description;
	public String author;
	public String image;
	public String info;
	public String category;
	public String version;
	public String language;
	public String created;
	public String updated;
	public String location;
	public String baseUrl;
	public String extras;

	private final List<AudioItem> items;
	/** Play order for SHUFFLE: order[k] is the row played k-th. */
	private int[] order;
	private int currentIndex;

	Playlist(List<AudioItem> items) {
		this.items = Collections.unmodifiableList(new ArrayList<AudioItem>(items));
		order = new int[this.items.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
		currentIndex = this.items.isEmpty() ? -1 : 0;
	}

	/** True when any entry of the track types array is an expandable remote playlist file. */
	public static boolean isExpandable(Context ctx, int typesResId, int filesResId) {
		for (String type : ctx.getResources().getStringArray(typesResId)) {
			if (AudioItem.TrackType.fromString(type) == AudioItem.TrackType.PLAYLIST) {
				return true;
			}
		}
		return false;
	}

	/** Called before comparing lists; the lists keep no cached state, so there is nothing to do. */
	public static void prepare() {
	}

	public int size() {
		return items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isCurrentIndex(int index) {
		return index != -1 && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int indexOf(AudioItem item) {
		return items.indexOf(item);
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Moves the selection to the next track in play order. Past the last track it wraps round when
	 * a repeat mode is on; otherwise it stays on the last track.
	 */
	public void advance(AdvanceReason reason) {
		step(1);
	}

	/** Moves the selection to the previous track, wrapping round at the first as advance() does. */
	public void previous() {
		step(-1);
	}

	private void step(int delta) {
		int n = items.size();
		if (n == 0) {
			return;
		}
		int position = positionOf(currentIndex);
		if (position == -1) {
			currentIndex = rowAt(delta > 0 ? 0 : n - 1);
			return;
		}
		int next = position + delta;
		if (next < 0 || next >= n) {
			if (repeatMode == RepeatMode.OFF) {
				return;
			}
			next = (next + n) % n;
		}
		currentIndex = rowAt(next);
	}

	private int rowAt(int position) {
		return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
	}

	private int positionOf(int row) {
		if (!isValidIndex(row)) {
			return -1;
		}
		if (shuffleMode != ShuffleMode.SHUFFLE) {
			return row;
		}
		for (int k = 0; k < order.length; k++) {
			if (order[k] == row) {
				return k;
			}
		}
		return -1;
	}

	/** Draws a new play order that starts with the current track. */
	public void shuffle() {
		int[] newOrder = new int[order.length];
		for (int i = 0; i < newOrder.length; i++) {
			newOrder[i] = i;
		}
		for (int i = newOrder.length - 1; i > 0; i--) {
			int j = RANDOM.nextInt(i + 1);
			int t = newOrder[i];
			newOrder[i] = newOrder[j];
			newOrder[j] = t;
		}
		for (int k = 0; k < newOrder.length; k++) {
			if (newOrder[k] == currentIndex) {
				newOrder[k] = newOrder[0];
				newOrder[0] = currentIndex;
				break;
			}
		}
		order = newOrder;
	}

	/** True when other is the same playlist: the same id and the same tracks. */
	public boolean isSameAs(Playlist other) {
		return other != null && (id == null ? other.id == null : id.equals(other.id))
			&& items.equals(other.items);
	}

	/** True only for this very object. */
	public boolean matches(Object other) {
		return this == other;
	}

	/** True when other holds the same tracks in the same play order. */
	public boolean hasSameOrder(Playlist other) {
		return other != null && items.equals(other.items) && Arrays.equals(order, other.order);
	}

	/** Builds a Playlist from a screen's resource arrays or, on a manager's worker, expands one. */
	public static class PlaylistExpander {
		private static final int PENDING = 0;
		private static final int RUNNING = 1;
		private static final int DONE = 2;

		public String id;
		public String title;
		public PlaylistSource source;
		public ShuffleMode shuffleMode;
		public RepeatMode repeatMode;
		public String ownerClassName;
		public String description;
		public String author;
		public String image;
		public String info;
		public String category;
		public String version;
		public String language;
		public String created;
		public String updated;
		public String location;
		public String baseUrl;
		public String extras;

		private final List<AudioItem> tracks = new ArrayList<AudioItem>();
		private volatile int phase = PENDING;
		private volatile boolean cancelled;
		private boolean failed;

		/** For a screen: tracks come from fromResources(), or none for a bare skeleton. */
		public PlaylistExpander(Context ctx) {
		}

		public PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/** Adds the tracks the four string arrays name, as they are (no entry is fetched). */
		public PlaylistExpander fromResources(Context ctx, int filesResId, int titlesResId,
				int descriptionsResId, int trackTypesResId) {
			Resources res = ctx.getResources();
			String[] files = res.getStringArray(filesResId);
			String[] titles = res.getStringArray(titlesResId);
			String[] descriptions = res.getStringArray(descriptionsResId);
			String[] types = res.getStringArray(trackTypesResId);
			for (int i = 0; i < files.length; i++) {
				tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
					AudioItem.TrackType.fromString(at(types, i))));
			}
			return this;
		}

		/**
		 * Adds the tracks the arrays name; an expandable entry is fetched over HTTP and replaced by
		 * the tracks it lists (one URI a line, lines starting with # skipped). Blocks; run it off
		 * the main thread. A failed fetch makes build() return null.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
				String[] trackTypes) {
			phase = RUNNING;
			try {
				for (int i = 0; i < files.length && !cancelled; i++) {
					AudioItem.TrackType type = AudioItem.TrackType.fromString(at(trackTypes, i));
					if (type != AudioItem.TrackType.PLAYLIST) {
						tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
						continue;
					}
					for (String uri : fetchLines(files[i])) {
						String name = uri.substring(uri.lastIndexOf('/') + 1);
						tracks.add(new AudioItem(uri, name, at(titles, i), AudioItem.TrackType.REMOTE));
					}
				}
			}
			catch (IOException e) {
				e.printStackTrace();
				failed = true;
			}
			return this;
		}

		private List<String> fetchLines(String address) throws IOException {
			URL base = new URL(address);
			HttpURLConnection connection = (HttpURLConnection) base.openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			List<String> lines = new ArrayList<String>();
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + address);
				}
				BufferedReader reader = new BufferedReader(
					new InputStreamReader(connection.getInputStream(), "UTF-8"));
				String line;
				while ((line = reader.readLine()) != null && !cancelled) {
					line = line.trim();
					if (line.length() > 0 && !line.startsWith("#")) {
						lines.add(new URL(base, line).toString());
					}
				}
			}
			finally {
				connection.disconnect();
			}
			return lines;
		}

		private static String at(String[] array, int i) {
			return array != null && i < array.length ? array[i] : "";
		}

		/** The playlist built so far; null after cancel() or a failed expand(). */
		public Playlist build() {
			phase = DONE;
			if (cancelled || failed) {
				return null;
			}
			Playlist playlist = new Playlist(tracks);
			playlist.id = id;
			playlist.title = title;
			playlist.source = source;
			if (shuffleMode != null) {
				playlist.shuffleMode = shuffleMode;
			}
			if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
			if (repeatMode != null) {
				playlist.repeatMode = repeatMode;
			}
			playlist.description = description;
			playlist.author = author;
			playlist.image = image;
			playlist.info = info;
			playlist.category = category;
			playlist.version = version;
			playlist.language = language;
			playlist.created = created;
			playlist.updated = updated;
			playlist.location = location;
			playlist.baseUrl = baseUrl;
			playlist.extras = extras;
			return playlist;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isPending() {
			return phase == PENDING;
		}

		public boolean isRunning() {
			return phase == RUNNING;
		}

		/** Safe to call from another thread: expand() stops at the next track or line. */
		public void cancel() {
			cancelled = true;
		}
	}

	/**
	 * Saves a playlist to, and loads it from, a JSON file in app-private storage. The file holds
	 * the save time ("timestamp", epoch ms) beside the list.
	 */
	public static class PlaylistLoader {

		public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		public volatile LoaderState state = LoaderState.PENDING;
		/** The save time read by load(), in epoch ms. */
		public long timestamp;

		private final Playlist playlist;
		private JSONObject loaded;

		public PlaylistLoader() {
			this(null);
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		private void setState(LoaderState newState) {
			if (state != LoaderState.CANCELLED) {
				state = newState;
			}
		}

		/**
		 * Reads the file and its save time. Throws FileNotFoundException when it does not exist and
		 * IOException when it cannot be read. Returns early once cancelled.
		 */
		public void load(Context ctx, String fileName) throws IOException {
			setState(LoaderState.RUNNING);
			try {
				InputStream in = ctx.openFileInput(fileName);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try {
					byte[] buffer = new byte[8192];
					int n;
					while ((n = in.read(buffer)) != -1 && !isCancelled()) {
						bytes.write(buffer, 0, n);
					}
				}
				finally {
					in.close();
				}
				if (isCancelled()) {
					return;
				}
				loaded = new JSONObject(bytes.toString("UTF-8"));
				timestamp = loaded.getLong("timestamp");
				setState(LoaderState.DONE);
			}
			catch (JSONException e) {
				setState(LoaderState.FAILED);
				throw new IOException("Bad playlist file " + fileName, e);
			}
			catch (IOException e) {
				setState(LoaderState.FAILED);
				throw e;
			}
		}

		/** The playlist of the file load() read. */
		public Playlist readPlaylist(Context ctx) throws IOException {
			if (loaded == null) {
				throw new IOException("No playlist file loaded");
			}
			try {
				JSONArray array = loaded.getJSONArray("items");
				List<AudioItem> items = new ArrayList<AudioItem>();
				for (int i = 0; i < array.length(); i++) {
					JSONObject entry = array.getJSONObject(i);
					AudioItem item = new AudioItem(entry.getString("uri"), entry.optString("title"),
						entry.optString("description"), AudioItem.TrackType.fromString(entry.optString("type")));
					item.artist = entry.optString("artist");
					item.album = entry.optString("album");
					item.year = entry.optString("year");
					items.add(item);
				}
				Playlist playlist = new Playlist(items);
				playlist.id = optString(loaded, "id");
				playlist.title = optString(loaded, "title");
				playlist.folder = optString(loaded, "folder");
				playlist.description = optString(loaded, "description");
				playlist.author = optString(loaded, "author");
				playlist.image = optString(loaded, "image");
				playlist.info = optString(loaded, "info");
				playlist.category = optString(loaded, "category");
				playlist.version = optString(loaded, "version");
				playlist.language = optString(loaded, "language");
				playlist.created = optString(loaded, "created");
				playlist.updated = optString(loaded, "updated");
				playlist.location = optString(loaded, "location");
				playlist.baseUrl = optString(loaded, "baseUrl");
				playlist.extras = optString(loaded, "extras");
				if (loaded.has("source")) {
					playlist.source = PlaylistSource.valueOf(loaded.getString("source"));
				}
				playlist.shuffleMode = ShuffleMode.valueOf(loaded.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
				playlist.repeatMode = RepeatMode.valueOf(loaded.optString("repeatMode", RepeatMode.OFF.name()));
				if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
					playlist.shuffle();
				}
				return playlist;
			}
			catch (JSONException | IllegalArgumentException e) {
				throw new IOException("Bad playlist file", e);
			}
		}

		private static String optString(JSONObject json, String key) {
			return json.isNull(key) ? null : json.optString(key);
		}

		/** Writes the playlist given to the constructor, stamped with the current time. */
		public void save(Context ctx, String fileName) throws IOException {
			setState(LoaderState.RUNNING);
			try {
				JSONObject json = new JSONObject();
				json.put("timestamp", System.currentTimeMillis());
				json.put("id", playlist.id);
				json.put("title", playlist.title);
				json.put("folder", playlist.folder);
				json.put("description", playlist.description);
				json.put("author", playlist.author);
				json.put("image", playlist.image);
				json.put("info", playlist.info);
				json.put("category", playlist.category);
				json.put("version", playlist.version);
				json.put("language", playlist.language);
				json.put("created", playlist.created);
				json.put("updated", playlist.updated);
				json.put("location", playlist.location);
				json.put("baseUrl", playlist.baseUrl);
				json.put("extras", playlist.extras);
				if (playlist.source != null) {
					json.put("source", playlist.source.name());
				}
				json.put("shuffleMode", playlist.shuffleMode.name());
				json.put("repeatMode", playlist.repeatMode.name());
				JSONArray array = new JSONArray();
				for (AudioItem item : playlist.items) {
					JSONObject entry = new JSONObject();
					entry.put("uri", item.uri);
					entry.put("title", item.title);
					entry.put("description", item.description);
					entry.put("type", item.type.name());
					entry.put("artist", item.artist);
					entry.put("album", item.album);
					entry.put("year", item.year);
					array.put(entry);
				}
				json.put("items", array);

				// Written beside the target and renamed over it, so a reader never sees half a file.
				File target = ctx.getFileStreamPath(fileName);
				File temp = new File(target.getPath() + ".tmp");
				FileOutputStream out = new FileOutputStream(temp);
				try {
					out.write(json.toString().getBytes("UTF-8"));
				}
				finally {
					out.close();
				}
				if (!temp.renameTo(target)) {
					throw new IOException("Cannot write " + target);
				}
				setState(LoaderState.DONE);
			}
			catch (JSONException e) {
				setState(LoaderState.FAILED);
				throw new IOException("Cannot write playlist " + fileName, e);
			}
			catch (IOException e) {
				setState(LoaderState.FAILED);
				throw e;
			}
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}
	}
}
