/*
 * Drives MainActivity under Robolectric as a person would. seed writes the ledger file before
 * launch, launch or start builds the activity, and find, tap, type, confirm and press act on the
 * top window. That window comes from top(), which picks the newest showing dialog or else the
 * decor view, so a dialog opened by one call becomes the target of the next. Lookups walk the view
 * tree depth-first, skip hidden views and match labels exactly.
 */
package cn.veldelin.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.time.LocalDate;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Plays the user and the device for the job tests: launching, drawing, finding and tapping. */
abstract class Harness {
    MainActivity activity;

    /**
     * Every media source reports a 4000 ms duration and no preparation delay, so the app's music
     * player can be prepared under the shadow player.
     */
    @Before
    public void device() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
    }

    static JSONObject task(String id, String title, String unit) throws Exception {
        return new JSONObject().put("id", id).put("title", title).put("unit", unit);
    }

    static JSONObject entry(JSONObject task, boolean done, String amount) throws Exception {
        // Copies the task through its JSON text so the shared task object stays unchanged; only
        // failed entries get a non-empty reason.
        return new JSONObject(task.toString()).put("done", done).put("reason", done ? "" : "倦怠").put("amount", amount);
    }

    /** Writes the ledger the app reads at start: a plan from start, the tasks and day records. */
    static Store seed(LocalDate start, JSONArray tasks, Object... dayThenEntries) throws Exception {
        // Uses the same files directory the activity reads, so seeding has to happen before launch
        // or start.
        Store store = new Store(RuntimeEnvironment.getApplication().getFilesDir());
        JSONObject data = Store.fresh().put("start", start.toString()).put("tasks", tasks);
        // Arguments alternate a day and its entries array; the day goes through toString, so a
        // LocalDate or an ISO string both work.
        for (int i = 0; i < dayThenEntries.length; i += 2) {
            data.getJSONObject("records").put(dayThenEntries[i].toString(),
                    new JSONObject().put("makeup", false).put("entries", dayThenEntries[i + 1]));
        }
        store.commit(data);
        return store;
    }

    Store store() throws Exception { return new Store(activity.getFilesDir()); }

    MainActivity launch(Intent intent) {
        // setup() runs create, start and resume, and idle then drains posted work before any check
        // runs.
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** Launches like the launcher and lets the opening scene run until home (or login) shows. */
    MainActivity start() {
        launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        // Runs at most 100 frames of 100 ms, so an opening that never ends stops the loop instead
        // of hanging it.
        for (int i = 0; i < 100 && activity.route.equals("opening"); i++) frame(100);
        frame(900);
        return activity;
    }

    void frame(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        View window = activity.getWindow().getDecorView();
        // Drawing into a bitmap of the window's size runs draw code that advancing the looper
        // alone does not reach.
        window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Scans newest first and skips dialogs that were dismissed; returns null when none is
        // showing.
        for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing()) return shown.get(i);
        return null;
    }

    View top() { return dialog() == null ? activity.getWindow().getDecorView() : dialog().getWindow().getDecorView(); }

    static View find(View view, String label) {
        if (!view.isShown()) return null;
        // A null description counts as empty, and the first exact match in depth-first child order
        // wins.
        if (label.contentEquals(view.getContentDescription() == null ? "" : view.getContentDescription())
                || view instanceof TextView text && label.contentEquals(text.getText())) return view;
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) {
            View found = find(group.getChildAt(i), label);
            if (found != null) return found;
        }
        return null;
    }

    View find(String label) {
        View view = find(top(), label);
        // The failure message lists every visible text, which shows what was on screen instead.
        assertTrue("no " + label + " in:\n" + texts(), view != null);
        return view;
    }

    boolean shows(String label) { return find(top(), label) != null; }

    /** Taps the nearest clickable view around the label. */
    void tap(String label) {
        View view = find(label);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        idle();
    }

    void type(String hint, String value) {
        for (EditText field : fields()) if (hint.contentEquals(field.getHint())) { field.setText(value); return; }
        throw new AssertionError("no field " + hint);
    }

    List<EditText> fields() {
        List<EditText> fields = new java.util.ArrayList<>();
        collect(top(), fields, EditText.class);
        return fields;
    }

    static <T> void collect(View view, List<T> found, Class<T> type) {
        if (!view.isShown()) return;
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), found, type);
    }

    String texts() {
        List<TextView> views = new java.util.ArrayList<>();
        collect(top(), views, TextView.class);
        StringBuilder all = new StringBuilder();
        // EditText is a TextView, so typed field contents appear in this dump too.
        for (TextView view : views) all.append(view.getText()).append('\n');
        return all.toString();
    }

    void confirm() { press(AlertDialog.BUTTON_POSITIVE); }

    void press(int button) {
        ((AlertDialog) dialog()).getButton(button).performClick();
        idle();
    }
}
