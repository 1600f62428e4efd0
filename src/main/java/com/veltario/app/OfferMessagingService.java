/*
 * Extends the Capacitor push service so that, after the plugin's own handling, offer data messages
 * also raise a high-priority notification with "Aceptar" and "Ver" actions. The payload is
 * validated and parsed through OfferNotification, and expired offers are dropped. The notification
 * id is derived from the assignment id, so OfferAcceptReceiver can later replace the same
 * notification. The accept broadcast carries every data field, plus the parsed id, expiry,
 * notification id and body text that the receiver reads back.
 */
package com.veltario.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class OfferMessagingService extends MessagingService {
  @Override
  public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
    // The plugin handling runs first. Any exception from the offer path is swallowed, so a
    // malformed offer only skips the extra notification.
    super.onMessageReceived(remoteMessage);
    try {
      showOfferNotification(remoteMessage);
    } catch (Exception ignored) {
    }
  }

  private void showOfferNotification(@NonNull RemoteMessage message) {
    Map<String, String> data = message.getData();
    if (!OfferNotification.isOffer(data)) return;

    final String assignmentId = data.get(OfferNotification.EXTRA_ASSIGNMENT_ID);
    final String merchant = data.get("comercio");
    // Missing or non-numeric values come back as -1 and are rejected below. Distance and pay of 0
    // pass, but the expiry must be positive.
    final int distance = OfferNotification.parseIntOrNegative(data.get("distancia"));
    final int pay = OfferNotification.parseIntOrNegative(data.get("pago"));
    final long expiresAtMillis = OfferNotification.parseLongOrNegative(data.get(OfferNotification.EXTRA_EXPIRES_AT));
    if (assignmentId == null || merchant == null || distance < 0 || pay < 0 || expiresAtMillis <= 0) {
      return;
    }

    final long now = System.currentTimeMillis();
    // An offer already at or past its expiry is not shown at all.
    if (OfferNotification.isExpired(expiresAtMillis, now)) {
      return;
    }

    Context context = getApplicationContext();
    // Runs before notify because on Android 8 and later a notification needs an existing channel.
    ensureOfferChannel(context);

    // The same assignment always yields the same id, so a repeated push replaces the earlier
    // notification instead of adding one.
    final int notificationId = OfferNotification.notificationId(assignmentId);
    final String body = OfferNotification.body(merchant, distance, pay);
    final PendingIntent openPending = PendingIntent.getActivity(
      context,
      notificationId,
      launchIntent(context, message),
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );
    final Intent acceptIntent = new Intent(context, OfferAcceptReceiver.class);
    acceptIntent.setAction(OfferNotification.ACTION_ACCEPT);
    // Data fields are copied first so the typed extras put afterward win. For example,
    // expiresAtMillis arrives as a String but is overwritten with the long that the receiver's
    // getLongExtra needs.
    for (Map.Entry<String, String> entry : data.entrySet()) {
      acceptIntent.putExtra(entry.getKey(), entry.getValue());
    }
    if (message.getMessageId() != null) {
      acceptIntent.putExtra("google.message_id", message.getMessageId());
    }
    acceptIntent.putExtra(OfferNotification.EXTRA_ASSIGNMENT_ID, assignmentId);
    acceptIntent.putExtra(OfferNotification.EXTRA_EXPIRES_AT, expiresAtMillis);
    acceptIntent.putExtra(OfferNotification.EXTRA_NOTIFICATION_ID, notificationId);
    acceptIntent.putExtra(OfferNotification.EXTRA_BODY, body);

    // This shares its request code with the activity PendingIntent, but broadcast and activity
    // PendingIntents are distinct kinds, so neither overwrites the other.
    final PendingIntent acceptPending = PendingIntent.getBroadcast(
      context,
      notificationId,
      acceptIntent,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );

    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, OfferNotification.CHANNEL_ID)
      .setSmallIcon(context.getApplicationInfo().icon)
      .setContentTitle("Nuevo pedido")
      .setContentText(body)
      .setContentIntent(openPending)
      .setAutoCancel(true)
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .setTimeoutAfter(OfferNotification.timeoutAfterMillis(expiresAtMillis, now))
      .addAction(0, "Aceptar", acceptPending)
      .addAction(0, "Ver", openPending);

    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (manager != null) {
      manager.notify(notificationId, builder.build());
    }
  }

  @NonNull
  private Intent launchIntent(@NonNull Context context, @NonNull RemoteMessage message) {
    Intent launch = new Intent(context, MainActivity.class);
    launch.setAction(Intent.ACTION_MAIN);
    launch.addCategory(Intent.CATEGORY_LAUNCHER);
    launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    for (Map.Entry<String, String> entry : message.getData().entrySet()) {
      launch.putExtra(entry.getKey(), entry.getValue());
    }
    if (message.getMessageId() != null) {
      launch.putExtra("google.message_id", message.getMessageId());
    }
    return launch;
  }

  private void ensureOfferChannel(@NonNull Context context) {
    // Notification channels exist only from API 26, so earlier versions skip this.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // An existing channel is left as it is, so the channel is created only when absent.
    if (manager == null || manager.getNotificationChannel(OfferNotification.CHANNEL_ID) != null) {
      return;
    }
    NotificationChannel channel = new NotificationChannel(
      OfferNotification.CHANNEL_ID,
      OfferNotification.CHANNEL_NAME,
      NotificationManager.IMPORTANCE_HIGH
    );
    channel.setDescription("Avisos de nuevos pedidos para repartidores");
    manager.createNotificationChannel(channel);
  }
}
