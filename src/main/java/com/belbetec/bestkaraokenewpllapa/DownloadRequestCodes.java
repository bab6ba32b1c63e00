package com.belbetec.bestkaraokenewpllapa;

import java.util.concurrent.atomic.AtomicInteger;

// Request codes that keep the download PendingIntents apart.
public class DownloadRequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger();

    public static int next() {
        return lastCode.incrementAndGet();
    }
}
