/*
 * Called back when a track's info is loaded. It fills the Audio271328 info fields from that info
 * plus the AudioItem's path and duration, then marks the info ready and shows dialog 2.
 */
package com.elnobex.Leo.magalhaes;

final class AudioTrackLoadListener
        implements TrackLoadListener {
    final Audio271328 audio;
    final AudioItem item;

    AudioTrackLoadListener(Audio271328 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        Audio271328.cancelInfoTimeout(this.audio);
        this.audio.infoPath = this.item.path;
        // A null trackInfo leaves title, artist and album empty; format is cleared in both cases.
        if (trackInfo != null) {
            this.audio.infoTitle = trackInfo.title;
            this.audio.infoArtist = trackInfo.artist;
            this.audio.infoAlbum = trackInfo.album;
        } else {
            this.audio.infoTitle = "";
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
        }
        this.audio.infoFormat = "";
        this.audio.infoDuration = this.item.duration;
        Audio271328.endInfoRequest(this.audio);
        this.audio.infoReady = true;
        // Unlike AudioShowTrackRunnable, this removes the info dialog after infoReady is set
        // rather than before the fields are written.
        Audio271328.removeInfoDialog(this.audio);
        this.audio.showDialog(2);
    }
}
