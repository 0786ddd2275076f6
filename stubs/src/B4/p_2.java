// Stand-in under a shrunk name for kotlin-stdlib's String replace and startsWith, handing on to StringsKt.
package B4;

import kotlin.text.StringsKt;

public final class p_2 {
    public static String y0(String text, String oldValue, String newValue) {
        return StringsKt.replace(text, oldValue, newValue, false);
    }

    public static boolean A0(String text, String prefix, boolean ignoreCase) {
        return StringsKt.startsWith(text, prefix, ignoreCase);
    }
}
