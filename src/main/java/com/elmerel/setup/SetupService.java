/*
 * Runs setup as a foreground service on one worker thread. When the game is not installed at the
 * expected version and signer, a run downloads the game bundle, checks the base APK, writes every
 * split into one install session and returns. Otherwise it fetches release data for the agent app,
 * then downloads, checks and installs it, or marks setup done if it is already installed. Each run
 * installs at most one package. The session id, a token and the target package are kept in
 * preferences, so pending can tell whether a committed session still waits for the user and
 * abandon can drop it. A "cancel" intent interrupts the worker. A start request while the worker
 * is alive sets rerun, and the worker's finally block starts setup once more on the main thread.
 */
package com.elmerel.setup;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.URI;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;

public final class SetupService extends Service {
  private static final String CHANNEL = "installation";
  private static final int NOTICE = 41;
  /**
   * Written by the cancel path on the main thread and polled by the worker in show, copy and
   * install, hence volatile.
   */
  private volatile boolean cancelled;
  /**
   * Replaced and cleared only on the main thread; compared in the posted finish block to ignore
   * stale threads.
   */
  private volatile Thread worker;
  /**
   * Read and written only on the main thread: in onStartCommand and in the runnable the worker
   * posts.
   */
  private boolean rerun;
  /**
   * Message key shown when the worker throws anything other than SecurityException; runSetup
   * reassigns it before each step so the error names the step that failed.
   */
  private String failureKey = "download_error";

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int id) {
    // A null intent is treated as a start request.
    if (intent != null && "cancel".equals(intent.getAction())) {
      // Set before interrupting so the worker's catch block sees it and leaves the cancelled phase
      // in place instead of writing an error.
      cancelled = true;
      rerun = false;
      if (worker != null) worker.interrupt();
      abandon(this);
      SetupState.show(this, "cancelled", "cancelled", "", -1);
      stopForeground(true);
      stopSelf();
      return START_NOT_STICKY;
    }
    // Called on every start request, including the one that only sets rerun.
    startForeground(NOTICE, notification());
    if (worker != null && worker.isAlive()) {
      // A setup is already running; start once more after it finishes.
      rerun = true;
      return START_NOT_STICKY;
    }
    cancelled = false;
    rerun = false;
    worker = new Thread(() -> {
      try {
        // Locking the class lets only one runSetup run at a time in the process; the check inside
        // catches a cancel that arrived while waiting for the lock.
        synchronized (SetupService.class) {
          if (cancelled || Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
          runSetup();
        }
      } catch (Exception e) {
        if (!cancelled) {
          abandon(this);
          // SecurityException comes from the size checks in copy and from the release checks, and
          // always shows "invalid".
          SetupState.show(this, "error", e instanceof SecurityException ? "invalid" : failureKey, "", -1);
          stopForeground(true);
          stopSelf();
        }
      } finally {
        // The thread is captured because worker may already hold a newer thread when the posted
        // block runs; the identity check stops an old thread from clearing it.
        Thread current = Thread.currentThread();
        new Handler(Looper.getMainLooper()).post(() -> {
          if (worker != current) return;
          worker = null;
          // Runs again only if the finished run ended neither in error nor in done.
          if (rerun && !SetupState.phase(this).equals("error") && !SetupState.phase(this).equals("done")) {
            cancelled = false;
            rerun = false;
            SetupState.start(this);
          }
        });
      }
    }, "elmerel-setup");
    worker.start();
    return START_NOT_STICKY;
  }

  private Notification notification() {
    NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // Creating a channel that already exists with the same id has no effect, so this is safe to
    // repeat on each start.
    manager.createNotificationChannel(new NotificationChannel(CHANNEL, "ElmeRel Setup", NotificationManager.IMPORTANCE_LOW));
    // Tapping the ongoing notification reopens the setup screen; the PendingIntent is immutable.
    PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    return new Notification.Builder(this, CHANNEL)
      .setSmallIcon(android.R.drawable.stat_sys_download)
      .setContentTitle("ElmeRel Setup · " + Config.GAME_NAME)
      .setContentText(SetupState.text(this, "resume"))
      .setContentIntent(open)
      .setOngoing(true)
      .build();
  }

  /**
   * Checks for cancellation before each update, so a progress callback throwing here ends a
   * download early; the phase written is always working.
   */
  private void show(String step, String detail, int progress) throws InterruptedIOException {
    if (cancelled || Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
    SetupState.show(this, "working", step, detail, progress);
  }

  private void runSetup() throws Exception {
    // Checks before the download fail as "invalid" unless they set another key.
    failureKey = "invalid";
    // Records the permission phase and stops; MainActivity restarts setup once the permission is
    // granted.
    if (!getPackageManager().canRequestPackageInstalls()) {
      SetupState.show(this, "permission", "unknown", "", -1);
      stopForeground(true);
      stopSelf();
      return;
    }

    // The game counts as installed only at this package, version code and signer value.
    if (!Packages.installed(this, Config.GAME_PACKAGE, Config.GAME_CODE,
      "c1ace7c113c98d8ebfe370d0e1e75da8c504d98b853504751a8cb5ed8bc23185")) {
      // A committed session still awaiting the user is left alone and no new download starts.
      if (pending()) return;
      // The game only ships 64-bit libraries.
      boolean supported = false;
      // Any one 64-bit ABI in the list is enough.
      for (String abi : Build.SUPPORTED_ABIS) if (abi.equals("arm64-v8a") || abi.equals("x86_64")) supported = true;
      if (!supported) {
        failureKey = "unsupported";
        throw new IOException();
      }
      space(3_696_632_136L);
      File bundle = SetupState.artifact(this, "game-" + Config.GAME_CODE + ".bundle");
      failureKey = "download_error";
      // Percent is computed in long before the cast: 747,311,268 of 1,494,622,536 bytes gives 50.
      Downloads.download(Config.GAME_URL, bundle, Config.GAME_BYTES, "", (read, total) -> show("download", Config.GAME_NAME, (int) (read * 100 / total)));
      failureKey = "invalid";
      show("prepare", Config.GAME_NAME, -1);
      List<ZipEntry> splits;
      long bytes = 0;
      try (ZipFile zip = new ZipFile(bundle)) {
        // The entries that will be installed come from ArchiveRules.apks given the base entry
        // name.
        splits = ArchiveRules.apks(zip, Config.BASE_APK);
        // Extract the base APK once to check its package and signer before installing.
        File verifyBase = SetupState.artifact(this, "verify-base.apk");
        try {
          try (InputStream input = zip.getInputStream(zip.getEntry(Config.BASE_APK));
               OutputStream output = new FileOutputStream(verifyBase)) {
            // copy demands exactly the declared entry size; an unknown size of -1 makes any data,
            // or none, fail with SecurityException.
            copy(input, output, zip.getEntry(Config.BASE_APK).getSize());
          }
          Packages.verify(this, verifyBase, Config.GAME_PACKAGE, Config.GAME_CODE,
            "c1ace7c113c98d8ebfe370d0e1e75da8c504d98b853504751a8cb5ed8bc23185");
        } finally {
          // The extracted copy is deleted whether verification passed or threw.
          verifyBase.delete();
        }
        // The summed split sizes are passed to install as the session size.
        for (ZipEntry entry : splits) bytes += entry.getSize();
        install(Config.GAME_PACKAGE, Config.GAME_CODE,
          "c1ace7c113c98d8ebfe370d0e1e75da8c504d98b853504751a8cb5ed8bc23185", bytes, session -> {
          // Each split is written under its entry name at its exact declared size and synced
          // before the stream closes.
          for (ZipEntry entry : splits) {
            try (InputStream input = zip.getInputStream(entry);
                 OutputStream output = session.openWrite(entry.getName(), 0, entry.getSize())) {
              copy(input, output, entry.getSize());
              session.fsync(output);
            }
          }
        });
      }
      // The game install has only been committed here; the agent step is reached only on a run
      // that finds the game installed.
      return;
    }
    // With the game installed, its bundle files are removed and any stored session for the game is
    // abandoned.
    clearCompleted(Config.GAME_PACKAGE, "game-" + Config.GAME_CODE + ".bundle");
    failureKey = "download_error";

    show("download", "ElmeRel", -1);
    JSONObject release = new JSONObject(Downloads.smallJson("https://api.release-host.example/api/agent/universal/release"));
    // A wrong schema or package is rejected with SecurityException, so it shows "invalid".
    if (release.getInt("schema") != 2 || !"com.elmerel.agent".equals(release.getString("packageName"))) {
      throw new SecurityException("Invalid release");
    }
    int code = release.getInt("versionCode");
    JSONObject apk = release.getJSONObject("apk");
    String url = apk.getString("url");
    String sha = apk.getString("sha256");
    long bytes = apk.getLong("bytes");
    // Accepted only with versionCode at least 84, a 64-char lowercase hex sha256, a size from 1
    // byte up to 16 MiB (16,777,216 bytes), a URL on the same host and a pass from
    // Downloads.trusted.
    if (code < 84 || !sha.matches("[0-9a-f]{64}") || bytes <= 0 || bytes > 16 * 1024 * 1024
      || !new URI(url).getHost().equals("api.release-host.example") || !Downloads.trusted(url)) {
      throw new SecurityException("Invalid release artifact");
    }

    // An agent already installed at the released version and signer finishes setup without
    // downloading.
    if (Packages.installed(this, "com.elmerel.agent", code,
      "dd7a3562b555849719dc70651a1fb5e3fff4ffd08a0b105fd3171a87fe89b98a")) {
      clearCompleted("com.elmerel.agent", "agent.apk");
      SetupState.show(this, "done", "done", "", 100);
      stopForeground(true);
      stopSelf();
      return;
    }
    if (pending()) return;
    // Requires three times the APK size plus 64 MiB: a 10 MiB APK needs 30 + 64 = 94 MiB.
    space(bytes * 3 + 67_108_864);
    failureKey = "download_error";
    File apkFile = SetupState.artifact(this, "agent.apk");
    Downloads.download(url, apkFile, bytes, sha, (read, total) -> show("download", "ElmeRel", (int) (read * 100 / total)));
    failureKey = "invalid";
    Packages.verify(this, apkFile, "com.elmerel.agent", code,
      "dd7a3562b555849719dc70651a1fb5e3fff4ffd08a0b105fd3171a87fe89b98a");
    show("prepare", "ElmeRel", -1);
    // The single APK is written as the session's base.apk at exactly the declared size.
    install("com.elmerel.agent", code, "dd7a3562b555849719dc70651a1fb5e3fff4ffd08a0b105fd3171a87fe89b98a", bytes, session -> {
      try (InputStream input = new FileInputStream(apkFile);
           OutputStream output = session.openWrite("base.apk", 0, bytes)) {
        copy(input, output, bytes);
        session.fsync(output);
      }
    });
  }

  // Files already downloaded count toward the free space, since they can be reused.
  private void space(long required) throws IOException {
    // The key is set first so the IOException below shows the storage message.
    failureKey = "space";
    long available = getFilesDir().getUsableSpace();
    File[] files = SetupState.directory(this).listFiles();
    long current = 0;
    // listFiles returns null when the directory is missing; cached bytes then count as 0. Example:
    // 2 GB free plus 1 GB cached is 3 GB, under 3.69 GB, so the check throws.
    if (files != null) for (File file : files) current += file.length();
    if (available + current < required) throw new IOException("Storage low");
  }

  /**
   * Copies in 128 KiB chunks and checks for cancel before each write. An overflow is caught before
   * writing the extra chunk: with 1000 expected, reads of 600 and 600 reach 1200 and throw before
   * the second write. A short stream fails at the end.
   */
  private void copy(InputStream input, OutputStream output, long expected) throws Exception {
    byte[] data = new byte[128 * 1024];
    long total = 0;
    int count;
    while ((count = input.read(data)) != -1) {
      if (cancelled || Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
      total += count;
      if (total > expected) throw new SecurityException("APK size exceeds entry");
      output.write(data, 0, count);
    }
    if (total != expected) throw new SecurityException("APK entry incomplete");
  }

  // Returns true while a committed install session is still awaiting the user.
  private boolean pending() throws Exception {
    int id = SetupState.prefs(this).getInt("session", -1);
    // No stored session means nothing is pending.
    if (id < 0) return false;
    PackageInstaller installer = getPackageManager().getPackageInstaller();
    PackageInstaller.SessionInfo info = installer.getSessionInfo(id);
    if (SetupState.prefs(this).getBoolean("committed", false)) {
      // The stored session was committed but the system no longer knows it, so the install failed
      // and the run throws.
      if (info == null) {
        failureKey = "install_error";
        throw new IOException("Previous install did not complete");
      }
      SetupState.show(this, "waiting", "waiting", "", -1);
      return true;
    }
    // A stored session that was never committed is abandoned so a new one can be created.
    abandon(this);
    return false;
  }

  private void install(String packageName, long code, String signer, long bytes, Writer writer) throws Exception {
    PackageInstaller installer = getPackageManager().getPackageInstaller();
    // On Android 12 and later the user must always confirm the install.
    PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
    params.setAppPackageName(packageName);
    params.setSize(bytes);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
    }
    int id = installer.createSession(params);
    String token = UUID.randomUUID().toString();
    // The record is saved synchronously with commit() before any data is written, so a crash while
    // writing leaves a session that pending can find and abandon.
    SetupState.prefs(this).edit().putInt("session", id).putBoolean("committed", false).putString("token", token)
      .putString("installPackage", packageName).putLong("installCode", code).putString("installSigner", signer).commit();
    try (PackageInstaller.Session session = installer.openSession(id)) {
      writer.write(session);
      // A cancel during the write stops before commit; the cancel path abandons the session.
      if (cancelled) throw new InterruptedIOException();
      // FLAG_MUTABLE is needed on Android 12 and later because the installer adds its status
      // extras to this intent.
      int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
      // The session id serves as both request code and action suffix, so each session gets its own
      // PendingIntent; the stored token goes along as an extra.
      PendingIntent result = PendingIntent.getActivity(this, id,
        new Intent(this, InstallResultActivity.class).setAction(getPackageName() + ".INSTALL." + id).putExtra("token", token).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        flags);
      SetupState.show(this, "waiting", "confirm", "", -1);
      // committed is saved before session.commit, so pending treats the session as waiting from
      // that point on.
      SetupState.prefs(this).edit().putBoolean("committed", true).commit();
      failureKey = "install_error";
      session.commit(result.getIntentSender());
    }
  }

  private void clearCompleted(String packageName, String artifact) {
    // The stored session is abandoned only if it targets this package.
    if (packageName.equals(SetupState.prefs(this).getString("installPackage", ""))) abandon(this);
    // The download's .part and .etag siblings are deleted along with it.
    SetupState.artifact(this, artifact).delete();
    SetupState.artifact(this, artifact + ".part").delete();
    SetupState.artifact(this, artifact + ".etag").delete();
  }

  /**
   * Static so code holding any Context can drop the current session. Errors from abandonSession
   * are ignored, and every install key is cleared either way.
   */
  static void abandon(Context context) {
    int id = SetupState.prefs(context).getInt("session", -1);
    if (id >= 0) {
      try {
        context.getPackageManager().getPackageInstaller().abandonSession(id);
      } catch (Exception ignored) {
      }
    }
    SetupState.prefs(context).edit().remove("session").remove("committed").remove("token")
      .remove("installPackage").remove("installCode").remove("installSigner").commit();
  }

  @Override
  public void onDestroy() {
    // Stopping the service interrupts a running worker; the interrupt is then caught at the
    // worker's next check.
    if (worker != null && worker.isAlive()) worker.interrupt();
    super.onDestroy();
  }

  /**
   * Fills an open install session with APK data; any exception it throws fails the run.
   */
  interface Writer {
    void write(PackageInstaller.Session session) throws Exception;
  }
}
