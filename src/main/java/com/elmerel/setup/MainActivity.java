/*
 * Builds the setup screen entirely in code and keeps it in step with the setup phase and the
 * message, detail and progress values held in SetupState preferences. The Start button goes
 * through begin, which first sends the user to the unknown-sources settings page when this app may
 * not request installs, and otherwise calls SetupState.start. The Cancel button sends a "cancel"
 * action to SetupService. While the activity is resumed, refresh re-runs render every 500 ms.
 * onResume restarts setup when install permission is now granted and setup was waiting for it or
 * was already under way.
 */
package com.elmerel.setup;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;

public final class MainActivity extends Activity {
  /**
   * Bound to the main looper so refresh touches views on the UI thread; onResume posts refresh to
   * it and onPause removes it.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  private TextView status;
  private TextView detail;
  private ProgressBar progress;
  private Button start;
  private Button cancel;
  private TextView finish;
  private Button game;
  private Button agent;
  /**
   * Set when begin sends the user to settings, so onResume restarts setup on return even if the
   * stored phase has since changed.
   */
  private boolean permissionRequested;
  // Refreshes the screen from the stored setup state twice a second while visible.
  private final Runnable refresh = new Runnable() {
    @Override
    public void run() {
      render();
      // Reposting itself is what makes the loop; only removeCallbacks in onPause stops it.
      handler.postDelayed(this, 500);
    }
  };

  /**
   * Converts dp to pixels, rounding to nearest: at density 2.75, 18 dp gives 49.5 + 0.5 = 50 px.
   */
  private int dp(int value) {
    return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
  }

  @Override
  public void onCreate(Bundle state) {
    super.onCreate(state);
    ScrollView scroll = new ScrollView(this);
    scroll.setFillViewport(true);
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(dp(24), dp(28), dp(24), dp(28));
    scroll.addView(root);

    // Colours are ARGB ints; 0xff is the fully opaque alpha byte.
    TextView eyebrow = label("ELMEREL SETUP", 13, 0xffe0b64d);
    eyebrow.setLetterSpacing(0.16f);
    root.addView(eyebrow);
    TextView title = label(Config.GAME_NAME, 29, 0xffffffff);
    title.setTypeface(null, Typeface.BOLD);
    root.addView(title);
    // Label text comes from SetupState.text keys, not literal strings; the last argument of add is
    // the top margin in dp.
    add(root, label(SetupState.text(this, "intro"), 17, 0xffb7c9da), 18);

    LinearLayout panel = new LinearLayout(this);
    panel.setOrientation(LinearLayout.VERTICAL);
    panel.setPadding(dp(20), dp(22), dp(20), dp(22));
    GradientDrawable box = new GradientDrawable();
    box.setColor(0xff102a42);
    box.setCornerRadius(dp(18));
    box.setStroke(dp(1), 0xff274663);
    panel.setBackground(box);
    add(root, panel, 24);
    panel.addView(label(SetupState.text(this, "progress"), 13, 0xffe0b64d));
    status = label("", 21, 0xffffffff);
    add(panel, status, 18);
    detail = label("", 16, 0xffb7c9da);
    add(panel, detail, 8);
    // The horizontal style gives a bar that can show a percentage; max 100 matches the 0 to 100
    // progress values that render reads.
    progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
    progress.setMax(100);
    add(panel, progress, 18);
    start = button("start", v -> begin());
    add(panel, start, 18);
    // Cancel changes no state here; SetupService records the cancelled phase when it handles this
    // action.
    cancel = button("cancel", v -> startService(new Intent(this, SetupService.class).setAction("cancel")));
    add(panel, cancel, 8);
    finish = label(SetupState.text(this, "finish"), 17, 0xffb7c9da);
    add(root, finish, 24);
    game = button("open_game", v -> launch(Config.GAME_PACKAGE));
    add(root, game, 12);
    agent = button("open_agent", v -> launch("com.elmerel.agent"));
    add(root, agent, 8);
    add(root, label(SetupState.text(this, "storage"), 14, 0xff9eb3c7), 22);
    add(root, label(SetupState.text(this, "root"), 14, 0xff9eb3c7), 16);
    // Looks for an su binary in the usual locations.
    boolean rooted = new File("/system/bin/su").exists() || new File("/system/xbin/su").exists()
      || new File("/sbin/su").exists() || new File("/su/bin/su").exists() || new File("/debug_ramdisk/su").exists();
    // The rooted result only chooses which message key to show.
    add(root, label(SetupState.text(this, rooted ? "root_found" : "root_missing"), 14, 0xffe0b64d), 12);
    setContentView(scroll);
    // Renders once now so visibility is right before the first refresh tick in onResume.
    render();
  }

