/*
 * Reopens a finished program. It pulls the entry with the given id out of a JSON array of stored
 * programs, rebuilds it with JournalCodec.programFromJson and clears its finish fields. It returns
 * the revived meter together with the other entries and the stored context.
 */
package il.fendano.app;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ProgramResult {
    public final PacedMeter state;
    public final JSONArray remaining;
    public final JSONObject context;

    public ProgramResult(PacedMeter state, JSONArray remaining, JSONObject context) {
        this.state = state;
        this.remaining = remaining;
        this.context = context;
    }

    public static ProgramResult completeProgram(PacedMeter current, String id, JSONArray source)
            throws JSONException {
        // Reopening is refused while the current meter has an id and is not finished.
        if (!current.id.isEmpty() && !current.finished) {
            throw new JSONException("active program");
        }
        if (id == null || id.isEmpty()) {
            throw new JSONException("missing program");
        }
        JSONArray remaining = new JSONArray();
        JSONObject completed = null;
        // getJSONObject throws on any entry that is not an object. Entries with other ids are kept
        // in their original order, and a second match throws.
        for (int i = 0; i < source.length(); i++) {
            JSONObject program = source.getJSONObject(i);
            if (program.optString("id").equals(id)) {
                if (completed != null) {
                    throw new JSONException("duplicate program");
                }
                completed = program;
            } else {
                remaining.put(program);
            }
        }
        if (completed == null || !completed.optBoolean("finished")) {
            throw new JSONException("not a completed program");
        }
        PacedMeter next = JournalCodec.programFromJson(completed);
        next.finished = false;
        next.endedAt = 0;
        next.finishReason = "";
        // The increment is skipped at Integer.MAX_VALUE so the count cannot wrap negative, and a
        // negative count stays as it is.
        if (next.pauseCount >= 0 && next.pauseCount < Integer.MAX_VALUE) {
            next.pauseCount++;
        }
        if (next.baseCount == next.lineStart) {
            next.currentRowStartedAt = 0;
        }
        if (next.rows.size() >= next.target) {
            next.autoFinish = false;
        }
        return new ProgramResult(next, remaining, completed.optJSONObject("context"));
    }
}
