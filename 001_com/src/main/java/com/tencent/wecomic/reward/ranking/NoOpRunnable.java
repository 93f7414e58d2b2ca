/*
 * Shared Runnable whose run does nothing, used as a click callback.
 */
package com.tencent.wecomic.reward.ranking;

final class NoOpRunnable implements Runnable {
    public static final NoOpRunnable INSTANCE = new NoOpRunnable();

    @Override
    public final void run() {
    }
}
