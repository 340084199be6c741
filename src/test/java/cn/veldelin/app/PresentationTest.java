/*
 * Checks the figure helpers in Presentation against ledgers written with the Harness seed helpers,
 * without launching any activity. Each test seeds or edits a Store, calls one group of helpers and
 * compares the exact values, strings or lists they return.
 */
package cn.veldelin.app;

import static cn.veldelin.app.Harness.entry;
import static cn.veldelin.app.Harness.seed;
import static cn.veldelin.app.Harness.task;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The figures that history, stats, check-in and the ledger show. */
@RunWith(RobolectricTestRunner.class)
public class PresentationTest {
    static final LocalDate TODAY = LocalDate.now();
    final JSONObject read = task("r", "晨读", ""), run = task("k", "跑步", "公里");

    public PresentationTest() throws Exception {}

    JSONArray day(boolean done) throws Exception { return new JSONArray().put(entry(read, done, "")); }

    @Test
    public void calendarPlacesDaysInAMondayFirstGrid() {
        // A month that starts on a Sunday and a 28-day month that starts on a Monday mark the two
        // extremes of the Monday-first grid.
        YearMonth sundayStart = YearMonth.of(2026, 3), mondayStart = YearMonth.of(2027, 2);
        assertEquals(6, Presentation.calendarOffset(sundayStart));
        assertEquals(0, Presentation.calendarOffset(mondayStart));
        // An offset of 6 plus 31 days is 37 cells, which rounds up to six weeks of 42; the other
        // month fills four weeks exactly.
        assertEquals(42, Presentation.calendarSlots(sundayStart));
        assertEquals(28, Presentation.calendarSlots(mondayStart));
        // A slot gives the slot minus the offset plus one when that falls inside the month, and 0
        // otherwise: slot 6 is day 1, slot 36 is day 31, and slot 37 and negative slots give 0.
        assertEquals(0, Presentation.calendarDay(sundayStart, 5));
        assertEquals(1, Presentation.calendarDay(sundayStart, 6));
        assertEquals(31, Presentation.calendarDay(sundayStart, 36));
        assertEquals(0, Presentation.calendarDay(sundayStart, 37));
        assertEquals(0, Presentation.calendarDay(mondayStart, 28));
        assertEquals(0, Presentation.calendarDay(mondayStart, -1));
    }

    @Test
    public void calendarMarkTellsRecordedMakeupMissedAndQuietDays() throws Exception {
        Store store = seed(TODAY.minusDays(3), new JSONArray().put(read), TODAY.minusDays(3), day(true), TODAY.minusDays(1), day(false));
        // Flags yesterday's failed record as a makeup before the marks are read.
        store.commit(store.copy().put("records", store.records().put(TODAY.minusDays(1).toString(),
                store.records().getJSONObject(TODAY.minusDays(1).toString()).put("makeup", true))));
        // Marks come out as 1 for a recorded day, 3 for an unrecorded past plan day and 2 for a
        // makeup day. Today, a day before the plan and a date after the given today all give 0.
        assertEquals(1, Presentation.calendarMark(store, TODAY.minusDays(3), TODAY));
        assertEquals(3, Presentation.calendarMark(store, TODAY.minusDays(2), TODAY));
        assertEquals(2, Presentation.calendarMark(store, TODAY.minusDays(1), TODAY));
        assertEquals(0, Presentation.calendarMark(store, TODAY, TODAY));
        assertEquals(0, Presentation.calendarMark(store, TODAY.minusDays(4), TODAY));
        assertEquals(0, Presentation.calendarMark(store, TODAY.minusDays(3), TODAY.minusDays(4)));
        store.commit(store.copy().put("tasks", new JSONArray()));
        // With no tasks, the unrecorded plan day gets no mark.
        assertEquals(0, Presentation.calendarMark(store, TODAY.minusDays(2), TODAY));
    }

    @Test
    public void numberWritesChineseNumeralsBelowAHundred() {
        // Values up to 99 use numerals, 100 falls back to digits and a negative value gets a
        // prefix.
        String[] expected = {"零", "七", "十", "十五", "二十", "四十二", "九十九", "100", "负三"};
        int[] values = {0, 7, 10, 15, 20, 42, 99, 100, -3};
        for (int i = 0; i < values.length; i++) assertEquals(expected[i], Presentation.number(values[i]));
    }

