/*
 * Gives the signature tests a real signer to compare against: signer() derives the expected digest
 * from the same PKCS12 key that signs SIGNED, and the two shadows are registered by the tests that
 * list them in their Robolectric config. PackagesTest and InstallResultActivityTest both pass
 * signer() where a signer string is expected.
 */
package com.elmerel.setup;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.MessageDigest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The APK that the build signs with the test key (target/signed.apk, the app's own resources), its
 * signer's SHA-256, and the two shadows that let Robolectric read an APK's signer as a device does.
 */
final class Apks {
  static final String SIGNED = "target/signed.apk";

  /**
   * Loads the keystore, hashes the DER encoding of the certificate under the "stub" alias and
   * hex-encodes it, so the result has the same 64-character lowercase form that Packages.signed
   * compares with Downloads.sha256.
   */
  static String signer() throws Exception {
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (FileInputStream input = new FileInputStream("target/stub.p12")) {
      keys.load(input, "changeit".toCharArray());
    }
    byte[] digest = MessageDigest.getInstance("SHA-256").digest(keys.getCertificate("stub").getEncoded());
    StringBuilder hex = new StringBuilder();
    // %02x keeps leading zeros, so a byte 0x05 gives "05" and the string is always 64 characters
    // long.
    for (byte b : digest) hex.append(String.format("%02x", b));
    return hex.toString();
  }

  @Implements(className = "android.os.incremental.IncrementalManager", isInAndroidSdk = false)
  public static class IncrementalShadow {
    @Implementation
    protected static boolean isIncrementalFileFd(FileDescriptor fd) {
      // Every descriptor is reported as incremental, whatever file it refers to.
      return true;
    }
  }

  @Implements(SigningInfo.class)
  public static class SigningInfoShadow {
    @RealObject private SigningInfo real;

    @Implementation
    protected Signature[] getApkContentsSigners() {
      // The reflector with @Direct calls the framework's own method rather than this shadow, so
      // the call does not recurse into itself.
      return reflector(Real.class, real).getApkContentsSigners();
    }

    @ForType(SigningInfo.class)
    interface Real {
      @Direct
      Signature[] getApkContentsSigners();
    }
  }
}
