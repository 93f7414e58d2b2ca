package app.net.request;

import app.config.Logger;
import app.net.request.dns.HttpDns;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;

/**
 * Tries HttpDns first when enabled and falls back to a_4.a when it is disabled or the lookup comes
 * back empty.
 */
public class HttpDnsResolver implements j.o {
    private boolean enabled;

    public HttpDnsResolver(boolean enable) {
        this.enabled = enable;
    }

    @Override
    public List<InetAddress> a(String hostname) {
        if (!enabled) {
            Logger.i("CustomDns", "lookup hostname = " + hostname + " mEnable false");
            return a_4.a(hostname);
        }
        List<InetAddress> addresses = resolveHttpDns(hostname);
        Logger.i("CustomDns", "lookup hostname = " + hostname + " httpDNS size = " + addresses.size());
        if (addresses.isEmpty()) {
            return a_4.a(hostname);
        }
        return addresses;
    }

    private static List<InetAddress> resolveHttpDns(String hostname) {
        // Arrays.asList throws on a null array, so lookup must return an array, possibly empty.
        return Arrays.asList(HttpDns.INSTANCE.lookup(hostname));
    }
}
