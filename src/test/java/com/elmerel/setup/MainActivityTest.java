/*
 * Runs MainActivity under Robolectric and reads its screen through Launch.screen, which lists
 * visible texts in view order with button labels in brackets. The tests check the ready screen,
 * the request for the install permission and the resume after it is granted, and that the screen
 * redraws from state written straight to the preferences. They also check that Open game launches
 * the game's launcher activity.
 */
package com.elmerel.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.elmerel.setup.immortal.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  public void launchShowsTheReadyScreen() throws Exception {
    // Launch.screen walks the view tree depth first, so this is the order in which the layout
    // holds its views: header, intro, progress section, then the storage and root notes.
    assertEquals(Arrays.asList("ELMEREL SETUP", Config.GAME_NAME, app.getString(R.string.intro), "PROGRESS",
      app.getString(R.string.ready), "[Start setup]", app.getString(R.string.storage), app.getString(R.string.root),
      app.getString(R.string.root_missing)), Launch.screen(Launch.open()));
  }

  @Test
  public void startAsksForThePermissionThenResumesOnceGranted() {
    // Robolectric keeps this setting from test to test.
    shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    // Without install permission, Start setup stores the "permission" phase and opens the system
    // settings page for this package's unknown-sources switch.
    click(controller.get(), "Start setup");
    assertEquals("permission", SetupState.phase(app));
    Intent settings = shadowOf(controller.get()).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
    assertEquals("package:" + app.getPackageName(), settings.getDataString());
    // While the phase is "permission", the button reads Resume setup.
    assertTrue(Launch.screen(controller.get()).contains("[Resume setup]"));

    shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
    // Pausing and resuming the activity after the permission is granted is enough for it to start
    // SetupService on its own.
    controller.pause().resume();
    assertEquals(SetupService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
  }

  @Test
  public void screenFollowsTheStoredState() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    SetupState.show(app, "working", "download", Config.GAME_NAME, 42);
    // Only the preferences change here, not the activity, so the main looper is advanced 500 ms
    // for the screen to pick up the stored state.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    // subList(4, 8) skips the four header lines seen in the ready screen; the detail and percent
    // share one line, and the bar shows the same 42.
    assertEquals(Arrays.asList("Downloading", Config.GAME_NAME + " · 42%", "progress: 42%", "[Cancel]"),
      Launch.screen(activity).subList(4, 8));

    SetupState.show(app, "error", "download_error", "", -1);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    // In the error phase, the message key maps to its text and the only button offered is Retry.
    assertEquals(Arrays.asList("Download failed", "[Retry]"), Launch.screen(activity).subList(4, 6));
  }

  @Test
  public void openGameLaunchesTheInstalledGame() {
    // A bare PackageInfo is enough for the game to be installed; the launcher filter on the Main
    // component is what lets a launch intent be resolved for it.
    PackageInfo game = new PackageInfo();
    game.packageName = Config.GAME_PACKAGE;
    ComponentName main = new ComponentName(Config.GAME_PACKAGE, "Main");
    shadowOf(app.getPackageManager()).installPackage(game);
    IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
    filter.addCategory(Intent.CATEGORY_LAUNCHER);
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    // The "done" phase is what puts the Open game and Open agent buttons on the screen.
    SetupState.show(app, "done", "done", "", 100);

    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    click(activity, "Open game");
    assertEquals(main, shadowOf(activity).getNextStartedActivity().getComponent());
    // No agent package is installed, so clicking Open agent starts no activity.
    click(activity, "Open agent");
    assertEquals(null, shadowOf(activity).getNextStartedActivity());
  }

  private static void click(Activity activity, String label) {
    ArrayList<View> found = new ArrayList<>();
    // Views are found by their visible label; get(0) takes the first match and throws if there is
    // none, which fails the test.
    activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
    found.get(0).performClick();
  }
}
