/*
 * Hands out request codes for PendingIntents from one process-wide counter, so no two callers in
 * the same process get the same code.
 */
package com.bramemex.duetnellakharismaferygerry;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents, so that no two of them replace each other. */
public final class RequestCodes {

    /**
     * Static, so it starts again from zero each time the process starts; being atomic, concurrent
     * callers never receive the same value.
     */
    private static final AtomicInteger last = new AtomicInteger();

    /** A fresh code on every call. */
    static int nextRequestCode() {
        // The first call returns 1 and each later call returns one more.
        return last.incrementAndGet();
    }
}
