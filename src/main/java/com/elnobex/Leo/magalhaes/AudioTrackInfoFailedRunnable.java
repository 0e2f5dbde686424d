/*
 * Dismisses dialog 3 of an Audio271328 and shows a long toast saying the track info could not be
 * obtained.
 */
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
        // Dialog 3 is dismissed first.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
