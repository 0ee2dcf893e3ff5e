/*
 * One placement's settings as Gson fills them from the JSON config through the no-argument
 * constructor. The field initialisers are the defaults for keys the JSON leaves out, and the
 * getters return the stored values unchanged.
 */
package ads;

import java.util.ArrayList;
import java.util.List;

/**
 * One ad placement: whether and when it loads and preloads, how often it may show, and the ad
 * sources it tries in order.
 */
public class Placement {

    /**
     * An ad source: its format (banner, inline, interstitial or reward) and its network unit id.
     */
    public static class Source {

        private String type;

        private String unitId;

        public String getType() {
            return type;
        }

        public String getUnitId() {
            return unitId;
        }
    }

    /**
     * Placements are on unless the config turns them off.
     */
    private boolean enabled = true;

    /**
     * Only when true do the triggers named in chances preload it; the test's manual placement
     * names screen_on without it and is never preloaded.
     */
    private boolean autoCache = false;

    /**
     * The test's screen placement, with 1, starts no second preload while its first ad is still
     * cached.
     */
    private int maxCount = 1;

    private String periods;

    private String chances;

    private String processes;

    private long showInterval = 0;

    /**
     * -1 by default; the test's limited placement, with 1 and showInterval 300, refuses a second
     * load after one show.
     */
    private int showCount = -1;

    /**
     * 100 by default, so every normal load goes ahead.
     */
    private int probability = 100;

    /**
     * 0 by default; the test's short placement, with 100, has lost its cached ad after 150 ms.
     */
    private long expire = 0;

    private List<Source> sources = new ArrayList<>();

    Placement() {
    }

    public Placement(Placement other) {
        this.enabled = other.enabled;
        this.autoCache = other.autoCache;
        this.maxCount = other.maxCount;
        this.periods = other.periods;
        this.chances = other.chances;
        this.processes = other.processes;
        this.showInterval = other.showInterval;
        this.showCount = other.showCount;
        this.probability = other.probability;
        this.expire = other.expire;
        // The list is copied, so adding or removing sources on one placement leaves the other's
        // list alone, though the Source objects are shared.
        this.sources = new ArrayList<>(other.sources);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isAutoCache() {
        return autoCache;
    }

    public int getMaxCount() {
        return maxCount;
    }

    /**
     * @return the times of day when auto preloading may run, as "HH:mm-HH:mm" ranges joined by "|"
     */
    public String getPeriods() {
        return periods;
    }

    /**
     * @return the triggers that start an auto preload, joined by "|"
     */
    public String getChances() {
        return chances;
    }

    /**
     * @return the processes allowed to preload, joined by "|"; "${pkg}" stands for the package
     */
    public String getProcesses() {
        return processes;
    }

    public long getShowInterval() {
        return showInterval;
    }

    public int getShowCount() {
        return showCount;
    }

    /**
     * @return the chance in percent that a normal load goes ahead
     */
    public int getProbability() {
        return probability;
    }

    public long getExpire() {
        return expire;
    }

    public List<Source> getSources() {
        return sources;
    }
}
