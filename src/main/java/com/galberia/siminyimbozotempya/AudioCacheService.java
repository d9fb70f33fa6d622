/*
 * Keeps a map of audio items keyed by URI, downloads missing files into a cache directory, and
 * saves the map to named files, all from an Android service. Work goes to the downloader, saver,
 * loader and updater services by intent. Their results come back as local broadcasts to four inner
 * receivers, which update item status, the pending-download set and the foreground notification.
 * Status changes reported through statusListener, and loads, stamp lastChangeTime. A finished save
 * stamps lastSaveTime with its start time, and comparing the two decides whether saveIfChanged
 * writes. The service stays in the foreground while activeDownloads is above zero, and each
 * outcome is rebroadcast locally.
 */
package com.galberia.siminyimbozotempya;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheStatusListener {

    /**
     * Public extra keys shared with callers and the helper services; EXTRA_AUDIO_CACHE_FILENAME
     * tags a download or update with the cache it belongs to, which is how results are matched
     * back to the current cache.
     */
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.galberia.siminyimbozotempya.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_OVERWRITE = "com.galberia.siminyimbozotempya.extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY = "com.galberia.siminyimbozotempya.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.galberia.siminyimbozotempya.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_FILENAME = "com.galberia.siminyimbozotempya.extra.FILENAME";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.galberia.siminyimbozotempya.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_MERGE_AND_DELETE = "com.galberia.siminyimbozotempya.extra.MERGE_AND_DELETE";
    /**
     * Private keys for the source URI, target path, error text, request time, status name and file
     * or URI of a broadcast; the same strings are put on intents to FileDownloader and read back
     * from its broadcasts.
     */
    private static final String EXTRA_FROM_URI = "com.galberia.siminyimbozotempya.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.galberia.siminyimbozotempya.extra.TO_PATH";
    private static final String EXTRA_ERROR_MESSAGE = "com.galberia.siminyimbozotempya.extra.ERROR_MESSAGE";
    private static final String EXTRA_TIMESTAMP = "com.galberia.siminyimbozotempya.extra.TIMESTAMP";
    private static final String EXTRA_STATUS = "com.galberia.siminyimbozotempya.extra.STATUS";
    private static final String EXTRA_FILE = "com.galberia.siminyimbozotempya.extra.FILE";
    /**
     * Actions accepted by onStartCommand; START and SET_ITEM are accepted but do nothing beyond
     * starting the service.
     */
    private static final String ACTION_DOWNLOAD = "com.galberia.siminyimbozotempya.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.galberia.siminyimbozotempya.AudioCache.action.DELETE";
    private static final String ACTION_SAVE_CACHE = "com.galberia.siminyimbozotempya.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE = "com.galberia.siminyimbozotempya.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_SET_ITEM = "com.galberia.siminyimbozotempya.AudioCache.action.SET_ITEM";
    private static final String ACTION_START = "com.galberia.siminyimbozotempya.AudioCache.action.START";
    /**
     * Channel id for the download notification, created in onCreate on Android O and later.
     */
    private static final String NOTIFICATION_CHANNEL = "audio_cache";
    /**
     * Size passed to every AudioCacheMap this class creates.
     */
    static int getDefaultCacheSize() { return SIZE_CACHE_DEFAULT; }
    private static final int SIZE_CACHE_DEFAULT = 1024;
    /**
     * Process-wide registry of cache maps by file name, static so every instance shares it, and
     * created on first put; only file names travel in intents, so a map reaches the saver, and a
     * loaded map is picked up afterwards, through this registry.
     */
    private static Map<String,AudioCacheMap> caches;
    LocalBroadcastManager broadcastManager;
    /**
     * External callback; statusListener forwards each status change to it when it is not null.
     */
    private AudioCacheStatusCallback listener;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Downloads started by download() that have not yet reported a result. It is raised by
     * startForegroundNotification, lowered by each result handler and clamped at zero; reaching
     * zero saves if changed and leaves the foreground.
     */
    private int activeDownloads;
    /**
     * Name of the file backing cacheMap; empty until switchCache names one, and download intents
     * carry it so results can be matched to this cache.
     */
    private String currentCacheName = "";
    /**
     * Cache to load once an in-flight save ends, whether it succeeds, is cancelled or fails;
     * cleared once that load starts.
     */
    private String pendingCacheName = "";
    /**
     * Start time of the last completed save, not its end time; compared with lastChangeTime by
     * hasUnsavedChanges.
     */
    private long lastSaveTime;
    /**
     * Time of the last status change or load; any value later than lastSaveTime means the map
     * holds unsaved changes.
     */
    private long lastChangeTime;
    /**
     * When the save in flight started; changes after it are not in that save.
     */
    private long saveStartTime;
    /**
     * File name of the save in flight, empty when none. Saver results for other names are ignored,
     * and startSaver will not start a second save of the same name while this is set.
     */
    private String saveFileName;
    /**
     * File name of the load in flight, empty when none; loadCache skips a repeat request for the
     * same name while it is set.
     */
    private String loadFileName;

    /**
     * Attached to every map this service adopts, so a file the map removes becomes a DELETED
     * broadcast, or an ERROR broadcast naming the path when removal failed.
     */
    private AudioCacheMap.CacheEventListener mapListener = new AudioCacheMap.CacheEventListener() {
        @Override
        public final void onFileDeleted(String uri, String filePath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(uri, filePath);
            } else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * Created with the service object and has no status listener until onCreate attaches
     * statusListener; setCurrentCache or mergeLoadedCache may later replace it with a registered
     * map.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(SIZE_CACHE_DEFAULT, mapListener);

    /**
     * Handles the downloader's results, one URI each. A result counts when it is tagged with the
     * current cache name or when cacheMap already has the URI; a DOWNLOADED result tagged with
     * another cache is also forwarded to the updater so that cache file records it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            String sourceCacheName = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
            // A null or different cache name leaves isCurrent false; the result then still applies
            // when cacheMap already has the URI.
            boolean isCurrent = (sourceCacheName != null && sourceCacheName.equals(currentCacheName));
            if ("com.galberia.siminyimbozotempya.FileDownloader.broadcast.DOWNLOADING".equals(intentAction)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0 && (isCurrent || cacheMap.hasItem(uri))) {
                    String filePath = intent.getStringExtra(EXTRA_TO_PATH);
                    cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADING);
                    // The pending set ignores duplicates, so a URI already added by download()
                    // stays one entry.
                    addPendingDownload(uri);
                    broadcastDownloading(uri, filePath);
                }
            }
            if ("com.galberia.siminyimbozotempya.FileDownloader.broadcast.DOWNLOADED".equals(intentAction)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || cacheMap.hasItem(uri)) {
                        String filePath = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setFlag(uri, true);
                        cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADED);
                        // The autoplay PendingIntent is fired only after the item's flag and
                        // status are updated; a cancelled PendingIntent is silently skipped.
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent pendingAction = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (pendingAction != null) {
                                try {
                                    pendingAction.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Ignore...
                                }
                            }
                        }
                        // Computed before the URI leaves the pending set, since isPending would
                        // return false afterwards; only downloads this service counted may lower
                        // activeDownloads.
                        boolean wasActive = isCurrent || isPending(uri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                // The set is dropped when emptied, so null is the normal state
                                // with nothing pending.
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(uri, filePath);
                        if (wasActive) {
                            // Example: two running downloads give 2; the first DOWNLOADED gives 1
                            // and keeps the notification, and the second gives 0, which saves if
                            // changed and calls stopForeground(true) to remove the notification.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download tagged with another cache name is handed to the updater under
                    // that name; sendSetDownloaded sends nothing when the name is null or empty,
                    // so untagged results stop here.
                    if (!isCurrent) {
                        String filePath = intent.getStringExtra(EXTRA_TO_PATH);
                        sendSetDownloaded(sourceCacheName, uri, filePath, intent);
                    }
                }
            }
            // Progress only updates the notification; it changes no status and sends no broadcast.
            if ("com.galberia.siminyimbozotempya.FileDownloader.broadcast.PROGRESS".equals(intentAction)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || cacheMap.hasItem(uri)) {
                        long downloadedBytes = intent.getLongExtra("com.galberia.siminyimbozotempya.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.galberia.siminyimbozotempya.extra.TOTAL_BYTES", 0);
                        String filePath = intent.getStringExtra(EXTRA_TO_PATH);
                        String fileName = "";
                        if (filePath != null) {
                            // Shows only the last path segment: "/a/b/song.mp3" gives "song.mp3".
                            // A path with no forward slash is split on its last backslash, and a
                            // path with neither separator is shown whole.
                            int slash = filePath.lastIndexOf('/');
                            if (slash < 0) {
                                slash = filePath.lastIndexOf('\\');
                            }
                            fileName = (slash >= 0) ? filePath.substring(slash + 1) : filePath;
                        }
                        // The builder is shared, so this text and progress replace earlier values
                        // and carry into later builds; notifying with the id used by
                        // startForeground updates the foreground notification in place.
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int)totalBytes, (int)downloadedBytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            if ("com.galberia.siminyimbozotempya.FileDownloader.broadcast.CANCELLED".equals(intentAction)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || cacheMap.hasItem(uri)) {
                        // A cancelled result lowers the count only for downloads this service
                        // counted, using the same test as DOWNLOADED.
                        cacheMap.setStatus(uri, CacheItem.Status.CANCELLED);
                        if (isCurrent || isPending(uri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("com.galberia.siminyimbozotempya.FileDownloader.broadcast.ERROR".equals(intentAction)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || cacheMap.hasItem(uri)) {
                        cacheMap.setStatus(uri, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (errorMessage != null && errorMessage.length() > 0) {
                            // A message goes out through the one-argument overload under
                            // EXTRA_FILE; without one, a bare ERROR broadcast is sent.
                            broadcastErrorMessage(errorMessage);
                        } else {
                            broadcastError();
                        }
                        if (isCurrent || isPending(uri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Matches saver results to saveFileName, so results of other saves are ignored. Any outcome
     * clears saveFileName and then starts the load queued in pendingCacheName, if any; only SAVED
     * advances lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.galberia.siminyimbozotempya.AudioCacheSaver.broadcast.SAVED".equals(intentAction)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(saveFileName)) {
                    // Takes the save's start time: a change stamped at 1005 during a save started
                    // at 1000 still leaves 1005 > 1000, so the next saveIfChanged writes it again.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    saveFileName = "";
                    if (pendingCacheName != null && pendingCacheName.length() > 0) {
                        // loadCache itself clears pendingCacheName when the names match, so the
                        // clear after it only matters when loadCache skipped a name equal to
                        // loadFileName.
                        loadCache(pendingCacheName);
                        pendingCacheName = "";
                    }
                }
            }
            if ("com.galberia.siminyimbozotempya.AudioCacheSaver.broadcast.CANCELLED".equals(intentAction)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(saveFileName)) {
                    broadcastCancelled(filename);
                    saveFileName = "";
                    if (pendingCacheName != null && pendingCacheName.length() > 0) {
                        loadCache(pendingCacheName);
                        pendingCacheName = "";
                    }
                }
            }
            if ("com.galberia.siminyimbozotempya.AudioCacheSaver.broadcast.ERROR".equals(intentAction)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(saveFileName)) {
                    broadcastError();
                    saveFileName = "";
                    if (pendingCacheName != null && pendingCacheName.length() > 0) {
                        loadCache(pendingCacheName);
                        pendingCacheName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. Results flagged MERGE_AND_DELETE come from mergeAndDeleteCache and
     * fold another file's map into the current one; the rest are plain loads.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.galberia.siminyimbozotempya.AudioCacheLoader.broadcast.LOADED".equals(intentAction)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        // Only a successful merge stamps lastChangeTime and broadcasts LOADED, so
                        // the merged map counts as unsaved.
                        if (mergeLoadedCache(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A plain load is accepted only for the current cache name; a load for any
                        // other name is ignored and leaves loadFileName as it was.
                        if (filename.equals(currentCacheName)) {
                            // Adopts the map registered under this name and merges the in-memory
                            // items into it; when no map is registered, setCurrentCache starts
                            // another load instead.
                            setCurrentCache(filename, true);
                            if (filename.equals(pendingCacheName)) {
                                pendingCacheName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadFileName = "";
                        }
                    }
                }
            }
            if ("com.galberia.siminyimbozotempya.AudioCacheLoader.broadcast.CANCELLED".equals(intentAction)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadFileName)) {
                    broadcastCancelled(filename);
                    loadFileName = "";
                }
            }
            if ("com.galberia.siminyimbozotempya.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(intentAction)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    // Marks the file so mergeAndDeleteCache will not ask for it again;
                    // markNotFound ignores a null or empty name.
                    markNotFound(AudioCacheService.this,filename);
                } else {
                    if (filename != null && filename.equals(loadFileName)) {
                        broadcastError();
                        loadFileName = "";
                    }
                }
            }
            if ("com.galberia.siminyimbozotempya.AudioCacheLoader.broadcast.ERROR".equals(intentAction)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Loader errors during a merge are dropped without a broadcast; only a failed
                // plain load for loadFileName reports one.
                if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    if (filename != null && filename.equals(loadFileName)) {
                        broadcastError();
                        loadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results of the updater, which records a download in a cache file other than the
     * current one. Results are keyed by URI; only URIs in the pending set change the counters,
     * while SAVED always rebroadcasts DOWNLOADED.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.galberia.siminyimbozotempya.AudioCacheUpdater.broadcast.SAVED".equals(intentAction)) {
                String uri = intent.getStringExtra("com.galberia.siminyimbozotempya.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String filePath = intent.getStringExtra("com.galberia.siminyimbozotempya.extra.PATH");
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent pendingAction = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (pendingAction != null) {
                            try {
                                pendingAction.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore...
                            }
                        }
                    }
                    // For a pending URI the updater's SAVED ends the download exactly as
                    // DOWNLOADED does: removed from the set, count lowered, and a save and
                    // stopForeground at zero.
                    if (isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(uri, filePath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // Not pending: listeners still learn the file is in place, but counters
                        // and notification are untouched.
                        broadcastDownloaded(uri, filePath);
                    }
                }
            }
            if ("com.galberia.siminyimbozotempya.AudioCacheUpdater.broadcast.CANCELLED".equals(intentAction)) {
                String uri = intent.getStringExtra("com.galberia.siminyimbozotempya.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    if (isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.galberia.siminyimbozotempya.AudioCacheUpdater.broadcast.ERROR".equals(intentAction)) {
                String uri = intent.getStringExtra("com.galberia.siminyimbozotempya.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    if (isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Each call counts one download; startForeground with the shared notification id keeps the
     * service running while downloads are active, and progress updates later replace the same
     * notification.
     */
    private void startForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * All three strings must be non-empty or nothing is sent.
     * The downloader's extras are copied first, including the autoplay ones, and the explicit
     * extras put afterwards override copied keys.
     */
    private void sendSetDownloaded(String cacheName, String uri, String filePath, Intent intent) {
        if (cacheName != null && !cacheName.isEmpty() && uri != null && !uri.isEmpty() &&
                filePath != null && !filePath.isEmpty()
        ) {
            Intent serviceIntent = new Intent(
                    "com.galberia.siminyimbozotempya.AudioCacheUpdater.action.SET_DOWNLOADED",
                    null, getApplicationContext(), AudioCacheUpdater.class);
            if (intent != null) {
                serviceIntent.putExtras(intent.getExtras());
            }
            serviceIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, cacheName);
            serviceIntent.putExtra("com.galberia.siminyimbozotempya.extra.KEY", uri);
            serviceIntent.putExtra("com.galberia.siminyimbozotempya.extra.PATH", filePath);
            // Started as a foreground service, which on Android O and later must call
            // startForeground soon after it starts.
            ContextCompat.startForegroundService(this, serviceIntent);
         }
    }

    /**
     * A null map removes the entry and a null or empty name is ignored; the registry is created on
     * first use.
     */
    public static void putCache(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (cache != null) {
                caches.put(fileName, cache);
            } else {
                caches.remove(fileName);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any put, or when nothing is registered under
     * the name.
     */
    public static AudioCacheMap getCache(String fileName) {
        return (fileName != null && fileName.length() > 0 && caches != null) ? caches.get(fileName) : null;
    }

    /**
     * Records the key "notfound_" plus the name in private preferences; apply() writes in the
     * background, and mergeAndDeleteCache reads the flag.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences sharedPref = context.getSharedPreferences("AudioCacheService",Context.MODE_PRIVATE);
            if (sharedPref != null) {
                SharedPreferences.Editor preferences = sharedPref.edit();
                if (preferences != null) {
                    preferences.putBoolean("notfound_" + fileName, true);
                    preferences.apply();
                }
            }
        }
    }

    /**
     * Starts the saver for a named map. The intent carries only the name, so the map is registered
     * under that name first. A request for the name already being saved is dropped, while a save
     * of another name replaces saveFileName, after which results for the first save are ignored.
     */
    private void startSaver(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(saveFileName)) {
            Intent serviceIntent = new Intent(this, AudioCacheSaver.class);
            putCache(fileName, cache);
            serviceIntent.putExtra(EXTRA_FILENAME, fileName);
            saveFileName = fileName;
            // Stamped when the save starts, so once SAVED arrives only changes made before this
            // moment count as written.
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, serviceIntent);
        }
    }

    private void saveCache(String fileName) {
        startSaver(fileName, cacheMap);
    }

    /**
     * Makes cacheName current. With no registered map, a fresh map, merged from the previous one
     * when asked, is registered and filled by a load. Otherwise the registered map is adopted,
     * given this service's listeners and merged from the current map when asked, never into
     * itself. The name is recorded last, once cacheMap points at the new map.
     */
    private void setCurrentCache(String cacheName, boolean merge) {
        AudioCacheMap cache = getCache(cacheName);
        if (cache == null) {
            AudioCacheMap previous = cacheMap;
            cacheMap = new AudioCacheMap(SIZE_CACHE_DEFAULT, mapListener);
            if (merge && previous != null) {
                cacheMap.mergeFrom(previous);
            }
            cacheMap.statusListener = statusListener;
            AudioCacheService.putCache(cacheName, cacheMap);
            loadCache(cacheName);
        } else {
            cache.eventListener = mapListener;
            cache.statusListener = statusListener;
            if (merge && cacheMap != null && cache != cacheMap) {
                cache.mergeFrom(cacheMap);
            }
            cacheMap = cache;
        }
        currentCacheName = cacheName;
    }

    private boolean mergeLoadedCache(String fileName) {
        boolean merged = false;
        // A merge of the current file onto itself, or of a name with no registered map, is refused
        // and returns false.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentCacheName)) {
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache != null) {
                cache.eventListener = mapListener;
                cache.statusListener = statusListener;
                // Current items are merged into the loaded map, which then becomes current, so the
                // result holds both sets of items.
                if (cache != cacheMap) {
                    if (cacheMap != null) {
                        cache.mergeFrom(cacheMap);
                    }
                }
                cacheMap = cache;
                // The combined map takes the current name in the registry; with an empty current
                // name putCache ignores the call.
                putCache(currentCacheName, cacheMap);
                // getFileStreamPath resolves the name inside the app's private files directory;
                // the file is deleted in the background and the outcome is not used.
                File cacheFile = getFileStreamPath(fileName);
                String cachePath = cacheFile.getAbsolutePath();
                if (cacheFile.exists()) {
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onDeleteComplete(boolean success) {
                            // The result is ignored.
                        }
                    }).execute(cachePath);
                }
                // After the merge the name is marked not found and dropped from the registry, so
                // mergeAndDeleteCache will not request the same file again.
                markNotFound(this, fileName);
                if (caches != null) {
                    caches.remove(fileName);
                }
                merged = true;
            }
        }
        return merged;
    }

    ////////////////////////////////////
    //          broadcasts            //
    ////////////////////////////////////

    private void broadcastSaved(String save) {
        // Every broadcast here goes through LocalBroadcastManager, so only receivers in this
        // process see it, and carries CATEGORY_DEFAULT, which a receiving IntentFilter must list
        // to match.
        Intent intent = new Intent();
        intent.setAction("com.galberia.siminyimbozotempya.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, save);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String load) {
        Intent intent = new Intent();
        intent.setAction("com.galberia.siminyimbozotempya.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, load);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String cache) {
        Intent intent = new Intent();
        intent.setAction("com.galberia.siminyimbozotempya.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, cache);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent instead of starting a download when the file for the URI is already on disk.
     */
    private void broadcastAlreadyInCache(String uri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.galberia.siminyimbozotempya.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, filePath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String uri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.galberia.siminyimbozotempya.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, filePath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String uri, String filePath) {
        // broadcast download completed.
        Intent intent = new Intent();
        intent.setAction("com.galberia.siminyimbozotempya.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, filePath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String uri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.galberia.siminyimbozotempya.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, filePath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error with no file or message, sent for saver and loader failures and for failed downloads
     * that gave no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.galberia.siminyimbozotempya.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastErrorMessage(String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.galberia.siminyimbozotempya.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Puts the URI under EXTRA_FILE and the text under EXTRA_ERROR_MESSAGE, unlike the
     * one-argument form, which puts the text under EXTRA_FILE.
     */
    final void broadcastErrorMessage(String uri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.galberia.siminyimbozotempya.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_FILE, uri);
        broadcastManager.sendBroadcast(intent);
    }

    ///////////////////////////////////
    //     IMPLEMENTATION API        //
    ///////////////////////////////////

    // Download control API.

    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Returns true when the URI is already pending, already on disk, or a download was
        // started. It returns false when there is no map, the URI is null or empty, or the network
        // is unavailable. A pending URI returns before any other check.
        if (isPending(uri)) {
            return true;
        }
        if (cacheMap != null && uri != null && uri.length() > 0) {
            // With overwrite the cached check is skipped and the file is fetched again; without
            // it, a cached entry whose file is missing also falls through to a download.
            if (!overwrite && cacheMap.isCached(uri)) {
                // report already cached.
                String filePath = cacheMap.getCachePath(uri);
                // Ensure file actually exists!
                File cacheFile = new File(filePath);
                if (cacheFile.exists()) {
                    cacheMap.setStatus(uri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(uri, filePath);
                    return true;
                }
            }
            if (NetworkState.isAvailable()) {
                // Show the download notification and keep the service in the foreground; only a
                // download that starts is counted, since only its result counts it down.
                NotificationCompat.Builder builder = getNotificationBuilder();
                Notification notification = builder
                        .setContentText("")
                        .build();
                startForegroundNotification(notification);
                // QUEUED lets cancelDownload send a cancel before the downloader reports
                // DOWNLOADING.
                cacheMap.setStatus(uri, CacheItem.Status.QUEUED);
                // ensure the cache directory exists
                new File(cacheMap.getDirectory()).mkdirs();
                // set the cache path
                String filePath = cacheMap.makeDownloadPath(uri);
                // The path is stored in the map before the intent is built, so the downloader gets
                // the path getCachePath reports for this URI.
                cacheMap.setPath(uri, filePath);
                // Start the download.
                Intent download = new Intent(AudioCacheService.this, FileDownloader.class);
                download.putExtra(EXTRA_FROM_URI, uri);
                download.putExtra(EXTRA_TO_PATH, cacheMap.getCachePath(uri));
                download.putExtra("com.galberia.siminyimbozotempya.extra.ACCEPT_HEADER", "audio/*");
                download.putExtra(EXTRA_AUTOPLAY,autoplay);
                // Tags the download with the current cache so the receiver can tell whether the
                // result belongs here or must go to the updater.
                download.putExtra(EXTRA_AUDIO_CACHE_FILENAME,currentCacheName);
                long timestamp = System.currentTimeMillis();
                download.putExtra(EXTRA_TIMESTAMP,timestamp);
                if (autoplayIntent != null) {
                    download.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
                download.putExtra(EXTRA_OVERWRITE,false); // always false: overwrite handled in download() API.
                final ArrayList<String> unacceptables = new ArrayList<String>();
                unacceptables.add("text/html");
                download.putStringArrayListExtra("com.galberia.siminyimbozotempya.extra.UNACCEPTABLE_MIME_TYPES",unacceptables);
                startService(download);
                // Added after the downloader is started; the DOWNLOADING handler adds it again
                // without effect.
                addPendingDownload(uri);
                return true;
            }
        }
        return false;
    }

    /**
     * Shorthand with no overwrite and no autoplay.
     */
    public final boolean download(String uri) {
        return download(uri,false,false,null);
    }

    /**
     * Only a QUEUED or DOWNLOADING item is cancelled; the downloader's CANCELLED broadcast then
     * lowers the count and may end the foreground state.
     */
    public final void cancelDownload(String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0) {
            CacheItem.Status state = cacheMap.getStatus(uri);
            if (state == CacheItem.Status.QUEUED || state == CacheItem.Status.DOWNLOADING) {
                Intent cancel = new Intent(
                        "com.galberia.siminyimbozotempya.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                cancel.putExtra(EXTRA_FROM_URI, uri);
                long timestamp = System.currentTimeMillis();
                cancel.putExtra(EXTRA_TIMESTAMP,timestamp);
                cancel.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentCacheName);
                startService(cancel);
            }
        }
    }

    public final boolean deleteCache(String uri) {
        // Needs a map, a non-empty URI, network access and a cached item, or it returns false.
        // True means the request was accepted, even when the path is empty and nothing is done, or
        // the delete is still running.
        if (cacheMap != null && uri != null && uri.length() > 0
                && NetworkState.isAvailable() && cacheMap.isCached(uri)) {
            String filePath = cacheMap.getCachePath(uri);
            if (filePath != null && filePath.length() > 0) {
               File cacheFile = new File(filePath);
               if (cacheFile.exists()) {
                   FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                       @Override
                       public void onDeleteComplete(boolean success) {
                           // Runs after the background delete; on success the item keeps its entry
                           // with its flag cleared and status set to READY.
                           if (success) {
                               cacheMap.setFlag(uri, false);
                               cacheMap.setStatus(uri, CacheItem.Status.READY);
                               broadcastDeleted(uri, filePath);
                           } else {
                               broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filePath));
                           }
                       }
                   });
                   task.execute(filePath);
               } else {
                   // if file is already deleted, update the cache map.
                   cacheMap.setFlag(uri, false);
                   cacheMap.setStatus(uri, CacheItem.Status.READY);
               }
            }
            return true;
        }
        return false;
    }

    // Audio Cache Map API

    public final String getCacheDirectory() {
        // Getters fall back to an empty value or false when cacheMap is null, as it is after
        // onDestroy.
        return (cacheMap != null) ? cacheMap.getDirectory() : "";
    }

    public final CacheItem getItem(String uri) {
        return (cacheMap != null) ? cacheMap.getItem(uri) : CacheItem.empty();
    }

    public final boolean hasItem(String uri) {
        return (cacheMap != null) ? cacheMap.hasItem(uri) : false;
    }

    public final boolean isCached(String uri) {
        return (cacheMap != null) ? cacheMap.isCached(uri) : false;
    }

    public final String getCachePath(String uri) {
        return (cacheMap != null) ? cacheMap.getCachePath(uri) : "";
    }

    public final String getItemPath(String uri) {
        return (cacheMap != null) ? cacheMap.getItemPath(uri) : "";
    }

    /**
     * Setters do nothing when there is no map.
     */
    public final void setItemIndex(String uri, int index) {
        if (cacheMap != null) {
            cacheMap.setIndex(uri, index);
        }
    }

    public final void setItemFlag(String uri, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setFlag(uri, flag);
        }
    }

    public final void setItemStatus(String uri, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(uri, status);
        }
    }

    public final void setItemStatusAt(String uri, int index, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatusAt(uri, index, status);
        }
    }

    /**
     * Leaving a named cache registers it, saves it, then switches without merging. The first
     * switch, from an unnamed cache, merges the unnamed items into the new one. Switching to the
     * current name does nothing.
     */
    public final void switchCache(String fileName) {
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                if (!fileName.equals(currentCacheName)) {
                    if (currentCacheName != null && currentCacheName.length() > 0) {
                        AudioCacheService.putCache(currentCacheName, cacheMap);
                        saveCache(currentCacheName);
                        setCurrentCache(fileName, false);
                    } else {
                        setCurrentCache(fileName, true);
                    }
                }
            } else {
                setCurrentCache(fileName, false);
            }
        }
    }

    /**
     * Asks the loader to read another cache file for merging; files marked not found and the
     * current file are skipped. The result arrives in AudioCacheLoaderReceiver as LOADED with
     * MERGE_AND_DELETE set.
     */
    public final void mergeAndDeleteCache(String fileName) {
        if (fileName.length() > 0) {
            boolean notfound = false;
            SharedPreferences sharedPref = getSharedPreferences("AudioCacheService",Context.MODE_PRIVATE);
            if (sharedPref != null) {
                notfound = sharedPref.getBoolean("notfound_" + fileName, false);
            }
            if (!notfound && !fileName.equals(currentCacheName)) {
                Intent serviceIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                serviceIntent.putExtra(EXTRA_FILENAME, fileName);
                serviceIntent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                startService(serviceIntent);
            }
        }
    }

    ///////////////////////////////////
    //        SERVICE ACTIONS        //
    ///////////////////////////////////

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this instance.
        return new AudioCacheServiceBinder<>(AudioCacheService.this);
    }

    /**
     * Starts the loader for a name unless that same name is already loading; starting it clears a
     * matching pendingCacheName.
     */
    final void loadCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadFileName)) {
            Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
            serviceIntent.putExtra(EXTRA_FILENAME, fileName);
            // Recorded before startService, so a second request for the name is ignored until a
            // result clears it.
            loadFileName = fileName;
            startService(serviceIntent);
            if (fileName.equals(pendingCacheName)) {
                pendingCacheName = "";
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set up before anything else, since every broadcast and notification below and in the
        // receivers uses these managers.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notifChannel = new NotificationChannel(
                    NOTIFICATION_CHANNEL,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Low importance and no lock-screen display, badge, lights or vibration keep the
            // download notification quiet.
            notifChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notifChannel.setShowBadge(false);
            notifChannel.enableLights(false);
            notifChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notifChannel);
        }
        // Replaces a missing map or the EMPTY sentinel, then attaches statusListener, which is
        // still null when cacheMap's initialiser runs because its field is declared later.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(SIZE_CACHE_DEFAULT, mapListener);
        }
        cacheMap.statusListener = statusListener;
        // Each receiver is registered only while its field is null; onDestroy unregisters it and
        // nulls the field.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galberia.siminyimbozotempya.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.galberia.siminyimbozotempya.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.galberia.siminyimbozotempya.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.galberia.siminyimbozotempya.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.galberia.siminyimbozotempya.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galberia.siminyimbozotempya.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.galberia.siminyimbozotempya.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.galberia.siminyimbozotempya.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            // saveFileName starts empty, so no saver result matches until startSaver sets a name.
            saveFileName = "";
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galberia.siminyimbozotempya.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.galberia.siminyimbozotempya.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.galberia.siminyimbozotempya.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.galberia.siminyimbozotempya.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            loadFileName = "";
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galberia.siminyimbozotempya.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.galberia.siminyimbozotempya.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.galberia.siminyimbozotempya.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Built once and reused: the title, icon and ongoing flag stay fixed, and setOnlyAlertOnce
     * keeps each progress update from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every path returns START_NOT_STICKY, so the system does not restart the service with
        // these intents after killing it.
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // Nothing to do.
        }
        else if (action.equals(ACTION_SAVE_CACHE)) {
            // An empty file name falls back to currentCacheName; if that is empty too, saveCache
            // ignores the request, as loadCache does below.
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if ((fileName == null || fileName.length() == 0) && currentCacheName != null && currentCacheName.length() > 0) {
                 fileName = currentCacheName;
            }
            // ONLY_IF_CHANGED skips the save when lastChangeTime is not later than lastSaveTime.
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasUnsavedChanges()) {
                saveCache(fileName);
            }
        }
        else if (action.equals(ACTION_LOAD_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if ((fileName == null || fileName.length() == 0) && currentCacheName != null && currentCacheName.length() > 0) {
                fileName = currentCacheName;
            }
            loadCache(fileName);
        }
        else if (action.equals(ACTION_SET_ITEM)) {
            // Nothing to do.
        }
        else if (action.equals(ACTION_DOWNLOAD)) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            // Download and delete requests run through the same methods bound clients call.
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            download(uri,overwrite,autoplay,autoplayIntent);
        }
        else if (action.equals(ACTION_DELETE)) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCache(uri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind instead of onBind when clients bind again.
        return true;
    }

    @Override
    public void onDestroy() {
        // Receivers are removed before the final save, so this instance does not handle that
        // save's result.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saveFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Saves under the current name; with no name set, startSaver does nothing.
        saveIfChanged();
        // Detaching the listeners stops a map still held in the registry from calling back into
        // the destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.eventListener = null;
        }
        // After this the public getters return their fallbacks, and download returns false unless
        // the URI is still pending.
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Example: lastChangeTime 2000 and lastSaveTime 1500 gives true; both still 0 before any
     * change gives false.
     */
    private boolean hasUnsavedChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Runs when the last active download ends and on destroy; startSaver drops it if a save of the
     * same name is already running.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentCacheName, cacheMap);
        }
    }

    ////////////////////////////////////
    //       Implementation API       //
    ////////////////////////////////////

    private Set<String> pendingDownloads;

    /**
     * The set holds URIs whose result this service still waits for; null means none, because the
     * handlers drop the set once it is empty.
     */
    final boolean isPending(String uri) {
        return (pendingDownloads != null && uri != null && pendingDownloads.contains(uri));
    }

    /**
     * The set is created on the first add.
     */
    private void addPendingDownload(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    // Records the change time, broadcasts the status change and forwards it to the listener.
    private AudioCacheStatusCallback statusListener = new AudioCacheStatusCallback() {
        @Override
        public void onStatusChanged(String uri, CacheItem.Status status) {
            // This stamp is what hasUnsavedChanges compares, so any status change makes the next
            // saveIfChanged write.
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(uri,status);
            // Call the listener's callback.
            if (listener != null) {
                listener.onStatusChanged(uri, status);
            }
        }
    };

    /**
     * The status travels as its enum name, so a receiver can rebuild it with
     * CacheItem.Status.valueOf.
     */
    private void broadcastStatusChange(String uri, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.galberia.siminyimbozotempya.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, uri);
        broadcastManager.sendBroadcast(intent);
    }
}
