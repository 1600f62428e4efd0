/*
 * Treats a provider as usable only when it is both listed and enabled.
 */
package com.veltario.app;

final class DriverLocationProviderPolicy {
    private DriverLocationProviderPolicy() {}

    static boolean isUsable(boolean listed, boolean enabled) {
        return listed && enabled;
    }
}
