/*
 * Holds a playlist's header fields and an ordered list of immutable tracks, along with two
 * builders. PlaylistLoader reads or writes the JSON file in the app's private files, and
 * PlaylistExpander assembles a new playlist from parallel string arrays. Both builders have a
 * volatile state that another thread can set to cancelled, and they check it between steps rather
 * than being interrupted. Finished playlists come out through the private copy constructor, so
 * each result has its own track list.
 */
package com.selratro.rohani;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * A playlist and its tracks. Its file, in the app's own files, is a JSON object with the fields
 * below, "timestamp" (when it was saved, in ms) and "tracks", an array of objects with "file",
 * "title", "description" and "type".
 */
public class Playlist {

	public String id;
	public String name;
	public String title;
	public String description;
	public String subtitle;
	public String artwork;
	/**
	 * The list object is final, but its contents can change; copies share Track objects, which
	 * cannot change.
	 */
	public final List<Track> tracks = new ArrayList<>();

	public static class Track {
		public final String file;
		public final String title;
		public final String description;
		public final String trackType;

		Track(String file, String title, String description, String trackType) {
			this.file = file;
			this.title = title;
			this.description = description;
			this.trackType = trackType;
		}
	}

	private Playlist() {
	}

	/**
	 * Makes the playlist that the loader read.
	 */
	public Playlist(PlaylistLoader loader, Context context) {
		// The context is not used. The loader must hold a playlist, either from a successful load
		// or from the constructor that takes one; the result is a copy of it.
		this(loader.playlist);
	}

	/**
	 * Copies field values and track references into a new list, so later additions to either
	 * playlist leave the other unchanged.
	 */
	private Playlist(Playlist other) {
		id = other.id;
		name = other.name;
		title = other.title;
		description = other.description;
		subtitle = other.subtitle;
		artwork = other.artwork;
		tracks.addAll(other.tracks);
	}

	/**
	 * Reads a playlist file, or writes one.
	 */
	public static class PlaylistLoader {

		public enum LoaderState {
			PENDING, RUNNING, LOADED, CANCELLED, FAILED
		}

		/**
		 * Volatile because PlaylistManager sets CANCELLED from the main thread while load runs on
		 * its worker.
		 */
		public volatile LoaderState state = LoaderState.PENDING;
		/**
		 * When the file was saved, in ms since the epoch: the file's modification time if it does
		 * not say.
		 */
		public long timestamp;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public void load(Context context, String name) throws IOException {
			// A loader cancelled before it starts does nothing, leaving playlist null and
			// timestamp 0.
			if (isCancelled()) return;
			state = LoaderState.RUNNING;
			File file = context.getFileStreamPath(name);
			String text;
			// The whole file is read as one string. A missing file throws FileNotFoundException
			// and leaves the state RUNNING.
			try (InputStream in = context.openFileInput(name); Scanner s = new Scanner(in, "UTF-8")) {
				text = s.useDelimiter("\\A").hasNext() ? s.next() : "";
			}
			try {
				// Parse failures, including an empty file, are not thrown; they are reported
				// through the FAILED state.
				JSONObject o = new JSONObject(text);
				Playlist list = new Playlist();
				// id is the only required field. name falls back to the file name, and the other
				// text fields fall back to empty strings.
				list.id = o.getString("id");
				list.name = o.optString("name", name);
				list.title = o.optString("title");
				list.description = o.optString("description");
				list.subtitle = o.optString("subtitle");
				list.artwork = o.optString("artwork");
				JSONArray tracks = o.optJSONArray("tracks");
				// Without a tracks array the playlist has no tracks; missing track fields become
				// empty strings.
				for (int i = 0; tracks != null && i < tracks.length(); i++) {
					JSONObject t = tracks.getJSONObject(i);
					list.tracks.add(new Track(t.optString("file"), t.optString("title"),
						t.optString("description"), t.optString("type")));
				}
				// Example: a file with no timestamp that was last modified an hour ago gives a
				// timestamp one hour old, which PlaylistManager then compares with its maximum
				// age.
				timestamp = o.optLong("timestamp", file.lastModified());
				playlist = list;
				// A cancel that arrived during parsing keeps CANCELLED, even though playlist and
				// timestamp are already set.
				if (!isCancelled()) state = LoaderState.LOADED;
			} catch (JSONException ex) {
				state = LoaderState.FAILED;
			}
		}

		public void save(Context context, String name) throws IOException {
			// The same time goes into this field and into the file, so a load straight afterwards
			// sees the file as just saved.
			timestamp = System.currentTimeMillis();
			try {
				JSONArray tracks = new JSONArray();
				// Requires a playlist, as given to the constructor that takes one.
				for (Track t : playlist.tracks) {
					tracks.put(new JSONObject().put("file", t.file).put("title", t.title)
						.put("description", t.description).put("type", t.trackType));
				}
				// org.json drops a key whose value is null, so a null field is left out of the
				// file and a later load gives it its default.
				JSONObject o = new JSONObject().put("id", playlist.id).put("name", playlist.name)
					.put("title", playlist.title).put("description", playlist.description)
					.put("subtitle", playlist.subtitle).put("artwork", playlist.artwork)
					.put("timestamp", timestamp).put("tracks", tracks);
				try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
					// The file is indented by two spaces, and its whole content is replaced.
					out.write(o.toString(2).getBytes("UTF-8"));
				}
			} catch (JSONException ex) {
				throw new IOException(ex);
			}
		}
	}

	/**
	 * Builds a playlist from string arrays of track files, titles, descriptions and types.
	 */
	public static class PlaylistExpander {

		public enum ExpanderState {
			PENDING, RUNNING, EXPANDED, CANCELLED
		}

		public volatile ExpanderState state = ExpanderState.PENDING;
		public String title;
		public String description;
		public String subtitle;
		public String artwork;
		/**
		 * Holds the id, the name and the added tracks; the header fields are kept separately and
		 * applied only in build.
		 */
		private final Playlist playlist = new Playlist();

		public PlaylistExpander(String id, String name) {
			playlist.id = id;
			playlist.name = name;
		}

		public void cancel() {
			// Only the flag is set; addTracks notices it before its next track.
			state = ExpanderState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == ExpanderState.CANCELLED;
		}

		/**
		 * Adds a track for each file, with the title, description and type of the same index.
		 * Stops adding once cancelled.
		 */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] tracktypes) {
			// Tracks are appended, so a second call adds to those already there. titles,
			// descriptions and tracktypes need at least as many entries as files, or indexing
			// throws ArrayIndexOutOfBoundsException.
			if (isCancelled()) return this;
			state = ExpanderState.RUNNING;
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], tracktypes[i]));
			}
			// A cancel partway through leaves CANCELLED, and the tracks added so far stay.
			if (!isCancelled()) state = ExpanderState.EXPANDED;
			return this;
		}

		public Playlist build() {
			// Each build returns a fresh copy, so tracks added later do not reach an earlier
			// result; build also works after a cancel.
			Playlist list = new Playlist(playlist);
			list.title = title;
			list.description = description;
			list.subtitle = subtitle;
			list.artwork = artwork;
			return list;
		}
	}
}
