/*
 * Fills the Audio271328 info fields from an AudioItem's path and duration only, leaving title,
 * artist, album and format empty. It then marks the info ready and shows dialog 2.
 */
package com.elnobex.Leo.magalhaes;

final class AudioShowTrackRunnable
        implements Runnable {
    final Audio271328 audio;
    final AudioItem item;

    AudioShowTrackRunnable(Audio271328 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3, the pending info timeout and the info dialog are cleared before any field is
        // written.
        this.audio.removeDialog(3);
        Audio271328.cancelInfoTimeout(this.audio);
        Audio271328.removeInfoDialog(this.audio);
        this.audio.infoPath = this.item.path;
        this.audio.infoTitle = "";
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoFormat = "";
        this.audio.infoDuration = this.item.duration;
        Audio271328.endInfoRequest(this.audio);
        this.audio.infoReady = true;
        this.audio.showDialog(2);
    }
}
