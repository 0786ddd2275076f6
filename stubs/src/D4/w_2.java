// Stand-in under a shrunk name for the coroutine scope a caller hands in: kotlinx.coroutines.CoroutineScope.
package D4;

import kotlinx.coroutines.CoroutineScope;

public interface w_2 extends CoroutineScope {
}
