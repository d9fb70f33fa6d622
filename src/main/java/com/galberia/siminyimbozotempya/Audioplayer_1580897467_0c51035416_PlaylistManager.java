/*
 * Loads, expands and saves playlists on the background worker of an IntentService, one intent at a
 * time. A single static sharedPlaylist passes data between steps: LOAD fills it from a file,
 * EXPAND rebuilds it with tracks from string-array resources, and SAVE writes it back. Each step
 * records a PlaylistStatus both in memory and in shared preferences, so the static query methods
 * can read progress from any ContextWrapper. Results go out as local broadcasts. CANCEL is caught
 * in onStartCommand on the main thread, where it flags the running file reader or builder.
 */
package com.galberia.siminyimbozotempya;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Subclass of android.app.IntentService for managing playlists
 */
public class Audioplayer_1580897467_0c51035416_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names are namespaced by PACKAGE so they stay distinct from other
     * components' local broadcasts, while extras use their own EXTRA_PREFIX.
     */
    static private final String PACKAGE = "com.galberia.siminyimbozotempya.Audioplayer_1580897467_0c51035416.";
    static private final String SHARED_PREFS_ID = PACKAGE + "PlaylistManager";
    static private final String ACTION_PREFIX = PACKAGE + "PlaylistManager" + ".action.";
    static private final String EXTRA_PREFIX = "com.galberia.siminyimbozotempya.PlaylistManager.extra.";

    /**
     * Intent actions and extras
     */
    static private final String BROADCAST_PREFIX = PACKAGE + "PlaylistManager" + ".broadcast.";
    static private final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    static private final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    static private final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    static private final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    static private final String PLAYLIST_LOADED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static private final String PLAYLIST_NOT_LOADED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static private final String PLAYLIST_EXPANDED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static private final String PLAYLIST_SAVED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static private final String ERROR_BROADCAST = BROADCAST_PREFIX + "ERROR";
    static private final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static private final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static private final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static private final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static private final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static private final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static private final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static private final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    static private final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Local broadcast manager used to send the results
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * These four fields are volatile because onStartCommand and onDestroy write or read them on
     * the main thread while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder playlistBuilder;

    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The string passed to super names the IntentService worker thread.
     */
    public Audioplayer_1580897467_0c51035416_PlaylistManager() {
        super("Audioplayer_1580897467_0c51035416_PlaylistManager");
    }

    /**
     * Convenience methods to simplify submission of Intents.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1580897467_0c51035416_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist. Without this extra,
        // onHandleIntent falls back to 86400 * 1000 = 86,400,000 ms, which is one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Method to load a playlist from a file
     *
     * @param filename the name of the playlist file to load
     * @param maxAgeInMilliseconds the max age of the playlist file; if it is positive and currentTime - fileTimestamp
     *                             is greater than this value or less than 0, the operation will fail
     * @return the loaded Playlist object, or null if it could not be loaded or is too old
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
        // result stays null for every outcome except a fresh, uncancelled, successful read. The
        // status says which outcome happened.
        Playlist result = null;

        // A new reader is stored in the field before reading, so a CANCEL arriving in
        // onStartCommand can mark this exact instance cancelled.
        playlistFile = new Playlist.PlaylistFile();
        try {
            // The time is taken before reading, so the time the read takes is not counted toward
            // the file's age.
            long now = System.currentTimeMillis();
            playlistFile.read(this, filename);

            // read can return normally yet report cancellation or failure. In that case no status
            // is set here, and the status stays LOADING.
            if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                long age = now - playlistFile.timestamp;
                // Worked example: timestamp 1000, now 5000, max 3000 gives age 4000 > 3000, so
                // STALE. A timestamp in the future gives a negative age and is also STALE. With a
                // max of 0 or less, any age passes.
                if (maxAgeInMilliseconds > 0 && (age < 0 || age > maxAgeInMilliseconds)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                result = playlistFile.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService receives the playlist here, before onHandleIntent broadcasts it.
                AudioService.onPlaylistLoaded(result);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return result;
    }

    /**
     * Static so that callers without a reference to the service can read progress. The stored
     * value is whatever name putStatus last committed. Without an entry, the result is UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS_ID, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    public static String getActionPrefix() {
        return PACKAGE + "PlaylistManager" + ".";
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * Helper method to save a playlist to a file
     *
     * @param playlist the Playlist object to be saved
     * @param filename the filename to save the object to
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Null or empty inputs never touch the file. The error broadcast carries the filename,
        // which may be null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // The writer replaces playlistFile so that onDestroy sees it. onDestroy skips cancelling
        // it while status is SAVING.
        playlistFile = new Playlist.PlaylistFile(playlist);

        try {
            // Only a write that returns without an IOException reaches SAVED and its broadcast.
            // Any IOException falls through to ERROR_SAVING below.
            playlistFile.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Helper method to remember the passed in PlaylistStatus object and save it to the shared preferences
     *
     * @param status PlaylistStatus object representing the current status
     */
    private void setStatus(PlaylistStatus status) {
        // The in-memory copy feeds broadcastError and onDestroy. The persisted copy feeds
        // readStatus and the static predicates.
        this.status = status;
        putStatus("STATUS", status);
    }

    /**
     * Helper method to send a broadcast that the playlist was successfully saved.
     *
     * @param filename the name of the file that the playlist was saved to.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Helper method to store a status name under the given key in the shared preferences
     *
     * @param key the key to be stored
     * @param value the value to be stored
     */
    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_ID, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the new status is readable through readStatus
                // before the next step runs.
                editor.commit();
            }
        }
    }

    /**
     * Helper method to broadcast an error message that an error has occurred.
     *
     * @param filename the name of the file related to the error
     * @param playlistID the unique identifier of the playlist for which the error occurred
     */
    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status sent is the current field value, so every caller sets the error status before
        // calling this method.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static private Playlist sharedPlaylist;

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * The three predicates read the persisted status, so their answers reflect the last committed
     * value, not live service state.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created in onCreate, which runs before any intent is handled, so every broadcast helper
        // can rely on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A reader that is running or pending is marked cancelled unless a save is in progress.
        // The builder is cancelled in any case.
        if (status != PlaylistStatus.SAVING && playlistFile != null &&
                (playlistFile.isRunning() || playlistFile.isPending())) {
            playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
        }
        if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // synchronously load playlist, if one exists, and broadcast it; if not, also broadcast that
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of one day applies only when the extra is absent. newLoadIntent
                // always supplies 0.
                final long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400 * 1000L);
                // The filename check follows setting LOADING, so the persisted status goes from
                // LOADING to ERROR_LOADING before the error broadcast.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);

                // Cancellation is checked even after a successful load, so a late CANCEL turns a
                // FRESH result into CANCELLED_LOADING and no playlist is broadcast.
                if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
                        (playlistBuilder != null && playlistBuilder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // The not-loaded broadcast carries the status left by loadPlaylist: STALE,
                // NOT_FOUND, ERROR_LOADING, or LOADING when the read reported failure without
                // throwing.
                if (playlist == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }
                
                // broadcast playlist that was loaded
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // sharedPlaylist is assigned before sending, so receivers of the broadcast can
                // fetch the playlist with getSharedPlaylist.
                sharedPlaylist = playlist;
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            } else if (ACTION_EXPAND.equals(action)) {
                // synchronously expand the shared playlist, if one exists, and broadcast it; if
                // an expanded playlist cannot be created, broadcast that too
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // EXPAND works only on a playlist that LOAD, a previous EXPAND, or
                // setSharedPlaylist placed in the static field. With none, the result is
                // ERROR_EXPANDING with no extras.
                Playlist playlistToExpand = sharedPlaylist;
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is taken before building, so the cancellation and error broadcasts below
                // can carry it even when no new playlist is built.
                String playlistId = playlistToExpand.id;

                // Each id defaults to 0 when the extra is absent. getStringArray needs a real
                // array resource, so callers pass all four ids.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Create a boolean to determine whether to save the newly expanded playlist
                boolean saveAfterExpand = !"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                } else if (playlistToExpand != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The builder is stored in the field before addTracks runs, so a CANCEL or
                        // onDestroy during the build can reach it through cancel().
                        this.playlistBuilder = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
                        String[] filesStringArray = resources.getStringArray(filesResId);
                        String[] titlesStringArray = resources.getStringArray(titlesResId);
                        String[] descriptionsStringArray = resources.getStringArray(descriptionsResId);
                        String[] trackTypesStringArray = resources.getStringArray(trackTypesResId);

                        // Only tracks are added; title, creator, description and image carry
                        // over from the source playlist.
                        playlistBuilder.title = playlistToExpand.title;
                        playlistBuilder.creator = playlistToExpand.creator;
                        playlistBuilder.description = playlistToExpand.description;
                        playlistBuilder.image = playlistToExpand.image;
                        playlist = playlistBuilder.addTracks(filesStringArray, titlesStringArray, descriptionsStringArray,
                                trackTypesStringArray).build();
                    }
                }

                // This catches a cancel that arrived while tracks were being added. It takes
                // priority over a playlist that was still returned.
                if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist; sharedPlaylist is replaced only
                    // below.
                    AudioService.onPlaylistExpanded(playlist);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // As with LOAD, the static field is updated before the broadcast is sent, so
                    // receivers read the expanded playlist.
                    sharedPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);

                    // Saving moves the status on from EXPANDED to SAVING and then to SAVED or
                    // ERROR_SAVING. A null filename reaches savePlaylist and ends in ERROR_SAVING.
                    if (saveAfterExpand) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever sharedPlaylist holds at this moment. If nothing was loaded,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread as soon as the intent arrives, not after earlier queued
            // intents, so it can interrupt work already running in onHandleIntent.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                stopSelf();
            }
        }

        // The CANCEL intent is still queued by super, which is why onHandleIntent has an empty
        // branch for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
