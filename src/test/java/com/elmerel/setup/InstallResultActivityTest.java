/*
 * Drives InstallResultActivity with installer result intents and checks the phase and message it
 * leaves in the setup preferences, plus what it starts next. Before each test, committed() stores
 * token t1 for the app's own package at version code 1, signed by the test key. Once the signed
 * test APK is put into the shadow package manager, that stored package satisfies
 * Packages.installed. The Apks shadows are listed so the APK's signer can be read.
 */
package com.elmerel.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = {Apks.IncrementalShadow.class, Apks.SigningInfoShadow.class})
public class InstallResultActivityTest {
  private final Application app = RuntimeEnvironment.getApplication();

  /** A committed session as SetupService.install stores it, for the signed test APK. */
  @Before
  public void committed() throws Exception {
    SetupState.show(app, "waiting", "confirm", "", -1);
    // The session id and committed flag mirror what the install step keeps. The activity itself
    // reads only the token and the install* keys, and the tests expect its abandon call to remove
    // the session and token.
    SetupState.prefs(app).edit().putInt("session", 7).putBoolean("committed", true).putString("token", "t1")
      .putString("installPackage", app.getPackageName()).putLong("installCode", 1).putString("installSigner", Apks.signer()).commit();
  }

  private InstallResultActivity result(String token, int status) {
    // Every intent carries a confirm-install intent as EXTRA_INTENT, which is started only when
    // the status is pending user action.
    Intent intent = new Intent(app, InstallResultActivity.class).putExtra("token", token)
      .putExtra(PackageInstaller.EXTRA_SESSION_ID, 7).putExtra(PackageInstaller.EXTRA_STATUS, status)
      .putExtra(Intent.EXTRA_INTENT, new Intent(PackageInstaller.ACTION_CONFIRM_INSTALL));
    InstallResultActivity activity = Robolectric.buildActivity(InstallResultActivity.class, intent).setup().get();
    // The activity finishes in every branch, including when the result is stale.
    assertTrue(activity.isFinishing());
    return activity;
  }

  @Test
  public void staleResultIsIgnored() {
    // Token t0 differs from the stored t1, so the activity writes nothing: the phase stays waiting
    // and the session is kept.
    result("t0", PackageInstaller.STATUS_FAILURE);
    assertEquals("waiting", SetupState.phase(app));
    assertTrue(SetupState.prefs(app).contains("session"));
  }

  @Test
  public void pendingUserActionAsksTheUser() {
    InstallResultActivity activity = result("t1", PackageInstaller.STATUS_PENDING_USER_ACTION);
    // The nested intent is started as it is, and the phase is left untouched while the installer's
    // own screen is shown.
    assertEquals(PackageInstaller.ACTION_CONFIRM_INSTALL, shadowOf(activity).getNextStartedActivity().getAction());
    assertEquals("waiting", SetupState.phase(app));
  }

  @Test
  public void successStartsTheNextStageOnceReallyInstalled() throws Exception {
    // Nothing is installed yet, so Packages.installed is false and a reported success becomes the
    // "invalid" message.
    result("t1", PackageInstaller.STATUS_SUCCESS);
    assertEquals("invalid", SetupState.prefs(app).getString("message", ""));

    shadowOf(app.getPackageManager()).installPackage(
      app.getPackageManager().getPackageArchiveInfo(Apks.SIGNED, PackageManager.GET_SIGNING_CERTIFICATES));
    // The first result abandoned the session and wrote an error, so the stored token and install
    // keys are put back before the second result can be accepted.
    committed();
    result("t1", PackageInstaller.STATUS_SUCCESS);
    assertEquals("installed", SetupState.prefs(app).getString("message", ""));
    assertFalse(SetupState.prefs(app).contains("session"));
    // SetupState.start launched the service for the next stage.
    assertEquals(SetupService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
  }

  @Test
  public void failureShowsAnError() {
    // Any status other than success or pending user action maps to "failed" and clears the stored
    // token.
    result("t1", PackageInstaller.STATUS_FAILURE);
    assertEquals("error", SetupState.phase(app));
    assertEquals("failed", SetupState.prefs(app).getString("message", ""));
    assertFalse(SetupState.prefs(app).contains("token"));
  }
}
