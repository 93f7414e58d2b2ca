/*
 * Shared pool set by initExecutor and null before; its unbounded queue keeps it at four threads.
 */
package com.tencent.wecomic;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPools {

    public static ThreadPoolExecutor executor;

    public static void initExecutor() {
        executor = new ThreadPoolExecutor(4, 12, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
    }

}
