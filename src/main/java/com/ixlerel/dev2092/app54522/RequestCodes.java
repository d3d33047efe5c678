package com.ixlerel.dev2092.app54522;

import java.util.concurrent.atomic.AtomicInteger;

/** A new PendingIntent request code on each call, so pending intents never replace each other. */
public final class RequestCodes {
    /**
     * Shared by all callers; incrementAndGet keeps codes unique across threads.
     */
    private static final AtomicInteger last = new AtomicInteger();

    private RequestCodes() {
    }

    public static int next() {
        // The first code is 1; after Integer.MAX_VALUE calls it wraps to negative values.
        return last.incrementAndGet();
    }
}
