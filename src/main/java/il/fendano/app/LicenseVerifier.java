/*
 * Checks license keys of the form "FENDANO-<payload>.<signature>", where both parts are base64url.
 * A SHA256withRSA signature over the payload is verified with a built-in public key before any
 * JSON field is read. evaluate caches the parse of the last normalized key under the object's
 * lock. It then applies device binding against boundDevice and compares the current time with the
 * day after the expiry date in a given time zone. Static helpers validate and format yyyy-MM-dd
 * dates and build Hebrew day-count labels.
 */
package il.fendano.app;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/** Verifies signed license keys; v2 keys are also bound to a device. */
public final class LicenseVerifier {
    public final PublicKey publicKey;
    /**
     * Volatile because evaluate reads it outside the lock; null or empty makes every device-bound
     * key report "wrongdevice".
     */
    public volatile String boundDevice;
    /**
     * cachedLicense and cachedStatus are a one-entry cache guarded by this, so a repeated key
     * skips signature verification.
     */
    public String cachedLicense;
    public LicenseCheck cachedStatus;

    public LicenseVerifier() throws NoSuchAlgorithmException, InvalidKeySpecException {
        PublicKey key;
        try {
            // Base64 of an RSA key in X.509 SubjectPublicKeyInfo form, the encoding
            // X509EncodedKeySpec expects.
            byte[] raw = Base64.getDecoder().decode("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAr1ahba3q/B7+UmFWPBczsTjQPrD43poeRMEqKBe1Zvvmnro+7PrL0xgwCKEP1nG240FajjduuokjB3mrLMjqxlQGlrDro5WNmmSYnxCp6Yl7u1JS9HAhyNuwIFAru81NgXUEeVsKB/vb9gNGvCQIPvlEjRGxASKTi5RFhp6uFEjOyd1O561JDlCVga1DvBdvPHAI1wAAoI7gMVCkIvBRdkHuytRRQgQ24b80z+EUhImZZCjejjbK94FDlUPuL4jKcZmnNo+m60yJLamQGNupQarOmUiA+cZ/y+mel9VsNff9P8Be6icAKl6WyYOBPikTXrPiDZItOnTPhKHXqJRKfwIDAQAB");
            key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(raw));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IllegalStateException("license public key", e);
        }
        if (key == null) {
            throw new IllegalArgumentException("public key");
        }
        publicKey = key;
    }

    /**
     * Removes all whitespace and upper-cases only the prefix, so "fendano- AbC" becomes "FENDANO-AbC";
     * null gives "", which parse rejects.
     */
    public static String normalizeKey(String key) {
        if (key == null) return "";
        String value = key.replaceAll("\\s+", "");
        // Only the prefix is case-folded because the base64url token after it is case-sensitive.
        if (value.regionMatches(true, 0, "FENDANO-", 0, 8)) {
            value = "FENDANO-" + value.substring(8);
        }
        return value;
    }

    public final LicenseCheck check(long now, String key) {
        return evaluate(key, now, TimeZone.getDefault());
    }

    public final LicenseCheck evaluate(String key, long now, TimeZone zone) {
        String normalized = normalizeKey(key);
        LicenseCheck parsed;
        synchronized (this) {
            // The key is re-parsed only when it differs from the previous one or nothing is
            // cached. Time and device checks below always run fresh, so a cached parse never goes
            // stale on expiry.
            if (!normalized.equals(cachedLicense) || cachedStatus == null) {
                parsed = parse(normalized);
                cachedLicense = normalized;
                cachedStatus = parsed;
            } else {
                parsed = cachedStatus;
            }
        }
        if (parsed.status.equals("invalid")) return parsed;
        if (!parsed.device.isEmpty()) {
            String current = boundDevice;
            if (current == null || current.isEmpty() || !current.equals(parsed.device)) {
                // A device mismatch is reported ahead of expiry, even for an expired key.
                return new LicenseCheck("wrongdevice", parsed.subject, parsed.plan, parsed.expiry, parsed.issued, parsed.device);
            }
        }
        // A key stays active through the whole expiry day in the given zone. For example,
        // "2030-01-31" gives a cutoff of 2030-02-01 00:00 local time.
        String status = now < expiryMillis(parsed.expiry, zone) ? "active" : "expired";
        return new LicenseCheck(status, parsed.subject, parsed.plan, parsed.expiry, parsed.issued, parsed.device);
    }

    public final LicenseCheck parse(String key) {
        LicenseCheck invalid = new LicenseCheck("invalid", "", "", "", "");
        if (!key.startsWith("FENDANO-")) return invalid;
        String token = key.substring(8);
        int split = token.indexOf('.');
        // Requires exactly one dot with text on both sides. "a.b" passes, while ".b", "a." and
        // "a.b.c" are invalid.
        if (split <= 0 || split == token.length() - 1 || token.indexOf('.', split + 1) >= 0) return invalid;
        byte[] payload;
        byte[] signature;
        try {
            // Non-base64url characters throw IllegalArgumentException, which maps to invalid.
            payload = Base64.getUrlDecoder().decode(token.substring(0, split));
            signature = Base64.getUrlDecoder().decode(token.substring(split + 1));
        } catch (IllegalArgumentException e) { return invalid; }
        boolean valid;
        try {
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(publicKey); verifier.update(payload); valid = verifier.verify(signature);
        } catch (GeneralSecurityException e) { return invalid; }
        if (!valid) return invalid;
        try {
            JSONObject data = new JSONObject(new String(payload, StandardCharsets.UTF_8));
            // A missing or non-numeric "v" gives 0, which matches neither version and ends as
            // invalid.
            int version = data.optInt("v", 0);
            String plan = data.optString("plan", "");
            String expiry = data.optString("exp", "");
            String issued = data.optString("iat", "");
            String subject = data.optString("sub", "");
            // "exp" is mandatory and must be a real date; "iat" may be absent but must be valid if
            // present.
            if (!isValidDate(expiry) || (!issued.isEmpty() && !isValidDate(issued))) return invalid;
            // Version 1 accepts only monthly or yearly plans and carries no device.
            if (version == 1) {
                return plan.equals("monthly") || plan.equals("yearly")
                        ? new LicenseCheck("active", subject, plan, expiry, issued) : invalid;
            }
            if (version == 2) {
                if (!plan.equals("lifetime") && !plan.equals("trial")) return invalid;
                // Version 2 accepts only lifetime or trial plans. A device code that normalizes to
                // empty rejects the key, so every accepted v2 key is device-bound.
                String device = JournalCodec.normalizeCode(data.optString("dev", ""));
                return device.isEmpty() ? invalid
                        : new LicenseCheck("active", subject, plan, expiry, issued, device);
            }
            return invalid;
        } catch (JSONException e) { return invalid; }
    }

    public static String formatDate(String date) {
        // For example, "2030-01-31" becomes "31.01.2030"; malformed input is returned unchanged.
        return isValidDate(date)
                ? date.substring(8, 10) + "." + date.substring(5, 7) + "." + date.substring(0, 4)
                : date;
    }

    public static String daysLabel(int days) {
        // One and two days get their own Hebrew forms; any other count is shown as the number
        // followed by the plural word.
        return days == 1 ? "יום אחד" : days == 2 ? "יומיים" : days + " ימים";
    }

    public static String renewLabel(int days) {
        return days == 1 ? "נותר יום אחד" : days == 2 ? "נותרו יומיים" : "נותרו " + days + " ימים";
    }

    public static boolean isValidDate(String date) {
        // Shape check for yyyy-MM-dd, with fixed length 10 and dashes at positions 4 and 7.
        if (date == null || date.length() != 10 || date.charAt(4) != '-' || date.charAt(7) != '-') return false;
        try {
            int year = Integer.parseInt(date.substring(0, 4));
            int month = Integer.parseInt(date.substring(5, 7));
            int day = Integer.parseInt(date.substring(8, 10));
            java.util.Calendar check = java.util.Calendar.getInstance(
                    TimeZone.getTimeZone("UTC"), java.util.Locale.US);
            check.setLenient(false); check.clear();
            // With leniency off, impossible fields such as month 13 or "2023-02-30" make
            // getTimeInMillis throw, and the catch returns false.
            check.set(year, month - 1, day);
            check.getTimeInMillis(); // fail on calendar rollover
            // Years are limited to 2000 through 9999.
            return year >= 2000 && year <= 9999;
        } catch (RuntimeException e) { return false; }
    }

    /**
     * Expects a date already accepted by isValidDate; otherwise parseInt or substring throws. It
     * returns local midnight at the start of the following day.
     */
    public static long expiryMillis(String date, TimeZone zone) {
        java.util.Calendar end = java.util.Calendar.getInstance(zone, java.util.Locale.US);
        end.clear(); end.set(Integer.parseInt(date.substring(0, 4)),
                Integer.parseInt(date.substring(5, 7)) - 1, Integer.parseInt(date.substring(8, 10)));
        end.add(java.util.Calendar.DAY_OF_MONTH, 1);
        return end.getTimeInMillis();
    }

    public static int daysBetween(long now, long end) {
        // Partial days round up. 1 ms or exactly 86,400,000 ms left gives 1, 86,400,001 ms gives
        // 2, and any end at or before now gives 0.
        return end <= now ? 0 : (int) ((end - now + 86_399_999L) / 86_400_000L);
    }

}
