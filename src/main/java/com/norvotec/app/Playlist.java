/*
 * Holds an immutable playlist: its fields are final, and tracks is an unmodifiable copy made in
 * the constructor. Builder collects tracks from parallel string arrays and builds a playlist from
 * them. PlaylistStore is the mutable, file-backed form that load fills and Playlist(store,
 * context) turns into a playlist, while PlaylistStore(Playlist) goes the other way for save.
 * Builder and PlaylistStore both publish a volatile state that other threads read, and another
 * thread can cancel either of them between tracks.
 */
package com.norvotec.app;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its fixed part and its tracks. Builder makes one from string arrays, and
 * PlaylistStore loads and saves one in an app-private file.
 */
public class Playlist {

	public final String playlistId;
	public final int version;
	public final String name;
	public final String author;
	public final String description;
	public final String language;
	public final List<Track> tracks;

	public static class Track {

		public final String file;
		public final String title;
		public final String description;
		public final String type;

		Track(String file, String title, String description, String type) {

			this.file = file;
			this.title = title;
			this.description = description;
			this.type = type;

		}

	}

	private Playlist(String playlistId, int version, String name, String author, String description, String language, List<Track> tracks) {

		this.playlistId = playlistId;
		this.version = version;
		this.name = name;
		this.author = author;
		this.description = description;
		this.language = language;
		// Copying before wrapping keeps later changes to the builder's or the store's list out of
		// this playlist.
		this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));

	}

	/**
	 * The playlist held by a store that has been loaded.
	 */
	public Playlist(PlaylistStore store, Context context) {

		// Takes the store's fields as they are, so it belongs after a load that ended in LOADED;
		// after FAILED or CANCELLED they can be defaults or partly read.
		this(store.playlistId, store.version, store.name, store.author, store.description, store.language, store.tracks);

	}

	/**
	 * Makes a playlist from its fixed part and from string arrays of tracks. A cancel, from
	 * another thread, stops withFiles and build.
	 */
	public static class Builder {

		public enum ExpandState { READY, EXPANDING, BUILDING, BUILT, CANCELLED }

		public volatile ExpandState state = ExpandState.READY;

		public String name = "";
		public String author = "";
		public String description = "";
		public String language = "";

		private final String playlistId;
		private final int version;
		private final List<Track> tracks = new ArrayList<>();
		private volatile boolean cancelled = false;

		public Builder(String playlistId, int version) {

			this.playlistId = playlistId;
			this.version = version;

		}

		/**
		 * Appends one track for each file. A title, description or type missing from its array
		 * is left empty.
		 */
		public Builder withFiles(String[] files, String[] titles, String[] descriptions, String[] types) {

			if( ! this.cancelled ) {

				this.state = ExpandState.EXPANDING;

				// A cancel from another thread stops the loop before the next track, and the
				// tracks already added stay.
				for( int i = 0; i < files.length && ! this.cancelled; i++ ) {

					this.tracks.add(new Track(files[i], item(titles, i), item(descriptions, i), item(types, i)));

				}

			}

			return this;

		}

		private static String item(String[] array, int index) {

			// Example: with three files and two titles, the third track's title is empty.
			return index < array.length ? array[index] : "";

		}

		/**
		 * The playlist, or null once cancelled.
		 */
		public Playlist build() {

			if( this.cancelled ) {

				return null;

			}

			this.state = ExpandState.BUILDING;

			// The constructor copies tracks, so the builder can take more withFiles calls
			// afterwards without changing this playlist.
			Playlist playlist = new Playlist(this.playlistId, this.version, this.name, this.author, this.description, this.language, this.tracks);

			this.state = ExpandState.BUILT;

			return playlist;

		}

		public void cancel() {

			this.cancelled = true;
			this.state = ExpandState.CANCELLED;

		}

		public boolean isCancelled() {

			return this.cancelled;

		}

	}

	/**
	 * A playlist as it is kept in an app-private file, with the time it was saved. Setting state
	 * to CANCELLED from another thread stops a load or save that is running.
	 */
	public static class PlaylistStore {

		public enum FileState { READY, LOADING, LOADED, SAVING, SAVED, CANCELLED, FAILED }

		// Marks the start of a playlist file.
		private static final String HEADER = "playlist";

		/**
		 * load and save write this field, and another thread sets it to CANCELLED to stop them;
		 * they check it between tracks.
		 */
		public volatile FileState state = FileState.READY;

		/**
		 * The time the file was saved, in milliseconds since the epoch.
		 */
		public long timestamp = 0L;

		String playlistId = "";
		int version = 0;
		String name = "";
		String author = "";
		String description = "";
		String language = "";
		final List<Track> tracks = new ArrayList<>();

		public PlaylistStore() {

		}

		public PlaylistStore(Playlist playlist) {

			this.playlistId = playlist.playlistId;
			this.version = playlist.version;
			this.name = playlist.name;
			this.author = playlist.author;
			this.description = playlist.description;
			this.language = playlist.language;
			this.tracks.addAll(playlist.tracks);

		}

		public boolean isCancelled() {

			return this.state == FileState.CANCELLED;

		}

		/**
		 * Throws FileNotFoundException for a missing file and IOException for one that can't be
		 * read. Content that can't be used ends in FAILED.
		 */
		public void load(Context context, String filename) throws IOException {

			this.state = FileState.LOADING;

			DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));

			try {

				// A file that does not start with the header ends in FAILED, with every field left
				// as it was.
				if( ! HEADER.equals(in.readUTF()) ) {

					this.state = FileState.FAILED;

					return;

				}

				// Fields are read in the order save writes them: header, timestamp, id, version,
				// name, author, description, language, track count, then four strings per track.
				this.timestamp = in.readLong();
				this.playlistId = in.readUTF();
				this.version = in.readInt();
				this.name = in.readUTF();
				this.author = in.readUTF();
				this.description = in.readUTF();
				this.language = in.readUTF();

				// The list is cleared only after the fixed part is read, so an early end of file
				// there keeps the previous tracks but may leave some fixed fields replaced.
				this.tracks.clear();

				for( int count = in.readInt(); count > 0; count-- ) {

					// A cancel returns with the tracks read so far and state left as CANCELLED.
					if( this.isCancelled() ) {

						return;

					}

					// Java evaluates the arguments left to right, so the four reads fill file,
					// title, description and type in the order save wrote them.
					this.tracks.add(new Track(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));

				}

				// The check keeps a CANCELLED set by another thread after the loop from being
				// replaced by LOADED.
				if( this.state == FileState.LOADING ) {

					this.state = FileState.LOADED;

				}

			} catch(final EOFException | UTFDataFormatException e) {

				// A file that ends early or holds malformed text is reported through state, not
				// thrown; other IOExceptions still propagate.
				this.state = FileState.FAILED;

			} finally {

				in.close();

			}

		}

		public void save(Context context, String filename) throws IOException {

			this.state = FileState.SAVING;

			// The timestamp is set before writing, so the same value is in the file and in this
			// store.
			this.timestamp = System.currentTimeMillis();

			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));

			try {

				out.writeUTF(HEADER);
				out.writeLong(this.timestamp);
				out.writeUTF(this.playlistId);
				out.writeInt(this.version);
				out.writeUTF(this.name);
				out.writeUTF(this.author);
				out.writeUTF(this.description);
				out.writeUTF(this.language);
				// The full count is written before the tracks, so a save cancelled part way leaves
				// a file whose count exceeds its tracks, and loading that file ends in FAILED at
				// end of file.
				out.writeInt(this.tracks.size());

				for( Track track : this.tracks ) {

					if( this.isCancelled() ) {

						return;

					}

					out.writeUTF(track.file);
					out.writeUTF(track.title);
					out.writeUTF(track.description);
					out.writeUTF(track.type);

				}

				// The same guard as in load: a CANCELLED set after the loop is not replaced by
				// SAVED.
				if( this.state == FileState.SAVING ) {

					this.state = FileState.SAVED;

				}

			} finally {

				out.close();

			}

		}

	}

}
