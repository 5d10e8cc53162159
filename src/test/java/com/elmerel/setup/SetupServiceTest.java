/*
 * Calls SetupService.onStartCommand directly and checks what each run leaves in the setup
 * preferences, the PackageInstaller sessions and the started services. Runs work on a thread named
 * "elmerel-setup", and finish() joins it and then drains the main looper. Holding the
 * SetupService.class monitor keeps a run at its start, so a test can send a second start or a
 * cancel before the first run goes on.
 */
package com.elmerel.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class SetupServiceTest {
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * JUnit builds a new test instance per test, so each test gets a freshly created service.
   */
  private final SetupService service = Robolectric.buildService(SetupService.class).create().get();
  private final PackageInstaller installer = app.getPackageManager().getPackageInstaller();

  // Holding SetupService.class, the lock that each run takes, keeps a run at its start.

  /** Waits for the worker, then runs what it posted to the main thread. */
  private static void finish() throws InterruptedException {
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      // Each worker thread found by name is joined, waiting at most 60 seconds.
      if (thread.getName().equals("elmerel-setup")) thread.join(60_000);
    }
    // Tasks the worker posted to the main thread run only once the looper is idled here.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void notificationOpensTheApp() throws Exception {
    Notification notice;
    // The run is held at its start, before it leaves the foreground.
    synchronized (SetupService.class) {
      // The foreground notification is read while the run is still held, before the service leaves
      // the foreground.
      service.onStartCommand(new Intent(app, SetupService.class), 0, 1);
      notice = shadowOf(service).getLastForegroundNotification();
    }
    finish();
    // The notification's content intent targets MainActivity.
    assertEquals(MainActivity.class.getName(),
      shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());
  }

  @Test
  public void gameDownloadShorterThanTheBundleFails() throws Exception {
    shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
    // A 64-bit ABI lets the run get past the device check to the game download.
    ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a"});
    // 100,000 zero bytes are served at the game URL, fewer than the service expects for the
    // bundle, so download fails at its length check.
    Hosts.put(Config.GAME_URL, new byte[100_000]);
    service.onStartCommand(new Intent(app, SetupService.class), 0, 1);
    finish();
    assertEquals("error", SetupState.phase(app));
    assertEquals("download_error", SetupState.prefs(app).getString("message", ""));
    // The partial data stays for a later start to resume.
    assertEquals(100_000, new File(SetupState.directory(app), "game-76.bundle.part").length());
  }

  /** An install session stored as SetupService.install stores it. */
  private int session(boolean committed) throws Exception {
    // A real session is created so the service can look it up by the stored id.
    int session = installer.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
    SetupState.prefs(app).edit().putInt("session", session).putBoolean("committed", committed).commit();
    return session;
  }

  @Test
  public void committedSessionWaitsUntilItIsGone() throws Exception {
    shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
    int session = session(true);
    // A committed session that still exists makes the run report "waiting" instead of starting
    // over.
    service.onStartCommand(new Intent(app, SetupService.class), 0, 1);
    finish();
    assertEquals("waiting", SetupState.prefs(app).getString("message", ""));

    // Once the session is gone, the next run reports "install_error".
    installer.abandonSession(session);
    service.onStartCommand(new Intent(app, SetupService.class), 0, 2);
    finish();
    assertEquals("install_error", SetupState.prefs(app).getString("message", ""));
  }

  @Test
  public void cancelStopsTheRunAndAbandonsItsSession() throws Exception {
    int session = session(false);
    synchronized (SetupService.class) {
      service.onStartCommand(new Intent(app, SetupService.class), 0, 1);
      // The cancel arrives while the first run is held, so that run ends as "cancelled", its
      // session is abandoned and the service stops itself.
      service.onStartCommand(new Intent(app, SetupService.class).setAction("cancel"), 0, 2);
    }
    finish();
    assertEquals("cancelled", SetupState.phase(app));
    assertNull(installer.getSessionInfo(session));
    assertTrue(shadowOf(service).isStoppedBySelf());
  }

  @Test
  public void startDuringARunRunsOnceMoreUnlessItFailed() throws Exception {
    // Robolectric keeps this setting from test to test.
    shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
    synchronized (SetupService.class) {
      service.onStartCommand(new Intent(app, SetupService.class), 0, 1);
      // The second start, sent during the held run, is queued. After the run stops at the
      // "permission" phase, the service starts itself once more.
      service.onStartCommand(new Intent(app, SetupService.class), 0, 2);
    }
    finish();
    assertEquals("permission", SetupState.phase(app));
    assertEquals(SetupService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

    // With the permission, a 32-bit only device ends the run in an error, and the queued start is dropped.
    shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
    synchronized (SetupService.class) {
      service.onStartCommand(new Intent(app, SetupService.class), 0, 3);
      service.onStartCommand(new Intent(app, SetupService.class), 0, 4);
    }
    finish();
    assertEquals("unsupported", SetupState.prefs(app).getString("message", ""));
    // No service start follows the failed run.
    assertNull(shadowOf(app).getNextStartedService());
  }
}
