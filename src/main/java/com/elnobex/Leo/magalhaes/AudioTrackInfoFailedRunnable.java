package com.elnobex.Leo.magalhaes;

import android.widget.Toast;

final class AudioTrackInfoFailedRunnable
        implements Runnable {
    final Audio271328 audio;

    AudioTrackInfoFailedRunnable(Audio271328 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Dialog 3 is dismissed first. Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
