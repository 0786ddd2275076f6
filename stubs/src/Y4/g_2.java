// Stand-in under a shrunk name for kotlin-stdlib's ResultKt.createFailure, handing on to it.
package Y4;

public final class g_2 {
    // The failure value that runCatching keeps for the throwable
    public static Object J(Throwable exception) {
        return kotlin.ResultKt.createFailure(exception);
    }
}
