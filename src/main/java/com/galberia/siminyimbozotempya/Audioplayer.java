/*
 * Fills the hooks of AbstractAudioplayerActivity with this player's playlist manager statics,
 * resource arrays and id, and holds the track fields that dialog 2's text is formatted from. A
 * tapped track's HttpTask reports to TrackInfoListener. Its result goes through onTrackTagsRead
 * and handleTrackDetails to one of three handlers. A failed read only drops the progress dialog
 * and shows a toast. No tag and a tag both reset the fields, refill them from the item and any
 * tag, and show dialog 2.
 */
package com.galberia.siminyimbozotempya;

import android.content.Intent;
import android.widget.Toast;

/**
 * Audio player whose playlist is kept by Audioplayer_1580897459_ff190b9a4d_PlaylistManager; its track
 * info shows the item's title and description with the tag's artist, album and genre.
 */
public class Audioplayer extends AbstractAudioplayerActivity {

    /**
     * Message of the last failed read (codes -1 and -3)
     */
    String lastErrorMessage;

    /**
     * Null after resetTrackInfo; updateTrackInfo turns them into empty text before dialog 2 is
     * created, so absent tags format as "" rather than as "null".
     */
    String trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackDescription;

    boolean trackInfoLoaded;

    /**
     * Result handler of the HttpTask started for item.
     */
    void onTrackTagsRead(AudioItem item, TrackDetails details) {
        // Fresh handlers are built for each result. For example, details with only artist set
        // reach TrackDetailsCallback, all four tag fields null reach TrackDetailsFallback, and
        // null details reach UnableToGetTrackInfoTask.
        handleTrackDetails(details, new UnableToGetTrackInfoTask(this), new TrackDetailsFallback(this, item),
                new TrackDetailsCallback(this, item));
    }

    /**
     * Shows absent tag fields as empty text.
     */
    void updateTrackInfo() {
        trackTitle = orEmpty(trackTitle);
        trackArtist = orEmpty(trackArtist);
        trackAlbum = orEmpty(trackAlbum);
        trackGenre = orEmpty(trackGenre);
        trackComment = orEmpty(trackComment);
        trackDescription = orEmpty(trackDescription);
    }

    /**
     * Clears the track fields of the previous track.
     */
    void resetTrackInfo() {
        trackTitle = trackArtist = trackAlbum = null;
        trackGenre = trackComment = trackDescription = null;
        trackInfoLoaded = false;
    }

    @Override
    protected String getPlaylistId() {
        // The base class derives the file names from this id:
        // "audioplayer_1580897459_ff190b9a4d.playlist" and
        // "audioplayer_1580897459_ff190b9a4d.cache".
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
        // The order matters: expandPlaylist reads arrays[0] to arrays[3] as files, titles,
        // descriptions and track types.
        return new int[] {R.array.audioplayer_1580897459_ff190b9a4d_files,
                R.array.audioplayer_1580897459_ff190b9a4d_titles,
                R.array.audioplayer_1580897459_ff190b9a4d_descriptions,
                R.array.audioplayer_1580897459_ff190b9a4d_track_types};
    }

    @Override
    protected String getTrackInfoText() {
        // The six values fill the resource's placeholders in this order: title, artist, album,
        // genre, comment, description.
        return getString(R.string.player_audioplayer_info, trackTitle, trackArtist, trackAlbum, trackGenre,
                trackComment, trackDescription);
    }

    @Override
    protected HttpTask.Listener newTrackListener(AudioItem item) {
        return new TrackInfoListener(this, item);
    }

    static final class TrackInfoListener implements HttpTask.Listener {

        final Audioplayer player;

        final AudioItem item;

        TrackInfoListener(Audioplayer audioplayer, AudioItem audioitem) {
            player = audioplayer;
            item = audioitem;
        }

        @Override
        public final void onResult(TrackDetails details) {
            player.onTrackTagsRead(item, details);
        }

        @Override
        public final void onError(String message, int code) {
            // Only notice codes -3 and -1 are remembered by the player
            if(code == -3 ||
                    code == -1) {
                player.lastErrorMessage = message;
            }
        }


    }

    static final class TrackDetailsCallback implements TrackDetailsListener {

        final Audioplayer player;

        final AudioItem item;

        TrackDetailsCallback(Audioplayer audioplayer, AudioItem audioitem) {
            player = audioplayer;
            item = audioitem;
        }

        @Override
        public final void onTrackDetails(TrackDetails details) {
            // Drops the progress dialog shown by onTrackTapped before the info dialog appears.
            player.removeDialog(3);

            player.resetTrackInfo();
            player.trackTitle = item.title;
            // Through handleTrackDetails details is never null here; a direct call with null still
            // gets empty tag fields.
            if(details != null) {
                player.trackArtist = details.artist;
                player.trackAlbum = details.album;
                player.trackGenre = details.genre;
            }
            else {
                player.trackArtist = "";
                player.trackAlbum = "";
                player.trackGenre = "";
            }
            // The tag has no comment field in use, so it is always empty.
            player.trackComment = "";
            player.trackDescription = item.description;
            // A tag field the tag lacks, such as a null genre, becomes "" here.
            player.updateTrackInfo();

            player.trackInfoLoaded = true;

            player.refreshViews();

            // onTrackTapped removed dialog 2 on the tap, so this creates it anew and
            // getTrackInfoText reads the fields just set.
            player.showDialog(2);
        }

    }

    static final class TrackDetailsFallback implements Runnable {

        final Audioplayer player;

        final AudioItem item;

        TrackDetailsFallback(Audioplayer audioplayer, AudioItem audioitem) {
            player = audioplayer;
            item = audioitem;
        }

        @Override
        public final void run() {
            player.removeDialog(3);

            player.resetTrackInfo();
            player.refreshViews();

            // Without a tag, only the item's own title and description fill the dialog; the tag
            // fields are empty.
            player.trackTitle = item.title;
            player.trackArtist = "";
            player.trackAlbum = "";
            player.trackGenre = "";
            player.trackComment = "";
            player.trackDescription = item.description;
            player.updateTrackInfo();

            player.trackInfoLoaded = true;

            player.showDialog(2);
        }

    }

    static final class UnableToGetTrackInfoTask implements Runnable {

        final Audioplayer player;

        UnableToGetTrackInfoTask(Audioplayer audioplayer) {
            player = audioplayer;
        }

        @Override
        public final void run() {
            player.removeDialog(3);
            // No dialog 2 is shown, and the track fields keep the previous track's values.
            Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

    }
}
