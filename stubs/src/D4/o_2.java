// Stand-in under a shrunk name for kotlinx.coroutines' CompletableDeferred, handing on to the one it holds.
package D4;

import kotlin.coroutines.Continuation;
import kotlinx.coroutines.CompletableDeferred;
import kotlinx.coroutines.CompletableDeferredKt;
import kotlinx.coroutines.Job;

public final class o_2 {
    public final CompletableDeferred<Object> deferred = CompletableDeferredKt.CompletableDeferred((Job) null);

    // False when the value was already completed
    public final boolean complete(Object value) {
        return deferred.complete(value);
    }

    // The value, or the suspension marker while it is not completed
    public final Object await(Continuation<Object> continuation) {
        return deferred.await(continuation);
    }
}
