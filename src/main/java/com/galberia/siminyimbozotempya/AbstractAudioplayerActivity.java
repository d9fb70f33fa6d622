package com.galberia.siminyimbozotempya;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * What the three audio players share: the playlist loaded (or expanded from string arrays) through the
 * player's PlaylistManager, the track rows with their cache button served by the bound AudioCacheService,
 * the track tap that reads the tags over HTTP, and dialogs 2 (track info) and 3 (progress). Each player
 * adds its own manager, resources, track fields and callbacks.
 */
public abstract class AbstractAudioplayerActivity extends AndromoRecyclerActivity {

    private static final String CACHE_BROADCAST = "com.galberia.siminyimbozotempya.AudioCache.broadcast.";

    /**
     * The tracks listed, from the manager's playlist
     */
    private final List<AudioItem> tracks = new ArrayList<AudioItem>();

    private TrackAdapter adapter;

    /**
     * Null until the binder of AudioCacheService arrives
     */
    private AudioCacheService cacheService;

    private LocalBroadcastManager broadcastManager;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Robolectric hands in null when no service is registered: no service yet.
            if (binder instanceof AudioCacheServiceBinder
                    && ((AudioCacheServiceBinder<?>) binder).getService() instanceof AudioCacheService) {
                cacheService = (AudioCacheService) ((AudioCacheServiceBinder<?>) binder).getService();
                cacheService.switchCache(getCacheFileName());
                refreshViews();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
            refreshViews();
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((getManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                expandPlaylist();
            } else {
                showPlaylist(getManagerPlaylist());
            }
        }
    };

    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshViews();
        }
    };

    /**
     * @return the id of this player's playlist; its playlist and cache file names derive from it
     */
    protected abstract String getPlaylistId();

    /**
     * @return the class of this player's PlaylistManager
     */
    protected abstract Class<?> getManagerClass();

    /**
     * @return the prefix of the manager's actions and broadcasts
     */
    protected abstract String getManagerPrefix();

    /**
     * @return the manager's LOAD intent for the playlist file fileName
     */
    protected abstract Intent newLoadIntent(String fileName);

    /**
     * Sets the manager's static playlist, the foundation of an EXPAND.
     */
    protected abstract void setManagerPlaylist(Playlist playlist);

    /**
     * @return the manager's static playlist, as last loaded or expanded
     */
    protected abstract Playlist getManagerPlaylist();

    /**
     * @return the ids of the string arrays of files, titles, descriptions and track types, in that order
     */
    protected abstract int[] getPlaylistArrays();

    /**
     * @return the text of dialog 2, from the player's track fields
     */
    protected abstract String getTrackInfoText();

    /**
     * @return the listener that hands the HttpTask's result for item to the player
     */
    protected abstract HttpTask.Listener newTrackListener(AudioItem item);

    String getPlaylistFileName() {
        return getPlaylistId() + ".playlist";
    }

    String getCacheFileName() {
        return getPlaylistId() + ".cache";
    }

    @Override
    protected int getSpanCount() {
        return 1;
    }

    @Override
    protected RecyclerView.Adapter<?> createAdapter() {
        adapter = new TrackAdapter();
        return adapter;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        IntentFilter playlistFilter = new IntentFilter(getManagerPrefix() + "broadcast.PLAYLIST_LOADED");
        playlistFilter.addAction(getManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        playlistFilter.addAction(getManagerPrefix() + "broadcast.PLAYLIST_EXPANDED");
        playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistReceiver, playlistFilter);

        IntentFilter cacheFilter = new IntentFilter(CACHE_BROADCAST + "STATUS_CHANGE");
        cacheFilter.addAction(CACHE_BROADCAST + "DOWNLOADED");
        cacheFilter.addAction(CACHE_BROADCAST + "DELETED");
        cacheFilter.addAction(CACHE_BROADCAST + "LOADED");
        cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(cacheReceiver, cacheFilter);

        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        startService(newLoadIntent(getPlaylistFileName()));
    }

    @Override
    protected void onDestroy() {
        broadcastManager.unregisterReceiver(playlistReceiver);
        broadcastManager.unregisterReceiver(cacheReceiver);
        unbindService(cacheConnection);
        cacheService = null;
        super.onDestroy();
    }

    /**
     * No saved playlist: the foundation (id and label) is expanded from the player's string arrays and
     * saved.
     */
    private void expandPlaylist() {
        setManagerPlaylist(new Playlist(getPlaylistId(), getTitle().toString()));
        int[] arrays = getPlaylistArrays();
        Intent expand = new Intent(getManagerPrefix() + "action.EXPAND", null, this, getManagerClass());
        expand.putExtra(PlaylistManager.FILES_RES_ID, arrays[0]);
        expand.putExtra(PlaylistManager.TITLES_RES_ID, arrays[1]);
        expand.putExtra(PlaylistManager.DESCRIPTIONS_RES_ID, arrays[2]);
        expand.putExtra(PlaylistManager.TRACK_TYPES_RES_ID, arrays[3]);
        expand.putExtra(PlaylistManager.FILENAME, getPlaylistFileName());
        expand.putExtra(PlaylistManager.SAVE_AFTER_EXPANDING, true);
        startService(expand);
    }

    private void showPlaylist(Playlist playlist) {
        tracks.clear();
        if (playlist != null) {
            tracks.addAll(playlist.tracks);
        }
        refreshViews();
    }

    /**
     * Redraws the track rows, e.g. after a cache change.
     */
    void refreshViews() {
        adapter.notifyDataSetChanged();
    }

    /**
     * A tap on a track: dialog 3 while the HttpTask reads the track's tags. Dialog 2 of an earlier track
     * is dropped, so that it is created again with the new track's fields.
     */
    @SuppressWarnings("deprecation")
    private void onTrackTapped(AudioItem item) {
        removeDialog(2);
        showDialog(3);
        new HttpTask(item.file, newTrackListener(item)).start();
    }

    /**
     * The result handler's choice: null (the read failed) runs failure, details without any of the four
     * fields (no tag) run noTag, and details from a tag go to listener.
     */
    static void handleTrackDetails(TrackDetails details, Runnable failure, Runnable noTag,
            TrackDetailsListener listener) {
        if (details == null) {
            failure.run();
        } else if (details.title == null && details.artist == null && details.album == null
                && details.genre == null) {
            noTag.run();
        } else {
            listener.onTrackDetails(details);
        }
    }

    static String orEmpty(String value) {
        return value != null ? value : "";
    }

    private static boolean isDownloading(CacheItem cacheItem) {
        return cacheItem.status == CacheItem.Status.QUEUED || cacheItem.status == CacheItem.Status.DOWNLOADING;
    }

    private CacheItem getCacheItem(AudioItem item) {
        return cacheService != null ? cacheService.getItem(item.file) : CacheItem.empty();
    }

    /**
     * The row button: Cancel while queued or downloading, Delete once cached, else Download.
     */
    private void onRowButton(AudioItem item) {
        if (cacheService != null) {
            CacheItem cacheItem = getCacheItem(item);
            if (isDownloading(cacheItem)) {
                cacheService.cancelDownload(item.file);
            } else if (cacheItem.cached) {
                cacheService.deleteCache(item.file);
            } else {
                cacheService.download(item.file);
            }
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.player_track_info)
                    .setMessage(getTrackInfoText())
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setIndeterminate(true);
            progress.setMessage(getString(R.string.player_loading_track_info));
            return progress;
        }
        return super.onCreateDialog(id);
    }

    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.player_track_row, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            holder.bind(tracks.get(position));
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    private final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView title;
        private final TextView status;
        private final Button button;
        private AudioItem item;

        TrackHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.player_track_title);
            status = (TextView) view.findViewById(R.id.player_track_status);
            button = (Button) view.findViewById(R.id.player_track_button);
            view.setOnClickListener(this);
            button.setOnClickListener(this);
        }

        void bind(AudioItem audioItem) {
            item = audioItem;
            CacheItem cacheItem = getCacheItem(item);
            title.setText(item.title);
            if (isDownloading(cacheItem)) {
                status.setText(cacheItem.status == CacheItem.Status.QUEUED
                        ? R.string.player_status_queued : R.string.status_downloading);
                button.setText(R.string.player_cancel);
            } else if (cacheItem.cached) {
                status.setText(R.string.player_status_cached);
                button.setText(R.string.player_delete);
            } else {
                status.setText(cacheItem.status == CacheItem.Status.ERROR
                        ? R.string.player_status_error : R.string.player_status_not_cached);
                button.setText(R.string.player_download);
            }
            button.setEnabled(cacheService != null);
        }

        @Override
        public void onClick(View view) {
            if (view == button) {
                onRowButton(item);
            } else {
                onTrackTapped(item);
            }
        }
    }
}
