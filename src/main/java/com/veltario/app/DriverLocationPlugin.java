/*
 * Exposes start and stop calls to the web layer and runs a chain of checks before a start launches
 * the location foreground service. Start and both permission callbacks hop to the main thread,
 * because the web view URL check only passes there. The chain requires a resumed activity and a
 * supported mode, an API URL on a fixed https host, and a web view showing the accepted app
 * origin. A missing location permission, or a missing notification permission on Android 13 and
 * later, is requested through a named callback that reads apiUrl and mode back from the call data
 * and rejoins the chain. startService repeats the checks just before building the intent, and it
 * resolves the call once the start request is accepted.
 */
package com.veltario.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

@CapacitorPlugin(name = "DriverLocation", permissions = {
    @Permission(alias = "location", strings = {
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION
    }),
    @Permission(alias = "notifications", strings = {
        Manifest.permission.POST_NOTIFICATIONS
    })
})
public class DriverLocationPlugin extends Plugin {
    // Posts the work to the main thread so that isTrustedAppOriginOnMainThread and startService,
    // which both reject off the main thread, can pass.
    @PluginMethod
    public void start(PluginCall call) {
        getBridge().executeOnMainThread(() -> startOnMainThread(call));
    }

    private void startOnMainThread(PluginCall call) {
        // Rejects when the activity is missing, finishing, destroyed or below RESUMED, so a start
        // can only come from a visible screen.
        if (!isActivityForeground()) {
            call.reject("LOCATION_SERVICE_NOT_ALLOWED");
            return;
        }

        // Missing keys become empty strings, and an empty apiUrl parses to a Uri with no scheme or
        // host, so it is rejected below.
        String apiUrl = call.getString("apiUrl", "");
        String mode = call.getString("mode", "");
        Uri uri = Uri.parse(apiUrl);
        if (!DriverLocationIntervals.MODE_AVAILABLE.equals(mode)
            && !DriverLocationIntervals.MODE_DELIVERY.equals(mode)) {
            call.reject("Modo de ubicación no válido");
            return;
        }
        // The parsed URI must be https on the fixed API host with no explicit port, even the
        // default one, and the web view must be showing the accepted app origin at this moment.
        if (
            !isTrustedAppOriginOnMainThread()
            || !"https".equals(uri.getScheme())
            || !"api.courier.example".equals(uri.getHost())
            || uri.getPort() != -1
        ) {
            call.reject("API no permitida");
            return;
        }

        if (!hasLocationPermission()) {
            // The permission callback reads its inputs from the saved call, so the mode is written
            // back into the call data; apiUrl is already there as passed by the caller.
            call.getData().put("mode", mode);
            requestPermissionForAlias("location", call, "startAfterLocationPermission");
            return;
        }

        requestNotificationsIfNeeded(call, apiUrl, mode);
    }

