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
        // Only a missing duration or a file that can't be opened records the failing file name;
        // other errors are ignored here.
        if ((errorCode == TrackDataLoader.ERROR_NO_DURATION) || (errorCode == TrackDataLoader.ERROR_OPEN)) {
            this.audio.failedFilename = filename;
        }
    }
}
