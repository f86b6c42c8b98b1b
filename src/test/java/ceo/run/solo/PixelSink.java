package ceo.run.solo;

import ceo.run.solo.pixel.RunPixelConfig;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The tests' beacon: a server on the loopback port of RunPixelConfig.baseUrl() (the test command's
 * -Dpixel.endpoint) that keeps the decoded query of each pixel, started once per test JVM.
 */
final class PixelSink {
  private static PixelSink instance;
  private final List<Map<String, String>> pixels = new CopyOnWriteArrayList<>();

  private PixelSink() {}

  static synchronized PixelSink start() throws IOException {
    if (instance != null) return instance;
    URI endpoint = URI.create(RunPixelConfig.baseUrl());
    PixelSink sink = new PixelSink();
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", endpoint.getPort()), 0);
    server.createContext(endpoint.getPath(), exchange -> {
      Map<String, String> pixel = new HashMap<>();
      for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
        String[] parts = pair.split("=", 2);
        pixel.put(parts[0], URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
      }
      sink.pixels.add(pixel);
      exchange.sendResponseHeaders(204, -1);
      exchange.close();
    });
    server.start();
    instance = sink;
    return sink;
  }

  /** Waits up to five seconds for the first pixel that has each given name=value pair. */
  Map<String, String> await(String... nameValues) throws InterruptedException {
    for (int i = 0; i < 500; i++) {
      for (Map<String, String> pixel : pixels) {
        if (matches(pixel, nameValues)) return pixel;
      }
      Thread.sleep(10);
    }
    throw new AssertionError("no pixel with " + String.join(",", nameValues) + " in " + pixels);
  }

  long count(String... nameValues) {
    return pixels.stream().filter(pixel -> matches(pixel, nameValues)).count();
  }

  private static boolean matches(Map<String, String> pixel, String[] nameValues) {
    for (int i = 0; i < nameValues.length; i += 2) {
      if (!nameValues[i + 1].equals(pixel.get(nameValues[i]))) return false;
    }
    return true;
  }
}
