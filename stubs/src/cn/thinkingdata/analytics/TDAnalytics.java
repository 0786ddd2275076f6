// Plain stand-in for the ThinkingData analytics SDK, which no registry here serves: track queues an event,
// flush logs the queued events and empties the queue. Nothing is sent anywhere.
package cn.thinkingdata.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class TDAnalytics {
    private static final List<String> queue = new ArrayList<>();

    public static synchronized void track(String eventName, JSONObject properties) {
        queue.add(eventName + " " + properties);
    }

    public static synchronized void flush() {
        for (String event : queue) {
            Log.i("TDAnalytics", "flush " + event);
        }
        queue.clear();
    }
}
