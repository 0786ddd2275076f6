// Stand-in under a shrunk name for kotlinx.coroutines' launch, handing on to BuildersKt.launch.
package D4;

import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

public final class z_2 {
    // Mask bit 1 takes the default context
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static q0_2 q(w_2 scope, CoroutineContext context, Function2 block, int mask) {
        if ((mask & 1) != 0) {
            context = EmptyCoroutineContext.INSTANCE;
        }
        return new q0_2(BuildersKt.launch(scope, context, CoroutineStart.DEFAULT, block));
    }
}
