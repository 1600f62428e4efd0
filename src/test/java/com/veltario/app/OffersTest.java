/*
 * Covers delivery-offer pushes end to end. deliver hands a RemoteMessage to the service the
 * manifest registers for Firebase messaging events, which turns a valid offer into a notification
 * with Aceptar and Ver actions and still passes it to the page. accept fires Aceptar and waits for
 * the notification to show the result of the accept request, which goes to CourierApiStub under
 * signIn's cookie. The remaining tests check dropped messages and OfferNotification's text
 * helpers.
 */
package com.veltario.app;

import static com.veltario.app.MainActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;
import com.google.firebase.messaging.RemoteMessage;
import com.veltario.stubs.CourierApiStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OffersTest {
  private Application app;
  private NotificationManager notifications;
  private CourierApiStub api;

  @Before
  public void startApi() throws Exception {
    api = new CourierApiStub();
    app = RuntimeEnvironment.getApplication();
    notifications = app.getSystemService(NotificationManager.class);
  }

  @After
  public void stopApi() {
    api.close();
  }

  /**
   * A complete, valid offer; tests break it by overwriting one data key, such as distancia set to
   * cerca. distancia is in metres and pago in cents, so 1250 and 4550 become 1.3 km and $45.50.
   */
  private static RemoteMessage.Builder offer(String assignmentId, long expiresAtMillis) {
    return new RemoteMessage.Builder("100000000000@fcm.googleapis.com")
      .setMessageId("message-" + assignmentId)
      .addData("type", "DELIVERY_OFFER_RECEIVED")
      .addData("assignmentId", assignmentId)
      .addData("comercio", "Tacos Don Beto")
      .addData("distancia", "1250")
      .addData("pago", "4550")
      .addData("expiresAtMillis", String.valueOf(expiresAtMillis));
  }

  /** Hands the message to the service that the manifest registers for Firebase's messaging event. */
  private void deliver(RemoteMessage message) throws Exception {
    Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
    // Resolved from the manifest rather than assumed, so the test fails if a different service is
    // the first registered for the event.
    String service = app.getPackageManager().queryIntentServices(event, 0).get(0).serviceInfo.name;
    assertEquals(OfferMessagingService.class.getName(), service);
    Robolectric.buildService(OfferMessagingService.class, event).create().get().onMessageReceived(message);
  }

  private Notification shown(String assignmentId) {
    return shadowOf(notifications).getNotification(OfferNotification.notificationId(assignmentId));
  }

  /** Taps Aceptar and waits for the notification to show the outcome of the accept request. */
  private String accept(String assignmentId) throws Exception {
    String offerText = shown(assignmentId).extras.getString(Notification.EXTRA_TEXT);
    shown(assignmentId).actions[0].actionIntent.send();
    await(() -> {
      Notification now = shown(assignmentId);
      // Both conditions together mark the outcome: the actions are gone and the text differs from
      // the offer's.
      return now.actions == null && !offerText.equals(now.extras.getString(Notification.EXTRA_TEXT));
    });
    return shown(assignmentId).extras.getString(Notification.EXTRA_TEXT);
  }

  private static void signIn(String session) {
    CookieManager.getInstance().removeAllCookies(null);
    CookieManager.getInstance().setCookie(OfferNotification.API_BASE, "local_session=" + session);
  }

  @Test
  public void anOfferBecomesANotificationAndStillReachesThePage() throws Exception {
    // The activity and a pushNotificationReceived listener with callback id 7 are set up first, so
    // the page side of the offer can be checked.
    MainActivity activity = MainActivityTest.launch().get();
    WebView webView = activity.getBridge().getWebView();
    ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
      "{\"type\":\"message\",\"callbackId\":\"7\",\"pluginId\":\"PushNotifications\",\"methodName\":\"addListener\","
        + "\"options\":{\"eventName\":\"pushNotificationReceived\"}}");
    long expiresAt = System.currentTimeMillis() + 60_000;

    deliver(offer("a-1", expiresAt).build());
    // The same offer twice must yield one notification, since both are posted under the id derived
    // from a-1.
    deliver(offer("a-1", expiresAt).build());

    List<Notification> all = shadowOf(notifications).getAllNotifications();
    assertEquals(1, all.size());
    Notification shown = all.get(0);
    assertEquals("veltario-ofertas", shown.getChannelId());
    assertEquals("Nuevo pedido", shown.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Tacos Don Beto · 1.3 km · $45.50", shown.extras.getString(Notification.EXTRA_TEXT));
    assertEquals("Aceptar", shown.actions[0].title.toString());
    assertEquals("Ver", shown.actions[1].title.toString());
    // The timeout is the time left until expiry: a little under 60 s once delivery has taken some
    // time, and never more than 60 s.
    assertTrue(shown.getTimeoutAfter() > 55_000 && shown.getTimeoutAfter() <= 60_000);
    Intent acceptIntent = shadowOf(shown.actions[0].actionIntent).getSavedIntent();
    assertEquals("a-1", acceptIntent.getStringExtra(OfferNotification.EXTRA_ASSIGNMENT_ID));
    assertEquals(expiresAt, acceptIntent.getLongExtra(OfferNotification.EXTRA_EXPIRES_AT, 0));
    assertEquals(OfferNotification.notificationId("a-1"), acceptIntent.getIntExtra(OfferNotification.EXTRA_NOTIFICATION_ID, 0));
    await(() -> String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).contains("\"assignmentId\":\"a-1\""));
    assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("\"callbackId\":\"7\""));
  }

  @Test
  public void acceptingFromTheNotificationAcceptsTheOffer() throws Exception {
    api.signIn("session-a", "driver-a");
    signIn("session-a");
    CourierApiStub.Offer atApi = api.addOffer("a-2", System.currentTimeMillis() + 60_000);
    deliver(offer("a-2", System.currentTimeMillis() + 60_000).build());

    assertEquals("Pedido aceptado", accept("a-2"));
    assertEquals("driver-a", atApi.acceptedBy());
    // The idempotency key sent for a notification accept is notif- followed by the assignment id.
    assertEquals("notif-a-2", atApi.idempotencyKey());
  }

  @Test
  public void theNotificationShowsEachOutcome() throws Exception {
    long inAMinute = System.currentTimeMillis() + 60_000;
    api.signIn("session-b", "driver-b");
    api.signIn("session-c", "driver-c");
    signIn("session-b");

    api.addOffer("taken", inAMinute);
    // Another driver accepts first, directly and with an allowed Origin and a key, so the server
    // already holds the offer as taken when driver-b taps.
    HttpURLConnection otherDriver = (HttpURLConnection) new URL(OfferNotification.API_BASE + "/driver/offers/taken/accept").openConnection();
    otherDriver.setRequestMethod("POST");
    otherDriver.setRequestProperty("Cookie", "local_session=session-c");
    otherDriver.setRequestProperty("Origin", OfferNotification.WEB_ORIGIN);
    otherDriver.setRequestProperty("Idempotency-Key", "other-device");
    assertEquals(200, otherDriver.getResponseCode());
    deliver(offer("taken", inAMinute).build());
    assertEquals("Otro repartidor tomó este pedido", accept("taken"));

    // The offer has expired only at the server; the push still promises a minute, so a
    // notification is shown and the server answers 409 without the taken code.
    api.addOffer("expired", System.currentTimeMillis() - 1);
    deliver(offer("expired", inAMinute).build());
    assertEquals("La oferta ya venció", accept("expired"));

    // With no cookie the server answers 401, which shows as the no-connection text.
    CookieManager.getInstance().removeAllCookies(null);
    api.addOffer("no-session", inAMinute);
    deliver(offer("no-session", inAMinute).build());
    assertEquals("Sin conexión. Abre la app para aceptar.", accept("no-session"));
  }

  @Test
  public void incompleteMalformedOrExpiredOffersMakeNoNotification() throws Exception {
    long inAMinute = System.currentTimeMillis() + 60_000;
    // b-1 lacks the merchant name; b-2 has a non-numeric distance, b-3 a negative pay, b-4 an
    // expiry already past, and b-5 a different message type.
    deliver(new RemoteMessage.Builder("100000000000@fcm.googleapis.com").addData("type", "DELIVERY_OFFER_RECEIVED")
      .addData("assignmentId", "b-1").addData("distancia", "10").addData("pago", "10")
      .addData("expiresAtMillis", String.valueOf(inAMinute)).build());
    deliver(offer("b-2", inAMinute).addData("distancia", "cerca").build());
    deliver(offer("b-3", inAMinute).addData("pago", "-5").build());
    deliver(offer("b-4", System.currentTimeMillis() - 1).build());
    deliver(offer("b-5", inAMinute).addData("type", "CHAT_MESSAGE").build());

    assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
  }

  @Test
  public void distanceAndPayText() {
    // Traced: below 1000 m stays in metres; 1250 m is 1.25 km, shown with one decimal as 1.3; 1960
    // m rounds to 2.0 and drops the .0; 12400 m shows whole kilometres. Pay is in cents: 1205
    // keeps its leading zero as $12.05, and a whole 1200 drops the decimals.
    assertEquals("850 m", OfferNotification.formatDistance(850));
    assertEquals("1.3 km", OfferNotification.formatDistance(1250));
    assertEquals("2 km", OfferNotification.formatDistance(1960));
    assertEquals("12 km", OfferNotification.formatDistance(12400));
    assertEquals("$12.50", OfferNotification.formatPay(1250));
    assertEquals("$12.05", OfferNotification.formatPay(1205));
    assertEquals("$12", OfferNotification.formatPay(1200));
  }

  @Test
  public void acceptResultTextForEachAnswer() {
    // 201, like the 200 in the accept test, means accepted. 409 counts as taken only with the
    // taken code, and otherwise as expired, like 404. 401, or no status at all, means no
    // connection.
    assertEquals(OfferNotification.RESULT_ACCEPTED, OfferNotification.acceptResultText(201, ""));
    assertEquals(OfferNotification.RESULT_TAKEN,
      OfferNotification.acceptResultText(409, "{\"code\":\"OFFER_TAKEN_BY_ANOTHER_DRIVER\"}"));
    assertEquals(OfferNotification.RESULT_EXPIRED, OfferNotification.acceptResultText(409, null));
    assertEquals(OfferNotification.RESULT_EXPIRED, OfferNotification.acceptResultText(404, ""));
    assertEquals(OfferNotification.RESULT_NO_CONNECTION, OfferNotification.acceptResultText(401, ""));
    assertEquals(OfferNotification.RESULT_NO_CONNECTION, OfferNotification.acceptResultText(null, null));
  }
}
