/*
 * Tallies finished rows from stored journals and from the live clock into per-day and per-week
 * counts and fastest times, plus an all-time fastest row. It then decides whether newly added
 * clock rows set a record and picks a message template for that record. rebuild clears every tally
 * and replays all rows through record. nextPrompt walks only the clock rows past the rowCount
 * baseline, judging each one before recording it, and then advances the baseline. The seen, resets
 * and rotation objects, when passed non-null, are shared and changed in place by markSeen, reset
 * and nextPrompt; completeKind and reset change them and then rebuild.
 */
package il.fendano.app;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * In-memory records derived from journals. This ledger owns row identity,
 * double counting prevention and record decisions.
 */
public final class RecordLedger {
    /**
     * Maps each prompt kind ("double", "speed", "daily", "weekly", "weekBest", "dayBest") to an
     * array of templates with "text" and "file". A kind absent here makes nextPrompt return null.
     */
    public final JSONObject rules;
    /**
     * Holds the next template index per prompt kind; floorMod in nextPrompt folds an out-of-range
     * stored value back into range.
     */
    public final JSONObject rotation;
    /**
     * Holds reset times in epoch ms under "speed" and "quantity"; rows ending at or before a reset
     * are left out of that tally.
     */
    public final JSONObject resets;
    /**
     * Holds marked ids per kind: row ids under "speed" and day keys under "quantity". A marked
     * entry drops out of the speed tallies or out of the best-day search.
     */
    public final JSONObject seen;
    /**
     * Week maps are keyed by the Sunday from weekStart and day maps by dayKey. Counts are Long
     * except speedCounts and weekSpeedCounts, which are Integer, and the casts below depend on
     * that.
     */
    public final HashMap weekRows = new HashMap();
    public final HashMap weekFastestMs = new HashMap();
    /**
     * Counts the rows per day that qualified for speed (writer row, at least 1000 ms, dated);
     * nextPrompt uses these counts as minimum sample sizes.
     */
    public final HashMap speedCounts = new HashMap();
    public final HashMap weekSpeedCounts = new HashMap();
    public final HashMap dayRows = new HashMap();
    /**
     * Holds the latest end time among the rows counted for each day.
     */
    public final HashMap dayQuantityAt = new HashMap();
    public final HashMap daySpeedMs = new HashMap();
    /**
     * Holds the end time of the row holding daySpeedMs for that day; on equal speed the earlier
     * time is kept.
     */
    public final HashMap daySpeedAt = new HashMap();
    /**
     * Holds the all-time fastest qualifying length, 0 while there is none; speedAt and speedRowId
     * belong to that same row.
     */
    public long speedMs;
    public long speedAt;
    public String speedRowId = "";
    /**
     * Counts the quantity rows without an end time. They have no day, so nextPrompt adds them to
     * the best other day and week when comparing.
     */
    public long undatedRows;
    /**
     * clockId and rowCount form the baseline set by rebuild and nextPrompt; nextPrompt examines
     * only clock rows from rowCount onward.
     */
    public String clockId = "";
    public int rowCount;
    public String zoneId = "";
    /**
     * Minutes after local midnight at which a day starts; dayKey clamps this to 0..1439.
     */
    public int dayStartMinutes;
    public final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    /**
     * Stores the result of summary, valid only for summaryDay; record and rebuild clear it.
     */
    public JSONObject summaryCache;
    public String summaryDay = "";

    public RecordLedger(JSONObject rules, JSONObject rotation,
            JSONObject resets, JSONObject seen) {
        this.rules = rules;
        this.rotation = rotation == null ? new JSONObject() : rotation;
        this.resets = resets == null ? new JSONObject() : resets;
        this.seen = seen == null ? new JSONObject() : seen;
    }

    public final boolean isSeen(String kind, String rowId) {
        if (rowId == null || rowId.isEmpty()) return false;
        JSONArray values = seen.optJSONArray(kind);
        if (values == null) return false;
        for (int i = 0; i < values.length(); i++) {
            if (rowId.equals(values.optString(i))) return true;
        }
        return false;
    }

