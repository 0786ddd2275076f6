/*
 * Plays a video into a transparent TextureView using three threads: MediaPlayer work is posted to
 * a media HandlerThread, EGL setup and frame drawing to a GL HandlerThread, and results back to
 * the main looper. Surface callbacks are forwarded to the GL thread, where initEgl binds an EGL
 * context to the view's texture and starts a paced frame loop through scheduleFrame and frameTask.
 * stopPlayback sets the volatile stopped flag, which ends frame scheduling and error reporting,
 * and then posts release work to both threads. When the GL thread refuses a post, a single static
 * executor releases the destroyed texture instead.
 */
package app.video;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import app.common.PlaybackEvents;
import app.common.PlaybackSource;
import app.ui.SurfaceSink;
import cleanup.ReleaseTask;
import logging.PlaybackLogger;
import render.RenderCallback;
import scheduling.DelayedTask;
import tasks.ViewTask;

import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class SplashVideoView extends TextureView implements TextureView.SurfaceTextureListener {

    /**
     * One static thread shared by every instance, used only when the GL handler no longer accepts
     * work.
     */
    public static final ExecutorService releaseExecutor =
        Executors.newSingleThreadExecutor(new CleanupThreadFactory());

    public final Uri videoUri;
    public final int frameRate;

    public final PlaybackSource playbackListener;
    public final SurfaceSink surfaceGate;
    public final PlaybackEvents eventListener;

    public final PlaybackLogger logger;

    public final String logTag = "SplashVideo";
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final HandlerThread mediaThread = new HandlerThread("SplashMedia");
    public final Handler mediaHandler;
    public final HandlerThread glThread = new HandlerThread("SplashGL");
    public final Handler glHandler;
    /**
     * compareAndSet on this flag lets reportError post to the main thread at most once per view.
     */
    public final AtomicBoolean failed = new AtomicBoolean(false);

    public MediaPlayer player;
    /**
     * Volatile because it is written on the caller's thread and read in work running on the media
     * and GL threads.
     */
    public volatile boolean stopped;
    public boolean ended;
    public boolean prepared;
    public volatile boolean started;
    public volatile boolean running;
    public volatile long startTimeMs;

    public final long frameIntervalMs;
    /**
     * Keeps at most one frameTask pending on the GL handler; releaseEgl clears it along with the
     * pending task.
     */
    public boolean frameScheduled;
    public long lastFrameTimeMs;

    public SurfaceTexture surfaceTexture;
    public Surface surface;

    public EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    public EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    public EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;

    public final FrameRenderer renderer;
    public final PlayerTask frameTask;
    public final PlayerTask stopTask;
    public final DelayedTask hideTask;

    public SplashVideoView(
        Context context,
        Uri videoUri,
        AlphaVideoConfig videoConfig,
        PlaybackSource playbackListener,
        SurfaceSink surfaceGate,
        PlaybackEvents eventListener,
        PlaybackLogger logger
    ) {
        super(context);
        this.videoUri = videoUri;
        // A fixed rate of 30 gives an interval of 1000 / 30 = 33 ms after integer division.
        this.frameRate = 30;
        this.playbackListener = playbackListener;
        this.surfaceGate = surfaceGate;
        this.eventListener = eventListener;
        this.logger = logger;

        // Each thread is started before its Handler is created, because HandlerThread.getLooper
        // returns null for a thread that is not alive.
        this.mediaThread.start();
        this.mediaHandler = new Handler(mediaThread.getLooper());
        this.glThread.start();
        this.glHandler = new Handler(glThread.getLooper());
        // Math.max keeps the interval at 1 ms or more, even for rates above 1000 where the
        // division yields 0.
        this.frameIntervalMs = Math.max(1L, 1000L / this.frameRate);
        this.renderer = new FrameRenderer(
            videoConfig,
            new ResultSupplier(this, 0),
            new RenderCallback(this, 1),
            this.glHandler,
            new ResultSupplier(this, 1)
        );

        this.frameTask = new PlayerTask(this, 7);
        this.stopTask = new PlayerTask(this, 8);
        this.hideTask = new DelayedTask(11, this);

        // A non-opaque view lets pixels left transparent by the renderer show what lies beneath
        // it.
        setOpaque(false);
        setSurfaceTextureListener(this);

        // Posted last, after every handler, task and the renderer exist, so the media-thread work
        // can use all of them.
        this.mediaHandler.post(new ViewTask(4, this, context));
    }

    /**
     * Must run on the thread that will draw, because eglMakeCurrent binds the context to the
     * calling thread. Releasing first means a second call, for a new texture, does not leave the
     * previous display, context and surface behind.
     */
    public final void initEgl(SurfaceTexture texture, int width, int height) {
        releaseEgl();
        this.surfaceTexture = texture;
        this.eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (!EGL14.eglInitialize(this.eglDisplay, null, 0, null, 0)) {
            throw new IllegalStateException("eglInitialize failed");
        }

        EGLConfig[] config = new EGLConfig[1];
        int[] configCount = new int[1];
        // RGBA8888 window surface usable with an OpenGL ES 2 context
        int[] configAttrs = new int[] {
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT,
            EGL14.EGL_RED_SIZE, 8,
            EGL14.EGL_GREEN_SIZE, 8,
            EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_NONE
        };
        // Asks for exactly one matching config and fails when none is returned.
        if (!EGL14.eglChooseConfig(
            this.eglDisplay,
            configAttrs,
            0,
            config,
            0,
            1,
            configCount,
            0
        ) || configCount[0] <= 0) {
            throw new IllegalStateException("Check failed.");
        }

        EGLConfig selected = config[0];
        if (selected == null) {
            throw new IllegalStateException("Required value was null.");
        }

        // Client version 2 matches the ES2 renderable bit requested in the config.
        int[] contextAttrs = new int[] {
            EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
            EGL14.EGL_NONE
        };
        this.eglContext = EGL14.eglCreateContext(
            this.eglDisplay,
            selected,
            EGL14.EGL_NO_CONTEXT,
            contextAttrs,
            0
        );
        if (this.eglContext.equals(EGL14.EGL_NO_CONTEXT)) {
            throw new IllegalStateException("eglCreateContext failed");
        }

        // Wraps the view's SurfaceTexture in a Surface so EGL can create a window surface that
        // draws into the view.
        this.surface = new Surface(texture);
        int[] surfaceAttrs = new int[] { EGL14.EGL_NONE };
        this.eglSurface = EGL14.eglCreateWindowSurface(
            this.eglDisplay,
            selected,
            this.surface,
            surfaceAttrs,
            0
        );
        if (this.eglSurface.equals(EGL14.EGL_NO_SURFACE)) {
            throw new IllegalStateException("eglCreateWindowSurface failed");
        }

        if (!EGL14.eglMakeCurrent(
            this.eglDisplay,
            this.eglSurface,
            this.eglSurface,
            this.eglContext
        )) {
            throw new IllegalStateException("eglMakeCurrent failed");
        }

        // The renderer callbacks are driven by hand while the new context is current, before the
        // first frame is scheduled.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, width, height);
        scheduleFrame();
    }

    /**
     * Ignored after stopPlayback and after the first failure; the log and the main-thread post
     * happen only once.
     */
    public final void reportError(int what, int extra, Throwable throwable) {
        if (stopped) {
            return;
        }
        if (!failed.compareAndSet(false, true)) {
            return;
        }
        Log.w(logTag, "playback failed what=" + what + " extra=" + extra, throwable);
        mainHandler.post(new SizeChangeTask(this, what, extra, 0));
    }

    /**
     * Repeated calls return early. Pending hide and stop tasks are removed, so they cannot run
     * after teardown has been posted to the media and GL threads.
     */
    public final void stopPlayback() {
        if (stopped) {
            return;
        }
        stopped = true;
        running = false;
        mainHandler.removeCallbacks(hideTask);
        mediaHandler.removeCallbacks(stopTask);
        mediaHandler.post(new PlayerTask(this, 0));
        glHandler.post(new PlayerTask(this, 4));
    }

    /**
     * Releases the renderer's Surface and SurfaceTexture first, detaching the frame listener
     * before the texture is released. It then unbinds the context before destroying the EGL
     * surface and context and terminating the display. The handles end as the NO_ constants, which
     * makes scheduleFrame stop.
     */
    public final void releaseEgl() {
        glHandler.removeCallbacks(frameTask);
        frameScheduled = false;
        try {
            renderer.frameAvailable = false;
            Surface rendererSurface = renderer.surface;
            if (rendererSurface != null) {
                rendererSurface.release();
            }
            renderer.surface = null;
            SurfaceTexture rendererTexture = renderer.surfaceTexture;
            if (rendererTexture != null) {
                rendererTexture.setOnFrameAvailableListener(null);
            }
            if (rendererTexture != null) {
                rendererTexture.release();
            }
            renderer.surfaceTexture = null;
        } catch (Throwable throwable) {
            // Ignored, so the EGL objects below are released even when the renderer's are not.
        }

        if (!Objects.equals(eglDisplay, EGL14.EGL_NO_DISPLAY)) {
            EGL14.eglMakeCurrent(
                eglDisplay,
                EGL14.EGL_NO_SURFACE,
                EGL14.EGL_NO_SURFACE,
                EGL14.EGL_NO_CONTEXT
            );
            // These guards skip objects that were never created, as when initEgl threw partway
            // through.
            if (!Objects.equals(eglSurface, EGL14.EGL_NO_SURFACE)) {
                EGL14.eglDestroySurface(eglDisplay, eglSurface);
            }
            if (!Objects.equals(eglContext, EGL14.EGL_NO_CONTEXT)) {
                EGL14.eglDestroyContext(eglDisplay, eglContext);
            }
            EGL14.eglTerminate(eglDisplay);
        }

        if (surface != null) {
            surface.release();
        }
        surface = null;
        surfaceTexture = null;
        eglSurface = EGL14.EGL_NO_SURFACE;
        eglContext = EGL14.EGL_NO_CONTEXT;
        eglDisplay = EGL14.EGL_NO_DISPLAY;
    }

    /**
     * Paces frames from lastFrameTimeMs. With a 33 ms interval and the last frame at 1000, a call
     * at 1010 waits 23 ms, while a call at 1050 gives -17, which is clamped to 0 so the frame runs
     * at once.
     */
    public final void scheduleFrame() {
        if (stopped || frameScheduled || Objects.equals(eglSurface, EGL14.EGL_NO_SURFACE)) {
            return;
        }
        frameScheduled = true;
        long now = SystemClock.uptimeMillis();
        long delay = frameIntervalMs - (now - lastFrameTimeMs);
        if (delay < 0L) {
            delay = 0L;
        }
        glHandler.postDelayed(frameTask, delay);
    }

    /**
     * A missing player throws inside the try and is reported as what -1. Later calls only restart
     * a paused player, because the started flag lets startTimeMs and the main-thread task be set
     * only on the first start.
     */
    public final void startPlayback() {
        try {
            MediaPlayer player = this.player;
            if (player == null) {
                throw new IllegalStateException("Required value was null.");
            }
            if (!player.isPlaying()) {
                player.start();
            }
            if (started) {
                return;
            }
            started = true;
            startTimeMs = SystemClock.uptimeMillis();
            mainHandler.post(new PlayerTask(this, 6));
        } catch (Exception exception) {
            reportError(-1, 0, exception);
        }
    }

    /**
     * For the host's onResume. Starts the player now if it is prepared, else once it is.
     */
    public final void resumePlayback() {
        // Set before posting, so work on the media thread sees that playback is wanted.
        running = true;
        mediaHandler.post(new PlayerTask(this, 2));
    }

    // For the host's onPause
    public final void pausePlayback() {
        running = false;
        mediaHandler.post(new PlayerTask(this, 1));
    }

    @Override
    public final void onDetachedFromWindow() {
        // Stops playback before the base class detaches, so teardown is posted while the view is
        // still attached.
        stopPlayback();
        super.onDetachedFromWindow();
    }

    @Override
    public final void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // EGL setup is moved to the GL thread so the context becomes current on the thread that
        // draws.
        glHandler.post(new SurfaceTextureTask(this, surface, width, height, 0));
    }

    @Override
    public final void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        glHandler.post(new SurfaceTextureTask(this, surface, width, height, 1));
    }

    @Override
    public final boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning false tells the TextureView not to release the texture itself, so the posted
        // task or the release executor must do it.
        mediaHandler.post(new PlayerTask(this, 9));
        // Fall back to the release executor when the GL thread no longer accepts work
        if (!glHandler.post(new ViewTask(2, this, surface))) {
            releaseExecutor.execute(new ReleaseTask(2, surface));
        }
        return false;
    }

    /**
     * Left empty because drawing is paced by scheduleFrame on the GL thread, not by this callback.
     */
    @Override
    public final void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
