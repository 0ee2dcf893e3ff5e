/*
 * A linear search over an object array.
 */
package ads;

public class ArrayUtils {

    /**
     * @return the index of the first element equal to value, or -1
     */
    public static int indexOf(Object[] array, Object value) {
        for (int i = 0; i < array.length; i++) {
            // Null matches only null, and otherwise equals decides. Searching {"a", null} for null
            // gives 1.
            if (value == null ? array[i] == null : value.equals(array[i])) {
                return i;
            }
        }
        return -1;
    }
}
