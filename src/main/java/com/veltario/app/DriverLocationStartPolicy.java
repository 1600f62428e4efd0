/*
 * Returns true only when the intent is a start and the API, permission and mode checks all pass.
 */
package com.veltario.app;

final class DriverLocationStartPolicy {
    private DriverLocationStartPolicy() {}

    static boolean shouldContinue(
        boolean startIntent,
        boolean trustedApi,
        boolean permissionGranted,
        boolean validMode
    ) {
        return startIntent && trustedApi && permissionGranted && validMode;
    }
}
