/*
 * Runs DriverLocationService directly against CourierApiStub, a local HTTPS server that records
 * location uploads per driver. Each test signs a fresh driver in through the WebView cookie store,
 * starts the service in a mode and feeds one GPS fix. It then idles the main looper with await
 * until uploads appear or the service has stopped itself. The cases check the uploaded fields, the
 * notification text per mode, and every answer or stop action that must end tracking with nothing
 * sent.
 */
package com.veltario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.webkit.CookieManager;

import com.veltario.stubs.CourierApiStub;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DriverLocationServiceTest {
  static final String API = "https://api.courier.example";
  /**
   * Shared by every sign-in in the run, so session and driver ids never repeat, even within one
   * test's loop.
   */
  private static int sessions;

  private Application app;
  private CourierApiStub api;

  @Before
  public void startApi() throws Exception {
    // Started once Robolectric has installed its security provider, which the stand-in uses.
    api = new CourierApiStub();
    app = RuntimeEnvironment.getApplication();
    // Granted up front because the service is started directly, without the plugin's permission
    // prompts.
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
  }

  @After
  public void stopApi() {
    api.close();
  }

  /** A driver at the stand-in, signed in in the WebView's cookie store. */
  static CourierApiStub.Driver signIn(CourierApiStub api) {
    String session = "session-" + ++sessions;
    // Clearing first leaves only the new session cookie for the API host; the third sign-in, for
    // example, sends local_session=session-3 and is known as driver-3.
    CookieManager.getInstance().removeAllCookies(null);
    CookieManager.getInstance().setCookie(API, "local_session=" + session);
    return api.signIn(session, "driver-" + sessions);
  }

  /** Idles the main looper, a tracking interval at a time, until the condition holds. */
  static void await(BooleanSupplier condition) throws InterruptedException {
    long deadline = System.currentTimeMillis() + 15_000;
    while (!condition.getAsBoolean()) {
      // The deadline is wall-clock time, 15 s from the first call. Each pass also moves the main
      // looper's clock 15 s ahead, so work posted with a delay of up to that long gets to run.
      assertTrue("timed out", System.currentTimeMillis() < deadline);
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
    }
  }

  private ServiceController<DriverLocationService> start(String mode) {
    Intent intent = new Intent(app, DriverLocationService.class)
      .setAction(DriverLocationService.ACTION_START)
      .putExtra(DriverLocationService.EXTRA_API_URL, API)
      .putExtra(DriverLocationService.EXTRA_MODE, mode);
    return Robolectric.buildService(DriverLocationService.class, intent).create().startCommand(0, 1);
  }

  private void feedFix(Location fix) {
    shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
  }

  private static Location fix() {
    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(19.43260774);
    fix.setLongitude(-99.13320831);
    fix.setAccuracy(4.567f);
    // No bearing or speed is set, so a fix from here has neither, which the delivery test expects
    // as null fields.
    fix.setTime(1_780_000_000_123L);
    return fix;
  }

  private String notificationText() {
    Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1207);
    return notification.extras.getString(Notification.EXTRA_TEXT);
  }

  private boolean stopped(ServiceController<DriverLocationService> service) {
    // Both must hold: the service stopped itself and left no notification behind, so a stop that
    // kept its foreground notice would time out.
    return shadowOf(service.get()).isStoppedBySelf()
      && shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty();
  }

  @Test
  public void sendsTheLatestFixWhileTheDriverIsAvailable() throws Exception {
    CourierApiStub.Driver driver = signIn(api);
    start(DriverLocationService.MODE_AVAILABLE);
    Location fix = fix();
    fix.setBearing(123.456f);
    fix.setSpeed(4.56789f);
    feedFix(fix);
    assertEquals("VELTARIO está usando tu ubicación para mostrarte ofertas cercanas", notificationText());

    await(() -> !driver.locations.isEmpty());
    JSONObject sent = new JSONObject(driver.locations.get(0));
    // Expected rounding, traced from the fix: coordinates to six decimals (19.43260774 to
    // 19.432608), accuracy and heading to two (4.567 to 4.57), speed to three (4.56789 to 4.568).
    // A delta of 0 demands the exact value.
    assertEquals(19.432608, sent.getDouble("latitude"), 0);
    assertEquals(-99.133208, sent.getDouble("longitude"), 0);
    assertEquals(4.57, sent.getDouble("accuracyMeters"), 0);
    assertEquals(123.46, sent.getDouble("heading"), 0);
    assertEquals(4.568, sent.getDouble("speed"), 0);
    assertEquals(false, sent.getBoolean("isMocked"));
    assertEquals("2026-05-28T20:26:40.123Z", sent.getString("capturedAt"));
  }

  @Test
  public void sendsDuringAnActiveDelivery() throws Exception {
    CourierApiStub.Driver driver = signIn(api);
    // A busy driver with an accepted assignment whose order is on the way counts as an active
    // delivery, so tracking continues.
    driver.availabilityStatus = "BUSY";
    driver.currentDelivery = "{\"assignmentStatus\":\"ACCEPTED\",\"order\":{\"status\":\"ON_THE_WAY\"}}";
    start(DriverLocationService.MODE_DELIVERY);
    feedFix(fix());
    assertEquals("VELTARIO está usando tu ubicación para la entrega en curso", notificationText());

    await(() -> !driver.locations.isEmpty());
    JSONObject sent = new JSONObject(driver.locations.get(0));
    assertTrue(sent.isNull("heading"));
    assertTrue(sent.isNull("speed"));
  }

  @Test
  public void eachStopRuleStopsTheServiceAndRemovesItsNotification() throws Exception {
    // Each row sets up one driver with the given statuses. The last column names an extra change:
    // a cookie the server does not know (401), a deleted driver record (404), no cookie, or a stop
    // action.
    String[][] cases = {
      // mode, administrativeStatus, availabilityStatus, current delivery, what else
      {"AVAILABLE", "ACTIVE", "AVAILABLE", null, "unknown session"},
      {"AVAILABLE", "BLOCKED", "AVAILABLE", null, ""},
      {"AVAILABLE", "ACTIVE", "AVAILABLE", null, "driver removed"},
      {"AVAILABLE", "ACTIVE", "AVAILABLE", null, "no cookie"},
      {"AVAILABLE", "ACTIVE", "AVAILABLE", null, "stop action"},
      {"AVAILABLE", "SUSPENDED", "AVAILABLE", null, ""},
      {"AVAILABLE", "ACTIVE", "BUSY", null, ""},
      {"DELIVERY", "ACTIVE", "AVAILABLE", null, ""},
      {"DELIVERY", "ACTIVE", "BUSY", null, ""},
      {"DELIVERY", "ACTIVE", "BUSY", "{\"assignmentStatus\":\"ACCEPTED\",\"order\":{\"status\":\"DELIVERED\"}}", ""},
      {"DELIVERY", "ACTIVE", "BUSY", "{\"assignmentStatus\":\"OFFERED\",\"order\":{\"status\":\"ASSIGNED\"}}", ""},
    };
    for (String[] rule : cases) {
      CourierApiStub.Driver driver = signIn(api);
      driver.administrativeStatus = rule[1];
      driver.availabilityStatus = rule[2];
      driver.currentDelivery = rule[3];
      if (rule[4].equals("unknown session")) CookieManager.getInstance().setCookie(API, "local_session=unknown");
      // sessions still holds the number from the signIn above, so this names the driver just
      // created.
      if (rule[4].equals("driver removed")) api.removeDriver("driver-" + sessions);
      if (rule[4].equals("no cookie")) CookieManager.getInstance().removeAllCookies(null);

      ServiceController<DriverLocationService> service = start(rule[0]);
      if (rule[4].equals("stop action")) {
        // Sent before the fix, so the service must stop without ever uploading it.
        service.withIntent(new Intent(app, DriverLocationService.class).setAction(DriverLocationService.ACTION_STOP))
          .startCommand(0, 2);
      }
      feedFix(fix());
      await(() -> stopped(service));
      assertTrue(String.join(" ", rule), driver.locations.isEmpty());
    }
  }
}
