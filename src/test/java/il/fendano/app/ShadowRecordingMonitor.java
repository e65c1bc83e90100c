/*
 * A Robolectric shadow of a hidden framework class, bound by class name because the class is not
 * in the public SDK.
 */
package il.fendano.app;

import android.media.AudioRecordingConfiguration;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's audio service answers which recordings are active; Robolectric's has no list and
 * the framework then fails. Here a recording is never silenced by another app.
 */
@Implements(className = "android.media.AudioRecordingMonitorImpl", isInAndroidSdk = false)
public class ShadowRecordingMonitor {
    @Implementation
    protected AudioRecordingConfiguration getActiveRecordingConfiguration() {
        // Every call returns null, so no active recording configuration is ever reported.
        return null;
    }
}
