package com.galberia.siminyimbozotempya;

import android.content.Intent;

/**
 * Audio player whose playlist is kept by Audioplayer_1580897459_ff190b9a4d_PlaylistManager; its track
 * info shows the item's title and description with the tag's artist, album and genre.
 */
public class Audioplayer extends AbstractAudioplayerActivity {

    /**
     * Message of the last failed read (codes -1 and -3)
     */
    String lastErrorMessage;

    String trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackDescription;

    boolean trackInfoLoaded;

    /**
     * Result handler of the HttpTask started for item.
     */
    static void access$3200(Audioplayer player, AudioItem item, TrackDetails details) {
        handleTrackDetails(details, new Audioplayer$19(player), new Audioplayer$18(player, item),
                new Audioplayer$17(player, item));
    }

    /**
     * Shows absent tag fields as empty text.
     */
    static void access$4700(Audioplayer player) {
        player.trackTitle = orEmpty(player.trackTitle);
        player.trackArtist = orEmpty(player.trackArtist);
        player.trackAlbum = orEmpty(player.trackAlbum);
        player.trackGenre = orEmpty(player.trackGenre);
        player.trackComment = orEmpty(player.trackComment);
        player.trackDescription = orEmpty(player.trackDescription);
    }

    /**
     * Clears the track fields of the previous track.
     */
    static void access$4900(Audioplayer player) {
        player.trackTitle = player.trackArtist = player.trackAlbum = null;
        player.trackGenre = player.trackComment = player.trackDescription = null;
        player.trackInfoLoaded = false;
    }

    static void access$5100(Audioplayer player) {
        player.refreshViews();
    }

    @Override
    protected String getPlaylistId() {
        return "audioplayer_1580897459_ff190b9a4d";
    }

    @Override
    protected Class<?> getManagerClass() {
        return Audioplayer_1580897459_ff190b9a4d_PlaylistManager.class;
    }

    @Override
    protected String getManagerPrefix() {
        return Audioplayer_1580897459_ff190b9a4d_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent newLoadIntent(String fileName) {
        return Audioplayer_1580897459_ff190b9a4d_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audioplayer_1580897459_ff190b9a4d_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Audioplayer_1580897459_ff190b9a4d_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected int[] getPlaylistArrays() {
        return new int[] {R.array.audioplayer_1580897459_ff190b9a4d_files,
                R.array.audioplayer_1580897459_ff190b9a4d_titles,
                R.array.audioplayer_1580897459_ff190b9a4d_descriptions,
                R.array.audioplayer_1580897459_ff190b9a4d_track_types};
    }

    @Override
    protected String getTrackInfoText() {
        return getString(R.string.player_audioplayer_info, trackTitle, trackArtist, trackAlbum, trackGenre,
                trackComment, trackDescription);
    }

    @Override
    protected HttpTask.Listener newTrackListener(AudioItem item) {
        return new Audioplayer$16(this, item);
    }
}
