/*
 * Loads, caches, shows and reports ads for placements that a remote configuration describes. One
 * shared instance comes from getInstance and is set up once by init. Activity lifecycle callbacks,
 * screen and network broadcasts, cache removals and a poller all lead to autoCheckCache on the
 * main thread, which preloads ads for eligible placements into adCache. loadAd and preloadAd build
 * an options map and pass it to loadAdInternal, which runs placement, show-limit, network and
 * probability checks before it starts a load. A background HandlerThread sends queued report URLs
 * and from time to time fetches, decrypts, stores and applies a newer remote configuration.
 */
package ads;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.ads.AdSettings;
import com.solid.common.Common;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class for providing the entry to all the advertisement SDKs.
 *
 */
public class AdManager implements ReportSink {

    //~ Statics ......................................................................................

    private static final Logger log = LoggerFactory.getLogger("AdSdk");

    /**
     * Lets the app veto automatic preloading for each placement. autoCheckCache passes the current
     * trigger name, such as screen_on or activity_resume_ followed by an activity's simple class
     * name, to the filter registered for a placement, and it skips the preload when the filter
     * returns false.
     */
    public static interface ShowFilter {
        /**
         * 根据chance判断广告位是否允许自动预加载广告
         */
        boolean isAllowed(String chance);
    }
    
    /**
     * Supplies an AdFactory. AdManager stores it on requests, and registerPlacement copies it into
     * its template request.
     */
    public static interface ViewProvider {
        public AdFactory createView();
    }
    
    /**
     * 事件监听
     *
     */
    public static interface EventListener {

        /**
         * 事件通过eventId区分，并且通过Params传送
         *
         * @param eventId 事件id
         * @param params 事件参数
         */
        void onEvent(String eventId, Map<String, Object> params);
    }

    /**
     * Describes one request: what to load (placement, size, view spec), where to show it
     * (container) and which ad types renderAd may display. loadAd, preloadAd and autoCheckCache
     * each put the request into the options map, and loadAdInternal reads networkRequired back
     * from there.
     */
    public static class AdRequest {

        final Context context;
        
        final String placementId;
        
        final String tag;
        
        final AdSize size;

        /**
         * Held weakly so that a request kept in placementRequests or in a pending load does not
         * keep an activity's view tree alive. Once the view is collected, getContainer returns
         * null and renderAd skips banner and inline ads.
         */
        final WeakReference<ViewGroup> container;

        /**
         * Measured from the start of loadAd. A value of zero or less, such as the builder default
         * of -1, turns the late-load check off.
         */
        final long timeoutMillis;
        
        final public AdViewSpec viewSpec;

        final boolean bannerEnabled;

        final boolean inlineEnabled;

        final boolean interstitialEnabled;

        final boolean rewardEnabled;

        /**
         * When set, renderAd makes the container VISIBLE once a banner or inline view is ready. It
         * has no effect on interstitial or reward ads.
         */
        final boolean showVisible;
        
        final boolean maskView;
        
        final public boolean cacheEnabled;
        
        /**
         * Read only by loadAdInternal, which fails the load with code 8 when this is set and no
         * network is available.
         */
        final boolean networkRequired;
        
        final public boolean preload;
        
        final public ViewProvider viewProvider;

        /**
         * Construct a AdRequest object.
         *
         * @param context Context object use for load ad
         * @param placementId placement specified
         * @param tag adRequest's tag, it is used to identify this request
         * @param timeoutMillis request timeout milliseconds
         * @param showVisible whether when ad loaded, set container as visible
         * @param bannerEnabled whether banner ad loader enabled
         * @param inlineEnabled whether inline ad loader enabled
         * @param interstitialEnabled whether interstitial ad loader enabled
         * @param rewardEnabled whether reward ad loader enabled
         * @param cacheEnabled whether cache is used for this ad
         * @param networkRequired whether network is required to load this ad
         * @param viewProvider the view provider
         */
        public AdRequest(Context context, String placementId, String tag, AdSize size, ViewGroup container, long timeoutMillis, AdViewSpec viewSpec,
                boolean bannerEnabled, boolean inlineEnabled, boolean interstitialEnabled, boolean rewardEnabled, boolean showVisible, boolean maskView,
                boolean cacheEnabled, boolean networkRequired, boolean preload, ViewProvider viewProvider) {
            this.context = context;
            this.placementId = placementId;
            this.tag = tag;
            this.size = size;
            // A null container stays a null field, and getContainer returns null for it just as it
            // does for a collected view.
            this.container = container != null ? new WeakReference<ViewGroup>(container) : null;
            this.timeoutMillis = timeoutMillis;
            this.viewSpec = viewSpec;
            this.bannerEnabled = bannerEnabled;
            this.inlineEnabled = inlineEnabled;
            this.interstitialEnabled = interstitialEnabled;
            this.rewardEnabled = rewardEnabled;
            this.showVisible = showVisible;
            this.maskView = maskView;
            this.cacheEnabled = cacheEnabled;
            this.networkRequired = networkRequired;
            this.preload = preload;
            this.viewProvider = viewProvider;
        }

        ViewGroup getContainer() {
            return this.container != null ? this.container.get() : null;
        }

        /**
         * Collects request settings. By default every ad type may render, the container is made
         * visible, the view is masked, the cache is used and there is no timeout. Each call to
         * build returns a new AdRequest, so one builder can produce several requests.
         */
        public static class AdRequestBuilder {

            final Context context;
            
            final String placementId;

            private String tag;

            private AdSize size;

            private ViewGroup container;

            private AdViewSpec viewSpec;
            
            /**
             * -1 means no timeout, because loadAd enforces only positive values.
             */
            private long timeoutMillis = -1;

            private boolean bannerEnabled = true;

            private boolean inlineEnabled = true;

            private boolean interstitialEnabled = true;

            private boolean rewardEnabled = true;

            private boolean showVisible = true;
            
            private boolean maskView = true;

            private boolean cacheEnabled = true;

            /**
             * Defaults to the static testMode flag, which this class initialises to false.
             */
            private boolean networkRequired = testMode;
            
            private boolean preload = false;
            
            private ViewProvider viewProvider;

            public AdRequestBuilder(Context context, String placementId) {
                // Both values are required because the placement id keys every cache entry,
                // limiter, filter and template lookup.
                if (context == null || placementId == null)
                    throw new IllegalArgumentException("can not be null!");
                this.context = context;
                this.placementId = placementId;
            }

            public AdRequestBuilder setTag(String tag) {
                this.tag = tag;
                return this;
            }

            /**
             * Stores the ad size. registerPlacement calls it to carry a size over from another
             * request.
             */
            public AdRequestBuilder setListener(AdSize size) {
                this.size = size;
                return this;
            }

            /**
             * Builds a new AdSize and replaces any size set earlier through setListener.
             */
            public AdRequestBuilder setSize(int width, int height) {
                this.size = new AdSize(width, height);
                return this;
            }

            public AdRequestBuilder setContainer(ViewGroup container) {
                this.container = container;
                return this;
            }

            public AdRequestBuilder setViewSpec(AdViewSpec viewSpec) {
                this.viewSpec = viewSpec;
                return this;
            }
            
            public AdRequestBuilder setBannerEnabled(boolean bannerEnabled) {
                this.bannerEnabled = bannerEnabled;
                return this;
            }

            public AdRequestBuilder setInlineEnabled(boolean inlineEnabled) {
                this.inlineEnabled = inlineEnabled;
                return this;
            }

            public AdRequestBuilder setInterstitialEnabled(boolean interstitialEnabled) {
                this.interstitialEnabled = interstitialEnabled;
                return this;
            }

            public AdRequestBuilder setRewardEnabled(boolean rewardEnabled) {
                this.rewardEnabled = rewardEnabled;
                return this;
            }

            public AdRequestBuilder setShowVisible(boolean showVisible) {
                this.showVisible = showVisible;
                return this;
            }

            /**
             * 在view和container之间增加一个蒙板
             */
            public AdRequestBuilder setMaskView(boolean maskView) {
                this.maskView = maskView;
                return this;
            }
            
