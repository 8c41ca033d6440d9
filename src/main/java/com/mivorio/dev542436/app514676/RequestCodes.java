/*
 * Hands out codes 1001, 1002 and so on from one atomic counter, so concurrent callers never share
 * a code.
 */
package com.mivorio.dev542436.app514676;

import java.util.concurrent.atomic.AtomicInteger;

/** Unique request codes for PendingIntents. */
public class RequestCodes {
    private static final AtomicInteger counter = new AtomicInteger(1000);

    public static int next() {
        return counter.incrementAndGet();
    }
}
