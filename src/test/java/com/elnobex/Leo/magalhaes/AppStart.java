/*
 * Runs the app once from a plain main method and prints what its first screen shows. main hands
 * the single start method to JUnit, so the Robolectric runner supplies the Android environment,
 * then exits with 0 or 1. start seeds fake metadata for the first two playlist files and opens the
 * screen. It waits for the second row's duration, then prints each row and the first row's info.
 */
package com.elnobex.Leo.magalhaes;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_DURATION;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * Starts the app in its host, Robolectric: the audio screen is built, the services it starts run
 * with the intents it recorded, and its rows and a track's info are printed. Not a test; the
 * README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    public static void main(String[] args) {
        // Request.method selects only start, and runs it through the class's RunWith runner, which
        // is what gives it an Android environment.
        Result result = new JUnitCore().run(Request.method(AppStart.class, "start"));
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Failure traces are already printed by now; the exit status lets a shell tell success
        // from failure.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        String[] files = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.playlist_files);
        // what the sample files would hold
        ShadowMediaMetadataRetriever.addMetadata(files[0], METADATA_KEY_DURATION, "185000");
        // Only files[0] gets title, artist and album, so only row 0's info can show them. files[1]
        // has just a duration, and any further file has no metadata.
        ShadowMediaMetadataRetriever.addMetadata(files[0], METADATA_KEY_TITLE, "Morning");
        ShadowMediaMetadataRetriever.addMetadata(files[0], METADATA_KEY_ARTIST, "The Sample Band");
        ShadowMediaMetadataRetriever.addMetadata(files[0], METADATA_KEY_ALBUM, "Days");
        ShadowMediaMetadataRetriever.addMetadata(files[1], METADATA_KEY_DURATION, "241000");

        final Audio271328 screen = TestHost.startScreen().get();
        // Durations arrive asynchronously, so printing waits until row 1's is shown. By the
        // formatting the tests expect, 185000 ms shows as 3:05 and 241000 ms as 4:01.
        TestHost.await("the durations", () -> !TestHost.rowText(screen, 1, R.id.duration).isEmpty());
        // Prints a "title | description | duration" line for every configured file; a row without
        // metadata prints an empty duration.
        for (int row = 0; row < files.length; row++) {
            System.out.println(TestHost.rowText(screen, row, R.id.title) + " | " + TestHost.rowText(screen, row, R.id.description)
                    + " | " + TestHost.rowText(screen, row, R.id.duration));
        }
        System.out.println();
        // Row 0 is the file seeded with title, artist and album, so the printed info carries all
        // three after its path.
        System.out.println(TestHost.showInfo(screen, 0));
    }
}
