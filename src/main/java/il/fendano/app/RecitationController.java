/*
 * Maps a recognized voice command and the recognizer's status to a SanctifyReply and, for accepted
 * commands, changes the PacedMeter writing: counting a row, finishing, pausing or resuming. handle
 * is the entry point. It runs a fixed chain of checks in order: listening state, recognizer
 * status, test and disabled gating, stale timestamps, cancelling or confirming a pending finish
 * request, and a minimum gap since the last accepted command. Only then does it apply the action
 * at a clamped end time. Two pieces of state carry across calls: lastTime, and the
 * sessionKey/pendingCommand pair, which pendingForCurrent clears once it no longer fits the
 * writing.
 */
package il.fendano.app;

import java.util.function.IntUnaryOperator;

/**
 * Turns a recognized voice command into an action on the current writing
 * and the status message shown to the user.
 */
public final class RecitationController {
    /**
     * Time of the last accepted command. It is set at the end of handle and after a confirmed
     * finish, and the 1800 gap check reads it on the next call.
     */
    public long lastTime;
    /**
     * When false, a recognized command that gets past the test gate is answered with "ignored" and
     * nothing changes.
     */
    public boolean enabled;
    /**
     * handle goes past its first check if either this or listening is true.
     */
    public boolean confirmable;
    public boolean listening;
    /**
     * When true, every recognized command takes the "test_success" path and leaves the writing
     * untouched.
     */
    public boolean suspended;
    /**
     * Turns internal row positions into the numbers shown in the line message. It must be non-null
     * before a line command can succeed.
     */
    public IntUnaryOperator indexMapper;
    /**
     * Id of the writing that the pending request belongs to. pendingForCurrent compares it with
     * writing.id, so it must be non-null by then; calling resetConfirmation first ensures that.
     */
    public String sessionKey;
    /**
     * The command awaiting confirmation; empty means none is pending. In the confirm branch,
     * "line" counts a row and any other value finishes the writing.
     */
    public String pendingCommand;

    /**
     * Both fields become empty strings, which is the "nothing pending" state that callers test
     * with isEmpty.
     */
    public final void resetConfirmation() {
        sessionKey = "";
        pendingCommand = "";
    }

    // Drops the pending finish request unless it still applies to the current writing state.
    public final String pendingForCurrent(PacedMeter writing, long now) {
        // The request survives only when all of these hold: sessionKey equals writing.id, the
        // writing is not finished, now is at most 0, writing.lastTime is 0 and no rows exist. In
        // every other case it is cleared and an empty string is returned. handle passes postedTime
        // as now.
        if (!sessionKey.equals(writing.id) || writing.finished || now > 0L
                || writing.lastTime != 0L || writing.rows.size() != 0) {
            resetConfirmation();
        }
        return pendingCommand;
    }

    /**
     * Replies built here carry an empty action, so only the success replies built directly in
     * handle name an action.
     */
    public static SanctifyReply result(String status, String message) {
        return new SanctifyReply(status, message, "");
    }

