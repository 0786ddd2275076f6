/*
 * Makes daemon threads named SplashTextureCleanup, so these threads do not hold the JVM open at
 * exit.
 */
package app.video;

import java.util.concurrent.ThreadFactory;

public final class CleanupThreadFactory implements ThreadFactory {

    @Override
    public final Thread newThread(Runnable r) {
        Thread thread = new Thread(r, "SplashTextureCleanup");
        thread.setDaemon(true);
        return thread;
    }
}
