/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and handles cancel requests on the main thread in onStartCommand before they are queued. Each
 * step goes through setStatus, which stores the status in a field and in SharedPreferences, so
 * other components can poll it through readStatus and the is* helpers without binding to the
 * service. Outcomes are reported as local broadcasts and, for loads and expansions, to
 * AudioService. Expand and save act on the static currentPlaylist, so a successful load or a
 * setCurrentPlaylist call has to come first.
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
 * An {@link IntentService} subclass for managing audio playlists asynchronously.
 */
public class Audioplayer_1580897459_ff190b9a4d_PlaylistManager extends IntentService {
    
    /**
     * Action names and extra keys use different prefixes, so senders and receivers have to use
     * these constants rather than build the strings themselves.
     */
    private static final String
    ACTION_PREFIX = "com.galberia.siminyimbozotempya.Audioplayer_1580897459_ff190b9a4d.PlaylistManager.",
    EXTRA_PREFIX = "com.galberia.siminyimbozotempya.PlaylistManager.";
    
    /**
     * Static, so it outlives any single service instance for as long as the process lives; a
     * successful load or expand replaces it, and expand and save read it.
     */
    private static Playlist currentPlaylist;
    
    // Broadcast actions
    private static final String
    ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED",
    ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
    ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED",
    ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED",
    ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR",
    
    // Intent actions
    ACTION_LOAD = ACTION_PREFIX + "action.LOAD",
    ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND",
    ACTION_SAVE = ACTION_PREFIX + "action.SAVE",
    ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL",
    
    // Extras
    EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID",
    EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME",
    EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS",
    
    EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS",
    
    // For expand actions: IDs of string array resources
    EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID",
    EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID",
    EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID",
    EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID",
    EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Volatile because the worker thread writes it while onDestroy on the main thread reads it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Holds the file object from the most recent load or save; onStartCommand and onDestroy mark
     * it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistFile loader;
    
    /**
     * Builder from the most recent expansion, kept so a cancel request can reach it while
     * addTracks or build is running.
     */
    private volatile Playlist.PlaylistBuilder expander;
    
    /**
     * Set by a cancel request and never cleared in the shown code, so any load or expand this
     * instance handles afterwards reports cancellation.
     */
    private volatile boolean canceled;
    
    
    /**
     * Assigned in onCreate; every broadcast helper depends on it being set.
     */
    private LocalBroadcastManager broadcaster;
    
    /**
     * IntentService uses this name for its worker thread.
     */
    public Audioplayer_1580897459_ff190b9a4d_PlaylistManager() {
        super(Audioplayer_1580897459_ff190b9a4d_PlaylistManager.class.getSimpleName());
        
    }
    
