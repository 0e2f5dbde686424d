/*
 * Shows the playlist's tracks in a list under a header image and opens an info dialog for a tapped
 * track. onCreate registers a local receiver for the playlist manager's broadcasts and only then
 * starts the load of PLAYLIST_FILE. A LOADED or EXPANDED answer fills the rows from the manager's
 * current playlist, while NOT_LOADED sets an empty playlist and asks the service to expand and
 * save one. Each non-stream row then starts a data load, and showDuration fills in its duration. A
 * tap shows a progress dialog under a ten-second timeout held in infoTimeout, and the static
 * helpers let outside listeners cancel that timeout, end the request and rebuild the info dialog.
 */
package com.elnobex.Leo.magalhaes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The audio screen: a header image above the playlist's tracks. Tapping a track shows its info.
 */
public class Audio271328 extends Activity {
    /**
     * Used both as the file the manager loads and saves and as the id of a newly expanded
     * playlist.
     */
    static final String PLAYLIST_FILE = "audio_playlist";
    /**
     * Prefix for the extras of the EXPAND request built in expandPlaylist.
     */
    private static final String EXTRA_PREFIX = "com.example.player.PlaylistManager.extra.";
    /**
     * Ten seconds after a tap, the pending failure runnable runs unless cancelInfoTimeout removes
     * it first.
     */
    private static final long INFO_TIMEOUT_MILLISECS = 10000;

    /**
     * Values shown by the info dialog (id 2); a blank one is left out of its text.
     */
    String infoPath = "";
    String infoTitle = "";
    String infoArtist = "";
    String infoAlbum = "";
    String infoFormat = "";
    String infoDuration = "";
    boolean infoReady;
    /**
     * The last file whose data could not be loaded.
     */
    String failedFilename;

    /**
     * Bound to the main looper, so the timeout and every posted runnable run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The rows the adapter shows, in playlist order; showPlaylist replaces them all.
     */
    private final ArrayList<AudioItem> items = new ArrayList<>();
    private final TrackAdapter adapter = new TrackAdapter();
    /**
     * The timeout of the info request in progress; null when none is.
     */
    private Runnable infoTimeout;
    private LocalBroadcastManager broadcastManager;

