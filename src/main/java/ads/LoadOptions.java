/*
 * Per-load settings: the expiry is copied once from a cache config when constructed, a fresh
 * CacheConfig by default, while the targeting strings are set afterwards and start null.
 */
package ads;

/**
 * The options of one load: the default expiry of the loaded ad and the targeting of the request.
 */
public class LoadOptions {

    private final long expire;

    private String targetAge;

    private String gender;

    private String interests;

    public LoadOptions() {
        this(new CacheConfig());
    }

    public LoadOptions(CacheConfig cacheConfig) {
        // A primitive copy, so later changes to the cache config do not reach this object.
        this.expire = cacheConfig.getExpire();
    }

    public long getExpire() {
        return expire;
    }

    public void setTargetAge(String targetAge) {
        this.targetAge = targetAge;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setInterests(String interests) {
        this.interests = interests;
    }
}
