/*
 * Routes audio input to a chosen device and undoes that routing on close. findBestDevice ranks
 * input devices with JournalCodec.codeRank. When the chosen type passes JournalCodec.isPacedCode,
 * open either sets it as the communication device (API 31 and up) or starts Bluetooth SCO and
 * waits for it (older releases). The communicationSet and scoStarted flags record which routing
 * was applied, and close reverses only that.
 */
package il.fendano.app;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.SystemClock;

public final class ScoAudioRouter {
    public final AudioManager audioManager;
    public final AudioDeviceInfo device;
    /**
     * Read once from device, and TYPE_UNKNOWN when there is no device.
     */
    public final int deviceType;
    /**
     * True only after setCommunicationDevice returned true.
     */
    public boolean communicationSet;
    /**
     * Set as soon as SCO was requested, even if it never connected, so close always stops it.
     */
    public boolean scoStarted;

    /**
     * Returns null when Bluetooth is not wanted, no AudioManager exists, no input ranks above 0,
     * or the query throws.
     */
    public static AudioDeviceInfo findBestDevice(Context context, boolean useBluetooth) {
        if (!useBluetooth) {
            return null;
        }
        try {
            AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (manager == null) {
                return null;
            }
            AudioDeviceInfo[] devices = manager.getDevices(AudioManager.GET_DEVICES_INPUTS);
            int[] types = new int[devices.length];
            for (int index = 0; index < devices.length; index++) {
                types[index] = devices[index].getType();
            }
            // Pick the input with the highest rank; rank 0 means unusable.
            int best = -1;
            int bestRank = 0;
            for (int index = 0; index < types.length; index++) {
                int rank = JournalCodec.codeRank(types[index]);
                // The strict greater-than keeps the first device on a tie. For example, with ranks
                // 2, 5, 5 the device at index 1 wins.
                if (rank > bestRank) {
                    bestRank = rank;
                    best = index;
                }
            }
            return best >= 0 ? devices[best] : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    public static ScoAudioRouter open(Context context, boolean useBluetooth) {
        AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // With no AudioManager no device is searched, so the router changes nothing.
        AudioDeviceInfo device = manager == null ? null : findBestDevice(context, useBluetooth);
        ScoAudioRouter router = new ScoAudioRouter(manager, device);
        // A device that is not a paced code is returned without any routing, so close has nothing
        // to undo.
        if (device == null || !JournalCodec.isPacedCode(device.getType())) {
            return router;
        }
        try {
            if (Build.VERSION.SDK_INT >= 31) {
                for (AudioDeviceInfo candidate : manager.getAvailableCommunicationDevices()) {
                    // The chosen type is already paced here, so any paced candidate qualifies. The
                    // loop stops at the first candidate the system accepts.
                    if (candidate.getType() == router.deviceType
                            || JournalCodec.isPacedCode(candidate.getType()) && JournalCodec.isPacedCode(router.deviceType)) {
                        router.communicationSet = manager.setCommunicationDevice(candidate);
                        // If no candidate is accepted, the loop ends and the router is returned
                        // with communicationSet false.
                        if (router.communicationSet) {
                            return router;
                        }
                    }
                }
            } else {
                // Older releases route through Bluetooth SCO; wait up to 3 s for it to connect.
                manager.startBluetoothSco();
                manager.setBluetoothScoOn(true);
                router.scoStarted = true;
                long deadline = SystemClock.elapsedRealtime() + 3_000L;
                while (SystemClock.elapsedRealtime() < deadline) {
                    try {
                        // Registering a null receiver returns the last sticky SCO state broadcast
                        // without keeping a receiver. The state is polled every 100 ms until it
                        // reports connected or 3 s pass.
                        Intent state = context.registerReceiver(null,
                                new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
                        if (state != null && state.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1) == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                            break;
                        }
                    } catch (Exception ignored) {
                    }
                    SystemClock.sleep(100L);
                }
            }
        } catch (Exception ignored) {
        }
        // Also reached after a timeout or an exception. The flags show which routing actually
        // began.
        return router;
    }

    public ScoAudioRouter(AudioManager audioManager, AudioDeviceInfo device) {
        this.audioManager = audioManager;
        this.device = device;
        this.deviceType = device == null ? AudioDeviceInfo.TYPE_UNKNOWN : device.getType();
    }

    public void close() {
        try {
            AudioManager manager = audioManager;
            // clearCommunicationDevice exists only from API 31, the same check used when the
            // device was set.
            if (communicationSet && Build.VERSION.SDK_INT >= 31) {
                manager.clearCommunicationDevice();
            }
            if (scoStarted) {
                manager.setBluetoothScoOn(false);
                manager.stopBluetoothSco();
            }
        } catch (Exception ignored) {
        }
        // Flags reset even if the release calls threw, so a second close does nothing.
        communicationSet = false;
        scoStarted = false;
    }
}
