/*
 * Hands out request codes from one counter shared by the process; incrementAndGet gives concurrent
 * callers distinct values.
 */
package com.brivelio.musikdangdutoffline;

import java.util.concurrent.atomic.AtomicInteger;

public final class RequestCodes {
    // Seeded from the clock, so codes still held by PendingIntents of an earlier process are not
    // handed out again.
    private static final AtomicInteger lastCode = new AtomicInteger((int) System.currentTimeMillis());

    private RequestCodes() {
    }

    public static int next() {
        // Past Integer.MAX_VALUE the counter wraps to Integer.MIN_VALUE.
        return lastCode.incrementAndGet();
    }
}
