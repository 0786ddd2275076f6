/*
 * One Runnable type carries every player and GL action of SplashVideoView, chosen by what and
 * posted to the view's handlers. Each action reads and writes the view's shared state directly:
 * player, prepared, started, stopped and the EGL handles. Most actions do nothing once stopped is
 * set. Failures go to reportError, and the release actions instead log or let the error pass after
 * quitting their thread.
 */
package app.video;

import android.media.MediaPlayer;
import android.opengl.EGL14;
import android.os.SystemClock;
import android.util.Log;

import app.common.PlaybackEvents;
import app.ui.SurfaceSink;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

public final class PlayerTask implements Runnable {

    // Selects which action of the view this task runs
    public final int what;

    public final SplashVideoView view;

    public PlayerTask(SplashVideoView view, int what) {
        this.what = what;
        this.view = view;
    }

    @Override
    public final void run() {
        switch (what) {
            case 0: {
                try {
                    Object result;
                    try {
                        MediaPlayer player = view.player;
                        if (player != null) {
                            player.release();
                            result = Unit.INSTANCE;
                        } else {
                            result = null;
                        }
                    } catch (Throwable th) {
                        // Any Throwable from release is caught as a Result failure and only
                        // logged, so view.player is cleared in every case.
                        result = ResultKt.createFailure(th);
                    }
                    Throwable e = result instanceof Result.Failure ? ((Result.Failure) result).exception : null;
                    if (e != null) {
                        Log.w(view.logTag, "release decoder failed", e);
                    }
                    view.player = null;
                } finally {
                    // quitSafely lets messages already due run before the media thread stops.
                    view.mediaThread.quitSafely();
                }
                return;
            }
            case 1: {
                // prepared is set true by PreparedListener, so this pause acts only on a prepared
                // player that is actually playing.
                if (!view.stopped) {
                    try {
                        MediaPlayer player = view.player;
                        if (player != null) {
                            if (!view.prepared || !player.isPlaying()) {
                                player = null;
                            }
                            if (player != null) {
                                player.pause();
                            }
                        }
                    } catch (Exception e) {
                        // Pause failures are reported with what -1 and extra 0.
                        view.reportError(-1, 0, e);
                    }
                }
                return;
            }
            case 2: {
                // Start needs a prepared player. If player is null at this point, the
                // IllegalStateException it raises is caught and reported.
                if (!view.stopped && view.prepared) {
                    try {
                        MediaPlayer player = view.player;
                        if (player == null) {
                            throw new IllegalStateException("Required value was null.");
                        }
                        if (!player.isPlaying()) {
                            player.start();
                        }
                        // The started flag limits the start-time stamp and action 6 to the first
                        // successful start, so resuming after a pause does not repeat them.
                        if (!view.started) {
                            view.started = true;
                            view.startTimeMs = SystemClock.uptimeMillis();
                            view.mainHandler.post(new PlayerTask(view, 6));
                        }
                    } catch (Exception e) {
                        view.reportError(-1, 0, e);
                    }
                }
                return;
            }
            case 3:
                view.scheduleFrame();
                return;
            case 4: {
                try {
                    // There is no catch here. If releaseEgl throws, the GL thread still quits and
                    // the exception then propagates.
                    view.releaseEgl();
                } finally {
                    view.glThread.quitSafely();
                }
                return;
            }
            case 5: {
                if (!view.stopped) {
                    PlaybackEvents eventListener = view.eventListener;
                    if (eventListener != null) {
                        eventListener.onPlaybackCompleted();
                    }
                }
                return;
            }
            case 6: {
                if (!view.stopped) {
                    SurfaceSink surfaceGate = view.surfaceGate;
                    if (surfaceGate != null) {
                        surfaceGate.onPlaybackStarted();
                    }
                    // After the first start, hideTask runs 250 ms later on the main handler.
                    view.mainHandler.postDelayed(view.hideTask, 250L);
                }
                return;
            }
            case 7: {
                // Cleared before the stopped and surface checks, so it is reset even when no frame
                // is drawn.
                view.frameScheduled = false;
                if (!view.stopped && !Intrinsics.areEqual(view.eglSurface, EGL14.EGL_NO_SURFACE)) {
                    Object result;
                    try {
                        view.renderer.onDrawFrame(null);
                        // A false return from the swap is turned into an exception.
                        // lastFrameTimeMs therefore moves only on a successful swap, and failures
                        // are reported with eglGetError as the extra code.
                        if (!EGL14.eglSwapBuffers(view.eglDisplay, view.eglSurface)) {
                            throw new IllegalStateException("eglSwapBuffers failed");
                        }
                        view.lastFrameTimeMs = SystemClock.uptimeMillis();
                        result = Unit.INSTANCE;
                    } catch (Throwable th) {
                        result = ResultKt.createFailure(th);
                    }
                    Throwable e = result instanceof Result.Failure ? ((Result.Failure) result).exception : null;
                    if (e != null) {
                        view.reportError(-1, EGL14.eglGetError(), e);
                    }
                }
                return;
            }
            case 8: {
                if (!view.stopped) {
                    try {
                        MediaPlayer player = view.player;
                        if (player != null) {
                            if (!view.prepared || !player.isPlaying()) {
                                player = null;
                            }
                            if (player != null) {
                                // Same pause rule as action 1, with the playback position logged
                                // first.
                                Log.d(view.logTag, "debug pause at currentPosition=" + player.getCurrentPosition());
                                player.pause();
                            }
                        }
                    } catch (Exception e) {
                        view.reportError(-1, 0, e);
                    }
                }
                return;
            }
            default: {
                if (!view.stopped) {
                    try {
                        MediaPlayer player = view.player;
                        if (player != null) {
                            // Detaches the player's output surface. Failures are reported like the
                            // other player actions.
                            player.setSurface(null);
                        }
                    } catch (Exception e) {
                        view.reportError(-1, 0, e);
                    }
                }
                return;
            }
        }
    }
}
