package com.galberia.siminyimbozotempya;

import android.content.Intent;
import android.widget.Toast;

/**
 * Audio player whose playlist is kept by PlaylistManager; its track info shows the tag's title, artist
 * and album with the item's file.
 */
public class Audioplayer_1580897464_6e67c6d3ed extends AbstractAudioplayerActivity {

    /**
     * Message of the last failed read (codes -1 and -3)
     */
    String lastErrorMessage;

    String id, title, artist, album, track, file;

    boolean trackInfoLoaded;

    /**
     * Result handler of the HttpTask started for item.
     */
    void onTrackTagsRead(AudioItem item, TrackDetails details) {
        handleTrackDetails(details, new UnableToGetTrackInfoTask(this), new TrackDetailsFallback(this, item),
                new TrackDetailsCallback(this, item));
    }

    /**
     * Shows absent tag fields as empty text.
     */
    void updateTrackInfo() {
        id = orEmpty(id);
        title = orEmpty(title);
        artist = orEmpty(artist);
        album = orEmpty(album);
        track = orEmpty(track);
        file = orEmpty(file);
    }

    /**
     * Clears the track fields of the previous track.
     */
    void resetTrackInfo() {
        id = title = artist = null;
        album = track = file = null;
        trackInfoLoaded = false;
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
        return new TrackInfoListener(this, item);
    }

    /**
     * HttpTask listener bound to one audio item; results are handed back to the outer activity.
     */
    static final class TrackInfoListener implements HttpTask.Listener {
        TrackInfoListener(Audioplayer_1580897464_6e67c6d3ed activity, AudioItem audioItem) {
            player = activity;
            item = audioItem;
        }

        @Override
        public void onResult(TrackDetails details) {
            player.onTrackTagsRead(item, details);
        }

        @Override
        public void onError(String message, int code) {
            // Only result codes -3 and -1 store the message in lastErrorMessage; other errors are
            // ignored here.
            if(code == -3 || code == -1)
                player.lastErrorMessage = message;
        }

        final Audioplayer_1580897464_6e67c6d3ed player;
        final AudioItem item;
    }

    static final class TrackDetailsCallback implements TrackDetailsListener {
        TrackDetailsCallback(Audioplayer_1580897464_6e67c6d3ed activity, AudioItem audioItem) {
            player = activity;
            item = audioItem;
        }

        @Override
        public void onTrackDetails(TrackDetails details) {
            // Closes dialog 3, fills the activity's track fields from the item and the returned info,
            // then shows dialog 2.
            player.removeDialog(3);
            player.resetTrackInfo();
            player.id = item.id;
            // Null info still continues with empty title, artist and album, so the dialog is shown
            // either way.
            if(details != null) {
                player.title = details.title;
                player.artist = details.artist;
                player.album = details.album;
            } else {
                player.title = "";
                player.artist = "";
                player.album = "";
            }
            player.track = "";
            player.file = item.file;
            player.updateTrackInfo();
            player.trackInfoLoaded = true;
            player.refreshViews();
            player.showDialog(2);
        }

        final Audioplayer_1580897464_6e67c6d3ed player;
        final AudioItem item;
    }

    static final class TrackDetailsFallback implements Runnable {
        TrackDetailsFallback(Audioplayer_1580897464_6e67c6d3ed activity, AudioItem audioItem) {
            player = activity;
            item = audioItem;
        }

        @Override
        public void run() {
            // Same outcome as the info listener but with no metadata. Here refreshViews runs before the
            // fields are set; in the listener it runs after.
            player.removeDialog(3);
            player.resetTrackInfo();
            player.refreshViews();
            player.id = item.id;
            player.title = "";
            player.artist = "";
            player.album = "";
            player.track = "";
            player.file = item.file;
            player.updateTrackInfo();
            player.trackInfoLoaded = true;
            player.showDialog(2);
        }

        final Audioplayer_1580897464_6e67c6d3ed player;
        final AudioItem item;
    }

    static final class UnableToGetTrackInfoTask implements Runnable {
        UnableToGetTrackInfoTask(Audioplayer_1580897464_6e67c6d3ed activity) {
            player = activity;
        }

        @Override
        public void run() {
            // Closes dialog 3 and reports the failure.
            player.removeDialog(3);
            Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        final Audioplayer_1580897464_6e67c6d3ed player;
    }
}
