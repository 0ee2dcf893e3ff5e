/*
 * Cache modes with the int values stored in the load options. AdUtils reads a missing mode as
 * NORMAL.
 */
package ads;

public enum CacheType {

    NORMAL(0), PRELOAD(1), AUTO(2);

    private final int value;

    CacheType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
