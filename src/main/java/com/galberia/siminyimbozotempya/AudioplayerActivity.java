package com.galberia.siminyimbozotempya;

import android.content.Intent;

/**
 * Audio player whose playlist is kept by Audioplayer_1580897467_0c51035416_PlaylistManager; its track
 * info shows the item's title and file with the tag's artist, album and genre.
 */
public class AudioplayerActivity extends AbstractAudioplayerActivity {

    /**
     * Message of the last failed read (codes -1 and -3)
     */
    String infoMessage;

    String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoLocation;

    boolean infoReady;

    /**
     * Result handler of the HttpTask started for track.
     */
    void onTrackTagsRead(AudioItem track, TrackDetails details) {
        handleTrackDetails(details, new UnableToGetTrackInfoTask(this), new TrackDetailsFallback(this, track),
                new TrackDetailsCallback(this, track));
    }

    /**
     * Clears the track fields of the previous track.
     */
    void resetTrackInfo() {
        infoTitle = infoArtist = infoAlbum = null;
        infoGenre = infoComment = infoLocation = null;
        infoReady = false;
    }

    /**
     * Shows absent tag fields as empty text.
     */
    void updateTrackInfo() {
        infoTitle = orEmpty(infoTitle);
        infoArtist = orEmpty(infoArtist);
        infoAlbum = orEmpty(infoAlbum);
        infoGenre = orEmpty(infoGenre);
        infoComment = orEmpty(infoComment);
        infoLocation = orEmpty(infoLocation);
    }

    @Override
    protected String getPlaylistId() {
        return "audioplayer_1580897467_0c51035416";
    }

    @Override
    protected Class<?> getManagerClass() {
        return Audioplayer_1580897467_0c51035416_PlaylistManager.class;
    }

    @Override
    protected String getManagerPrefix() {
        return Audioplayer_1580897467_0c51035416_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent newLoadIntent(String fileName) {
        return Audioplayer_1580897467_0c51035416_PlaylistManager.newLoadIntent(this, fileName);
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audioplayer_1580897467_0c51035416_PlaylistManager.setSharedPlaylist(playlist);
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Audioplayer_1580897467_0c51035416_PlaylistManager.getSharedPlaylist();
    }

    @Override
    protected int[] getPlaylistArrays() {
        return new int[] {R.array.audioplayer_1580897467_0c51035416_files,
                R.array.audioplayer_1580897467_0c51035416_titles,
                R.array.audioplayer_1580897467_0c51035416_descriptions,
                R.array.audioplayer_1580897467_0c51035416_track_types};
    }

    @Override
    protected String getTrackInfoText() {
        return getString(R.string.player_audioplayer_activity_info, infoTitle, infoArtist, infoAlbum, infoGenre,
                infoComment, infoLocation);
    }

    @Override
    protected HttpTask.Listener newTrackListener(AudioItem item) {
        return new TrackInfoListener(this, item);
    }
}
