// Stand-in under a shrunk name for kotlin-stdlib's toMutableList and joinToString, handing on to CollectionsKt.
package g4;

import java.util.ArrayList;
import java.util.Collection;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

public final class n_2 {
    public static <T> ArrayList<T> J0(Collection<? extends T> collection) {
        return new ArrayList<>(collection);
    }

    // A null prefix or postfix is empty and a null transform is toString; mask is Kotlin's default-argument mask
    public static <T> String z0(Iterable<? extends T> items, CharSequence separator, CharSequence prefix,
            CharSequence postfix, Function1<? super T, ? extends CharSequence> transform, int mask) {
        return CollectionsKt.joinToString(items, separator, prefix == null ? "" : prefix,
                postfix == null ? "" : postfix, -1, "...", transform);
    }
}
