package com.galberia.siminyimbozotempya;

import android.os.Binder;

/**
 * Hands a bound, in-process service to its clients.
 */
public class AudioCacheServiceBinder<T> extends Binder {

    private final T service;

    public AudioCacheServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
