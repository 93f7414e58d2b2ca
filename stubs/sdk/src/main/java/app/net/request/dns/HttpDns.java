// Stand-in for the HTTP-DNS service client: no HTTP-DNS server here, so lookups find nothing and the system DNS answers.
package app.net.request.dns;

import java.net.InetAddress;

public final class HttpDns {
    public static final HttpDns INSTANCE = new HttpDns();

    private HttpDns() {
    }

    public InetAddress[] lookup(String hostname) {
        return new InetAddress[0];
    }
}
