// Stand-in under a shrunk name for kotlinx.coroutines.Job as the project's code cancels it.
package D4;

import java.util.concurrent.CancellationException;

public interface j0_2 {
    // Cancels the job; a null cause is the default one
    void a(CancellationException cause);
}
