/*
 * Reads audio metadata off the main thread and delivers the outcome on the main looper. Both entry
 * points queue a job on one shared single-thread executor, so reads run one at a time in
 * submission order. Each job calls read for the keys it needs, then posts a Runnable through
 * answer that calls the listener. read returns null only when opening or extracting throws a
 * RuntimeException, and the callers turn that null into ERROR_OPEN or the failure callback.
 */
package com.elnobex.Leo.magalhaes;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reads a track's metadata with MediaMetadataRetriever on a background thread and answers on the
 * main thread.
 */
final class TrackDataLoader {
    /**
     * The file can't be opened.
     */
    static final int ERROR_OPEN = -1;
    /**
     * The file holds no duration.
     */
    static final int ERROR_NO_DURATION = -3;

    interface PlaylistListener {
        void onLoaded(TrackData trackData);

        void onError(String filename, int errorCode);
    }

    /**
     * One thread serves every read from both methods and is never shut down here, so a slow file
     * delays every later request.
     */
    private static final ExecutorService READER = Executors.newSingleThreadExecutor();

    private TrackDataLoader() {
    }

    /**
     * Gives the listener the track's duration, or an error code.
     */
    static void loadData(final String path, final PlaylistListener listener) {
        READER.execute(new Runnable() {
            @Override
            public void run() {
                // values is null when the file couldn't be opened, and values[0] is null when it
                // opened but has no duration entry.
                String[] values = read(path, MediaMetadataRetriever.METADATA_KEY_DURATION);
                // -1 remains when parsing fails, so an unparsable string such as "abc" ends the
                // same way as a missing one. A negative string such as "-5" parses, but the check
                // below still rejects it.
                long duration = -1;
                if ((values != null) && (values[0] != null)) {
                    try {
                        duration = Long.parseLong(values[0].trim());
                    } catch (NumberFormatException ignored) {
                    }
                }
                // Only a duration of 0 or more becomes a result. Example: "185000 " trims to
                // 185000 and gives a TrackData, while -5 gives null.
                final TrackData trackData = (duration >= 0) ? new TrackData(duration) : null;
                // errorCode is worked out even on success but used only when trackData is null. A
                // null array means ERROR_OPEN, and every other failure means ERROR_NO_DURATION.
                final int errorCode = (values == null) ? ERROR_OPEN : ERROR_NO_DURATION;
                // Listener callbacks always run on the main thread, never on the reader thread.
                answer(new Runnable() {
                    @Override
                    public void run() {
                        if (trackData != null) {
                            listener.onLoaded(trackData);
                        } else {
                            listener.onError(path, errorCode);
                        }
                    }
                });
            }
        });
    }

    /**
     * Gives the listener the track's title, artist and album, or runs onFailure when the file
     * can't be opened.
     */
    static void loadInfo(final String path, final TrackLoadListener listener, final Runnable onFailure) {
        READER.execute(new Runnable() {
            @Override
            public void run() {
                final String[] values = read(path, MediaMetadataRetriever.METADATA_KEY_TITLE,
                        MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_ALBUM);
                answer(new Runnable() {
                    @Override
                    public void run() {
                        if (values != null) {
                            // Title, artist and album are each null when the file lacks that key;
                            // only a failed open runs onFailure instead.
                            listener.onTrackLoaded(new TrackInfo(values[0], values[1], values[2]));
                        } else {
                            onFailure.run();
                        }
                    }
                });
            }
        });
    }

    /**
     * Returns the values of the keys, null for a missing one, or null when the file can't be
     * opened.
     */
    private static String[] read(String path, int... keys) {
        // A fresh retriever is made for every read and released in finally, so no retriever is
        // shared between calls.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // When the path can't be opened, setDataSource throws a RuntimeException, for example
            // an IllegalArgumentException, and the catch below turns it into null.
            retriever.setDataSource(path, new HashMap<String, String>());
            String[] values = new String[keys.length];
            for (int i = 0; i < keys.length; i++) {
                // extractMetadata gives null for a key the file lacks. The array keeps the order
                // of keys, so callers index it by position.
                values[i] = retriever.extractMetadata(keys[i]);
            }
            return values;
        } catch (RuntimeException e) {
            // Any RuntimeException, whether from opening or from extracting, means "cannot open"
            // to both callers.
            return null;
        } finally {
            try {
                // Errors from release are swallowed so they can't replace the return value or
                // escape to the executor.
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    private static void answer(Runnable runnable) {
        // A new Handler on the main looper is made for each call. Posting queues the runnable
        // behind whatever is already pending there.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
