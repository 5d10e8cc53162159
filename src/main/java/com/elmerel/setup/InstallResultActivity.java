package com.elmerel.setup;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.os.Bundle;

/**
 * Receives the installer's result for a committed session; it shows nothing and finishes at once.
 */
public final class InstallResultActivity extends Activity {
  @Override
  public void onCreate(Bundle state) {
    super.onCreate(state);
    Intent intent = getIntent();
    SharedPreferences prefs = SetupState.prefs(this);
    String token = intent.getStringExtra("token");
    // A result for another session than the stored one is stale and ignored.
    if (token != null && token.equals(prefs.getString("token", null))) {
      // A result that has no status counts as a failure.
      int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
      if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
        // The installer's own confirmation screen; the state stays waiting until its result.
        startActivity(intent.getParcelableExtra(Intent.EXTRA_INTENT));
      } else {
        boolean success = status == PackageInstaller.STATUS_SUCCESS;
        // Success counts only once the expected package, version and signer are really installed.
        boolean installed = success && Packages.installed(this, prefs.getString("installPackage", ""),
          prefs.getLong("installCode", 0), prefs.getString("installSigner", ""));
        // This runs for success and failure alike. It clears the stored session and token, so a
        // repeated result for this session is then ignored.
        SetupService.abandon(this);
        if (installed) {
          SetupState.show(this, "working", "installed", "", -1);
          // The next stage: the agent after the game, done after the agent.
          SetupState.start(this);
        } else {
          // A reported success whose package fails the check shows as invalid, apart from a
          // failure the installer reported.
          SetupState.show(this, "error", success ? "invalid" : "failed", "", -1);
        }
      }
    }
    // Every path finishes, stale results included, so this screen never stays open.
    finish();
  }
}
