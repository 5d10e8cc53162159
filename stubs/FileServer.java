/*
 * Stand-in for the two download hosts, the game's file host (downloads.example) and the agent's
 * release host (api.release-host.example), which can't be reached here. It serves a folder over
 * HTTPS on 127.0.0.1:443, each file at its path under the folder, with ETag, Range and If-Range so
 * that downloads resume as they would against the real hosts. The app finds it through
 * -Djdk.net.hosts.file=stubs/hosts and trusts its key through the trust store that the build makes.
 *
 * java stubs/FileServer.java FOLDER KEYSTORE PASSWORD
 */
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class FileServer {
  public static void main(String[] args) throws Exception {
    Path root = Path.of(args[0]).toAbsolutePath().normalize();
    char[] password = args[2].toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream input = Files.newInputStream(Path.of(args[1]))) {
      keys.load(input, password);
    }
    KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    factory.init(keys, password);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(factory.getKeyManagers(), null, null);
    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 16);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.createContext("/", exchange -> {
      try (exchange) {
        Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
          exchange.sendResponseHeaders(404, -1);
          return;
        }
        long length = Files.size(file);
        String tag = "\"" + Long.toHexString(Files.getLastModifiedTime(file).toMillis()) + "-" + Long.toHexString(length) + "\"";
        exchange.getResponseHeaders().set("ETag", tag);
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        // Only the open range "bytes=N-" that resuming clients send; If-Range with another ETag
        // gets the whole file.
        String range = exchange.getRequestHeaders().getFirst("Range");
        String ifRange = exchange.getRequestHeaders().getFirst("If-Range");
        long start = 0;
        if (range != null && range.matches("bytes=\\d+-") && (ifRange == null || ifRange.equals(tag))) {
          start = Long.parseLong(range.substring(6, range.length() - 1));
          if (start >= length) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
            exchange.sendResponseHeaders(416, -1);
            return;
          }
          exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (length - 1) + "/" + length);
        }
        exchange.sendResponseHeaders(start > 0 ? 206 : 200, length == 0 ? -1 : length - start);
        try (InputStream input = Files.newInputStream(file); OutputStream output = exchange.getResponseBody()) {
          input.skipNBytes(start);
          input.transferTo(output);
        }
      }
    });
    server.start();
    System.out.println("Serving " + root + " on https://127.0.0.1:443");
  }
}