    /**
     * Returns on the first check that matches, so the order of the checks below decides which
     * reply wins when several conditions hold at once.
     */
    public final SanctifyReply handle(PacedMeter writing, String rawText, long now, long postedTime,
                                      long postedMax, boolean targetWasSupported, String recognizerStatus) {
        // With both flags false, nothing is read from the writing and no state changes.
        if (!listening && !confirmable) {
            return result("ignored",
                    "\u05d4\u05d4\u05d0\u05d6\u05e0\u05d4 \u05de\u05de\u05ea\u05d9\u05e0\u05d4 \u05dc\u05d7\u05d6\u05e8\u05d4 \u05dc\u05d0\u05e4\u05dc\u05d9\u05e7\u05e6\u05d9\u05d4. \u05d4\u05ea\u05d5\u05db\u05e0\u05d9\u05ea \u05e0\u05e9\u05d0\u05e8\u05ea \u05e4\u05ea\u05d5\u05d7\u05d4.");
        }

        // The action is resolved before the status is checked. The branch is taken for any status
        // other than "ok", and also for "ok" with an empty action, which then falls through to the
        // text checks at the end.
        String action = HebrewCommandClassifier.resolveAction(rawText);
        if (action.isEmpty() || !"ok".equals(recognizerStatus)) {
            if (recognizerStatus.equals("queue_full")) {
                return result("ignored",
                        "\u05e9\u05ea\u05d9 \u05e4\u05e7\u05d5\u05d3\u05d5\u05ea \u05e2\u05d3\u05d9\u05d9\u05df \u05d1\u05e2\u05d9\u05d1\u05d5\u05d3. \u05d4\u05de\u05ea\u05df \u05dc\u05d0\u05d9\u05e9\u05d5\u05e8 \u05d5\u05d0\u05de\u05d5\u05e8 \u05e9\u05d5\u05d1 \u05d0\u05ea \u05d4\u05e4\u05e7\u05d5\u05d3\u05d4 \u05d4\u05d0\u05d7\u05e8\u05d5\u05e0\u05d4.");
            }
            if (recognizerStatus.equals("no_speech")) {
                return result("no_speech",
                        "\u05dc\u05d0 \u05e0\u05e7\u05dc\u05d8 \u05d3\u05d9\u05d1\u05d5\u05e8 \u05d1\u05e8\u05d5\u05e8. \u05d4\u05ea\u05e7\u05e8\u05d1 \u05de\u05e2\u05d8 \u05dc\u05de\u05db\u05e9\u05d9\u05e8 \u05d5\u05e0\u05e1\u05d4 \u05e9\u05d5\u05d1.");
            }
            if (recognizerStatus.equals("too_long")) {
                return result("ignored",
                        "\u05e0\u05e9\u05de\u05e2 \u05d3\u05d9\u05d1\u05d5\u05e8 \u05e8\u05e6\u05d9\u05e3. \u05e2\u05e6\u05d5\u05e8 \u05dc\u05e8\u05d2\u05e2 \u05d5\u05d0\u05de\u05d5\u05e8 \u05e9\u05d5\u05d1: \u05e1\u05d9\u05d9\u05de\u05ea\u05d9 \u05e9\u05d5\u05e8\u05d4. \u05d4\u05de\u05d9\u05e7\u05e8\u05d5\u05e4\u05d5\u05df \u05de\u05de\u05e9\u05d9\u05da \u05dc\u05d4\u05d0\u05d6\u05d9\u05df.");
            }
            if (recognizerStatus.equals("timeout")) {
                return result("unclear", "\u05d4\u05e4\u05e2\u05e0\u05d5\u05d7 \u05d4\u05ea\u05d0\u05e8\u05da \u05d5\u05e0\u05e2\u05e6\u05e8. \u05d4\u05d4\u05d0\u05d6\u05e0\u05d4 \u05d7\u05d5\u05d3\u05e9\u05d4; \u05e0\u05e1\u05d4 \u05dc\u05d5\u05de\u05e8 \u05d0\u05ea \u05d4\u05e4\u05e7\u05d5\u05d3\u05d4 \u05e9\u05d5\u05d1.");
            }
            if (recognizerStatus.equals("error")) {
                return result("error",
                        "\u05d4\u05d6\u05d9\u05d4\u05d5\u05d9 \u05dc\u05d0 \u05d4\u05d5\u05e9\u05dc\u05dd. \u05dc\u05d7\u05e5 \u05e2\u05dc \u05d1\u05d3\u05d9\u05e7\u05ea \u05de\u05d9\u05e7\u05e8\u05d5\u05e4\u05d5\u05df \u05db\u05d3\u05d9 \u05dc\u05e0\u05e1\u05d5\u05ea \u05e9\u05d5\u05d1.");
            }
            if (recognizerStatus.equals("low_confidence")) {
                return result("unclear",
                        "\u05e0\u05e9\u05de\u05e2\u05d4 \u05e4\u05e7\u05d5\u05d3\u05d4, \u05d0\u05da \u05d4\u05d6\u05d9\u05d4\u05d5\u05d9 \u05dc\u05d0 \u05d4\u05d9\u05d4 \u05d1\u05d8\u05d5\u05d7 \u05de\u05e1\u05e4\u05d9\u05e7. \u05d0\u05de\u05d5\u05e8 \u05e9\u05d5\u05d1; \u05d4\u05de\u05d3\u05d9\u05d3\u05d4 \u05de\u05de\u05e9\u05d9\u05db\u05d4.");
            }
            if (recognizerStatus.equals("conflicting_command")) {
                return result("unclear",
                        "\u05d4\u05d6\u05d9\u05d4\u05d5\u05d9 \u05d4\u05ea\u05dc\u05d1\u05d8 \u05d1\u05d9\u05df \u05e4\u05e7\u05d5\u05d3\u05d5\u05ea \u05e9\u05d5\u05e0\u05d5\u05ea. \u05d0\u05de\u05d5\u05e8 \u05e9\u05d5\u05d1; \u05d4\u05de\u05d3\u05d9\u05d3\u05d4 \u05de\u05de\u05e9\u05d9\u05db\u05d4.");
            }
            if (recognizerStatus.equals("playback")) {
                return result("ignored",
                        "\u05e0\u05e9\u05de\u05e2 \u05d3\u05d9\u05d1\u05d5\u05e8 \u05d1\u05d6\u05de\u05df \u05d4\u05e9\u05de\u05e2\u05ea \u05d4\u05d4\u05d5\u05d3\u05e2\u05d4. \u05e4\u05e7\u05d5\u05d3\u05d4 \u05de\u05ea\u05e7\u05d1\u05dc\u05ea \u05e8\u05e7 \u05d0\u05d7\u05e8\u05d9 \u05e9\u05d4\u05d4\u05d5\u05d3\u05e2\u05d4 \u05e0\u05d2\u05de\u05e8\u05ea; \u05e8\u05e7 \u05d0\u05de\u05d9\u05e8\u05ea \u05dc\u05e9\u05dd \u05e7\u05d3\u05d5\u05e9\u05ea \u05d4\u05e9\u05dd \u05de\u05ea\u05e7\u05d1\u05dc\u05ea \u05d2\u05dd \u05d1\u05d6\u05de\u05e0\u05d4.");
            }
            if (recognizerStatus.equals("echo")) {
                return result("unclear",
                        "\u05e0\u05e9\u05de\u05e2\u05d4 \u05d0\u05de\u05d9\u05e8\u05ea \u05dc\u05e9\u05dd \u05e7\u05d3\u05d5\u05e9\u05ea \u05d4\u05e9\u05dd \u05d1\u05d6\u05de\u05df \u05d4\u05d4\u05d5\u05d3\u05e2\u05d4, \u05d5\u05dc\u05d0 \u05e0\u05d9\u05ea\u05df \u05dc\u05d4\u05d1\u05d7\u05d9\u05df \u05d1\u05d9\u05e0\u05d4 \u05dc\u05d1\u05d9\u05df \u05d4\u05d4\u05d5\u05d3\u05e2\u05d4 \u05e2\u05e6\u05de\u05d4. \u05d0\u05de\u05d5\u05e8 \u05e9\u05d5\u05d1 \u05d0\u05d7\u05e8\u05d9 \u05d4\u05d4\u05d5\u05d3\u05e2\u05d4; \u05d4\u05de\u05d3\u05d9\u05d3\u05d4 \u05de\u05de\u05e9\u05d9\u05db\u05d4.");
            }
            // Reached for a status not listed above, or for "ok" with unrecognized text. Blank
            // text gives "unclear"; anything else gives "ignored".
            if (rawText.trim().isEmpty()) {
                return result("unclear", "\u05e0\u05e9\u05de\u05e2 \u05e7\u05d5\u05dc, \u05d0\u05da \u05d4\u05de\u05d9\u05dc\u05d9\u05dd \u05dc\u05d0 \u05d6\u05d5\u05d4\u05d5 \u05d1\u05d1\u05d9\u05e8\u05d5\u05e8. \u05e0\u05e1\u05d4 \u05e9\u05d5\u05d1.");
            }
            return result("ignored",
                    "\u05d4\u05de\u05d9\u05dc\u05d9\u05dd \u05e0\u05e9\u05de\u05e2\u05d5, \u05d0\u05da \u05d6\u05d5 \u05d0\u05d9\u05e0\u05d4 \u05e4\u05e7\u05d5\u05d3\u05d4 \u05de\u05d5\u05db\u05e8\u05ea. \u05dc\u05d0 \u05d1\u05d5\u05e6\u05e2\u05d4 \u05e4\u05e2\u05d5\u05dc\u05d4.");
        }

        // Manual counting needs a writing with a non-empty id that is not finished.
        boolean canCountManually = !writing.id.isEmpty() && !writing.finished;
        // "test_success" is returned without touching the writing or lastTime.
        if (targetWasSupported || suspended || !canCountManually) {
            return result("test_success",
                    "\u05d4\u05e4\u05e7\u05d5\u05d3\u05d4 \u05d6\u05d5\u05d4\u05ea\u05d4 \u2713 \u05d1\u05d3\u05d9\u05e7\u05d4 \u05d1\u05dc\u05d1\u05d3; \u05dc\u05d0 \u05e0\u05e1\u05e4\u05e8\u05d4 \u05e9\u05d5\u05e8\u05d4. \u05d4\u05e9\u05dc\u05d9\u05d8\u05d4 \u05d4\u05e7\u05d5\u05dc\u05d9\u05ea \u05de\u05d5\u05e4\u05e2\u05dc\u05ea \u05dc\u05db\u05ea\u05d9\u05d1\u05d4.");
        }
        if (!enabled) {
            return result("ignored",
                    "\u05d4\u05e9\u05dc\u05d9\u05d8\u05d4 \u05d4\u05e7\u05d5\u05dc\u05d9\u05ea \u05db\u05d1\u05d5\u05d9\u05d4. \u05dc\u05d0 \u05d1\u05d5\u05e6\u05e2\u05d4 \u05e4\u05e2\u05d5\u05dc\u05d4.");
        }
        // Sanctify and the two mistake actions return success with an empty message and their
        // action name. This happens before any timing, gap or pending check, and neither the
        // writing nor lastTime changes here.
        if (action.equals("sanctify")) return new SanctifyReply("success", "", action);

        if (action.equals("mistake") || action.equals("mistake_clear")) {
            return new SanctifyReply("success", "", action);
        }

        // A command stamped before the current run started, or before the writing's last change,
        // is dropped as stale.
        if (now < writing.runStart) return result("ignored",
                "\u05d6\u05d5 \u05e4\u05e7\u05d5\u05d3\u05d4 \u05de\u05dc\u05e4\u05e0\u05d9 \u05ea\u05d7\u05d9\u05dc\u05ea \u05d4\u05de\u05d3\u05d9\u05d3\u05d4 \u05d4\u05e0\u05d5\u05db\u05d7\u05d9\u05ea. \u05d0\u05de\u05d5\u05e8 \u05d0\u05d5\u05ea\u05d4 \u05e9\u05d5\u05d1.");
        if (now < writing.lastTime) {
            return result("ignored",
                    "\u05d4\u05e1\u05d9\u05de\u05d5\u05df \u05db\u05d1\u05e8 \u05d4\u05e9\u05ea\u05e0\u05d4 \u05de\u05d0\u05d6 \u05d4\u05d4\u05e7\u05dc\u05d8\u05d4. \u05dc\u05d0 \u05d1\u05d5\u05e6\u05e2\u05d4 \u05e4\u05e2\u05d5\u05dc\u05d4 \u05e0\u05d5\u05e1\u05e4\u05ea.");
        }

        // This local shadows the field and holds the value after pendingForCurrent may already
        // have cleared it.
        String pendingCommand = pendingForCurrent(writing, postedTime);
        // Resume cancels only while a request is pending; with none pending it falls through to
        // the resume branch below. cancel_finish always answers "cancelled", and only its message
        // depends on whether anything was pending.
        if (action.equals("cancel_finish") || (!pendingCommand.isEmpty() && action.equals("resume"))) {
            resetConfirmation();
            return result("cancelled",
                    pendingCommand.isEmpty()
                            ? "\u05d0\u05d9\u05df \u05d1\u05e7\u05e9\u05ea \u05e1\u05d9\u05d5\u05dd \u05dc\u05d1\u05d9\u05d8\u05d5\u05dc. \u05d4\u05de\u05d3\u05d9\u05d3\u05d4 \u05de\u05de\u05e9\u05d9\u05db\u05d4 \u05dc\u05dc\u05d0 \u05e9\u05d9\u05e0\u05d5\u05d9."
                            : "\u05d1\u05e7\u05e9\u05ea \u05d4\u05e1\u05d9\u05d5\u05dd \u05d1\u05d5\u05d8\u05dc\u05d4. \u05d4\u05de\u05d3\u05d9\u05d3\u05d4 \u05de\u05de\u05e9\u05d9\u05db\u05d4 \u05dc\u05dc\u05d0 \u05e9\u05d9\u05e0\u05d5\u05d9.");
        }
        if (action.equals("confirm_finish")) {
            // A confirmation needs a pending request and a positive now; otherwise it is ignored
            // without any change.
            if (pendingCommand.isEmpty() || now <= 0) {
                return result("ignored",
                        "\u05d0\u05d9\u05df \u05e6\u05d5\u05e8\u05da \u05d1\u05d0\u05d9\u05e9\u05d5\u05e8: \u00ab\u05e1\u05d9\u05d9\u05de\u05ea\u05d9 \u05db\u05ea\u05d9\u05d1\u05d4\u00bb \u05de\u05e1\u05d9\u05d9\u05de\u05ea \u05de\u05d9\u05d3. \u05dc\u05d0 \u05d1\u05d5\u05e6\u05e2\u05d4 \u05e4\u05e2\u05d5\u05dc\u05d4.");
            }

            // Checks the pending request again with the same writing and postedTime before acting
            // on it.
            if (pendingForCurrent(writing, postedTime).isEmpty()) {
                return result("ignored",
                        "\u05d1\u05e7\u05e9\u05ea \u05d4\u05e1\u05d9\u05d5\u05dd \u05e4\u05d2\u05d4. \u05d4\u05de\u05d3\u05d9\u05d3\u05d4 \u05e0\u05e9\u05d0\u05e8\u05ea \u05e4\u05ea\u05d5\u05d7\u05d4.");
            }

            // The field is read before resetConfirmation empties it. A pending "line" advances at
            // time 0 with duration 0; if that fails, the reply is "ignored" and finishReason stays
            // unset. Any other pending command settles and then stops the writing.
            String command = this.pendingCommand;
            long confirmedTime = 0;
            resetConfirmation();
            if (command.equals("line")) {
                if (!writing.tryAdvance(confirmedTime, 0)) {
                    return result("ignored", "\u05dc\u05d0 \u05d1\u05d5\u05e6\u05e2 \u05e1\u05d9\u05de\u05d5\u05df. \u05d4\u05de\u05d3\u05d9\u05d3\u05d4 \u05e0\u05e9\u05d0\u05e8\u05ea \u05e4\u05ea\u05d5\u05d7\u05d4.");
                }
            } else {
                writing.settlePaced(confirmedTime, 0);
                writing.stopManually(confirmedTime, 0);
            }
            writing.finishReason = "voice_confirmed";
            // A confirmed finish records postedTime, not the clamped end time used by the other
            // actions.
            lastTime = postedTime;
            return new SanctifyReply("success", "\u05d4\u05e1\u05d9\u05d5\u05dd \u05d0\u05d5\u05e9\u05e8. \u05d4\u05d6\u05de\u05df \u05e0\u05e9\u05de\u05e8 \u05e2\u05d3 \u05d4\u05e4\u05e7\u05d5\u05d3\u05d4 \u05d4\u05e8\u05d0\u05e9\u05d5\u05e0\u05d4, \u05d1\u05dc\u05d9 \u05d6\u05de\u05df \u05d4\u05d4\u05de\u05ea\u05e0\u05d4 \u05dc\u05d0\u05d9\u05e9\u05d5\u05e8.", command);
        }

        // Reject commands too close to the previous one.
        if (now - lastTime < 1800) {
            // Confirm and cancel return earlier, so they skip this gap. Example: lastTime 10000
            // and now 11500 give a gap of 1500, below 1800, so the command is ignored and lastTime
            // stays 10000.
            return result("ignored",
                    "\u05d4\u05e4\u05e7\u05d5\u05d3\u05d4 \u05e7\u05e8\u05d5\u05d1\u05d4 \u05de\u05d3\u05d9 \u05dc\u05e7\u05d5\u05d3\u05de\u05ea. \u05d4\u05de\u05ea\u05df \u05dc\u05d0\u05d9\u05e9\u05d5\u05e8, \u05d5\u05d0\u05d6 \u05d0\u05de\u05d5\u05e8 \u05d0\u05d5\u05ea\u05d4 \u05e9\u05d5\u05d1.");
        }

        // The posted time is capped at now and kept no earlier than the run start. Duration
        // shrinks by however far the time was pulled back. Example: runStart 1000, postedTime
        // 5000, now 4000 and postedMax 3000 give endTime 4000 and duration 3000 - 1000 = 2000.
        long endTime = Math.max(writing.runStart, Math.min(postedTime, now));
        // If postedTime is before runStart, endTime is raised and the duration grows instead.
        // Example: runStart 1000, postedTime 800, now 900 give endTime 1000 and duration postedMax
        // + 200.
        long duration = postedMax - (postedTime - endTime);
        String message;
        if (action.equals("line")) {
            // A paused writing cannot count a row.
            if (!writing.active) {
                return result("ignored", "\u05d4\u05db\u05ea\u05d9\u05d1\u05d4 \u05d1\u05d4\u05e9\u05d4\u05d9\u05d4. \u05d0\u05de\u05d5\u05e8: \u05d4\u05de\u05e9\u05da \u05db\u05ea\u05d9\u05d1\u05d4, \u05dc\u05e4\u05e0\u05d9 \u05e1\u05d9\u05d5\u05dd \u05e9\u05d5\u05e8\u05d4.");
            }
            // Both thresholds are measured by unpaidAt at endTime. In paced mode, a line that has
            // already reached paceInterval is rejected. In any mode, a line under 1000 is rejected
            // as too soon after the row began.
            boolean hasQueuedPress = writing.mode.equals("paced");
            if (hasQueuedPress && writing.unpaidAt(endTime) >= writing.paceInterval) {
                return result("ignored",
                        "\u05d6\u05de\u05df \u05d4\u05e9\u05d5\u05e8\u05d4 \u05e4\u05e7\u05e2 \u05e8\u05d2\u05e2 \u05dc\u05e4\u05e0\u05d9 \u05d4\u05e4\u05e7\u05d5\u05d3\u05d4. \u05d4\u05e9\u05d5\u05e8\u05d4 \u05e0\u05e1\u05d2\u05e8\u05ea \u05dc\u05e4\u05d9 \u05d4\u05d8\u05d9\u05d9\u05de\u05e8, \u05d5\u05d4\u05d1\u05d0\u05d4 \u05de\u05ea\u05d7\u05d9\u05dc\u05d4 \u05de\u05d9\u05d3.");
            }
            if (writing.unpaidAt(endTime) < 1000) {
                return result("ignored",
                        "\u05d4\u05e9\u05d5\u05e8\u05d4 \u05e8\u05e7 \u05d4\u05ea\u05d7\u05d9\u05dc\u05d4. \u05dc\u05d0 \u05e0\u05d5\u05e1\u05e3 \u05e1\u05d9\u05de\u05d5\u05df \u05db\u05e4\u05d5\u05dc.");
            }
            // The pending request is cleared before counting, so it stays cleared even if
            // tryAdvance fails.
            resetConfirmation();
            if (!writing.tryAdvance(endTime, duration)) {
                return result("ignored",
                        "\u05d4\u05e9\u05d5\u05e8\u05d4 \u05e8\u05e7 \u05d4\u05ea\u05d7\u05d9\u05dc\u05d4. \u05dc\u05d0 \u05e0\u05d5\u05e1\u05e3 \u05e1\u05d9\u05de\u05d5\u05df \u05db\u05e4\u05d5\u05dc.");
            }

            // After tryAdvance, startLine plus the row count is the position of the next row.
            // Example: startLine 3 and 2 rows give current 5, so the completed row maps position 4
            // and the upcoming row maps position 5.
            int previous = writing.startLine;
            int current = previous + writing.rows.size();
            int completed = indexMapper.applyAsInt(current - 1);
            int upcoming = indexMapper.applyAsInt(current);
            // The message depends on the state after the advance: finished, paced mode or plain.
            message = writing.finished
                    ? "\u05e9\u05d5\u05e8\u05d4 " + completed + " \u05e0\u05e9\u05de\u05e8\u05d4. \u05d4\u05ea\u05d5\u05db\u05e0\u05d9\u05ea \u05d4\u05d5\u05e9\u05dc\u05de\u05d4."
                    : hasQueuedPress
                    ? "\u05e9\u05d5\u05e8\u05d4 " + completed + " \u05e0\u05e9\u05de\u05e8\u05d4 \u05dc\u05e4\u05e0\u05d9 \u05d4\u05d6\u05de\u05df \u05d5\u05e0\u05de\u05d3\u05d3\u05d4. \u05d4\u05ea\u05d7\u05d9\u05dc\u05d4 \u05e9\u05d5\u05e8\u05d4 " + upcoming + " \u05de\u05d0\u05e4\u05e1."
                    : "\u05e9\u05d5\u05e8\u05d4 " + completed + " \u05e0\u05e9\u05de\u05e8\u05d4. \u05d4\u05ea\u05d7\u05d9\u05dc\u05d4 \u05e9\u05d5\u05e8\u05d4 " + upcoming + ".";
        } else if (action.equals("finish")) {
            // Settles the paced time and then stops at the same endTime and duration. finishReason
            // "voice" tells this finish apart from "voice_confirmed".
            resetConfirmation();
            writing.settlePaced(endTime, duration);
            writing.stopManually(endTime, duration);
            writing.finishReason = "voice";
            message = "\u05d4\u05db\u05ea\u05d9\u05d1\u05d4 \u05d4\u05e1\u05ea\u05d9\u05d9\u05de\u05d4 \u05d5\u05e0\u05e9\u05de\u05e8\u05d4 \u05d1\u05d9\u05d5\u05de\u05df. \u05d0\u05e4\u05e9\u05e8 \u05dc\u05d4\u05ea\u05d7\u05d9\u05dc \u05ea\u05d5\u05db\u05e0\u05d9\u05ea \u05d7\u05d3\u05e9\u05d4.";
        } else if (action.equals("pause")) {
            // Pausing an already paused writing is ignored and changes nothing.
            if (!writing.active) {
                return result("ignored", "\u05d4\u05db\u05ea\u05d9\u05d1\u05d4 \u05db\u05d1\u05e8 \u05d1\u05d4\u05e9\u05d4\u05d9\u05d4.");
            }
            resetConfirmation();
            // The paced time is settled up to endTime before the writing is paused at that time.
            writing.settlePaced(endTime, duration);
            writing.pause(endTime);
            message = "\u05d4\u05db\u05ea\u05d9\u05d1\u05d4 \u05d4\u05d5\u05e9\u05d4\u05ea\u05d4. \u05d4\u05d6\u05de\u05df \u05d1\u05d4\u05e4\u05e1\u05e7\u05d4 \u05dc\u05d0 \u05e0\u05e1\u05e4\u05e8.";
        } else { // resume
            // Resume is refused while the writing is active; otherwise it begins again at the
            // clamped endTime with the derived duration.
            if (writing.active) {
                return result("ignored", "\u05d4\u05de\u05d3\u05d9\u05d3\u05d4 \u05db\u05d1\u05e8 \u05e4\u05d5\u05e2\u05dc\u05ea.");
            }
            writing.begin(endTime, duration);
            message = "\u05d4\u05de\u05d3\u05d9\u05d3\u05d4 \u05de\u05de\u05e9\u05d9\u05db\u05d4. \u05d0\u05e4\u05e9\u05e8 \u05dc\u05db\u05ea\u05d5\u05d1 \u05d0\u05ea \u05d4\u05e9\u05d5\u05e8\u05d4 \u05d4\u05d1\u05d0\u05d4.";
        }

        // Every action that reaches this point stamps the clamped endTime, which the next call's
        // gap check measures from.
        lastTime = endTime;
        return new SanctifyReply("success", message, action);
    }

}
