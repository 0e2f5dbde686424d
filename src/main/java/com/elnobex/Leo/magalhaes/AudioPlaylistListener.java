package com.elnobex.Leo.magalhaes;

final class AudioPlaylistListener
        implements TrackDataLoader.PlaylistListener {
    final Audio271328 audio;
    final AudioItem item;

    AudioPlaylistListener(Audio271328 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackData trackData) {
        Audio271328.showDuration(this.audio, this.item, trackData);
    }

    @Override
    public final void onError(String filename, int errorCode) {
        // Only error codes -3 and -1 record the failing file name; other errors are ignored here.
        if ((errorCode == -3) || (errorCode == -1)) {
            this.audio.failedFilename = filename;
        }
    }
}
