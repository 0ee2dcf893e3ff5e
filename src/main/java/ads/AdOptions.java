/*
 * An immutable carrier of one value, built by AdUtils.buildOptions from the placement's expire and
 * passed to each source ad's constructor.
 */
package ads;

/**
 * The options an ad is created with, taken from its placement.
 */
public class AdOptions {

    private final long expire;

    public AdOptions(long expire) {
        this.expire = expire;
    }

    /**
     * @return how long a loaded ad stays in the cache in ms; 0 or less takes the load options'
     */
    public long getExpire() {
        return expire;
    }
}
