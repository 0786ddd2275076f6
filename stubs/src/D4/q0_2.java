// Stand-in under a shrunk name for the job that launch returns, handing on to the kotlinx.coroutines Job it holds.
package D4;

import java.util.concurrent.CancellationException;

import kotlinx.coroutines.Job;

public final class q0_2 implements j0_2 {
    public final Job job;

    public q0_2(Job job) {
        this.job = job;
    }

    @Override
    public final void a(CancellationException cause) {
        job.cancel(cause);
    }
}
