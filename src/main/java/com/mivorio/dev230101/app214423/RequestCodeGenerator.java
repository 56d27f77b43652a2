package com.mivorio.dev230101.app214423;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes for pending intents, a new one each call. */
public final class RequestCodeGenerator {
    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    private RequestCodeGenerator() {
    }

    /**
     * The counter is atomic, so calls from several threads get distinct codes; the first code is
     * 1001.
     */
    public static int next() {
        return lastCode.incrementAndGet();
    }
}
