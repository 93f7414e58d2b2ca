// Stand-in for the HTTP-DNS service client's set-up call.
package app.net.request.dns.core;

import android.content.Context;

public final class HttpDnsManager {
    public static void init(Context context) {
    }
}
