/*
 * Defaults only: expire starts at 3600000 ms, which is one hour, and the prefetch URL list starts
 * empty. Neither has a setter here, and the getter returns the list itself.
 */
package ads;

import java.util.ArrayList;
import java.util.List;

/**
 * How long loaded ads stay cached by default, and the URLs fetched ahead of time.
 */
public class CacheConfig {

    private long expire = 3600000;

    private List<String> prefetchUrls = new ArrayList<>();

    public long getExpire() {
        return expire;
    }

    public List<String> getPrefetchUrls() {
        return prefetchUrls;
    }
}
