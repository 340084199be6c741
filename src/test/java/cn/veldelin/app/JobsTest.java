/*
 * Runs each user job end to end against MainActivity through the Harness helpers. Each test checks
 * what the screen shows, the route the activity reports, and what the Store file, shared
 * preferences or started intents hold afterwards. Most tests seed the ledger, call start() to get
 * past the opening, then tap and type by visible label. Assertions that reread data call store()
 * so they see the committed file. The helpers here add taps on the scene view, back-key presses
 * and replies to document and audio pickers.
 */
package cn.veldelin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.provider.AlarmClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** One test per job of shared/JOBS.md, each run as a user runs it (job 23 is in ReminderTest). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JobsTest extends Harness {
    /**
     * Seeded dates are offsets from this day, so the records fall around the current date.
     */
    static final LocalDate TODAY = LocalDate.now();
    /**
     * read has an empty unit and run has a unit, so only run asks for an amount during check-in.
     */
    final JSONObject read = task("r", "晨读", ""), run = task("k", "跑步", "公里");

    public JobsTest() throws Exception {}

    static android.app.Application app() { return RuntimeEnvironment.getApplication(); }

    /**
     * Expects the tab bar to be on screen and enters the same password in both fields.
     */
    void setPassword(String password) {
        tap("设置");
        tap("设置护符密码");
        type("新护符密钥", password);
        type("再录新护符密钥", password);
        confirm();
    }

    void tapScene(float x, float y) {
        // A down and an up at the same point make a tap; the coordinates are in view pixels.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            activity.sceneView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        }
        idle();
    }

    void tapHero() {
        SceneView scene = activity.sceneView;
        // Maps the hero's rectangle from scene units to view pixels as offset plus coordinate
        // times scale. For example, offsetX 20, scale 2 and centerX 50 put the tap at x 120.
        tapScene(scene.offsetX + scene.hero.centerX() * scene.scale, scene.offsetY + scene.hero.centerY() * scene.scale);
    }

    ShadowActivity.IntentForResult picked(int request) {
        // Takes the next startActivityForResult intent and checks its request code: 11 for export,
        // 12 for import and 13 for the music picker in these tests.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(request, started.requestCode);
        return started;
    }

    void answer(ShadowActivity.IntentForResult started, Uri document) {
        // Replies as the picker would, with RESULT_OK and the chosen document as the data.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(document));
        idle();
    }

    /**
     * Plain startActivity intents, such as the alarm and browser ones, are read from the
     * application shadow.
     */
    Intent nextStarted() { return shadowOf(app()).getNextStartedActivity(); }

    void back() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    @Test
    public void job01StartRunsOpeningSceneThenFadesIntoHome() {
        // Calls launch rather than start so the opening scene is still running for the checks
        // below.
        launch(new Intent(app(), MainActivity.class));
        assertEquals("opening", activity.route);
        SceneView scene = activity.sceneView;
        assertTrue(scene.entrance);
        List<String> drawn = new ArrayList<>();
        // A Canvas subclass records every drawText call, so a single draw shows that the opening
        // draws exactly two strings, with the prompt first.
        scene.draw(new Canvas(Bitmap.createBitmap(scene.getWidth(), scene.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override public void drawText(String text, float x, float y, Paint paint) { drawn.add(text); }
        });
        assertEquals("凝神入定 · 吸纳天地灵气", drawn.get(0));
        assertEquals("the prompt and countdown once each: " + drawn, 2, drawn.size());
        // Each 100 ms frame checks that the scene clock stays under 5.5 s; the route changes to
        // home only once the clock has reached at least 5.4 s.
        while (activity.route.equals("opening")) {
            assertTrue(scene.elapsed < 5.5);
            frame(100);
        }
        assertTrue(scene.elapsed >= 5.4);
        assertEquals("home", activity.route);
        frame(900);
        // After a further 900 ms the decor view holds a single child again.
        assertEquals(1, ((android.view.ViewGroup) activity.getWindow().getDecorView()).getChildCount());
    }

    @Test
    public void job02LoginRefusesWrongPasswordAndOpensWithTheRightOne() {
        start();
        // With a password stored, the second start() lands on login instead of home.
        setPassword("青松");
        start();
        assertEquals("login", activity.route);
        assertTrue(shows("自赎 · 叩问道心"));
        type("护符密钥", "青竹");
        tap("进入仙途");
        assertTrue(shows("护符密钥不符"));
        tap("知悉");
        assertEquals("login", activity.route);
        type("护符密钥", "青松");
        tap("进入仙途");
        // The right password leads back into the opening, and 60 frames of 100 ms outlast it.
        assertEquals("opening", activity.route);
        for (int i = 0; i < 60; i++) frame(100);
        assertEquals("home", activity.route);
    }

    @Test
    public void job03HomeShowsRealmWarningStatusSceneAndTabs() throws Exception {
        // Records exist for three days ago and for yesterday but not for the day between, and the
        // home lines are matched as exact text, leading spaces included.
        seed(TODAY.minusDays(3), new JSONArray().put(read), TODAY.minusDays(3), new JSONArray().put(entry(read, true, "")),
                TODAY.minusDays(1), new JSONArray().put(entry(read, true, "")));
        start();
        for (String line : new String[] {"朱印示警 · 道途有断档", "凡人境 · 凡胎", "  2 / 3", "距突破尚需 1 修行日", "今日修持", "道心不辍 · 1 日"}) {
            assertTrue(line, shows(line));
        }
        List<HomeBackdropView> backdrop = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), backdrop, HomeBackdropView.class);
        assertEquals(1, backdrop.size());
        tapHero();
        // One hero tap adds one to the qi-charge preference and one floating mark to the scene.
        assertEquals(1, activity.getPreferences(Context.MODE_PRIVATE).getInt("qi-charge", 0));
        assertEquals(1, activity.sceneView.qiFloats.size());
        // plaqueHit is already in view pixels, so unlike the hero it is tapped without scaling.
        tapScene(activity.sceneView.plaqueHit.centerX(), activity.sceneView.plaqueHit.centerY());
        assertTrue(shows("护命 · 护符 1 张"));
        tap("知悉");
        // Each tab label is tapped in turn and the route must match; the last tab returns home for
        // the home shortcuts below.
        String[][] tabs = {{"图鉴", "realms"}, {"履历", "history"}, {"参悟", "stats"}, {"设置", "settings"}, {"洞府", "home"}};
        for (String[] tab : tabs) {
            tap(tab[0]);
            assertEquals(tab[1], activity.route);
        }
        tap("修行万道 · 图鉴");
        assertEquals("realms", activity.route);
        tap("洞府");
        tap("灵台参悟");
        assertEquals("stats", activity.route);
    }

    @Test
    public void job04MusicPlaysOnHomeAndTheMuteChoicePersists() throws Exception {
        start();
        // Home starts the music at once, without showing any toast.
        assertTrue(activity.music.isPlaying());
        assertNull(ShadowToast.getLatestToast());
        tap("仙音已开启，点击关闭");
        assertTrue(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("music-muted", false));
        assertNull(activity.music);
        // A fresh start reads the saved mute choice, so no player is created.
        start();
        assertNull(activity.music);
        tap("仙音已关闭，点击播放");
        assertTrue(activity.music.isPlaying());
        tap("设置");
        // Leaving home for settings pauses the player but keeps it.
        assertFalse(activity.music.isPlaying());
        tap("更换洞府仙音");
        ShadowActivity.IntentForResult picker = picked(13);
        assertEquals("audio/*", picker.intent.getType());
        Uri song = Uri.parse("content://media/song.m4a");
        // Registers three bytes for the chosen content URI; the app copies them into cover-music,
        // returns home and plays from that file's path.
        shadowOf(activity.getContentResolver()).registerInputStream(song, new ByteArrayInputStream(new byte[] {1, 2, 3}));
        answer(picker, song);
        File custom = new File(activity.getFilesDir(), "cover-music");
        assertEquals(3, custom.length());
        assertEquals("home", activity.route);
        assertTrue(activity.music.isPlaying());
        assertEquals(DataSource.toDataSource(custom.getAbsolutePath()), shadowOf(activity.music).getDataSource());
    }

    @Test
    public void job05CheckInWithoutTasksAsksForTasks() {
        start();
        // With no tasks seeded, check-in shows a prompt whose button leads to settings.
        tap("今日修持");
        assertTrue(shows("立一纸道契，启今日精进"));
        tap("新筑功课");
        assertEquals("settings", activity.route);
    }

    @Test
    public void job05CheckInValidatesEachEntryThenSavesAndAdvances() throws Exception {
        seed(TODAY, new JSONArray().put(read).put(run));
        start();
        tap("今日修持");
        assertEquals("checkin", activity.route);
        // Back asks before leaving, and the negative button keeps the page open.
        tap("返回");
        assertTrue(shows("暂离精进"));
        press(AlertDialog.BUTTON_NEGATIVE);
        View save = find("落笔存道录");
        // Saving stays disabled until every task's entry has been confirmed.
        assertFalse(save.isEnabled());
        tap("精进功课：晨读");
        // Confirming with no choice, and then with a failed choice but no reason, each shows its
        // own refusal.
        confirm();
        assertTrue(shows("请选择功课是否圆满"));
        tap("知悉");
        tap("未圆满");
        confirm();
        assertTrue(shows("请录精进缘由"));
        tap("知悉");
        tap("圆满");
        confirm();
        assertFalse(save.isEnabled());
        tap("精进功课：跑步");
        tap("圆满");
        // The amount has to parse as a number, so a written numeral is refused and the digit 5 is
        // accepted.
        type("今日录值（公里，无则填 0）", "五");
        confirm();
        assertTrue(shows("请填写有效录值，无则填 0"));
        tap("知悉");
        type("今日录值（公里，无则填 0）", "5");
        confirm();
        assertTrue(shows("道果合计 · 5 公里"));
        assertTrue(save.isEnabled());
        tap("落笔存道录");
        // Saving returns home, stores the amount as the string 5 in the second entry and changes
        // the scene's burst time.
        assertEquals("home", activity.route);
        assertTrue(texts().contains("证天：1 日 · 护符：1 张"));
        JSONArray saved = store().records().getJSONObject(TODAY.toString()).getJSONArray("entries");
        assertEquals("5", saved.getJSONObject(1).getString("amount"));
        assertTrue(activity.sceneView.burstAt > -10000);
        tap("知悉");
        assertTrue(shows("今日功课圆满"));
        assertTrue(shows("圆满"));
    }

    @Test
    public void job06PlanContractRefusesBadInputAndStoresGoodInput() throws Exception {
        start();
        tap("设置");
        // An out-of-range limit is refused, and the stored days keep the value of 100 that they
        // had before.
        type("道途大限（1 — 36500）", "36501");
        tap("保存契书");
        assertTrue(shows("道途大限须在 1 至 36500 之间"));
        tap("知悉");
        assertEquals(100, store().data.getInt("days"));
        type("计划名称", "百日筑基");
        type("道途大限（1 — 36500）", "30");
        // Clicking the date field opens a DatePickerDialog; its month argument is zero-based, so 0
        // is saved as month 01.
        for (EditText field : fields()) if ("启元之日（年-月-日）".contentEquals(field.getHint())) field.performClick();
        ((DatePickerDialog) dialog()).updateDate(2026, 0, 5);
        confirm();
        tap("保存契书");
        JSONObject data = store().data;
        assertEquals("百日筑基", data.getString("name"));
        assertEquals(30, data.getInt("days"));
        assertEquals("2026-01-05", data.getString("start"));
        assertEquals("契书已存", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void job07TasksAreAddedKeptUniqueEditedAndDeleted() throws Exception {
        seed(TODAY, new JSONArray().put(read), TODAY, new JSONArray().put(entry(read, true, "")));
        start();
        tap("设置");
        tap("新筑功课");
        // A title that is already in the contract is refused.
        type("功课名", "晨读");
        confirm();
        assertTrue(shows("功课名已存于契书"));
        tap("知悉");
        type("功课名", "跑步");
        tap("录值功课");
        confirm();
        assertTrue(shows("请填写录值单位"));
        tap("知悉");
        type("录值单位（如页、公里）", "公里");
        // Toggling this switch stores consumesTalisman as false for the new task.
        tap("未圆满依契耗符");
        confirm();
        JSONObject added = store().tasks().getJSONObject(1);
        assertEquals("公里", added.getString("unit"));
        assertFalse(added.getBoolean("consumesTalisman"));
        tap("修订功课：晨读");
        type("功课名", "早读");
        confirm();
        // Renaming keeps the task id and also renames the title inside today's saved entry.
        Store store = store();
        assertEquals("r", store.tasks().getJSONObject(0).getString("id"));
        assertEquals("早读", store.records().getJSONObject(TODAY.toString()).getJSONArray("entries").getJSONObject(0).getString("title"));
        tap("抹去功课：跑步");
        assertTrue(shows("此功一旦抹去，道迹消散，可确认？"));
        // Deletion needs the confirmation; afterwards one task remains.
        confirm();
        assertEquals(1, store().tasks().length());
    }

    @Test
    public void job08HistorySummarisesBrowsesMonthsFoldsAndOpensDays() throws Exception {
        LocalDate first = TODAY.minusDays(3), failed = TODAY.minusDays(1);
        // One done day, then an empty day, then a failed day give a history summary of one, one
        // and one.
        seed(first, new JSONArray().put(read), first, new JSONArray().put(entry(read, true, "")), failed, new JSONArray().put(entry(read, false, "")));
        start();
        tap("履历");
        assertTrue(shows("累计证天 1 日 · 累计断档 1 次 · 最长连道 1 日"));
        YearMonth month = YearMonth.now();
        tap("上月");
        assertTrue(shows(month.minusMonths(1).getYear() + "年" + month.minusMonths(1).getMonthValue() + "月"));
        tap("下月");
        // The month heading opens a year and month dialog; year 0 is refused, and a valid pair
        // closes the dialog and shows that month.
        tap(month.getYear() + "年" + month.getMonthValue() + "月");
        type("年份", "0");
        confirm();
        assertTrue(shows("请填写有效年月"));
        tap("知悉");
        type("年份", "" + first.getYear());
        type("月份（1—12）", "" + first.getMonthValue());
        confirm();
        assertNull(dialog());
        assertTrue(shows(first.getYear() + "年" + first.getMonthValue() + "月"));
        tap("全部折叠");
        assertFalse(shows(first + "，圆满"));
        tap("全部展开");
        assertTrue(shows(failed + "，未圆满"));
        // Tapping a date opens check-in for that day, and back followed by confirm returns to
        // history rather than home.
        tap(first.toString());
        assertEquals("checkin", activity.route);
        assertTrue(shows("今日修持 · " + first));
        tap("返回");
        confirm();
        assertEquals("history", activity.route);
        // The labelled edit button for the failed day opens its check-in directly.
        tap("精进 " + failed + " 道录");
        assertTrue(shows("今日修持 · " + failed));
    }

    @Test
    public void job09MakeupMarksAPastDayAndShowsTheSeal() throws Exception {
        seed(TODAY, new JSONArray().put(read));
        start();
        tap("履历");
        tap("补签 · 修改日期");
        // With the plan starting today, there is no past day to fill in.
        assertTrue(shows("暂无往日道迹可补录。"));
        tap("知悉");
        LocalDate past = TODAY.minusDays(1);
        // Reseeding overwrites the same file, and the new start() reads it.
        seed(TODAY.minusDays(2), new JSONArray().put(read));
        start();
        tap("履历");
        tap("补签 · 修改日期");
        // Yesterday may lie in the previous month, in which case the calendar pages back first.
        if (!YearMonth.from(past).equals(YearMonth.now())) tap("上月");
        tap(past.toString());
        assertTrue(shows("今日修持 · " + past));
        tap("精进功课：晨读");
        tap("圆满");
        confirm();
        tap("落笔存道录");
        assertEquals("history", activity.route);
        // A save for a past day returns to history and marks that record as a makeup.
        assertTrue(store().records().getJSONObject(past.toString()).getBoolean("makeup"));
        tap("知悉");
        assertTrue(shows("补"));
    }

    @Test
    public void job10AlbumShowsTwentyRealmsReachedOnesAndTheirStories() throws Exception {
        LocalDate first = TODAY.minusDays(2);
        // Three done days from the plan start reach the 1-day and 3-day realms but not the 7-day
        // or 14-day ones.
        seed(first, new JSONArray().put(read), first, new JSONArray().put(entry(read, true, "")),
                TODAY.minusDays(1), new JSONArray().put(entry(read, true, "")), TODAY, new JSONArray().put(entry(read, true, "")));
        start();
        tap("图鉴");
        List<DetailViews.GoldSweep> sweeps = new ArrayList<>();
        List<Guofeng.SealView> seals = new ArrayList<>();
        collect(top(), sweeps, DetailViews.GoldSweep.class);
        collect(top(), seals, Guofeng.SealView.class);
        // The first visit shows one gold sweep and one seal; the revisit below finds no sweep, so
        // the sweep plays only once.
        assertEquals(1, sweeps.size());
        assertEquals(1, seals.size());
        // Every name in Store.NAMES needs an image whose description is the name plus the suffix.
        for (String name : Store.NAMES) assertTrue(shows(name + "境角色图"));
        for (String line : new String[] {"初证 · " + first, "✓ 凡胎 · 1 日", "✓ 强身 · 3 日", "· 凡俗圆满 · 7 日", "· 涤皮 · 14 日"}) {
            assertTrue(line, shows(line));
        }
        tap("凡人境");
        assertTrue(shows("凡人境 · 问道旧事"));
        assertTrue(shows(RealmStories.describe(0)));
        tap("知悉");
        tap("洞府");
        tap("图鉴");
        sweeps.clear();
        collect(top(), sweeps, DetailViews.GoldSweep.class);
        assertEquals(0, sweeps.size());
    }

    @Test
    public void job11StatsCountTasksAndSumUnitsAndTheJournalSavesOrRemoves() throws Exception {
        // Yesterday and today give read one done and one failed and give run two done; run's
        // amounts, 3.5 plus 1.5, sum to 5.
        seed(TODAY.minusDays(1), new JSONArray().put(read).put(run),
                TODAY.minusDays(1), new JSONArray().put(entry(read, true, "")).put(entry(run, true, "3.5")),
                TODAY, new JSONArray().put(entry(read, false, "")).put(entry(run, true, "1.5")));
        start();
        tap("参悟");
        assertTrue(shows("圆满一回 · 精进一回"));
        assertTrue(shows("圆满二回 · 精进零回"));
        assertTrue(shows("道果合计 5 公里"));
        tap("可录当日道心手记");
        type("当日道心", "静心");
        confirm();
        assertEquals("静心", store().data.getJSONObject("notes").getString(TODAY.toString()));
        tap("可录当日道心手记");
        // Saving a blank note removes the day's key instead of storing a space.
        type("当日道心", " ");
        confirm();
        assertFalse(store().data.getJSONObject("notes").has(TODAY.toString()));
    }

    @Test
    public void job12PasswordIsSetChangedAndCleared() throws Exception {
        start();
        tap("设置");
        tap("设置护符密码");
        type("新护符密钥", "青松");
        type("再录新护符密钥", "青竹");
        confirm();
        // Mismatched fields are refused, and no password is saved.
        assertTrue(shows("新护符密钥不可为空，两次须相合"));
        tap("知悉");
        assertFalse(activity.hasPassword());
        type("再录新护符密钥", "青松");
        confirm();
        assertTrue(activity.matches("青松"));
        tap("修订护符密码");
        type("原护符密钥", "青竹");
        type("新护符密钥", "白鹤");
        type("再录新护符密钥", "白鹤");
        confirm();
        // A wrong old password is refused even when the new pair matches.
        assertTrue(shows("原护符密钥不符"));
        tap("知悉");
        type("原护符密钥", "青松");
        confirm();
        assertTrue(activity.matches("白鹤"));
        tap("修订护符密码");
        type("原护符密钥", "白鹤");
        // The neutral button clears the password, after which start() goes straight to home.
        press(AlertDialog.BUTTON_NEUTRAL);
        assertFalse(activity.hasPassword());
        start();
        assertEquals("home", activity.route);
    }

    @Test
    public void job13SayingIsSavedAndShownByTheFullQiMeter() {
        start();
        tap("设置");
        tap("道心箴言 · 铭志");
        type("道心箴言", " ");
        confirm();
        // A blank saying keeps the dialog open.
        assertNotNull(dialog());
        type("道心箴言", "日日精进\n不负此心");
        confirm();
        // The line break is stored as a single space.
        assertEquals("日日精进 不负此心", activity.getPreferences(Context.MODE_PRIVATE).getString("qi-words", ""));
        tap("洞府");
        frame(100);
        // Seven hero taps fill the meter, which then carries the saved saying as its blessing.
        for (int i = 0; i < 7; i++) tapHero();
        assertEquals("日日精进 不负此心", activity.sceneView.blessing);
    }

    @Test
    public void job14ExportWritesTheDataAndRecordsTheBackupAge() throws Exception {
        seed(TODAY, new JSONArray().put(read));
        start();
        tap("设置");
        // With no backup time recorded, settings shows the reminder line.
        assertTrue(shows("未记封存时辰，宜留一份道藏。"));
        tap("导出道藏备份");
        ShadowActivity.IntentForResult request = picked(11);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.getAction());
        Uri document = Uri.parse("content://documents/backup.json");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(document, written);
        answer(request, document);
        // Both sides are serialised again by org.json, so the export has to hold exactly the
        // stored data, whatever its formatting.
        assertEquals(store().data.toString(), new JSONObject(written.toString("UTF-8")).toString());
        assertTrue(shows("道藏已封存"));
        // The export time goes into backup-meta, and settings then reports a recent age.
        assertTrue(activity.getSharedPreferences("backup-meta", Context.MODE_PRIVATE).getLong("millis", 0) > 0);
        tap("知悉");
        tap("设置");
        assertTrue(shows("距上次封存 片刻 · 宜每七日留一道藏"));
    }

    @Test
    public void job15ImportReplacesDataOnlyFromAValidBackup() throws Exception {
        seed(TODAY, new JSONArray().put(read));
        start();
        tap("设置");
        tap("导入道藏备份");
        Uri bad = Uri.parse("content://documents/other.json");
        shadowOf(activity.getContentResolver()).registerInputStream(bad, new ByteArrayInputStream("{\"format\":\"other\"}".getBytes(StandardCharsets.UTF_8)));
        answer(picked(12), bad);
        // A document whose format field differs from the one Store.fresh() writes is refused, and
        // the data stays as it was.
        assertTrue(shows("请选择此器封存的道藏"));
        tap("知悉");
        assertEquals(1, store().tasks().length());
        tap("导入道藏备份");
        Uri good = Uri.parse("content://documents/backup.json");
        String backup = Store.fresh().put("name", "旧契").toString();
        shadowOf(activity.getContentResolver()).registerInputStream(good, new ByteArrayInputStream(backup.getBytes(StandardCharsets.UTF_8)));
        answer(picked(12), good);
        // A valid backup is applied only after its confirm button is tapped; until then the tasks
        // are untouched.
        assertEquals(1, store().tasks().length());
        tap("启封道藏");
        assertEquals("旧契", store().data.getString("name"));
        // The fresh backup has no tasks, so the import replaces the data rather than merging it.
        assertEquals(0, store().tasks().length());
        assertEquals("home", activity.route);
        assertTrue(shows("道藏已复原"));
    }

    @Test
    public void job16ReminderSetsTheClockAppsDailyAlarmOrSaysThereIsNone() {
        start();
        tap("设置");
        tap("问道晨钟 · 启息");
        tap("择问道时辰");
        ((TimePickerDialog) dialog()).updateTime(6, 30);
        confirm();
        assertEquals(6, Reminders.hour(activity));
        assertTrue(shows("所择时辰 · 06:30"));
        tap("启钟 · 每日问道");
        Intent alarm = nextStarted();
        assertEquals(AlarmClock.ACTION_SET_ALARM, alarm.getAction());
        assertEquals(6, alarm.getIntExtra(AlarmClock.EXTRA_HOUR, -1));
        assertEquals(30, alarm.getIntExtra(AlarmClock.EXTRA_MINUTES, -1));
        // EXTRA_DAYS lists all seven weekday values, so the alarm repeats every day.
        assertEquals(List.of(1, 2, 3, 4, 5, 6, 7), alarm.getIntegerArrayListExtra(AlarmClock.EXTRA_DAYS));
        tap("息钟 · 彻底停用");
        tap("前往息钟");
        assertEquals(AlarmClock.ACTION_SHOW_ALARMS, nextStarted().getAction());
        tap("观钟 · 问道钟簿");
        assertEquals(AlarmClock.ACTION_SHOW_ALARMS, nextStarted().getAction());
        // checkActivities(true) makes unresolvable intents throw, which leads the app to its
        // no-clock message.
        shadowOf(app()).checkActivities(true);
        tap("启钟 · 每日问道");
        assertTrue(shows("未找到手机时钟"));
    }

    @Test
    public void job17PrivacyPageShowsThePolicyAndOpensItsAddress() {
        start();
        tap("设置");
        tap("隐私政策");
        assertEquals("privacy", activity.route);
        assertTrue(texts().contains("自赎不收集、不发送任何数据"));
        tap("在浏览器打开在线政策");
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(MainActivity.PRIVACY_URL, browser.getDataString());
        // Same switch as above: with no browser able to resolve the intent, the app shows its
        // failure message.
        shadowOf(app()).checkActivities(true);
        tap("在浏览器打开在线政策");
        assertTrue(shows("无法打开浏览器"));
    }

    @Test
    public void job18LedgerListsEarnedAndSpentCardsPerDay() throws Exception {
        LocalDate first = TODAY.minusDays(2), failed = TODAY.minusDays(1);
        seed(first, new JSONArray().put(read), first, new JSONArray().put(entry(read, true, "")), failed, new JSONArray().put(entry(read, false, "")));
        start();
        tap("设置");
        tap("护符库存 · 0 张 〔启〕");
        assertTrue(shows("累计耗符 1 张 · 道果归元 0 回"));
        // The first done day earns one card and the failed day spends it, and the list shows the
        // newest day first.
        assertTrue(shows(failed + " · 得符 0 · 耗符 1 · 余 0"));
        assertTrue(shows(first + " · 得符 1 · 耗符 0 · 余 1"));
    }

    @Test
    public void job19ResetNeedsBothConfirmationsAndTheContractName() throws Exception {
        seed(TODAY, new JSONArray().put(read));
        start();
        setPassword("青松");
        // A non-zero backup time makes its reset observable.
        activity.getSharedPreferences("backup-meta", Context.MODE_PRIVATE).edit().putLong("millis", 1).commit();
        tap("焚道 · 从头证道");
        // After the first confirmation, the typed name must match the stored contract name
        // character for character.
        tap("继续");
        type("契书名称", "我的");
        type("当前护符密钥", "青松");
        confirm();
        assertTrue(shows("契书名称不合，请逐字核对"));
        tap("知悉");
        assertEquals(1, store().tasks().length());
        type("契书名称", "我的道契");
        confirm();
        // A correct reset empties the tasks, clears the password and sets the backup time to zero.
        assertEquals(0, store().tasks().length());
        assertFalse(activity.hasPassword());
        assertEquals(0, activity.getSharedPreferences("backup-meta", Context.MODE_PRIVATE).getLong("millis", 0));
    }

    @Test
    public void job20RecoveryExportsTheUnreadableFile() throws Exception {
        // An unparsable ledger file sends start() to the recovery route.
        Files.write(new File(app().getFilesDir(), "redemption-v1.json").toPath(), "{broken".getBytes(StandardCharsets.UTF_8));
        start();
        assertEquals("recovery", activity.route);
        tap("封存原道录");
        ShadowActivity.IntentForResult request = picked(11);
        Uri document = Uri.parse("content://documents/raw.json");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(document, written);
        answer(request, document);
        // The export copies the raw bytes unchanged.
        assertEquals("{broken", written.toString("UTF-8"));
    }

    @Test
    public void job21BackClosesFromHomeAsksFromCheckInAndReturnsHomeElsewhere() throws Exception {
        seed(TODAY, new JSONArray().put(read));
        start();
        tap("设置");
        // Back from a tab other than check-in returns home without asking.
        back();
        assertEquals("home", activity.route);
        tap("今日修持");
        back();
        assertTrue(shows("返回洞府"));
        confirm();
        assertEquals("home", activity.route);
        // Back on home finishes the activity.
        back();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void job22SelfTestWritesPassAndFinishes() throws Exception {
        // The verify extra runs a self-test that writes verification.txt and finishes the
        // activity.
        launch(new Intent(app(), MainActivity.class).putExtra("verify", true));
        assertTrue(activity.isFinishing());
        String result = new String(Files.readAllBytes(new File(activity.getFilesDir(), "verification.txt").toPath()), StandardCharsets.UTF_8);
        assertTrue(result, result.startsWith("PASS: "));
    }
}
