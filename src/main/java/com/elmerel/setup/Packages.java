package com.elmerel.setup;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.File;

/**
 * Package name, version code and signer checks for installed packages and downloaded APKs.
 */
final class Packages {
  // Signing certificates are reported through SigningInfo from API 28 on.
  private static final int FLAGS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
    ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;

  private Packages() {
  }

  /**
   * True when the package is installed at version code at least code and signed by signer, the
   * lowercase hex SHA-256 of its certificate.
   */
  static boolean installed(Context context, String packageName, long code, String signer) {
    try {
      PackageInfo info = context.getPackageManager().getPackageInfo(packageName, FLAGS);
      // At least code, so a newer installed version also passes. By contrast, verify needs the
      // exact code.
      return version(info) >= code && signed(info, signer);
    } catch (PackageManager.NameNotFoundException e) {
      // A package that is not installed gives false.
      return false;
    }
  }

  /**
   * Accepts only an APK of exactly that package, version code and signer.
   */
  static void verify(Context context, File apk, String packageName, long code, String signer) {
    PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apk.getPath(), FLAGS);
    // A file that cannot be read as an APK gives null and is refused like any mismatch.
    if (info == null || !packageName.equals(info.packageName) || version(info) != code || !signed(info, signer)) {
      throw new SecurityException("APK is not " + packageName + " " + code);
    }
  }

  private static long version(PackageInfo info) {
    // Before API 28, only the int versionCode is available.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
  }

  private static boolean signed(PackageInfo info, String signer) {
    Signature[] signatures = Build.VERSION.SDK_INT < Build.VERSION_CODES.P ? info.signatures
      : info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners();
    // Exactly one signer is required. Having none or several is refused.
    if (signatures == null || signatures.length != 1) return false;
    // The certificate is hashed like a download: 64 lowercase hex digits, compared with signer.
    return signer.equals(Downloads.sha256(signatures[0].toByteArray()));
  }
}