            public AdRequestBuilder setCacheEnabled(boolean cacheEnabled) {
                this.cacheEnabled = cacheEnabled;
                return this;
            }

            public AdRequestBuilder setNetworkRequired(boolean networkRequired) {
                this.networkRequired = networkRequired;
                return this;
            }
            
            public AdRequestBuilder setPreload(boolean preload) {
                this.preload = preload;
                return this;
            }
            
            public AdRequestBuilder setViewProvider(ViewProvider viewProvider) {
                this.viewProvider = viewProvider;
                return this;
            }
            
            /**
             * The container is passed as a strong reference, and the AdRequest constructor wraps
             * it in a WeakReference.
             */
            public AdRequest build() {
                return new AdRequest(context, placementId, tag, size, container, timeoutMillis, viewSpec, bannerEnabled, inlineEnabled,
                        interstitialEnabled, rewardEnabled, showVisible, maskView, cacheEnabled, networkRequired, preload, viewProvider);
            }
        }

        /**
         * Width and height that preloadWithType and loadAd turn into size parameters through
         * AdUtils.sizeParams.
         */
        static class AdSize {

            final int width;

            final int height;

            public AdSize(int width, int height) {
                this.width = width;
                this.height = height;
            }
        }
    }

    /**
     * Returns the <code>nativeAd</code> object implements NativeAd. Returns null if the ad can not
     * be retrieved.
     *
     * @param ad the NativeAd object that loaded by AdSDK
     * @return the <code>nativeAd</code> object if any
     */
    public static NativeAd toNativeAd(Ad ad) {
        NativeAd nativeAd = null;
        // A proxy is unwrapped to the NativeAd it holds. An ad that is itself a NativeAd overrides
        // that result. Anything else, including null, yields null, so callers that call methods on
        // the result need a native or proxied ad.
        if (ad instanceof AdProxy) {
            AdProxy proxyAd = (AdProxy) ad;
            nativeAd = proxyAd.getNativeAd();
        }
        if (ad instanceof NativeAd)
            nativeAd = (NativeAd) ad;
        return nativeAd;
    }
    
    /**
     * 根据ad和request
     * 展示广告
     */
    public static void renderAd(Context context, Ad ad, AdRequest request) {
        // The container may be null when the request never had one or its view has been collected.
        ViewGroup container = request.getContainer();
        NativeAd nativeAd = AdManager.toNativeAd(ad);
        View view = null;
        // Nothing is rendered when the ad's type is disabled in the request. Each type is shown
        // only if its flag is set; banner and inline ads also need the request's container.
        if (nativeAd instanceof BannerAd && request.bannerEnabled && container != null) {
            view = ((BannerAd) nativeAd).getView();
            // 设置可见
            if (request.showVisible)
                container.setVisibility(View.VISIBLE);
            if (request.maskView)
                AdUtils.addMask(container, view);
            // 绑定容器，当广告打开的时候要用到
            BannerAd.bindContainer((BannerAd) nativeAd, container);
        } else if (nativeAd instanceof InlineAd && request.inlineEnabled && container != null) {
            // An inline ad needs a view spec to render. Without one nothing is shown and no
            // failure is reported to anyone.
            AdViewSpec viewSpec = request.viewSpec;
            if (viewSpec != null) {
                view = ((InlineAd) nativeAd).render(context, viewSpec, container);
                if (view != null) {
                    // 设置可见
                    if (request.showVisible)
                        container.setVisibility(View.VISIBLE);
                    if (request.maskView)
                        AdUtils.addMask(container, view);
                    // 加入自已的容器内
                    if (view.getParent() == null) {
                        container.addView(view);
                    }
                }
            }
        } else if (nativeAd instanceof InterstitialAd && request.interstitialEnabled) {
            // 显示插页广告
            ((InterstitialAd) nativeAd).show();
        } else if (nativeAd instanceof RewardAd && request.rewardEnabled) {
            // 显示激励广告
            ((RewardAd) nativeAd).show();
        }
    }

    //~ Instance fields ..............................................................................
    
    private static volatile AdManager            instance;
    
    /**
     * Read only as the default for AdRequestBuilder.networkRequired.
     */
    private static boolean testMode = false;

    /**
     * A shared ad with no-op load and destroy. Failure callbacks receive it when no real ad
     * exists, so listeners always get a non-null Ad.
     */
    private static final EmptyAd                 emptyAd     = new EmptyAd();

    /**
     * Set once by init. While it is null, checkInitialized throws and autoCheckCache stops before
     * preloading.
     */
    private Config                               config;

    /**
     * Placement definitions, replaced as a whole by init and updateConfig, never edited in place.
     * Readers such as findPlacement copy the field to a local before use.
     */
    private RemoteConfig                         remoteConfig;
    
    /**
     * Created in startBackgroundTasks. report, scheduleSync and scheduleConfigSync dereference it,
     * so they must not be called before init.
     */
    private Handler                              workerHandler;
    
    private final Handler                        mainHandler = new Handler(Looper.getMainLooper());

    private final Context                        appContext;
    
    private final String                         processName;
    
    /**
     * Lifecycle state of each activity: 0 created, 3 started, 4 resumed, 2 paused, 1 stopped. Only
     * activities created after init are tracked, and weak keys let activities that are never
     * destroyed still be collected.
     */
    private final WeakHashMap<Activity, Integer> activityStates      = new WeakHashMap<>();    

    /**
     * Task id of each activity while it is resumed. The entry is removed on pause.
     */
    private final WeakHashMap<Activity, Integer> taskIds             = new WeakHashMap<>();

    /**
     * Ads bound through bindActivity, which receive resume, pause and destroy dispatches for their
     * activity. The list is dropped on destroy.
     */
    private final WeakHashMap<Activity, List<Ad>> activityAds        = new WeakHashMap<>();

    /**
     * Ads loaded ahead of use, keyed by placement id. The listener set in init refills a placement
     * whenever one of its entries is removed.
     */
    private final AdCache<String>            adCache     = new AdCache<>();
    
    /**
     * At most one ShowFilter per placement. Registering again replaces the earlier filter.
     */
    private final Map<String, ShowFilter>        adChecks    = new HashMap<>();
    
    /**
     * When false, autoCheckCache only purges and returns, so no placement is preloaded or cleared.
     */
    private boolean                              autoCheckEnabled   = true;
    
    /**
     * Templates from registerPlacement that autoCheckCache uses in place of its bare default
     * request.
     */
    private final Map<String, AdRequest>         placementRequests      = new HashMap<>();
    
    /**
     * Starts with a 60000 ms interval, which init and onConfigChanged replace with the configured
     * poll interval. Each tick runs a check of every placement on the main handler, with
     * poll_screen_on or poll_screen_off as the chance depending on the screen state.
     */
    private final Poller                         pollTimer   = new Poller(mainHandler,
            new Poller.PollerCallback() {
                @Override
                public boolean run() {
                    autoCheckCache(null, DeviceUtils.isScreenOn(appContext) ? "poll_screen_on":"poll_screen_off");
                    return false;
                }
            }, 60000);
    
    private final Set<Class<? extends Activity>> activityClasses   = new HashSet<>();
    
    /**
     * Ads whose rejection has already been counted against the show limiter, mapped to the time it
     * was counted. Weak keys let released ads drop out.
     */
    final WeakHashMap<Ad, Long> reportedAds = new WeakHashMap<>();
    
    /**
     * Report URLs waiting to be sent. Only the sync thread reads or writes it: report posts its
     * add to that thread, and syncReports runs there through syncRunnable and the report poller.
     */
    private final List<String> pendingReports = new ArrayList<>();
    
    /**
     * Started once in startBackgroundTasks. A HandlerThread cannot be started twice, and init's
     * already-initialized check keeps that from happening.
     */
    private HandlerThread                      syncThread         = new HandlerThread("SyncWorker");
    
    /**
     * Kept as a single instance so scheduleSync can remove a queued run before it posts, which
     * leaves at most one sync waiting.
     */
    private final Runnable                       syncRunnable  = new Runnable() {
        public void run() {
            syncReports();
        }
    };
    
