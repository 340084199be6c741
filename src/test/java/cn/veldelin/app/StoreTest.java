/*
 * Tests Store's rules on stores built with Harness.seed, task and entry. validate checks a whole
 * serialized document and upgrades version 1. complete judges a day's entries. apply folds one day
 * into a State, and state, firstRealmDates, saveDay, entries, recordedToday, missing and streak
 * read the seeded plan and records. Each test seeds its own plan and records before asserting.
 */
package cn.veldelin.app;

import static cn.veldelin.app.Harness.entry;
import static cn.veldelin.app.Harness.seed;
import static cn.veldelin.app.Harness.task;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of Store that check-in, home, history, album, backups and reminders rest on. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    static final LocalDate TODAY = LocalDate.now();
    /**
     * run has a non-empty third argument ("页") and read has an empty one. The amount rules below
     * apply to run's entries and not to read's.
     */
    final JSONObject read = task("r", "晨读", ""), run = task("k", "跑步", "页");

    /**
     * Declared only because the field initializers call task, which throws a checked Exception.
     */
    public StoreTest() throws Exception {}

    JSONArray done() throws Exception { return new JSONArray().put(entry(read, true, "")); }

    JSONArray failed() throws Exception { return new JSONArray().put(entry(read, false, "")); }

    static void refused(String message, JSONObject value) {
        // Any Exception type passes, but its message must match exactly. That lets each damage
        // case name the error it expects.
        assertEquals(message, assertThrows(Exception.class, () -> Store.validate(value.toString())).getMessage());
    }

    @Test
    public void validateUpgradesVersionOneAndRefusesEachKindOfDamage() throws Exception {
        JSONObject upgraded = Store.validate(Store.fresh().put("version", 1).toString());
        assertEquals(2, upgraded.getInt("version"));
        // The upgrade also adds an empty "notes" object.
        assertEquals(0, upgraded.getJSONObject("notes").length());
        refused("请选择此器封存的道藏", Store.fresh().put("format", "other"));
        refused("请选择此器封存的道藏", Store.fresh().put("version", 3));
        refused("契书证天数有误", Store.fresh().put("days", 36501));
        // Two tasks share the id "r".
        refused("功课契文有误", Store.fresh().put("tasks", new JSONArray().put(read).put(task("r", "跑步", ""))));
        refused("功课契文有误", Store.fresh().put("tasks", new JSONArray().put(task("x", " ", ""))));
        // countsCultivation must be a boolean; the string "yes" is refused.
        refused("道契规制有误", Store.fresh().put("tasks", new JSONArray().put(task("x", "读", "").put("countsCultivation", "yes"))));
        JSONObject record = new JSONObject().put("entries", new JSONArray().put(new JSONObject(read.toString()).put("done", false)));
        // The entry is the bare task plus "done", lacking the fields entry() adds, and that is
        // refused as a damaged record.
        refused("道录残缺，未能启封", Store.fresh().put("records", new JSONObject().put(TODAY.toString(), record)));
        refused("道心手记有误", Store.fresh().put("notes", new JSONObject().put(TODAY.toString(), 7)));
        // Notes must be strings: a number is refused, and so is a note of 2001 characters.
        refused("道心手记有误", Store.fresh().put("notes", new JSONObject().put(TODAY.toString(), "记".repeat(2001))));
    }

    @Test
    public void completeNeedsDoneReasonsAndValidAmountsOnlyWhereAUnitIsSet() throws Exception {
        assertFalse(Store.complete(new JSONArray()));
        // A bare task with no done, reason or amount is not complete. A failed entry with a blank
        // reason is not complete either.
        assertFalse(Store.complete(new JSONArray().put(new JSONObject(read.toString()))));
        assertFalse(Store.complete(new JSONArray().put(entry(read, false, "").put("reason", " "))));
        assertTrue(Store.complete(new JSONArray().put(entry(read, true, "abc"))));
        for (String amount : new String[] {"", "abc", "1000000000000001", "1E-33", "1".repeat(65)}) {
            // For a task with a unit, the amount must parse as a number and stay in range.
            // 1000000000000001 fails while 1000000000000000 passes, and a 65-digit string fails.
            assertFalse(amount, Store.complete(new JSONArray().put(entry(run, true, amount))));
        }
        for (String amount : new String[] {"0", "-2.5", "1.5E3", "1000000000000000"}) {
            assertTrue(amount, Store.complete(new JSONArray().put(entry(run, true, amount))));
        }
    }

    @Test
    public void applyEarnsEachCardOnceSpendsCardsAndFallsWithoutThem() throws Exception {
        Store.State state = new Store.State();
        Store.apply(state, done());
        Store.apply(state, done());
        Store.apply(state, done());
        assertEquals(3, state.days);
        // Three completed days give days 3 and cards 2.
        assertEquals(2, state.cards);
        JSONArray two = new JSONArray().put(entry(read, false, "")).put(entry(run, false, ""));
        Store.apply(state, two);
        assertEquals(3, state.days);
        assertEquals(0, state.cards);
        // Both failures of one day are covered by cards: days stays 3, cards drop 2 → 0 and used
        // counts 2.
        assertEquals(2, state.used);
        Store.apply(state, failed());
        assertEquals(0, state.days);
        // With no card left, the failure resets days to 0 and counts one fall.
        assertEquals(1, state.falls);
        for (int i = 0; i < 3; i++) Store.apply(state, done());
        // Three more completed days give no card, since each card is earned once.
        assertEquals(0, state.cards);
        // A spared failure and a side task alone add nothing; a spared side failure does not stop a day.
        Store.apply(state, new JSONArray().put(entry(read, false, "").put("consumesTalisman", false)));
        Store.apply(state, new JSONArray().put(entry(read, true, "").put("countsCultivation", false)));
        assertEquals(3, state.days);
        Store.apply(state, new JSONArray().put(entry(read, true, "")).put(entry(run, false, "0").put("countsCultivation", false).put("consumesTalisman", false)));
        // A spared failure on a side task does not stop the day: days go 3 → 4 and falls stay 1.
        assertEquals(4, state.days);
        assertEquals(1, state.falls);
    }

    @Test
    public void stateFoldsPastRecordsInDateOrderAndFindsTheRealm() throws Exception {
        Object[] days = new Object[16];
        // Fills date and entries pairs for the seven days from six days ago through today.
        for (int i = 0; i < 7; i++) { days[2 * i] = TODAY.minusDays(6 - i); days[2 * i + 1] = done(); }
        days[14] = TODAY.plusDays(1);
        days[15] = done();
        Store store = seed(TODAY.minusDays(6), new JSONArray().put(read), days);
        Store.State state = store.state();
        // Tomorrow's record is ignored, so only the seven past and present days count.
        assertEquals(7, state.days);
        assertEquals(2, state.realm);
        assertEquals(Map.of(0, TODAY.minusDays(6).toString()), store.firstRealmDates());
        // A fall later on keeps the date a realm was first reached.
        store = seed(TODAY.minusDays(3), new JSONArray().put(read), TODAY.minusDays(3), done(), TODAY.minusDays(2), failed(),
                TODAY.minusDays(1), failed(), TODAY, done());
        assertEquals(1, store.state().falls);
        assertEquals(Map.of(0, TODAY.minusDays(3).toString()), store.firstRealmDates());
        // With no records at all, realm is -1.
        assertEquals(-1, seed(TODAY, new JSONArray().put(read)).state().realm);
    }

    @Test
    public void saveDayKeepsToThePlanMarksMakeupAndRefusesFutureOrIncompleteDays() throws Exception {
        Store store = seed(TODAY.minusDays(2), new JSONArray().put(read));
        // The plan starts two days ago, so three days ago is refused.
        assertEquals("此日不在道途之内", assertThrows(Exception.class, () -> store.saveDay(TODAY.minusDays(3), done())).getMessage());
        assertThrows(Exception.class, () -> store.saveDay(TODAY.minusDays(1), new JSONArray().put(new JSONObject(read.toString()))));
        assertEquals("请录全功课是否已讫、未讫缘由及录值", assertThrows(Exception.class, () -> store.saveDay(TODAY.plusDays(1), done())).getMessage());
        store.saveDay(TODAY.minusDays(1), done());
        store.saveDay(TODAY, done());
        // Yesterday saved today is marked makeup, and today's own save is not.
        assertTrue(store.records().getJSONObject(TODAY.minusDays(1).toString()).getBoolean("makeup"));
        assertFalse(store.records().getJSONObject(TODAY.toString()).getBoolean("makeup"));
        // A saved day may be rewritten after the plan moves past it, and keeps its makeup flag.
        store.commit(store.copy().put("start", TODAY.toString()));
        store.saveDay(TODAY.minusDays(1), failed());
        assertTrue(store.records().getJSONObject(TODAY.minusDays(1).toString()).getBoolean("makeup"));
        // A new Store on the same files directory rereads from disk, so the rewrite must have been
        // persisted.
        JSONObject reread = new Store(RuntimeEnvironment.getApplication().getFilesDir()).records().getJSONObject(TODAY.minusDays(1).toString());
        assertFalse(reread.getJSONArray("entries").getJSONObject(0).getBoolean("done"));
    }

    @Test
    public void entriesAddNewTasksToTodayOnlyAndHandOutCopies() throws Exception {
        Store store = seed(TODAY.minusDays(1), new JSONArray().put(read).put(run), TODAY.minusDays(1), done(), TODAY, done());
        assertEquals(1, store.entries(TODAY.minusDays(1)).length());
        JSONArray today = store.entries(TODAY);
        // Today gains the task added later, with an empty amount. Yesterday keeps its single
        // recorded entry.
        assertEquals(2, today.length());
        assertEquals("", today.getJSONObject(1).getString("amount"));
        today.getJSONObject(0).put("done", false);
        // Editing the returned array leaves the stored record unchanged, so entries hands out
        // copies.
        assertTrue(store.records().getJSONObject(TODAY.toString()).getJSONArray("entries").getJSONObject(0).getBoolean("done"));
        // Today's record lacks run, so today counts as unrecorded.
        assertFalse(store.recordedToday());
        assertTrue(seed(TODAY, new JSONArray().put(read), TODAY, done()).recordedToday());
    }

    @Test
    public void missingAndStreakLookAtPastPlanDaysOnly() throws Exception {
        // A plan with no tasks is never missing.
        assertFalse(seed(TODAY.minusDays(3), new JSONArray()).missing());
        Store open = seed(TODAY.minusDays(1), new JSONArray().put(read), TODAY.minusDays(1), done());
        assertFalse(open.missing());
        assertEquals(1, open.streak());
        Store store = seed(TODAY.minusDays(4), new JSONArray().put(read), TODAY.minusDays(4), done(), TODAY.minusDays(2), failed(),
                TODAY.minusDays(1), done(), TODAY, done());
        // Three days ago has no record, so a past plan day is missing. streak is expected to be 2,
        // with the failure two days ago breaking the run.
        assertTrue(store.missing());
        assertEquals(2, store.streak());
        // After the plan has ended only its own days count.
        store.commit(store.copy().put("start", TODAY.minusDays(2).toString()).put("days", 2));
        // The moved plan covers only two days ago and yesterday, and both are recorded.
        assertFalse(store.missing());
    }
}
