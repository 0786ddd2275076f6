/*
 * Exercises SplashVideoView on its own media and GL threads under Robolectric. A recording
 * MediaPlayer shadow captures the decoder's output surface. An inner Host takes every callback
 * interface the view needs and stores each call as a notice, with the uptime it arrived at.
 * newView registers fake media, attaches a view to a live activity and settles it; settle then
 * pumps all three loopers together.
 */
package app.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.EGL14;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.view.ViewGroup;

import app.common.PlaybackEvents;
import app.common.PlaybackSource;
import app.ui.SurfaceSink;
import logging.PlaybackLogger;

import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SplashVideoViewTest.SurfaceRecordingShadow.class)
public class SplashVideoViewTest {

    // Keeps the surface the decoder was last given, which the framework's shadow drops
    @Implements(MediaPlayer.class)
    public static class SurfaceRecordingShadow extends ShadowMediaPlayer {
        /**
         * Static and volatile because the decoder sets it on the media thread while the test
         * thread reads it.
         */
        static volatile Surface surface;

        @Implementation
        protected void _setVideoSurface(Surface surface) {
            SurfaceRecordingShadow.surface = surface;
        }
    }

    // Each notice, marked when it arrives off the main thread, and the clock's time at each
    private final List<String> notices = new ArrayList<>();
    private final List<Long> times = new ArrayList<>();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final Uri videoUri = Uri.parse("file:///splash.mp4");

    private final class Host implements PlaybackSource, SurfaceSink, PlaybackEvents, PlaybackLogger {
        private void notice(String text) {
            // A notice delivered on the media or GL thread gets tagged, so every expected list
            // without " off main" also proves delivery on the main thread.
            boolean main = Looper.myLooper() == Looper.getMainLooper();
            notices.add(main ? text : text + " off main");
            times.add(SystemClock.uptimeMillis());
        }

        @Override public void onVideoSizeChanged(int width, int height) { notice("size " + width + "x" + height); }
        @Override public void onPlaybackStarted() { notice("started"); }
        @Override public void hidePlaceholder() { notice("hidden"); }
        @Override public void onPlaybackCompleted() { notice("completed"); }
        @Override public void onStateChanged(int what, int extra) { notice("failed " + what + " " + extra); }
    }

