/*
 * Runs the dial pad screen. Digits and '+' build a number in an edit field. The call button starts
 * a call through OngoingCallActivity, hands emergency numbers to the system dialer, or, when the
 * field is empty, reloads the last dialed number from shared preferences. The speaker button
 * toggles a tone mode that plays a dial tone and dials on its own after five seconds without
 * input; key presses restart that countdown. While resumed, the fragment listens on EventBus for
 * registration changes and recolours and rewires the call button to match.
 */
package com.zenvavan.communicatorgo.ui.phone;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.zenvavan.communicatorgo.App;
import com.zenvavan.communicatorgo.R;
import com.zenvavan.communicatorgo.pw.model.PwEvents;
import com.zenvavan.communicatorgo.sip.events.SipEvents;
import com.zenvavan.communicatorgo.ui.phone.call.OngoingCallActivity;
import com.zenvavan.communicatorgo.ui.settings.CountryAndPhoneActivity;
import com.zenvavan.communicatorgo.ui.widgets.DialpadRelativeLayout;
import com.zenvavan.communicatorgo.utils.Logger;
import com.google.i18n.phonenumbers.ShortNumberInfo;

import de.greenrobot.event.EventBus;

import java.util.Arrays;

import me.grantland.widget.AutofitHelper;

/**
 * Dialer fragment. Used to place outgoing calls.
 */
public class DialerFragment extends PhoneActivityFragment implements View.OnClickListener, View.OnLongClickListener {

    static String TAG = DialerFragment.class.getSimpleName();

    static final String PREFS_FILE = "dialer";
    /**
     * Key under which the last number sent to a call is stored, read back for redial when the call
     * button is pressed with an empty field.
     */
    static final String LAST_DIALED_NUMBER = "lastDialedNumber";

    /**
     * Volume passed to ToneGenerator, on its 0 to 100 scale.
     */
    private static final int DIAL_TONE_VOLUME = 70;
    /**
     * Milliseconds without input in tone mode before the entered number is dialed automatically.
     */
    private static final int CALL_TIMER_LENGTH = 5000;

    boolean isLandscapeMode = false;

    /**
     * True while the dial tone plays and an auto-dial countdown may be pending. The speaker button
     * sets it; the countdown's finish, '#', '+', voicemail and onPause clear it.
     */
    private boolean mToneGeneratorActive;
    int callBtnGreen;
    int callBtnAmber;
    int callBtnGray;

    EditText numberEditText;
    FrameLayout call;
    FrameLayout del;
    FrameLayout speaker;

    SharedPreferences prefs;

    private ToneGenerator mToneGenerator;
    private CountDownTimer mCallCountDownTimer;

    EventBus mEventBus = EventBus.getDefault();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d(TAG, "onCreate");

