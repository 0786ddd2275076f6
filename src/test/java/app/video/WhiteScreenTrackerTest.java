/*
 * Tests WhiteScreenTracker through what it logs, parsing each tracked event back from its log
 * line. A start rewrites the URL with a fresh trace id and logs a page-started event. After 5000
 * ms on the main looper, unless stopped or replaced, it logs a white-screen check with the page's
 * JavaScript state and asks the page to reload.
 */
package app.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import app.analytics.BasePropsProvider;
import app.ui.PageCallbacks;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.android.HandlerDispatcherKt;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WhiteScreenTrackerTest {
    /**
     * Dispatching on the main looper makes the watchdog's delay follow advance().
     */
    private final CoroutineScope scope = () -> HandlerDispatcherKt.from(new Handler(Looper.getMainLooper()));
    private int reloads;
    private final PageCallbacks page = new PageCallbacks() {
        @Override public String jsState() { return "blank"; }
        @Override public void reload() { reloads++; }
    };

    // The tracked events from the tracker's log, each as its props with its name under "event"
    private static List<JSONObject> events() throws Exception {
        List<JSONObject> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("WhiteScreenTracker")) {
            if (item.msg.startsWith("Event: ")) {
                // Drops the 7-character "Event: " prefix; a limit of 2 keeps any ", Props: "
                // inside the JSON intact.
                String[] parts = item.msg.substring(7).split(", Props: ", 2);
                events.add(new JSONObject(parts[1]).put("event", parts[0]));
            }
        }
        return events;
    }

    private static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void tracksPageStartAndWhiteScreen() throws Exception {
        WhiteScreenTracker tracker = new WhiteScreenTracker(scope, () -> new JSONObject(Map.of("app", "demo")), page);
        String url = tracker.startTracking("https://example.test/page?a=1&traceId=old&b=2#top");
        assertTrue(tracker.traceId.matches("[0-9a-f]{32}"));
        // The old traceId is removed and the new one is appended after the remaining parameters,
        // before the fragment.
        assertEquals("https://example.test/page?a=1&b=2&traceId=" + tracker.traceId + "#top", url);
        // Base props come first, then url and trace_id, and the logged JSON escapes each slash.
        assertEquals("{\"app\":\"demo\",\"url\":\"" + url.replace("/", "\\/") + "\",\"trace_id\":\"" + tracker.traceId
                + "\",\"event\":\"webview_page_started\"}", events().get(0).toString());

        advance(4999);
        assertEquals(1, events().size());
        // The check fires at exactly 5000 ms, not a millisecond earlier.
        advance(1);
        JSONObject check = events().get(1);
        assertEquals("webview_white_screen_check", check.getString("event"));
        assertEquals("demo", check.getString("app"));
        assertEquals(tracker.traceId, check.getString("trace_id"));
        assertEquals(url, check.getString("failed_url"));
        assertEquals("timeout", check.getString("result"));
        assertEquals("blank", check.getString("js_state"));
        assertEquals("reload", check.getString("action"));
        assertEquals(1, reloads);
    }

    @Test
    public void stopWatchdogBeforeTimeoutLeavesNoCheck() throws Exception {
        WhiteScreenTracker tracker = new WhiteScreenTracker(scope, JSONObject::new, page);
        tracker.startTracking("https://example.test/page");
        advance(4000);
        // Stopping at 4000 ms cancels the check, even 6000 ms after start.
        tracker.stopWatchdog();
        advance(2000);
        assertEquals(1, events().size());
        assertEquals(0, reloads);
    }

    @Test
    public void secondStartReplacesTraceIdAndWatchdog() throws Exception {
        WhiteScreenTracker tracker = new WhiteScreenTracker(scope, JSONObject::new, page);
        String first = tracker.startTracking("https://example.test/page");
        assertEquals("https://example.test/page?traceId=" + tracker.traceId, first);
        advance(1000);
        // Restarting at 1000 ms with the first URL swaps its trace id and cancels the first
        // watchdog, which was due at 5000 ms. So at 6000 ms there are two starts and only the
        // second start's check.
        String second = tracker.startTracking(first);
        assertNotEquals(first, second);
        assertEquals("https://example.test/page?traceId=" + tracker.traceId, second);

        advance(5000);
        List<JSONObject> events = events();
        assertEquals(3, events.size());
        assertEquals(second, events.get(2).getString("failed_url"));
        assertEquals(tracker.traceId, events.get(2).getString("trace_id"));
        assertEquals(1, reloads);
    }

    @Test
    public void badSnapshotStillSendsTheEvent() throws Exception {
        BasePropsProvider throwing = () -> {
            throw new IllegalStateException("no store");
        };
        new WhiteScreenTracker(scope, throwing, page).startTracking("https://example.test/a");
        new WhiteScreenTracker(scope, () -> "not json", page).startTracking("https://example.test/b");
        List<JSONObject> events = events();
        // A throwing provider and a non-JSON snapshot both leave only url and trace_id, plus the
        // event name added here.
        assertEquals("[\"url\",\"trace_id\",\"event\"]", events.get(0).names().toString());
        assertEquals("[\"url\",\"trace_id\",\"event\"]", events.get(1).names().toString());
    }
}
