// Stand-in for the app's outside HTTP hosts: the map tile servers (listed in online_maps.xml),
// the SRTM host (www.viewfinderpanoramas.org, dem3/<area>.zip) and the GeoNames host
// (download.geonames.org, export/dump/<CC>.zip). A plain test server, not any of those services.
//
// Serves the files under a root folder by request path, on 127.0.0.1. Requests to the
// hard-coded hosts arrive in proxy form when the JVM's http.proxyHost/http.proxyPort point here;
// the path is the same either way. A missing <z>/<x>/<y>.png is drawn at request time.
package org.normelia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class StubServer {

  private static final Pattern TILE = Pattern.compile(".*/(\\d+)/(\\d+)/(\\d+)\\.png$");
  private static final int TILE_SIZE = 256;
  private static final int BORDER = 4;

  private final File root;
  private final HttpServer server;
  private final ExecutorService executor;

  private StubServer(File root, int port) throws IOException {
    this.root = root;
    server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
    server.createContext("/", this::handle);
    // A pool, so that a client that does not read its body does not hold up the others.
    executor = Executors.newCachedThreadPool(r -> {
      Thread t = new Thread(r, "StubServer");
      t.setDaemon(true);
      return t;
    });
    server.setExecutor(executor);
    server.start();
  }

  /**
   * Starts a server on 127.0.0.1 serving the files under root; port 0 picks a free port.
   */
  public static StubServer start(File root, int port) throws IOException {
    return new StubServer(root, port);
  }

  /** The port actually bound. */
  public int getPort() {
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
    executor.shutdownNow();
  }

  private void handle(HttpExchange exchange) throws IOException {
    try {
      // Origin form "/a/b" and proxy form "http://host/a/b" give the same path.
      String path = exchange.getRequestURI().getPath();
      File file = new File(root, path);
      byte[] body = null;
      if (file.isFile()) {
        body = Files.readAllBytes(file.toPath());
      } else {
        Matcher m = TILE.matcher(path);
        if (m.matches()) {
          body = tile(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
          exchange.getResponseHeaders().set("Content-Type", "image/png");
        }
      }
      if (body == null) {
        exchange.sendResponseHeaders(404, -1);
        return;
      }
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    } finally {
      exchange.close();
    }
  }

  /** A tile of one colour derived from z, x, y, with a darker border. */
  private static byte[] tile(int z, int x, int y) throws IOException {
    int r = (z * 53 + x * 17) & 0xFF;
    int g = (z * 29 + y * 23) & 0xFF;
    int b = (x * 41 + y * 11 + 128) & 0xFF;
    int fill = (r << 16) | (g << 8) | b;
    int border = ((r / 2) << 16) | ((g / 2) << 8) | (b / 2);
    BufferedImage img = new BufferedImage(TILE_SIZE, TILE_SIZE, BufferedImage.TYPE_INT_RGB);
    for (int py = 0; py < TILE_SIZE; py++) {
      for (int px = 0; px < TILE_SIZE; px++) {
        boolean edge = px < BORDER || py < BORDER || px >= TILE_SIZE - BORDER || py >= TILE_SIZE - BORDER;
        img.setRGB(px, py, edge ? border : fill);
      }
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ImageIO.write(img, "png", bytes);
    return bytes.toByteArray();
  }
}