    /**
     * LocalBroadcastManager delivers on the main thread, so the rows may be changed here directly.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // PLAYLIST_LOADED and PLAYLIST_EXPANDED both take the else branch and show the
            // manager's current playlist.
            if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
                expandPlaylist();
            } else {
                showPlaylist(Audio271328_PlaylistManager.getCurrentPlaylist());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio);
        // The header always shows the same placeholder drawable, loaded through Glide.
        Glide.with(this).load(R.drawable.header_placeholder).into((ImageView) findViewById(R.id.header));
        RecyclerView tracks = findViewById(R.id.tracks);
        tracks.setLayoutManager(new LinearLayoutManager(this));
        tracks.setAdapter(this.adapter);

        // The three actions share the manager's prefix plus "broadcast.", and onReceive tells them
        // apart by suffix only.
        String prefix = Audio271328_PlaylistManager.getActionPrefix() + "broadcast.";
        IntentFilter filter = new IntentFilter(prefix + "PLAYLIST_LOADED");
        filter.addAction(prefix + "PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "PLAYLIST_EXPANDED");
        // A filter matches an intent only if it lists every category the intent carries, so
        // broadcasts sent with CATEGORY_DEFAULT need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        // The receiver is registered before the load starts, so an answer sent quickly is not
        // missed.
        this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
        startService(Audio271328_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        this.broadcastManager.unregisterReceiver(this.playlistReceiver);
        // Passing null drops the timeout and every posted runnable, so none of them runs against a
        // destroyed activity.
        this.handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * No saved playlist: a new, empty one is expanded from the playlist arrays and saved.
     */
    private void expandPlaylist() {
        // build() is called without expand(), so the playlist set here has PLAYLIST_FILE as id,
        // the app name as name and no tracks.
        Audio271328_PlaylistManager.setCurrentPlaylist(new Playlist.Expander(PLAYLIST_FILE, getString(R.string.app_name)).build());
        Intent expand = new Intent(Audio271328_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this,
                Audio271328_PlaylistManager.class);
        // The request names the four resource arrays by id, the file to save to and a flag to save
        // once expanded.
        expand.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.playlist_files);
        expand.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.playlist_titles);
        expand.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
        expand.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
        expand.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILE);
        expand.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(expand);
    }

    private void showPlaylist(Playlist playlist) {
        // Rows from an earlier broadcast are dropped first, so a second answer replaces the list
        // instead of adding to it.
        this.items.clear();
        for (Playlist.Track track : playlist.tracks) {
            AudioItem item = new AudioItem(track.file, track.title, track.description, track.type);
            this.items.add(item);
            // Tracks of type "stream" get no data load, so their duration stays "".
            if (!"stream".equals(item.type)) {
                TrackDataLoader.loadData(item.path, new AudioPlaylistListener(this, item));
            }
        }
        // One full refresh after the loop; durations that arrive later refresh only their own rows
        // through showDuration.
        this.adapter.notifyDataSetChanged();
    }

    private void showTrackInfo(AudioItem item) {
        // Dialog 3 is the indeterminate progress dialog built in onCreateDialog.
        showDialog(3);
        // The timeout is stored before any load starts, so even a quick answer can cancel it
        // through cancelInfoTimeout.
        this.infoTimeout = new AudioTrackInfoFailedRunnable(this);
        this.handler.postDelayed(this.infoTimeout, INFO_TIMEOUT_MILLISECS);
        if ("stream".equals(item.type)) {
            // A stream skips the info load; AudioShowTrackRunnable gets the item on the next pass
            // of the main looper.
            this.handler.post(new AudioShowTrackRunnable(this, item));
        } else {
            // On failure the timeout is removed and cleared first, so the failure runnable is
            // posted once from here and not again when the timeout would have fired.
            TrackDataLoader.loadInfo(item.path, new AudioTrackLoadListener(this, item), new Runnable() {
                @Override
                public void run() {
                    cancelInfoTimeout(Audio271328.this);
                    endInfoRequest(Audio271328.this);
                    Audio271328.this.handler.post(new AudioTrackInfoFailedRunnable(Audio271328.this));
                }
            });
        }
    }

    /**
     * Puts the loaded duration into the item and refreshes its row.
     */
    static void showDuration(Audio271328 audio, AudioItem item, TrackData trackData) {
        // Example: a duration of 185000 gives 185 seconds, formatted as "3:05"; minutes are never
        // split into hours, so 3725000 gives "62:05".
        long seconds = trackData.duration / 1000;
        item.duration = String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
        // AudioItem does not override equals, so indexOf finds this very object; it gives -1 when
        // showPlaylist has replaced the rows since the load began.
        int position = audio.items.indexOf(item);
        if (position >= 0) {
            audio.adapter.notifyItemChanged(position);
        }
    }

    /**
     * Cancels the pending info-failure timeout.
     */
    static void cancelInfoTimeout(Audio271328 audio) {
        audio.handler.removeCallbacks(audio.infoTimeout);
    }

    /**
     * Removes the previous info dialog, so that showDialog(2) builds it from the new fields.
     */
    static void removeInfoDialog(Audio271328 audio) {
        audio.removeDialog(2);
    }

    /**
     * Ends the finished info request.
     */
    static void endInfoRequest(Audio271328 audio) {
        audio.infoTimeout = null;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // onCreateDialog runs only the first time an id is shown after its removal, so the text is
        // fixed when the dialog is built. Example: with only infoPath and infoTitle set, the
        // message has two "label: value" lines, and trim drops the trailing newline.
        if (id == 2) {
            StringBuilder text = new StringBuilder();
            appendInfo(text, R.string.info_path, this.infoPath);
            appendInfo(text, R.string.info_title, this.infoTitle);
            appendInfo(text, R.string.info_artist, this.infoArtist);
            appendInfo(text, R.string.info_album, this.infoAlbum);
            appendInfo(text, R.string.info_format, this.infoFormat);
            appendInfo(text, R.string.info_duration, this.infoDuration);
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(text.toString().trim())
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.loading_track_info));
            dialog.setIndeterminate(true);
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Appends "label: value" and a newline; TextUtils.isEmpty skips both null and empty values.
     */
    private void appendInfo(StringBuilder text, int labelId, String value) {
        if (!TextUtils.isEmpty(value)) {
            text.append(getString(labelId)).append(": ").append(value).append('\n');
        }
    }

    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(getLayoutInflater().inflate(R.layout.audio_item, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            // Each bind sets a fresh listener holding the item at this position, so a recycled
            // view never opens its previous row's info.
            final AudioItem item = Audio271328.this.items.get(position);
            holder.title.setText(item.title);
            holder.description.setText(item.description);
            holder.duration.setText(item.duration);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showTrackInfo(item);
                }
            });
        }

        @Override
        public int getItemCount() {
            return Audio271328.this.items.size();
        }
    }

    private static final class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TextView duration;

        TrackHolder(View view) {
            super(view);
            this.title = view.findViewById(R.id.title);
            this.description = view.findViewById(R.id.description);
            this.duration = view.findViewById(R.id.duration);
        }
    }
}