    /**
     * Single instance for the same reason as syncRunnable: scheduleConfigSync removes any queued
     * run before it posts a delayed one.
     */
    private final Runnable configSyncRunnable   = new Runnable() {
        public void run() {
            syncConfig();
        }
    };

    //~ Methods ......................................................................................

    private LoadOptions createLoadOptions() {
        // Starts from the remote cache settings when they exist, then overlays the app's targeting
        // values. Null or empty strings in Config leave the remote or default values in place. It
        // is built anew on every call, so each load and expiry calculation sees the current
        // remoteConfig.
        LoadOptions loadOptions;
        if (remoteConfig != null && remoteConfig.hasCacheConfig()) {
            loadOptions = new LoadOptions(remoteConfig.getCacheConfig());
        } else {
            loadOptions = new LoadOptions();
        }
        if (config != null) {
            if (!StringUtils.isEmpty(config.targetAge)) {
                loadOptions.setTargetAge(config.targetAge);
            }
            if (!StringUtils.isEmpty(config.gender)) {
                loadOptions.setGender(config.gender);
            }
            if (!StringUtils.isEmpty(config.interests)) {
                loadOptions.setInterests(config.interests);
            }
        }
        return loadOptions;
    }

    public static AdManager getInstance(Context context) {
        // Double-checked locking on the volatile field. The fast path returns without locking, and
        // the second check inside the lock stops two racing threads from each creating a manager.
        // SdkInitializer and ErrorReporter are initialised before the lock on every call that
        // finds no instance yet.
        if (instance != null) {
            return instance;
        }
        SdkInitializer.init(context);
        ErrorReporter.init(context);
        synchronized (AdManager.class) {
            if (instance != null) {
                return instance;
            }
            instance = new AdManager(context);
            return instance;
        }
    }

    public AdManager(Context context) {
        // Keeps the application context rather than the caller's, so the singleton does not hold
        // an activity. The process name is read once and later matched against each placement's
        // allowed processes.
        this.appContext = context.getApplicationContext();
        this.processName  = DeviceUtils.getProcessName(this.appContext);
    }

    /**
     * 绑定activity，主要用于生命周期方法绑定和调用
     *
     * @param ad 广告对象
     * @param activity activity对象
     */
    public void bindActivity(final Ad ad, final Activity activity) {
        Integer activityState = this.activityStates.get(activity);
        // The activity must have been created after init. Otherwise it has no state, and the ad is
        // only logged, not bound.
        if (activityState == null) {
            log.warn("bind activity not running!");
        } else {
            List<Ad> ads = activityAds.get(activity);
            if (ads == null) {
                // Duplicates are kept out by the contains check below, not by the list type.
                ads = new TrackedList<>();
                activityAds.put(activity, ads);
            }
            if (ads.contains(ad)) {
                log.warn("bind already!");
            } else {
                ads.add(ad);
                // Dispatches the current state to these new listeners
                if (activityState.equals(4)) {
                    AdUtils.dispatchResume(activity, mainHandler, ad);
                }
                if (activityState.equals(2)) {
                    AdUtils.dispatchPause(activity, mainHandler, ad);
                }
            }
        }
    }

    /**
     * 更新广告配置信息
     *
     * @param remote 远程配置对象
     */
    public void updateConfig(RemoteConfig remote) {
        if (log.isDebugEnabled()) {
            log.debug("config:" + ObjectStore.toJson(remote));
        }
        // Throws before init, so a configuration cannot be applied before Config exists.
        checkInitialized();
        if (remote == null) {
            log.warn("config not valid:" + ObjectStore.toJson(remote));
        } else {
            // An equal configuration skips onConfigChanged, so the poll timer's interval is not
            // set again on every successful sync.
            if (remoteConfig != null && remoteConfig.isSameAs(remote)) {
                log.debug("config not changed!");
                return;
            }
            this.remoteConfig = remote;
            onConfigChanged(this.remoteConfig);
        }
    }
    
    /**
     * 根据广告位id获取广告位信息
     *
     * @param placementId 广告位id
     * @return 广告位对象
     */
    public Placement getPlacement(String placementId) {
        // Returns a new Placement built from the configured one rather than the instance stored in
        // remoteConfig, and null for an unknown id.
        Placement placement = findPlacement(placementId);
        return placement == null ? null : new Placement(placement);
    }
    
    /**
     * 初始化sdk，configuration不能为空
     *
     * @param configuration 配置对象
     */
    public void init(Config configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("configuration can not be null!");
        }
        // A second call throws, which also keeps startBackgroundTasks from starting syncThread
        // twice.
        if (this.config != null) {
            throw new IllegalStateException("already initialized!");
        }
        this.config = configuration;
        // A non-empty region is registered with the ad library's AdSettings as a test device.
        if (!StringUtils.isEmpty(this.config.region))
            AdSettings.addTestDevice(this.config.region);
        
        //先从缓存读取
        CachedConfig cached = loadCachedConfig();
        // The last synced copy saved in the adsdk preferences takes precedence. Only when it is
        // missing is a bundled configuration named by adType, default "ad", loaded through
        // ObjectStore.
        this.remoteConfig = cached != null ? cached.getConfig() : null;
        
        //从资源中读取
        String adType = this.config.adType != null ? this.config.adType : "ad";
        if (this.remoteConfig == null) {
            this.remoteConfig = ObjectStore.load(appContext, adType, RemoteConfig.class, this.log);
        }
        //初次启动时通知
        onConfigChanged(this.remoteConfig);

        // Adds a callback to all activity lifecycle events
        ((Application) this.appContext)
                .registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

                    // Makes the extra first_activity_create check fire once for this callback
                    // object, before that activity's own activity_create check.
                    private boolean firstActivityCreated = false;
                    
                    @Override
                    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                        // Tracking starts here, so activities created before init never enter
                        // activityStates, and bindActivity rejects them.
                        activityStates.put(activity, 0);
                        RemoteConfig remote = remoteConfig;
                        // Prefetching runs on every activity creation when the remote cache config
                        // exists and AdUtils allows it, with the URLs taken from that config.
                        if (remote != null && remote.getCacheConfig() != null 
                                && AdUtils.isPrefetchEnabled()) {
                            // 按照配置提前预取
                            Prefetcher.prefetch(appContext, remote.getCacheConfig().getPrefetchUrls());
                        }
                        
                        //第一个activity创建时，立即触发检查
                        if (!this.firstActivityCreated) {
                            postAutoCheck(null, "first_activity_create");
                            this.firstActivityCreated = true;
                        }
                        
