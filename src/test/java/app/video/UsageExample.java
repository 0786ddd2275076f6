/*
 * Drives the library end to end on the main looper's fake clock, with this class standing in for
 * every host interface. A SplashVideoView plays a 2000 ms clip from preparation to removal. A
 * WhiteScreenTracker starts a page and lets its watchdog fire. A BridgeClient then sends two
 * requests, one answered and one left to time out. Each phase waits by idling loopers rather than
 * sleeping, so the printed uptimes are simulated milliseconds.
 */
package app.video;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import app.common.PlaybackEvents;
import app.common.PlaybackSource;
import app.ui.PageCallbacks;
import app.ui.SurfaceSink;
import logging.PlaybackLogger;

import com.openvision.come.model.BridgeMessage;

import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.Map;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.android.HandlerDispatcherKt;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The library as a host app uses it, with Robolectric as the Android host. Not a test: run it with
 * mvn -B test -Dtest=UsageExample. Each printed line is something the host received.
 */
@RunWith(RobolectricTestRunner.class)
public class UsageExample implements PlaybackSource, SurfaceSink, PlaybackEvents, PlaybackLogger, PageCallbacks {
    /**
     * A scope whose context is a dispatcher on the main looper, so coroutines the tracker and
     * bridge launch run only when the test idles that looper.
     */
    private final CoroutineScope mainScope = () -> HandlerDispatcherKt.from(new Handler(Looper.getMainLooper()));

    @Override public void onVideoSizeChanged(int width, int height) { print("video size " + width + "x" + height); }
    @Override public void onPlaybackStarted() { print("playback started"); }
    @Override public void hidePlaceholder() { print("placeholder hidden"); }
    @Override public void onPlaybackCompleted() { print("playback completed"); }
    @Override public void onStateChanged(int what, int extra) { print("playback failed " + what + " " + extra); }
    /**
     * The tracker reports this as the page's JavaScript state in its white-screen check.
     */
    @Override public String jsState() { return "no-bridge"; }
    @Override public void reload() { print("page reload asked"); }

    private static void print(String line) {
        System.out.println("[host " + android.os.SystemClock.uptimeMillis() + " ms] " + line);
    }

    // Lets time pass on the main thread and lets the view's media and GL threads catch up
    private static void pass(SplashVideoView view, long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        // HandlerThread.getLooper gives null once the thread has ended, so pumping stops after the
        // view is removed.
        for (int round = 0; round < 4 && view.mediaThread.isAlive(); round++) {
            shadowOf(view.mediaThread.getLooper()).idle();
            shadowOf(view.glThread.getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void run() throws InterruptedException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Uri video = Uri.parse("file:///splash.mp4");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, video), new ShadowMediaPlayer.MediaInfo(2000, 50));
        SplashVideoView view = new SplashVideoView(activity, video, AlphaVideoConfig.TOP_BOTTOM, this, this, this, this);
        activity.setContentView(view);
        view.onSurfaceTextureAvailable(new SurfaceTexture(0), 720, 1280);
        view.resumePlayback();
        // 100 ms covers the 50 ms preparation, and 300 ms more passes the 250 ms between start and
        // hiding the placeholder.
        pass(view, 100);
        pass(view, 300);
        // The decoder draws a frame into the renderer's texture
        ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                ClassParameter.from(WeakReference.class, new WeakReference<>(view.renderer.surfaceTexture)));
        pass(view, 50);
        print("frame drawn: " + view.renderer.hasFrame);
        // Passes the end of the 2000 ms clip, so completion prints before the view is removed.
        pass(view, 2000);
        ((ViewGroup) view.getParent()).removeView(view);
        view.mediaThread.join(2000);
        print("view removed, player released: " + (view.player == null));

        WhiteScreenTracker tracker = new WhiteScreenTracker(mainScope, () -> new JSONObject(Map.of("app", "example")), this);
        // Prints the same URL with traceId and a new 32-hex id added after from=push and before
        // #news.
        print("loading " + tracker.startTracking("https://example.test/home?from=push#news"));
        // 5000 ms is exactly the watchdog delay, so the white-screen check is logged and a reload
        // is asked for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        // Log calls land in Robolectric's ShadowLog, so tracked events are read back under the
        // tracker's tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("WhiteScreenTracker")) {
            if (item.msg.startsWith("Event: ")) {
                print("tracked " + item.msg);
            }
        }

        // The page answers "profile" at once and never answers "settings"
        BridgeClient[] bridge = new BridgeClient[1];
        bridge[0] = new BridgeClient(mainScope, json -> {
            print("to page " + json);
            if (json.contains("profile")) {
                // Posting delivers the reply later on the main looper, as a page would, rather
                // than inside the send call.
                new Handler(Looper.getMainLooper()).post(() -> bridge[0].onMessage("{\"url\":\"profile\",\"data\":\"Ada\"}"));
            }
            return Unit.INSTANCE;
        });
        for (String url : new String[] {"profile", "settings"}) {
            // A hand-made continuation lets Java call the suspending request. When the bridge
            // resumes it, ContinuationImpl calls invokeSuspend again with the reply, and asked
            // makes that call skip straight to printing.
            new ContinuationImpl(new Continuation<Object>() {
                @Override public CoroutineContext getContext() { return mainScope.getCoroutineContext(); }
                @Override public void resumeWith(Object result) { }
            }) {
                private boolean asked;

                @Override
                public Object invokeSuspend(Object result) {
                    if (!asked) {
                        asked = true;
                        result = bridge[0].request(url, "get", 3000L, this);
                        // COROUTINE_SUSPENDED means the reply will come later through resumption;
                        // any other value is already the reply.
                        if (result == kotlin.coroutines.intrinsics.IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
                            return result;
                        }
                    }
                    BridgeMessage reply = (BridgeMessage) result;
                    print("reply to " + url + ": " + (reply == null ? "none (timed out)" : reply.data));
                    return Unit.INSTANCE;
                }
            }.invokeSuspend(Unit.INSTANCE);
        }
        // 3000 ms matches the request timeout, so the unanswered settings request prints none.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
    }
}
