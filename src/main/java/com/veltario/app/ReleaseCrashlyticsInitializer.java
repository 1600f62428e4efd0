/*
 * Turns on Crashlytics collection and sets its user id to a random per-install UUID kept in
 * private SharedPreferences, so reports from one install can be grouped without an account
 * identifier.
 */
package com.veltario.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.UUID;

final class ReleaseCrashlyticsInitializer {
  private static final String PREFERENCES = "veltario_crash_reporting";
  private static final String INSTALL_ID = "anonymous_install_id";

  private ReleaseCrashlyticsInitializer() {}

  public static void initialize(@NonNull Application application) {
    FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
    crashlytics.setUserId(anonymousInstallId(application));
    crashlytics.setCrashlyticsCollectionEnabled(true);
  }

  // Reuses the stored random UUID, or creates and stores a new one if missing or malformed.
  @NonNull
  private static String anonymousInstallId(@NonNull Application application) {
    SharedPreferences preferences = application.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    String existing = preferences.getString(INSTALL_ID, null);
    // The pattern checks only for 36 hex digits or dashes, not their positions, and a
    // UUID.toString value always satisfies it.
    if (existing != null && existing.matches("[0-9a-fA-F-]{36}")) {
      return existing;
    }

    String generated = UUID.randomUUID().toString();
    // apply writes in the background; the generated id is returned at once either way.
    preferences.edit().putString(INSTALL_ID, generated).apply();
    return generated;
  }
}
