/*
 * Top-level ad config that Gson fills from JSON, with placements keyed by id. The field
 * initialisers give the defaults for keys the JSON leaves out.
 */
package ads;

import java.util.Hashtable;

/**
 * The ad configuration: the placements by id, the cache config and the timings. Read from the
 * bundled resource, from preferences or from the config server.
 */
public class RemoteConfig {

    private Hashtable<String, Placement> placements = new Hashtable<>();

    private CacheConfig cacheConfig;

    private long syncInterval = 3600000;

    private long pollInterval = 60000;

    private long startDelay = 0;

    public RemoteConfig() {
    }

    public Hashtable<String, Placement> getPlacements() {
        return placements;
    }

    public boolean hasCacheConfig() {
        return cacheConfig != null;
    }

    public CacheConfig getCacheConfig() {
        return cacheConfig;
    }

    public long getSyncInterval() {
        return syncInterval;
    }

    public long getPollInterval() {
        return pollInterval;
    }

    public long getStartDelay() {
        return startDelay;
    }

    public boolean isSameAs(RemoteConfig other) {
        // Equality by JSON text: two configs match only when Gson writes them out identically, so
        // any field that serialises differently counts as a change.
        return other != null && ObjectStore.toJson(this).equals(ObjectStore.toJson(other));
    }
}
