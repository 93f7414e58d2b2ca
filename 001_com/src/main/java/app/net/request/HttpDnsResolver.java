package app.net.request;

import app.config.Logger;
import app.net.request.dns.HttpDns;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;

import okhttp3.Dns;

/**
 * Tries HttpDns first when enabled and falls back to the system DNS when it is disabled or the lookup comes
 * back empty.
 */
public class HttpDnsResolver implements Dns {
    private boolean enabled;

    public HttpDnsResolver(boolean enable) {
        this.enabled = enable;
    }

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        if (!enabled) {
            Logger.i("CustomDns", "lookup hostname = " + hostname + " mEnable false");
            return Dns.SYSTEM.lookup(hostname);
        }
        List<InetAddress> addresses = resolveHttpDns(hostname);
        Logger.i("CustomDns", "lookup hostname = " + hostname + " httpDNS size = " + addresses.size());
        if (addresses.isEmpty()) {
            return Dns.SYSTEM.lookup(hostname);
        }
        return addresses;
    }

    private static List<InetAddress> resolveHttpDns(String hostname) {
        // Arrays.asList throws on a null array, so lookup must return an array, possibly empty.
        return Arrays.asList(HttpDns.INSTANCE.lookup(hostname));
    }
}
