/*
 * Checks that starting the app turns on Crashlytics collection under a random per-install id kept
 * in private shared preferences. Each test runs startApp and reads the stored id back.
 * crashlyticsUserId reaches into Crashlytics by reflection to see which user id it was given.
 */
package com.veltario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class CrashReportingTest {
  /**
   * Only lowercase hex in the 8-4-4-4-12 layout passes, so an id stored in upper case would fail
   * these tests.
   */
  private static final String UUID_PATTERN = "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}";

  /**
   * Starts the app as Android does: the manifest's providers (Firebase's init provider) first, then
   * the application's onCreate. Robolectric creates no providers, so the test does that part.
   */
  private static SharedPreferences startApp() {
    Application app = RuntimeEnvironment.getApplication();
    Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.veltario.app.firebaseinitprovider");
    app.onCreate();
    return app.getSharedPreferences("veltario_crash_reporting", Context.MODE_PRIVATE);
  }

  /**
   * Crashlytics sets the user id on its own worker and has no getter for it, so this reads it, once
   * the worker has taken the expected one (an earlier start's id may still stand) or the wait ends.
   */
  private static String crashlyticsUserId(String expected) throws Exception {
    Field core = FirebaseCrashlytics.class.getDeclaredField("core");
    core.setAccessible(true);
    // Every hop goes through private members, so setAccessible is needed at each one: the core
    // field, then getController, then getUserMetadata.
    Object coreValue = core.get(FirebaseCrashlytics.getInstance());
    Method controller = coreValue.getClass().getDeclaredMethod("getController");
    controller.setAccessible(true);
    Object controllerValue = controller.invoke(coreValue);
    Method metadata = controllerValue.getClass().getDeclaredMethod("getUserMetadata");
    metadata.setAccessible(true);
    Object metadataValue = metadata.invoke(controllerValue);
    Method userId = metadataValue.getClass().getMethod("getUserId");
    // Polls every 20 ms for up to 10 s. On timeout the current value is still returned, so the
    // caller's assertEquals shows what Crashlytics holds rather than a bare timeout.
    long deadline = System.currentTimeMillis() + 10_000;
    while (!expected.equals(userId.invoke(metadataValue)) && System.currentTimeMillis() < deadline) Thread.sleep(20);
    return (String) userId.invoke(metadataValue);
  }

  @Test
  public void startingTheAppTurnsOnCrashReportingWithAnAnonymousId() throws Exception {
    SharedPreferences preferences = startApp();

    String installId = preferences.getString("anonymous_install_id", null);
    // The message is the value itself, so a failure shows null or the malformed id.
    assertTrue(String.valueOf(installId), installId != null && installId.matches(UUID_PATTERN));
    assertTrue(FirebaseCrashlytics.getInstance().isCrashlyticsCollectionEnabled());
    assertEquals(installId, crashlyticsUserId(installId));
  }

  @Test
  public void aStoredIdIsReusedAndAMalformedOneReplaced() {
    SharedPreferences preferences = startApp();
    String first = preferences.getString("anonymous_install_id", null);
    // A second start must read the stored id back rather than draw a new one.
    startApp();
    assertEquals(first, preferences.getString("anonymous_install_id", null));

    // commit writes synchronously, so the next start already sees the malformed value and must
    // replace it with a fresh UUID.
    preferences.edit().putString("anonymous_install_id", "not-a-uuid").commit();
    startApp();
    String replaced = preferences.getString("anonymous_install_id", null);
    assertNotEquals("not-a-uuid", replaced);
    assertTrue(replaced.matches(UUID_PATTERN));
  }
}
