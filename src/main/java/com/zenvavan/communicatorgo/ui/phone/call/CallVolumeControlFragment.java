package com.zenvavan.communicatorgo.ui.phone.call;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;

import com.zenvavan.communicatorgo.R;
import com.zenvavan.communicatorgo.sip.events.Events;
import com.zenvavan.communicatorgo.sip.utils.PreferencesWrapper;

import de.greenrobot.event.EventBus;

/**
 * Call volume controls: one seek bar for what the user hears (AdjustRxLevel) and one for the
 * microphone (AdjustTxLevel). Levels are factors as MediaManager applies them, from 0 (silent)
 * through 1 (unchanged) to 2; the bars start at the levels stored under MediaManager's keys.
 */
public class CallVolumeControlFragment extends DialogFragment {
    public static final String TAG = CallVolumeControlFragment.class.getSimpleName();

    /**
     * Seek bar steps per 1.0 of level.
     */
    private static final int STEPS = 10;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_call_volume, null);
        PreferencesWrapper prefs = new PreferencesWrapper(getActivity());
        setUp((SeekBar) view.findViewById(R.id.fragment_call_volume_speaker), prefs.getPreferenceFloatValue("snd_speaker_level"), true);
        setUp((SeekBar) view.findViewById(R.id.fragment_call_volume_mic), prefs.getPreferenceFloatValue("snd_mic_level"), false);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.phone_call_volume)
                .setView(view)
                .setPositiveButton(R.string.ok, null)
                .create();
    }

    private void setUp(SeekBar bar, float level, final boolean rx) {
        bar.setMax(2 * STEPS);
        bar.setProgress(Math.round(level * STEPS));
        // Set after the start position, so only a move posts a level.
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                float level = (float) progress / STEPS;
                EventBus.getDefault().post(rx ? new Events.AdjustRxLevel(level) : new Events.AdjustTxLevel(level));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }
}
