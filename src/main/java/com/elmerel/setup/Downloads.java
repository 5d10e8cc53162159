package com.elmerel.setup;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * HTTPS downloads that resume: partial data stays in name.part and the server's ETag in
 * name.etag until the file is complete.
 */
final class Downloads {
  private static final String RELEASE_HOST = "api.release-host.example";

  private Downloads() {
  }

  /**
   * Called after each read with the bytes read so far and the expected total; it may throw to stop
   * the download.
   */
  interface Progress {
    void update(long read, long total) throws IOException;
  }

  /**
   * Fetches url into file, which must end exactly bytes long and, when sha256 is not empty, have
   * that lowercase hex SHA-256. A complete file is used as it is.
   */
  static void download(String url, File file, long bytes, String sha256, Progress progress) throws IOException {
    File part = new File(file.getPath() + ".part");
    File etag = new File(file.getPath() + ".etag");
    if (!file.isFile()) {
      // Resumes only when the ETag of the partial data is known; If-Range makes the server send
      // the whole body instead if the file has changed since.
      long read = etag.isFile() ? part.length() : 0;
      HttpURLConnection connection = open(url);
      if (read > 0) {
        connection.setRequestProperty("Range", "bytes=" + read + "-");
        connection.setRequestProperty("If-Range", new String(Files.readAllBytes(etag.toPath()), StandardCharsets.UTF_8));
      }
      try {
        int status = connection.getResponseCode();
        // A full body (200) replaces the partial data. With read back at 0, the part file is
        // opened to overwrite, not to append.
        if (status == HttpURLConnection.HTTP_OK) read = 0;
        else if (status != HttpURLConnection.HTTP_PARTIAL) throw new IOException("HTTP " + status + " for " + url);
        // The tag is stored before any byte is written, so a download cut from here on can resume.
        // Without a tag, a later call starts again at 0.
        String tag = connection.getHeaderField("ETag");
        if (tag == null) etag.delete();
        else Files.write(etag.toPath(), tag.getBytes(StandardCharsets.UTF_8));
        try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(part, read > 0)) {
          byte[] data = new byte[64 * 1024];
          int count;
          while ((count = input.read(data)) != -1) {
            read += count;
            // Checked before the write, so name.part never grows past the expected length.
            if (read > bytes) throw new IOException("Download longer than " + bytes + " bytes");
            output.write(data, 0, count);
            progress.update(read, bytes);
          }
        }
      } finally {
        connection.disconnect();
      }
      // A short body leaves name.part and name.etag in place, and the next call resumes from
      // there.
      if (read != bytes) throw new IOException("Download ended at " + read + " of " + bytes + " bytes");
      // The ETag file is dropped only once the complete file exists. After that the download is
      // skipped and only the hash below runs.
      if (!part.renameTo(file)) throw new IOException("Cannot rename " + part);
      etag.delete();
    }
    // This also runs for a file that was already complete. A mismatch deletes the file, so the
    // next call fetches it anew.
    if (!sha256.isEmpty() && !sha256.equals(sha256(Files.readAllBytes(file.toPath())))) {
      file.delete();
      throw new SecurityException("SHA-256 mismatch for " + url);
    }
  }

  /**
   * The body of a JSON document of at most 64 KiB.
   */
  static String smallJson(String url) throws IOException {
    HttpURLConnection connection = open(url);
    try {
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + connection.getResponseCode());
      try (InputStream input = connection.getInputStream()) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] data = new byte[8192];
        int count;
        while ((count = input.read(data)) != -1) {
          body.write(data, 0, count);
          // Checked after each write, so at most 64 KiB plus one 8 KiB read is held before this
          // fails.
          if (body.size() > 64 * 1024) throw new IOException("JSON larger than 64 KiB");
        }
        return body.toString("UTF-8");
      }
    } finally {
      connection.disconnect();
    }
  }

  /**
   * True only for https on the game's file host or the release host.
   */
  static boolean trusted(String url) {
    // Scheme and host compare whole. A plain http URL, or a host that only begins with a trusted
    // name, gives false. A malformed url throws instead.
    URI uri = URI.create(url);
    return "https".equals(uri.getScheme())
      && (URI.create(Config.GAME_URL).getHost().equals(uri.getHost()) || RELEASE_HOST.equals(uri.getHost()));
  }

  static String sha256(byte[] data) {
    try {
      // BigInteger drops leading zero bytes; %064x pads them back. Without it, a digest starting
      // with 0x00 would give fewer than 64 hex digits.
      return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(data)));
    } catch (NoSuchAlgorithmException e) {
      // Every Java platform must offer SHA-256, so this is not expected to happen.
      throw new IllegalStateException(e);
    }
  }

  private static HttpURLConnection open(String url) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    // Both limits are 30 s, so a stalled host fails with an IOException instead of hanging.
    connection.setConnectTimeout(30_000);
    connection.setReadTimeout(30_000);
    return connection;
  }
}