        prefs = App.app.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);

        // Colours are resolved once here and applied by updateCallIndicator each time the state
        // changes.
        callBtnGreen = getResources().getColor(R.color.call_btn_green);
        callBtnAmber = getResources().getColor(R.color.call_btn_amber);
        callBtnGray = getResources().getColor(R.color.call_btn_gray);

        isLandscapeMode = getResources().getBoolean(R.bool.landscape);

        App.app.sendScreenView(TAG);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.d(TAG, "onCreateView");

        View view = inflater.inflate(R.layout.fragment_dialer, container, false);

        numberEditText = (EditText) view.findViewById(R.id.fragment_dialer_number);
        // Shrinks the number text to fit the field's width as characters are added.
        AutofitHelper.create(numberEditText);
        call = (FrameLayout) view.findViewById(R.id.fragment_dialer_call);
        del = (FrameLayout) view.findViewById(R.id.fragment_dialer_del);
        speaker = (FrameLayout) view.findViewById(R.id.fragment_dialer_speaker);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Logger.d(TAG, "onViewCreated");

        del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteLastKey();
            }
        });
        // A long press on delete clears the whole number at once.
        del.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                numberEditText.setText("");
                return true;
            }
        });

        DialpadRelativeLayout dialpad = (DialpadRelativeLayout) view.findViewById(R.id.fragment_dialer_keypad);
        dialpad.setDialpadKeyListener(new DialpadRelativeLayout.DialpadKeyListener() {
            @Override
            public void onKeyPressed(int[] keys) {
                Logger.d(TAG, "onKeyPressed keys=" + Arrays.asList(keys) + " mToneGeneratorActive=" + mToneGeneratorActive);

                if (mToneGeneratorActive) {
                    // '#' while the tone is playing dials the entered number immediately
                    if (keys[1] == KeyEvent.KEYCODE_POUND && !numberEditText.getText().toString().isEmpty()) {
                        if (mCallCountDownTimer != null)
                            mCallCountDownTimer.cancel();
                        mToneGeneratorActive = false;
                        // Cancelling the timer and stopping the tone before the click keeps the
                        // countdown from firing a second dial later.
                        mToneGenerator.stopTone();
                        call.performClick();
                        return;
                    } else {
                        // Any other key in tone mode restarts the five-second countdown. For
                        // example, if the tone starts at 0 s and a key is pressed at 3 s, the
                        // auto-dial moves to 8 s.
                        if (mCallCountDownTimer != null)
                            mCallCountDownTimer.cancel();
                        startCallCountDownTimer();
                    }
                }

                // keys[1] is used as the Android key code. KeyEvent.getNumber turns it into the
                // character to append, such as '5' for KEYCODE_5 or '#' for KEYCODE_POUND.
                KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, keys[1]);
                char ch = keyEvent.getNumber();

                StringBuilder num = new StringBuilder(numberEditText.getText());
                num.append(ch);

                numberEditText.setText(num.toString());
            }


            @Override
            public void onVoicemailButtonPressed() {
                Logger.d(TAG, "onVoicemailButtonPressed");
                // Voicemail ends tone mode first, so the countdown cannot also dial the typed
                // number. An empty configured voicemail number shows a message instead of starting
                // a call.
                if (mCallCountDownTimer != null)
                    mCallCountDownTimer.cancel();

                mToneGeneratorActive = false;
                mToneGenerator.stopTone();

                if (App.app.profile.getVoicemailNumber().isEmpty()) {
                    Toast.makeText(getActivity(), "Voicemail number not configured", Toast.LENGTH_SHORT).show();
                } else {
                    startActivity(OngoingCallActivity.makeCall(getActivity(), App.app.profile.getVoicemailNumber(), "Voicemail"));
                }
            }

            @Override
            public void onPlusPressed() {
                // Unlike digit keys, '+' ends tone mode instead of restarting the countdown.
                if (mCallCountDownTimer != null)
                    mCallCountDownTimer.cancel();

                mToneGeneratorActive = false;
                mToneGenerator.stopTone();

                StringBuilder num = new StringBuilder(numberEditText.getText());
                num.append('+');

                numberEditText.setText(num.toString());
            }
        });
    }

    /**
     * Removes one character from the end, so "1234" becomes "123". An empty field is left alone.
     * In tone mode the countdown starts over.
     */
    void deleteLastKey() {
        String num = numberEditText.getText().toString();
        if (!num.isEmpty()) {
            numberEditText.setText(num.substring(0, num.length() - 1));

            if (mToneGeneratorActive) {
                if (mCallCountDownTimer != null) mCallCountDownTimer.cancel();

                startCallCountDownTimer();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.d(TAG, "onActivityCreated");

        // Tones play on the DTMF audio stream. Clicks on speaker and call both go to this
        // fragment's onClick, which tells them apart by view id. The long-click listener set here
        // is never replaced, while updateCallIndicator swaps the click listener.
        mToneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, DIAL_TONE_VOLUME);

        speaker.setOnClickListener(this);
        call.setOnClickListener(this);
        call.setOnLongClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.d(TAG, "onResume");
        mEventBus.register(this);
        // Clears the double-click guard set when a call was started, so the button works again
        // after returning. Registration may have changed while paused, so the button is refreshed.
        ignoreCallButtonClick = false;
        updateCallIndicator();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInsanceState) {
        super.onSaveInstanceState(savedInsanceState);

        Logger.d(TAG, "onSaveInstanceState");
    }

    @Override
    public void onPause() {
        // Pairs with the register call in onResume, so registration events arrive only while
        // resumed.
        mEventBus.unregister(this);
        super.onPause();
        Logger.d(TAG, "onPause");

        // Pausing ends tone mode: the tone stops and the pending auto-dial is cancelled.
        if (mToneGeneratorActive) {
            mToneGenerator.stopTone();
            if (mCallCountDownTimer != null) mCallCountDownTimer.cancel();
            mToneGeneratorActive = false;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.d(TAG, "onStop");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onActivityCreated makes a new one with each view.
        mToneGenerator.release();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Logger.d(TAG, "onDetach");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.d(TAG, "onDestroy");
    }

    @Override
    public int getTabIconResId() {
        return R.drawable.ic_dialpad_24dp;
    }

    /**
     * Picks the call button's colour and click handler from connection and registration state,
     * checked in order. No connection gives gray and a toast. SIP registration gives green and
     * normal dialing. PW registration gives amber and normal dialing. Anything else gives gray and
     * a toast. Every branch sets a listener, so no handler from an earlier state stays in place.
     */
    private void updateCallIndicator() {
        Logger.d(TAG, "updateCallIndicator");

        // check registration status
        final boolean sipRegistered = App.app.registrationStatus.isSipRegistered();
        final boolean pwRegistered = App.app.registrationStatus.isPwRegistered();
        final boolean callbackAlways = App.app.prefs.getBoolean("useCallbackAlways", false);
        Logger.i(TAG, "sipRegistered: " + sipRegistered);
        Logger.i(TAG, "callbackAlways: " + callbackAlways);
        Logger.i(TAG, "pwRegistered: " + pwRegistered);
        Logger.i(TAG, "phone number empty: " + App.app.profile.getFormattedNumber().isEmpty());

        if (!App.app.isConnected()) {
            call.setBackgroundColor(callBtnGray);
            call.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(getActivity(), getString(R.string.cant_make_call_pw_not_connected, "server"), Toast.LENGTH_SHORT).show();
                }
            });
        } else if (sipRegistered) {
            call.setBackgroundResource(R.drawable.green_button);
            call.setOnClickListener(this);
        } else if (pwRegistered && callbackAlways) {
            call.setBackgroundColor(callBtnAmber);
            call.setOnClickListener(this);
        } else if (pwRegistered) {
            call.setBackgroundColor(callBtnAmber);
            call.setOnClickListener(this);

            // Check if phone number is empty
            if (App.app.hasPhoneRadio() && App.app.profile.getFormattedNumber().isEmpty()) {
                call.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showMissingPhoneNumberDialog();
                    }
                });
            }

        } else {
            call.setBackgroundColor(callBtnGray);
            call.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(getActivity(), getString(R.string.cant_make_call_pw_not_connected, "server"), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * The dialog cannot be dismissed by tapping outside it. The user chooses Cancel or opens the
     * country and phone settings screen.
     */
    private void showMissingPhoneNumberDialog() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.missing_phone_number)
                .setMessage(R.string.missing_phone_number_message)
                .setCancelable(false)
                .setNeutralButton(R.string.cancel, null)
                .setPositiveButton(R.string.open_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(getActivity(), CountryAndPhoneActivity.class));
                    }
                })
                .show();
    }

    /**
     * EventBus delivers these on the main thread, so touching the button here is allowed. Both
     * registration kinds lead to the same refresh.
     */
    public void onEventMainThread(PwEvents.RegistrationUpdated event) {
        Logger.d(TAG, "onEventMainThread " + event);
        updateCallIndicator();
    }

    public void onEventMainThread(SipEvents.RegistrationUpdated event) {
        Logger.d(TAG, "onEventMainThread " + event);
        updateCallIndicator();
    }

    /**
     * Set when a call activity is started and cleared in onResume, so a second tap before the call
     * screen appears does nothing.
     */
    private boolean ignoreCallButtonClick;

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fragment_dialer_call) {
            // prevent double clicking
            if (ignoreCallButtonClick) return;

            Logger.d(TAG, "clicked call button");
            String num = numberEditText.getText().toString();

            boolean hasGsmRadio = App.app.hasPhoneRadio();

            // Checked before the empty test, and only on devices with a phone radio. An emergency
            // number for the profile's country opens in the system dialer with ACTION_DIAL, which
            // shows the number without calling it, and the field is cleared.
            if (hasGsmRadio && ShortNumberInfo.getInstance().isEmergencyNumber(num, App.app.profile.getCountryCode())) {
                Logger.w(TAG, num + " is emergency for " + App.app.profile.getCountryCode());
                Toast.makeText(getActivity(), R.string.dialed_emergency_number, Toast.LENGTH_SHORT).show();

                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + num));
                startActivity(intent);

                numberEditText.setText("");
                return;
            }

            if (num.isEmpty()) {
                // An empty field acts as redial: it fills in the last saved number, which the next
                // tap then calls. With nothing saved, the field stays empty.
                numberEditText.setText(prefs.getString(LAST_DIALED_NUMBER, ""));
                return;
            } else {
                ignoreCallButtonClick = true;
                numberEditText.setText("");
                // commit writes the preference synchronously before the call screen starts.
                prefs.edit().putString(LAST_DIALED_NUMBER, num).commit();
                startActivity(OngoingCallActivity.makeCall(getActivity(), num, ""));
            }
        }
        if (v.getId() == R.id.fragment_dialer_speaker) {
            // Speaker toggles tone mode. Turning it on plays a light dial tone and starts the
            // countdown; turning it off stops both.
            mToneGeneratorActive = !mToneGeneratorActive;

            if (!mToneGeneratorActive) {
                mToneGenerator.stopTone();
                if (mCallCountDownTimer != null) mCallCountDownTimer.cancel();
            } else {
                mToneGenerator.startTone(ToneGenerator.TONE_CDMA_DIAL_TONE_LITE);
                startCallCountDownTimer();
            }
        }
    }

    private void startCallCountDownTimer() {
        Logger.d(TAG, "startCallCountDownTimer");

        // Ticks every second only for logging. onFinish runs after CALL_TIMER_LENGTH, which is
        // five seconds.
        mCallCountDownTimer = new CountDownTimer(CALL_TIMER_LENGTH, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                Logger.d(TAG, "onTick millisUntilFinished=" + millisUntilFinished);
            }

            @Override
            public void onFinish() {
                Logger.d(TAG, "onFinish");

                mToneGenerator.stopTone();
                mToneGeneratorActive = false;

                // performClick goes through whatever click listener updateCallIndicator last set,
                // so an unregistered state shows its toast or dialog instead of calling.
                if (!numberEditText.getText().toString().isEmpty()) call.performClick();
            }
        };

        mCallCountDownTimer.start();

    }

    @Override
    public boolean onLongClick(View v) {
        if (v.getId() == R.id.fragment_dialer_call) {
            String num = numberEditText.getText().toString();
            if (!num.isEmpty()) {
                numberEditText.setText("");
                prefs.edit().putString(LAST_DIALED_NUMBER, num).commit();
                startActivity(OngoingCallActivity.makeCallViaCallback(getActivity(), num, ""));
            }
        }
        return true;
    }
}
