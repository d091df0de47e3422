/*
 * Builds a twelve-key phone dialpad from the dialpad_layout resource, plays a DTMF tone for each
 * key press and forwards presses to a DialpadKeyListener. setContent tags every key with its tone
 * and key code and routes clicks to onClick, which plays the tone and passes the tag on; long
 * presses on 1 and 0 go to onLongClick and become voicemail and plus events. The ToneGenerator
 * belongs to this view: it is released in onDetachedFromWindow and recreated in
 * onAttachedToWindow, so tones can play only while it exists.
 */
package com.zenvavan.communicatorgo.ui.widgets;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.zenvavan.communicatorgo.R;
import com.zenvavan.communicatorgo.utils.Logger;

public class DialpadRelativeLayout extends RelativeLayout implements View.OnClickListener, View.OnLongClickListener
{

    public final static String TAG = DialpadRelativeLayout.class.getSimpleName();
    /**
     * Volume 75 on ToneGenerator's 0 to 100 scale; each tone lasts 100 ms.
     */
    private static int DTMF_TONE_VOLUME = 75;
    private static int DTMF_TONE_DURATION = 100;
    /**
     * Null between a detach and the next attach.
     */
    ToneGenerator mToneGenerator;

    public interface DialpadKeyListener
    {
        void onKeyPressed(int[] button);
        void onPlusPressed();
        void onVoicemailButtonPressed();
    }

    DialpadKeyListener mDialpadKeyListener;

    public void setDialpadKeyListener(DialpadKeyListener mDialpadKeyListener) {
        this.mDialpadKeyListener = mDialpadKeyListener;
    }


    public DialpadRelativeLayout(Context context)
    {
        super(context);
        setContent();
    }

    public DialpadRelativeLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setContent();
    }

    public DialpadRelativeLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        setContent();
    }

    void setContent()
    {
        // A new ToneGenerator is created for each instance; it is released when the view leaves
        // its window and made again if the view comes back.
        mToneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, DTMF_TONE_VOLUME);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Inflated without attaching, so that addView below can give it full width and wrapped
        // height.
        View dialPad = LayoutInflater.from(getContext()).inflate(R.layout.dialpad_layout, this, false);
        RelativeLayout num1 = (RelativeLayout) dialPad.findViewById(R.id.dialer_1);
        RelativeLayout num2 = (RelativeLayout) dialPad.findViewById(R.id.dialer_2);
        RelativeLayout num3 = (RelativeLayout) dialPad.findViewById(R.id.dialer_3);
        RelativeLayout num4 = (RelativeLayout) dialPad.findViewById(R.id.dialer_4);
        RelativeLayout num5 = (RelativeLayout) dialPad.findViewById(R.id.dialer_5);
        RelativeLayout num6 = (RelativeLayout) dialPad.findViewById(R.id.dialer_6);
        RelativeLayout num7 = (RelativeLayout) dialPad.findViewById(R.id.dialer_7);
        RelativeLayout num8 = (RelativeLayout) dialPad.findViewById(R.id.dialer_8);
        RelativeLayout num9 = (RelativeLayout) dialPad.findViewById(R.id.dialer_9);
        RelativeLayout star = (RelativeLayout) dialPad.findViewById(R.id.dialer_star);
        RelativeLayout num0 = (RelativeLayout) dialPad.findViewById(R.id.dialer_0);
        RelativeLayout pound = (RelativeLayout) dialPad.findViewById(R.id.dialer_pound);

        // each tag holds the DTMF tone and the matching key code
        num1.setTag(new int[]{1, KeyEvent.KEYCODE_1});
        num2.setTag(new int[]{2, KeyEvent.KEYCODE_2});
        num3.setTag(new int[]{3, KeyEvent.KEYCODE_3});
        num4.setTag(new int[]{4, KeyEvent.KEYCODE_4});
        num5.setTag(new int[]{5, KeyEvent.KEYCODE_5});
        num6.setTag(new int[]{6, KeyEvent.KEYCODE_6});
        num7.setTag(new int[]{7, KeyEvent.KEYCODE_7});
        num8.setTag(new int[]{8, KeyEvent.KEYCODE_8});
        num9.setTag(new int[]{9, KeyEvent.KEYCODE_9});
        // Digits 0 to 9 line up with TONE_DTMF_0 to TONE_DTMF_9, so keys[0] can be passed straight
        // to startTone.
        star.setTag(new int[]{ToneGenerator.TONE_DTMF_S, KeyEvent.KEYCODE_STAR});
        num0.setTag(new int[]{0, KeyEvent.KEYCODE_0});
        pound.setTag(new int[]{ToneGenerator.TONE_DTMF_P, KeyEvent.KEYCODE_POUND});
        num1.setOnClickListener(this);
        num2.setOnClickListener(this);
        num3.setOnClickListener(this);
        num4.setOnClickListener(this);
        num5.setOnClickListener(this);
        num6.setOnClickListener(this);
        num7.setOnClickListener(this);
        num8.setOnClickListener(this);
        num9.setOnClickListener(this);
        star.setOnClickListener(this);
        num0.setOnClickListener(this);
        pound.setOnClickListener(this);
        // Only 1 and 0 get long presses; onLongClick maps them to voicemail and plus.
        num1.setOnLongClickListener(this);
        num0.setOnLongClickListener(this);
        addView(dialPad, lp);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The generator made in setContent is still present on the first attach; a new one is
        // needed only after a detach has released it.
        if (mToneGenerator == null) {
            mToneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, DTMF_TONE_VOLUME);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // release frees the generator's audio resources, and clearing the field tells
        // onAttachedToWindow to make a new one.
        mToneGenerator.release();
        mToneGenerator = null;
    }

    public void playSound(int key)
    {

        Logger.i(TAG, "playSound: " + key);
        // Uses the field directly, so it must be called only while the view holds a generator,
        // from construction until detach or after a new attach. key is a ToneGenerator tone type;
        // 5 plays the DTMF 5 tone.
        mToneGenerator.startTone(key, DTMF_TONE_DURATION);
    }

    @Override
    public void onClick(View v) {
        // The listener gets the whole tag, so it sees the key code in keys[1] as well as the tone
        // in keys[0]; pressing star plays TONE_DTMF_S and passes KEYCODE_STAR.
        int[] keys = (int[]) v.getTag();
        playSound(keys[0]);
        if (mDialpadKeyListener != null) {
            mDialpadKeyListener.onKeyPressed(keys);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        int[] keys = (int[]) v.getTag();
        if (mDialpadKeyListener != null) {
            if (keys[1] == KeyEvent.KEYCODE_1) {
                mDialpadKeyListener.onVoicemailButtonPressed();
            } else if (keys[1] == KeyEvent.KEYCODE_0) {
                mDialpadKeyListener.onPlusPressed();
            }
        }
        // Returning true marks the long press as handled, so no click follows and no tone plays;
        // with no listener set, the press is still consumed.
        return true;
    }



}
