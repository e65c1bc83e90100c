/*
 * Maps each announcement clip's file name to its Hebrew text in one shared static table, filled
 * once when the class is first used. The keys are the same clip names that AnnouncementQueue
 * plays, including "marked.mp3", its failure fallback, and the family whose names start with
 * "sanctify", which it plays without the marked flag. The class is abstract and has only static
 * members, so it is never instantiated; callers read the map directly.
 */
package il.fendano.app;

import java.util.HashMap;

/** Hebrew text of each announcement clip, keyed by the clip's file name. */
public abstract class HebrewPrompts {
    /**
     * Raw type, so get returns Object and callers must cast it to String; a file name with no
     * entry yields null.
     */
    public static final HashMap prompts = new HashMap<>();

    static {
        // The static block runs once, when the class is initialized, so the map is full before any
        // code can read it.
        prompts.put("goodluck.mp3", "\u05d1\u05d4\u05e6\u05dc\u05d7\u05d4");
        // Needed because AnnouncementQueue.onFailed queues "marked.mp3" on the first failed clip,
        // so that clip's text must be here.
        prompts.put("marked.mp3", "\u05d4\u05e9\u05d5\u05e8\u05d4 \u05e0\u05e9\u05de\u05e8\u05d4");
        prompts.put("line.mp3", "\u05d4\u05e1\u05ea\u05d9\u05d9\u05dd \u05d6\u05de\u05df \u05d4\u05e9\u05d5\u05e8\u05d4");
        prompts.put("finish.mp3",
                "\u05d4\u05db\u05ea\u05d9\u05d1\u05d4 \u05d4\u05e1\u05ea\u05d9\u05d9\u05de\u05d4 \u05d5\u05e0\u05e9\u05de\u05e8\u05d4");
        // AnnouncementQueue.playAt checks only the "sanctify" prefix, so every key in this family,
        // however suffixed, plays without the marked flag.
        prompts.put("sanctify.mp3",
                "\u05e9\u05dd \u05e7\u05d5\u05d3\u05e9 \u05d1\u05e9\u05d5\u05e8\u05d4. \u05db\u05d5\u05d5\u05df \u05dc\u05e9\u05dd \u05e7\u05d3\u05d5\u05e9\u05ea \u05d4\u05e9\u05dd.");
        prompts.put("sanctify-say.mp3",
                "\u05e9\u05dd \u05e7\u05d5\u05d3\u05e9 \u05d1\u05e9\u05d5\u05e8\u05d4. \u05d0\u05de\u05d5\u05e8: \u05dc\u05e9\u05dd \u05e7\u05d3\u05d5\u05e9\u05ea \u05d4\u05e9\u05dd.");
        prompts.put("sanctify-ok.mp3",
                "\u05dc\u05e9\u05dd \u05e7\u05d3\u05d5\u05e9\u05ea \u05d4\u05e9\u05dd, \u05d4\u05ea\u05e7\u05d1\u05dc.");
        prompts.put("sanctify-missed.mp3",
                "\u05d4\u05e9\u05d5\u05e8\u05d4 \u05e0\u05e1\u05d2\u05e8\u05d4 \u05d1\u05dc\u05d9 \u05d0\u05de\u05d9\u05e8\u05ea \u05dc\u05e9\u05dd \u05e7\u05d3\u05d5\u05e9\u05ea \u05d4\u05e9\u05dd.");
        prompts.put("sanctify-safek.mp3",
                "\u05e9\u05dd \u05de\u05e1\u05d5\u05e4\u05e7 \u05d1\u05e9\u05d5\u05e8\u05d4. \u05db\u05d5\u05d5\u05df \u05dc\u05e9\u05dd \u05e7\u05d3\u05d5\u05e9\u05ea \u05d4\u05e9\u05dd \u05de\u05e1\u05e4\u05e7.");
        prompts.put("sanctify-safek-say.mp3",
                "\u05e9\u05dd \u05de\u05e1\u05d5\u05e4\u05e7 \u05d1\u05e9\u05d5\u05e8\u05d4. \u05d0\u05de\u05d5\u05e8: \u05dc\u05e9\u05dd \u05e7\u05d3\u05d5\u05e9\u05ea \u05d4\u05e9\u05dd, \u05de\u05e1\u05e4\u05e7.");
        prompts.put("sanctify-next.mp3",
                "\u05d4\u05ea\u05e7\u05d1\u05dc. \u05e0\u05d5\u05ea\u05e8 \u05e2\u05d5\u05d3 \u05e9\u05dd \u05d1\u05e9\u05d5\u05e8\u05d4.");
        prompts.put("sanctify-mixed.mp3",
                "\u05e9\u05d9\u05dd \u05dc\u05d1: \u05d1\u05e9\u05d5\u05e8\u05d4 \u05d4\u05d6\u05d0\u05ea \u05e9\u05dd \u05e7\u05d5\u05d3\u05e9 \u05d5\u05e9\u05dd \u05de\u05e1\u05d5\u05e4\u05e7. \u05db\u05d5\u05d5\u05df \u05dc\u05db\u05dc \u05d0\u05d7\u05d3 \u05d1\u05e0\u05e4\u05e8\u05d3.");
        prompts.put("sanctify-mixed-say.mp3",
                "\u05e9\u05d9\u05dd \u05dc\u05d1: \u05d1\u05e9\u05d5\u05e8\u05d4 \u05d4\u05d6\u05d0\u05ea \u05e9\u05dd \u05e7\u05d5\u05d3\u05e9 \u05d5\u05e9\u05dd \u05de\u05e1\u05d5\u05e4\u05e7. \u05d0\u05de\u05d5\u05e8 \u05dc\u05e9\u05dd \u05e7\u05d3\u05d5\u05e9\u05ea \u05d4\u05e9\u05dd \u05dc\u05db\u05dc \u05d0\u05d7\u05d3 \u05d1\u05e0\u05e4\u05e8\u05d3.");
        prompts.put("sanctify-multi.mp3",
                "\u05db\u05de\u05d4 \u05e9\u05de\u05d5\u05ea \u05e0\u05e4\u05e8\u05d3\u05d9\u05dd \u05d1\u05e9\u05d5\u05e8\u05d4. \u05db\u05d5\u05d5\u05df \u05dc\u05db\u05dc \u05d0\u05d7\u05d3 \u05d1\u05e0\u05e4\u05e8\u05d3.");
        prompts.put("sanctify-multi-say.mp3",
                "\u05db\u05de\u05d4 \u05e9\u05de\u05d5\u05ea \u05e0\u05e4\u05e8\u05d3\u05d9\u05dd \u05d1\u05e9\u05d5\u05e8\u05d4. \u05d0\u05de\u05d5\u05e8 \u05dc\u05e9\u05dd \u05e7\u05d3\u05d5\u05e9\u05ea \u05d4\u05e9\u05dd \u05dc\u05db\u05dc \u05d0\u05d7\u05d3 \u05d1\u05e0\u05e4\u05e8\u05d3.");
    }
}
