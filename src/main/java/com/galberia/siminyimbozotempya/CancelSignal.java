package com.galberia.siminyimbozotempya;

/**
 * Asks a long-running task, checked between its steps, to stop early.
 */
public interface CancelSignal {
    void cancel();
    boolean isCancelled();
}
