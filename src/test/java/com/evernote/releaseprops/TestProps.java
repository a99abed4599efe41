/*
 * Test helpers for the release-property tests. They write property values straight into the loaded
 * ReleaseProperties maps, wait for the app's background threads, and run loopback HTTP servers
 * that serve release XML. Values written by set last only until reset, because reset drops the
 * loaded instance. Servers started by serve stay up until reset stops them, so every test should
 * call reset when it finishes.
 */
package com.evernote.releaseprops;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evernote.widget.WidgetTestSupport;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.RuntimeEnvironment;

/** Release properties, threads and a release-XML server for the install and update tests. */
public final class TestProps {

  /**
   * Every server started by serve, kept so reset can stop them all. The list is static, so it
   * outlives a single test until reset clears it.
   */
  private static final List<HttpServer> servers = new ArrayList<>();

  /** Puts a value in one property file, as its line "<appKey>.<key>=value" would. */
  public static void set(PropertyFile file, AppVariant app, LookupKey key, String value) {
    // The casts assume that propertySets holds PropertiesSet values and propertyMap holds
    // AppProperties values. The entry is stored under key.getKey().
    PropertiesSet set = (PropertiesSet) ReleaseProperties.getInstance(RuntimeEnvironment.getApplication()).propertySets.get(file);
    ((AppProperties) set.propertyMap.get(app)).properties.put(key.getKey(), value);
  }

  /** Starts from a fresh process state, so that the next use reads the files anew, and stops the servers. */
  public static void reset() throws Exception {
    // Threads are joined first so that no install or update thread is still running against the
    // state that is about to be reset.
    awaitThreads();
    WidgetTestSupport.resetProcess();
    servers.forEach(s -> s.stop(0));
    servers.clear();
  }

  /** Runs the main looper, waits for the app's own threads (install, update, property loader), runs it again. */
  public static void awaitThreads() throws InterruptedException {
    shadowOf(Looper.getMainLooper()).idle();
    // Only threads whose class name starts with the app's package prefix are joined, each for at
    // most 10 seconds. A thread still running after that is left running.
    for (Thread t : Thread.getAllStackTraces().keySet()) {
      if (t.getClass().getName().startsWith("com.evernote.")) {
        t.join(10000);
      }
    }
    // This second idle runs main-looper work that the joined threads posted before they ended.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Serves body (status 200) or a 404 when body is null at the returned URL on 127.0.0.1; counts requests in hits. */
  public static String serve(String body, AtomicInteger hits) throws Exception {
    // Port 0 lets the system pick a free port, which the return line reads back.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      hits.incrementAndGet();
      byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
      // A length of -1 tells HttpServer that no body follows; it is used for the 404 and for an
      // empty body. Otherwise the exact byte count is sent.
      exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
      exchange.getResponseBody().write(bytes);
      exchange.close();
    });
    server.start();
    servers.add(server);
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/release.xml";
  }

  /** A release XML announcing versionCode, to be fetched from updateUrl. */
  public static String release(int versionCode, String updateUrl) {
    // versionName repeats the code, so release(5, u) gives versionName="5" versionCode="5".
    return "<?xml version=\"1.0\"?><release platform=\"android\" versionName=\"" + versionCode
        + "\" versionCode=\"" + versionCode + "\" updateUrl=\"" + updateUrl + "\"/>";
  }
}
