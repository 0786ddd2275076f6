/*
 * Gives each page load a fresh trace id, sends analytics events through TDAnalytics and runs one
 * watchdog coroutine per load. startTracking rewrites the URL with the new id, sends
 * webview_page_started and replaces any running watchdog with one launched in the given scope.
 * trackWhiteScreen reports a check outcome under the current traceId. Since traceId is shared
 * state, any report made after a newer startTracking carries the newer id. Base properties come
 * from the store's snapshot, or from an empty object when that fails.
 */
package app.video;

import app.analytics.BasePropsProvider;
import app.common.CoroutineBlock;
import app.ui.PageCallbacks;

import android.util.Log;

import cn.thinkingdata.analytics.TDAnalytics;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.text.StringsKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Job;

import org.json.JSONObject;

public final class WhiteScreenTracker {
    public Job watchdogJob;
    public Long startTime;
    public final CoroutineScope scope;
    public final BasePropsProvider store;
    public final PageCallbacks callbacks;
    public String traceId;

    public WhiteScreenTracker(CoroutineScope scope, BasePropsProvider store, PageCallbacks callbacks) {
        this.scope = scope;
        this.store = store;
        this.callbacks = callbacks;
        traceId = "";
    }

    /**
     * Each event is flushed right after it is tracked. Failures are only logged and never reach
     * the caller.
     */
    public static void trackEvent(String name, JSONObject props) {
        try {
            TDAnalytics.track(name, props);
            TDAnalytics.flush();
            Log.i("WhiteScreenTracker", "Event: " + name + ", Props: " + props);
        } catch (Exception e) {
            Log.e("WhiteScreenTracker", "TA SDK Track Failed", e);
        }
    }

    public final JSONObject buildBaseProps() {
        Object props;
        try {
            // A failing snapshot, or one that is not a JSONObject, gives an empty JSONObject
            // instead.
            props = (JSONObject) store.snapshot();
        } catch (Throwable e) {
            props = ResultKt.createFailure(e);
        }
        return (JSONObject) (props instanceof Result.Failure ? new JSONObject() : props);
    }

    // Replaces any traceId query parameter with a fresh one and starts the watchdog
    public final String startTracking(String originalUrl) {
        try {
            String uuid = UUID.randomUUID().toString();
            String query = "";
            // Removing the four hyphens from the 36-character UUID string leaves a 32-character
            // id.
            String newTraceId = traceId = StringsKt.replace(uuid, "-", "", false);
            // The fragment is split off first, so a '?' after '#' stays in the fragment. For
            // example, a/b?x=1&traceId=old#f?y becomes path a/b, query x=1&traceId=old and
            // fragment #f?y, and the result is a/b?x=1&traceId=<new>#f?y.
            int hashIndex = StringsKt.indexOf(originalUrl, '#', 0, false);
            String beforeHash;
            if (hashIndex >= 0) {
                beforeHash = originalUrl.substring(0, hashIndex);
            } else {
                beforeHash = originalUrl;
            }
            String fragment;
            if (hashIndex >= 0) {
                fragment = originalUrl.substring(hashIndex);
            } else {
                fragment = "";
            }
            int queryIndex = StringsKt.indexOf(beforeHash, '?', 0, false);
            String path = queryIndex >= 0 ? beforeHash.substring(0, queryIndex) : beforeHash;
            if (queryIndex >= 0) {
                query = beforeHash.substring(queryIndex + 1);
            }
            // An empty query splits into a single empty string, which the length check drops. A
            // URL without a query therefore ends up with just ?traceId=<new>.
            List<String> parts = StringsKt.split(query, new String[]{"&"}, false, 0);
            ArrayList<String> params = new ArrayList<>();
            for (String param : parts) {
                // The prefix match is case-sensitive, so a parameter such as TraceId=x is kept.
                if (param.length() > 0 && !StringsKt.startsWith(param, "traceId=", false)) {
                    params.add(param);
                }
            }
            List<String> newParams = CollectionsKt.toMutableList(params);
            newParams.add("traceId=".concat(newTraceId));
            String url = path + "?" + CollectionsKt.joinToString(newParams, "&", "", "", -1, "...", null) + fragment;
            JSONObject props = buildBaseProps();
            props.put("url", url);
            props.put("trace_id", traceId);
            trackEvent("webview_page_started", props);
            // The old watchdog is cancelled before the new one is launched, so each call leaves
            // only the newest watchdog in watchdogJob.
            stopWatchdog();
            // The block is given this tracker and the rewritten url.
            CoroutineBlock block = new CoroutineBlock(this, url, null, 9);
            watchdogJob = BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, block);
            return url;
        } catch (Throwable e) {
            // Any failure, including a checked JSONException from put, reaches the caller as the
            // original exception.
            throw rethrow(e);
        }
    }

    public final void stopWatchdog() {
        Log.i("WhiteScreenTracker", "Watchdog stopped");
        Job job = watchdogJob;
        if (job != null) {
            // Cancelled with the default cause. The field is then cleared so a second call does
            // nothing.
            job.cancel(null);
        }
        watchdogJob = null;
    }

    public final void trackWhiteScreen(String failedUrl, String result, String jsState, String action) {
        try {
            JSONObject props = buildBaseProps();
            props.put("trace_id", traceId);
            props.put("failed_url", failedUrl);
            props.put("result", result);
            props.put("js_state", jsState);
            props.put("action", action);
            trackEvent("webview_white_screen_check", props);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    // Rethrows checked exceptions unchanged
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased and never checked, so the original Throwable is thrown without
        // wrapping and no value is ever returned.
        throw (T) thrown;
    }
}
