/*
 * Limits shows per time window with two preference keys: timeKey holds the window start and
 * countKey the shows in it. isAllowedAt admits a show when the window has run out or the count is
 * below maxCount. recordShow either opens a new window at count 1 or adds one to the count.
 */
package ads;

import android.content.SharedPreferences;

/**
 * Allows at most maxCount shows in each interval of ms, counted in the preferences. The interval
 * starts at the first show after the last one ended; when restartOnShow is set, every show starts
 * it again.
 */
public class ShowLimiter {

    private final SharedPreferences prefs;

    private final String timeKey;

    private final long interval;

    private final String countKey;

    private final int maxCount;

    private final boolean restartOnShow;

    public ShowLimiter(SharedPreferences prefs, String timeKey, long interval, String countKey, int maxCount, boolean restartOnShow) {
        this.prefs = prefs;
        this.timeKey = timeKey;
        this.interval = interval;
        this.countKey = countKey;
        this.maxCount = maxCount;
        this.restartOnShow = restartOnShow;
    }

    public long getLastTime() {
        return prefs.getLong(timeKey, 0);
    }

    public int getLastCount() {
        return prefs.getInt(countKey, 0);
    }

    private boolean isExpiredAt(long now) {
        // A missing time key counts as expired, so the first show is always allowed.
        return !prefs.contains(timeKey) || now - getLastTime() >= interval;
    }

    public boolean isAllowed() {
        return isAllowedAt(System.currentTimeMillis());
    }

    public boolean isAllowedAt(long now) {
        return isExpiredAt(now) || getLastCount() < maxCount;
    }

    public void recordShow(long now) {
        boolean expired = isExpiredAt(now);
        // With interval 1000 and maxCount 2, shows at 5000 and 5500 give count 2 and 5999 is
        // refused. At 6000 the window has expired, so the count resets to 1 at time 6000.
        prefs.edit()
                .putLong(timeKey, expired || restartOnShow ? now : getLastTime())
                .putInt(countKey, expired ? 1 : getLastCount() + 1)
                .apply();
    }
}
