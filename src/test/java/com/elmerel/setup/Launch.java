package com.elmerel.setup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command (see README): opens the app as a phone's launcher does and prints what the
 * screen shows. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
  @Test
  public void show() throws Exception {
    // One line per visible text, button or progress bar, in layout order.
    System.out.println(String.join("\n", screen(open())));
  }

  /** Starts the activity that the manifest names as the launcher entry. */
  static Activity open() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    // Takes the manifest's launcher entry instead of naming an activity, so this opens what a
    // phone would.
    Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    return Robolectric.buildActivity(type, intent).setup().get();
  }

  /** Each visible text in order, buttons in brackets, and the progress bar while it shows. */
  static List<String> screen(Activity activity) {
    List<String> lines = new ArrayList<>();
    collect(activity.getWindow().getDecorView(), lines);
    return lines;
  }

  private static void collect(View view, List<String> lines) {
    // A hidden view hides its whole subtree.
    if (view.getVisibility() != View.VISIBLE) return;
    // Button extends TextView, so it must be tested first, or buttons would print without
    // brackets.
    if (view instanceof Button) lines.add("[" + ((Button) view).getText() + "]");
    else if (view instanceof TextView) lines.add(((TextView) view).getText().toString());
    else if (view instanceof ProgressBar) {
      ProgressBar bar = (ProgressBar) view;
      // An indeterminate bar has no percent, so it prints "...".
      lines.add("progress: " + (bar.isIndeterminate() ? "..." : bar.getProgress() + "%"));
    }
    if (view instanceof ViewGroup) {
      // Children are visited in index order, so lines follow the layout.
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), lines);
    }
  }
}
