// Stand-in under a shrunk name for kotlin-stdlib's Result.exceptionOrNull, reading kotlin.Result.Failure.
package f4;

import kotlin.Result;

public final class k_2 {
    // The exception held by a failure value, else null
    public static Throwable a(Object result) {
        return result instanceof Result.Failure ? ((Result.Failure) result).exception : null;
    }
}
