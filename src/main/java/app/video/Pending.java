/*
 * Pairs a CompletableDeferred that will receive a BridgeMessage with a Job. The pair is treated as
 * a value: equals and hashCode both come from the two fields together.
 */
package app.video;

import com.openvision.come.model.BridgeMessage;

import kotlinx.coroutines.CompletableDeferred;
import kotlinx.coroutines.Job;

public final class Pending {
    public final CompletableDeferred<BridgeMessage> deferred;
    public final Job timeoutJob;

    public Pending(CompletableDeferred<BridgeMessage> deferred, Job timeoutJob) {
        this.deferred = deferred;
        this.timeoutJob = timeoutJob;
    }

    @Override
    public final boolean equals(Object other) {
        if (this != other) {
            if (other instanceof Pending) {
                Pending pending = (Pending) other;
                // Both fields are dereferenced directly, so neither may be null for equals or
                // hashCode to work.
                if (deferred.equals(pending.deferred) && timeoutJob.equals(pending.timeoutJob)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int deferredHash = deferred.hashCode() * 31;
        return timeoutJob.hashCode() + deferredHash;
    }

    @Override
    public final String toString() {
        return "Pending(deferred=" + deferred + ", timeoutJob=" + timeoutJob + ")";
    }
}