    private SplashVideoView newView(Uri uri, int preparationDelayMs) {
        // Media info is always registered for videoUri, whatever uri is passed, so a view given
        // another uri finds no media. MediaInfo(1000, delay) makes a 1000 ms clip that takes delay
        // ms to prepare.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, videoUri),
                new ShadowMediaPlayer.MediaInfo(1000, preparationDelayMs));
        Host host = new Host();
        SplashVideoView view = new SplashVideoView(activity, uri, AlphaVideoConfig.TOP_BOTTOM, host, host, host, host);
        activity.setContentView(view);
        settle(view, 0);
        return view;
    }

    // Advances the clock, then lets the media, GL and main threads run what is due, over a few hand-offs
    private static void settle(SplashVideoView view, long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        // Each idle runs only what is already due on that looper. A task posted back to an earlier
        // looper in the round waits for the next round, so longer chains of hand-offs would be
        // left queued.
        for (int round = 0; round < 4; round++) {
            shadowOf(view.mediaThread.getLooper()).idle();
            shadowOf(view.glThread.getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void fireFrame(SplashVideoView view) {
        ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                ClassParameter.from(WeakReference.class, new WeakReference<>(view.renderer.surfaceTexture)));
    }

    @Test
    public void playsFromConstructorToRemoval() throws Exception {
        SplashVideoView view = newView(videoUri, 0);
        view.onSurfaceTextureAvailable(new SurfaceTexture(0), 720, 1280);
        view.resumePlayback();
        settle(view, 0);
        assertSame(view.renderer.surface, SurfaceRecordingShadow.surface);
        // Kept because removing the view clears view.player, and this player's shadow state is
        // checked at the end.
        MediaPlayer player = view.player;
        assertTrue(player.isPlaying());

        settle(view, 250);
        assertEquals(List.of("started", "hidden"), notices);
        // The hidden notice arrives 250 ms after started, even though no frame has been fired yet.
        assertEquals(250L, times.get(1) - times.get(0));
        fireFrame(view);
        settle(view, 40);
        assertTrue(view.renderer.hasFrame);
        assertTrue(view.lastFrameTimeMs >= times.get(1));

        // Playback started 250 + 40 + 690 = 980 ms ago, short of the 1000 ms clip, so there is no
        // completion yet; 20 ms more reaches 1000.
        settle(view, 690);
        assertEquals(2, notices.size());
        settle(view, 20);
        assertEquals(List.of("started", "hidden", "completed"), notices);

        ((ViewGroup) view.getParent()).removeView(view);
        // Removing the view from its parent ends both threads and releases the player; each join
        // waits up to 2000 ms.
        view.mediaThread.join(2000);
        view.glThread.join(2000);
        assertFalse(view.mediaThread.isAlive() || view.glThread.isAlive());
        assertNull(view.player);
        // END is the shadow's state after release(), so the player was released and not just
        // dropped.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void startsOncePreparedThenPausesAndResumes() {
        SplashVideoView view = newView(videoUri, 100);
        view.resumePlayback();
        settle(view, 0);
        // A resume asked for during the 100 ms preparation does not start playback at once;
        // playback begins when preparation ends.
        assertFalse(view.player.isPlaying());
        settle(view, 100);
        assertTrue(view.player.isPlaying());

        view.pausePlayback();
        settle(view, 0);
        assertFalse(view.player.isPlaying());
        view.resumePlayback();
        settle(view, 0);
        assertTrue(view.player.isPlaying());
        // Resuming after a pause starts playback again without a second started notice.
        assertEquals(List.of("started"), notices);
    }

    @Test
    public void sizeChangeReachesListenerAndRenderer() {
        SplashVideoView view = newView(videoUri, 0);
        // MediaPlayer's event handler drops events while mNativeContext is 0, so it is set to a
        // non-zero value first.
        ReflectionHelpers.setField(view.player, "mNativeContext", 1L);
        // Posts event 5, MediaPlayer's MEDIA_SET_VIDEO_SIZE, with width 360 and height 1280, as
        // native code would.
        ReflectionHelpers.callStaticMethod(MediaPlayer.class, "postEventFromNative",
                ClassParameter.from(Object.class, new WeakReference<>(view.player)),
                ClassParameter.from(int.class, 5), ClassParameter.from(int.class, 360),
                ClassParameter.from(int.class, 1280), ClassParameter.from(Object.class, null));
        settle(view, 0);
        assertEquals(List.of("size 360x1280"), notices);
        assertEquals(360, view.renderer.videoWidth);
        assertEquals(1280, view.renderer.videoHeight);
    }

    @Test
    public void failuresReachTheLoggerOnce() {
        SplashVideoView view = newView(videoUri, 0);
        shadowOf(view.player).invokeErrorListener(1, 2);
        shadowOf(view.player).invokeErrorListener(3, 4);
        settle(view, 0);
        // The second error is dropped; only the first failure is reported.
        assertEquals(List.of("failed 1 2"), notices);

        newView(Uri.parse("file:///missing.mp4"), 0);
        // No media info exists for missing.mp4, so the second view fails within newView and
        // reports -1 0. The first view's entry stays because both hosts write to the same list.
        assertEquals(List.of("failed 1 2", "failed -1 0"), notices);
    }

    @Test
    public void destroyedSurfaceIsDetachedAndReleased() throws Exception {
        SplashVideoView view = newView(videoUri, 0);
        SurfaceTexture texture = new SurfaceTexture(0) {
            @Override
            public void release() {
                notices.add("texture released");
                super.release();
            }
        };
        view.onSurfaceTextureAvailable(texture, 720, 1280);
        settle(view, 0);
        assertSame(view.renderer.surface, SurfaceRecordingShadow.surface);

        // Returning false tells TextureView that the view releases the texture itself, and the
        // next settle shows that happens exactly once.
        assertFalse(view.onSurfaceTextureDestroyed(texture));
        settle(view, 0);
        assertNull(SurfaceRecordingShadow.surface);
        assertEquals(List.of("texture released"), notices);
        assertNull(view.renderer.surfaceTexture);
        assertEquals(EGL14.EGL_NO_SURFACE, view.eglSurface);

        // Once the GL thread has ended, the release executor releases the texture.
        view.stopPlayback();
        view.glThread.join(2000);
        view.onSurfaceTextureDestroyed(texture);
        // Waiting on an empty task relies on the executor having run the earlier release before
        // it.
        SplashVideoView.releaseExecutor.submit(() -> { }).get();
        assertEquals(List.of("texture released", "texture released"), notices);
    }

    @Test
    public void noNoticeAfterStop() {
        SplashVideoView view = newView(videoUri, 0);
        view.resumePlayback();
        // Only the media looper runs, so anything it posts to the main thread is still queued when
        // stop is called.
        shadowOf(view.mediaThread.getLooper()).idle();
        view.stopPlayback();
        view.reportError(1, 2, null);
        // 1500 ms passes both the 250 ms hide delay and the 1000 ms clip. Yet neither the queued
        // notices nor the error reported after stop reach the host.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(List.of(), notices);
    }
}
