package com.galberia.siminyimbozotempya;

/**
 * Marks a service that keeps an audio cache and reports its status changes (AudioCacheService).
 * Callers reach the service through AudioCacheServiceBinder, so this declares no methods.
 */
public interface AudioCacheStatusListener {
}