                        postAutoCheck(null, "activity_create_" + activity.getClass().getSimpleName());
                    }

                    @Override
                    public void onActivityStarted(Activity activity) {
                        // Only tracked activities change state. containsKey keeps activities
                        // created before init untracked here and in the callbacks below.
                        if (activityStates.containsKey(activity)) {
                            activityStates.put(activity, 3);
                        }
                    }

                    @Override
                    public void onActivityResumed(Activity activity) {
                        // The task id is stored for every resumed activity, whether tracked or
                        // not.
                        taskIds.put(activity, activity.getTaskId());
                        if (activityStates.containsKey(activity)) {
                            activityStates.put(activity, 4);
                        }
                        List<Ad> ads = activityAds.get(activity);
                        if (ads != null) {
                            for (Ad ad : ads) {
                                AdUtils.dispatchResume(activity, mainHandler, ad);
                            }
                        }
                        postAutoCheck(null, "activity_resume_" + activity.getClass().getSimpleName());
                    }

                    @Override
                    public void onActivityPaused(Activity activity) {
                        taskIds.remove(activity);
                        if (activityStates.containsKey(activity)) {
                            activityStates.put(activity, 2);
                        }
                        List<Ad> ads = activityAds.get(activity);
                        if (ads != null) {
                            for (Ad ad : ads) {
                                AdUtils.dispatchPause(activity, mainHandler, ad);
                            }
                        }
                        postAutoCheck(null, "activity_pause_" + activity.getClass().getSimpleName());
                    }

                    @Override
                    public void onActivityStopped(Activity activity) {
                        if (activityStates.containsKey(activity)) {
                            activityStates.put(activity, 1);
                        }
                    }

                    @Override
                    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                        // nothing todo
                    }

                    @Override
                    public void onActivityDestroyed(Activity activity) {
                        // Both maps lose the activity before destroy is dispatched, so each bound
                        // ad gets destroy once and the activity no longer counts as bound.
                        activityStates.remove(activity);
                        List<Ad> ads = activityAds.remove(activity);
                        if (ads != null) {
                            for (Ad ad : ads) {
                                AdUtils.dispatchDestroy(activity, mainHandler, ad);
                            }
                        }
                        postAutoCheck(null, "activity_destroy_" + activity.getClass().getSimpleName());
                    }
                });
        
        // 启动session统计
        if (configuration.enableCache && !SessionManager.getInstance().isInitialized()) {
            // Analytics sessions start only when the cache flag is on and no session manager was
            // initialised earlier. Requests are sent uncompressed with keep-alive and a Timeout of
            // 300.
            AnalyticsConfig analyticsConfig = new AnalyticsConfig.Builder(appContext)
                    .setRequestOptions(new RequestOptions.Builder().setCompression(false).setKeepAlive(true).setTimeout(new Timeout(300)).build())
                    .build();
            SessionManager.getInstance().init(analyticsConfig);
        }
        
        // Both values come from the configuration chosen above, so the first poll waits for the
        // configured start delay rather than the 60000 ms default.
        long pollInterval = AdUtils.getPollInterval(remoteConfig);
        long startDelay = AdUtils.getStartDelay(remoteConfig);
        // 启动缓存验证扫描
        this.pollTimer.setInterval(pollInterval);
        this.pollTimer.start(startDelay);

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Common.c is registered as a further action and handled below as the app_top trigger.
        filter.addAction(Common.c);
        this.appContext.registerReceiver(new BroadcastReceiver() {

            // The screen state is read at registration, so a user-present broadcast that arrives
            // before any screen event is still checked against it.
            boolean screenOn = DeviceUtils.isScreenOn(appContext);
            
            // Counts unlock broadcasts since the last screen on or off. Only the first one
            // triggers a check.
            int userPresentCount = 0;
            
            // The first connectivity broadcast after registration is ignored, so only later
            // connections trigger a network check.
            boolean initialConnectivity = true;

            @SuppressWarnings("deprecation")
            @Override
            public void onReceive(Context context, Intent intent) {
                log.debug("onReceive intent:" + intent);
                long start = System.currentTimeMillis();
                if (intent != null) {
                    String action = intent.getAction();
                    try {
                        if (Intent.ACTION_SCREEN_ON.equals(action)) {
                            screenOn = true;
                            userPresentCount = 0;
                            postAutoCheck(null, "screen_on");
                        } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                            screenOn = false;
                            userPresentCount = 0;
                            postAutoCheck(null, "screen_off");
                        } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                            if (screenOn) {
                                // Example: screen on sets the count to 0, the first unlock posts
                                // user_present and raises the count to 1, and later unlocks before
                                // the next screen on or off post nothing. While the screen is off,
                                // unlocks post nothing at all.
                                if (userPresentCount++ == 0) {
                                    postAutoCheck(null, "user_present");
                                }
                            }
                        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                            if (networkInfo != null && networkInfo.isConnected()) {
                                if (!initialConnectivity)
                                    postAutoCheck(null, "network");
                            } 
                            // Cleared on any connectivity broadcast, connected or not, so a
                            // disconnected first broadcast still uses up the skip.
                            initialConnectivity = false;
                        } else if (Common.c.equals(action)) {
                            postAutoCheck(null, "app_top");
                        }
                    } finally {
                        log.debug("onReceive used:" + (System.currentTimeMillis() - start) + "ms");
                    }
                }
            }
        }, filter);
        
        // Only removal posts a check, with the placement as the target and "used" as the chance,
        // so taking an ad out of the cache refills just that placement. Add, clear and purge only
        // log.
        this.adCache.setListener(new AdCache.CacheListener() {

            @Override
            public void onRemove(Object placementId, Ad ad) {
                logRemove((String) placementId, ad);
            }

            @Override
            public void onClear(Object placementId, Ad ad) {
                logClear((String) placementId, ad);
            }

            @Override
            public void onPurge(Object placementId, Ad ad, long expire) {
                logPurge((String) placementId, ad, expire);
            }

            @Override
            public void onAdd(Object placementId, Ad ad, long expire) {
                logAdd((String) placementId, ad, expire);
            }
            
            public void logAdd(String placementId, Ad ad, long expire) {
                if (log.isDebugEnabled()) {
                    log.debug("Cache add placementId:" + placementId + " expire:" + TimeUtils.formatDuration(expire) + " ad:" + AdUtils.describe(toNativeAd(ad)));
                }
            }
            
            public void logClear(String placementId, Ad ad) {
                if (log.isDebugEnabled()) {
                    log.debug("Cache clear placementId:" + placementId + " ad:" + AdUtils.describe(toNativeAd(ad)));
                }
            }

            public void logRemove(String placementId, Ad ad) {
                if (log.isDebugEnabled()) {
                    log.debug("Cache remove placementId:" + placementId + " ad:" + AdUtils.describe(toNativeAd(ad)));
                }
                postAutoCheck(placementId, "used");
            }
            
            public void logPurge(String placementId, Ad ad, long expire) {
                if (log.isDebugEnabled()) {
                    log.debug("Cache purge placementId:" + placementId + " expire:" + TimeUtils.formatDuration(expire) + " ad:" + AdUtils.describe(toNativeAd(ad)));
                }
            }
        });
        //启动后台进程
        startBackgroundTasks(this.appContext);
        //立即启动缓存预加载
        postAutoCheck(null, "init");
    }
    
    /**
     * 按广告位预加载一个广告
     *
     * @param context context对象，有可能并不是开始时的那个activity对象
     * @param adRequest 广告请求信息
     * @param listener 广告加载事件监听
     * @return 广告session id，可用于简单的事件验证
     */
    public String preloadAd(final Context context, final AdRequest adRequest, AdLoadListener<Ad> listener) {
        // Uses the PRELOAD type with no chance. An ad already cached for the placement is returned
        // at once instead of being loaded again.
        return preloadWithType(context, adRequest, listener, CacheType.PRELOAD, null);
    }
    
    /**
     * 指定加载的类型预加载一个广告
     *
     * @param context context对象，有可能并不是开始时的那个activity对象
     * @param adRequest 广告请求信息
     * @param listener 广告加载事件监听
     * @param cacheType 缓存类型
     * @param chance 触发机会
     * @return 广告session id，可用于简单的事件验证
     */
    private String preloadWithType(final Context context, final AdRequest adRequest, AdLoadListener<Ad> listener, final CacheType cacheType, String chance) {
        checkInitialized();
        checkMainThread();
        final String placementId = adRequest.placementId;
        //生成sessionId
        String sessionId = !StringUtils.isEmpty(adRequest.tag) ? adRequest.tag : AdUtils.generateId();
        // The options map carries the request, session id, cache type and chance to loadAdInternal
        // and into the event reporter. A non-empty request tag doubles as the session id;
        // otherwise AdUtils generates one.
        Map<String, Object> options = new HashMap<>();
        if (adRequest.size != null)
            AdUtils.mergeParams(options, AdUtils.sizeParams(adRequest.size.width, adRequest.size.height));
        AdUtils.putRequest(options, adRequest);
        AdUtils.putSessionId(options, sessionId);
        AdUtils.putCacheType(options, cacheType.getValue());
        AdUtils.putChance(options,  chance);
        // Only PRELOAD looks in the cache here. AUTO requests from autoCheckCache go straight to
        // loadAdInternal, because that path has already compared the placement's cache count with
        // its maximum.
        if (cacheType == CacheType.PRELOAD) {
            // 如果有可用的直接利用cache
            AdCache.CacheEntry cacheEntry = adCache.get(placementId);
            if (cacheEntry != null) {
                if (listener != null) {
                    listener.onLoaded(cacheEntry.ad);
                    // The cached entry's handler is given this listener so that later events of
                    // the already loaded ad reach it.
                    cacheEntry.handler.setListener(listener);
                }
                log.debug("preload cached placementId:" + placementId + " cacheType:" + cacheType.getValue());
                return sessionId;
            }
        }
        // Stores a loaded ad in the cache with an expiry derived from the current load options and
        // the ad's own options. It becomes the listener of the inner handler that loadAdInternal
        // creates.
        final AdLoadHandler<Ad> callback = new AdLoadHandler<>();
        callback.setCallback(new AdCallback<Ad>() {

            private boolean loaded = false;
            
            @Override
            protected void onRejected(Ad ad, String reason) {
                rejectAd(ad, reason);
            }

            @Override
            public void onLoaded(Ad ad) {
                handleLoaded(ad);
            }
            
            public void handleLoaded(Ad ad) {
                // The loaded flag stops a repeated onLoaded from putting a second entry into the
                // cache.
                if (!this.loaded) {
                    // 根据广告类型获取有效时间
                    NativeAd nativeAd = AdManager.toNativeAd(ad);
                    AdOptions adOptions = nativeAd.getOptions();
                    long expire = AdUtils.getExpireTime(AdManager.this.createLoadOptions(), adOptions);
                    AdManager.this.adCache.put(placementId, ad, callback, expire);
                    this.loaded = true;
                    log.debug("preload ok placementId:" + placementId + " cacheType:"
                            + cacheType.getValue() + " expire:" + expire);
                }
            }
            
            protected void rejectAd(Ad ad, String reason) {
                // 释放被拒绝的广告
                adCache.release(ad, false);
            }
        });
        if (listener != null)
            callback.setListener(listener);
        // 加载广告位
        sessionId = loadAdInternal(context, placementId, options, callback);
        // Holds the id loadAdInternal read back from the options, which is the id generated or
        // taken from the tag above.
        return sessionId;
    }
    
    /**
     * 判断广告位是否缓存了广告
     *
     * @param placementId 广告位id
     * @return true if ad is waiting, false otherwise
     */
    public boolean isCached(String placementId) {
        // True when the cache holds at least one entry for the placement.
        return this.adCache.count(placementId) > 0;
    }
    
    /**
     * 根据chance进行判断
     *
     * @param chance chance id of ShowFilter
     * @param placementId placementId
     * @return true if allowed, false otherwise
     */
    private boolean isChanceAllowed(final String placementId, final String chance) {
        ShowFilter filter = adChecks.get(placementId);
        // A placement with no registered filter allows every chance.
        return filter == null || filter.isAllowed(chance);
    }

    public void registerShowFilter(String placementId, ShowFilter filter) {
        adChecks.put(placementId, filter);
    }

    public void registerPlacement(AdRequest adRequest) {
        // Stores a template under the placement id and replaces any earlier one. It keeps size,
        // view spec, cache, network, preload and view provider settings, but drops the tag and
        // container and turns off every display flag, so nothing in the template can show an ad.
        if (adRequest == null || StringUtils.isEmpty(adRequest.placementId)) {
            throw new IllegalArgumentException("can not be null!");
        }
        placementRequests.put(adRequest.placementId, new AdRequest.AdRequestBuilder(appContext, adRequest.placementId)
                .setTag(null)
                .setListener(adRequest.size)
                .setContainer(null)
                .setViewSpec(adRequest.viewSpec)
                .setBannerEnabled(false)
                .setInlineEnabled(false)
                .setInterstitialEnabled(false)
                .setRewardEnabled(false)
                .setShowVisible(false)
                .setMaskView(false)
                .setCacheEnabled(adRequest.cacheEnabled)
                .setNetworkRequired(adRequest.networkRequired)
                .setPreload(adRequest.preload)
                .setViewProvider(adRequest.viewProvider)
                .build());
    }
    
    private void autoCheckCache(String targetId, String chance) {
        //先清理缓存中的失效广告
        adCache.purge();
        if (!this.autoCheckEnabled) {
            if (log.isDebugEnabled()) {
                log.debug("Cache auto check disabled");
            }
            return;
        }
        //从远程配置全局获取
        final Hashtable<String, Placement> placements = (this.remoteConfig != null) ? this.remoteConfig.getPlacements() : null;
        // Without placements the method returns before the clearing pass, so ads already cached
        // are kept.
        if (placements == null || placements.size() == 0) {
            if (log.isDebugEnabled()) {
                log.debug("Cache auto check no placements");
            }
            return;
        }
        long now = System.currentTimeMillis();
        // 先对所有缓存的广告进行处理
        for (String placementId: new HashSet<>(this.adCache.keys())) {
            Placement placement = placements.get(placementId);
            boolean enableValid = (placement != null && placement.isEnabled()) ;
            ShowLimiter limiter = getShowLimiter(placementId);
            boolean invalidShowControl = limiter != null && !limiter.isAllowedAt(now);
            //如果无效
            if (placement == null || !enableValid || invalidShowControl) {
                if (log.isDebugEnabled()) {
                    log.debug("Cache auto check clear placementId:" + placementId + " enable:" + enableValid + " showLimited:" + invalidShowControl);
                }
                this.adCache.remove(placementId);
            } 
        }
        // 再对所有广告位进行处理
        if (this.config == null) {
            this.log.warn("Cache auto check not initialized!");
            return;
        }
        if (log.isDebugEnabled()) {
            log.debug("Cache auto check start target:" + targetId + " chance:" + chance);
        }
        // Poll triggers are the only ones for which a placement with no chances listed can still
        // preload.
        boolean  screenOnOrOff = "poll_screen_on".equals(chance) || "poll_screen_off".equals(chance);
        Date date = new Date();
        // Built once per check. A null or empty chance gives no pattern, so only the empty-chance
        // rule can let a placement through.
        Pattern pattern = !StringUtils.isEmpty(chance) ? Pattern.compile("\\b" + chance + "\\b") : null;
        for (String placementId : placements.keySet()) {
            Placement placement = placements.get(placementId);
            //目标不匹配
            if (targetId != null && !targetId.equals(placementId))
                continue;
            boolean enableValid = (placement != null && placement.isEnabled()) ;
            boolean autoCache = placement != null && placement.isAutoCache();
            ShowLimiter limiter = getShowLimiter(placementId);
            boolean invalidShowControl = limiter != null && !limiter.isAllowedAt(now);
            if (placement == null || !enableValid || !autoCache || invalidShowControl) {
                if (log.isDebugEnabled()) {
                    log.debug("Cache auto check skip placementId:" + placementId + " enable:" + enableValid + " autoCache:" + autoCache + " showLimited:" + invalidShowControl);
                }
                continue;
            }
            //缓存数量已满
            int cacheCount = this.adCache.count(placementId);
            // Example: a placement with a maximum of 2 and two cached ads is skipped; with one
            // cached ad it goes on to the period check.
            if (placement.getMaxCount() <= this.adCache.count(placementId)) {
                if (log.isDebugEnabled()) {
                    log.debug("Cache auto check cached placementId:" + placementId + " count:" + cacheCount);
                }
                continue;
            }
            //非预加载的时段
            if (placement.getPeriods() != null && !TimeUtils.isInPeriod(date, placement.getPeriods())) {
                if (log.isDebugEnabled()) {
                    log.debug("Cache auto check period placementId:" + placementId + " periods:" + placement.getPeriods());
                }
                continue;
            }
            boolean emptyChance = screenOnOrOff && StringUtils.isEmpty(placement.getChances());
            // A placement is preloaded only when the trigger appears as a whole word in its
            // chances list, or when the trigger is a poll and the placement lists no chances. For
            // example, chance "screen_on" matches chances "screen_on|network", but not
            // "screen_on_x", because underscore is a word character for \b.
            boolean chanceMatched = placement.getChances() != null && pattern != null && pattern.matcher(placement.getChances()).find();
            if (!emptyChance && !chanceMatched) {
                if (log.isDebugEnabled()) {
                    log.debug("Cache auto check chance placementId:" + placementId + " chance:" + chance + " chances:" + placement.getChances());
                }
                continue;
            }
            
            // ${pkg} is replaced by the app's package name. For package p, "${pkg}|${pkg}:remote"
            // becomes "p|p:remote", and the current process must match one of the "|"-separated
            // names exactly.
            String processPackageName = placement.getProcesses() != null ? placement.getProcesses().replace("${pkg}", appContext.getPackageName()):"";
            //非配置的进程，不进行缓存
            boolean invalidProcess = !StringUtils.isEmpty(processName) && !StringUtils.isEmpty(processPackageName) && ArrayUtils.indexOf(processPackageName.split("\\|"), processName) < 0;
            if (invalidProcess) {
                if (log.isDebugEnabled()) {
                    log.debug("Cache auto check process placementId:" + placementId + " current:" + processName + " process:" + processPackageName);
                }
                continue;
            }
            
            //chance进行过滤并回调
            if (!isChanceAllowed(placementId, chance)) {
                if (log.isDebugEnabled()) {
                    log.debug("Cache auto check intercepted placementId:" + placementId);
                }
                continue;
            }
            //按照广告位广告预加载
            if (log.isDebugEnabled()) {
                log.debug("Cache auto check preload placementId:" + placementId);
            }
            // A registered template is preferred. Otherwise a bare request is built with every
            // display flag off and no size, view spec or timeout.
            AdRequest adRequest = placementRequests.get(placementId);
            if (adRequest == null) {
                adRequest = new AdRequest.AdRequestBuilder(this.appContext, placementId)
                        .setBannerEnabled(false)
                        .setInlineEnabled(false)
                        .setInterstitialEnabled(false)
                        .setRewardEnabled(false)
                        .setShowVisible(false)
                        .setMaskView(false)
                        .build();
            }
            // Loads into the cache with the AUTO type and the trigger as the chance. No listener
            // is attached, and the returned session id is not kept.
            preloadWithType(this.appContext, adRequest, null, CacheType.AUTO, chance);
        }
    }
    
    private void postAutoCheck(final String placementId, final String where) {
        // Runs later on the main thread instead of inline. This gives broadcast, lifecycle and
        // cache callbacks the main-thread call that preloadWithType requires, and it runs after
        // the callback that posted it returns.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                autoCheckCache(placementId, where);
            }
        });
    }
    
    public String loadAd(final Context context, final AdRequest adRequest, final AdLoadListener<Ad> clientListener) {
        checkInitialized();
        checkMainThread();
        // Start time for the timeout check in handleLoaded.
        long startTime = System.currentTimeMillis();
        final String placementId = adRequest.placementId;
        //生成sessionId
        String sessionId = !StringUtils.isEmpty(adRequest.tag) ? adRequest.tag : AdUtils.generateId();
        Map<String, Object> options = new HashMap<>();
        if (adRequest.size != null)
            AdUtils.mergeParams(options, AdUtils.sizeParams(adRequest.size.width, adRequest.size.height));
        AdUtils.putRequest(options, adRequest);
        AdUtils.putSessionId(options, sessionId);
        AdUtils.putCacheType(options, CacheType.NORMAL.getValue());
        // 生成广告加载请求
        final AdLoadHandler<Ad> callback = new AdLoadHandler<>();
        // The client listener goes to AdCallback's constructor and is also called directly from
        // handleLoaded after rendering.
        callback.setCallback(new AdCallback<Ad>(clientListener) {

            boolean loaded = false;
            
            @Override
            protected void onRejected(Ad ad, String reason) {
                rejectAd(ad, reason);
            }

            @Override
            public void onLoaded(final Ad ad) {
                handleLoaded(ad);
            }
            
            public void handleLoaded(final Ad ad) {
                //加入缓存池
                if (!this.loaded && !AdManager.this.adCache.contains(ad)) {
                    // 根据广告类型获取有效时间
                    NativeAd nativeAd = toNativeAd(ad);
                    AdOptions adOptions = nativeAd.getOptions();
                    long expire = AdUtils.getExpireTime(AdManager.this.createLoadOptions(), adOptions);
                    AdManager.this.adCache.put(placementId, ad, callback, expire);
                    this.loaded = true;
                }
                // 判断加载回调
                if (adRequest.timeoutMillis > 0 && System.currentTimeMillis() - startTime > adRequest.timeoutMillis) {
                    log.warn("loadAd placement load timeout:" + placementId);
                    AdUtils.postFailure(mainHandler, clientListener, ad, 12, "load timeout", null);
                } else {
                    AdManager.this.adCache.release(ad, false);
                    // 显示广告
                    AdManager.renderAd(context, ad, adRequest);
                    if (clientListener != null)
                        clientListener.onLoaded(ad);
                }
            }
            
            protected void rejectAd(Ad ad, String reason) {
                // 释放被拒绝的广告
                adCache.release(ad, false);
            }
        });
        // 加载广告位
        return loadAdInternal(context, placementId, options, callback);
    }

    /**
     * 按广告位加载一个广告，如广告已经加载，则直接返回。
     *
     * @param context context对象，有可能并不是开始时的那个activity对象
     * @param placementId 广告位id
     * @param options 加载参数
     * @param listener 广告加载事件监听
     * @return 广告session id，可用于简单的事件验证
     */
    private String loadAdInternal(final Context context, final String placementId, Map<String, Object> options, AdLoadListener<Ad> listener) {
        checkInitialized();
        checkMainThread();
        // The session id comes back out of the options, so callers must put it there first, as
        // loadAd and preloadWithType do.
        String sessionId = AdUtils.getSessionId(options);
        final AdLoadHandler<Ad> callback = new AdLoadHandler<>();
        if (listener != null)
            callback.setListener(listener);
        // Each rejection reported through this handler counts as a show for the placement's
        // limiter, once per ad, through checkShowControl.
        callback.setCallback(new AdCallback<Ad>() {

            @Override
            protected void onRejected(Ad ad, String reason) {
                checkShowControl(placementId, ad, reason);
            }
        });
        AdRequest request = AdUtils.getRequest(options);
        int cacheType = AdUtils.getCacheType(options);
        // The event reporter tags every event with placement, session, cache type and chance.
        // eventHandler pairs it with the callback, so the early failures below reach both the
        // caller and the event stream.
        AdEventListener eventListener = buildEventReporter(placementId, sessionId, cacheType, AdUtils.getChance(options));
        AdLoadHandler<Ad> eventHandler = new AdLoadHandler<>(callback, eventListener);
        // 判断广告
        Placement placement = findPlacement(placementId);
        // Checks run in order: missing placement (4), disabled placement (4), show limit (7),
        // network required but absent (8), then probability for normal loads only (11). The first
        // check that fails posts a failure with emptyAd, and no load starts.
        if (placement == null) {
            log.warn("loadAd placement not found:" + placementId);
            AdUtils.postFailure(mainHandler, eventHandler, emptyAd, 4, "placement not found", null);
        } else if (!placement.isEnabled()) {
            log.warn("loadAd placement not enable:" + placementId);
            AdUtils.postFailure(mainHandler, eventHandler, emptyAd, 4, "placement disabled", null);
        } else if (!isShowAllowed(placementId, cacheType)) {
            ShowLimiter showLimiter = getShowLimiter(placementId);
            // The limiter is not null here, because isShowAllowed returns true when there is no
            // limiter.
            log.warn("loadAd placement limited:" + placementId + " cacheType:" + cacheType + " lastCount:" + showLimiter.getLastCount() + " lastTime:" + TimeUtils.formatTime(showLimiter.getLastTime()));
            AdUtils.postFailure(mainHandler, eventHandler, emptyAd, 7, "placement limited", null);
        } else if ((request != null ? request.networkRequired : false) && !DeviceUtils.isNetworkAvailable(this.appContext)) {
            log.warn("loadAd placement network required:" + placementId);
            AdUtils.postFailure(mainHandler, eventHandler, emptyAd, 8, "placement network required", null);
        } else {
            boolean normalLoad = ObjectStore.isCacheType(cacheType, CacheType.NORMAL);
            if (normalLoad && !AdUtils.isProbabilityPassed(placement)) {
                //显示且普通加载类型
                log.warn("loadAd placement placement probability:" + placementId);
                AdUtils.postFailure(mainHandler, eventHandler, emptyAd, 11, "placement probability", null);
            } else {
                if (normalLoad) {
                    // 如果有可用的直接利用cache
                    AdCache.CacheEntry cacheEntry = this.adCache.get(placementId);
                    // A normal load reuses a cached ad: the ad is passed to the listener and the
                    // entry's handler is pointed at the same listener, and no new ad is created.
                    if (cacheEntry != null) {
                        if (listener != null)
                            listener.onLoaded(cacheEntry.ad);
                        if (listener != null)
                            cacheEntry.handler.setListener(listener);
                        return sessionId;
                    }
                }
                // 生成广告对象
                AdOptions adOptions = AdUtils.buildOptions(placement);
                final Ad ad = AdUtils.createAd(placement, adOptions);
                if (ad == null) {
                    log.warn("loadAd create fail:" + placementId);
                    AdUtils.postFailure(mainHandler, eventHandler, emptyAd, 4, "create fail:" + placementId, null);
                } else {
                    // 开始加载广告
                    if (options == null) {
                        options = new HashMap<>();
                    }
                    //放入请求信息
                    AdUtils.putPlacementId(options, placementId);
                    AdUtils.putSessionId(options, sessionId);
                    //放入监听
                    AdUtils.putEventListener(options, eventListener);
                    //放入管理器
                    AdUtils.putManager(options, this);
                    //放入真实的app id
                    AdUtils.putAppId(options, this.config.appId);
                    //测试标识
                    AdUtils.putDebug(options, this.config.debug);
                    AdUtils.startLoad(context, ad, createLoadOptions(), placement, adOptions, options, callback);
                }
            }
        }
        return sessionId;
    }
    
    @SuppressWarnings("unchecked")
    private <T extends Ad> AdEventListener<T> buildEventReporter(String placementId, String sessionId, int cacheType, String chance) {
        //放入请求信息
        Map<String, Object> postValues = new HashMap<>();
        // Base values attached to every event for this load. "cache" holds the numeric cache type,
        // and chance is added only when it is set.
        postValues.put("placement_id", placementId);
        postValues.put("session_id", sessionId);
        postValues.put("cache", cacheType);
        if (chance != null)
            postValues.put("chance", chance);
        return new AdEventReporter<>(new EventListener() {
            @Override
            public void onEvent(String eventId, Map<String, Object> eventParams) {
                reportEvent(eventId, eventParams);
            }
        }, placementId, postValues);
    }
    
    private void checkInitialized() {
        if (config == null) {
            throw new IllegalStateException("not initialized!");
        }
    }
    
    private void checkMainThread() {
        // Compares against the main looper's thread, so calls from any other thread throw.
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            throw new IllegalThreadStateException("must be called in main thread!");
        }
    }

    private void onConfigChanged(RemoteConfig remote) {
        // Only the poll interval changes here. Placements take effect through findPlacement on
        // their next lookup, and a null config leaves the timer as it was.
        if (log.isDebugEnabled()) {
            log.debug("onConfig:" + ObjectStore.toJson(remote));
        }
        if (remote != null) {
            long interval = AdUtils.getPollInterval(remote);
            this.pollTimer.setInterval(interval);
        }
    }
    
    private Placement findPlacement(String placementId) {
        // The field is read into a local once, so both null checks and the lookup use the same
        // configuration object.
        RemoteConfig remote = this.remoteConfig;
        return (remote == null || remote.getPlacements() == null) ? null
                : remote.getPlacements().get(placementId);
    }

    void reportEvent(String eventId, Map<String, Object> params) {
        // Events are passed on only when Config has an analytics listener. Before init, or without
        // a listener, they are only logged at debug level.
        if (this.config != null && this.config.analytics != null) {
            if (this.log.isDebugEnabled()) {
                this.log.debug("onEvent eventId:" + eventId + " params:" + params);
            }
            // 事件上报
            this.config.analytics.onEvent(eventId, params);
        } else {
            if (this.log.isDebugEnabled()) {
                this.log.debug("onEvent without analytics provider eventId:" + eventId + " params:" + params);
            }
        }
    }
    
    private SharedPreferences getPrefs() {
        // Holds the cached remote configuration under "config" and the last config sync time under
        // "config_last_sync".
        return appContext.getSharedPreferences("adsdk", Context.MODE_PRIVATE);
    }
    
    private CachedConfig loadCachedConfig() {
        SharedPreferences prefs = getPrefs();
        return ObjectStore.load(prefs, "config", CachedConfig.class);
    }
    
    private void saveConfig(CachedConfig cached) {
        SharedPreferences prefs = getPrefs();
        ObjectStore.save(prefs, "config", cached);
    }
    
    private ShowLimiter getShowLimiter(String placementId) {
        Placement placement = findPlacement(placementId);
        if (placement == null) 
            return null;
        // A new limiter is built for each call over the adsdk_status preferences, using keys
        // last_show_time_ and last_show_count_ followed by the placement id. A negative show count
        // means no count limit: -1 becomes Integer.MAX_VALUE.
        return new ShowLimiter(appContext.getSharedPreferences("adsdk_status", Context.MODE_PRIVATE),
                "last_show_time_" + placementId, placement.getShowInterval(),
                "last_show_count_" + placementId, placement.getShowCount() < 0 ? Integer.MAX_VALUE : placement.getShowCount(),
                false);
    }
    
    /**
     * 检测是否允许展示
     *
     * @param placementId 广告位id
     * @param cacheType 缓存类型
     * @return true if allowed, false otherwise
     */
    boolean isShowAllowed(String placementId, int cacheType) {
        ShowLimiter showLimiter = getShowLimiter(placementId);
        // Normal loads use isAllowed; cache loads use isAllowedAt with the current time. A
        // placement with no limiter is always allowed.
        return showLimiter == null ? true : ObjectStore.isCacheType(cacheType, CacheType.NORMAL) ? showLimiter.isAllowed() : showLimiter
                .isAllowedAt(System.currentTimeMillis());
    }
    
    /**
     * 对拒绝的ad根据广告位的显示限制设置进行处理
     *
     * @param placementId 广告位id
     * @param ad 对应的广告对象
     * @return true if handled, false otherwise
     */
    boolean checkShowControl(String placementId, Ad ad, String reason) {
        boolean handled = false;
        // Each ad is counted at most once, and the time it was counted is stored. Returns false
        // for an ad already counted or a placement with no limiter.
        if (!reportedAds.containsKey(ad)) {
            ShowLimiter showLimiter = getShowLimiter(placementId);
            if (showLimiter != null) {
                log.debug("checkCommitPlacementShowControl chance:" + reason);
                long now = System.currentTimeMillis();
                // 更新次数和时间
                showLimiter.recordShow(now);
                reportedAds.put(ad, now);
                handled = true;
            }
        }
        return handled;
    }
    
    private void startBackgroundTasks(Context context) {
        // 处理sdk的后台进程
        this.syncThread.start();
        this.workerHandler = new Handler(syncThread.getLooper());
        // 每次网络连接成功时，立即尝试同步
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                log.debug("onReceive intent:" + intent);
                String action = intent.getAction();
                try {
                    if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                        if (networkInfo != null && networkInfo.isConnected()) {
                            scheduleSync();
                            scheduleConfigSync();
                        } 
                    }
                } catch (Exception e) {
                    log.error("onReceive", e);
                }
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        
        //启动一个每5分钟自动同步的进程
        new Poller(workerHandler, new Poller.PollerCallback() {
            @Override
            public boolean run() {
                AdManager.this.syncReports();
                return false;
            }
        }, 300000).start(60000);
        
        //启动一个定时同步配置的进程
        new Poller(workerHandler, new Poller.PollerCallback() {
            @Override
            public boolean run() {
                AdManager.this.scheduleConfigSync();
                return false;
            }
        }, Math.max(300000, this.config.syncInterval)).start(0);
    }
    
    @Override
    public void report(final String url) {
        // The add is posted to the sync thread before scheduleSync posts on the same queue, so the
        // new URL is in the list before that sync runs. New URLs go to the front of the list and
        // are sent first.
        workerHandler.post(new Runnable() {
            public void run() {
                log.debug("report add url:" + url);
                pendingReports.add(0, url);
            }
        });
        scheduleSync();
    }

    private void scheduleSync() {
        workerHandler.removeCallbacks(this.syncRunnable);
        workerHandler.post(this.syncRunnable);
    }
    
    private void syncReports() {
        log.debug("syncReport start");
        // The index moves on only after a failure, because a successful send removes the entry and
        // shifts the next one into place. Example: with [a, b, c] and only b failing, a is
        // removed, b stays at index 0, i becomes 1, c is removed, and [b] waits for the next run.
        for (int i = 0; i < pendingReports.size();) {
            String url = pendingReports.get(i);
            boolean ok = false;
            try {
                byte[] ret = HttpClient.post(url, DeviceUtils.getHeaders(appContext));
                log.debug("syncReport ok url:" + url + " ret:" + ret);
                ok = true;
            } catch (Exception e) {
                log.error("syncReport fail url:" + url, e);
            }
            if (ok) {
                pendingReports.remove(i);
            } else {
                i++;
            }
        }
    }
    
    private void syncConfig() {
        if (this.config == null || StringUtils.isEmpty(this.config.configUrl)) {
            log.debug("syncConfig no config url!");
            return;
        }
        // The interval has a floor of one hour, so a configured 600000 ms is raised to 3600000.
        long syncInterval = remoteConfig != null ? remoteConfig.getSyncInterval() : (new RemoteConfig()).getSyncInterval();
        if (syncInterval < 3600000)
            syncInterval = 3600000;
        SyncTimer syncTimer = new SyncTimer(getPrefs(), "config_last_sync", syncInterval);
        // The fetch happens only when the stored last-sync time is at least the interval old.
        // Frequent pollers and connectivity events therefore cost only this check.
        if (!syncTimer.isDue()) {
            log.debug("syncConfig interval limited! syncInterval:" + syncInterval);
            return;
        }
        Config cfg = this.config;
        try {
            //获取版本号
            CachedConfig cached = loadCachedConfig();
            // Sends the version of the cached configuration, or an empty version when nothing is
            // cached yet.
            String url = UrlBuilder.build(appContext, cfg.configUrl, cfg.configKey, "ad", 52, "1.0.52", cached != null ? cached.getVersion() : "");
            if (log.isDebugEnabled()) {
                log.debug("syncConfig url:" + url);
            }
            String res = HttpClient.get(url, DeviceUtils.getHeaders(appContext));
            if (log.isDebugEnabled()) {
                log.debug("syncConfig res:" + res);
            }
            // An empty response is reported as an error and leaves the timer unmarked, so the next
            // due check tries again.
            if (StringUtils.isEmpty(res)) {
                ErrorReporter.reportError("empty");
                return;
            }
            // The response body is decrypted with Cipher and then parsed as JSON. A failure in
            // either step is caught below and leaves the timer unmarked.
            byte[] decrypt = Cipher.decrypt(res.getBytes("utf-8"), "CONFIG_DECRYPTION_KEY");
            String json = new String(decrypt, "utf-8");
            if (log.isDebugEnabled()) {
                log.debug("syncConfig decrypt:" + json);
            }
            CachedConfig cachedConfig = new CachedConfig();
            cachedConfig.read(new JSONObject(json));
            if ("success".equalsIgnoreCase(cachedConfig.getStatus())) {
                // The saved copy is what init reads on the next start. Applying it is posted to
                // the main thread, where loads and auto checks read remoteConfig.
                saveConfig(cachedConfig);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateConfig(cachedConfig.getConfig());
                    }
                });
                ErrorReporter.reportInfo(cachedConfig.getVersion());
                syncTimer.markSynced();
            } else {
                this.log.warn("syncConfig fail error:" + cachedConfig.getError());
                ErrorReporter.reportError(cachedConfig.getError());
                // "unchanged" also marks the sync, so the next fetch waits a full interval. Any
                // other failed status leaves the timer due.
                if ("unchanged".equalsIgnoreCase(cachedConfig.getStatus())) {
                    syncTimer.markSynced();
                }
            }
        } catch (Throwable t) {
            this.log.error("syncConfig", t);
        }
    }
    
    private void scheduleConfigSync() {
        //延迟1秒执行
        workerHandler.removeCallbacks(this.configSyncRunnable);
        // Waits one second after the latest request, and removeCallbacks keeps only one run
        // pending.
        workerHandler.postDelayed(this.configSyncRunnable, 1000);
    }

    /**
     * App settings given once to init. The constructor is private, so instances come only from
     * ConfigBuilder.
     */
    public static class Config {

        public final EventListener analytics;

        public final String appId;
        
        public final String region;
        
        public final boolean debug;
        
        public final String targetAge;
        
        public final String gender;
        
        public final String interests;

        /**
         * Decides whether init starts the analytics SessionManager.
         */
        public final boolean enableCache;
        
        public final String configUrl;
        
        public final String configKey;
        
        /**
         * Sets the config poller's period, with a floor of 300000 ms applied in
         * startBackgroundTasks.
         */
        public final long syncInterval;
        
        /**
         * Name of the bundled configuration that init loads when no synced copy is stored; null
         * means "ad".
         */
        public final String adType;

        private Config(EventListener analytics, String appId, String region, boolean debug, String targetAge, String gender, String interests,
                boolean enableCache, String configUrl, String configKey, long syncInterval, String adType) {
            this.analytics = analytics;
            this.appId = appId;
            this.region = region;
            this.debug = debug;
            this.targetAge = targetAge;
            this.gender = gender;
            this.interests = interests;
            this.enableCache = enableCache;
            this.configUrl = configUrl;
            this.configKey = configKey;
            this.syncInterval = syncInterval;
            this.adType = adType;
        }
        
        /**
         * Builder for AdManager.Config.
         *
         */
        public static class ConfigBuilder {

            private EventListener analytics;

            private String appId;
            
            private String region;
            
            private boolean debug;
            
            private String targetAge;

            private String gender;
            
            private String interests;

            private String configUrl;
            
            private String configKey;

            private String adType;
            
            private boolean enableCache = true;
            
            /**
             * One hour in milliseconds, 3600000.
             */
            private long syncInterval = 60 * 60 * 1000;

            /**
             * Provides an event lister for collecting ad event analytics.
             *
             * @param analytics the event listener; may be null
             * @return this builder
             */
            public ConfigBuilder setAnalytics(EventListener analytics) {
                this.analytics = analytics;
                return this;
            }

            public ConfigBuilder setAppId(String appId) {
                this.appId = appId;
                return this;
            }

            public ConfigBuilder setRegion(String region) {
                this.region = region;
                return this;
            }

            public ConfigBuilder setDebug(boolean debug) {
                this.debug = debug;
                return this;
            }

            public ConfigBuilder setTargetAge(String targetAge) {
                this.targetAge = targetAge;
                return this;
            }

            public ConfigBuilder setGender(String gender) {
                this.gender = gender;
                return this;
            }

            public ConfigBuilder setInterests(String interests) {
                this.interests = interests;
                return this;
            }

            public ConfigBuilder setEnableCache(boolean enableCache) {
                this.enableCache = enableCache;
                return this;
            }

            public ConfigBuilder setSyncInterval(long syncInterval) {
                this.syncInterval = syncInterval;
                return this;
            }

            public ConfigBuilder setAdType(String adType) {
                this.adType = adType;
                return this;
            }

            public ConfigBuilder setConfigUrl(String configUrl) {
                this.configUrl = configUrl;
                return this;
            }

            public ConfigBuilder setConfigKey(String configKey) {
                this.configKey = configKey;
                return this;
            }
            
            /**
             * Builds
             *
             * @return a new immutable AdManager.Config
             */
            public Config build() {
                return new Config(analytics, appId, region, debug, targetAge, gender, interests, enableCache, configUrl, configKey, syncInterval, adType);
            }
        }
    }
    
    /**
     * An ad whose load and destroy do nothing. loadAdInternal passes it to failure callbacks when
     * no real ad exists.
     */
    public static class EmptyAd implements Ad<EmptyAd> {

        @Override
        public void load(Context context, Map<String, Object> options, AdLoadListener<EmptyAd> callback) {
        }

        @Override
        public void destroy() {
        }
    }
}
