/*
 * Keeps a draft that adds clock time to one row of a finished journal, or turns the journal's
 * untracked leftover time into a new last row. The constructor checks the snapshot and fixes
 * baseMs, the row's length before editing; toJson and fromJson persist the draft, and fromJson
 * rechecks it against the clock. Once the draft is ready and the clock is stopped,
 * buildEditedProgram produces the changed journal. replaceInProgram then swaps it into the journal
 * list, refusing when the stored journal no longer matches the snapshot.
 */
package il.fendano.app;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Persisted edit draft for one completed-program row. */
public final class RowEdit {
    /**
     * index is the row position; a value equal to the row count means the leftover time.
     */
    public final int index;
    public final String kind;
    public final JSONObject original;
    /**
     * Holds the bound clock id, the review flag that buildEditedProgram requires, the end time
     * written for the edited row, and the row length before editing.
     */
    public String clockId = ""; public boolean ready; public long endedAt; public final long baseMs;

    public RowEdit(int index, String kind, JSONObject original) throws JSONException {
        // The journal is copied through its text, so later changes to the caller's object cannot
        // alter the snapshot that replaceInProgram compares.
        this.original = new JSONObject(original.toString());
        this.index = index; this.kind = kind;
        if (!this.original.optBoolean("finished")
                || this.original.optString("id").isEmpty()) {
            throw new JSONException("completed program required");
        }
        if (!kind.equals("writing") && !kind.equals("proofreading"))
            throw new JSONException("activity");
        JSONArray rows = this.original.getJSONArray("rows");
        long rowTotal = 0;
        for (int i = 0; i < rows.length(); i++) rowTotal += rows.getLong(i);
        // finalPiece is the elapsed time not covered by any row. Example: rows of 4000 and 6000
        // with elapsed 12500 give 2500, so index 2 is allowed with baseMs 2500; with elapsed
        // 10000, index 2 is rejected.
        long finalPiece = this.original.getLong("elapsed") - rowTotal;
        if (index < 0 || index > rows.length()
                || index == rows.length() && finalPiece <= 0)
            throw new JSONException("row");
        baseMs = index < rows.length()
                ? rows.getLong(index) : finalPiece;
    }

    public final JSONArray replaceInProgram(JSONArray journals,
            PacedMeter clock) throws JSONException {
        JSONObject edited = buildEditedProgram(clock);
        JSONArray next = new JSONArray();
        int found = 0;
        for (int i = 0; i < journals.length(); i++) {
            JSONObject old = journals.getJSONObject(i);
            if (old.optString("id").equals(original.optString("id"))) {
                // The journals are compared as serialized text, so any change to the stored
                // journal since the draft began aborts the edit.
                if (!old.toString().equals(original.toString()))
                    throw new JSONException("program changed while editing");
                found++; next.put(edited);
            } else {
                next.put(old);
            }
        }
        // Exactly one journal must carry the id.
        if (found != 1) throw new JSONException("program missing or duplicated");
        return next;
    }

    public final JSONObject toEntryJson(PacedMeter clock, long inactiveAt)
            throws JSONException {
        // addedMs is clamped at 0 here, while buildEditedProgram rejects a negative difference
        // instead.
        long adjusted = clock.totalAt(inactiveAt);
        return new JSONObject()
                .put("parentId", original.optString("id")).put("rowIndex", index)
                .put("rowNumber", lineNumber()).put("kind", kind)
                .put("label", original.optString("label"))
                .put("baseMs", baseMs)
                .put("addedMs", Math.max(0, adjusted - baseMs))
                .put("totalMs", adjusted).put("ready", ready)
                .put("startedAt", clock.startedAt).put("endedAt", endedAt);
    }

    public final int lineNumber() {
        // Offsets the row from the journal's startLine, which defaults to 1.
        return original.optInt("startLine", 1) + index;
    }

