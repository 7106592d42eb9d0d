package com.selratia.assil_new;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out a new PendingIntent request code on each call, so no two requests share one. */
public class RequestCodes {

    private static final AtomicInteger last = new AtomicInteger();

    public static int next() {
        return last.incrementAndGet();
    }
}
