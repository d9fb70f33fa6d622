package com.galberia.siminyimbozotempya;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the cache file EXTRA_FILENAME into a new map, registers it with
 * AudioCacheService.putCache and reports LOADED, FILE_NOT_FOUND, CANCELLED or ERROR, each carrying
 * the request's extras (EXTRA_MERGE_AND_DELETE included).
 */
public class AudioCacheLoader extends IntentService {

    private static final String ACTION_CANCEL = "com.galberia.siminyimbozotempya.AudioCacheLoader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.galberia.siminyimbozotempya.AudioCacheLoader.broadcast.";

    private LocalBroadcastManager broadcaster;

    /**
     * Cancel handle for the load in progress. It is set on the worker thread and cancelled from
     * onStartCommand or onDestroy on the main thread.
     */
    private volatile CancelSignal task;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        CancelSignal running = task;
        if (running != null) {
            running.cancel();
        }
        super.onDestroy();
    }

    /**
     * Cancel is handled here on the main thread rather than queued, so it can reach a load already
     * running on the worker.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            CancelSignal running = task;
            if (running != null) {
                running.cancel();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        if (filename == null || filename.length() == 0) {
            send("ERROR", intent);
            return;
        }
        AudioCacheMap cm = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        CancelSignal signal = new BasicCancelSignal();
        task = signal;
        try {
            cm.load(this, filename, signal);
            // A cancelled load leaves a partial map, which is not registered.
            if (signal.isCancelled()) {
                send("CANCELLED", intent);
            } else {
                AudioCacheService.putCache(filename, cm);
                send("LOADED", intent);
            }
        } catch (FileNotFoundException e) {
            send("FILE_NOT_FOUND", intent);
        } catch (IOException e) {
            e.printStackTrace();
            send("ERROR", intent);
        } finally {
            task = null;
        }
    }

    private void send(String kind, Intent request) {
        Intent returnIntent = new Intent(BROADCAST_PREFIX + kind);
        returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
        Bundle extras = request.getExtras();
        if (extras != null) {
            returnIntent.putExtras(extras);
        }
        broadcaster.sendBroadcast(returnIntent);
    }
}
