/*
 * Marks one entry of a stored audio cache map as downloaded on a background worker, then reports
 * the result through local broadcasts. A SET_DOWNLOADED intent carries the cache file name, an
 * entry key and a path. The worker loads the map, sets that key's path, flag and DOWNLOADED
 * status, and saves it back. Each load and save gets a fresh cancel signal in a volatile field, so
 * a CANCEL intent or onDestroy on the main thread can stop the running step. Result broadcasts
 * copy the request's extras. From Android O each non-null start intent puts the service in the
 * foreground, and the worker leaves it when done.
 */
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

import java.io.FileNotFoundException;
import java.io.IOException;

// an IntentService subclass for handling asynchronous task requests in
// a service on a separate handler thread.
public class AudioCacheUpdater extends IntentService {
	
	/**
	 * Channel registered in onCreate and used by the foreground notification built in
	 * onStartCommand.
	 */
	private static String channelId = "audio_cache";
	private static int notificationId = R.id.audio_cache_save_notification;
	
	private boolean foreground;
	
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Volatile because the worker thread writes it while onStartCommand and onDestroy read it on
	 * the main thread.
	 */
	private volatile CancelSignal task;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	/**
	 * Sent when a load or save stops on its signal; the copied extras let a receiver tell which
	 * request it concerned.
	 */
	private void sendCancelled(Intent intent) {
		Intent returnIntent = new Intent();
		returnIntent.setAction("com.galberia.siminyimbozotempya.AudioCacheUpdater.broadcast.CANCELLED");
		returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if(intent != null) {
			Bundle extras = intent.getExtras();
			if(extras != null) {
					returnIntent.putExtras(extras);
			}
		}
		
		broadcaster.sendBroadcast(returnIntent);
	}
	
	/**
	 * Sent for missing extras and I/O failures, carrying the request's extras the same way.
	 */
	private void sendError(Intent intent) {
		Intent returnIntent = new Intent();
		returnIntent.setAction("com.galberia.siminyimbozotempya.AudioCacheUpdater.broadcast.ERROR");
		returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if(intent != null) {
			Bundle extras = intent.getExtras();
			if(extras != null) {
				returnIntent.putExtras(extras);
			}
		}
		
		broadcaster.sendBroadcast(returnIntent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Set before any intent reaches the worker, since every handled request ends in a
		// broadcast through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
		
		NotificationManager notificationManager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
		// Channels exist only from Android O, the same level at which onStartCommand posts the
		// notification.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence name = getString(R.string.audio_manager_notification_channel);
			NotificationChannel channel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
	}


	@Override
	public void onDestroy() {
		// Read once into a local so a worker clearing the field between the check and the call
		// cannot leave it null.
		CancelSignal running = task;
		if(running != null) {
			running.cancel();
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
		// A null intent does no work and only leaves the foreground.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_SET_DOWNLOADED.equals(action)) {
				final String cacheFileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
				// Each of the three extras must be present and non-empty; the first one missing
				// produces an ERROR broadcast.
				if(cacheFileName != null && cacheFileName.length() > 0) {
					final String key = intent.getStringExtra(EXTRA_KEY);
					if(key != null && key.length() > 0) {
						final String path = intent.getStringExtra(EXTRA_PATH);
						if(path != null && path.length() > 0) {
							// Starts empty, so when the cache file does not exist yet the entry is
							// written into a fresh map.
							final AudioCacheMap cm = new AudioCacheMap();
							
							// The local keeps the signal when onDestroy clears the field.
							CancelSignal signal = this.task = new BasicCancelSignal();
							
							// FileNotFoundException must be caught before IOException, its
							// superclass, so a missing file continues while other read errors
							// abort without saving.
							try {
								cm.load(this, cacheFileName, signal);
								
								// A cancelled load may leave the map partial, so nothing is
								// written back.
								if(signal.isCancelled()) {
									sendCancelled(intent);
									
									this.task = null;
		    		    			
		    						if(foreground) {
		    							stopForeground(true);
		    							foreground = false;
		    						}
		    						
									return;
								}
								
								this.task = null;
							}
							catch (FileNotFoundException e) {
								// We'll just create a new cachemap
							} catch (IOException e) {
								e.printStackTrace();
								
								sendError(intent);
								
								this.task = null;
								
	    						if(foreground) {
	    							stopForeground(true);
	    							foreground = false;
	    						}
	    						
								return;
							}

							// Reached only after a completed load or a missing file; key "a" with
							// path "/x" ends with path "/x", flag true and status DOWNLOADED.
							cm.setPath(key, path);
							cm.setFlag(key, true);
							cm.setStatus(key, CacheItem.Status.DOWNLOADED);
							
							// A new signal is published for the save so a CANCEL arriving now
							// stops the write.
							signal = this.task = new BasicCancelSignal();
							try {
				    			cm.save(this, cacheFileName, signal);
				    			
				    			// On cancellation only CANCELLED is sent; on success the signal is
				    			// dropped before SAVED goes out.
				    			if(signal.isCancelled()) {
	    							sendCancelled(intent);
				    			}
				    			else {
	    							task = null;
	
									Intent returnIntent = new Intent();
									returnIntent.setAction("com.galberia.siminyimbozotempya.AudioCacheUpdater.broadcast.SAVED");
									returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
									if(intent != null) {
										Bundle extras = intent.getExtras();
										if(extras != null) {
											returnIntent.putExtras(extras);
										}
									}
				    			
	    							broadcaster.sendBroadcast(returnIntent);
	    			    		
				    			}
							} catch (IOException e) {
								e.printStackTrace();
								
								sendError(intent);
							}
						}
						else {
							sendError(intent);
						}
					}
					else {
						sendError(intent);
					}
				}
				else {
					sendError(intent);
				}
			}
			else if (ACTION_CANCEL.equals(action)) {
			}
		}
		
		// CANCEL intents are queued too and reach the worker, which does nothing for them beyond
		// this foreground teardown.
		if(foreground) {
			stopForeground(true);
			foreground = false;
		}
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if(intent != null) {
			// Each non-null intent, CANCEL included, enters the foreground before its action is
			// checked.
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
    		// Stops the running step's signal, leaves the foreground and asks the service to stop;
    		// the intent still goes to the queue below.
    		if(action != null && action.equals("com.galberia.siminyimbozotempya.AudioCacheUpdater.action.CANCEL")) {
	    		CancelSignal running = task;
	    		if(running != null) {
	    			running.cancel();
	    		}
	    		
	    		stopForeground(true);
	    		foreground = false;
    			stopSelf();
	    	}
    	}
		
    	// IntentService queues the intent for onHandleIntent on its worker thread.
    	return super.onStartCommand(intent, flags, startId);
    }

	private static final String ACTION_SET_DOWNLOADED = "com.galberia.siminyimbozotempya.AudioCacheUpdater.action.SET_DOWNLOADED";
    
    private static final String ACTION_CANCEL = "com.galberia.siminyimbozotempya.AudioCacheUpdater.action.CANCEL";

    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.galberia.siminyimbozotempya.extra.AUDIO_CACHE_FILENAME";
    
    private static final String EXTRA_KEY = "com.galberia.siminyimbozotempya.extra.KEY";
    
    private static final String EXTRA_PATH = "com.galberia.siminyimbozotempya.extra.PATH";
}
