/*
 * Keeps loaded ads per key in insertion order, each stamped with the moment it expires. put
 * appends, and get hands out and removes the oldest live entry. count, keys and contains only
 * inspect, while release, remove and purge take entries out. Every change except release is
 * reported to the optional CacheListener. Expired entries are never returned, but they stay in
 * their lists until purge or remove runs. Keys stay in the map even after their lists empty out.
 */
package ads;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Loaded ads waiting to be used, oldest first under each key, each until it expires.
 */
public class AdCache<K> {

    public static class CacheEntry {

        public final Ad ad;

        public final AdLoadHandler<Ad> handler;

        final long expire;

        final long expireTime;

        CacheEntry(Ad ad, AdLoadHandler<Ad> handler, long expire) {
            this.ad = ad;
            this.handler = handler;
            this.expire = expire;
            // Wall-clock expiry. For example, an entry put at 1000 ms with expire 500 gets
            // expireTime 1500 and is live while the clock reads below 1500.
            this.expireTime = System.currentTimeMillis() + expire;
        }
    }

    public interface CacheListener {

        void onAdd(Object key, Ad ad, long expire);

        void onRemove(Object key, Ad ad);

        void onClear(Object key, Ad ad);

        void onPurge(Object key, Ad ad, long expire);
    }

    private final Map<K, List<CacheEntry>> entries = new LinkedHashMap<>();

    private CacheListener listener;

    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    /**
     * The key's list is created on first use. No duplicate check is made, so the same ad can be
     * added twice, under one key or several.
     */
    public void put(K key, Ad ad, AdLoadHandler<Ad> handler, long expireMillis) {
        List<CacheEntry> list = entries.get(key);
        if (list == null) {
            list = new ArrayList<>();
            entries.put(key, list);
        }
        list.add(new CacheEntry(ad, handler, expireMillis));
        if (listener != null)
            listener.onAdd(key, ad, expireMillis);
    }

    /**
     * Takes the oldest entry that has not expired out of the cache.
     *
     * @return the entry, or null if there is none
     */
    public CacheEntry get(K key) {
        // Scans oldest first and steps over expired entries without removing them, so they wait
        // for purge.
        long now = System.currentTimeMillis();
        for (Iterator<CacheEntry> it = entries(key).iterator(); it.hasNext();) {
            CacheEntry entry = it.next();
            if (entry.expireTime > now) {
                it.remove();
                if (listener != null)
                    listener.onRemove(key, entry.ad);
                return entry;
            }
        }
        return null;
    }

    /**
     * @return the number of entries under the key that have not expired
     */
    public int count(K key) {
        long now = System.currentTimeMillis();
        int count = 0;
        for (CacheEntry entry : entries(key)) {
            if (entry.expireTime > now)
                count++;
        }
        return count;
    }

    private List<CacheEntry> entries(K key) {
        List<CacheEntry> list = entries.get(key);
        return list != null ? list : Collections.<CacheEntry>emptyList();
    }

    public Set<K> keys() {
        return entries.keySet();
    }

    /**
     * Compares by identity and also finds expired entries that have not yet been purged.
     */
    public boolean contains(Ad ad) {
        for (List<CacheEntry> list : entries.values()) {
            for (CacheEntry entry : list) {
                if (entry.ad == ad)
                    return true;
            }
        }
        return false;
    }

    /**
     * Takes the ad out of the cache without telling the listener, and destroys it if asked.
     */
    public void release(Ad ad, boolean destroy) {
        // Removes every entry holding this exact ad under every key, but leaves emptied lists and
        // their keys in place.
        for (List<CacheEntry> list : entries.values()) {
            for (Iterator<CacheEntry> it = list.iterator(); it.hasNext();) {
                if (it.next().ad == ad)
                    it.remove();
            }
        }
        if (destroy)
            ad.destroy();
    }

    /**
     * Destroys and removes every ad under the key.
     */
    public void remove(K key) {
        // The list is fetched before the key is dropped so its ads can still be destroyed and
        // reported. An absent key yields the empty list and does nothing.
        List<CacheEntry> list = entries(key);
        entries.remove(key);
        for (CacheEntry entry : list) {
            entry.ad.destroy();
            if (listener != null)
                listener.onClear(key, entry.ad);
        }
    }

    /**
     * Destroys and removes every expired ad.
     */
    public void purge() {
        long now = System.currentTimeMillis();
        for (Map.Entry<K, List<CacheEntry>> item : entries.entrySet()) {
            for (Iterator<CacheEntry> it = item.getValue().iterator(); it.hasNext();) {
                CacheEntry entry = it.next();
                // Expired here means expireTime at or before now, the exact complement of the live
                // test in get and count, so no entry counts as both. The listener is told the
                // original lifetime, not the expiry moment.
                if (entry.expireTime <= now) {
                    it.remove();
                    entry.ad.destroy();
                    if (listener != null)
                        listener.onPurge(item.getKey(), entry.ad, entry.expire);
                }
            }
        }
    }
}
