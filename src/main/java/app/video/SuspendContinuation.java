/*
 * Holds the suspended state of BridgeClient.request: url, job, the last result and a label.
 * invokeSuspend stores the result, sets the top bit of the label and calls request again with null
 * arguments and this continuation.
 */
package app.video;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlinx.coroutines.Job;

public final class SuspendContinuation extends ContinuationImpl {
    public String url;
    public Job job;
    public Object result;
    public int label;
    public final BridgeClient owner;

    public SuspendContinuation(BridgeClient owner, ContinuationImpl completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        label |= 0x80000000;
        return owner.request(null, null, 0L, this);
    }
}
