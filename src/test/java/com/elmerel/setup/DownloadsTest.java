/*
 * Exercises Downloads.download against the local HTTPS server that Hosts starts, cutting transfers
 * by throwing from the Progress callback, and checks the host rule in Downloads.trusted. Each test
 * writes the same artifact file in the setup downloads directory, and its bytes come from a seeded
 * Random so runs repeat.
 */
package com.elmerel.setup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InterruptedIOException;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
  private static final String URL = "https://downloads.example/test/file.bin";
  private final File file = SetupState.artifact(RuntimeEnvironment.getApplication(), "file.bin");

  /**
   * A fixed seed gives the same bytes on every run, and different seeds give different content,
   * which changedFileStartsOver needs to tell the two bodies apart.
   */
  private static byte[] data(int size, long seed) {
    byte[] data = new byte[size];
    new Random(seed).nextBytes(data);
    return data;
  }

  @Test
  public void cutDownloadResumesWithARangedRequest() throws Exception {
    byte[] data = data(1_000_000, 1);
    Hosts.put(URL, data);
    // Throwing on the first progress call stops after one chunk has been written, so download
    // never renames the .part file and leaves the .etag in place for the next call.
    assertThrows(InterruptedIOException.class, () -> Downloads.download(URL, file, data.length, "", (read, total) -> {
      throw new InterruptedIOException();
    }));
    long cut = new File(file + ".part").length();
    assertTrue(cut > 0 && new File(file + ".etag").isFile());

    // A one-element array lets the lambda record the first value it sees.
    long[] first = {-1};
    Downloads.download(URL, file, data.length, "", (read, total) -> {
      if (first[0] < 0) first[0] = read;
    });
    // The first read already counts the bytes kept from before.
    assertTrue(first[0] > cut);
    assertArrayEquals(data, Files.readAllBytes(file.toPath()));
    assertFalse(new File(file + ".part").exists() || new File(file + ".etag").exists());
  }

  @Test
  public void changedFileStartsOver() throws Exception {
    Hosts.put(URL, data(1_000_000, 2));
    // After the cut the served body changes, so the test expects the server to answer If-Range
    // with a full 200; download then resets read to 0 and overwrites .part, ending at exactly
    // 900,000 bytes.
    assertThrows(InterruptedIOException.class, () -> Downloads.download(URL, file, 1_000_000, "", (read, total) -> {
      throw new InterruptedIOException();
    }));
    byte[] changed = data(900_000, 3);
    Hosts.put(URL, changed);
    Downloads.download(URL, file, changed.length, "", (read, total) -> { });
    assertArrayEquals(changed, Files.readAllBytes(file.toPath()));
  }

  @Test
  public void hashMismatchDropsTheFile() throws Exception {
    byte[] data = data(1000, 4);
    Hosts.put(URL, data);
    // Any digest other than the data's makes download delete the finished file before it throws.
    assertThrows(SecurityException.class, () -> Downloads.download(URL, file, data.length, "0".repeat(64), (read, total) -> { }));
    assertFalse(file.exists());
  }

  @Test
  public void onlyHttpsOnTheTwoHostsIsTrusted() {
    assertTrue(Downloads.trusted("https://api.release-host.example/agent.apk"));
    assertTrue(Downloads.trusted("https://downloads.example/agent.apk"));
    assertFalse(Downloads.trusted("http://api.release-host.example/agent.apk"));
    // trusted compares whole host names with equals, so a host that only begins with the release
    // host is refused; the plain-http case fails on the scheme check.
    assertFalse(Downloads.trusted("https://api.release-host.example.evil/agent.apk"));
  }
}
