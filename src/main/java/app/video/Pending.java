package app.video;

import D4.q0_2;

/**
 * Pairs a deferred value with its timeout job. Both fields are dereferenced in equals and
 * hashCode, so neither may be null there.
 */
public final class Pending {
    public final D4.o_2 deferred;
    public final q0_2 timeoutJob;

    public Pending(D4.o_2 deferred, q0_2 timeoutJob) {
        this.deferred = deferred;
        this.timeoutJob = timeoutJob;
    }

    @Override
    public final boolean equals(Object other) {
        if (this != other) {
            if (other instanceof Pending) {
                Pending pending = (Pending) other;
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