    public final void markSeen(String kind, String rowId) throws JSONException {
        if (rowId == null || rowId.isEmpty()) return;
        JSONArray values = seen.optJSONArray(kind);
        if (values == null) {
            values = new JSONArray();
            seen.put(kind, values);
        }
        if (!isSeen(kind, rowId)) values.put(rowId);
    }

    /** Local day of the given time; a day begins at dayStartMinutes past midnight. */
    public final String dayKey(long timeMs) {
        int minutes = dayStartMinutes;
        // Works in the JVM default zone, not in zoneId.
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault(), Locale.US);
        calendar.setTimeInMillis(timeMs);
        minutes = Math.max(0, Math.min(1439, minutes));
        int current = calendar.get(Calendar.HOUR_OF_DAY) * 60
                + calendar.get(Calendar.MINUTE);
        // Example: with dayStartMinutes 240, a local time of 02:30 gives current 150 < 240, so the
        // row counts for the previous date. Calendar.add rolls the month and year over as needed.
        if (current < minutes) calendar.add(Calendar.DATE, -1);
        return String.format(Locale.US, "%04d-%02d-%02d",
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DATE));
    }

    /** First day (Sunday) of the week containing the given yyyy-MM-dd day. */
    public static String weekStart(String day) {
        // Works in UTC on the date alone, so no offset or daylight shift can move it. The input
        // must begin with yyyy-MM-dd, or substring and parseInt throw.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
        calendar.clear();
        calendar.set(Integer.parseInt(day.substring(0, 4)),
                Integer.parseInt(day.substring(5, 7)) - 1,
                Integer.parseInt(day.substring(8, 10)));
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so a Wednesday (4) steps back 3
        // days and a Sunday stays where it is.
        calendar.add(Calendar.DATE, -(calendar.get(Calendar.DAY_OF_WEEK) - 1));
        return String.format(Locale.US, "%04d-%02d-%02d",
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DATE));
    }

    /**
     * Returns true when no reset is stored for the kind; otherwise the time must be strictly
     * later, so an undated time of 0 fails once a reset exists.
     */
    public final boolean isAfterReset(long timeMs, String kind) {
        long resetAt = resets.optLong(kind, 0);
        return resetAt <= 0 || timeMs > resetAt;
    }

    /**
     * Recomputes every tally from scratch, so it must run again after seen or resets change. The
     * clock rows are replayed last, and the baseline becomes the clock's current size.
     */
    public final void rebuild(JSONArray journals, PacedMeter clock) {
        summaryCache = null;
        dayRows.clear();
        dayQuantityAt.clear();
        daySpeedMs.clear();
        daySpeedAt.clear();
        weekRows.clear();
        weekFastestMs.clear();
        speedCounts.clear();
        weekSpeedCounts.clear();
        speedMs = 0; speedAt = 0; speedRowId = ""; undatedRows = 0;
        zoneId = TimeZone.getDefault().getID();
        dayFormat.setTimeZone(TimeZone.getDefault());
        // Pre-adding the clock id skips any journal stored under the same id, so the clock's rows
        // are not counted twice. Journals without an id, or repeating an earlier id, are skipped
        // as well.
        HashSet ids = new HashSet();
        if (!clock.id.isEmpty()) ids.add(clock.id);
        for (int i = 0; i < journals.length(); i++) {
            JSONObject journal = journals.optJSONObject(i);
            if (journal == null) continue;
            String id = journal.optString("id");
            if (id.isEmpty() || !ids.add(id)) continue;
            JSONArray rows = journal.optJSONArray("rows");
            JSONArray ended = journal.optJSONArray("rowEndedAt");
            JSONArray partial = journal.optJSONArray("rowPartial");
            if (rows == null) continue;
            for (int row = 0; row < rows.length(); row++) {
                // The row source defaults to whether the mode is "free" (an absent mode counts as
                // free); a rowByWriter entry for this row overrides that default.
                JSONArray sources = journal.optJSONArray("rowByWriter");
                boolean singleFree = "free".equals(
                        journal.optString("mode", "free"));
                if (sources != null && row < sources.length()) {
                    singleFree = sources.optBoolean(row, singleFree);
                }
                // A non-numeric row becomes -1, which record ignores, and a missing end time
                // becomes 0, which counts as undated. The id journalId#row is what the speed
                // seen-list stores.
                record(singleFree,
                        rows.optLong(row, -1),
                        ended == null ? 0 : ended.optLong(row),
                        partial != null && partial.optBoolean(row),
                        id + "#" + row);
            }
        }
        // Any clock row without an end-time entry is recorded with 0.
        for (int i = 0; i < clock.rows.size(); i++) {
            boolean free = clock.isFreeAt(i);
            record(free, clock.rows.get(i),
                    i < clock.rowEndedAt.size()
                            ? clock.rowEndedAt.get(i) : 0,
                    clock.isPartialAt(i), clock.id + "#" + i);
        }
        clockId = clock.id;
        rowCount = clock.rows.size();
    }

    /**
     * Quantity needs only a non-negative length and passing the quantity reset. Speed also needs a
     * complete (non-partial) row whose id is not marked seen, and every speed tally counts only
     * writer rows of at least 1000 ms.
     */
    public final void record(boolean writing, long lineMs, long at, boolean partial,
            String rowId) {
        if (lineMs < 0) return;
        summaryCache = null;
        // With no quantity reset, undated rows add to undatedRows; once a reset exists,
        // isAfterReset(0) fails and such rows are dropped.
        if (isAfterReset(at, "quantity")) {
            if (at > 0) {
                String day = dayKey(at);
                String week = weekStart(day);
                dayRows.put(day, ((Long) dayRows.getOrDefault(day, 0L)) + 1);
                weekRows.put(week, ((Long) weekRows.getOrDefault(week, 0L)) + 1);
                dayQuantityAt.put(day, Math.max(at, (Long) dayQuantityAt.getOrDefault(day, 0L)));
            } else {
                undatedRows++;
            }
        }
        if (partial || !isAfterReset(at, "speed") || isSeen("speed", rowId)) return;
        if (writing && lineMs >= 1000 && at > 0) {
            String day = dayKey(at);
            String week = weekStart(day);
            long daySpeed = (Long) daySpeedMs.getOrDefault(day, 0L);
            // A strictly faster row replaces the day best, and so does an equally fast row that
            // ended earlier. Example: a 5000 ms best at t=900 is taken over by a 5000 ms row at
            // t=700, but not by one at t=1200.
            if (daySpeed == 0 || lineMs < daySpeed
                    || lineMs == daySpeed
                    && at < (Long) daySpeedAt.getOrDefault(day, Long.MAX_VALUE)) {
                daySpeedMs.put(day, lineMs); daySpeedAt.put(day, at); }
            long weekBest = (Long) weekFastestMs.getOrDefault(week, 0L);
            // The week best only changes on a strictly faster row.
            if (weekBest == 0 || lineMs < weekBest) weekFastestMs.put(week, lineMs);
            speedCounts.put(day, (Integer) speedCounts.getOrDefault(day, 0) + 1);
            weekSpeedCounts.put(week, (Integer) weekSpeedCounts.getOrDefault(week, 0) + 1);
        }
        // The all-time best also accepts undated rows. A strictly faster row wins and returns, so
        // the tie rule below is skipped.
        if (writing && lineMs >= 1000
                && (speedMs == 0 || lineMs < speedMs)) {
            speedMs = lineMs; speedAt = at; speedRowId = rowId; return;
        }
        // On a tie, a dated row replaces the holder when the holder is undated or ended later, so
        // the earliest-ending equal row keeps the record.
        if (writing && lineMs >= 1000 && lineMs == speedMs && at > 0
                && (speedAt <= 0 || speedAt > at)) {
            speedAt = at; speedRowId = rowId;
        }
    }

    /**
     * Each new row is judged against tallies that include the earlier new rows but not itself,
     * because record runs at the end of each pass.
     */
    public final JSONObject nextPrompt(PacedMeter clock) throws JSONException {
        // Throws when the clock id changed or rows were lost since the baseline; rebuild must run
        // first.
        if (!clockId.equals(clock.id) || clock.rows.size() < rowCount) {
            throw new IllegalStateException("record baseline needs rebase");
        }
        long beforeSpeed = speedMs;
        boolean quantityHit = false;
        boolean speedHit = false;
        boolean weeklyHit = false;
        boolean weekSpeedHit = false;
        boolean daySpeedHit = false;
        long dailyRows = 0;
        String weeklyWeek = "";
        long weekRows = 0;
        long speedLineMs = 0;
        long scopedMs = 0;
        long previousDaily = 0;
        long previousWeek = 0;
        long previousScopedMs = 0;
        String day = "";
        for (int i = rowCount; i < clock.rows.size(); i++) {
            long lineMs = clock.rows.get(i);
            long at = i < clock.rowEndedAt.size()
                    ? clock.rowEndedAt.get(i) : 0;
            boolean frozen = clock.isPartialAt(i);
            boolean writing = clock.isFreeAt(i);
            if (lineMs >= 0 && at > 0 && isAfterReset(at, "quantity")) {
                String rowDay = dayKey(at);
                long currentDay = (Long) dayRows.getOrDefault(rowDay, 0L);
                long previousPeakDay = 0;
                // Days marked seen under quantity do not count as a peak to beat.
                for (Object key : dayRows.keySet()) {
                    if (((String) key).equals(rowDay)
                            || isSeen("quantity", (String) key)) continue;
                    previousPeakDay = Math.max(previousPeakDay,
                            (Long) dayRows.get(key));
                }
                // Example: the best other day has 5 rows, there are no undated rows, and this day
                // had 5 before the row, so previous is 5 and 6 > 5 is a hit. Had it held 4, 5 > 5
                // fails. previousDaily comes from the first hit, while dailyRows and day come from
                // the last.
                long previousDailyRows = Math.max(currentDay, undatedRows + previousPeakDay);
                if ((previousPeakDay > 0 || undatedRows > 0)
                        && currentDay + 1 > previousDailyRows) {
                    if (!quantityHit) previousDaily = previousDailyRows;
                    quantityHit = true;
                    dailyRows = currentDay + 1; day = rowDay;
                }
                String week = weekStart(rowDay);
                long currentWeek = (Long) this.weekRows.getOrDefault(week, 0L);
                // The week comparison ignores the quantity seen-list.
                long previousWeekMax = bestWeekRowsExcept(week) + undatedRows;
                // The two bounds together require currentWeek to equal the previous maximum, so
                // only the row that first passes it fires. With a best other week of 12, that is
                // this week's 13th row, not its 14th.
                if (previousWeekMax > 0 && currentWeek <= previousWeekMax
                        && currentWeek + 1 > previousWeekMax) {
                    previousWeek = previousWeekMax;
                    weeklyHit = true;
                    weekRows = currentWeek + 1; weeklyWeek = week;
                }
            }
            // This is compared with speedMs, which record lowers inside this loop, so consecutive
            // improvements each hit. beforeSpeed keeps the value from before the first hit.
            if (!frozen && writing && isAfterReset(at, "speed")
                    && lineMs >= 1000 && speedMs > 0
                    && lineMs < speedMs) {
                if (!speedHit) beforeSpeed = speedMs;
                speedHit = true; speedLineMs = lineMs;
            } else if (!frozen && writing && isAfterReset(at, "speed")
                    && lineMs >= 1000 && at > 0) {
                String rowDay = dayKey(at);
                String week = weekStart(rowDay);
                long dayMin = (Long) daySpeedMs.getOrDefault(rowDay, 0L);
                long weekMin = (Long) weekFastestMs.getOrDefault(week, 0L);
                int dayCount = (Integer) speedCounts.getOrDefault(rowDay, 0);
                int weekCount = (Integer) weekSpeedCounts.getOrDefault(week, 0);
                // A week hit needs at least 5 qualifying rows in the week, more than this day
                // alone holds. A day hit needs at least 3 in the day and no week hit earlier in
                // this call; the last hit sets both scoped values.
                if (weekMin > 0 && lineMs < weekMin
                        && weekCount >= 5
                        && weekCount > dayCount) {
                    previousScopedMs = weekMin;
                    weekSpeedHit = true; scopedMs = lineMs;
                } else if (dayMin > 0 && lineMs < dayMin
                        && dayCount >= 3
                        && !weekSpeedHit) {
                    previousScopedMs = dayMin;
                    daySpeedHit = true; scopedMs = lineMs;
                }
            }
            record(writing, lineMs, at, frozen, clock.id + "#" + i);
        }
        // The baseline advances even when no prompt results or the rules lack the kind, so these
        // rows are never judged again.
        rowCount = clock.rows.size();
        if (!quantityHit && !speedHit && !weeklyHit && !weekSpeedHit
                && !daySpeedHit) return null;
        // The priority runs quantity plus speed, then speed, daily, weekly, week best and finally
        // day best.
        String key = quantityHit && speedHit ? "double"
                : speedHit ? "speed" : quantityHit ? "daily"
                : weeklyHit ? "weekly" : weekSpeedHit ? "weekBest" : "dayBest";
        if (!rules.has(key)) return null;
        JSONArray templates = rules.getJSONArray(key);
        // Example: with 3 templates and stored rotation 2, index 2 is used and 0 is stored.
        // floorMod turns a negative stored value into a valid index but needs a non-empty array.
        int index = Math.floorMod(rotation.optInt(key, 0), templates.length());
        JSONObject selected = templates.getJSONObject(index);
        rotation.put(key, (index + 1) % templates.length());
        // The id joins the clock id, the new row count, and the last row's end time and length;
        // rowCount is at least 1 because every hit needs a new row. Fields outside the chosen
        // kind's scope are set to 0 or empty.
        return new JSONObject()
                .put("id", clock.id + ":" + rowCount + ":"
                        + (clock.rowEndedAt.size() >= rowCount
                        ? clock.rowEndedAt.get(rowCount - 1) : 0)
                        + ":" + clock.rows.get(rowCount - 1))
                .put("kind", key).put("text", selected.getString("text"))
                .put("audioFile", selected.getString("file"))
                .put("dailyRows", dailyRows).put("previousDaily", previousDaily)
                .put("day", day).put("lineMs", speedLineMs)
                .put("speedAt", speedHit ? speedAt : 0)
                .put("previousLineMs", speedHit ? beforeSpeed : 0)
                .put("legacyDates", undatedRows > 0)
                .put("scope", key.equals("dayBest") ? "day"
                        : key.equals("weekBest") || key.equals("weekly") ? "week" : "all")
                .put("weekRows", key.equals("weekly") ? weekRows : 0)
                .put("previousWeek", key.equals("weekly") ? previousWeek : 0)
                .put("week", key.equals("weekly") ? weeklyWeek : "")
                .put("scopedMs", key.equals("dayBest") || key.equals("weekBest")
                        ? scopedMs : 0)
                .put("previousScopedMs", key.equals("dayBest") || key.equals("weekBest")
                        ? previousScopedMs : 0);
    }

    /**
     * Returns the largest count among weeks other than the given one, or 0 when there are none.
     * summary passes "", which no yyyy-MM-dd week key equals, so every week is included.
     */
    public final long bestWeekRowsExcept(String exceptWeek) {
        long best = 0;
        for (Object key : weekRows.keySet()) {
            if (((String) key).equals(exceptWeek)) continue;
            best = Math.max(best, (Long) weekRows.get(key));
        }
        return best;
    }

    /**
     * Returns false when there is no record. For speed, the record's row id is marked, so after
     * rebuild that row stops counting and the next best takes over. For quantity, the best unseen
     * day from summary is marked, so it leaves the daily search and the peak that nextPrompt
     * compares against.
     */
    public final boolean completeKind(PacedMeter clock, String kind,
            JSONArray journals) throws JSONException {
        if (kind.equals("speed")) {
            if (speedMs <= 0 || speedRowId.isEmpty()) return false;
            markSeen("speed", speedRowId); rebuild(journals, clock); return true;
        }
        if (!kind.equals("quantity")) throw new IllegalArgumentException("record kind");
        JSONObject daily = summary();
        String seenDay = daily.optString("dailyDay", "");
        if (seenDay.isEmpty() || daily.optLong("dailyRows", 0) <= 0) return false;
        markSeen("quantity", seenDay); rebuild(journals, clock); return true;
    }

    /**
     * The kind must be speed, quantity or all, and the time must be positive. After the time is
     * stored, rebuild drops rows ending at or before it.
     */
    public final void reset(String kind, long now, JSONArray journals, PacedMeter clock)
            throws JSONException {
        if (!kind.equals("speed") && !kind.equals("quantity")
                && !kind.equals("all")) throw new IllegalArgumentException("record kind");
        if (now <= 0) throw new IllegalArgumentException("reset time");
        if (kind.equals("speed") || kind.equals("all")) resets.put("speed", now);
        if (kind.equals("quantity") || kind.equals("all")) resets.put("quantity", now);
        rebuild(journals, clock);
    }

    /**
     * Any value missing for the day comes back as 0.
     */
    public final JSONObject dayStats(String day) throws JSONException {
        return new JSONObject().put("day", day)
                .put("rows", dayRows.getOrDefault(day, 0L))
                .put("quantityAt", dayQuantityAt.getOrDefault(day, 0L))
                .put("speedMs", daySpeedMs.getOrDefault(day, 0L))
                .put("speedAt", daySpeedAt.getOrDefault(day, 0L));
    }

    /**
     * The cached result is reused until record or rebuild clears it or the local day changes.
     */
    public final JSONObject summary() throws JSONException {
        String currentDay = dayKey(System.currentTimeMillis());
        if (summaryCache != null && summaryDay.equals(currentDay)) return summaryCache;
        long dailyRows = 0; String dailyDay = ""; long dailyAt = 0;
        for (Object key : dayRows.keySet()) {
            if (isSeen("quantity", (String) key)) continue;
            long rows = (Long) dayRows.get(key);
            // The best unseen day has the most rows, with ties going to the earlier day because
            // yyyy-MM-dd keys sort by date; dailyAt is that day's latest row end.
            if (rows > dailyRows || rows == dailyRows && (dailyDay.isEmpty()
                    || ((String) key).compareTo(dailyDay) < 0)) {
                dailyRows = rows; dailyDay = (String) key;
                dailyAt = (Long) dayQuantityAt.getOrDefault(dailyDay, 0L);
            }
        }
        // The history lists days that have rows or speed data, newest first, capped at 30 entries.
        TreeSet days = new TreeSet(Collections.reverseOrder());
        days.addAll(dayRows.keySet()); days.addAll(daySpeedMs.keySet());
        JSONArray history = new JSONArray();
        for (Object key : days) {
            if (history.length() >= 30) break;
            history.put(dayStats((String) key));
        }
        summaryDay = currentDay;
        // bestWeekRows spans all weeks, the current one included, and leaves out undatedRows.
        summaryCache = new JSONObject()
                .put("speedMs", speedMs).put("speedAt", speedAt)
                .put("dailyRows", dailyRows).put("dailyDay", dailyDay)
                .put("dailyAt", dailyAt).put("undatedRows", undatedRows)
                .put("dayStartMinutes", dayStartMinutes)
                .put("today", dayStats(currentDay)).put("dailyHistory", history)
                .put("weekRows", weekRows.getOrDefault(weekStart(currentDay), 0L))
                .put("bestWeekRows", bestWeekRowsExcept(""))
                .put("weekFastestMs", weekFastestMs.getOrDefault(weekStart(currentDay), 0L))
                .put("speedResetAt", resets.optLong("speed", 0))
                .put("quantityResetAt", resets.optLong("quantity", 0));
        return summaryCache;
    }

}
