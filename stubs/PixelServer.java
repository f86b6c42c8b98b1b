/*
 * Stand-in for the pixel beacon server, which cannot be had here. It answers each GET of
 * /pixel.jpg with 204 and prints each pixel it receives as one line: its decoded query
 * parameters, name=value, separated by tabs. Run: java stubs/PixelServer.java PORT
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.StringJoiner;

public final class PixelServer {
  public static void main(String[] args) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
    server.createContext("/pixel.jpg", exchange -> {
      StringJoiner line = new StringJoiner("\t");
      String query = exchange.getRequestURI().getRawQuery();
      for (String pair : query == null ? new String[0] : query.split("&")) {
        line.add(URLDecoder.decode(pair, StandardCharsets.UTF_8));
      }
      System.out.println(line);
      exchange.sendResponseHeaders(204, -1);
      exchange.close();
    });
    server.start();
    System.out.println("pixel server on 127.0.0.1:" + args[0]);
  }
}
