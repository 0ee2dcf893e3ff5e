/*
 * Null-safe emptiness test: null and zero length both count as empty.
 */
package ads;

public class StringUtils {

    public static boolean isEmpty(CharSequence value) {
        return value == null || value.length() == 0;
    }
}
