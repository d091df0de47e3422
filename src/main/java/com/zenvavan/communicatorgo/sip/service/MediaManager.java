/*
 * Controls call audio through the system AudioManager: audio mode, microphone mute, speakerphone
 * and Bluetooth SCO routing. It also plays the incoming ringtone through a Ringer and plays short
 * call-progress tones on background threads. getInstance creates one shared instance on first use.
 * Its constructor registers a receiver for SCO state broadcasts, which keeps bluetoothConnected in
 * step with the headset link, and stop unregisters that receiver and abandons audio focus.
 * setAudioInCall and unsetAudioInCall bracket a call, and both leave the mode alone while A2DP is
 * on; setAudioInCall picks Bluetooth only when canBluetooth finds a paired audio device and SCO is
 * available off call.
 */
package com.zenvavan.communicatorgo.sip.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zenvavan.communicatorgo.sip.utils.Ringer;
import com.zenvavan.communicatorgo.utils.Logger;
import com.zenvavan.communicatorgo.utils.Utils;

import java.util.Set;

public class MediaManager implements AudioManager.OnAudioFocusChangeListener {
    public static final String TAG = MediaManager.class.getSimpleName();

    private Context context;
    private AudioManager audioManager;
    /**
     * Cleared by onAudioFocusChange on a permanent focus loss and read by focusAudio to skip a
     * repeat request.
     */
    private boolean audioFocused;
    private Ringer ringer;
    private SharedPreferences preferences;

    /**
     * Tone ids for playInCallTone. InCallTonePlayer maps each non-zero id to a ToneGenerator tone,
     * a volume and a length. Any other id, TONE_NONE included, makes the player thread throw
     * IllegalArgumentException.
     */
    public static final int TONE_CALL_WAITING = 1;
    public static final int TONE_BUSY = 2;
    public static final int TONE_CONGESTION = 3;
    public static final int TONE_BATTERY_LOW = 4;
    public static final int TONE_CALL_ENDED = 5;
    public static final int TONE_NONE = 0;

    private boolean shouldUseBluetooth = true;
    /**
     * Follows the SCO link as reported by SCO state broadcasts. startRing passes it to the Ringer
     * and isBluetoothActive returns it.
     */
    private boolean bluetoothConnected;
    /**
     * Stays null when the device has no Bluetooth or getDefaultAdapter throws; canBluetooth then
     * returns false.
     */
    private BluetoothAdapter bluetoothAdapter;
    private BroadcastReceiver bluetoothStateReceiver;

    private static MediaManager instance;

