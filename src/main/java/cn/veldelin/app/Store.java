/*
 * Keeps one JSON plan of daily tasks and per-day records in an atomically written file and derives
 * progress from it. The constructor loads and checks the saved document or starts a fresh one;
 * edits are made on a copy and go through commit, which replaces the in-memory data only after the
 * write succeeds. Progress figures come from replaying the dated records in order through apply,
 * which updates a State of streak days, cards, and how many cards were used and falls.
 */
package cn.veldelin.app;

import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Store {
  /**
   * Sixty ascending day thresholds, one per stage: twenty names with three comma-separated stages
   * each gives sixty as well.
   */
  static final int[] LIMITS = {1, 3, 7, 14, 21, 30, 40, 55, 70, 90, 110, 135, 165, 200, 240, 285, 335, 390, 450, 520, 600, 690, 790, 900, 1020, 1150, 1300, 1470, 1660, 1880, 2130, 2410, 2730, 3090, 3500, 3960, 4480, 5070, 5740, 6200, 6700, 7200, 7700, 8200, 8700, 9200, 9700, 10200, 10700, 11200, 11700, 12200, 12700, 13200, 13600, 14000, 14300, 14600, 14800, 15000};
  static final String[] NAMES = {"凡人","炼体","感气","炼气","筑基","紫府","金丹","元婴","化神","炼虚","合体","大乘","渡劫","真仙","金仙","太乙","大罗","混元","道祖","超脱"};
  static final String[] STAGES = {"凡胎,强身,凡俗圆满","涤皮,锻骨,洗髓","寻气,引气,通脉","炼气初期,炼气中期,炼气后期","筑基初期,筑基中期,筑基后期","开辟紫府,紫府凝实,紫府圆满","结丹,金丹凝实,金丹圆满","凝聚元婴,元婴出窍,元婴大成","化神初期,化神中期,化神后期","窥探虚空,融入虚空,炼虚圆满","身神合一,天人合一,合体圆满","大乘初期,大乘中期,大乘后期","一重天劫,三重天劫,九重天劫","地仙,天仙,真仙圆满","金仙初期,金仙凝实,金仙圆满","太乙散仙,太乙真仙,太乙金仙","大罗初期,大罗中期,大罗后期","混元初期,混元中期,混元圆满","道祖初成,万道归一,天道圆满","超脱初境,超脱万道,永恒超脱"};

  private final AtomicFile file;
  JSONObject data;

  Store(File dir) throws Exception {
    file = new AtomicFile(new File(dir, "redemption-v1.json"));
    // AtomicFile can recover from the backup file, so a lone .bak still counts as existing data
    // rather than starting fresh.
    data = file.getBaseFile().exists() || new File(dir, "redemption-v1.json.bak").exists()
        ? validate(new String(file.readFully(), StandardCharsets.UTF_8)) : fresh();
  }
  static JSONObject fresh() throws JSONException {
    return new JSONObject().put("format", "redemption-android").put("version", 2).put("name", "我的道契")
        .put("start", LocalDate.now().toString()).put("days", 100).put("tasks", new JSONArray()).put("records", new JSONObject());
  }
  static JSONObject validate(String text) throws Exception {
    JSONObject value = new JSONObject(text);
    // Both versions 1 and 2 are accepted; the document returned is stamped as version 2, and a
    // missing notes object is added, so older files load unchanged.
    if (!"redemption-android".equals(value.getString("format")) ||
        (value.getInt("version") != 1 && value.getInt("version") != 2)) throw new Exception("请选择此器封存的道藏");
    if (value.getInt("days") < 1 || value.getInt("days") > 36500) throw new Exception("契书证天数有误");
    LocalDate.parse(value.getString("start")); value.getString("name");
    // Task ids must be unique, because entries are matched back to tasks by id.
    JSONArray tasks = value.getJSONArray("tasks"); Set<String> ids = new HashSet<>();
    for (int i = 0; i < tasks.length(); i++) {
      JSONObject task = tasks.getJSONObject(i);
      // HashSet.add returns false for a repeated id, which rejects the duplicate.
      if (task.getString("title").trim().isEmpty() || !ids.add(task.getString("id"))) throw new Exception("功课契文有误");
      task.getString("unit"); validateFlags(task);
    }
    JSONObject records = value.getJSONObject("records");
    for (Iterator<String> it = records.keys(); it.hasNext();) {
      String date = it.next(); LocalDate.parse(date);
      JSONArray entries = records.getJSONObject(date).getJSONArray("entries");
      if (!complete(entries)) throw new Exception("道录残缺，未能启封");
      for (int i = 0; i < entries.length(); i++) {
        JSONObject entry = entries.getJSONObject(i);
        entry.getString("id"); entry.getString("title"); entry.getString("unit"); validateFlags(entry);
      }
    }
    // Notes are optional on input but always present afterward, each value a string of at most
    // 2000 characters.
    if (!value.has("notes")) value.put("notes", new JSONObject());
    JSONObject notes = value.getJSONObject("notes");
    for (Iterator<String> it = notes.keys(); it.hasNext();) {
      String date = it.next(); LocalDate.parse(date);
      if (!(notes.get(date) instanceof String) || notes.getString(date).length() > 2000) throw new Exception("道心手记有误");
    }
    return value.put("version", 2);
  }
  static void validateFlags(JSONObject value) throws Exception {
    for (String key : new String[] {"countsCultivation", "consumesTalisman"})
      if (value.has(key) && !(value.get(key) instanceof Boolean)) throw new Exception("道契规制有误");
  }
  JSONArray tasks() throws JSONException { return data.getJSONArray("tasks"); }
  JSONObject records() throws JSONException { return data.getJSONObject("records"); }
  void commit(JSONObject next) throws Exception {
    // The JSON is serialized before the write starts, so a serialization error leaves both the
    // file and data untouched.
    byte[] bytes = next.toString(2).getBytes(StandardCharsets.UTF_8); FileOutputStream out = null;
    // data is replaced only after finishWrite; on any failure the partial write is discarded and
    // the old state is kept.
    try { out = file.startWrite(); out.write(bytes); file.finishWrite(out); data = next; }
    catch (Exception e) { if (out != null) file.failWrite(out); throw e; }
  }
  JSONObject copy() throws JSONException { return new JSONObject(data.toString()); }
  /**
   * The plan includes both ends: with days 100, the end is start plus 99 days.
   */
  LocalDate end() { return LocalDate.parse(data.optString("start")).plusDays(data.optInt("days", 100) - 1); }
  boolean inPlan(LocalDate date) { return !date.isBefore(LocalDate.parse(data.optString("start"))) && !date.isAfter(end()); }
  /**
   * Checks that a day's entries are complete: there is at least one entry, each has a boolean
   * done, an unfinished entry has a non-blank reason, and an entry with a unit has an amount.
   */
  static boolean complete(JSONArray entries) {
    if (entries.length() == 0) return false;
    for (int i = 0; i < entries.length(); i++) { JSONObject e = entries.optJSONObject(i);
      if (e == null || !(e.opt("done") instanceof Boolean)) return false;
      if (!e.optBoolean("done") && e.optString("reason").trim().isEmpty()) return false;
      // The amount must be a decimal string of at most 64 characters, with magnitude at most 10^15
      // and a scale within ±32; any parse error makes the day incomplete.
      if (!e.optString("unit").isEmpty()) try { String amount = e.getString("amount"); if (amount.length() > 64) return false;
        BigDecimal value = new BigDecimal(amount); if (value.abs().compareTo(new BigDecimal("1000000000000000")) > 0 || Math.abs((long) value.scale()) > 32L) return false; }
      catch (Exception ex) { return false; } }
    return true;
  }
  JSONArray entries(LocalDate date) throws JSONException {
    // The stored entries are deep-copied through their string form, so callers can edit the result
    // without changing data.
    JSONObject record = records().optJSONObject(date.toString()); JSONArray entries = record == null ? new JSONArray() : new JSONArray(record.getJSONArray("entries").toString());
    // A past day that has a record is returned as stored. Today, or a day with no record, also
    // gets an entry for each current task still missing, with empty reason and amount.
    if (record != null && !date.equals(LocalDate.now())) return entries; JSONArray tasks = tasks();
    for (int i = 0; i < tasks.length(); i++) { JSONObject task = tasks.getJSONObject(i); boolean exists = false; for (int j = 0; j < entries.length(); j++) if (entries.getJSONObject(j).optString("id").equals(task.getString("id"))) exists = true; if (!exists) entries.put(new JSONObject(task.toString()).put("reason", "").put("amount", "")); }
    return entries;
  }
  void saveDay(LocalDate date, JSONArray entries) throws Exception {
    // A day that already has a record may be resaved even if the plan has since moved; a new day
    // must fall within the plan.
    if (!records().has(date.toString()) && !inPlan(date)) throw new Exception("此日不在道途之内");
    if (date.isAfter(LocalDate.now()) || !complete(entries)) throw new Exception("请录全功课是否已讫、未讫缘由及录值");
    JSONObject next = copy(), records = next.getJSONObject("records"), old = records.optJSONObject(date.toString());
    // The makeup flag is fixed when the day is first saved: true if the day was before today, and
    // kept as is when the day is saved again.
    records.put(date.toString(), new JSONObject().put("makeup", old != null ? old.optBoolean("makeup") : date.isBefore(LocalDate.now())).put("entries", new JSONArray(entries.toString())));
    commit(next);
  }
  /**
   * Counts unfinished entries that consume a card; consumesTalisman defaults to true when absent.
   */
  static int chargedFailures(JSONArray entries) { int n = 0; for (int i = 0; i < entries.length(); i++) { JSONObject e = entries.optJSONObject(i); if (e != null && e.has("done") && !e.isNull("done") && !e.optBoolean("done") && e.optBoolean("consumesTalisman", true)) n++; } return n; }
  /**
   * A day counts only if it is complete, has no charged failures, and has every counted entry
   * done; at least one entry must count, so a day with only uncounted entries advances nothing.
   */
  static boolean qualifies(JSONArray entries) { if (!complete(entries) || chargedFailures(entries) > 0) return false; boolean counted = false; for (int i = 0; i < entries.length(); i++) { JSONObject e = entries.optJSONObject(i); if (e.optBoolean("countsCultivation", true)) { if (!e.optBoolean("done")) return false; counted = true; } } return counted; }
  /**
   * Failures are paid with cards first. If cards run out, the streak resets and a fall is
   * recorded. Thresholds are tracked in earned, so each grants a card only once: after a fall,
   * reaching 1 day again does not repay LIMITS[0].
   */
  static void apply(State s, JSONArray entries) { int failures = chargedFailures(entries); if (failures > 0) { int used = Math.min(failures, s.cards); s.cards -= used; s.used += used; if (used < failures) { s.days = 0; s.falls++; } return; } if (!qualifies(entries)) return; s.days++; for (int i = 0; i < LIMITS.length; i++) if (s.days >= LIMITS[i] && s.earned.add(i)) s.cards++; }
  /**
   * ISO date keys sort into date order, so the replay is in sequence; future days are skipped.
   * realm is the highest threshold index reached, and stays -1 at zero days.
   */
  State state() throws JSONException { State state = new State(); List<String> keys = keys(); Collections.sort(keys); for (String key : keys) if (!LocalDate.parse(key).isAfter(LocalDate.now())) apply(state, records().getJSONObject(key).getJSONArray("entries")); for (int i = 0; i < LIMITS.length; i++) if (state.days >= LIMITS[i]) state.realm = i; return state; }
  List<String> keys() throws JSONException { List<String> values = new ArrayList<>(); JSONObject records = records(); for (Iterator<String> it = records.keys(); it.hasNext();) values.add(it.next()); return values; }
  /**
   * Runs the same replay as state, recording the first date the streak reaches the first stage of
   * each name, LIMITS[i*3]; for example, index 1 needs 14 days.
   */
  Map<Integer, String> firstRealmDates() throws JSONException { Map<Integer, String> result = new HashMap<>(); State state = new State(); List<String> keys = keys(); Collections.sort(keys); for (String key : keys) { if (LocalDate.parse(key).isAfter(LocalDate.now())) continue; apply(state, records().getJSONObject(key).getJSONArray("entries")); for (int i = 0; i < 20; i++) if (state.days >= LIMITS[i * 3] && !result.containsKey(i)) result.put(i, key); } return result; }
  boolean recordedToday() throws JSONException {
    JSONObject record = records().optJSONObject(LocalDate.now().toString()); if (record == null) return false; JSONArray entries = record.getJSONArray("entries");
    // Today counts as recorded only if its entries are complete and cover every current task id,
    // so a task added after saving makes this false again.
    if (!complete(entries)) return false; JSONArray tasks = tasks();
    for (int i = 0; i < tasks.length(); i++) { boolean found = false; for (int j = 0; j < entries.length(); j++) if (tasks.getJSONObject(i).getString("id").equals(entries.getJSONObject(j).getString("id"))) found = true; if (!found) return false; }
    return true;
  }
  /**
   * Scans from start to the earlier of the plan end and yesterday for any day with no record;
   * today is never counted as missing, and a plan with no tasks reports nothing.
   */
  boolean missing() throws JSONException { if (tasks().length() == 0) return false; LocalDate last = end().isBefore(LocalDate.now()) ? end() : LocalDate.now().minusDays(1); for (LocalDate day = LocalDate.parse(data.getString("start")); !day.isAfter(last); day = day.plusDays(1)) if (!records().has(day.toString())) return true; return false; }
  /**
   * Unlike apply, this streak ignores the flags: a day counts only if complete with every entry
   * done. Counting starts from today if today qualifies, otherwise from yesterday.
   */
  int streak() throws JSONException { Set<String> done = new HashSet<>(); for (String key : keys()) { if (LocalDate.parse(key).isAfter(LocalDate.now())) continue; JSONArray entries = records().getJSONObject(key).getJSONArray("entries"); boolean all = complete(entries); for (int i = 0; i < entries.length(); i++) all &= entries.getJSONObject(i).optBoolean("done"); if (all) done.add(key); } int count = 0; LocalDate day = done.contains(LocalDate.now().toString()) ? LocalDate.now() : LocalDate.now().minusDays(1); while (done.contains(day.toString())) { count++; day = day.minusDays(1); } return count; }
  static final class State { int days, cards, realm = -1, used, falls; Set<Integer> earned = new HashSet<>(); }
}