    @Test
    public void summariesCountQualifyingRunsAndMissedPlanDays() throws Exception {
        JSONArray mixed = new JSONArray().put(entry(read, true, "")).put(entry(run, false, "2"));
        assertEquals("功课二，圆满一，精进一", Presentation.lessonSummary(mixed));
        assertEquals("功课一，俱已圆满", Presentation.lessonSummary(day(true)));
        Store store = seed(LocalDate.of(2025, 3, 1), new JSONArray().put(read), "2025-03-01", day(true), "2025-03-02", day(true),
                "2025-03-04", day(false), "2025-03-05", day(true), TODAY.plusDays(1), day(true));
        store.commit(store.copy().put("days", 5));
        // Newest first, the list holds the record dated tomorrow, every recorded day and the
        // unrecorded plan day between them, six dates in all.
        assertEquals("[" + TODAY.plusDays(1) + ", 2025-03-05, 2025-03-04, 2025-03-03, 2025-03-02, 2025-03-01]", Presentation.historyDates(store).toString());
        // Four records are done, one of them dated tomorrow, yet the first figure is three; the
        // month figures equal the lifetime ones, and a month without records gives zeros.
        assertEquals("[3, 1, 2]", java.util.Arrays.toString(Presentation.lifetimeSummary(store)));
        assertEquals("[3, 1, 2]", java.util.Arrays.toString(Presentation.monthSummary(store, YearMonth.of(2025, 3))));
        assertEquals("[0, 0, 0]", java.util.Arrays.toString(Presentation.monthSummary(store, YearMonth.of(2025, 4))));
        store.commit(store.copy().put("tasks", new JSONArray()));
        // Clearing the tasks shortens the list from six dates to five.
        assertEquals(5, Presentation.historyDates(store).size());
    }

    @Test
    public void ledgerListsDaysThatEarnSpendOrFallNewestFirst() throws Exception {
        Store store = seed(LocalDate.of(2025, 3, 1), new JSONArray().put(read), "2025-03-01", day(true), "2025-03-02", day(true),
                "2025-03-03", day(false), "2025-03-04", day(false), "2025-03-05", day(true));
        // Two done days, then two failures, then a done day. The first day earns a card, and the
        // first failure spends it. The second failure, with no card left, gets the extra marker,
        // and days that change nothing are left out.
        assertEquals(List.of("2025-03-04 · 得符 0 · 耗符 0 · 余 0 · 道果归元", "2025-03-03 · 得符 0 · 耗符 1 · 余 0",
                "2025-03-01 · 得符 1 · 耗符 0 · 余 1"), Presentation.talismanLedger(store));
    }

    @Test
    public void totalSumsTheSameTaskAndUnitWithTheEditedDayReplaced() throws Exception {
        JSONObject miles = task("k", "跑步", "英里");
        Store store = seed(TODAY.minusDays(2), new JSONArray().put(run), TODAY.minusDays(3), new JSONArray().put(entry(run, true, "100")),
                TODAY.minusDays(2), new JSONArray().put(entry(run, true, "1.5")), TODAY.minusDays(1), new JSONArray().put(entry(run, true, "2")).put(entry(miles, true, "9")),
                TODAY, new JSONArray().put(entry(run, true, "4")), TODAY.plusDays(1), new JSONArray().put(entry(run, true, "8")));
        // 6.5 is 1.5 plus 2 plus the edited 3, which replaces today's 4; the entry before the plan
        // start, the mile entry and tomorrow's entry are all left out.
        assertEquals(new BigDecimal("6.5"), Presentation.total(store, entry(run, true, "3"), TODAY));
        // Editing the plan's first day with a blank amount counts that day as nothing, so the
        // total is 2 plus 4, which is 6.
        assertEquals(new BigDecimal("6"), Presentation.total(store, entry(run, true, ""), TODAY.minusDays(2)));
        // An amount that does not parse throws rather than counting as zero.
        assertThrows(NumberFormatException.class, () -> Presentation.total(store, entry(run, true, "x"), TODAY));
    }
}
