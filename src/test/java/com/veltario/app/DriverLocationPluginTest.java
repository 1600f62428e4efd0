/*
 * Drives the DriverLocation plugin the way the web page does. call posts a JSON message through
 * the bridge's androidBridge interface, and answer waits for the script the bridge evaluates back
 * with that callback id. answerPermissions plays the system's reply to each runtime permission
 * request. Together they check that start asks for location and then notification permission
 * before starting DriverLocationService, that stop sends the stop action, and that each refused
 * start rejects with its own message.
 */
package com.veltario.app;

import static com.veltario.app.MainActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class DriverLocationPluginTest {
  private static final String[] LOCATION = {
    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION
  };
  private static final String[] NOTIFICATIONS = {Manifest.permission.POST_NOTIFICATIONS};

  private Application app;
  private ActivityController<MainActivity> controller;
  private WebView webView;
  /**
   * The request answered last, kept so answerPermissions waits for a newer request rather than
   * answering the same one twice.
   */
  private ShadowActivity.PermissionsRequest lastAnswered;
  /**
   * Counter for callback ids, so every call in a test gets a distinct id and answers cannot be
   * confused.
   */
  private int callbacks;

  @Before
  public void launch() {
    app = RuntimeEnvironment.getApplication();
    controller = MainActivityTest.launch();
    webView = controller.get().getBridge().getWebView();
  }

  /** Posts a call as the page does, through the bridge's message handler; returns its callback id. */
  private String call(String method, String options) {
    String callbackId = String.valueOf(++callbacks);
    MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    // The options argument is inserted as raw JSON, so callers pass an object literal such as {}
    // rather than a quoted string.
    handler.postMessage("{\"type\":\"message\",\"callbackId\":\"" + callbackId + "\",\"pluginId\":\"DriverLocation\","
      + "\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    return callbackId;
  }

  /** What the bridge sends back to the page for that call. */
  private String answer(String callbackId) throws InterruptedException {
    // Only the most recent evaluated script is inspected, so each call's answer must be awaited
    // before another call can produce a newer one.
    await(() -> String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).contains("\"callbackId\":\"" + callbackId + "\""));
    return shadowOf(webView).getLastEvaluatedJavascript();
  }

  /** Answers the permission request that went out, as the device's permission controller would. */
  private void answerPermissions(String[] expected, boolean granted) throws InterruptedException {
    ShadowActivity activity = shadowOf(controller.get());
    // Compared by identity with the last answered request, so a second prompt (notifications after
    // location) is seen even though the field is never cleared.
    await(() -> activity.getLastRequestedPermission() != null && activity.getLastRequestedPermission() != lastAnswered);
    lastAnswered = activity.getLastRequestedPermission();
    String[] requested = lastAnswered.requestedPermissions;
    // Compared as sets, since the order of permissions within one request does not matter.
    assertEquals(new HashSet<>(Arrays.asList(expected)), new HashSet<>(Arrays.asList(requested)));
    int[] results = new int[requested.length];
    Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
    // Granting in the shadow application too makes later permission checks report granted, as they
    // would after a real user approval.
    if (granted) shadowOf(app).grantPermissions(requested);
    Intent data = new Intent()
      .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, requested)
      .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
    // Goes through Activity's hidden dispatch method with the names and results extras, the same
    // path a real permission result takes, so the bridge's own result handling runs.
    ReflectionHelpers.callInstanceMethod(Activity.class, controller.get(), "dispatchRequestPermissionsResult",
      ClassParameter.from(int.class, lastAnswered.requestCode), ClassParameter.from(Intent.class, data));
  }

  private String start(String apiUrl, String mode) {
    return call("start", "{\"apiUrl\":\"" + apiUrl + "\",\"mode\":\"" + mode + "\"}");
  }

  @Test
  public void startAsksForPermissionsThenStartsTheService() throws Exception {
    String callbackId = start("https://api.courier.example", "DELIVERY");
    // Location is asked first and notifications only after it is granted; the set comparison fails
    // if the order differs.
    answerPermissions(LOCATION, true);
    answerPermissions(NOTIFICATIONS, true);
    String answer = answer(callbackId);

    assertTrue(answer, answer.contains("\"success\":true") && answer.contains("\"started\":true"));
    Intent started = shadowOf(app).getNextStartedService();
    assertEquals(DriverLocationService.ACTION_START, started.getAction());
    assertEquals("https://api.courier.example", started.getStringExtra(DriverLocationService.EXTRA_API_URL));
    assertEquals("DELIVERY", started.getStringExtra(DriverLocationService.EXTRA_MODE));
  }

  @Test
  public void stopStopsTheService() throws Exception {
    String answer = answer(call("stop", "{}"));

    assertTrue(answer, answer.contains("\"success\":true") && answer.contains("\"stopped\":true"));
    assertEquals(DriverLocationService.ACTION_STOP, shadowOf(app).getNextStartedService().getAction());
  }

  @Test
  public void eachRefusalRejectsWithItsMessage() throws Exception {
    assertRejected(start("https://api.courier.example", "WALKING"), "Modo de ubicación no válido");
    assertRejected(start("http://api.courier.example", "AVAILABLE"), "API no permitida");
    assertRejected(start("https://evil.example", "AVAILABLE"), "API no permitida");
    // Writing the default HTTPS port out explicitly is also refused.
    assertRejected(start("https://api.courier.example:443", "AVAILABLE"), "API no permitida");

    String denied = start("https://api.courier.example", "AVAILABLE");
    answerPermissions(LOCATION, false);
    assertRejected(denied, "Se requiere permiso de ubicación para estar disponible o completar una entrega");

    String notificationsOff = start("https://api.courier.example", "AVAILABLE");
    answerPermissions(LOCATION, true);
    answerPermissions(NOTIFICATIONS, false);
    assertRejected(notificationsOff, "Activa las notificaciones para mantener visible el aviso de ubicación");

    // Once paused, the activity is no longer in the foreground, and start is refused without any
    // permission prompt being answered.
    controller.pause();
    assertRejected(start("https://api.courier.example", "AVAILABLE"), "LOCATION_SERVICE_NOT_ALLOWED");
    // No start in this whole test reached the service, since the queue of started services is
    // still empty.
    assertNull(shadowOf(app).getNextStartedService());
  }

  private void assertRejected(String callbackId, String message) throws InterruptedException {
    String answer = answer(callbackId);
    assertTrue(answer, answer.contains("\"success\":false") && answer.contains("\"message\":\"" + message + "\""));
  }
}
