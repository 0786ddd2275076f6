// Stand-in under a shrunk name for kotlin-stdlib's CharSequence indexOf, substring and split, handing on to StringsKt.
package B4;

import java.util.List;

import kotlin.text.StringsKt;

public final class i_2 {
    // mask is Kotlin's default-argument mask; ignoreCase stays false
    public static int K0(CharSequence text, char c, int startIndex, int mask) {
        return StringsKt.indexOf(text, c, startIndex, false);
    }

    public static String a1(int end, String text) {
        return text.substring(0, end);
    }

    // Empty parts are kept
    public static List<String> W0(CharSequence text, String[] delimiters) {
        return StringsKt.split(text, delimiters, false, 0);
    }
}
