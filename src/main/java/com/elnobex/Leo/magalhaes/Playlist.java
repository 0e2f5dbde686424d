/*
 * Defines an immutable playlist with its tracks and two ways to make one. Storage reads and writes
 * a playlist in a binary layout of a write time, six text fields, a track count and four text
 * fields per track, and load reads them in the order write writes them. Expander builds a playlist
 * from parallel arrays, one track per file. Both helpers carry a volatile state that another
 * thread can set to CANCELLED to stop them between tracks.
 */
package com.elnobex.Leo.magalhaes;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its id and name, the source it was expanded from and its tracks.
 */
final class Playlist {
    final String id;
    final String name;
    final String folder;
    final String artist;
    final String genre;
    final String album;
    final List<Track> tracks;

    private Playlist(String id, String name, String folder, String artist, String genre, String album, List<Track> tracks) {
        this.id = id;
        this.name = name;
        this.folder = folder;
        this.artist = artist;
        this.genre = genre;
        this.album = album;
        // The list is copied and wrapped, so later changes to a Storage or Expander list don't
        // reach this playlist.
        this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
    }

    /**
     * Makes the playlist from what the storage loaded.
     */
    Playlist(Storage storage, Context context) {
        this(storage.id, storage.name, storage.folder, storage.artist, storage.genre, storage.album, storage.tracks);
    }

    static final class Track {
        final String file;
        final String title;
        final String description;
        final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    /**
     * Loads a playlist from an app-private file, or writes one. A null text is stored as "".
     */
    static final class Storage {
        enum State { LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * Set to CANCELLED from another thread to stop a load.
         */
        volatile State state;
        /**
         * When the stored playlist was written.
         */
        long timestamp;
        String id;
        String name;
        String folder;
        String artist;
        String genre;
        String album;
        /**
         * Filled by load or by the copying constructor; Playlist copies it again when built from
         * it.
         */
        final List<Track> tracks = new ArrayList<>();

        Storage() {
        }

        Storage(Playlist playlist) {
            this.id = playlist.id;
            this.name = playlist.name;
            this.folder = playlist.folder;
            this.artist = playlist.artist;
            this.genre = playlist.genre;
            this.album = playlist.album;
            // Track fields are final, so sharing the Track objects lets neither side change the
            // other.
            this.tracks.addAll(playlist.tracks);
        }

        boolean isCancelled() {
            return this.state == State.CANCELLED;
        }

        /**
         * A missing file throws FileNotFoundException; a file that can't be read leaves FAILED.
         */
        void load(Context context, String filename) throws IOException {
            // A load cancelled before it starts reads nothing and leaves the state CANCELLED.
            if (isCancelled()) {
                return;
            }
            this.state = State.LOADING;
            // Opened before the try, so a missing file's FileNotFoundException reaches the caller
            // instead of setting FAILED.
            DataInputStream reader = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
            try {
                this.timestamp = reader.readLong();
                this.id = reader.readUTF();
                this.name = reader.readUTF();
                this.folder = reader.readUTF();
                this.artist = reader.readUTF();
                this.genre = reader.readUTF();
                this.album = reader.readUTF();
                // Tracks from an earlier load are cleared, so a reload does not append to them.
                this.tracks.clear();
                for (int count = reader.readInt(); count > 0; count--) {
                    if (isCancelled()) {
                        // Returns with only the tracks read so far and the state still CANCELLED;
                        // the finally still closes the reader.
                        return;
                    }
                    // Java evaluates arguments left to right, so the four reads fill file, title,
                    // description and type in the order write stores them.
                    this.tracks.add(new Track(reader.readUTF(), reader.readUTF(), reader.readUTF(), reader.readUTF()));
                }
                // A cancel that lands after the last track keeps CANCELLED instead of being
                // overwritten by DONE.
                if (!isCancelled()) {
                    this.state = State.DONE;
                }
            } catch (IOException ie) {
                // A truncated file ends in EOFException, which lands here as FAILED, keeping the
                // fields read so far.
                this.state = State.FAILED;
            } finally {
                reader.close();
            }
        }

        void write(DataOutputStream writer) throws IOException {
            // The stored time is the moment of writing, not the timestamp field.
            writer.writeLong(System.currentTimeMillis());
            writeText(writer, this.id);
            writeText(writer, this.name);
            writeText(writer, this.folder);
            writeText(writer, this.artist);
            writeText(writer, this.genre);
            writeText(writer, this.album);
            // The count must come before the tracks, because load reads it first to know how many
            // follow.
            writer.writeInt(this.tracks.size());
            for (Track track : this.tracks) {
                writeText(writer, track.file);
                writeText(writer, track.title);
                writeText(writer, track.description);
                writeText(writer, track.type);
            }
        }

        private static void writeText(DataOutputStream writer, String text) throws IOException {
            // writeUTF throws on null, hence the ""; it also throws UTFDataFormatException for a
            // text whose encoding exceeds 65535 bytes.
            writer.writeUTF(text != null ? text : "");
        }
    }

    /**
     * Builds a playlist with the given id and name from resource arrays, one track per file.
     */
    static final class Expander {
        enum State { WAITING, RUNNING, DONE, CANCELLED }

        volatile State state = State.WAITING;
        final String id;
        final String name;
        String folder;
        String artist;
        String genre;
        String album;
        private final List<Track> tracks = new ArrayList<>();

        Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * cancel and moveTo share the lock, so moveTo's check and set cannot interleave with a
         * cancel; once CANCELLED, the state never changes.
         */
        synchronized void cancel() {
            this.state = State.CANCELLED;
        }

        boolean isCancelled() {
            return this.state == State.CANCELLED;
        }

        private synchronized void moveTo(State next) {
            if (!isCancelled()) {
                this.state = next;
            }
        }

        /**
         * The other arrays give each file's title, description and type at the file's index; a
         * shorter array gives "".
         */
        Expander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            moveTo(State.RUNNING);
            // Cancellation is checked before each track, and the tracks added so far are kept.
            for (int i = 0; (i < files.length) && !isCancelled(); i++) {
                this.tracks.add(new Track(files[i], at(titles, i), at(descriptions, i), at(types, i)));
            }
            // After a cancel, this leaves CANCELLED in place.
            moveTo(State.DONE);
            return this;
        }

        private static String at(String[] values, int index) {
            // Example: three files and two titles give the third track a "" title.
            return (index < values.length) ? values[index] : "";
        }

        Playlist build() {
            // Copies the tracks at call time, so build() without expand() gives an empty playlist.
            return new Playlist(this.id, this.name, this.folder, this.artist, this.genre, this.album, this.tracks);
        }
    }
}
