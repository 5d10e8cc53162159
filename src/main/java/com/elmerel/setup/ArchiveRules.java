package com.elmerel.setup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Picks the APKs of a downloaded bundle that go into one install session.
 */
final class ArchiveRules {
  private ArchiveRules() {
  }

  /**
   * Top-level ".apk" entries, base among them. Each name becomes a session write name and each
   * recorded size the exact length copied, so a nested name or an unknown size is refused.
   */
  static List<ZipEntry> apks(ZipFile zip, String base) {
    List<ZipEntry> apks = new ArrayList<>();
    boolean found = false;
    for (ZipEntry entry : Collections.list(zip.entries())) {
      String name = entry.getName();
      if (!name.endsWith(".apk")) continue;
      // Either separator makes a name point into a folder, and a session write name must be a
      // plain file name. A size of -1 means the zip did not record it, and the exact length copied
      // must be known.
      if (name.contains("/") || name.contains("\\") || entry.getSize() < 0) {
        throw new SecurityException("Invalid APK entry " + name);
      }
      // Base must be among the entries. Split APKs alone are refused below.
      found |= name.equals(base);
      apks.add(entry);
    }
    if (!found) throw new SecurityException("Missing " + base);
    return apks;
  }
}
