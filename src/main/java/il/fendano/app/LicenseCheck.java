/*
 * Carries one licence check's result in final fields that are set once and never checked.
 */
package il.fendano.app;

/** The outcome of checking one licence key: active, expired, wrongdevice or invalid, with its payload. */
public final class LicenseCheck {
    public final String status;
    public final String subject;
    public final String plan;
    public final String expiry;
    public final String issued;
    /** The normalized device code of a v2 key; "" for v1 keys. */
    public final String device;

    public LicenseCheck(String status, String subject, String plan, String expiry, String issued) {
        // Passes "" for device, so this constructor never leaves device null.
        this(status, subject, plan, expiry, issued, "");
    }

    public LicenseCheck(String status, String subject, String plan, String expiry, String issued, String device) {
        this.status = status;
        this.subject = subject;
        this.plan = plan;
        this.expiry = expiry;
        this.issued = issued;
        this.device = device;
    }
}
