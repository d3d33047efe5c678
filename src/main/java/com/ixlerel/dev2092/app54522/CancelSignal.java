package com.ixlerel.dev2092.app54522;

/** Raised on the main thread, read on a worker. */
public class CancelSignal implements Cancelable {
    /**
     * Volatile so the worker sees a cancel without locking. The flag is never reset.
     */
    private volatile boolean cancelled;

    public CancelSignal() {
    }

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
