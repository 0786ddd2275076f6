/*
 * Pairs each request sent to the page with its reply by url. request stores a CompletableDeferred
 * and a launched timeout job under the url in pending, sends the JSON, then suspends on the
 * deferred. The deferred can be completed in two ways: onMessage, called by the host, completes it
 * with the matching reply, and the timeout block completes it with null when its delay runs out.
 * Whichever comes first wins. The caller then cancels the timeout and removes the entry.
 */
package app.video;

import app.common.CoroutineBlock;

import com.google.gson.Gson;
import com.openvision.come.model.BridgeMessage;

import java.util.concurrent.ConcurrentHashMap;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CompletableDeferred;
import kotlinx.coroutines.CompletableDeferredKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Job;

/**
 * Sends a request to the page through the host's sender and suspends until the page replies under
 * the same url, or until the timeout, which gives null.
 */
public final class BridgeClient {
    public final CoroutineScope scope;
    public final Function1<String, Unit> sender;
    public final Gson gson = new Gson();
    // Requests awaiting a reply, by url
    public final ConcurrentHashMap<String, Pending> pending = new ConcurrentHashMap<>();

    public BridgeClient(CoroutineScope scope, Function1<String, Unit> sender) {
        this.scope = scope;
        this.sender = sender;
    }

    /**
     * A suspend function written as its state machine. SuspendContinuation re-enters it with the
     * sign bit of its label set; the other arguments are then unused.
     */
    public final Object request(String url, String data, long timeoutMs, ContinuationImpl continuation) {
        SuspendContinuation state;
        // Clearing the flag restores the real state of 0 or 1. A first call, or a continuation of
        // another type, gets a fresh state object that wraps the caller's continuation.
        if (continuation instanceof SuspendContinuation
                && (((SuspendContinuation) continuation).label & 0x80000000) != 0) {
            state = (SuspendContinuation) continuation;
            state.label &= 0x7fffffff;
        } else {
            state = new SuspendContinuation(this, continuation);
        }
        Object result = state.result;
        Object suspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        switch (state.label) {
            case 0: {
                ResultKt.throwOnFailure(result);
                // Completed by onMessage with the reply or by the timeout block with null; only
                // the first completion counts.
                CompletableDeferred<BridgeMessage> deferred = CompletableDeferredKt.CompletableDeferred((Job) null);
                CoroutineBlock timeout = new CoroutineBlock(deferred, url, null, 10);
                timeout.timeoutMs = timeoutMs;
                Job job = BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, timeout);
                // Registered before sending, so a reply that arrives immediately still finds its
                // entry. A second request under the same url replaces this entry, so a reply then
                // completes the newer request.
                pending.put(url, new Pending(deferred, job));
                sender.invoke(gson.toJson(new BridgeMessage(url, data)));
                // url and job are kept on the state object because the locals are gone when the
                // method is re-entered after resumption.
                state.url = url;
                state.job = job;
                state.label = 1;
                // If the deferred is already complete, the value comes back at once and the
                // cleanup below runs without suspending.
                result = deferred.await(state);
                if (result == suspended) {
                    return suspended;
                }
                break;
            }
            case 1:
                ResultKt.throwOnFailure(result);
                break;
            default:
                throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }
        // Cancelling the timeout job stops it from completing with null later. Removing the entry
        // means a late reply for this url is dropped.
        state.job.cancel(null);
        pending.remove(state.url);
        // A null result means the timeout fired before any reply.
        return (BridgeMessage) result;
    }

    /**
     * Called by the host with each message from the page. A reply for no pending url is dropped.
     */
    public final void onMessage(String json) {
        // Completing an already completed deferred has no effect, so a duplicate reply that
        // arrives before cleanup changes nothing.
        BridgeMessage message = gson.fromJson(json, new BridgeMessageHolder().getType());
        Pending entry = pending.get(message.url);
        if (entry != null) {
            entry.deferred.complete(message);
        }
    }
}