    public final JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("original", original).put("index", index)
                .put("kind", kind).put("clockId", clockId)
                .put("ready", ready).put("endedAt", endedAt);
    }

    public static RowEdit fromJson(JSONObject json, PacedMeter clock)
            throws JSONException {
        RowEdit edit = new RowEdit(json.getInt("index"),
                json.getString("kind"), json.getJSONObject("original"));
        edit.clockId = json.getString("clockId");
        edit.ready = json.optBoolean("ready");
        edit.endedAt = json.optLong("endedAt");
        // The constructor checks run again first. Then the stored clock id must match, the clock
        // must not be finished, and its baseCount must be at least baseMs.
        if (!edit.clockId.equals(clock.id) || clock.finished
                || clock.baseCount < edit.baseMs) {
            throw new JSONException("draft clock mismatch");
        }
        return edit;
    }

    public final JSONObject buildEditedProgram(PacedMeter clock)
            throws JSONException {
        // Requires a ready draft, a stopped clock and the bound clock id; delta is the time added
        // both to the row and to elapsed.
        if (!ready || clock.active || !clockId.equals(clock.id))
            throw new JSONException("review required");
        long adjusted = clock.totalAt(0);
        long delta = adjusted - baseMs;
        if (delta < 0) throw new JSONException("negative addition");
        JSONObject edited = new JSONObject(original.toString());
        JSONArray rows = edited.getJSONArray("rows");
        if (kind.equals("writing") && delta > 0
                && edited.optInt("pauseCount", -1) >= 0) {
            // Only journals that already carry a non-negative pauseCount are bumped. A negative
            // pauseCount counts as 0, and the long sum is capped before it is stored as an
            // int.
            long paused = 1L + Math.max(0, clock.pauseCount);
            edited.put("pauseCount", Math.min(Integer.MAX_VALUE,
                    edited.getInt("pauseCount") + paused));
        }
        // Missing per-row arrays are filled with defaults, one per row, so they stay parallel to
        // rows before the append below.
        JSONArray endedAt = edited.optJSONArray("rowEndedAt");
        if (endedAt == null) {
            endedAt = new JSONArray();
            for (int i = 0; i < rows.length(); i++) endedAt.put(0);
        }
        JSONArray startedAt = edited.optJSONArray("rowStartedAt");
        if (startedAt == null) {
            startedAt = new JSONArray();
            for (int i = 0; i < rows.length(); i++) startedAt.put(0);
        }
        JSONArray mistakes = edited.optJSONArray("rowMistake");
        if (mistakes == null) {
            mistakes = new JSONArray();
            for (int i = 0; i < rows.length(); i++) mistakes.put(false);
        }
        JSONArray mistakeNotes =
                edited.optJSONArray("rowMistakeNote");
        if (mistakeNotes == null) {
            mistakeNotes = new JSONArray();
            for (int i = 0; i < rows.length(); i++)
                mistakeNotes.put("");
        }
        // A rowByWriter array that is missing or of the wrong length is rebuilt, marking every row
        // writer-made unless the mode is "paced".
        boolean legacyFree =
                !"paced".equals(edited.optString("mode", "free"));
        JSONArray rowByWriter = edited.optJSONArray("rowByWriter");
        if (rowByWriter == null ||
                rowByWriter.length() != rows.length()) {
            rowByWriter = new JSONArray();
            for (int i = 0; i < rows.length(); i++)
                rowByWriter.put(legacyFree);
        }
        // Appending moves the journal's current-row start time, mistake flag and note into the
        // per-row arrays, clears them, and marks the new row writer-made. Editing an existing row
        // changes only its length.
        boolean appended = index == rows.length();
        rows.put(index, adjusted);
        if (appended) {
            endedAt.put(this.endedAt);
            startedAt.put(original.optLong("currentRowStartedAt"));
            edited.put("currentRowStartedAt", 0);
            mistakes.put(original.optBoolean("currentMistake"));
            mistakeNotes.put(JournalCodec.normalizeNote(original.optString("currentMistakeNote", "")));
            edited.put("currentMistake", false).put("currentMistakeNote", "");
            rowByWriter.put(true);
        }
        edited.put("rowMistake", mistakes)
                .put("rowMistakeNote", mistakeNotes)
                .put("rowByWriter", rowByWriter);
        edited.put("rowStartedAt", startedAt);
        edited.put("rowEndedAt", endedAt)
                .put("elapsed", original.getLong("elapsed") + delta)
                .put("endedAt", Math.max(original.optLong("endedAt"),
                        this.endedAt));
        JSONArray log = edited.optJSONArray("rowEdits");
        if (log == null) log = new JSONArray();
        log.put(new JSONObject().put("rowIndex", index)
                .put("kind", kind).put("addedMs", delta)
                .put("startedAt", clock.startedAt).put("endedAt", this.endedAt));
        edited.put("rowEdits", log);
        // Re-encoding through JournalCodec gives the result its standard form, and context is
        // copied back onto it afterwards.
        JSONObject result = JournalCodec.programToJson(
                JournalCodec.programFromJson(edited), 0);
        if (edited.has("context")) result.put("context", edited.get("context"));
        return result;
    }
}
