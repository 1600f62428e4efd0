/*
 * Maps the two accepted tracking modes to a period in milliseconds. The period serves both as the
 * location update interval and as the delay between server checks.
 */
package com.veltario.app;

final class DriverLocationIntervals {
    static final String MODE_AVAILABLE = "AVAILABLE";
    static final String MODE_DELIVERY = "DELIVERY";

    private DriverLocationIntervals() {}

    static long forMode(String mode) {
        if (MODE_AVAILABLE.equals(mode)) return 30_000L;
        if (MODE_DELIVERY.equals(mode)) return 15_000L;
        throw new IllegalArgumentException("Unsupported driver location mode");
    }
}
