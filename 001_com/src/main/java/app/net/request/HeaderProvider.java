/*
 * Supplies the header map that requests copy onto connections and sign.
 */
package app.net.request;

import java.util.Map;

public interface HeaderProvider {
    Map<String, String> getHeaders();
}