  private TextView label(String text, int size, int color) {
    TextView view = new TextView(this);
    view.setText(text);
    view.setTextSize(size);
    view.setTextColor(color);
    // Adds dp(4) pixels between lines with a multiplier of 1.
    view.setLineSpacing(dp(4), 1);
    return view;
  }

  /**
   * Children fill the parent's width and wrap their height; top is converted from dp to a pixel
   * margin.
   */
  private void add(LinearLayout parent, View child, int top) {
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
      LinearLayout.LayoutParams.WRAP_CONTENT);
    params.topMargin = dp(top);
    parent.addView(child, params);
  }

  /**
   * key is a SetupState.text key; all-caps is turned off so the text shows as given.
   */
  private Button button(String key, View.OnClickListener listener) {
    Button button = new Button(this);
    button.setText(SetupState.text(this, key));
    button.setAllCaps(false);
    button.setMinHeight(dp(52));
    button.setOnClickListener(listener);
    return button;
  }

  /**
   * If installs from this app are not allowed yet, setup does not start: the permission phase is
   * recorded, the per-package settings page is opened, and onResume picks up again once the user
   * grants it. If no activity can open that page, the error phase is shown with the "permission"
   * message instead.
   */
  private void begin() {
    if (!getPackageManager().canRequestPackageInstalls()) {
      permissionRequested = true;
      SetupState.show(this, "permission", "unknown", "", -1);
      try {
        startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
          Uri.parse("package:" + getPackageName())));
      } catch (Exception e) {
        SetupState.show(this, "error", "permission", "", -1);
      }
      // Renders now so the new phase shows at once rather than on the next 500 ms tick.
      render();
      return;
    }
    SetupState.start(this);
  }

  /**
   * Busy means the phase is working or waiting: the progress bar and Cancel are shown and Start is
   * hidden. Only done shows the finish text and both open buttons. Example: detail "Downloading"
   * with progress 42 while working gives "Downloading · 42%"; progress -1 gives no percentage and
   * an indeterminate bar. Start reads reset after done, retry after error or cancelled, resume
   * while waiting on permission, else start.
   */
  private void render() {
    String phase = SetupState.phase(this);
    boolean done = phase.equals("done");
    boolean busy = phase.equals("working") || phase.equals("waiting");
    // The "message" preference holds a text key, not display text; it defaults to the "ready" key.
    status.setText(SetupState.text(this, SetupState.prefs(this).getString("message", "ready")));
    String body = SetupState.prefs(this).getString("detail", "");
    int value = SetupState.prefs(this).getInt("progress", -1);
    detail.setText(body + (value >= 0 && busy ? " · " + value + "%" : ""));
    // An empty body hides the detail line even when a percentage could be shown.
    detail.setVisibility(body.isEmpty() ? View.GONE : View.VISIBLE);
    progress.setVisibility(busy ? View.VISIBLE : View.GONE);
    progress.setIndeterminate(value < 0);
    // setProgress is skipped for negative values, which only mean indeterminate.
    if (value >= 0) progress.setProgress(value);
    start.setVisibility(busy ? View.GONE : View.VISIBLE);
    start.setText(SetupState.text(this, done ? "reset" : phase.equals("error") || phase.equals("cancelled") ? "retry"
      : phase.equals("permission") ? "resume" : "start"));
    cancel.setVisibility(busy ? View.VISIBLE : View.GONE);
    finish.setVisibility(done ? View.VISIBLE : View.GONE);
    game.setVisibility(done ? View.VISIBLE : View.GONE);
    agent.setVisibility(done ? View.VISIBLE : View.GONE);
  }

  /**
   * The launch intent is null when the package is not installed or has no launcher activity; the
   * click then does nothing.
   */
  private void launch(String packageName) {
    Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
    if (intent != null) startActivity(intent);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Restarts the refresh loop stopped in onPause.
    handler.post(refresh);
    // Continue automatically once the install permission has been granted.
    if (getPackageManager().canRequestPackageInstalls() && (permissionRequested
      || SetupState.phase(this).equals("permission") || SetupState.phase(this).equals("working")
      || SetupState.phase(this).equals("waiting"))) {
      // Cleared first so a later resume does not restart setup on this flag alone.
      permissionRequested = false;
      SetupState.start(this);
    }
  }

  @Override
  public void onPause() {
    // Stopping the loop before super.onPause keeps render from running while the screen is hidden.
    handler.removeCallbacks(refresh);
    super.onPause();
  }
}