    // Returns false off the main thread, since the web view is read only on the main thread; it
    // also returns false when there is no web view or it has no URL yet.
    private boolean isTrustedAppOriginOnMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) return false;
        WebView webView = getBridge().getWebView();
        String url = webView == null ? null : webView.getUrl();
        return url != null && DriverLocationOrigin.isTrusted(url);
    }

    // Each getActivity() result is null-checked first, so a detached plugin gives false instead of
    // throwing.
    private boolean isActivityForeground() {
        return getActivity() != null
            && !getActivity().isFinishing()
            && !getActivity().isDestroyed()
            && getActivity().getLifecycle() != null
            && getActivity().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
    }

    // Either a fine or a coarse grant is enough here; the service registers GPS only with fine and
    // the network provider only with coarse.
    private boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(
            getContext(),
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(
            getContext(),
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED;
    }

    // Called by the bridge after the location permission request ends, and it only reposts to the
    // main thread.
    @PermissionCallback
    private void startAfterLocationPermission(PluginCall call) {
        getBridge().executeOnMainThread(() -> startAfterLocationPermissionOnMainThread(call));
    }

    // Repeats the foreground check because the app may have left the screen while the dialog was
    // open, then rejects if neither location permission was granted.
    private void startAfterLocationPermissionOnMainThread(PluginCall call) {
        if (!isActivityForeground()) {
            call.reject("LOCATION_SERVICE_NOT_ALLOWED");
            return;
        }

        if (!hasLocationPermission()) {
            call.reject("Se requiere permiso de ubicación para estar disponible o completar una entrega");
            return;
        }

        // apiUrl and mode come from the call data stored before the permission request.
        requestNotificationsIfNeeded(
            call,
            call.getString("apiUrl", ""),
            call.getString("mode", "")
        );
    }

    @PermissionCallback
    private void startAfterNotificationPermission(PluginCall call) {
        getBridge().executeOnMainThread(() -> startAfterNotificationPermissionOnMainThread(call));
    }

    private void startAfterNotificationPermissionOnMainThread(PluginCall call) {
        if (!isActivityForeground()) {
            call.reject("LOCATION_SERVICE_NOT_ALLOWED");
            return;
        }

        // Notification permission exists only from Android 13 (TIRAMISU); older versions go
        // straight to starting the service.
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && ContextCompat.checkSelfPermission(
            getContext(),
            Manifest.permission.POST_NOTIFICATIONS
        ) != PackageManager.PERMISSION_GRANTED
        ) {
            call.reject("Activa las notificaciones para mantener visible el aviso de ubicación");
            return;
        }

        startService(call, call.getString("apiUrl", ""), call.getString("mode", ""));
    }

    // Requests the notification permission only on Android 13 and later when it is missing,
    // storing apiUrl and mode so the callback can read both; otherwise it starts the service
    // directly.
    private void requestNotificationsIfNeeded(PluginCall call, String apiUrl, String mode) {
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && ContextCompat.checkSelfPermission(
            getContext(),
            Manifest.permission.POST_NOTIFICATIONS
        ) != PackageManager.PERMISSION_GRANTED
        ) {
            call.getData().put("apiUrl", apiUrl);
            call.getData().put("mode", mode);
            requestPermissionForAlias("notifications", call, "startAfterNotificationPermission");
            return;
        }

        startService(call, apiUrl, mode);
    }

    // Acts as the final gate and runs after any permission detour. It re-checks the main thread,
    // foreground state, app origin, API URL and location permission instead of relying on the
    // earlier steps.
    private void startService(PluginCall call, String apiUrl, String mode) {
        if (Looper.myLooper() != Looper.getMainLooper() || !isActivityForeground()) {
            call.reject("LOCATION_SERVICE_NOT_ALLOWED");
            return;
        }

        Uri uri = Uri.parse(apiUrl);
        if (
            !isTrustedAppOriginOnMainThread()
            || !"https".equals(uri.getScheme())
            || !"api.courier.example".equals(uri.getHost())
            || uri.getPort() != -1
        ) {
            call.reject("API no permitida");
            return;
        }
        if (
            ContextCompat.checkSelfPermission(
                getContext(),
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(
                getContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            call.reject("Se requiere permiso de ubicación");
            return;
        }

        // The service receives the URL and mode as extras and validates them again on its own.
        Intent intent = new Intent(getContext(), DriverLocationService.class);
        intent.setAction(DriverLocationService.ACTION_START);
        intent.putExtra(DriverLocationService.EXTRA_API_URL, apiUrl);
        intent.putExtra(DriverLocationService.EXTRA_MODE, mode);
        // startForegroundService may throw when the platform refuses a foreground start; either
        // exception rejects the call instead of crashing the app.
        try {
            ContextCompat.startForegroundService(getContext(), intent);
        } catch (SecurityException | IllegalStateException exception) {
            call.reject("LOCATION_SERVICE_NOT_ALLOWED");
            return;
        }
        // started true means only that the start request was accepted, and the service's own
        // checks may still stop tracking.
        JSObject result = new JSObject();
        result.put("started", true);
        call.resolve(result);
    }

    // Sends ACTION_STOP with no checks and resolves stopped true at once, before the service has
    // handled the stop.
    @PluginMethod
    public void stop(PluginCall call) {
        Intent intent = new Intent(getContext(), DriverLocationService.class);
        intent.setAction(DriverLocationService.ACTION_STOP);
        getContext().startService(intent);
        JSObject result = new JSObject();
        result.put("stopped", true);
        call.resolve(result);
    }
}
