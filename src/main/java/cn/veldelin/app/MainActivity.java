/*
 * Builds every screen of a single-activity daily check-in app in code: a password login, an
 * animated opening, the home page, a per-day check-in form, a history calendar, a realm album,
 * per-task statistics and settings. All of these read and write one Store. Each screen method
 * calls begin, which stops the previous page's animations, timers and music, records the route and
 * rebuilds the layout. The route then drives back navigation, the home date refresh and the
 * settings backup-age ticker. User actions go through run, so an exception becomes a dialog
 * instead of a crash. Edits are made on store.copy() and saved with store.commit, while the
 * password hash, salt, music and motto settings live in the activity's own preferences.
 */
package cn.veldelin.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.AlarmClock;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AtomicFile;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedSet;
import java.util.UUID;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Callback type for user actions. Unlike Runnable it may throw checked exceptions, and run()
     * turns them into a message dialog; validation code throws Exception with a user-facing
     * message for exactly that path.
     */
    interface Work { void run() throws Exception; }
    final int BG = 0xFF151A1B, CARD = 0xBC26322D, INK = 0xFFE5DECE, MUTED = 0xFFAAA79C, GREEN = 0xFF776C50, RED = 0xFFB86C5A;
    static final String PRIVACY_URL = "https://docs.app.example/policy.html";
    Store store;
    /**
     * Main-thread handler that schedules homeDayTick and backupTick. The scheduling paths remove
     * any pending copy before posting again, so repeated calls do not stack up extra ticks.
     */
    final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Home date watcher; refreshHomeDay reposts it every 30 seconds while the home page is
     * visible.
     */
    final Runnable homeDayTick = () -> refreshHomeDay();
    /**
     * Set in onResume and cleared in onPause. setMusic, refreshHomeDay and tickBackup check it, so
     * music and timers only start while the activity is in the foreground.
     */
    boolean activityVisible;
    /**
     * Date the home page was last built for; refreshHomeDay rebuilds home once LocalDate.now() no
     * longer equals it.
     */
    LocalDate renderedHomeDay;
    /**
     * route holds the key of the current screen, set by begin or opening, and onBackPressed,
     * onResume and both ticks branch on it. exportData holds the text to write when the
     * create-document picker returns with request code 11.
     */
    String route = "home", exportData;
    boolean unlocked = false;
    LinearLayout page, body;
    SceneView sceneView;
    ArtAssets artAssets;
    MediaPlayer music;
    Typeface titleFace, bodyFace;
    static final String QI_WORDS = "道阻且长，行则将至；一日寸功，终证大道。";
    /**
     * Cloud progress views on the current page. begin stops and clears them, and onPause/onResume
     * flip their playing flag so they only animate while visible.
     */
    final List<Guofeng.CloudProgress> progressViews = new ArrayList<>();
    final Runnable backupTick = this::tickBackup;
    /**
     * Backup-age label. It is non-null only while the settings page is shown, because begin resets
     * it to null and settings creates it.
     */
    TextView backupAgeView;

    /**
     * Checks the date every 30 seconds. If the day changed since the home page was built, for
     * example the app stayed open past midnight, home() rebuilds the page. Otherwise the next
     * check is scheduled. Nothing is rescheduled when paused or off the home page.
     */
    void refreshHomeDay() {
        uiHandler.removeCallbacks(homeDayTick);
        if (!activityVisible || !route.equals("home")) return;
        // home() posts the next tick itself, so only the unchanged-day branch posts here.
        if (!LocalDate.now().equals(renderedHomeDay)) run(() -> home());
        else uiHandler.postDelayed(homeDayTick, 30_000);
    }

    /**
     * Refreshes the backup-age label once a minute. It reschedules itself only while the settings
     * page is visible and the label exists, so leaving settings or pausing ends the chain until
     * settings or onResume posts it again.
     */
    void tickBackup() {
        if (activityVisible && route.equals("settings") && backupAgeView != null) {
            updateBackupAge();
            uiHandler.postDelayed(backupTick, 60_000);
        }
    }

    /**
     * Error boundary for all user actions. Any exception is shown as a notice titled with a
     * failure message, using the exception's message or a generic retry prompt when that message
     * is null.
     */
    void run(Work work) { try { work.run(); } catch (Exception e) { notice("此事未成", e.getMessage() == null ? "请重试" : e.getMessage()); } }
    /**
     * Converts dp to whole pixels with the screen density; at density 2.75, dp(16) rounds 44.0 to
     * 44.
     */
    int dp(float v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    /**
     * A "verify" intent extra runs selfTest and finishes without showing UI. Otherwise a stored
     * password hash sends the user to login, and without one the app is unlocked and goes straight
     * to the opening scene. If constructing the Store throws, recovery offers to export the raw
     * data file.
     */
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved); getWindow().setStatusBarColor(BG); getWindow().setNavigationBarColor(BG);
        try {
            store = new Store(getFilesDir()); Reminders.enable(this, false);
            if (getIntent().getBooleanExtra("verify", false)) selfTest();
            else if (hasPassword()) login(); else { unlocked = true; opening(); }
        } catch (Exception e) { recovery(e); }
    }
    /**
     * A password counts as set exactly when the "hash" preference is non-empty; the neutral button
     * in passwordDialog clears it to remove the password.
     */
    boolean hasPassword() { return !getPreferences(MODE_PRIVATE).getString("hash", "").isEmpty(); }
    Drawable rounded(int color) { GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(15)); return d; }
    /**
     * Loads the font lazily once. If the asset cannot be loaded, the system serif face is cached
     * instead, so a failed load is not retried on every call. bodyFont below follows the same
     * rule.
     */
    Typeface titleFont() {
        if (titleFace == null) try {
            titleFace = Typeface.createFromAsset(getAssets(), "fonts/MaShanZheng-Regular.ttf");
        } catch (Exception e) { titleFace = Typeface.SERIF; }
        return titleFace;
    }
    Typeface bodyFont() {
        if (bodyFace == null) try {
            bodyFace = Typeface.createFromAsset(getAssets(), "fonts/ZhuqueFangsong-Regular.ttf");
        } catch (Exception e) { bodyFace = Typeface.SERIF; }
        return bodyFace;
    }
    /**
     * Sizes below 13 sp are raised to 13, so a tab label asked for at 12 shows at 13. At 20 sp and
     * above the title face is used and narrowed to 91% width; smaller text uses the body face.
     */
    TextView text(String value, int sp, int color) {
        TextView t = new TextView(this); t.setText(value); t.setTextSize(Math.max(13, sp)); t.setTextColor(color);
        t.setTypeface(sp >= 20 ? titleFont() : bodyFont());
        if (sp >= 20) t.setTextScaleX(0.91f);
        t.setLineSpacing(dp(3), 1); return t;
    }
    void gap(LinearLayout parent, int dp) { parent.addView(new Space(this), new LinearLayout.LayoutParams(1, dp(dp))); }
    /**
     * Full-width, 48 dp high, with a 10 dp top margin. The stock elevation animation is removed so
     * only the custom material background and feedback foreground show presses. Clicks go through
     * run().
     */
    Button button(String label, Work work) {
        Button b = new Button(this); b.setText(label); b.setTextSize(21); b.setTypeface(titleFont()); b.setTextColor(INK);
        b.setAllCaps(false); b.setLetterSpacing(0.08f); b.setElevation(0);
        b.setStateListAnimator(null);
        b.setBackground(new Guofeng.Material(1));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, dp(48)); p.topMargin = dp(10);
        b.setLayoutParams(p);
        b.setForeground(Guofeng.feedback());
        b.setOnClickListener(v -> run(work));
        return b;
    }
    TextView link(String label, Work work) {
        TextView t = text(label, 14, MUTED); t.setGravity(Gravity.CENTER_VERTICAL); t.setMinHeight(dp(44));
        t.setPadding(dp(4), dp(6), dp(4), dp(6));
        t.setForeground(Guofeng.feedback()); t.setOnClickListener(v -> run(work)); return t;
    }
    /**
     * A 48 dp square touch target around an icon. With no visible text, the description serves as
     * both the accessibility label and the tooltip.
     */
    View iconAction(int kind, String description, int color, Work work) {
        FrameLayout frame = new FrameLayout(this);
        frame.setLayoutParams(new LinearLayout.LayoutParams(dp(48), dp(48)));
        frame.addView(new Guofeng.IconView(this, kind, color, false), new FrameLayout.LayoutParams(-1, -1));
        frame.setContentDescription(description);
        frame.setTooltipText(description);
        frame.setFocusable(true);
        frame.setForeground(Guofeng.feedback());
        frame.setOnClickListener(v -> run(work));
        return frame;
    }
    EditText input(String hint, String value) {
        EditText e = new EditText(this); e.setTextColor(INK); e.setHintTextColor(MUTED); e.setTextSize(16);
        e.setTypeface(bodyFont());
        e.setHint(hint);
        e.setText(value); e.setPadding(dp(12), dp(10), dp(12), dp(10)); e.setMinHeight(dp(48));
        e.setHighlightColor(0x55776C50);
        e.setBackground(new Guofeng.Material(2));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2); p.topMargin = dp(8);
        e.setLayoutParams(p);
        return e;
    }
    /**
     * Adds a muted caption, then an input that reuses the caption as its hint, then a 14 dp gap.
     * The EditText is returned so the caller can read it when the dialog or form is confirmed.
     */
    EditText field(LinearLayout parent, String label, String value) {
        parent.addView(text(label, 14, MUTED)); EditText e = input(label, value); parent.addView(e); gap(parent, 14); return e;
    }
    /**
     * Vertical card used as the container for most content. It has 16 dp padding and a 14 dp
     * bottom margin.
     */
    LinearLayout panel() {
        LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL);
        l.setPadding(dp(16), dp(16), dp(16), dp(16));
        l.setBackground(new Guofeng.Material(0));
        l.setForeground(Guofeng.feedback());
        // On ACTION_DOWN the foreground ripple is moved to the touch point and set pressed, then
        // reset 220 ms later. Returning false leaves the event to normal handling, so panels with
        // click listeners still receive clicks.
        l.setOnTouchListener((panelView, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                Drawable foreground = l.getForeground();
                foreground.setHotspot(event.getX(), event.getY());
                foreground.setState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled});
                panelView.postDelayed(() -> foreground.setState(new int[0]), 220);
            }
            return false;
        });
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2); p.bottomMargin = dp(14); l.setLayoutParams(p);
        return l;
    }
    void section(String name) { TextView t = text(name, 21, INK); t.setPadding(dp(4), dp(12), 0, dp(10)); body.addView(t); }
    /**
     * Every live part of the old page (scene animation, cloud progress, home and backup ticks,
     * music) is stopped before setContentView replaces it, so nothing keeps running against
     * detached views. Callers add their content to body after this returns; body sits in a
     * ScrollView that takes the remaining height between header and tab bar.
     */
    void begin(String title, String route, boolean tabs) {
        uiHandler.removeCallbacks(homeDayTick);
        if (sceneView != null) { sceneView.setRunning(false); sceneView = null; }
        for (Guofeng.CloudProgress progress : progressViews) progress.playing = false;
        progressViews.clear();
        uiHandler.removeCallbacks(backupTick); backupAgeView = null;
        // Pauses music on every screen change. home() turns it back on after it rebuilds.
        setMusic(false);
        this.route = route; page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL);
        page.setBackground(new Guofeng.Material(4));
        page.setPadding(dp(16), dp(10), dp(16), dp(6));
        setContentView(page);
        TextView header = text(title, 28, INK); header.setLetterSpacing(0.08f); header.setPadding(dp(3), dp(8), 0, dp(16));
        // Only the home page puts a music toggle beside the title; the title takes the remaining
        // width with weight 1.
        if (route.equals("home")) {
            LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL);
            row.addView(header, new LinearLayout.LayoutParams(0, -2, 1));
            row.addView(new MusicToggleView(this), new LinearLayout.LayoutParams(dp(48), dp(48)));
            page.addView(row);
        } else page.addView(header);
        ScrollView sv = new ScrollView(this); sv.setClipToPadding(false); sv.setFillViewport(true);
        body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL); sv.addView(body);
        page.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));
        if (tabs) {
            LinearLayout nav = new LinearLayout(this); nav.setPadding(dp(3), dp(4), dp(3), dp(3));
            nav.setBackground(new Guofeng.Material(3));
            // labels and keys are parallel arrays. Tab i shows labels[i] and is highlighted when
            // route equals keys[i], and the click dispatch below uses the same index order, so all
            // three must change together.
            String[] labels = {"洞府", "图鉴", "履历", "参悟", "设置"}, keys = {"home", "realms", "history", "stats", "settings"};
            for (int i = 0; i < 5; i++) {
                boolean active = route.equals(keys[i]); LinearLayout cell = new LinearLayout(this); cell.setOrientation(LinearLayout.VERTICAL); cell.setGravity(Gravity.CENTER);
                int color = active ? Guofeng.GOLD : MUTED;
                cell.addView(new Guofeng.IconView(this, i, color, active), new LinearLayout.LayoutParams(dp(34), dp(30)));
                TextView tab = text(labels[i], 12, color);
                tab.setGravity(Gravity.CENTER);
                cell.addView(tab);
                cell.setContentDescription(labels[i] + (active ? "，已选中" : ""));
                cell.setFocusable(true);
                cell.setForeground(Guofeng.feedback());
                final int destination = i;
                // destination is copied into a final local so each tab's lambda keeps its own
                // index.
                cell.setOnClickListener(v -> run(() -> { if (destination == 0) home(); if (destination == 1) realms(); if (destination == 2) history(); if (destination == 3) stats(); if (destination == 4) settings(); }));
                nav.addView(cell, new LinearLayout.LayoutParams(0, dp(57), 1));
            }
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, dp(66)); p.topMargin = dp(8);
            page.addView(nav, p);
        }
    }
    /**
     * Large tile with an icon over a label. The tile whose label matches the stats entry gets the
     * raised material and gold text.
     */
    View entry(String label, int iconKind, Work work) {
        LinearLayout item = panel(); item.setGravity(Gravity.CENTER); item.setPadding(dp(6), dp(8), dp(6), dp(8));
        item.addView(new Guofeng.IconView(this, iconKind, Guofeng.GOLD, false), new LinearLayout.LayoutParams(dp(28), dp(28)));
        TextView tv = text(label, 17, INK); tv.setGravity(Gravity.CENTER); tv.setTypeface(titleFont()); item.addView(tv);
        item.setContentDescription(label);
        item.setFocusable(true);
        item.setForeground(Guofeng.feedback());
        if (label.equals("灵台参悟")) {
            item.setBackground(new Guofeng.Material(1));
            tv.setTextColor(Guofeng.GOLD);
        }
        item.setOnClickListener(v -> run(work));
        return item;
    }
    /**
     * Label row with a trailing icon of kind 7, followed by a 1 dp divider, so consecutive rows in
     * one panel are separated.
     */
    void settingRow(LinearLayout parent, String label, Work work) {
        LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL);
        TextView tv = text(label, 16, INK);
        row.addView(tv, new LinearLayout.LayoutParams(0, dp(52), 1));
        tv.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(new Guofeng.IconView(this, 7, MUTED, false), new LinearLayout.LayoutParams(dp(26), dp(26)));
        row.setForeground(Guofeng.feedback());
        row.setOnClickListener(v -> run(work));
        parent.addView(row);
        View divider = new View(this); divider.setBackgroundColor(0x227F9479);
        parent.addView(divider, new LinearLayout.LayoutParams(-1, dp(1)));
    }
    /**
     * Recursively sets the body face on every TextView under root. Callers apply it to a dialog's
     * decor view right after show(), so dialog titles, messages and buttons use the app font too.
     */
    void applyFont(View root) {
        if (root instanceof TextView) ((TextView) root).setTypeface(bodyFont());
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) applyFont(group.getChildAt(i));
        }
    }
    interface MonthAction { void select(YearMonth month); }
    /**
     * The positive button's listener is replaced in the OnShowListener instead of passed to the
     * builder. A failed check therefore leaves the dialog open, and only a valid month dismisses
     * it. Non-numeric input fails in parseInt, and run shows that exception's message.
     */
    void chooseMonth(YearMonth month, MonthAction action) {
        LinearLayout form = panel(); EditText years = field(form, "年份", "" + month.getYear()), months = field(form, "月份（1—12）", "" + month.getMonthValue());
        years.setInputType(InputType.TYPE_CLASS_NUMBER); months.setInputType(InputType.TYPE_CLASS_NUMBER);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("择年观月").setView(form).setNegativeButton("取消", null)
            .setPositiveButton("观览", null).create();
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> run(() -> {
            int year = Integer.parseInt(years.getText().toString()), numberedMonth = Integer.parseInt(months.getText().toString());
            // Limits match the calendar's navigation bounds of year 1 to 9999.
            if (year < 1 || year > 9999 || numberedMonth < 1 || numberedMonth > 12) throw new Exception("请填写有效年月");
            action.select(YearMonth.of(year, numberedMonth)); dialog.dismiss();
        })));
        dialog.show();
        applyFont(dialog.getWindow().getDecorView());
    }
    /**
     * realm is a major realm index 0–19, matching the 20 album tiles built in realms().
     */
    void realmStory(int realm) {
        notice(Store.NAMES[realm] + "境 · 问道旧事", RealmStories.describe(realm));
    }
    /**
     * Returns without a dialog while the activity is finishing, so no dialog is attached to a
     * closing window. Long messages scroll.
     */
    void notice(String title, String message) {
        if (isFinishing()) return;
        ScrollView scroll = new ScrollView(this);
        TextView text = text(message, 17, INK); text.setPadding(dp(24), dp(12), dp(24), dp(18));
        scroll.addView(text);
        applyFont(new AlertDialog.Builder(this).setTitle(title).setView(scroll)
            .setPositiveButton("知悉", null).show().getWindow().getDecorView());
    }
    /**
     * Confirmation dialog: work runs, through run(), only when the positive button is pressed.
     */
    void ask(String title, String message, String action, Work work) {
        applyFont(new AlertDialog.Builder(this).setTitle(title).setMessage(message)
            .setNegativeButton("取消", null).setPositiveButton(action, (dialog, which) -> run(work)).show().getWindow().getDecorView());
    }
    /**
     * Art assets are loaded once and shared by the opening scene, the home scene and backdrop, and
     * the album figures.
     */
    ArtAssets assets() throws IOException {
        if (artAssets == null) artAssets = new ArtAssets(this);
        return artAssets;
    }
    /**
     * Shows the full-screen opening scene. When it finishes, its callback builds the home page and
     * lays a white view over the whole window. That view fades to transparent over 800 ms and is
     * then removed, so home appears out of a white flash.
     */
    void opening() throws Exception {
        if (sceneView != null) sceneView.setRunning(false);
        setMusic(false);
        route = "opening"; FrameLayout root = new FrameLayout(this); root.setBackgroundColor(BG); setContentView(root);
        Store.State state = store.state();
        // state.realm / 3 turns a stage index into a realm index: stage 7 is realm 2, stage 1. A
        // mortal state of -1 maps to realm 0.
        sceneView = new SceneView(this, assets(), Math.max(0, state.realm / 3), state.cards, true, () -> run(() -> {
            home();
            ViewGroup decor = (ViewGroup) getWindow().getDecorView();
            View dissolve = new View(this);
            dissolve.setBackgroundColor(0xFFFFFFFF);
            decor.addView(dissolve, new ViewGroup.LayoutParams(-1, -1));
            dissolve.animate().alpha(0).setDuration(800).withEndAction(() -> decor.removeView(dissolve)).start();
        }), null);
        root.addView(sceneView, new FrameLayout.LayoutParams(-1, -1));
    }
    /**
     * Builds the home page: status card, scene, today's seal and entry tiles, then wraps the page
     * over an ambient backdrop and starts music and the date watcher.
     */
    void home() throws Exception {
        begin("自赎 · 洞府", "home", true); renderedHomeDay = LocalDate.now(); Store.State state = store.state();
        boolean missed = store.missing();
        // Title: the mortal label when realm is -1; otherwise realm / 3 picks the realm name and
        // realm % 3 picks one of its three comma-separated stage names, so realm 5 gives NAMES[1]
        // with the third stage name.
        LinearLayout card = panel(); String title = state.realm < 0 ? "凡人境 · 凡胎" : Store.NAMES[state.realm / 3] + "境 · " + Store.STAGES[state.realm / 3].split(",")[state.realm % 3];
        if (missed) { card.addView(text("朱印示警 · 道途有断档", 13, RED)); gap(card, 6); }
        card.addView(text(title, 24, INK));
        // threshold is the day count of the next stage, LIMITS[realm + 1]; a mortal at -1 sees
        // LIMITS[0]. Stage 59 has no next stage, so the goal becomes max(15000, days), and 16200
        // days shows as 16200 / 16200.
        int threshold = state.realm < 59 ? Store.LIMITS[state.realm + 1] : Math.max(15000, state.days), from = state.realm < 0 ? 0 : Store.LIMITS[state.realm];
        LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL);
        // max(1, …) keeps the progress bar's denominator above zero.
        Guofeng.CloudProgress cloud = new Guofeng.CloudProgress(this, state.days, Math.max(1, threshold));
        progressViews.add(cloud);
        row.addView(cloud, new LinearLayout.LayoutParams(0, dp(8), 1));
        TextView count = text("  " + state.days + " / " + threshold, 14, Guofeng.GOLD);
        count.setContentDescription("已证天 " + state.days + " 日，下一境界门槛 " + threshold + " 日");
        row.addView(count); gap(card, 12); card.addView(row);
        // Below the last stage this shows threshold minus days still needed; at stage 59 it shows
        // the endless message instead.
        gap(card, 9); card.addView(text(state.realm < 59 ? "距突破尚需 " + (threshold - state.days) + " 修行日" : "万道归一 · 证天无尽", 16, Guofeng.GOLD)); body.addView(card);
        TextView art = text("洞府画卷", 14, MUTED); art.setPadding(dp(4), 0, 0, dp(8)); body.addView(art);
        FrameLayout scene = new FrameLayout(this);
        scene.setPadding(dp(2), dp(2), dp(2), dp(2));
        sceneView = new SceneView(this, assets(), Math.max(0, state.realm / 3), state.cards, false, null,
                () -> notice("护命 · 护符 " + state.cards + " 张", "每项未圆满功课耗护符一张；护符不足，证天归零。小境初次突破获护符一张。漏录不损道果，补录本身不额外耗符。"));
        // The scene gets the exact stage index and is drawn as a full backdrop, unlike the opening
        // scene, which only gets the realm index.
        sceneView.absorptionRealm = state.realm;
        sceneView.fullscreenBackdrop = true;
        scene.addView(sceneView, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout.LayoutParams sceneParams = new LinearLayout.LayoutParams(-1, dp(240)); sceneParams.topMargin = dp(7); sceneParams.bottomMargin = dp(12); body.addView(scene, sceneParams);
        // Keep the scene at about a third of the page height.
        page.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // bottom - top is the page's new height. For a 2000 px page the scene becomes 680
            // px. The inequality check avoids requestLayout on every pass, which would otherwise
            // trigger this listener again without end.
            int height = Math.round((bottom - top) * 0.34f);
            if (height > 0 && scene.getLayoutParams().height != height) {
                scene.getLayoutParams().height = height; scene.requestLayout();
            }
        });
        // Today counts as complete only if the store reports a record for today and Presentation
        // judges its entries successful. That one flag calms the scene, changes the seal text and
        // hides the check-in button.
        JSONObject today = store.records().optJSONObject(LocalDate.now().toString());
        boolean done = store.recordedToday() && today != null && Presentation.successful(today.getJSONArray("entries")); sceneView.serene = done; gap(body, 14);
        LinearLayout seal = panel(); LinearLayout sealRow = new LinearLayout(this); sealRow.setGravity(Gravity.CENTER); sealRow.addView(text(done ? "今日功课圆满" : "尚有功课待证", 22, done ? Guofeng.GOLD : INK));
        if (done) sealRow.addView(new Guofeng.SealView(this, "圆满", Guofeng.GOLD), new LinearLayout.LayoutParams(dp(43), dp(43)));
        seal.addView(sealRow);
        TextView streak = text("道心不辍 · " + store.streak() + " 日", 14, MUTED); streak.setGravity(Gravity.CENTER); seal.addView(streak);
        if (!done) seal.addView(button("今日修持", () -> checkin(LocalDate.now())));
        body.addView(seal);
        LinearLayout actions = new LinearLayout(this); View albumEntry = entry("修行万道 · 图鉴", 1, () -> realms()), statsEntry = entry("灵台参悟", 3, () -> stats());
        LinearLayout.LayoutParams left = new LinearLayout.LayoutParams(0, dp(72), 1); left.rightMargin = dp(5);
        LinearLayout.LayoutParams right = new LinearLayout.LayoutParams(0, dp(72), 1); right.leftMargin = dp(5);
        actions.addView(albumEntry, left); actions.addView(statsEntry, right); body.addView(actions);

        // The page built by begin is moved into a FrameLayout on top of HomeBackdropView. It must
        // first be detached from the content frame, since a view can have only one parent, and
        // made transparent so the backdrop shows through.
        FrameLayout ambient = new FrameLayout(this);
        ambient.addView(new HomeBackdropView(this, assets(), sceneView), new FrameLayout.LayoutParams(-1, -1));
        ViewGroup oldParent = (ViewGroup) page.getParent();
        if (oldParent != null) oldParent.removeView(page);
        page.setBackgroundColor(Color.TRANSPARENT);
        ambient.addView(page, new FrameLayout.LayoutParams(-1, -1));
        setContentView(ambient);
        // Music and the date watcher start last, after the page is in place. The watcher is posted
        // only while visible; onResume starts it otherwise.
        setMusic(true);
        uiHandler.removeCallbacks(homeDayTick);
        if (activityVisible) uiHandler.postDelayed(homeDayTick, 30_000);
    }
    boolean musicMuted() { return getPreferences(MODE_PRIVATE).getBoolean("music-muted", false); }
    /**
     * Muting releases the player instead of pausing it, so the next unmute reloads the source and
     * picks up a newly chosen track.
     */
    void toggleMusic() {
        boolean muted = !musicMuted();
        getPreferences(MODE_PRIVATE).edit().putBoolean("music-muted", muted).apply();
        if (muted && music != null) { music.release(); music = null; }
        setMusic(!muted);
    }
    /**
     * Not requested, or muted: pause without releasing, so resuming continues from the same
     * position.
     */
    void setMusic(boolean requested) {
        if (!requested || musicMuted()) { if (music != null && music.isPlaying()) music.pause(); return; }
        // Nothing starts while the activity is hidden; onResume calls this again for the home
        // page.
        if (!activityVisible) return;
        try {
            // The player is created on first use. A track the user picked and copied into the
            // files directory wins over the bundled asset; either one loops at 35% volume and is
            // prepared synchronously.
            if (music == null) {
                music = new MediaPlayer(); File custom = new File(getFilesDir(), "cover-music");
                if (custom.exists()) music.setDataSource(custom.getAbsolutePath());
                else try (AssetFileDescriptor afd = getAssets().openFd("cover-music.m4a")) {
                    music.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
                music.setLooping(true);
                music.setVolume(0.35f, 0.35f);
                music.prepare();
            }
            music.start();
        } catch (Exception e) {
            // On failure the half-built player is released and nulled, so the next call tries
            // again from scratch, and a toast points the user to choosing another track.
            if (music != null) { music.release(); music = null; }
            Toast.makeText(this, "仙音未能奏响，可往道途规制另择一曲。", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Edits the motto kept in the activity preferences under "qi-words", defaulting to QI_WORDS.
     * The explanation uses the current realm's threshold from SceneView.qiThreshold; max(0, …)
     * maps the mortal stage -1 to realm 0.
     */
    void qiWordsDialog() throws Exception {
        int stageDays = SceneView.qiThreshold(Math.max(0, store.state().realm / 3));
        LinearLayout form = panel();
        form.addView(text("此境圆满需 " + stageDays + " 日，聚气 " + stageDays + " 缕显一道心箴言。聚气仅为养心，不计证天、不耗护符。", 15, MUTED));
        EditText words = field(form, "道心箴言", getPreferences(MODE_PRIVATE).getString("qi-words", QI_WORDS));
        words.setSingleLine(false);
        words.setMinLines(3);
        words.setFilters(new InputFilter[]{new InputFilter.LengthFilter(80)});
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("铭志 · 道心箴言").setView(form)
                .setNegativeButton("暂缓", null).setPositiveButton("铭刻", null).create();
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // Saved text is trimmed and each run of line breaks becomes one space, while the input
            // filter caps it at 80 characters. Empty text is refused inline with setError and the
            // dialog stays open.
            String value = words.getText().toString().trim().replaceAll("[\\r\\n]+", " ");
            if (value.isEmpty()) { words.setError("请书一道箴言"); return; }
            getPreferences(MODE_PRIVATE).edit().putString("qi-words", value).apply();
            dialog.dismiss();
        }));
        dialog.show();
        applyFont(dialog.getWindow().getDecorView());
    }
    /**
     * The system document picker returns under request code 13, which onActivityResult copies,
     * probes and installs.
     */
    void chooseMusic() {
        Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        picker.setType("audio/*"); picker.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(picker, 13);
    }
    /**
     * Restarts what onPause stopped. The backup tick is posted right away but ends itself unless
     * settings is showing, and on home the date check also catches a day change that happened
     * while in the background.
     */
    @Override protected void onResume() {
        super.onResume();
        activityVisible = true;
        uiHandler.removeCallbacks(backupTick);
        uiHandler.post(backupTick);
        for (Guofeng.CloudProgress progress : progressViews) { progress.playing = true; progress.invalidate(); }
        if (sceneView != null) sceneView.setRunning(true);
        if (route.equals("home")) { refreshHomeDay(); setMusic(true); }
    }
    /**
     * activityVisible is cleared first, so setMusic(false) and any pending tick see the paused
     * state.
     */
    @Override protected void onPause() {
        activityVisible = false;
        uiHandler.removeCallbacks(homeDayTick);
        uiHandler.removeCallbacks(backupTick);
        for (Guofeng.CloudProgress progress : progressViews) progress.playing = false;
        if (sceneView != null) sceneView.setRunning(false);
        setMusic(false);
        super.onPause();
    }
    /**
     * Releases the media player; pause alone does not free it.
     */
    @Override protected void onDestroy() {
        uiHandler.removeCallbacks(homeDayTick);
        uiHandler.removeCallbacks(backupTick);
        if (sceneView != null) sceneView.setRunning(false);
        if (music != null) { music.release(); music = null; }
        super.onDestroy();
    }
    /**
     * Opens the check-in form for one date: the same page serves today, makeup days and edits of
     * saved days.
     */
    void checkin(LocalDate date) throws Exception {
        // A date that already has a record is always editable, even outside the plan window or
        // after tasks were deleted.
        boolean editing = store.records().has(date.toString());
        // For a new record outside the plan, the message distinguishes a date before the start
        // date from one after the plan ended.
        if (!editing && !store.inPlan(date)) {
            notice("道途休止", date.isBefore(LocalDate.parse(store.data.getString("start"))) ? "启元之日未至。" : "此程道契已休止，可往道途规制续启新程。");
            return;
        }
        // No tasks and no record: shows an empty state that leads to settings to create the first
        // task.
        if (!editing && store.tasks().length() == 0) {
            begin("今日修持", "checkin", false);
            LinearLayout blank = panel(); blank.setGravity(Gravity.CENTER);
            gap(blank, 28); blank.addView(text("立一纸道契，启今日精进", 23, INK));
            gap(blank, 20); blank.addView(text("新筑愿守之功课，自此日积寸功。", 16, MUTED));
            gap(blank, 25); blank.addView(button("新筑功课", () -> settings())); gap(blank, 24);
            body.addView(blank); body.addView(link("返回洞府", () -> home())); return;
        }
        begin("今日修持 · " + date, "checkin", false);
        // entries is a working list that editResult changes in place. Nothing is written until the
        // save button calls store.saveDay.
        JSONArray entries = store.entries(date);
        Button save = button("落笔存道录", () -> {
            // Refuses to save a date later than today at the moment of saving, asking the user to
            // reopen the page.
            if (date.isAfter(LocalDate.now())) throw new Exception("时日已变，请重启此页");
            // State is read before and after saving so realm gains and falls can be reported.
            // Reminders.dismiss runs only for today's date.
            Store.State before = store.state(); store.saveDay(date, entries);
            if (date.equals(LocalDate.now())) Reminders.dismiss(this); Store.State after = store.state();
            if (date.equals(LocalDate.now())) home(); else history();
            // The page is rebuilt before this check, so burst plays on the new home scene. After
            // history() sceneView is null, because begin cleared it, and no burst plays.
            if (after.realm > before.realm && sceneView != null) sceneView.burst();
            notice("道录已存", "证天：" + after.days + " 日 · 护符：" + after.cards + " 张" + (after.falls > before.falls ? "\n护符不足，证天已归零。" : ""));
        });
        // The save button is enabled only when Store.complete accepts every entry, and is dimmed
        // to 38% otherwise. It runs once at the end and after each edit.
        Runnable refresh = () -> { boolean ready = Store.complete(entries); save.setEnabled(ready); save.setAlpha(ready ? 1f : 0.38f); };
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i); LinearLayout card = panel(); TextView amount = text("", 14, Guofeng.GOLD);
            // Tasks with a unit show a running total from Presentation.total for that date,
            // printed without trailing zeros, so 12.50 shows as 12.5.
            if (!entry.optString("unit").isEmpty()) { amount.setText("道果合计 · " + Presentation.total(store, entry, date).stripTrailingZeros().toPlainString() + " " + entry.optString("unit")); card.addView(amount); gap(card, 6); }
            LinearLayout row = new LinearLayout(this); LinearLayout titleColumn = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL); titleColumn.setOrientation(LinearLayout.VERTICAL);
            TextView title = text(entry.getString("title"), 20, INK); title.setMaxLines(2); titleColumn.addView(title);
            // Three states from the entry: no "done" key means not started, true means complete,
            // false means in progress.
            TextView status = text(!entry.has("done") ? "未开启" : entry.optBoolean("done") ? "圆满" : "精进中", 14, MUTED); titleColumn.addView(status);
            row.addView(titleColumn, new LinearLayout.LayoutParams(0, -2, 1));
            // After an edit, the callback updates just this card's status and total and re-checks
            // the save button without rebuilding the page.
            row.addView(iconAction(5, "精进功课：" + entry.getString("title"), Guofeng.GOLD, () -> editResult(entry, () -> { status.setText(entry.optBoolean("done") ? "圆满" : "精进中"); if (!entry.optString("unit").isEmpty()) amount.setText("道果合计 · " + Presentation.total(store, entry, date).stripTrailingZeros().toPlainString() + " " + entry.optString("unit")); refresh.run(); })));
            card.addView(row); body.addView(card);
        }
        body.addView(text("证天、耗符皆依当日道契，旁修亦当如实落笔。", 13, MUTED)); body.addView(link("道契简释 〔启〕", () -> notice("道契简释", "修持有成，日积寸功；休止不罚，未圆满依契耗符。\n\n依契落笔：计证之功皆圆满且当日无耗符项，方增一日证天；计证之功未圆满而免耗符，则此日不增不减。依契耗符者每失一功耗一符，符不足则道果归元。不计证之功皆为旁修，不可独增证天。漏录不耗符，补录依旧契重算；修订规制仅入后续新道录。")));
        // Leaving asks for confirmation because unsaved edits in entries are discarded; the return
        // goes to home for today and to history for other dates.
        refresh.run(); body.addView(save); body.addView(link("返回", () -> ask("暂离精进", "未落笔之道录将不予留存。", "返回", () -> { if (date.equals(LocalDate.now())) home(); else history(); })));
    }
    /**
     * Dialog that records one entry's result: complete or not, a reason when not complete, and an
     * amount for tasks with a unit.
     */
    void editResult(JSONObject entry, Work work) throws Exception {
        LinearLayout form = panel(); if (!entry.optString("content").isEmpty()) form.addView(text(entry.optString("content"), 16, MUTED));
        RadioGroup group = new RadioGroup(this); group.setOrientation(RadioGroup.HORIZONTAL);
        RadioButton done = new RadioButton(this), not = new RadioButton(this); done.setId(View.generateViewId()); not.setId(View.generateViewId());
        done.setText("圆满"); not.setText("未圆满"); done.setTextColor(INK); not.setTextColor(INK);
        // A choice is preselected only if the entry already has "done"; a fresh entry starts with
        // neither option checked.
        done.setTypeface(bodyFont()); not.setTypeface(bodyFont()); group.addView(done); group.addView(not); if (entry.has("done")) group.check(entry.optBoolean("done") ? done.getId() : not.getId()); form.addView(group);
        LinearLayout reasonBox = new LinearLayout(this); reasonBox.setOrientation(LinearLayout.VERTICAL);
        EditText reason = field(reasonBox, "精进缘由", entry.optString("reason")); reason.setMinLines(2); form.addView(reasonBox);
        // The reason box shows only while the not-complete option is checked, both initially and
        // when the selection changes.
        reasonBox.setVisibility(not.isChecked() ? View.VISIBLE : View.GONE);
        group.setOnCheckedChangeListener((g, id) -> reasonBox.setVisibility(id == not.getId() ? View.VISIBLE : View.GONE));
        // Only unit tasks get an amount field; its input type allows a sign and a decimal point.
        EditText amount = entry.optString("unit").isEmpty() ? null : field(form, "今日录值（" + entry.optString("unit") + "，无则填 0）", entry.optString("amount"));
        if (amount != null) amount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        ScrollView scroll = new ScrollView(this); scroll.addView(form);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("修订功课道录 · " + entry.getString("title")).setView(scroll)
            .setNegativeButton("取消", null).setPositiveButton("确认", null).create();
        // Checks run in order: a choice is required, then a reason if not complete, then a valid
        // amount. Each failure throws to run, which shows the message and leaves the dialog open.
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> run(() -> {
            if (group.getCheckedRadioButtonId() == -1) throw new Exception("请选择功课是否圆满");
            if (not.isChecked() && reason.getText().toString().trim().isEmpty()) throw new Exception("请录精进缘由"); String value = amount == null ? "" : amount.getText().toString().trim();
            if (amount != null) {
                try {
                    BigDecimal number = new BigDecimal(value);
                    // Accepted amounts have at most 64 characters, a scale between -32 and 32, and
                    // magnitude at most 10^15. "12.50" passes; "2e16" fails on magnitude; empty
                    // text fails in the BigDecimal constructor. All three failures, including the
                    // deliberate inner throw, surface as one message.
                    if (value.length() > 64 || Math.abs((long) number.scale()) > 32 || number.abs().compareTo(new BigDecimal("1000000000000000")) > 0) throw new Exception();
                }
                catch (Exception e) { throw new Exception("请填写有效录值，无则填 0"); }
            }
            // The reason is cleared when the entry is complete, and amount is the empty string for
            // tasks without a unit. The dialog closes only after the callback succeeds.
            entry.put("done", done.isChecked()).put("reason", not.isChecked() ? reason.getText().toString().trim() : "").put("amount", value); work.run(); dialog.dismiss();
        })));
        dialog.show();
        applyFont(dialog.getWindow().getDecorView());
    }
    /**
     * Builds the history page: lifetime summary, a month calendar, a makeup button and a
     * year/month folding list of every recorded date.
     */
    void history() throws Exception {
        // Reads the summary as lifetime days, breaks and longest streak, indexes 0 to 2, as the
        // label below prints them.
        begin("修行履历", "history", true); int[] life = Presentation.lifetimeSummary(store);
        body.addView(text("累计证天 " + life[0] + " 日 · 累计断档 " + life[1] + " 次 · 最长连道 " + life[2] + " 日", 13, MUTED));
        gap(body, 7);
        body.addView(link("月历印章 〔启〕", () -> notice("月历印章", "往日未补录显示红色数字；已录未圆满显示白色数字与中央红色 ×；圆满显示 √。补录圆满时右上角留暗金小补印。左右翻月，点击年月可直接选择，点击日期可查看或修订道录。")));
        // The calendar allows dates from the plan start up to the earlier of the plan end and
        // today.
        LinearLayout month = panel(); body.addView(month); LocalDate firstHistory = LocalDate.parse(store.data.getString("start")), lastHistory = store.end().isAfter(LocalDate.now()) ? LocalDate.now() : store.end();
        buildCalendar(month, firstHistory, lastHistory, date -> checkin(date));
        body.addView(link("补录简释 〔启〕", () -> notice("补录简释", "补录不另耗符，未圆满者依当日道契耗符。止于道途内已往之日，不另设笔数大限。断档留白不损护符，证道随后续精进顺延。")));
        body.addView(button("补签 · 修改日期", () -> pickMakeup()));

        LinearLayout entries = new LinearLayout(this); entries.setOrientation(LinearLayout.VERTICAL); body.addView(entries);
        // Dates come back sorted as yyyy-MM-dd strings, so the first 4 characters give the year
        // and the first 7 the month, and equal years and months arrive in one run. folds collects
        // every year and month body for the collapse-all and expand-all links.
        SortedSet<String> dates = Presentation.historyDates(store); List<LinearLayout> folds = new ArrayList<>();
        LinearLayout bulk = new LinearLayout(this); bulk.setGravity(Gravity.RIGHT);
        bulk.addView(link("全部折叠", () -> { for (LinearLayout fold : folds) fold.setVisibility(View.GONE); }));
        TextView sep = text(" / ", 14, MUTED); sep.setGravity(Gravity.CENTER_VERTICAL); bulk.addView(sep, new LinearLayout.LayoutParams(-2, dp(44)));
        bulk.addView(link("全部展开", () -> { for (LinearLayout fold : folds) fold.setVisibility(View.VISIBLE); }));
        entries.addView(bulk);
        if (dates.isEmpty()) entries.addView(text("道录未启，今日精进，来日成章。", 18, MUTED));
        // year starts empty, so the first key always opens a year fold before any month fold is
        // needed, and monthKey is reset per year so every year starts a new month fold.
        LinearLayout activeYear = null, activeMonth = null; String year = "", monthKey = "";
        for (String key : dates) {
            String nextYear = key.substring(0, 4), nextMonth = key.substring(0, 7);
            if (!nextYear.equals(year)) {
                year = nextYear; monthKey = ""; LinearLayout yearFold = new LinearLayout(this); yearFold.setOrientation(LinearLayout.VERTICAL); activeYear = yearFold;
                TextView head = link(year + " 年 〔卷〕", () -> yearFold.setVisibility(yearFold.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
                head.setTextSize(22); head.setTypeface(titleFont());
                entries.addView(head); entries.addView(yearFold); folds.add(yearFold);
            }
            if (!nextMonth.equals(monthKey)) {
                monthKey = nextMonth; LinearLayout monthFold = new LinearLayout(this); monthFold.setOrientation(LinearLayout.VERTICAL); activeMonth = monthFold;
                TextView head = link(Integer.parseInt(key.substring(5, 7)) + " 月 〔卷〕", () -> monthFold.setVisibility(monthFold.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
                head.setTextSize(18); activeYear.addView(head); activeYear.addView(monthFold); folds.add(monthFold);
            }
            JSONObject record = store.records().optJSONObject(key);
            LinearLayout card = panel();
            LinearLayout row = new LinearLayout(this); LinearLayout texts = new LinearLayout(this); texts.setOrientation(LinearLayout.VERTICAL);
            // A date with no record shows the rest message; otherwise the result and lesson
            // summary come from the record's entries.
            boolean done = record != null && Presentation.successful(record.getJSONArray("entries"));
            String tag = done ? "圆满" : "未圆满"; int color = done ? INK : RED; texts.addView(text(key + "  " + (done ? "√ 圆满" : "× 未圆满"), 17, color));
            texts.addView(text(record == null ? "此日休止 · 护符未耗 · 证道顺延。" : Presentation.lessonSummary(record.getJSONArray("entries")), 14, MUTED));
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.addView(texts, new LinearLayout.LayoutParams(0, -2, 1));
            // The small makeup seal appears only on completed records flagged as makeup.
            if (done && record.optBoolean("makeup")) row.addView(new Guofeng.SealView(this, "补", 0xFF99815A), new LinearLayout.LayoutParams(dp(18), dp(18)));
            row.addView(iconAction(5, "精进 " + key + " 道录", color, () -> checkin(LocalDate.parse(key))));
            card.addView(row); card.setContentDescription(key + "，" + tag); activeMonth.addView(card);
        }
    }
    /**
     * Dialog calendar for backfilling past days. The last selectable day is yesterday, or the plan
     * end if that is earlier, since today uses the normal check-in.
     */
    void pickMakeup() {
        // If the plan ended before it started, or starts today, last falls before first and there
        // is nothing to backfill.
        LocalDate first = LocalDate.parse(store.data.optString("start")), last = store.end().isBefore(LocalDate.now()) ? store.end() : LocalDate.now().minusDays(1);
        if (last.isBefore(first)) { notice("补录往日道迹", "暂无往日道迹可补录。"); return; }
        LinearLayout form = panel(); AlertDialog dialog = new AlertDialog.Builder(this).setTitle("补录往日道迹").setView(form)
                .setNegativeButton("取消", null).create();
        // Picking a date closes the dialog before opening the check-in form for that date.
        buildCalendar(form, first, last, date -> {
            dialog.dismiss(); checkin(date);
        });
        dialog.show();
        applyFont(dialog.getWindow().getDecorView());
    }
    interface DateAction { void select(LocalDate date) throws Exception; }
    /**
     * Draws a Monday-first month grid into form and calls action for a tappable date. The month
     * and the reload routine are held in one-element arrays so the lambdas can change the month
     * and re-run reload. It always opens on the current month.
     */
    void buildCalendar(LinearLayout form, LocalDate first, LocalDate last, DateAction action) {
        // reload clears and rebuilds the whole form on each month change.
        YearMonth[] month = {YearMonth.now()}; Runnable[] reload = new Runnable[1];
        reload[0] = () -> run(() -> {
            form.removeAllViews(); int[] stats = Presentation.monthSummary(store, month[0]);
            form.addView(text((month[0].equals(YearMonth.now()) ? "本月" : "该月") + " · 证天 " + stats[0] + " 日 · 断档 " + stats[1] + " 次 · 最长连道 " + stats[2] + " 日", 13, MUTED));
            // Navigation stops at January of year 1 and December of 9999, the range YearMonth.of
            // is given elsewhere.
            LinearLayout nav = new LinearLayout(this); View previous = iconAction(7, "上月", MUTED, () -> { if (month[0].isAfter(YearMonth.of(1, 1))) { month[0] = month[0].minusMonths(1); reload[0].run(); } });
            View next = iconAction(7, "下月", MUTED, () -> { if (month[0].isBefore(YearMonth.of(9999, 12))) { month[0] = month[0].plusMonths(1); reload[0].run(); } });
            TextView label = text(month[0].getYear() + "年" + month[0].getMonthValue() + "月", 18, INK);
            label.setGravity(Gravity.CENTER);
            label.setOnClickListener(v -> chooseMonth(month[0], selected -> { month[0] = selected; reload[0].run(); }));
            // Both arrows use icon kind 7; the previous-month one is rotated 180 degrees.
            previous.setRotation(180);
            nav.addView(previous, new LinearLayout.LayoutParams(dp(44), dp(42))); nav.addView(label, new LinearLayout.LayoutParams(0, dp(42), 1)); nav.addView(next, new LinearLayout.LayoutParams(dp(44), dp(42)));
            form.addView(nav); gap(form, 10);
            LinearLayout week = new LinearLayout(this); String[] days = {"一", "二", "三", "四", "五", "六", "日"};
            for (String day : days) { TextView t = text(day, 14, MUTED); t.setGravity(Gravity.CENTER); week.addView(t, new LinearLayout.LayoutParams(0, dp(32), 1)); }
            // start is the column of the 1st with Monday as 0 and Sunday as 6.
            form.addView(week); int start = month[0].atDay(1).getDayOfWeek().getValue() - 1;
            for (int index = 0; index < 6; index++) {
                // Rows stop once a row would begin past the last day. A 31-day month starting on
                // Sunday has start 6 and needs 37 cells, so all six rows; a 28-day February
                // starting on Monday needs four.
                int offset = index * 7; if (offset >= month[0].lengthOfMonth() + start) break;
                LinearLayout row = new LinearLayout(this);
                for (int slot = 0; slot < 7; slot++) {
                    // Empty cells are still added so the seven columns stay aligned. With start 2
                    // the first two cells compute day -1 and 0 and stay blank, and the third is
                    // day 1.
                    int day = offset + slot - start + 1; FrameLayout cell = new FrameLayout(this); row.addView(cell, new LinearLayout.LayoutParams(0, dp(45), 1));
                    if (day < 1 || day > month[0].lengthOfMonth()) continue;
                    LocalDate selected = month[0].atDay(day); JSONObject saved = store.records().optJSONObject(selected.toString());
                    // A day is tappable when it is not in the future and either has a saved record
                    // or lies in [first, last]. Other days are dimmed to 25% and have no click
                    // listener.
                    boolean legal = !selected.isAfter(LocalDate.now()) && (saved != null || (!selected.isBefore(first) && !selected.isAfter(last)));
                    boolean reached = saved != null && Presentation.successful(saved.getJSONArray("entries"));
                    // Red numbers mark past, tappable days with no record, but only once tasks
                    // exist.
                    boolean pending = saved == null && legal && selected.isBefore(LocalDate.now()) && store.tasks().length() > 0;
                    TextView number = text("" + day, 18, pending ? RED : INK);
                    number.setGravity(Gravity.CENTER); cell.addView(number, new FrameLayout.LayoutParams(-1, -1));
                    if (saved != null) {
                        TextView mark = text(reached ? "√" : "×", 29, reached ? INK : RED);
                        mark.setTypeface(bodyFont());
                        mark.setGravity(Gravity.CENTER); mark.setAlpha(.8f); cell.addView(mark, new FrameLayout.LayoutParams(-1, -1));
                        if (reached && saved.optBoolean("makeup")) cell.addView(new Guofeng.SealView(this, "补", 0xFF99815A), new FrameLayout.LayoutParams(dp(13), dp(13), Gravity.TOP | Gravity.RIGHT));
                    }
                    cell.setContentDescription(selected.toString());
                    cell.setAlpha(legal ? 1f : .25f);
                    if (legal) cell.setOnClickListener(v -> run(() -> action.select(selected)));
                }
                form.addView(row);
            }
        });
        reload[0].run();
    }
    /**
     * Builds the album of 20 realms, each with its figure, first-reached date, day requirement and
     * three stage rows.
     */
    void realms() throws Exception {
        begin("万道图鉴", "realms", true); Store.State state = store.state(); Map<Integer, String> firsts = store.firstRealmDates();
        SharedPreferences prefs = getSharedPreferences("album-visual", MODE_PRIVATE);
        // The set from getStringSet is copied before adding to it, since the platform documents
        // that the returned set must not be modified.
        HashSet<String> seen = new HashSet<>(prefs.getStringSet("seen", new HashSet<>()));
        body.addView(text("观览诸境，勘破万道", 16, MUTED)); gap(body, 14);
        // Ten rows of two tiles give realms 0 to 19; realm = row * 2 + side.
        for (int row = 0; row < 10; row++) {
            LinearLayout line = new LinearLayout(this);
            for (int side = 0; side < 2; side++) {
                int realm = row * 2 + side; boolean reached = firsts.containsKey(realm);
                LinearLayout item = panel(); LinearLayout.LayoutParams columns = new LinearLayout.LayoutParams(0, -2, 1);
                columns.setMargins(dp(side == 0 ? 0 : 5), 0, dp(side == 0 ? 5 : 0), dp(16)); item.setLayoutParams(columns);
                FrameLayout picture = new FrameLayout(this); ImageView figure = new ImageView(this);
                figure.setImageBitmap(assets().character(realm)); figure.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // Unreached realms are drawn as a flat tinted silhouette at 48% opacity; reached
                // ones keep their art at 70% saturation.
                if (!reached) { figure.setColorFilter(new PorterDuffColorFilter(0xFF64665E, PorterDuff.Mode.SRC_IN)); figure.setAlpha(.48f); }
                else { ColorMatrix saturation = new ColorMatrix(); saturation.setSaturation(.7f); figure.setColorFilter(new ColorMatrixColorFilter(saturation)); }
                figure.setContentDescription(Store.NAMES[realm] + "境角色图");
                picture.addView(figure, new FrameLayout.LayoutParams(-1, -1));
                if (reached) picture.addView(new Guofeng.SealView(this, "证道", RED), new FrameLayout.LayoutParams(dp(36), dp(36), Gravity.TOP | Gravity.RIGHT));
                else {
                    Guofeng.IconView lock = new Guofeng.IconView(this, realm % 5, Guofeng.GOLD, false); lock.setAlpha(.4f);
                    picture.addView(lock, new FrameLayout.LayoutParams(dp(32), dp(32), Gravity.BOTTOM | Gravity.LEFT));
                }
                // The gold sweep plays once per realm: the first time a reached realm is shown its
                // id is added to seen, which is saved after the loop.
                if (reached && !seen.contains(String.valueOf(realm))) {
                    picture.addView(new DetailViews.GoldSweep(this), new FrameLayout.LayoutParams(-1, -1));
                    seen.add(String.valueOf(realm));
                }
                item.addView(picture, new LinearLayout.LayoutParams(-1, dp(132))); gap(item, 12);
                item.addView(text(Store.NAMES[realm] + "境", 19, INK));
                // A realm's requirement is the day count of its first stage, LIMITS[realm * 3].
                item.addView(text("修行要求 · 圆满 " + Store.LIMITS[realm * 3] + " 日", 13, MUTED));
                if (reached) item.addView(text("初证 · " + firsts.get(realm), 13, Guofeng.GOLD));
                else { item.addView(text("尚需约 " + Math.max(0, Store.LIMITS[realm * 3] - state.days) + " 日", 13, Guofeng.GOLD)); item.addView(text("连续打卡预估，断签会延后", 14, INK)); }
                for (int stage = 0; stage < 3; stage++) {
                    int attained = realm * 3 + stage;
                    // Stage index realm * 3 + stage is checked against the earned set, and the
                    // current stage is highlighted in gold.
                    item.addView(text((state.earned.contains(attained) ? "✓ " : "· ") + Store.STAGES[realm].split(",")[stage] + " · " + Store.LIMITS[attained] + " 日", 13, attained == state.realm ? Guofeng.GOLD : MUTED));
                }
                for (int i = 0; i < item.getChildCount(); i++) if (item.getChildAt(i) instanceof TextView) ((TextView) item.getChildAt(i)).setLineSpacing(dp(1), 1);
                item.setOnClickListener(v -> realmStory(realm));
                item.setFocusable(true);
                line.addView(item);
            }
            body.addView(line);
        }
        // Stores the updated seen set so the sweep does not repeat on later visits.
        prefs.edit().putStringSet("seen", seen).apply();
    }
    /**
     * Builds per-task statistics: how often each task was completed or not, and summed amounts per
     * unit, over records from plan start to today.
     */
    void stats() throws Exception {
        begin("灵台参悟", "stats", true); body.addView(text("静守灵台，自省道心", 16, MUTED)); gap(body, 14); Map<String, int[]> totals = new LinkedHashMap<>(); Map<String, BigDecimal> values = new LinkedHashMap<>(); Map<String, String> names = new HashMap<>();
        // Current tasks are seeded first, in task order, so they appear even with no records (0
        // and 0). The LinkedHashMap then appends ids found only in records.
        for (int i = 0; i < store.tasks().length(); i++) { JSONObject task = store.tasks().getJSONObject(i); totals.put(task.getString("id"), new int[2]); names.put(task.getString("id"), task.getString("title")); }
        for (String key : store.keys()) {
            LocalDate date = LocalDate.parse(key);
            // Records before the plan start or after today are left out of the counts.
            if (!date.isBefore(LocalDate.parse(store.data.getString("start"))) && !date.isAfter(LocalDate.now())) {
                JSONArray entries = store.records().getJSONObject(key).getJSONArray("entries");
                // counts[0] counts complete entries and counts[1] the rest. Titles from records
                // replace names as they are read. Amounts are summed under id plus newline plus
                // unit, so a task whose unit changed over time gets one total line per unit.
                for (int i = 0; i < entries.length(); i++) { JSONObject entry = entries.getJSONObject(i); String id = entry.getString("id"); names.put(id, entry.getString("title")); int[] counts = totals.get(id); if (counts == null) totals.put(id, counts = new int[2]); counts[entry.optBoolean("done") ? 0 : 1]++; if (!entry.optString("unit").isEmpty()) { String amountKey = id + "\n" + entry.optString("unit"); values.put(amountKey, values.getOrDefault(amountKey, BigDecimal.ZERO).add(new BigDecimal(entry.getString("amount")))); } }
            }
        }
        if (totals.isEmpty()) body.addView(text("道录未启，静候躬行。", 20, MUTED));
        for (String id : totals.keySet()) {
            LinearLayout card = panel(); card.addView(text(names.get(id), 21, INK)); int[] count = totals.get(id);
            // The unit is the text after the id and its newline separator.
            for (String key : values.keySet()) if (key.startsWith(id + "\n")) card.addView(text("道果合计 " + values.get(key).stripTrailingZeros().toPlainString() + " " + key.substring(id.length() + 1), 17, MUTED));
            card.addView(text("圆满" + Presentation.number(count[0]) + "回 · 精进" + Presentation.number(count[1]) + "回", 16, MUTED));
            card.setPadding(dp(20), dp(22), dp(20), dp(22)); body.addView(card);
        }
        gap(body, 20); body.addView(text("精进 · 未圆满之功，留痕以省道心。", 13, MUTED));
        body.addView(link("可录当日道心手记", () -> noteDialog()));
    }
    /**
     * Builds the settings page: plan fields, the task list with edit and delete, the app options
     * panel, the talisman ledger, the backup age and the reset link.
     */
    void settings() throws Exception {
        begin("道途规制", "settings", true); section("修行道契"); LinearLayout contract = panel(); contract.addView(text("契书名", 14, MUTED)); EditText named = input("计划名称", store.data.getString("name")); contract.addView(named); gap(contract, 14);
        EditText total = field(contract, "道途大限（1 — 36500）", "" + store.data.optInt("days")); total.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The date field cannot be focused and opens a date picker seeded from its current text.
        // The picker counts months from 0, hence the -1 and +1.
        EditText date = field(contract, "启元之日（年-月-日）", store.data.getString("start")); date.setFocusable(false); date.setOnClickListener(v -> { LocalDate now = LocalDate.parse(date.getText().toString()); new DatePickerDialog(this, (view, year, month, day) -> date.setText(LocalDate.of(year, month + 1, day).toString()), now.getYear(), now.getMonthValue() - 1, now.getDayOfMonth()).show(); });
        // Saving checks a non-empty name, a whole number of days from 1 to 36500 and a parseable
        // start date; a bad date throws from LocalDate.parse and run shows it. Changes go to a
        // copy that commit then stores.
        contract.addView(button("保存契书", () -> { String value = named.getText().toString().trim(); if (value.isEmpty()) throw new Exception("请填写契书名"); int days; try { days = Integer.parseInt(total.getText().toString()); } catch (Exception e) { throw new Exception("请填写有效道途大限"); } if (days < 1 || days > 36500) throw new Exception("道途大限须在 1 至 36500 之间"); JSONObject next = store.copy(); next.put("name", value).put("days", days).put("start", LocalDate.parse(date.getText().toString().trim()).toString()); store.commit(next); Toast.makeText(this, "契书已存", Toast.LENGTH_SHORT).show(); })); body.addView(contract);
        section("修行功课"); JSONArray tasks = store.tasks();
        for (int i = 0; i < tasks.length(); i++) { JSONObject task = tasks.getJSONObject(i); LinearLayout card = panel(); LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL); card.setPadding(dp(12), dp(6), dp(6), dp(6));
            String kind = task.optString("unit").isEmpty() ? "功课" : "录值功课 · " + task.optString("unit");
            TextView line = text(task.getString("title") + "｜" + kind, 15, INK); line.setSingleLine(true); line.setEllipsize(TextUtils.TruncateAt.END);
            row.addView(line, new LinearLayout.LayoutParams(0, dp(48), 1)); line.setGravity(Gravity.CENTER_VERTICAL);
            int index = i;
            row.addView(iconAction(5, "修订功课：" + task.getString("title"), Guofeng.GOLD, () -> editTask(index)));
            // After confirmation the task at this index is removed from a copy and committed. The
            // page is then rebuilt, since the other rows captured indexes that have now shifted.
            row.addView(iconAction(6, "抹去功课：" + task.getString("title"), RED, () -> ask("抹去功课", "此功一旦抹去，道迹消散，可确认？", "确认", () -> { JSONObject next = store.copy(); next.getJSONArray("tasks").remove(index); store.commit(next); settings(); })));
            card.addView(row); body.addView(card); }
        body.addView(button("新筑功课", () -> editTask(-1)));
        // Import opens the document picker for any file type; the result comes back as request
        // code 12.
        section("洞府规制"); LinearLayout shrine = panel(); settingRow(shrine, hasPassword() ? "修订护符密码" : "设置护符密码", () -> passwordDialog()); settingRow(shrine, "更换洞府仙音", () -> chooseMusic()); settingRow(shrine, "道心箴言 · 铭志", () -> qiWordsDialog()); settingRow(shrine, "导出道藏备份", () -> exportBackup()); settingRow(shrine, "导入道藏备份", () -> { Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT); pick.setType("*/*"); pick.addCategory(Intent.CATEGORY_OPENABLE); startActivityForResult(pick, 12); }); settingRow(shrine, "问道晨钟 · 启息", () -> reminderDialog()); settingRow(shrine, "隐私政策", () -> privacyPolicy()); body.addView(shrine);
        // The backup-age ticker starts immediately and then updates every minute while this page
        // stays visible.
        inventoryFold(); backupAgeView = text("", 13, MUTED); body.addView(backupAgeView); uiHandler.removeCallbacks(backupTick); uiHandler.post(backupTick); TextView reset = link("焚道 · 从头证道", () -> resetDialog()); reset.setTextColor(RED); reset.setGravity(Gravity.CENTER); body.addView(reset); gap(body, 6); body.addView(text("道录仅存于此器。卸载前，请导出道藏妥善收存；道藏含功课、道录与手记，不含护符密钥。", 12, MUTED)); gap(body, 14);
    }

    /**
     * Card that shows talisman stock and expands into a ledger. The ledger rows are built only on
     * the first expand; later taps just show or hide them. The state shown is the one read when
     * the page was built.
     */
    void inventoryFold() throws Exception {
        Store.State state = store.state();
        LinearLayout card = panel();
        LinearLayout ledger = new LinearLayout(this);
        ledger.setOrientation(LinearLayout.VERTICAL);
        ledger.setVisibility(View.GONE);
        // One-element array so the click lambda can record that the ledger was already filled.
        boolean[] loaded = {false};
        card.addView(link("护符库存 · " + state.cards + " 张 〔启〕", () -> {
            boolean showing = ledger.getVisibility() != View.VISIBLE;
            ledger.setVisibility(showing ? View.VISIBLE : View.GONE);
            if (!showing || loaded[0]) return;
            loaded[0] = true;
            ledger.addView(text("累计耗符 " + state.used + " 张 · 道果归元 " + state.falls + " 回", 13, MUTED));
            List<String> rows = Presentation.talismanLedger(store);
            if (rows.isEmpty()) ledger.addView(text("符箓尚静，未记收支。", 14, MUTED));
            for (int i = 0; i < Math.min(60, rows.size()); i++) {
                TextView row = text(rows.get(i), 13, MUTED);
                row.setPadding(0, dp(7), 0, dp(7));
                ledger.addView(row);
            }
            if (rows.size() > 60) ledger.addView(text("此卷列近六十笔，往事详见履历。", 13, MUTED));
        }));
        card.addView(ledger);
        body.addView(card);
    }

    /**
     * Shows how long ago the last export was and turns red at 7 or more days, or when no export is
     * recorded.
     */
    void updateBackupAge() {
        if (backupAgeView == null) return;
        SharedPreferences meta = getSharedPreferences("backup-meta", MODE_PRIVATE);
        long time = meta.getLong("millis", 0L);
        String exportedDate = meta.getString("date", "");
        long days;
        String age;
        if (time > 0L) {
            // Elapsed minutes are clamped to 0 if the clock was set back.
            long minutes = Math.max(0L, (System.currentTimeMillis() - time) / 60_000L);
            days = minutes / (24L * 60L);
            // 1500 minutes gives 1 day and (1500 % 1440) / 60 = 1 hour; 90 minutes gives 1 hour 30
            // minutes; 0 gives the "moment" wording.
            if (days > 0L) age = days + " 日 " + ((minutes % (24L * 60L)) / 60L) + " 时";
            else age = minutes >= 60L ? (minutes / 60L) + " 时 " + (minutes % 60L) + " 分" : minutes <= 0L ? "片刻" : minutes + " 分";
        } else {
            // Without millis, the stored export date is used; with neither, the label asks for a
            // first backup.
            if (exportedDate.isEmpty()) {
                backupAgeView.setText("未记封存时辰，宜留一份道藏。");
                backupAgeView.setTextColor(RED);
                return;
            }
            // Whole days between the stored date and today, clamped to 0.
            days = Math.max(0L, ChronoUnit.DAYS.between(LocalDate.parse(exportedDate), LocalDate.now()));
            age = days + " 日";
        }
        backupAgeView.setText("距上次封存 " + age + " · 宜每七日留一道藏");
        backupAgeView.setTextColor(days < 7 ? MUTED : RED);
    }
    /**
     * Edits today's free-text note, stored in the data's "notes" object under today's ISO date and
     * limited to 2000 characters.
     */
    void noteDialog() throws Exception {
        String key = LocalDate.now().toString(); JSONObject notes = store.data.optJSONObject("notes");
        LinearLayout form = panel(); EditText note = field(form, "当日道心", notes == null ? "" : notes.optString(key)); note.setMinLines(4); note.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE); note.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2000)});
        form.addView(text("手记随道藏封存，不入证天与耗符。", 13, MUTED));
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("道心手记 · " + key).setView(form).setNegativeButton("休止", null).setPositiveButton("落笔", null).create();
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> run(() -> {
            JSONObject next = store.copy(); JSONObject all = next.optJSONObject("notes"); if (all == null) next.put("notes", all = new JSONObject());
            // Saving empty text removes today's note instead of storing an empty string; a missing
            // "notes" object is created first.
            String value = note.getText().toString().trim(); if (value.isEmpty()) all.remove(key); else all.put(key, value);
            store.commit(next); dialog.dismiss(); Toast.makeText(this, "道心已录", Toast.LENGTH_SHORT).show();
        })));
        dialog.show();
        applyFont(dialog.getWindow().getDecorView());
    }
    /**
     * Builds a system clock request for a daily repeating alarm at the time saved in Reminders.
     */
    Intent dailyAlarmIntent() {
        ArrayList<Integer> days = new ArrayList<>();
        // AlarmClock day values follow the Calendar constants Sunday 1 to Saturday 7, so this list
        // repeats the alarm every day.
        for (int day = 1; day <= 7; day++) days.add(day);
        return new Intent(AlarmClock.ACTION_SET_ALARM)
                .putExtra(AlarmClock.EXTRA_HOUR, Reminders.hour(this))
                .putExtra(AlarmClock.EXTRA_MINUTES, Reminders.minute(this))
                .putExtra(AlarmClock.EXTRA_MESSAGE, "自赎 · 记得打卡修行")
                .putIntegerArrayListExtra(AlarmClock.EXTRA_DAYS, days)
                .putExtra(AlarmClock.EXTRA_VIBRATE, true)
                .putExtra(AlarmClock.EXTRA_SKIP_UI, false);
    }
    /**
     * Once the clock app accepts the request, the app's own reminder is switched off with
     * Reminders.enable(false). Without a clock app that handles the action, the user is told to
     * add the alarm by hand.
     */
    void openDailyAlarm() {
        try {
            startActivity(dailyAlarmIntent());
            Reminders.enable(this, false);
        } catch (ActivityNotFoundException e) {
            notice("未找到手机时钟", "此手机没有可接收设置闹钟的时钟应用，请在手机时钟中手动添加每日打卡闹钟。");
        }
    }
    /**
     * Opens the clock app's alarm list, or tells the user to open the clock themselves when none
     * handles it.
     */
    void openClockLedger() {
        try { startActivity(new Intent(AlarmClock.ACTION_SHOW_ALARMS)); }
        catch (ActivityNotFoundException e) { notice("未寻得钟簿", "请手动打开系统时钟，关闭或删除自赎问道钟。"); }
    }
    /**
     * Turns off the app reminder, then explains that the daily alarm must be turned off or deleted
     * in the clock app and offers to open its alarm list.
     */
    void silenceDailyAlarm() {
        Reminders.enable(this, false);
        ask("息钟 · 彻底停用", "请在即将打开的系统时钟中，找到「自赎 · 记得打卡修行」，关闭其开关或直接删除；若有多条自赎问道钟，请逐条关闭。\n\n仅跳过一次不能永久息钟。完成上述操作后，才不会每日鸣钟。请确认开关已关闭或钟条已删除，再返回洞府。", "前往息钟", () -> openClockLedger());
    }
    /**
     * Dialog for the reminder time and for starting, stopping or viewing the daily clock alarm.
     */
    void reminderDialog() {
        LinearLayout form = panel(); TextView label = text(String.format(Locale.CHINA, "所择时辰 · %02d:%02d", Reminders.hour(this), Reminders.minute(this)), 18, Guofeng.GOLD); form.addView(label);
        // A 24-hour time picker saves hour and minute to the Reminders preferences as soon as a
        // time is picked and updates the label; the alarm itself is only set by the start button.
        form.addView(button("择问道时辰", () -> new TimePickerDialog(this, (view, hour, minute) -> { Reminders.prefs(this).edit().putInt("hour", hour).putInt("minute", minute).apply(); label.setText(String.format(Locale.CHINA, "所择时辰 · %02d:%02d", hour, minute)); }, Reminders.hour(this), Reminders.minute(this), true).show()));
        form.addView(text("启钟后每日依时鸣钟，唤君修持；请在系统时钟确认所择时辰及启用。欲长久息钟，须关闭或删除钟簿中的自赎问道钟，今日已修持亦不会自动息钟。", 14, MUTED));
        form.addView(button("启钟 · 每日问道", () -> openDailyAlarm()));
        form.addView(button("息钟 · 彻底停用", () -> silenceDailyAlarm()));
        form.addView(link("观钟 · 问道钟簿", () -> { try { startActivity(new Intent(AlarmClock.ACTION_SHOW_ALARMS)); } catch (ActivityNotFoundException e) { notice("未找到手机时钟", "请手动打开手机时钟管理闹钟。"); } }));
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("问道晨钟").setView(form).setPositiveButton("知悉", null).create();
        dialog.show();
        applyFont(dialog.getWindow().getDecorView());
    }
    /**
     * Creates a task when index is negative, otherwise edits the task at index.
     */
    void editTask(int index) throws Exception {
        JSONObject task = index < 0 ? null : store.tasks().getJSONObject(index); LinearLayout form = panel(); EditText title = field(form, "功课名", task == null ? "" : task.optString("title")); EditText content = field(form, "功课契文", task == null ? "" : task.optString("content")); content.setMinLines(2);
        RadioGroup kind = new RadioGroup(this); kind.setOrientation(RadioGroup.HORIZONTAL); RadioButton plain = new RadioButton(this), value = new RadioButton(this); plain.setId(View.generateViewId()); value.setId(View.generateViewId()); plain.setText("普通功课"); value.setText("录值功课"); plain.setTextColor(INK); value.setTextColor(INK);
        plain.setTypeface(bodyFont()); value.setTypeface(bodyFont()); kind.addView(plain); kind.addView(value); value.setChecked(task != null && !task.optString("unit").isEmpty()); plain.setChecked(!value.isChecked()); form.addView(kind);
        CheckBox counts = new CheckBox(this), talisman = new CheckBox(this); counts.setText("此功计入证天"); talisman.setText("未圆满依契耗符"); counts.setTextColor(INK); talisman.setTextColor(INK);
        counts.setTypeface(bodyFont()); talisman.setTypeface(bodyFont());
        // Both rule boxes start checked for a new task, and also for an existing task that lacks
        // the keys.
        counts.setChecked(task == null || task.optBoolean("countsCultivation", true)); talisman.setChecked(task == null || task.optBoolean("consumesTalisman", true)); form.addView(counts); form.addView(talisman); form.addView(text("修订规制仅入后续新道录，旧录仍依原契。", 13, MUTED));
        LinearLayout unitBox = new LinearLayout(this); unitBox.setOrientation(LinearLayout.VERTICAL); EditText unit = field(unitBox, "录值单位（如页、公里）", task == null ? "" : task.optString("unit")); form.addView(unitBox); unitBox.setVisibility(value.isChecked() ? View.VISIBLE : View.GONE);
        value.setOnCheckedChangeListener((button, checked) -> unitBox.setVisibility(checked ? View.VISIBLE : View.GONE));
        ScrollView scroll = new ScrollView(this); scroll.addView(form); AlertDialog dialog = new AlertDialog.Builder(this).setTitle(index < 0 ? "筑造新功课" : "修订功课契文").setView(scroll).setNegativeButton("取消", null).setPositiveButton("确认", null).create();
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> run(() -> {
            String name = title.getText().toString().trim(), unitText = value.isChecked() ? unit.getText().toString().trim() : "";
            if (name.isEmpty()) throw new Exception("请填写功课名");
            if (value.isChecked() && unitText.isEmpty()) throw new Exception("请填写录值单位");
            JSONArray existing = store.tasks();
            // Titles must be unique among tasks; the task being edited is skipped, so saving an
            // unchanged title works.
            for (int j = 0; j < existing.length(); j++) if (j != index && existing.getJSONObject(j).getString("title").equals(name)) throw new Exception("功课名已存于契书");
            // An edited task keeps its id so existing record entries still match it; a new task
            // gets a random UUID.
            JSONObject next = new JSONObject().put("id", task == null ? UUID.randomUUID().toString() : task.getString("id")).put("title", name).put("content", content.getText().toString().trim()).put("unit", unitText).put("countsCultivation", counts.isChecked()).put("consumesTalisman", talisman.isChecked());
            JSONObject all = store.copy();
            if (index < 0) all.getJSONArray("tasks").put(next);
            else {
                // Editing replaces the task at its index, then renames matching entries in every
                // record. Only the title changes in old records; their unit and rule flags stay as
                // they were.
                all.getJSONArray("tasks").put(index, next);
                JSONObject records = all.getJSONObject("records"); Iterator<String> keys = records.keys();
                while (keys.hasNext()) { JSONArray entries = records.getJSONObject(keys.next()).getJSONArray("entries"); for (int j = 0; j < entries.length(); j++) if (entries.getJSONObject(j).optString("id").equals(next.getString("id"))) entries.getJSONObject(j).put("title", name); }
            }
            store.commit(all); dialog.dismiss(); settings();
        })));
        dialog.show();
        applyFont(dialog.getWindow().getDecorView());
    }
    /**
     * PBKDF2 with HMAC-SHA256, 100000 iterations and a 256-bit output. The salt is stored as
     * Base64 and decoded here, and the result is Base64 without line breaks.
     */
    String hash(String password, String salt) throws Exception { SecretKeyFactory f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256"); return Base64.encodeToString(f.generateSecret(new PBEKeySpec(password.toCharArray(), Base64.decode(salt, Base64.DEFAULT), 100000, 256)).getEncoded(), Base64.NO_WRAP); }
    /**
     * Recomputes the hash with the stored salt and compares it to the stored hash with
     * MessageDigest.isEqual.
     */
    boolean matches(String password) throws Exception { return MessageDigest.isEqual(hash(password, getPreferences(MODE_PRIVATE).getString("salt", "")).getBytes("UTF-8"), getPreferences(MODE_PRIVATE).getString("hash", "").getBytes("UTF-8")); }
    /**
     * Shows a button that opens the online policy in a browser, followed by the full policy text
     * read from assets in 4 KB chunks, decoded as UTF-8 and made selectable.
     */
    void privacyPolicy() throws Exception {
        begin("自赎 · 隐私政策", "privacy", true);
        Button online = button("在浏览器打开在线政策", () -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(PRIVACY_URL)));
            } catch (ActivityNotFoundException e) {
                notice("无法打开浏览器", "请使用其他浏览器访问：\n" + PRIVACY_URL + "\n\n下方已提供完整离线政策。");
            }
        });
        body.addView(online);
        // An exception while reading the asset reaches run() through the caller, which shows it as
        // a notice.
        try (InputStream input = getAssets().open("privacy.txt")) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int read;
            while ((read = input.read(chunk)) != -1) output.write(chunk, 0, read);
            TextView text = text(output.toString("UTF-8"), 16, INK);
            text.setTextIsSelectable(true);
            body.addView(text);
        }
    }
    /**
     * Password gate: a matching password sets unlocked and continues to the opening scene; a wrong
     * one throws to run, which shows the mismatch message.
     */
    void login() { begin("自赎 · 叩问道心", "login", false); body.addView(text("请录护符密钥，启今日修持。", 20, MUTED)); EditText password = field(body, "护符密钥", ""); password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); body.addView(button("进入仙途", () -> { if (!matches(password.getText().toString())) throw new Exception("护符密钥不符"); unlocked = true; opening(); })); }
    /**
     * Sets, changes or removes the password. When one is set, both confirm and remove first
     * require the old password.
     */
    void passwordDialog() {
        LinearLayout form = panel();
        form.addView(text("护符密码仅护此器，不关联邮箱。请妥记密钥，当前不提供联网找回。", 13, MUTED));
        gap(form, 12);
        EditText old = hasPassword() ? field(form, "原护符密钥", "") : null, field = field(form, "新护符密钥", ""), repeat = field(form, "再录新护符密钥", "");
        if (old != null) old.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); repeat.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(hasPassword() ? "修订护符密码" : "设置护符密码").setView(form)
            .setNegativeButton("取消", null).setNeutralButton("免设护符", null).setPositiveButton("确认", null).create();
        dialog.setOnShowListener(shown -> {
            // The new password must not be blank and must equal the repeat field exactly,
            // untrimmed.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> run(() -> {
                if (old != null && !matches(old.getText().toString())) throw new Exception("原护符密钥不符");
                String value = field.getText().toString(); if (value.trim().isEmpty() || !value.equals(repeat.getText().toString())) throw new Exception("新护符密钥不可为空，两次须相合");
                // Each new password gets a fresh random 16-byte salt.
                byte[] salt = new byte[16];
                new SecureRandom().nextBytes(salt);
                String encoded = Base64.encodeToString(salt, Base64.NO_WRAP);
                // commit() writes synchronously and reports failure, so a failed write raises an
                // error instead of leaving the dialog looking successful.
                if (!getPreferences(MODE_PRIVATE).edit().putString("salt", encoded).putString("hash", hash(value, encoded)).commit()) throw new Exception("护符未能封存");
                dialog.dismiss(); settings();
            }));
            // Clears every key in the activity preferences: besides hash and salt, that also
            // resets music-muted and the saved motto.
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> run(() -> {
                if (old != null && !matches(old.getText().toString())) throw new Exception("原护符密钥不符");
                if (!getPreferences(MODE_PRIVATE).edit().clear().commit()) throw new Exception("护符未能封存");
                dialog.dismiss(); settings();
            }));
        });
        dialog.show();
        applyFont(dialog.getWindow().getDecorView());
    }
    /**
     * First of two confirmations before wiping all data.
     */
    void resetDialog() { ask("焚道 · 确认范围", "将清零功课、全部道录、道心手记、证天、境界道果、护符及本机密码。此举不可复原，请先封存道藏。", "继续", () -> resetContractDialog()); }

    /**
     * Final reset step: the user types the plan name exactly, or the placeholder when the name is
     * empty, plus the password if one is set.
     */
    void resetContractDialog() {
        String name = store.data.optString("name", "");
        String secret = name.isEmpty() ? "未命名道契" : name;
        LinearLayout form = panel();
        form.addView(text("请逐字输入契书名称「" + secret + "」，确认焚道。", 17, RED));
        EditText input = field(form, "契书名称", "");
        EditText password = hasPassword() ? field(form, "当前护符密钥", "") : null;
        if (password != null) password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("焚道 · 最终确认").setView(form)
            .setNegativeButton("取消", null).setPositiveButton("确认焚道", null).create();
        dialog.setOnShowListener(shown -> { dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> run(() -> {
            // Exact, case-sensitive comparison with no trimming.
            if (!input.getText().toString().equals(secret)) throw new Exception("契书名称不合，请逐字核对");
            if (password != null && !matches(password.getText().toString())) throw new Exception("护符密钥不符");
            // The data is replaced with a fresh store first, keeping a copy of the old data.
            JSONObject backup = store.copy(); store.commit(Store.fresh());
            // If the preferences cannot be cleared, the old data is committed back, so data and
            // password are never left half-reset.
            if (!getPreferences(MODE_PRIVATE).edit().clear().commit()) { store.commit(backup); throw new Exception("护符未能焚尽，道录已复原"); }
            // Also clears the saved reminder setting, the backup timestamps and the album's seen
            // set.
            Reminders.enable(this, false); getSharedPreferences("backup-meta", MODE_PRIVATE).edit().clear().apply(); getSharedPreferences("album-visual", MODE_PRIVATE).edit().clear().apply();
            dialog.dismiss(); settings();
        })); });
        dialog.show();
        applyFont(dialog.getWindow().getDecorView());
    }
    /**
     * Snapshots the data as indented JSON when the request is made and asks the system to create a
     * dated .json file; request code 11 writes the snapshot.
     */
    void exportBackup() throws Exception {
        exportData = store.data.toString(2); Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT); create.setType("application/json");
        create.addCategory(Intent.CATEGORY_OPENABLE); create.putExtra(Intent.EXTRA_TITLE, "自赎道藏-" + LocalDate.now() + ".json"); startActivityForResult(create, 11);
    }
    /**
     * Handles the three document-picker results. A cancelled pick or a missing URI is ignored, and
     * all work runs under run() so failures become notices.
     */
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // result and data are checked before any request code is handled.
        if (result != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        run(() -> {
            if (request == 11) {
                String value = exportData == null ? store.data.toString(2) : exportData;
                // Mode "wt" truncates the target, so a shorter backup leaves no stale bytes from
                // an older file. Falls back to current data when no snapshot exists.
                try (OutputStream output = getContentResolver().openOutputStream(uri, "wt")) { output.write(value.getBytes("UTF-8")); }
                // Both the date and the exact time are recorded for updateBackupAge.
                getSharedPreferences("backup-meta", MODE_PRIVATE).edit().putString("date", LocalDate.now().toString()).putLong("millis", System.currentTimeMillis()).apply();
                notice("道藏已封存", "请妥存此道藏，卸载后可由导入道藏复原。");
            }
            if (request == 13) {
                // The chosen track is copied to a temporary file with a cap of 50 MiB (52428800
                // bytes) counted while streaming.
                File copy = new File(getFilesDir(), "cover-music.tmp");
                try (InputStream input = getContentResolver().openInputStream(uri); OutputStream output = new FileOutputStream(copy)) {
                    byte[] bytes = new byte[8192];
                    int read;
                    long total = 0;
                    while ((read = input.read(bytes)) != -1) {
                        total += read;
                        // The exception closes both streams through try-with-resources and aborts
                        // before the move.
                        if (total > 50 * 1024 * 1024) throw new Exception("请选择小于 50 MB 的音频");
                        output.write(bytes, 0, read);
                    }
                }
                // A throwaway player must prepare the copy successfully before the current track
                // is replaced; it is released in every case.
                MediaPlayer probe = new MediaPlayer(); try { probe.setDataSource(copy.getAbsolutePath()); probe.prepare(); } finally { probe.release(); }
                // The current player is released so the next setMusic loads the new file; the move
                // then replaces any previous custom track, and home() rebuilds the page and starts
                // playback.
                if (music != null) { music.release(); music = null; }
                Files.move(copy.toPath(), new File(getFilesDir(), "cover-music").toPath(), StandardCopyOption.REPLACE_EXISTING);
                home();
            }
            if (request == 12) {
                String content; try (InputStream input = getContentResolver().openInputStream(uri)) {
                    ByteArrayOutputStream output = new ByteArrayOutputStream(); byte[] bytes = new byte[8192]; int read;
                    while ((read = input.read(bytes)) != -1) { output.write(bytes, 0, read); if (output.size() > 20 * 1024 * 1024) throw new Exception("道藏过大，此器难以承载"); }
                    content = output.toString("UTF-8");
                }
                // Store.validate parses and checks the imported text before anything is replaced;
                // the replace itself waits for the user's confirmation. The password preferences
                // are untouched.
                JSONObject backup = Store.validate(content);
                // On confirm the backup replaces all data, then home is rebuilt and a notice
                // reports the import.
                ask("导入道藏备份", "此道藏将替换本器功课与道录，宜先封存当前道藏。护符密钥沿用。", "启封道藏", () -> { store.commit(backup); home(); notice("道藏已复原", "功课与道录已复原。"); });
            }
        });
    }
    /**
     * Shown when the Store could not be opened. Offers to export the raw data file before the user
     * does anything else.
     */
    void recovery(Exception error) {
        begin("道录未能展开", "recovery", false); body.addView(text("原道录仍存，请先封存原卷，再行处置。", 18, RED));
        // Reads the stored file's bytes with AtomicFile and sets exportData, so the request 11
        // handler writes this text and never reads store.data.
        body.addView(button("封存原道录", () -> { exportData = new String(new AtomicFile(new File(getFilesDir(), "redemption-v1.json")).readFully(), "UTF-8"); Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT); create.setType("application/json"); create.putExtra(Intent.EXTRA_TITLE, "自赎原道录.json"); startActivityForResult(create, 11); }));
    }
    /**
     * Back leaves the app from login, home and recovery, asks before discarding a check-in, and
     * returns every other screen, including the opening scene, to home.
     */
    @Override public void onBackPressed() { run(() -> { if (route.equals("login") || route.equals("home") || route.equals("recovery")) finish(); else if (route.equals("checkin")) ask("返回洞府", "未落笔之道录将不予留存。", "返回", () -> home()); else home(); }); }
    // Runs the built-in checks and writes the outcome to verification.txt.
    void selfTest() throws Exception {
        String result;
        try {
            JSONArray done = new JSONArray().put(new JSONObject().put("id", "t").put("title", "任务").put("unit", "").put("done", true));
            // From a fresh state, one complete day gives 1 day and 1 talisman.
            Store.State state = new Store.State(); Store.apply(state, done);
            if (state.days != 1 || state.cards != 1) throw new Exception("first success");
            JSONArray failed = new JSONArray().put(new JSONObject().put("done", false).put("reason", "测试"));
            Store.apply(state, failed);
            if (state.days != 1 || state.cards != 0) throw new Exception("card");
            Store.apply(state, failed);
            if (state.days != 0) throw new Exception("fall");
            // After two failed days spent the talisman and reset days to 0, 15000 complete days
            // must reach 15000 days and earn all 60 stages.
            for (int i = 0; i < 15000; i++) Store.apply(state, done);
            if (state.days != 15000 || state.earned.size() != 60) throw new Exception("realms");
            // A second Store in the cache directory checks missing days, makeup flags, repeated
            // saves and reloading from disk without touching the user's data.
            File out = new File(getCacheDir(), "verification"); out.mkdirs(); Store verification = new Store(out);
            verification.commit(Store.fresh());
            JSONObject next = verification.copy();
            next.getJSONArray("tasks").put(new JSONObject().put("id", "t").put("title", "任务").put("unit", ""));
            next.put("start", LocalDate.now().minusDays(1).toString()); verification.commit(next);
            // With one task and a start date of yesterday, yesterday counts as missing until it is
            // saved, and the saved record is flagged as makeup.
            if (!verification.missing()) throw new Exception("missing reminder");
            verification.saveDay(LocalDate.now().minusDays(1), done);
            if (verification.missing()) throw new Exception("makeup reminder");
            if (!verification.records().getJSONObject(LocalDate.now().minusDays(1).toString()).getBoolean("makeup")) throw new Exception("makeup flag");
            // Saving today twice must count only once, so yesterday plus today gives 2 days;
            // reopening the store must read the same 2.
            verification.saveDay(LocalDate.now(), done);
            verification.saveDay(LocalDate.now(), done);
            if (verification.state().days != 2) throw new Exception("duplicate save");
            Store.validate(verification.data.toString()); if (new Store(out).state().days != 2) throw new Exception("persistence");
            result = "PASS: cultivation, cards, realms, makeup, reminders, repeated saves, persistence, backup validation";
        } catch (Exception e) { result = "FAIL: " + e; }
        // Writes PASS or FAIL with the reason to verification.txt in the files directory, logs the
        // same line, and closes the activity.
        try (FileOutputStream stream = new FileOutputStream(new File(getFilesDir(), "verification.txt"))) { stream.write(result.getBytes("UTF-8")); }
        Log.i("RedemptionVerify", result); finish();
    }
}
