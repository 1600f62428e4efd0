/*
 * Checks that MainActivity comes up resumed, with Capacitor's bridge loaded on the web app and
 * both plugins registered. It also provides launch and await, which the plugin and offer tests
 * reuse.
 */
package com.veltario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import androidx.lifecycle.Lifecycle;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /** Launches MainActivity on the device's installed WebView, which Capacitor's bridge asks for. */
  static ActivityController<MainActivity> launch() {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0.6099.230";
    // Set before the activity is built, since the bridge reads the WebView package while it
    // starts.
    ShadowWebView.setCurrentWebViewPackage(webView);
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    // setup has run create, start and resume; idling runs whatever they posted to the main looper
    // before the caller looks at the bridge.
    ShadowLooper.idleMainLooper();
    return controller;
  }

  /** Idles the main looper until the condition holds, while other threads do their part. */
  static void await(BooleanSupplier condition) throws InterruptedException {
    long deadline = System.currentTimeMillis() + 10_000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < deadline);
      Thread.sleep(10);
      // Unlike the service test's await, this runs only tasks already due and does not move the
      // looper's clock. The 10 ms sleeps give background threads time to post their results.
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  @Test
  public void startsTheBridgeOnTheWebAppWithBothPlugins() {
    MainActivity activity = launch().get();
    Bridge bridge = activity.getBridge();

    assertEquals(Lifecycle.State.RESUMED, activity.getLifecycle().getCurrentState());
    assertEquals("https://app.courier.example", bridge.getWebView().getUrl());
    assertNotNull(bridge.getPlugin("DriverLocation"));
    assertNotNull(bridge.getPlugin("PushNotifications"));
  }
}
