/*
 * Static helpers that turn the Store's records, plan range and task list into what screens show:
 * Monday-first calendar cells and day marks, Chinese numerals, lesson summaries, history date
 * lists, streak counts, a talisman ledger and running amount totals. The class has no fields, so
 * each call works only from its arguments and the store.
 */
package cn.veldelin.app;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Presentation {
    static int calendarOffset(YearMonth month) {
        // Monday-first: a month starting on Monday gets offset 0, and one starting on Sunday gets
        // 6.
        return month.atDay(1).getDayOfWeek().getValue() - 1;
    }

    static int calendarSlots(YearMonth month) {
        // Rounds leading blanks plus days up to whole weeks: offset 6 with 31 days gives
        // (6+31+6)/7*7 = 42 cells.
        return (calendarOffset(month) + month.lengthOfMonth() + 6) / 7 * 7;
    }

    static int calendarDay(YearMonth month, int cell) {
        // Blank cells give 0; with offset 6, cell 6 is day 1 and cells 0–5 are 0.
        int day = cell - calendarOffset(month) + 1;
        return cell < 0 || cell >= calendarSlots(month)
                || day < 1 || day > month.lengthOfMonth() ? 0 : day;
    }

    /**
     * Marks are 0 for future or nothing to show, 1 for recorded, 2 for recorded as makeup and 3
     * for a past planned day with tasks but no record; today without a record stays 0, since only
     * earlier days can be marked missed.
     */
    static int calendarMark(Store store, LocalDate date, LocalDate today) throws JSONException {
        if (date.isAfter(today)) {
            return 0;
        }
        JSONObject record = store.records().optJSONObject(date.toString());
        if (record != null) {
            return record.optBoolean("makeup") ? 2 : 1;
        }
        if (date.isBefore(today) && store.inPlan(date) && store.tasks().length() > 0) {
            return 3;
        }
        return 0;
    }

    /**
     * Chinese numerals below 100, e.g. 15 → 十五, 20 → 二十, 37 → 三十七; 100 and above fall back to
     * Arabic digits, and negatives get 负 in front.
     */
    static String number(int value) {
        if (value < 0) {
            return "负" + number(-value);
        }
        String digits = "零一二三四五六七八九";
        if (value < 10) {
            return digits.substring(value, value + 1);
        }
        if (value < 20) {
            return "十" + (value % 10 == 0 ? "" : number(value % 10));
        }
        if (value < 100) {
            return number(value / 10) + "十" + (value % 10 == 0 ? "" : number(value % 10));
        }
        return String.valueOf(value);
    }

    static boolean successful(JSONArray entries) throws JSONException {
        // The entries must pass Store.complete and also have every entry marked done.
        if (!Store.complete(entries)) {
            return false;
        }
        for (int index = 0; index < entries.length(); index++) {
            if (!entries.getJSONObject(index).optBoolean("done")) {
                return false;
            }
        }
        return true;
    }

    static String lessonSummary(JSONArray entries) throws JSONException {
        int completed = 0;
        for (int index = 0; index < entries.length(); index++) {
            if (entries.getJSONObject(index).optBoolean("done")) {
                completed++;
            }
        }
        // When all are done only the count is shown; an empty list also takes this branch and
        // reads 功课零，俱已圆满.
        return completed == entries.length()
                ? "功课" + number(completed) + "，俱已圆满"
                : "功课" + number(entries.length()) + "，圆满" + number(completed)
                + "，精进" + number(entries.length() - completed);
    }

    static SortedSet<String> historyDates(Store store) throws JSONException {
        // Newest first; the set drops duplicates between recorded keys and filled plan days.
        SortedSet<String> dates = new TreeSet<>(Collections.reverseOrder());
        dates.addAll(store.keys());
        // The filled range ends at the plan end if that is already past, else yesterday, so today
        // appears only if it has a record.
        LocalDate last = store.end().isBefore(LocalDate.now()) ? store.end() : LocalDate.now().minusDays(1);
        if (store.tasks().length() > 0) {
            // Without tasks nothing can be missed, so only recorded dates are listed.
            for (LocalDate date = LocalDate.parse(store.data.getString("start"));
                 !date.isAfter(last); date = date.plusDays(1)) {
                dates.add(date.toString());
            }
        }
        return dates;
    }

    /**
     * Returns {checked, missed, best streak} over days of the month up to today; a qualifying
     * record extends the run and any other day breaks it, but only an unrecorded past day within
     * start..end with tasks counts as missed. Example: days 1 and 2 qualify, day 3 has a
     * non-qualifying record and day 4 qualifies → {3, 0, 2}.
     */
    static int[] monthSummary(Store store, YearMonth month) throws JSONException {
        int checked = 0;
        int missed = 0;
        int best = 0;
        int run = 0;
        LocalDate start = LocalDate.parse(store.data.getString("start"));
        for (int day = 1; day <= month.lengthOfMonth(); day++) {
            LocalDate date = month.atDay(day);
            if (date.isAfter(LocalDate.now())) {
                break;
            }
            JSONObject record = store.records().optJSONObject(date.toString());
            if (record != null && Store.qualifies(record.getJSONArray("entries"))) {
                checked++;
                best = Math.max(best, ++run);
            } else {
                if (record == null && date.isBefore(LocalDate.now())
                        && !date.isBefore(start) && !date.isAfter(store.end())
                        && store.tasks().length() > 0) {
                    missed++;
                }
                run = 0;
            }
        }
        return new int[] {checked, missed, best};
    }

    static int[] lifetimeSummary(Store store) throws JSONException {
        // Copied into natural order so the walk runs oldest to newest.
        TreeSet<String> dates = new TreeSet<>();
        dates.addAll(historyDates(store));
        int checked = 0;
        int missed = 0;
        int best = 0;
        int run = 0;
        LocalDate previous = null;
        for (String key : dates) {
            LocalDate date = LocalDate.parse(key);
            if (date.isAfter(LocalDate.now())) {
                continue;
            }
            JSONObject record = store.records().optJSONObject(key);
            if (record != null && Store.qualifies(record.getJSONArray("entries"))) {
                checked++;
                // The set can have gaps between recorded dates, so a run continues only across
                // consecutive calendar days.
                run = previous != null && date.equals(previous.plusDays(1)) ? run + 1 : 1;
                best = Math.max(best, run);
                previous = date;
            } else {
                // A non-qualifying record breaks the streak but does not count as a miss.
                if (record == null) {
                    missed++;
                }
                run = 0;
                previous = null;
            }
        }
        return new int[] {checked, missed, best};
    }

    static List<String> talismanLedger(Store store) throws JSONException {
        List<String> rows = new ArrayList<>();
        // Records are replayed oldest first into a fresh state because apply accumulates; each row
        // is the before/after difference of used, earned and falls for that day, days with no
        // change give no row, and the list is reversed to newest first.
        Store.State folded = new Store.State();
        List<String> keys = store.keys();
        Collections.sort(keys);
        for (String key : keys) {
            if (LocalDate.parse(key).isAfter(LocalDate.now())) {
                continue;
            }
            int previousUsed = folded.used;
            int previousEarned = folded.earned.size();
            int previousFalls = folded.falls;
            Store.apply(folded, store.records().getJSONObject(key).getJSONArray("entries"));
            int used = folded.used - previousUsed;
            int earned = folded.earned.size() - previousEarned;
            if (used > 0 || earned > 0 || folded.falls > previousFalls) {
                rows.add(key + " · 得符 " + earned + " · 耗符 " + used
                        + " · 余 " + folded.cards
                        + (folded.falls > previousFalls ? " · 道果归元" : ""));
            }
        }
        Collections.reverse(rows);
        return rows;
    }

    /**
     * Sums amounts for the current entry's id and unit over stored days from start to today,
     * skipping currentDate, then adds the current entry's own amount, so the edited day counts its
     * live value instead of its stored one. BigDecimal keeps decimal amounts exact, and a
     * non-numeric amount string throws NumberFormatException.
     */
    static BigDecimal total(Store store, JSONObject current, LocalDate currentDate)
            throws JSONException {
        BigDecimal sum = BigDecimal.ZERO;
        for (String key : store.keys()) {
            LocalDate date = LocalDate.parse(key);
            if (date.equals(currentDate) || date.isAfter(LocalDate.now())
                    || date.isBefore(LocalDate.parse(store.data.getString("start")))) {
                continue;
            }
            JSONArray entries = store.records().getJSONObject(key).getJSONArray("entries");
            for (int j = 0; j < entries.length(); j++) {
                JSONObject entry = entries.getJSONObject(j);
                if (entry.optString("id").equals(current.optString("id"))
                        && entry.optString("unit").equals(current.optString("unit"))
                        && !entry.optString("amount").isEmpty()) {
                    sum = sum.add(new BigDecimal(entry.getString("amount")));
                }
            }
        }
        if (!current.optString("amount").isEmpty()) {
            sum = sum.add(new BigDecimal(current.getString("amount")));
        }
        return sum;
    }
}
