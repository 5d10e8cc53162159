package com.elmerel.setup;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.File;

/**
 * The setup state shared by the screen, the service and the install result, kept in one
 * preferences file so each of them can stop and come back at any time.
 */
final class SetupState {
  private SetupState() {
  }

  static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences("setup", Context.MODE_PRIVATE);
  }

  static String phase(Context context) {
    // With no stored phase, setup reads as ready.
    return prefs(context).getString("phase", "ready");
  }

  /**
   * Stores the phase with the message key, detail and percent the screen shows; -1 means unknown
   * progress.
   */
  static void show(Context context, String phase, String message, String detail, int progress) {
    // commit writes synchronously, so the screen, service or result that reads next sees this
    // state.
    prefs(context).edit().putString("phase", phase).putString("message", message).putString("detail", detail)
      .putInt("progress", progress).commit();
  }

  static String text(Context context, String key) {
    // key names a string resource. An unknown key gives id 0, and getString then throws.
    return context.getString(context.getResources().getIdentifier(key, "string", context.getPackageName()));
  }

  static void start(Context context) {
    // startForegroundService needs API 26 or later.
    context.startForegroundService(new Intent(context, SetupService.class));
  }

  static File directory(Context context) {
    File directory = new File(context.getFilesDir(), "downloads");
    // The mkdirs result is ignored, so a directory that already exists is fine.
    directory.mkdirs();
    return directory;
  }

  static File artifact(Context context, String name) {
    return new File(directory(context), name);
  }
}
