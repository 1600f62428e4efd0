/*
 * Normalises location extras for upload. A missing flag, NaN, infinity, a bearing outside 0–360 or
 * a negative speed gives null, and valid values are rounded: bearing 123.456 becomes 123.46 and
 * speed 4.5678 becomes 4.568.
 */
package com.veltario.app;

public final class DriverLocationTelemetry {
    private DriverLocationTelemetry() {}

    public static Double heading(boolean hasBearing, float bearing) {
        if (!hasBearing || !Float.isFinite(bearing) || bearing < 0f || bearing > 360f) {
            return null;
        }
        return Math.round(bearing * 100d) / 100d;
    }

    public static Double speed(boolean hasSpeed, float speed) {
        if (!hasSpeed || !Float.isFinite(speed) || speed < 0f) return null;
        return Math.round(speed * 1000d) / 1000d;
    }

    public static Boolean mocked(Boolean platformMock) {
        return platformMock;
    }
}
