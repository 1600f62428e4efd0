/*
 * Runs a foreground location service that keeps the latest fix from the GPS and network providers
 * while running. On a fixed period it checks the driver's state with the server before uploading
 * that fix. onStartCommand always enters the foreground first, then validates the intent, API URL,
 * permission and mode, and either stops or (re)registers location updates and starts the periodic
 * check. The periodic Runnable runs on the main looper and hands each check to a single worker
 * thread, with one check at a time. Stop decisions made on the worker are posted back to the main
 * thread, where stopTracking clears state, removes the notification and stops the service; fields
 * read by both threads are volatile.
 */
package com.veltario.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.webkit.CookieManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class DriverLocationService extends Service implements LocationListener {
    public static final String ACTION_START = "com.veltario.app.DRIVER_LOCATION_START";
    public static final String ACTION_STOP = "com.veltario.app.DRIVER_LOCATION_STOP";
    public static final String EXTRA_API_URL = "apiUrl";
    public static final String EXTRA_MODE = "mode";
    public static final String MODE_AVAILABLE = DriverLocationIntervals.MODE_AVAILABLE;
    public static final String MODE_DELIVERY = DriverLocationIntervals.MODE_DELIVERY;

    private static final String CHANNEL_ID = "active-delivery-location";
    private static final int NOTIFICATION_ID = 1207;

    /**
     * Uses the main looper to schedule the periodic check and to run stops posted from the worker
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread, so server checks never run in parallel; it is shut down in
     * onDestroy.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    /**
     * Set while a check is queued or running; a tick that finds it set starts no new check but
     * still reschedules itself.
     */
    private final AtomicBoolean checkInFlight = new AtomicBoolean(false);

    /**
     * True between a successful start and stopTracking; fixes and ticks are ignored while it is
     * false.
     */
    private volatile boolean running = false;
    /**
     * Defaults to DELIVERY until a valid mode arrives; both the worker and the tick read it to
     * pick their behaviour and period.
     */
    private volatile String trackingMode = MODE_DELIVERY;
    /**
     * Holds the API base URL without trailing slashes and is cleared on stop; it is also the URL
     * whose cookies are read.
     */
    private volatile String apiBase;
    /**
     * Holds the most recent fix, which the next successful check uploads; it is null until a fix
     * arrives and again after a stop.
     */
    private volatile Location latestLocation;
    /**
     * Records that startForeground succeeded, so the notification is removed only once.
     */
    private boolean foregroundStarted;
    private LocationManager locationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        createNotificationChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A valid mode is applied before startForeground so the notification text matches it; a
        // missing or invalid mode leaves the previous one in place.
        String requestedMode = intent == null ? null : intent.getStringExtra(EXTRA_MODE);
        if (MODE_AVAILABLE.equals(requestedMode) || MODE_DELIVERY.equals(requestedMode)) {
            trackingMode = requestedMode;
        }

        // A service started with startForegroundService must enter the foreground promptly, so
        // this comes before any validation, even for stop intents. If the platform refuses, the
        // service stops without tracking.
        try {
            ServiceCompat.startForeground(
                this,
                NOTIFICATION_ID,
                buildNotification(),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
            );
            foregroundStarted = true;
        } catch (RuntimeException exception) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // Repeats the plugin's API URL check instead of relying on the caller.
        String incomingApi = intent == null ? null : intent.getStringExtra(EXTRA_API_URL);
        Uri uri = incomingApi == null ? null : Uri.parse(incomingApi);
        boolean trustedApi = uri != null
            && "https".equals(uri.getScheme())
            && "api.courier.example".equals(uri.getHost())
            && uri.getPort() == -1;
        boolean permissionGranted = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED;
        boolean validMode = MODE_AVAILABLE.equals(requestedMode)
            || MODE_DELIVERY.equals(requestedMode);
        // A stop action, a null intent or any failed check ends in stopTracking, which also
        // removes the notification just shown.
        if (!DriverLocationStartPolicy.shouldContinue(
            intent != null && !ACTION_STOP.equals(intent.getAction()),
            trustedApi,
            permissionGranted,
            validMode
        )) {
            stopTracking();
            return START_NOT_STICKY;
        }

        // Strips trailing slashes so paths join with one slash; for example, a URL ending in
        // "/v1//" ends in "/v1", and "/driver/me" then gives "/v1/driver/me".
        apiBase = uri.toString().replaceAll("/+$", "");
        trackingMode = requestedMode;
        // On a restart while running, the old tick and location registration are removed first, so
        // the new mode's interval replaces them instead of adding a second registration.
        if (running) {
            handler.removeCallbacks(activeDeliveryCheck);
            try {
                locationManager.removeUpdates(this);
            } catch (RuntimeException exception) {
                stopTracking();
                return START_NOT_STICKY;
            }
        }
        running = true;
        try {
            boolean fineGranted = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED;
            boolean coarseGranted = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED;
            // Each provider uses the mode's interval, 30 000 ms for AVAILABLE or 15 000 ms for
            // DELIVERY, with a minimum distance of 0. If no provider is usable, nothing is
            // registered, and checks still run but skip the upload while no fix exists.
            if (fineGranted && isProviderAvailable(LocationManager.GPS_PROVIDER)) {
                locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    DriverLocationIntervals.forMode(trackingMode),
                    0,
                    this,
                    Looper.getMainLooper()
                );
            }
            if (coarseGranted && isProviderAvailable(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER,
                    DriverLocationIntervals.forMode(trackingMode),
                    0,
                    this,
                    Looper.getMainLooper()
                );
            }
        } catch (RuntimeException exception) {
            stopTracking();
            return START_NOT_STICKY;
        }
        // Removing the tick before posting it keeps a single pending tick, and the first check
        // runs as soon as the main looper is free.
        handler.removeCallbacks(activeDeliveryCheck);
        handler.post(activeDeliveryCheck);
        // START_NOT_STICKY means the system does not recreate the service after killing it, so
        // tracking resumes only on a new start.
        return START_NOT_STICKY;
    }

    /**
     * Returns false when the manager is missing, the provider is not listed or is disabled, or the
     * query throws; isProviderEnabled is asked only for listed providers.
     */
    private boolean isProviderAvailable(String provider) {
        if (locationManager == null) return false;
        try {
            boolean listed = locationManager.getAllProviders().contains(provider);
            return DriverLocationProviderPolicy.isUsable(
                listed,
                listed && locationManager.isProviderEnabled(provider)
            );
        } catch (RuntimeException exception) {
            return false;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Fixes that arrive after a stop are dropped, so latestLocation stays null.
        if (running && location != null) latestLocation = location;
    }

    @Override public void onProviderEnabled(String provider) {}
    @Override public void onProviderDisabled(String provider) {}
    @Override public void onStatusChanged(String provider, int status, Bundle extras) {}

    /**
     * Each tick starts at most one check, then reschedules itself with the current mode's period,
     * so a mode change applies from the next delay; it stops rescheduling once running is false.
     */
    private final Runnable activeDeliveryCheck = new Runnable() {
        @Override
        public void run() {
            if (!running) return;
            // The flag is cleared in finally, so a check that throws does not block later ones.
            if (checkInFlight.compareAndSet(false, true)) {
                network.execute(() -> {
                    try {
                        checkDeliveryAndSendLocation();
                    } finally {
                        checkInFlight.set(false);
                    }
                });
            }
            handler.postDelayed(this, DriverLocationIntervals.forMode(trackingMode));
        }
    };

    /**
     * Runs on the network thread. 401, 403 or 404 and any state mismatch stop tracking, except a
     * mismatch with a mode that a restart has replaced by then. Other non-2xx responses and
     * exceptions only skip this tick.
     */
    private void checkDeliveryAndSendLocation() {
        try {
            // Without a session cookie the requests cannot be authenticated, so tracking stops.
            String cookie = sessionCookie();
            if (cookie == null) {
                stopFromWorker();
                return;
            }

            HttpURLConnection profile = open("/driver/me", cookie);
            int profileStatus = profile.getResponseCode();
            // The body is read before disconnect, and for a status of 400 or above it comes from
            // the error stream.
            String profileBody = readBody(profile, profileStatus);
            profile.disconnect();
            if (profileStatus == 401 || profileStatus == 403 || profileStatus == 404) {
                stopFromWorker();
                return;
            }
            // Any other non-2xx status, such as 500, skips only this tick.
            if (profileStatus < 200 || profileStatus >= 300) return;

            JSONObject driver = new JSONObject(profileBody);
            if (!"ACTIVE".equals(driver.optString("administrativeStatus"))) {
                stopFromWorker();
                return;
            }
            String availability = driver.optString("availabilityStatus");
            // The mode is read once, so every decision in this check refers to the same mode even
            // if a restart changes it in the meantime.
            String expectedMode = trackingMode;
            // AVAILABLE needs availabilityStatus AVAILABLE, while DELIVERY needs BUSY plus an
            // active delivery. For example, a driver reported BUSY while the mode is AVAILABLE
            // stops tracking, unless the mode has changed by the time the stop runs.
            if (
                MODE_AVAILABLE.equals(expectedMode)
                && !"AVAILABLE".equals(availability)
            ) {
                stopFromWorkerIfStillIn(expectedMode);
                return;
            }
            if (MODE_DELIVERY.equals(expectedMode)) {
                if (!"BUSY".equals(availability)) {
                    stopFromWorkerIfStillIn(expectedMode);
                    return;
                }
                HttpURLConnection response = open("/driver/deliveries/current", cookie);
                int status = response.getResponseCode();
                String body = readBody(response, status);
                response.disconnect();
                if (status == 401 || status == 403 || status == 404) {
                    stopFromWorker();
                    return;
                }
                if (status < 200 || status >= 300) return;
                if (!hasActiveDelivery(body)) {
                    stopFromWorkerIfStillIn(expectedMode);
                    return;
                }
            } else if (!MODE_AVAILABLE.equals(expectedMode)) {
                stopFromWorker();
                return;
            }
            // Checked again after the network calls, so a stop or a mode change during them
            // cancels the upload.
            if (!running || !expectedMode.equals(trackingMode)) return;

            Location location = latestLocation;
            if (location == null) return;
            JSONObject payload = new JSONObject();
            // Coordinates keep 6 decimals and accuracy keeps 2, through round below.
            payload.put("latitude", round(location.getLatitude(), 6));
            payload.put("longitude", round(location.getLongitude(), 6));
            payload.put("accuracyMeters", round(location.getAccuracy(), 2));
            // isMock exists from Android 12 (S), and older versions use isFromMockProvider.
            payload.put(
                "isMocked",
                DriverLocationTelemetry.mocked(
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        ? location.isMock()
                        : location.isFromMockProvider()
                )
            );
            // A missing or out-of-range bearing or speed is sent as JSON null rather than left
            // out.
            Double heading = DriverLocationTelemetry.heading(location.hasBearing(), location.getBearing());
            Double speed = DriverLocationTelemetry.speed(location.hasSpeed(), location.getSpeed());
            payload.put("heading", heading == null ? JSONObject.NULL : heading);
            payload.put("speed", speed == null ? JSONObject.NULL : speed);
            // Formats the fix time in UTC with milliseconds and a literal Z; a new formatter is
            // built for each check, so no formatter is shared between threads.
            SimpleDateFormat capturedAt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            capturedAt.setTimeZone(TimeZone.getTimeZone("UTC"));
            payload.put("capturedAt", capturedAt.format(new Date(location.getTime())));

            HttpURLConnection update = open("/driver/location", cookie);
            update.setRequestMethod("PUT");
            update.setDoOutput(true);
            update.setRequestProperty("Content-Type", "application/json");
            try (OutputStream output = update.getOutputStream()) {
                output.write(payload.toString().getBytes(StandardCharsets.UTF_8));
            }
            int updateStatus = update.getResponseCode();
            update.disconnect();
            // Only 401 or 403 on the upload stops tracking, and other statuses, including 404, are
            // ignored.
            if (updateStatus == 401 || updateStatus == 403) stopFromWorker();
        } catch (Exception exception) {
            // Network and parse errors leave tracking running; the next check retries.
        }
    }

    /**
     * Returns true only for an ACCEPTED assignment whose order status is ASSIGNED, PICKED_UP,
     * ON_THE_WAY or RETURNING_TO_BUSINESS. An empty or malformed body, or a missing order, gives
     * false.
     */
    private boolean hasActiveDelivery(String body) {
        try {
            JSONObject current = new JSONObject(body);
            if (!"ACCEPTED".equals(current.optString("assignmentStatus"))) return false;
            JSONObject order = current.optJSONObject("order");
            if (order == null) return false;
            String status = order.optString("status");
            return "ASSIGNED".equals(status)
                || "PICKED_UP".equals(status)
                || "ON_THE_WAY".equals(status)
                || "RETURNING_TO_BUSINESS".equals(status);
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * Reads the cookie string for apiBase, in the form "a=1; b=2", and returns the first
     * local_session entry with a non-empty value as "local_session=value". A bare "local_session="
     * is skipped, and no match gives null.
     */
    private String sessionCookie() {
        String cookies = CookieManager.getInstance().getCookie(apiBase);
        if (cookies == null) return null;
        for (String chunk : cookies.split(";")) {
            String cookie = chunk.trim();
            if (cookie.startsWith("local_session=") && cookie.length() > "local_session=".length()) return cookie;
        }
        return null;
    }

    /**
     * Prepares a connection under apiBase with 7-second connect and read timeouts, the session
     * cookie and the app origin header. The request goes out at the first getResponseCode or
     * getOutputStream call.
     */
    private HttpURLConnection open(String path, String cookie) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(apiBase + path).openConnection();
        connection.setConnectTimeout(7000);
        connection.setReadTimeout(7000);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Cookie", cookie);
        connection.setRequestProperty("Origin", "https://app.courier.example");
        return connection;
    }

    /**
     * Lines are joined without separators, which leaves JSON intact; a null stream gives an empty
     * body, which JSON parsing then rejects.
     */
    private String readBody(HttpURLConnection connection, int status) throws Exception {
        InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        if (stream == null) return "";
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            StringBuilder body = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) body.append(line);
            return body.toString();
        }
    }

    /**
     * Rounds half up at the given number of decimals; for example, 12.3456789 with 6 gives
     * 12345678.9, then 12345679, then 12.345679.
     */
    private double round(double value, int decimals) {
        double factor = Math.pow(10, decimals);
        return Math.round(value * factor) / factor;
    }

    /**
     * Queues the stop on the main thread, where all other changes to ticks, location registration
     * and the foreground state happen.
     */
    private void stopFromWorker() {
        handler.post(this::stopTracking);
    }

    /**
     * Like stopFromWorker, but for a check made in the given mode: the stop is dropped if a restart
     * has replaced that mode by the time it runs on the main thread.
     */
    private void stopFromWorkerIfStillIn(String mode) {
        handler.post(() -> { if (mode.equals(trackingMode)) stopTracking(); });
    }

    /**
     * When not running, for example after a rejected start, it only removes the notification and
     * stops the service. Otherwise it also cancels ticks, unregisters updates and clears the fix
     * and API base, so a second call takes the short path.
     */
    private void stopTracking() {
        if (!running) {
            if (foregroundStarted) {
                stopForeground(STOP_FOREGROUND_REMOVE);
                foregroundStarted = false;
            }
            stopSelf();
            return;
        }
        running = false;
        handler.removeCallbacks(activeDeliveryCheck);
        try {
            // The SecurityException is ignored so the rest of the cleanup still runs.
            locationManager.removeUpdates(this);
        } catch (SecurityException ignored) {
        }
        latestLocation = null;
        apiBase = null;
        if (foregroundStarted) {
            stopForeground(STOP_FOREGROUND_REMOVE);
            foregroundStarted = false;
        }
        stopSelf();
    }

    private void createNotificationChannel() {
        // Notification channels exist only from Android 8 (O).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID,
            "Ubicación operativa",
            NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription("Indica cuándo VELTARIO usa la ubicación mientras estás disponible o en una entrega activa.");
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
            .createNotificationChannel(channel);
    }

    /**
     * The text depends on trackingMode at call time, which is why onStartCommand sets the mode
     * before entering the foreground.
     */
    private Notification buildNotification() {
        String message = MODE_AVAILABLE.equals(trackingMode)
            ? "VELTARIO está usando tu ubicación para mostrarte ofertas cercanas"
            : "VELTARIO está usando tu ubicación para la entrega en curso";
        return new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_veltario)
            .setContentTitle("VELTARIO")
            .setContentText(message)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build();
    }

    /**
     * stopTracking runs first on the main thread, then shutdownNow attempts to interrupt any check
     * still running on the worker.
     */
    @Override
    public void onDestroy() {
        stopTracking();
        network.shutdownNow();
        super.onDestroy();
    }

    /**
     * Returns null, so clients cannot bind and the service works only through start intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