    /**
     * Builds a load request with a maximum age of 0. loadPlaylist checks staleness only when the
     * maximum age is greater than 0, so this request accepts a cached file of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent launchIntent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1580897459_ff190b9a4d_PlaylistManager.class);
        launchIntent.putExtra(EXTRA_FILENAME, filename);
        launchIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // Ignore cache expiration date
        
        return launchIntent;
        
    }
    
    /**
     * Reads the playlist file and converts it only when the file is fresh enough. It returns null
     * when the file is stale, missing or unreadable, or when the loader ends cancelled or failed.
     * In those last two cases the status is left unchanged (LOADING, as set by the caller). It
     * does not set currentPlaylist; the caller does that after its cancel check.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        try {
            // Taken before read, so the age is measured from the start of the request.
            long now = System.currentTimeMillis();
            // Load the playlist metadata file
            loader.read(this, filename);
            if(!(loader.isCancelled() || loader.hasFailed())) {
                long age = (now - loader.timestamp);
                // A maximum age of 0 or less turns this check off. Example: with a maximum age of
                // 86,400,000 ms and a timestamp 90,000,000 ms older than now, age exceeds the
                // maximum and the file is STALE. A negative age means the timestamp is later than
                // now, and that also counts as stale.
                if(maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                    setStatus(PlaylistStatus.STALE);
                    
                } else {
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    
                    // AudioService hears about the playlist here, before the caller has checked
                    // for cancellation or sent the loaded broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                    
                }
                
            }
            
        } catch (FileNotFoundException e) {
            // This catch must stay ahead of the IOException catch: FileNotFoundException is a
            // subclass, so the broader catch would otherwise swallow it as a general loading
            // error.
            setStatus(PlaylistStatus.NOT_FOUND);
            
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            
        }
        
        return playlist;
        
    }
    
    /**
     * Reads the same preferences file and key that saveStatus writes, and returns UNKNOWN if no
     * status has been stored yet. valueOf throws IllegalArgumentException if the stored name is
     * not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Read the status, if available
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.galberia.siminyimbozotempya.Audioplayer_1580897459_ff190b9a4d.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains("STATUS")) {
            String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
            
        }
        
        return status;
        
    }
    
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    
    /**
     * Lets other code provide the playlist that later expand and save requests will use, without
     * going through a load.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
        
    }
    
    /**
     * Save the given playlist
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Saving needs a non-null playlist and a non-empty filename; if either is missing, control
        // falls through to the ERROR_SAVING report below.
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            
            // Replaces loader with a writer. onDestroy skips cancelling loader while the status is
            // SAVING, so a write in progress is not marked cancelled there.
            loader = new Playlist.PlaylistFile(playlist);
            
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                
                // Notify anyone who cared that we saved the playlist
                broadcastPlaylistSaved(filename);
                // Returning here skips the error report that follows.
                return;
                
            } catch (IOException e) {
                e.printStackTrace();
                
            }
            
        }
        
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
        
    }
    
    /**
     * Every status change goes through here, so the field and the stored copy stay in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
        
    }
    
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        
        broadcaster.sendBroadcast(broadcastIntent);
        
    }
    
    private void saveStatus(String key, PlaylistStatus status) {
        // Persist the status
        SharedPreferences prefs = getSharedPreferences("com.galberia.siminyimbozotempya.Audioplayer_1580897459_ff190b9a4d.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is on disk before this worker
                // step goes on and before any broadcast that follows.
                editor.commit();
                
            }
            
        }
        
    }
    
    /**
     * The current status goes into the error broadcast so receivers can tell which step failed,
     * for example ERROR_SAVING versus CANCELLED_EXPANDING.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if(filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
        broadcaster.sendBroadcast(broadcastIntent);
        
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
        
    }
    
    /**
     * EXPANDING also counts as loading, so callers treat an expansion in progress as a load that
     * has not finished.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
        
    }
    
    /**
     * EXPANDING also counts as saving, because an expansion can end with a save when that was
     * requested.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
        
    }
    
    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
        
    }
    
    @Override
    public void onDestroy() {
        // While a save is running, loader is the writer, and this branch leaves it alone; only a
        // pending or running read is marked cancelled.
        if(status != PlaylistStatus.SAVING) {
            if(loader != null && (loader.isPending() || loader.isRunning())) {
                // Cancel playlist loading
                loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
            }
        }
        
        if(expander != null && (expander.isPending() || expander.isRunning())) {
            // Cancel playlist expanding
            expander.cancel();
        }
        
        super.onDestroy();
        
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();
            if(ACTION_LOAD.equals(action)) {
                // The status becomes LOADING before the filename is checked, so pollers see the
                // request at once even if it fails right away.
                setStatus(PlaylistStatus.LOADING);
                // Loading
                final String
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent, the maximum age defaults to one day: 24*60*60*1000 =
                // 86,400,000 ms.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                
                // Cancellation takes priority over the result: even a playlist that loaded
                // successfully is dropped here, and currentPlaylist keeps its previous value.
                if(canceled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                if(playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    
                    // currentPlaylist changes only on a successful, uncancelled load.
                    currentPlaylist = playlist;
                    
                    // Notify anyone who cared about the loading
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                    
                } else {
                    // The status sent here is STALE, NOT_FOUND or ERROR_LOADING; it is still
                    // LOADING if the loader failed without throwing.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    
                    // Notify anyone who cared that we failed to load the playlist
                    broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                    
                }
                
            } else
            if(ACTION_EXPAND.equals(action)) {
                // Each resource ID defaults to 0 when its extra is missing, and the shown code
                // passes it straight to getStringArray, so senders must provide valid string-array
                // IDs.
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding
                final int
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this check because "".equals(null) is false. The later
                // savePlaylist call then rejects it and reports ERROR_SAVING.
                final boolean saveAfterExpanding = (!"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                
                // Determine which playlist to expand/save
                Playlist playlist = currentPlaylist;
                // Expansion works only on a playlist that was loaded or set earlier; without one
                // the request ends with ERROR_EXPANDING and no playlist ID.
                if(playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = playlist.id;
                
                Playlist expandedPlaylist;
                if(canceled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                    
                } else
                if(playlist != null) {
                    Resources res = getResources();
                    if(res != null) {
                        // The builder copies the id, name and metadata from the current playlist
                        // and takes its tracks from the four resource arrays.
                        expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        
                        expander.title = playlist.title;
                        expander.description = playlist.description;
                        expander.image = playlist.image;
                        expander.creator = playlist.creator;
                        
                        expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        
                    } else {
                        expandedPlaylist = null;
                        
                    }
                    
                } else {
                    expandedPlaylist = null;
                    
                }
                
                // The expander's cancel state is checked first, so a build that was cancelled is
                // reported as cancelled even if it returned a playlist.
                if(expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    
                } else
                if(expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    
                    // AudioService gets the expanded playlist before currentPlaylist is replaced
                    // and before the broadcast is sent.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    
                    // Replace with the expanded playlist
                    currentPlaylist = expandedPlaylist;
                    
                    // Notify anyone who cared about the expansion
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                    
                    // The save reuses the request's filename, and the status then moves on to
                    // SAVED or ERROR_SAVING.
                    if(saveAfterExpanding) {
                        // Save after we finished our expansion
                        savePlaylist(expandedPlaylist, filename);
                        return;  // from this action
                        
                    }
                    
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    
                }
                
            } else
            if(ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; if none is set, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                // Saving
                // Determine which playlist to expand/save
                final Playlist playlist = currentPlaylist;
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                
                // Save the playlist
                savePlaylist(playlist, filename);
                
            } else
            if(ACTION_CANCEL.equals(action)) {
                // Do nothing.
                // onStartCommand already set canceled field to true.
                
            }
            
        }
        
    }
    
    /**
     * Runs on the main thread before the intent is queued, so a cancel request reaches the loader
     * and expander while an earlier request is still being handled on the worker. It then stops
     * the service, and onDestroy cancels anything still pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
                canceled = true;
                
                // Try canceling the loading operation
                if(loader != null) {
                    // Loading playlist
                    loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
                    
                }
                
                // Try canceling the expanding operation
                if(expander != null) {
                    // Expanding playlist
                    expander.cancel();
                    
                }
                
                stopSelf();
                
            }
            
        }
        
        // The superclass queues the intent for onHandleIntent, where a cancel intent does nothing
        // more.
        return super.onStartCommand(intent, flags, startId);
        
    }
    
}
