package com.galberia.siminyimbozotempya;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

// an IntentService subclass for handling asynchronous task requests in
// a service on a separate handler thread.
public class AudioCacheSaver extends IntentService {
	
	/**
	 * Both this service and AudioCacheUpdater use this channel id, so they share one
	 * low-importance channel. Creating it again with the same id does not add a second channel.
	 */
	private static String channelId = "audio_cache";
	/**
	 * AudioCacheUpdater uses the same id, so both services fill the same notification slot.
	 */
	private static int notificationId = R.id.audio_cache_save_notification;
	
	/**
	 * True only while startForeground is in effect. It is checked before each stopForeground, and
	 * reset after it, so teardown runs once.
	 */
	private boolean foreground;
	
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Cancel handle for the save in progress. It is set on the worker thread and cancelled from
	 * onStartCommand or onDestroy on the main thread.
	 */
	private volatile CancelSignal task;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcaster = LocalBroadcastManager.getInstance(this);
		
		NotificationManager notificationManager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
		// Channels exist only from Android O, and the foreground notification is only posted there
		// too.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence name = getString(R.string.audio_manager_notification_channel);
			NotificationChannel channel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_LOW);
			// Hidden on the lock screen, with no badge, light or vibration; it only marks a
			// background save.
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
	}


	@Override
	public void onDestroy() {
		// Stops a save that is still running when the service is destroyed; the worker sees this
		// through isCancelled.
		if(task != null) {
			task.cancel();
			task = null;
		}
		if(foreground) {
			stopForeground(true);
			foreground = false;
		}
		
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// The filename is both the key passed to AudioCacheService.getCache and the target of the
		// save.
		String filename = intent.getStringExtra("com.galberia.siminyimbozotempya.extra.FILENAME");

		AudioCacheMap cm = AudioCacheService.getCache(filename);
		// If there is no cached map, or the filename is null or empty, ERROR is reported and
		// nothing is written.
		if(cm != null && filename != null && filename.length() > 0) {
			// Kept in a local too, since onDestroy may clear the field while the save runs.
			CancelSignal signal = task = new BasicCancelSignal();
			
			try {
				// Blocks this worker thread; task lets a CANCEL request stop it part way.
				cm.save(this, filename, signal);
				
				// A cancelled save still returns normally, so this flag, not an exception, decides
				// between CANCELLED and SAVED.
				if(signal.isCancelled()) {
    				Intent returnIntent = new Intent();
    				returnIntent.setAction("com.galberia.siminyimbozotempya.AudioCacheSaver.broadcast.CANCELLED");
    				returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
    				if(intent != null) {
		    			Bundle extras = intent.getExtras();
			    		if(extras != null) {
			    			// The request extras are echoed so receivers can tell which file the
			    			// result belongs to.
			    			returnIntent.putExtras(extras);
			    		}
    				}

    				broadcaster.sendBroadcast(returnIntent);
				}
				else {
				Intent returnIntent = new Intent();
				returnIntent.setAction("com.galberia.siminyimbozotempya.AudioCacheSaver.broadcast.SAVED");
				returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if(intent != null) {
					    Bundle extras = intent.getExtras();
						if(extras != null) {
							returnIntent.putExtras(extras);
						}
				}

    				broadcaster.sendBroadcast(returnIntent);
    			}
    		}
    		catch(IOException e) {
    			// An I/O failure becomes an ERROR broadcast, and the save is not retried.
    			e.printStackTrace();
    			
				Intent returnIntent = new Intent();
				returnIntent.setAction("com.galberia.siminyimbozotempya.AudioCacheSaver.broadcast.ERROR");
				returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if(intent != null) {
					Bundle extras = intent.getExtras();
					if(extras != null) {
							returnIntent.putExtras(extras);
					}
				}
				
    			broadcaster.sendBroadcast(returnIntent);
    		}
		}
		else {
			Intent returnIntent = new Intent();
			returnIntent.setAction("com.galberia.siminyimbozotempya.AudioCacheSaver.broadcast.ERROR");
			returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
			if(intent != null) {
				Bundle extras = intent.getExtras();
				if(extras != null) {
					returnIntent.putExtras(extras);
				}
			}

			broadcaster.sendBroadcast(returnIntent);
		}

		// The foreground notification is dropped once this request has been answered, whatever the
		// outcome.
		if(foreground) {
			stopForeground(true);
			foreground = false;
		}
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if(intent != null) {
			// On Android O and later every request, cancel requests included, first puts the
			// service in the foreground.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
						.setContentTitle(getString(R.string.audio_notification_saving))
						.setContentText("")
						.setCategory(Notification.CATEGORY_SERVICE)
						.setSmallIcon(R.drawable.ic_save_white_24dp)
						.setShowWhen(false)
						.build();
				
				this.foreground = true;
				startForeground(notificationId, notification);
			}
			
    		String action = intent.getAction();
    		// Cancel is handled here on the main thread rather than queued, so it can reach a save
    		// already running on the worker.
    		if(action != null && action.equals("com.galberia.siminyimbozotempya.AudioCacheSaver.action.CANCEL")) {
	    		if(task != null) {
	    			task.cancel();
	    		}
	    		
	    		stopForeground(true);
	    		foreground = false;
    			stopSelf();
    			// Not queued: the worker would take a CANCEL for a save request.
    			return START_NOT_STICKY;
	    	}
    	}
		
    	// Every other intent is passed on to the worker queue.
    	return super.onStartCommand(intent, flags, startId);
    }

}
