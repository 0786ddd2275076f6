/*
 * Each step adds one field's hash to the accumulator and then multiplies. The two steps take their
 * arguments in different orders.
 */
package app.util;

/**
 * Folding steps for hashCode, one field at a time.
 */
public final class HashCodes {

    public static int mixBoolean(int acc, int multiplier, boolean value) {
        return (acc + Boolean.hashCode(value)) * multiplier;
    }

    public static int mixFloat(float value, int acc, int multiplier) {
        return (Float.hashCode(value) + acc) * multiplier;
    }
}
