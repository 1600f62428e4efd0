/*
 * Handles the "Aceptar" notification action. It checks the broadcast's action and extras and marks
 * the offer as in flight, then reposts the notification with the offer text. On a background
 * thread it posts the accept request and replaces the text with the outcome. The request carries
 * the WebView's local_session cookie, an Origin header and an idempotency key built from the
 * assignment id, and OfferNotification maps the HTTP status and body to a result string. The
 * static IN_FLIGHT set is shared by every receiver call in the process, and goAsync keeps the
 * broadcast open until the thread calls finish.
 */
package com.veltario.app;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.webkit.CookieManager;

import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

public class OfferAcceptReceiver extends BroadcastReceiver {
  /**
   * Assignment ids whose accept request is running. Access is synchronized on the set itself
   * because background threads remove entries while onReceive adds them.
   */
  private static final Set<String> IN_FLIGHT = new HashSet<>();

  @Override
  public void onReceive(Context context, Intent intent) {
    // Only the accept action is handled; any other broadcast leaves the notification untouched.
    if (intent == null || !OfferNotification.ACTION_ACCEPT.equals(intent.getAction())) {
      return;
    }

    final String assignmentId = intent.getStringExtra(OfferNotification.EXTRA_ASSIGNMENT_ID);
    // A missing expiry defaults to 0, which isExpired treats as already past, so accept returns
    // RESULT_EXPIRED without a network call.
    final long expiresAtMillis = intent.getLongExtra(OfferNotification.EXTRA_EXPIRES_AT, 0L);
    final int notificationId = intent.getIntExtra(OfferNotification.EXTRA_NOTIFICATION_ID, 0);
    // Without an assignment id there is no URL to post to, and with a notification id of 0 the
    // receiver stops here.
    if (assignmentId == null || assignmentId.isEmpty() || notificationId == 0) {
      return;
    }

    // Ignore repeated taps while an accept request for the same offer is running.
    synchronized (IN_FLIGHT) {
      // add returns false when the id is already present, which is how a second tap is detected.
      if (!IN_FLIGHT.add(assignmentId)) {
        return;
      }
    }

    // Rebuilding the notification under the same id without addAction removes the Aceptar and Ver
    // buttons while the request runs.
    updateNotification(context, notificationId, intent.getStringExtra(OfferNotification.EXTRA_BODY), intent);
    // goAsync lets onReceive return while the thread works; the broadcast stays open until
    // finish() runs in the finally block.
    final PendingResult pendingResult = goAsync();
    new Thread(() -> {
      try {
        String result = accept(assignmentId, expiresAtMillis);
        updateNotification(context, notificationId, result, intent);
      } finally {
        synchronized (IN_FLIGHT) {
          IN_FLIGHT.remove(assignmentId);
        }
        pendingResult.finish();
      }
    }).start();
  }

  /**
   * Checks expiry before the cookie, so neither an expired offer nor a missing session causes a
   * request.
   */
  private String accept(String assignmentId, long expiresAtMillis) {
    if (OfferNotification.isExpired(expiresAtMillis, System.currentTimeMillis())) {
      return OfferNotification.RESULT_EXPIRED;
    }

    final String cookie = sessionCookie();
    if (cookie == null) {
      return OfferNotification.RESULT_NO_CONNECTION;
    }

    HttpURLConnection connection = null;
    try {
      URL url = new URL(OfferNotification.API_BASE + "/driver/offers/" + assignmentId + "/accept");
      connection = (HttpURLConnection) url.openConnection();
      // A connect or read timeout after 7 seconds throws and lands in the catch below.
      connection.setConnectTimeout(7_000);
      connection.setReadTimeout(7_000);
      connection.setRequestMethod("POST");
      connection.setRequestProperty("Accept", "application/json");
      connection.setRequestProperty("Cookie", cookie);
      connection.setRequestProperty("Origin", OfferNotification.WEB_ORIGIN);
      // The key depends only on the assignment id, so every accept of id "a1" sends "notif-a1".
      connection.setRequestProperty("Idempotency-Key", OfferNotification.idempotencyKey(assignmentId));

      // getResponseCode sends the request; the status then decides which stream readBody reads.
      int statusCode = connection.getResponseCode();
      String body = readBody(connection, statusCode);
      return OfferNotification.acceptResultText(statusCode, body);
    } catch (Exception ignored) {
      return OfferNotification.RESULT_NO_CONNECTION;
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  // Returns the "local_session=..." pair from the WebView cookies, or null when absent or empty.
  private String sessionCookie() {
    String cookie = CookieManager.getInstance().getCookie(OfferNotification.API_BASE);
    if (cookie == null) return null;
    for (String part : cookie.split(";")) {
      String candidate = part.trim();
      // The length check skips an empty value. For example, "theme=dark; local_session=abc" yields
      // "local_session=abc", and only that pair is sent.
      if (candidate.startsWith("local_session=") && candidate.length() > "local_session=".length()) {
        return candidate;
      }
    }
    return null;
  }

  private String readBody(HttpURLConnection connection, int statusCode) throws Exception {
    // For status 400 and above the body is on the error stream, which can be null when the server
    // sent nothing.
    InputStream stream = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
    if (stream == null) return "";
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
      StringBuilder output = new StringBuilder();
      String line;
      // readLine drops line breaks, so a multi-line body is joined without separators.
      while ((line = reader.readLine()) != null) {
        output.append(line);
      }
      return output.toString();
    }
  }

  /**
   * Replaces the notification under notificationId with one that has no action buttons and no
   * timeout. Tapping it opens MainActivity with every extra of the accept intent copied over.
   */
  private void updateNotification(Context context, int notificationId, String body, Intent sourceIntent) {
    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (manager == null) return;

    Intent launch = new Intent(context, MainActivity.class);
    launch.setAction(Intent.ACTION_MAIN);
    launch.addCategory(Intent.CATEGORY_LAUNCHER);
    launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    if (sourceIntent != null && sourceIntent.getExtras() != null) {
      launch.putExtras(sourceIntent.getExtras());
    }
    // FLAG_UPDATE_CURRENT swaps in these extras if a matching PendingIntent with the same request
    // code already exists.
    PendingIntent openPending = PendingIntent.getActivity(
      context,
      notificationId,
      launch,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );

    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, OfferNotification.CHANNEL_ID)
      .setSmallIcon(context.getApplicationInfo().icon)
      .setContentTitle("Nuevo pedido")
      .setContentText(body)
      .setContentIntent(openPending)
      .setAutoCancel(true)
      .setPriority(NotificationCompat.PRIORITY_HIGH);

    manager.notify(notificationId, builder.build());
  }
}
