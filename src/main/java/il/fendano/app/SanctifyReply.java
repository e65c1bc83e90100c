/*
 * Bundles the three strings a voice command returns; the constructor checks none of them.
 */
package il.fendano.app;

/** A voice command's outcome (success, ignored or an error reason), the feedback shown, and the command it was. */
public final class SanctifyReply {
    public final String outcome;
    public final String feedback;
    public final String kind;

    public SanctifyReply(String outcome, String feedback, String kind) {
        this.outcome = outcome;
        this.feedback = feedback;
        this.kind = kind;
    }
}
