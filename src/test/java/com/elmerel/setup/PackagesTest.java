/*
 * Checks ArchiveRules.apks on small zip bundles built on the fly, then Packages.verify and
 * Packages.installed against the signed test APK. That APK carries the app's own package name and
 * version code 1, so each failing case changes exactly one of package, version or signer. The Apks
 * shadows are listed so the APK's signer can be read.
 */
package com.elmerel.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = {Apks.IncrementalShadow.class, Apks.SigningInfoShadow.class})
public class PackagesTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final File apk = new File(Apks.SIGNED);

  // Each entry gets a single byte. ZipFile reads sizes from the central directory, where
  // ZipOutputStream records them, so every entry has a known size and is not refused as having an
  // unknown one.
  private static ZipFile bundle(String... names) throws Exception {
    File file = File.createTempFile("bundle", ".apks");
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
      for (String name : names) {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(1);
      }
    }
    return new ZipFile(file);
  }

  @Test
  public void bundleGivesItsTopLevelApks() throws Exception {
    // toc.pb is skipped because it does not end in .apk, leaving the base and the split, 2
    // entries.
    assertEquals(2, ArchiveRules.apks(bundle("base.apk", "split_config.arm64_v8a.apk", "toc.pb"), "base.apk").size());
    // Splits alone are refused because the base named by the caller is missing.
    assertThrows(SecurityException.class, () -> ArchiveRules.apks(bundle("split_config.arm64_v8a.apk"), "base.apk"));
    // A nested name is refused even though the base is present, since the check runs before the
    // base is found.
    assertThrows(SecurityException.class, () -> ArchiveRules.apks(bundle("base.apk", "splits/base-master.apk"), "base.apk"));
  }

  @Test
  public void verifyAcceptsOnlyThatPackageVersionAndSigner() throws Exception {
    String signer = Apks.signer();
    // An exact match returns without throwing; each following call changes one field and must
    // throw.
    Packages.verify(app, apk, app.getPackageName(), 1, signer);
    assertThrows(SecurityException.class, () -> Packages.verify(app, apk, app.getPackageName(), 1, "0".repeat(64)));
    assertThrows(SecurityException.class, () -> Packages.verify(app, apk, app.getPackageName(), 2, signer));
    assertThrows(SecurityException.class, () -> Packages.verify(app, apk, Config.GAME_PACKAGE, 1, signer));
  }

  @Test
  public void installedNeedsTheVersionAndSigner() throws Exception {
    String signer = Apks.signer();
    String name = app.getPackageName();
    // The archive info, with its signing certificates, is put into the shadow package manager as
    // an installed package.
    shadowOf(app.getPackageManager()).installPackage(
      app.getPackageManager().getPackageArchiveInfo(Apks.SIGNED, PackageManager.GET_SIGNING_CERTIFICATES));
    assertTrue(Packages.installed(app, name, 1, signer));
    // installed needs at least the given version code, so version 1 fails a request for 2. An
    // unknown package name falls into NameNotFoundException and gives false.
    assertFalse(Packages.installed(app, name, 2, signer));
    assertFalse(Packages.installed(app, name, 1, "0".repeat(64)));
    assertFalse(Packages.installed(app, Config.GAME_PACKAGE, 1, signer));
  }
}
