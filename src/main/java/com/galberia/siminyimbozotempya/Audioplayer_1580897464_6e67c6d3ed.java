package com.galberia.siminyimbozotempya;

import android.content.Intent;

/**
 * Audio player whose playlist is kept by PlaylistManager; its track info shows the tag's title, artist
 * and album with the item's file.
 */
public class Audioplayer_1580897464_6e67c6d3ed extends AbstractAudioplayerActivity {

    /**
     * Message of the last failed read (codes -1 and -3)
     */
    String connectException;

    String id, title, artist, album, track, file;

    boolean downloadandinstall;

    /**
     * Result handler of the HttpTask started for item.
     */
    static void access$3200(Audioplayer_1580897464_6e67c6d3ed activity, AudioItem item, TrackDetails details) {
        handleTrackDetails(details, new Audioplayer_1580897464_6e67c6d3ed$19(activity),
                new Audioplayer_1580897464_6e67c6d3ed$18(activity, item),
                new Audioplayer_1580897464_6e67c6d3ed$17(activity, item));
    }

    /**
     * Shows absent tag fields as empty text.
     */
    static void access$4700(Audioplayer_1580897464_6e67c6d3ed activity) {
        activity.id = orEmpty(activity.id);
        activity.title = orEmpty(activity.title);
        activity.artist = orEmpty(activity.artist);
        activity.album = orEmpty(activity.album);
        activity.track = orEmpty(activity.track);
        activity.file = orEmpty(activity.file);
    }

    /**
     * Clears the track fields of the previous track.
     */
    static void access$4900(Audioplayer_1580897464_6e67c6d3ed activity) {
        activity.id = activity.title = activity.artist = null;
        activity.album = activity.track = activity.file = null;
        activity.downloadandinstall = false;
    }

    static void access$5100(Audioplayer_1580897464_6e67c6d3ed activity) {
        activity.refreshViews();
    }

    @Override
    protected String getPlaylistId() {
        return "audioplayer_1580897464_6e67c6d3ed";
    }

    @Override
    protected Class<?> getManagerClass() {
        return PlaylistManager.class;
    }

    @Override
    protected String getManagerPrefix() {
        return PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent newLoadIntent(String fileName) {
        return PlaylistManager.newLoadIntent(this, fileName);
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return PlaylistManager.getLoadedPlaylist();
    }

    @Override
    protected int[] getPlaylistArrays() {
        return new int[] {R.array.audioplayer_1580897464_6e67c6d3ed_files,
                R.array.audioplayer_1580897464_6e67c6d3ed_titles,
                R.array.audioplayer_1580897464_6e67c6d3ed_descriptions,
                R.array.audioplayer_1580897464_6e67c6d3ed_track_types};
    }

    @Override
    protected String getTrackInfoText() {
        return getString(R.string.player_audioplayer_1580897464_6e67c6d3ed_info, id, title, artist, album, track,
                file);
    }

    @Override
    protected HttpTask.Listener newTrackListener(AudioItem item) {
        return new Audioplayer_1580897464_6e67c6d3ed$16(this, item);
    }
}
