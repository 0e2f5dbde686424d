/*
 * Drives the Audio271328 screen under Robolectric and checks its rows, its info display and how it
 * sizes its header. Each test builds the screen either through TestHost.startScreen or directly
 * with Robolectric. Where needed, it seeds fake metadata through ShadowMediaMetadataRetriever and
 * waits with TestHost.await for work done off the main thread. setUp clears the playlist manager's
 * current playlist so none carries over between tests, and tearDown destroys any screen still
 * alive.
 */
package com.elnobex.Leo.magalhaes;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_DURATION;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.UNSPECIFIED;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio271328Test {
    /**
     * Paths of the playlist files from resources. Tests index them by row, since row n shows
     * files[n].
     */
    private final String[] files = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.playlist_files);
    private ActivityController<Audio271328> controller;

    @Before
    public void setUp() {
        // The playlist is set through a static call, so it would otherwise survive from the
        // previous test.
        Audio271328_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        // Some tests destroy the screen themselves, so a second destroy is skipped.
        if (!this.controller.get().isDestroyed()) {
            this.controller.destroy();
        }
    }

    private RecyclerView tracks() {
        return (RecyclerView) this.controller.get().findViewById(R.id.tracks);
    }

    private String rowText(int row, int id) {
        return TestHost.rowText(this.controller.get(), row, id);
    }

    private String tap(int row) throws InterruptedException {
        return TestHost.showInfo(this.controller.get(), row);
    }

    @Test
    public void firstStartExpandsThePlaylistAndSecondStartLoadsIt() throws Exception {
        this.controller = TestHost.startScreen();
        assertEquals("Morning", rowText(0, R.id.title));
        assertEquals("The live stream", rowText(2, R.id.description));
        // Saving finishes after the rows appear, so the first start counts as done only once the
        // stored status reaches SAVED.
        TestHost.await("the saved playlist", () -> Audio271328_PlaylistManager.readStatus(this.controller.get()) == PlaylistStatus.SAVED);
        this.controller.destroy();

        // Clearing the in-memory playlist makes the second start read what the first one saved
        // instead of reusing it.
        Audio271328_PlaylistManager.setCurrentPlaylist(null);
        this.controller = TestHost.startScreen();
        // FRESH rather than a new expansion shows the saved copy was loaded. No metadata is seeded
        // in this test, so titles such as Evening come from the playlist itself.
        assertEquals(PlaylistStatus.FRESH, Audio271328_PlaylistManager.readStatus(this.controller.get()));
        assertEquals("Evening", rowText(1, R.id.title));
    }

    @Test
    public void rowsShowLoadedDurationsAndAFileWithoutOneIsRecorded() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(this.files[0], METADATA_KEY_DURATION, "185000");
        this.controller = TestHost.startScreen();
        // 185000 ms is 185 s, which is 3 minutes 5 seconds, shown as 3:05.
        TestHost.await("the duration", () -> "3:05".equals(rowText(0, R.id.duration)));
        // files[1] has no seeded metadata, so its duration load fails and the screen records that
        // path in failedFilename.
        TestHost.await("the failed file", () -> this.files[1].equals(this.controller.get().failedFilename));
        // Row 2, the one described as the live stream, is expected to show no duration text.
        assertEquals("", rowText(2, R.id.duration));
    }

    @Test
    public void tappingARowShowsItsInfo() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(this.files[0], METADATA_KEY_TITLE, "Dawn");
        ShadowMediaMetadataRetriever.addMetadata(this.files[0], METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(this.files[0], METADATA_KEY_ALBUM, "Days");
        // Opening files[1] throws, so its info load takes the failure path instead of returning
        // empty values.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(this.files[1]), new IllegalArgumentException());
        this.controller = TestHost.startScreen();

        // The info text starts with the path, then puts each field on its own line.
        assertEquals("Path: " + this.files[0] + "\nTitle: Dawn\nArtist: Band\nAlbum: Days", tap(0));
        // files[2] has nothing seeded and doesn't throw, so all three fields are null and only the
        // path line is left.
        assertEquals("Path: " + this.files[2], tap(2));

        // A real click on row 1 is used instead of showInfo, because this failure ends in a toast
        // rather than info text.
        tracks().getChildAt(1).performClick();
        String failed = this.controller.get().getString(R.string.unable_to_get_track_info);
        // The toast appears only after the background read and the main-thread post, hence the
        // wait.
        TestHost.await("the toast", () -> failed.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void headerIsDecodedAsArgb8888() throws Exception {
        // Built directly with Robolectric, because the header checks need no seeded metadata or
        // waiting on the playlist.
        this.controller = Robolectric.buildActivity(Audio271328.class).setup();
        final ImageView header = (ImageView) this.controller.get().findViewById(R.id.header);
        // Glide loads the header image asynchronously, and the drawable stays null until it
        // arrives.
        TestHost.await("the header image", () -> header.getDrawable() != null);
        // Glide's result is a GlideBitmapDrawable; the check is on the config of its decoded
        // bitmap.
        assertEquals(Bitmap.Config.ARGB_8888, ((GlideBitmapDrawable) header.getDrawable()).getBitmap().getConfig());
    }

    @Test
    public void headerHeightFollowsTheImageUpToItsTargetsCap() {
        this.controller = Robolectric.buildActivity(Audio271328.class).setup();
        ImageView header = (ImageView) this.controller.get().findViewById(R.id.header);
        View root = this.controller.get().findViewById(R.id.root);

        // A 2:1 image, so at width 1000 its natural height is 500.
        header.setImageDrawable(new BitmapDrawable(header.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        // Two measure passes are taken before checking; the 1000x500 result is read after the
        // second.
        for (int pass = 0; pass < 2; pass++) {
            root.measure(makeMeasureSpec(1000, EXACTLY), makeMeasureSpec(2000, EXACTLY));
        }
        assertEquals("1000x500", header.getMeasuredWidth() + "x" + header.getMeasuredHeight());

        // A square image would need 1000x1000 at this width. The cap limits the height to 600, and
        // the width drops to 600 to keep it square.
        header.setImageDrawable(new BitmapDrawable(header.getResources(), Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));
        root.measure(makeMeasureSpec(1000, EXACTLY), makeMeasureSpec(2000, EXACTLY));
        assertEquals("600x600", header.getMeasuredWidth() + "x" + header.getMeasuredHeight());
    }

    @Test
    public void headerOutsideItsTargetWithAnUnspecifiedHeightFillsTheWidth() {
        this.controller = Robolectric.buildActivity(Audio271328.class).setup();
        // Moves the header out of its usual parent into the content view, outside the target that
        // caps it.
        ImageView header = (ImageView) this.controller.get().findViewById(R.id.header);
        ((ViewGroup) header.getParent()).removeView(header);
        ((ViewGroup) this.controller.get().findViewById(android.R.id.content)).addView(header);

        header.setImageDrawable(new BitmapDrawable(header.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        // With an UNSPECIFIED height nothing caps it: the width fills at 1000, and the 2:1 image
        // gives a height of 500.
        header.measure(makeMeasureSpec(1000, EXACTLY), makeMeasureSpec(0, UNSPECIFIED));
        assertEquals("1000x500", header.getMeasuredWidth() + "x" + header.getMeasuredHeight());
    }

    @Test
    public void listDropsItsAdapterOnceTheScreenIsDestroyed() {
        this.controller = Robolectric.buildActivity(Audio271328.class).setup();
        // Runs the full lifecycle down to destroy, so the list is checked after the screen's own
        // teardown.
        this.controller.pause().stop().destroy();
        // Once destroyed, the screen has detached its adapter from the list.
        assertNull(tracks().getAdapter());
    }
}