    protected MediaManager(Context context) {
        Logger.d(TAG, "created");

        this.context = context;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.ringer = new Ringer(context);
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // A failure here is only logged, so the manager is still built and works without Bluetooth
        // routing.
        try {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        } catch (Exception e) {
            Logger.w(TAG, "Cant get default bluetooth adapter: " + e);
        }

        bluetoothStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.d(TAG, "bluetoothStateReceiver onReceive");

                String action = intent.getAction();
                Logger.i(TAG, "action=" + action);
                Utils.dumpIntentData(TAG, intent);

                if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(action)) {
                    handleBluetoothStateUpdate(intent);
                }
            }
        };

        // The receiver is registered once per instance. After stop unregisters it, getInstance
        // keeps returning the same object and the receiver is not registered again, so SCO updates
        // are no longer tracked.
        context.registerReceiver(bluetoothStateReceiver,
                new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
    }

    /**
     * The first caller's context is stored in the shared instance; later calls ignore their
     * context argument.
     */
    public static MediaManager getInstance(Context context) {
        if (instance == null) {
            instance = new MediaManager(context);
        }

        return instance;
    }

    /**
     * CONNECTED sets the flag. DISCONNECTED clears it, tears SCO down and restores MODE_NORMAL.
     * Other states, such as CONNECTING, leave the flag as it was.
     */
    private void handleBluetoothStateUpdate(Intent intent) {
        Logger.d(TAG, "handleBluetoothStateUpdate");

        // A missing extra gives SCO_AUDIO_STATE_ERROR, which matches neither branch, so
        // bluetoothConnected is left unchanged.
        int status = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_ERROR);
        Logger.i(TAG, "Bluetooth SCO status: " + status);

        if (status == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
            bluetoothConnected = true;
        } else if (status == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
            bluetoothConnected = false;
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }

        Logger.i(TAG, "isBluetoothScoOn()=" + audioManager.isBluetoothScoOn());
        Logger.i(TAG, "bluetoothConnected=" + bluetoothConnected);

        // This runs after every broadcast that leaves the flag true, including a CONNECTING one
        // that arrives after CONNECTED, so the SCO start request can be issued repeatedly.
        if (bluetoothConnected) {
            Logger.i(TAG, "Starting bluetooth SCO...");
            audioManager.startBluetoothSco();
        }
    }

    /**
     * The focus result code is only logged. unregisterReceiver throws IllegalArgumentException for
     * a receiver that is not registered, as on a second stop, and the catch absorbs it.
     */
    public void stop() {
        Logger.d(TAG, "stop");
        int result = audioManager.abandonAudioFocus(this);
        Logger.i(TAG, "result=" + result);

        try {
            Logger.d(TAG, "Unregister BT media receiver");
            context.unregisterReceiver(bluetoothStateReceiver);
        } catch (Exception e) {
            Logger.w(TAG, "Failed to unregister media state receiver: " + e);
        }
    }

    public void setMicrophoneMute(boolean on) {
        Logger.d(TAG, "setMicrophoneMute on=" + on);
        audioManager.setMicrophoneMute(on);
    }

    public void setSpeakerphoneOn(boolean on) {
        Logger.d(TAG, "setSpeakerphoneOn on=" + on);
        audioManager.setSpeakerphoneOn(on);
    }

    public void adjustStreamVolume(int stream, int direction, int flags) {
        Logger.d(TAG, "adjustStreamVolume stream=" + stream +
                " direction=" + direction + " flags=" + flags);
    }

    public void stopRingAndUnfocus() {
        Logger.d(TAG, "stopRingAndUnfocus");

        stopRing();
    }

    /**
     * With A2DP on, nothing changes. Otherwise audio goes to a Bluetooth SCO headset when SCO is
     * usable off call and canBluetooth agrees. Failing that, MODE_IN_COMMUNICATION is set so call
     * audio uses the phone's own route.
     */
    public void setAudioInCall() {
        Logger.d(TAG, "setAudioInCall");

        Log.d(TAG, "isBluetoothScoAvailableOffCall: " + audioManager.isBluetoothScoAvailableOffCall());
        Log.d(TAG, "canBluetooth: " + canBluetooth());
        if(!audioManager.isBluetoothA2dpOn()) {
            if (audioManager.isBluetoothScoAvailableOffCall() && canBluetooth()) {
                setBluetoothOn(true);
            } else {
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            }
        } else {
            Log.w(TAG, "isBluetoothA2dpOn, do nothing");
        }
    }

    /**
     * The microphone is unmuted first so that a mute set during the call does not carry over.
     * MODE_NORMAL is restored only when A2DP is off, mirroring setAudioInCall. SCO is not stopped
     * here; that happens on a DISCONNECTED broadcast or through setBluetoothOn(false).
     */
    public void unsetAudioInCall() {
        Logger.d(TAG, "unsetAudioInCall");

        audioManager.setMicrophoneMute(false);
        Logger.d(TAG, "isBluetoothA2dpOn=" + audioManager.isBluetoothA2dpOn());
        if (!audioManager.isBluetoothA2dpOn()) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }
    }

    /**
     * Each call starts a new thread, so overlapping requests play at the same time on separate
     * ToneGenerators. A bad id throws on that thread, not on the caller's.
     */
    public void playInCallTone(int tone) {
        Logger.d(TAG, "playInCallTone tone=" + tone);

        new InCallTonePlayer(tone).start();
    }

    /**
     * Does nothing while a ring is in progress, so a second incoming call does not restart the
     * ringtone. The contact is only logged.
     */
    public void startRing(String contact) {
        Logger.d(TAG, "startRing contact=" + contact);

        if (!ringer.isRinging()) {
            // Falls back to the system default ringtone URI when no ringtoneUri preference is
            // stored.
            String selectedRingtoneUri = preferences.getString("ringtoneUri",
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString());
            Uri ringtoneUri = Uri.parse(selectedRingtoneUri);
            Logger.i(TAG, "ringtone uri: " + ringtoneUri);
            ringer.ring(RingtoneManager.getRingtone(context, ringtoneUri), bluetoothConnected, audioManager.isBluetoothA2dpOn());
        } else {
            Logger.d(TAG, "Already ringing ....");
        }
    }

    public void resetSettings() {
        Logger.d(TAG, "resetSettings");
    }

    public void stopRing() {
        Logger.d(TAG, "stopRing");

        if (ringer.isRinging()) {
            ringer.stopRing();
        }
    }

    /**
     * Reads the speaker and microphone levels from the service preferences and posts them to the
     * service executor as a SipRunnable, rather than applying them on the caller's thread.
     */
    public void setSoftwareVolume(final SipService sipService) {
        Logger.d(TAG, "setSoftwareVolume");

        // useBT is false, so the keys read are always snd_speaker_level and snd_mic_level.
        boolean useBT = false;
        String speaker_key = useBT ? "snd_bt_speaker_level"
                : "snd_speaker_level";
        String mic_key = useBT ? "snd_bt_mic_level"
                : "snd_mic_level";

        final float speakVolume = sipService.getPrefs().getPreferenceFloatValue(speaker_key);
        final float micVolume;
        // A muted microphone forces the mic level to 0; for example, a stored level of 1.5 is sent
        // as 0.
        if(audioManager.isMicrophoneMute()) {
            micVolume = 0;
        } else {
            micVolume = sipService.getPrefs().getPreferenceFloatValue(mic_key);
        }
        Logger.i(TAG, "speakVolume: " + speakVolume);
        Logger.i(TAG, "micVolume: " + micVolume);

        // Both levels were read above and captured as finals, so the runnable applies the values
        // as they stood when this method ran, even if the preferences change before it executes.
        sipService.getExecutor().execute(new SipService.SipRunnable() {
            @Override
            protected void doRun() throws SipService.SameThreadException {
                sipService.confAdjustTxLevel(speakVolume);
                sipService.confAdjustRxLevel(micVolume);
            }
        });
    }

    /**
     * Flips the system microphone mute state; setSoftwareVolume reads this state to zero the mic
     * level.
     */
    public void toggleMute() {
        Logger.d(TAG, "toggleMute");
        audioManager.setMicrophoneMute(!audioManager.isMicrophoneMute());
    }

    public boolean isBluetoothActive() {
        Logger.d(TAG, "isBluetoothActive");
        return bluetoothConnected;
    }

    /**
     * Requests lasting audio focus on the music stream while A2DP is on, and on the voice call
     * stream otherwise. A granted request then routes to Bluetooth SCO when possible, or sets
     * MODE_IN_COMMUNICATION. A denied request is only logged and changes no routing.
     */
    private void focusAudio() {
        Logger.d(TAG, "focusAudio");

        if (audioFocused) {
            Logger.w(TAG, "audio already focused");
        } else {
            int result = audioManager.requestAudioFocus(this,
                    audioManager.isBluetoothA2dpOn() ?
                            AudioManager.STREAM_MUSIC : AudioManager.STREAM_VOICE_CALL,
                    AudioManager.AUDIOFOCUS_GAIN);
            Logger.i(TAG, "result=" + result);

            Logger.i(TAG, "bluetoothConnected=" + bluetoothConnected +
                    " isBluetoothScoAvailableOffCall=" + audioManager.isBluetoothScoAvailableOffCall());
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                Log.d(TAG, "isBluetoothScoAvailableOffCall: " + audioManager.isBluetoothScoAvailableOffCall());
                if (audioManager.isBluetoothScoAvailableOffCall() && canBluetooth()) {
                    setBluetoothOn(true);
                } else {
                    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                }
            }
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange)
    {
        Logger.d(TAG, "onAudioFocusChange focusChange=" + focusChange);

        // Only a permanent loss clears the flag; transient losses and focus gains leave it as it
        // was.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            audioFocused = false;
        }
    }

    /**
     * Returns true only when A2DP is off, an adapter exists and is enabled, a bonded device
     * qualifies as an audio device, and SCO is available off call. Bonded devices are checked from
     * the paired list, so a device counts even if it is not connected now. Devices without a class
     * are skipped.
     */
    public boolean canBluetooth()
    {
        Logger.d(TAG, "canBluetooth");

        boolean retVal = false;
        if( audioManager.isBluetoothA2dpOn()) {
            Logger.w(TAG, "bluetooth A2DP is on, returning false");
        } else {
            if (bluetoothAdapter != null) {
                boolean hasConnectedDevice = false;
                if (bluetoothAdapter.isEnabled()) {
                    // Look for a paired device that can carry call audio
                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                    for (BluetoothDevice device : pairedDevices) {
                        BluetoothClass bluetoothClass = device.getBluetoothClass();
                        if (bluetoothClass != null) {
                            int deviceClass = bluetoothClass.getDeviceClass();
                            // A device qualifies if it offers the rendering service or is a
                            // wearable headset, car audio or hands-free device; the first match
                            // ends the search.
                            if (bluetoothClass.hasService(BluetoothClass.Service.RENDER) ||
                                    deviceClass == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET ||
                                    deviceClass == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO ||
                                    deviceClass == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE) {
                                hasConnectedDevice = true;
                                break;
                            }
                        }
                    }
                }
                // For example, a paired car kit gives true only on a device that supports SCO off
                // call; on one that does not, the result is false.
                if (hasConnectedDevice && audioManager.isBluetoothScoAvailableOffCall()) {
                    retVal = true;
                }
                Logger.d(TAG, "Can I do BT ? " + retVal);
            }
        }

        return retVal;
    }

    /**
     * When SCO is already on, on=true re-enables SCO and communication mode, and on=false tears
     * SCO down and restores MODE_NORMAL. When SCO is off, on=false changes nothing.
     */
    public void setBluetoothOn(boolean on) {
        Logger.d(TAG, "setBluetoothOn on: " + on);
        shouldUseBluetooth = on;

        Logger.i(TAG, "isBluetoothScoOn: " + audioManager.isBluetoothScoOn());
        Logger.i(TAG, "bluetoothConnected: " + bluetoothConnected);
        if (audioManager.isBluetoothScoOn()) {
            if (on) {
                audioManager.setBluetoothScoOn(true);
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            } else {
                audioManager.setBluetoothScoOn(false);
                audioManager.stopBluetoothSco();
                audioManager.setMode(AudioManager.MODE_NORMAL);
            }
        } else if (on) {
            // When SCO is not yet on, it is started only when asked for.
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setBluetoothScoOn(true);
            audioManager.startBluetoothSco();
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }
    }

    /**
     * Background player of tones to play in call.
     */
    private class InCallTonePlayer extends Thread {
        private int mToneId;

        /**
         * Relative volumes for ToneGenerator on its 0 to 100 scale. Call waiting, busy, congestion
         * and battery-low use 80; call-ended uses 50.
         */
        private static final int TONE_RELATIVE_VOLUME_HIPRI = 80;
        private static final int TONE_RELATIVE_VOLUME_LOPRI = 50;

        InCallTonePlayer(int toneId) {
            mToneId = toneId;
        }

        @Override
        public void run() {
            Logger.d(TAG, "InCallTonePlayer.run(toneId = " + mToneId + ")...");

            int toneType = 0; // passed to ToneGenerator.startTone()
            int toneVolume; // passed to the ToneGenerator constructor
            int toneLengthMillis;

            // For example, TONE_BUSY plays TONE_SUP_BUSY at volume 80 for 4000 ms, and
            // TONE_CALL_ENDED plays TONE_PROP_PROMPT at volume 50 for 2000 ms.
            switch (mToneId) {
                case TONE_CALL_WAITING:
                    toneType = ToneGenerator.TONE_SUP_CALL_WAITING;
                    toneVolume = TONE_RELATIVE_VOLUME_HIPRI;
                    toneLengthMillis = 5000;
                    break;
                case TONE_BUSY:
                    toneType = ToneGenerator.TONE_SUP_BUSY;
                    toneVolume = TONE_RELATIVE_VOLUME_HIPRI;
                    toneLengthMillis = 4000;
                    break;
                case TONE_CONGESTION:
                    toneType = ToneGenerator.TONE_SUP_CONGESTION;
                    toneVolume = TONE_RELATIVE_VOLUME_HIPRI;
                    toneLengthMillis = 4000;
                    break;
                case TONE_BATTERY_LOW:
                    toneType = ToneGenerator.TONE_PROP_ACK;
                    toneVolume = TONE_RELATIVE_VOLUME_HIPRI;
                    toneLengthMillis = 1000;
                    break;
                case TONE_CALL_ENDED:
                    toneType = ToneGenerator.TONE_PROP_PROMPT;
                    toneVolume = TONE_RELATIVE_VOLUME_LOPRI;
                    toneLengthMillis = 2000;
                    break;
                // An unknown id ends the thread here, before any ToneGenerator is created.
                default:
                    throw new IllegalArgumentException("Bad toneId: " + mToneId);
            }

            // If the ToneGenerator creation fails, just continue without it.
            ToneGenerator toneGenerator;
            try {
                toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, toneVolume);
            } catch (RuntimeException e) {
                Logger.w(TAG,"InCallTonePlayer: Exception caught while creating ToneGenerator: " + e);
                toneGenerator = null;
            }

            if (toneGenerator != null) {
                toneGenerator.startTone(toneType);
                // The player thread sleeps for the tone's length, so stopTone and release come
                // only after the tone has played. Release frees the generator's native resources.
                SystemClock.sleep(toneLengthMillis);
                toneGenerator.stopTone();

                Logger.v(TAG,"- InCallTonePlayer: done playing.");
                toneGenerator.release();
            }
        }
    }
}
