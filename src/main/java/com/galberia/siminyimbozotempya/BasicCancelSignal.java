package com.galberia.siminyimbozotempya;

/**
 * A CancelSignal that may be cancelled from one thread and read from another.
 */
public class BasicCancelSignal implements CancelSignal {

    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
