package app.net.request;

/**
 * The cache policy of one request, attached to the OkHttp request as its RequestTag tag and read
 * by CacheControlInterceptor. Policy 1 and 4 store nothing, 2 uses only the cache, 3 only the
 * network, and any other value (0) tries the cache first and then the network.
 */
public final class RequestTag {

    /**
     * The aliases below share these three instances, so comparing tags with == matches any alias.
     */
    public static final RequestTag DEFAULT = new RequestTag(true, 0);
    public static final RequestTag FORCE_CACHE = new RequestTag(true, 2);
    public static final RequestTag FORCE_NETWORK = new RequestTag(true, 3);

    public static final RequestTag CACHE = DEFAULT;
    public static final RequestTag CACHED = DEFAULT;
    public static final RequestTag cacheFirst = DEFAULT;
    public static final RequestTag CACHE_OTHER = DEFAULT;
    public static final RequestTag CACHE_WIFI = FORCE_CACHE;
    public static final RequestTag REFRESH = FORCE_NETWORK;
    public static final RequestTag networkOnly = FORCE_NETWORK;

    private final boolean enabled;
    private final int policy;

    /**
     * Other policies, such as 1 and 4, have no constant and need an instance made here.
     */
    public RequestTag(boolean enabled, int policy) {
        this.enabled = enabled;
        this.policy = policy;
    }

    /** False means the request neither reads nor writes the cache. */
    public boolean isEnabled() {
        // NetworkInterceptor also leaves the replies of a disabled tag uncached.
        return enabled;
    }

    public int getPolicy() {
        return policy;
    }
}
