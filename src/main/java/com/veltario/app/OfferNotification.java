/*
 * Holds the constants and stateless static helpers shared by the push service and the accept
 * receiver. They cover payload keys and validation, notification id and idempotency key
 * derivation, expiry and timeout arithmetic, body text formatting, and the mapping of an accept
 * response to a result string.
 */
package com.veltario.app;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

final class OfferNotification {
  static final String CHANNEL_ID = "veltario-ofertas";
  static final String CHANNEL_NAME = "Ofertas de pedidos";
  static final String TYPE_OFFER = "DELIVERY_OFFER_RECEIVED";
  static final String ACTION_ACCEPT = "com.veltario.app.ACTION_ACCEPT_OFFER";
  static final String API_BASE = "https://api.courier.example";
  static final String WEB_ORIGIN = "https://app.courier.example";
  static final String TAKEN_CODE = "OFFER_TAKEN_BY_ANOTHER_DRIVER";

  static final String EXTRA_ASSIGNMENT_ID = "assignmentId";
  static final String EXTRA_EXPIRES_AT = "expiresAtMillis";
  static final String EXTRA_NOTIFICATION_ID = "notificationId";
  static final String EXTRA_BODY = "offerBody";

  static final String RESULT_ACCEPTED = "Pedido aceptado";
  static final String RESULT_TAKEN = "Otro repartidor tomó este pedido";
  static final String RESULT_EXPIRED = "La oferta ya venció";
  static final String RESULT_NO_CONNECTION = "Sin conexión. Abre la app para aceptar.";

  private OfferNotification() {}

  /**
   * Checks only that the fields are present; the caller parses the numbers and checks their
   * ranges.
   */
  static boolean isOffer(@Nullable Map<String, String> data) {
    return data != null
      && TYPE_OFFER.equals(data.get("type"))
      && data.get(EXTRA_ASSIGNMENT_ID) != null
      && !data.get(EXTRA_ASSIGNMENT_ID).isEmpty()
      && data.get("comercio") != null
      && data.get("distancia") != null
      && data.get("pago") != null
      && data.get(EXTRA_EXPIRES_AT) != null;
  }

  /**
   * Deterministic, so the service and the receiver derive the same id without storing it.
   */
  static int notificationId(@NonNull String assignmentId) {
    return assignmentId.hashCode();
  }

  static String idempotencyKey(@NonNull String assignmentId) {
    return "notif-" + assignmentId;
  }

  static long timeoutAfterMillis(long expiresAtMillis, long nowMillis) {
    return Math.max(0L, expiresAtMillis - nowMillis);
  }

  /**
   * Worked values: 999 gives "999 m"; 1250 gives 1.25, and round(12.5)/10 gives "1.3 km"; 2000
   * gives "2 km"; 12600 rounds to "13 km".
   */
  static String formatDistance(int meters) {
    if (meters < 0) return "";
    if (meters < 1000) return meters + " m";
    double km = meters / 1000.0;
    if (km >= 10) return Math.round(km) + " km";
    double oneDecimal = Math.round(km * 10.0) / 10.0;
    if (oneDecimal == Math.floor(oneDecimal)) return ((int) oneDecimal) + " km";
    return oneDecimal + " km";
  }

  /**
   * Worked values: 1200 gives "$12", 1250 gives "$12.50", and 1205 pads the fraction to give
   * "$12.05".
   */
  static String formatPay(int cents) {
    if (cents < 0) return "";
    int wholeDollars = cents / 100;
    int fraction = cents % 100;
    if (fraction == 0) return "$" + wholeDollars;
    return "$" + wholeDollars + "." + (fraction < 10 ? "0" + fraction : fraction);
  }

  static String body(@NonNull String comercio, int distanceMeters, int payCents) {
    return comercio + " · " + formatDistance(distanceMeters) + " · " + formatPay(payCents);
  }

  /**
   * Inclusive: at exactly expiresAtMillis the offer already counts as expired.
   */
  static boolean isExpired(long expiresAtMillis, long nowMillis) {
    return nowMillis >= expiresAtMillis;
  }

  @NonNull
  static String acceptResultText(@Nullable Integer statusCode, @Nullable String responseBody) {
    if (statusCode == null) return RESULT_NO_CONNECTION;
    if (statusCode >= 200 && statusCode < 300) return RESULT_ACCEPTED;
    if (statusCode == 409) {
      return responseBody != null && responseBody.contains(TAKEN_CODE) ? RESULT_TAKEN : RESULT_EXPIRED;
    }
    if (statusCode == 404) return RESULT_EXPIRED;
    return RESULT_NO_CONNECTION;
  }

  /**
   * Null or unparseable input gives -1. Input such as "-5" parses to -5, which the service also
   * rejects as negative.
   */
  static int parseIntOrNegative(@Nullable String value) {
    if (value == null) return -1;
    try {
      return Integer.parseInt(value);
    } catch (NumberFormatException ignored) {
      return -1;
    }
  }

  static long parseLongOrNegative(@Nullable String value) {
    if (value == null) return -1L;
    try {
      return Long.parseLong(value);
    } catch (NumberFormatException ignored) {
      return -1L;
    }
  }
}
