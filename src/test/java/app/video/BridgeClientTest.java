/*
 * Drives BridgeClient on the main looper under Robolectric, with a fake sender that records each
 * JSON it sends. Caller is a hand-written coroutine that makes one request with a 1000 ms timeout
 * and records the reply. advance runs the looper's queued and delayed work for a given time. The
 * tests check three things: replies resume their own requests in any order, a stray url is
 * dropped, and a timeout gives null and clears the pending entry.
 */
package app.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.openvision.come.model.BridgeMessage;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.android.HandlerDispatcherKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BridgeClientTest {
    /**
     * Dispatches on the main looper, so launched timeout blocks and resumptions run only when
     * advance idles it.
     */
    private final CoroutineScope scope = () -> HandlerDispatcherKt.from(new Handler(Looper.getMainLooper()));
    private final List<String> sent = new ArrayList<>();
    private final List<String> replies = new ArrayList<>();
    private final BridgeClient client = new BridgeClient(scope, json -> {
        sent.add(json);
        return Unit.INSTANCE;
    });

    // A caller's coroutine on the scope: one request, then it keeps the reply as url:data, or null
    private final class Caller extends ContinuationImpl {
        private final String url;
        private int label;

        Caller(String url) {
            // This completion ignores its result; outcomes are checked through replies instead.
            super(new Continuation<Object>() {
                @Override public CoroutineContext getContext() { return scope.getCoroutineContext(); }
                @Override public void resumeWith(Object result) { }
            });
            this.url = url;
        }

        @Override
        public Object invokeSuspend(Object result) {
            // Label 0 starts the request; any later call is the resumption, with the reply passed
            // in as result.
            if (label++ == 0) {
                result = client.request(url, "ping " + url, 1000L, this);
                if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
                    return result;
                }
            }
            BridgeMessage reply = (BridgeMessage) result;
            // Records url:data, or the string null when the timeout completed first.
            replies.add(reply == null ? "null" : reply.url + ":" + reply.data);
            return Unit.INSTANCE;
        }
    }

    private static void advance(long millis) {
        // Runs every task due within the given time on the paused main looper, moving its clock
        // forward so delays can expire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void repliesResumeTheirRequestsInAnyOrder() {
        // The first call suspends after its request has already been sent.
        assertEquals(IntrinsicsKt.getCOROUTINE_SUSPENDED(), new Caller("a").invokeSuspend(Unit.INSTANCE));
        new Caller("b").invokeSuspend(Unit.INSTANCE);
        assertEquals(List.of("{\"url\":\"a\",\"data\":\"ping a\"}", "{\"url\":\"b\",\"data\":\"ping b\"}"), sent);
        // Starts the launched timeout blocks, which then wait on their delays; nothing is resumed
        // yet.
        advance(0);
        assertTrue(replies.isEmpty());

        // Replying to b first resumes only b, which shows that the url, not the order, pairs a
        // reply with its request.
        client.onMessage("{\"url\":\"b\",\"data\":\"pong b\"}");
        advance(0);
        assertEquals(List.of("b:pong b"), replies);
        client.onMessage("{\"url\":\"a\",\"data\":\"pong a\"}");
        // Running past 1000 ms shows that a's timeout, cancelled when a resumed, adds no null
        // reply.
        advance(1000);
        assertEquals(List.of("b:pong b", "a:pong a"), replies);
        assertTrue(client.pending.isEmpty());
    }

    @Test
    public void timeoutResumesWithNullAndStrayRepliesAreDropped() {
        new Caller("slow").invokeSuspend(Unit.INSTANCE);
        // A reply for an unknown url leaves slow pending.
        client.onMessage("{\"url\":\"other\",\"data\":\"stray\"}");
        advance(999);
        assertTrue(replies.isEmpty());
        assertEquals(List.of("slow"), List.copyOf(client.pending.keySet()));

        // The last millisecond reaches the 1000 ms timeout, which completes with null and clears
        // the entry.
        advance(1);
        assertEquals(List.of("null"), replies);
        assertTrue(client.pending.isEmpty());
        // A late reply finds no entry, so replies stay unchanged.
        client.onMessage("{\"url\":\"slow\",\"data\":\"late\"}");
        advance(0);
        assertEquals(List.of("null"), replies);
    }
}
