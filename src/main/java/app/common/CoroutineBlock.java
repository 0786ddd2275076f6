/*
 * Runs a delayed action as the body of a launched coroutine. After the delay it either completes a
 * bridge request's deferred with null or reports a stalled page and reloads it. BridgeClient
 * builds one with what 10 and launches it. Any other what treats the owner as a
 * WhiteScreenTracker. create copies owner, url, what and timeoutMs into a fresh instance, so the
 * launched copy, not the constructed one, is what runs. Cancelling its job before the delay ends
 * means the action never happens.
 */
package app.common;

import app.video.WhiteScreenTracker;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CompletableDeferred;
import kotlinx.coroutines.DelayKt;

/**
 * One suspend block class for the launched coroutines, chosen by what: 9 is the page watchdog
 * (owner the tracker), 10 is a bridge request's timeout (owner its deferred reply). label is the
 * state machine's resume point.
 */
public final class CoroutineBlock extends ContinuationImpl implements Function2<Object, Object, Object> {

    /**
     * invokeSuspend casts this to CompletableDeferred when what is 10 and to WhiteScreenTracker
     * for every other what, so owner must match what.
     */
    public final Object owner;

    /**
     * Passed to the white-screen report; the what 10 path never reads it.
     */
    public final String url;

    public final int what;

    // How long what 10 waits. create copies it.
    public long timeoutMs;

    public int label;

    @SuppressWarnings("unchecked")
    public CoroutineBlock(Object owner, String url, Continuation<?> completion, int what) {
        super((Continuation<Object>) completion);
        this.owner = owner;
        this.url = url;
        this.what = what;
    }

    @Override
    @SuppressWarnings("rawtypes")
    public final Continuation create(Object value, Continuation completion) {
        CoroutineBlock block = new CoroutineBlock(owner, url, completion, what);
        block.timeoutMs = timeoutMs;
        return block;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        // Starts a fresh instance made by create, so the block that runs always begins at label 0.
        return ((CoroutineBlock) create(scope, (Continuation<?>) completion)).invokeSuspend(Unit.INSTANCE);
    }

    /**
     * Waits, then acts. A cancelled job resumes the delay with a CancellationException, which
     * throwOnFailure rethrows, so a cancelled block never acts.
     */
    @Override
    public final Object invokeSuspend(Object result) {
        Object suspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        switch (label) {
            case 0:
                ResultKt.throwOnFailure(result);
                label = 1;
                // Any what other than 10 waits a fixed 5000 ms. If delay returns without
                // suspending, control falls through and acts at once.
                if (DelayKt.delay(what == 10 ? timeoutMs : 5000L, this) == suspended) {
                    return suspended;
                }
                break;
            case 1:
                ResultKt.throwOnFailure(result);
                break;
            default:
                throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }
        if (what == 10) {
            // A reply that came first already completed it, and this does nothing.
            ((CompletableDeferred<?>) owner).complete(null);
        } else {
            // The page did not finish within 5 s: report it and reload.
            WhiteScreenTracker tracker = (WhiteScreenTracker) owner;
            // Reports with reason "timeout" and action "reload", along with the page's current
            // script state from the host.
            tracker.trackWhiteScreen(url, "timeout", tracker.callbacks.jsState(), "reload");
            tracker.callbacks.reload();
        }
        return Unit.INSTANCE;
    }
}
