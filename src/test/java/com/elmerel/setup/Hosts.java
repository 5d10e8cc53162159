package com.elmerel.setup;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;

/**
 * Runs the download stand-in, stubs/FileServer.java, once for the tests and puts files on it.
 */
final class Hosts {
  private static final File ROOT = new File("target/www").getAbsoluteFile();
  private static Process server;

  /** Serves data at the path of url, starting the server on first use. */
  static void put(String url, byte[] data) throws Exception {
    // Only the path of url is used, so every host is served from the same folder.
    File file = new File(ROOT, URI.create(url).getPath());
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), data);
    // The file is written even when the server already runs, so a later put replaces what it
    // serves.
    if (server != null) return;
    server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "stubs/FileServer.java",
      ROOT.getPath(), "target/stub.p12", "changeit").inheritIO().start();
    // Stops the server when the test JVM exits.
    Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
    for (int tries = 0; ; tries++) {
      // Polls local port 443 every 100 ms, 200 times, so about 20 s, until the server accepts.
      try (Socket socket = new Socket("127.0.0.1", 443)) {
        return;
      } catch (IOException e) {
        if (tries == 200) throw e;
        Thread.sleep(100);
      }
    }
  }
}
