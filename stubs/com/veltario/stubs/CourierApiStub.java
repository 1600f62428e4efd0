/*
 * Runs an HTTPS server on the loopback address, started by the constructor and stopped by close,
 * whose one handler takes every path under /driver/. A request finds its driver by looking up the
 * local_session cookie in sessions, then that driver id in drivers, and is refused with 401, 404
 * or 403 in that order; 403 covers a BLOCKED driver or a non-GET request whose Origin is not
 * APP_ORIGIN. Callers set up state with signIn and addOffer and read back Driver fields and an
 * Offer's winner. Accepting needs an Idempotency-Key header; under the offer's lock, the first
 * driver to accept before expiry wins and gets the same body on repeats, while others get 409.
 */
package com.veltario.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Security;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the courier API at https://api.courier.example, which can't be had here. It serves the
 * four endpoints that the app calls over HTTPS on this machine's port 443, from state that the calls
 * change: drivers known by their local_session cookie, and delivery offers. The key store comes from
 * the system properties javax.net.ssl.keyStore and javax.net.ssl.keyStorePassword; the JVM's
 * jdk.net.hosts.file setting points api.courier.example at 127.0.0.1.
 */
public final class CourierApiStub implements AutoCloseable {
  public static final String APP_ORIGIN = "https://app.courier.example";

  public static final class Driver {
    public volatile String administrativeStatus = "ACTIVE";
    public volatile String availabilityStatus = "AVAILABLE";
    /** The current delivery as JSON, or null when the driver has none. */
    public volatile String currentDelivery;
    /** The bodies of PUT /driver/location, in order. */
    public final List<String> locations = new CopyOnWriteArrayList<>();
  }

  public static final class Offer {
    final long expiresAtMillis;
    volatile String acceptedBy;
    volatile String idempotencyKey;
    volatile String acceptedBody;

    Offer(long expiresAtMillis) {
      this.expiresAtMillis = expiresAtMillis;
    }

    public String acceptedBy() {
      return acceptedBy;
    }

    public String idempotencyKey() {
      return idempotencyKey;
    }
  }

  private final Map<String, String> sessions = new ConcurrentHashMap<>();
  private final Map<String, Driver> drivers = new ConcurrentHashMap<>();
  private final Map<String, Offer> offers = new ConcurrentHashMap<>();
  private final HttpsServer server;

  public CourierApiStub() throws Exception {
    KeyStore keys = KeyStore.getInstance("PKCS12");
    char[] password = System.getProperty("javax.net.ssl.keyStorePassword").toCharArray();
    try (InputStream input = new FileInputStream(System.getProperty("javax.net.ssl.keyStore"))) {
      keys.load(input, password);
    }
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(keys, password);
    // The JDK's HTTPS server fails with SunJSSE once Conscrypt (which Robolectric installs) is first.
    SSLContext tls = Security.getProvider("Conscrypt") != null
      ? SSLContext.getInstance("TLS", "Conscrypt")
      : SSLContext.getInstance("TLS");
    tls.init(keyManagers.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/driver/", this::handle);
    server.start();
  }

  /** Adds a driver signed in with the given local_session value, under the given driver id. */
  public Driver signIn(String session, String driverId) {
    sessions.put(session, driverId);
    return drivers.computeIfAbsent(driverId, id -> new Driver());
  }

  /** Removes the driver's record; its sessions stay known. */
  public void removeDriver(String driverId) {
    drivers.remove(driverId);
  }

  public Offer addOffer(String assignmentId, long expiresAtMillis) {
    Offer offer = new Offer(expiresAtMillis);
    offers.put(assignmentId, offer);
    return offer;
  }

  private void handle(HttpExchange exchange) throws IOException {
    try (exchange) {
      String method = exchange.getRequestMethod();
      String path = exchange.getRequestURI().getPath();
      String driverId = sessions.get(session(exchange.getRequestHeaders().getFirst("Cookie")));
      if (driverId == null) {
        respond(exchange, 401, "{\"code\":\"UNAUTHENTICATED\"}");
        return;
      }
      Driver driver = drivers.get(driverId);
      if (driver == null) {
        respond(exchange, 404, "{\"code\":\"DRIVER_NOT_FOUND\"}");
        return;
      }
      if ("BLOCKED".equals(driver.administrativeStatus)
          || (!"GET".equals(method) && !APP_ORIGIN.equals(exchange.getRequestHeaders().getFirst("Origin")))) {
        respond(exchange, 403, "{\"code\":\"FORBIDDEN\"}");
        return;
      }
      if ("GET".equals(method) && "/driver/me".equals(path)) {
        respond(exchange, 200, "{\"administrativeStatus\":\"" + driver.administrativeStatus
          + "\",\"availabilityStatus\":\"" + driver.availabilityStatus + "\"}");
      } else if ("GET".equals(method) && "/driver/deliveries/current".equals(path)) {
        String delivery = driver.currentDelivery;
        respond(exchange, delivery == null ? 404 : 200, delivery == null ? "{\"code\":\"NO_DELIVERY\"}" : delivery);
      } else if ("PUT".equals(method) && "/driver/location".equals(path)) {
        driver.locations.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        respond(exchange, 204, null);
      } else if ("POST".equals(method) && path.matches("/driver/offers/[^/]+/accept")) {
        accept(exchange, driverId, path.split("/")[3]);
      } else {
        respond(exchange, 404, "{\"code\":\"NOT_FOUND\"}");
      }
    }
  }

  private void accept(HttpExchange exchange, String driverId, String assignmentId) throws IOException {
    String key = exchange.getRequestHeaders().getFirst("Idempotency-Key");
    Offer offer = offers.get(assignmentId);
    if (key == null || key.isEmpty()) {
      respond(exchange, 400, "{\"code\":\"IDEMPOTENCY_KEY_REQUIRED\"}");
    } else if (offer == null) {
      respond(exchange, 404, "{\"code\":\"OFFER_NOT_FOUND\"}");
    } else {
      synchronized (offer) {
        if (offer.acceptedBy == null && System.currentTimeMillis() < offer.expiresAtMillis) {
          // The first driver wins.
          offer.acceptedBy = driverId;
          offer.idempotencyKey = key;
          offer.acceptedBody = "{\"assignmentId\":\"" + assignmentId + "\",\"status\":\"ACCEPTED\"}";
        }
        if (driverId.equals(offer.acceptedBy)) {
          // The winner's repeat gets its first answer again.
          respond(exchange, 200, offer.acceptedBody);
        } else if (offer.acceptedBy != null) {
          respond(exchange, 409, "{\"code\":\"OFFER_TAKEN_BY_ANOTHER_DRIVER\"}");
        } else {
          respond(exchange, 409, "{\"code\":\"OFFER_EXPIRED\"}");
        }
      }
    }
  }

  private static String session(String cookieHeader) {
    if (cookieHeader == null) return null;
    for (String pair : cookieHeader.split(";")) {
      String cookie = pair.trim();
      if (cookie.startsWith("local_session=")) return cookie.substring("local_session=".length());
    }
    return null;
  }

  private static void respond(HttpExchange exchange, int status, String body) throws IOException {
    byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream output = exchange.getResponseBody()) {
      output.write(bytes);
    }
  }

  @Override
  public void close() {
    server.stop(0);
  }
}
