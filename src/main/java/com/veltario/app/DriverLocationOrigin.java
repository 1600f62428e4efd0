/*
 * Accepts a page URL only when it parses as https on one fixed host with no port written in it, so
 * even an explicit :443 fails; null or unparsable input gives false.
 */
package com.veltario.app;

import java.net.URI;
import java.net.URISyntaxException;

final class DriverLocationOrigin {
    private DriverLocationOrigin() {}

    static boolean isTrusted(String url) {
        if (url == null) return false;
        try {
            URI uri = new URI(url);
            return "https".equals(uri.getScheme())
                && "app.courier.example".equals(uri.getHost())
                && uri.getPort() == -1;
        } catch (URISyntaxException exception) {
            return false;
        }
    }
}
