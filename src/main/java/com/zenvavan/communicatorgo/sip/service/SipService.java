package com.zenvavan.communicatorgo.sip.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.zenvavan.communicatorgo.sip.api.SipCallSession;
import com.zenvavan.communicatorgo.sip.utils.PreferencesWrapper;
import com.zenvavan.communicatorgo.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * SIP service: owns the calls in progress and runs SIP work on its single executor thread.
 */
public class SipService extends Service {
    private static final String TAG = SipService.class.getSimpleName();

    private static final List<SipCallSession> activeCalls = new ArrayList<>();

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private PreferencesWrapper prefs;

    /**
     * Thrown when SIP work is attempted off the SIP executor thread.
     */
    public static class SameThreadException extends Exception {
        public SameThreadException() {
            super("SIP work must run on the SIP executor thread");
        }
    }

    /**
     * Work for getExecutor(); a SameThreadException from doRun is logged, not rethrown.
     */
    public static abstract class SipRunnable implements Runnable {
        protected abstract void doRun() throws SameThreadException;

        @Override
        public void run() {
            try {
                doRun();
            } catch (SameThreadException e) {
                Logger.e(TAG, "SipRunnable: " + e.getMessage());
            }
        }
    }

    /**
     * A copy of the calls in progress; empty, never null, when there are none or the service is
     * not running.
     */
    public static List<SipCallSession> getActiveCalls() {
        synchronized (activeCalls) {
            return new ArrayList<>(activeCalls);
        }
    }

    public Executor getExecutor() {
        return executor;
    }

    public PreferencesWrapper getPrefs() {
        if (prefs == null) {
            prefs = new PreferencesWrapper(this);
        }
        return prefs;
    }

    public void confAdjustTxLevel(float level) throws SameThreadException {
        Logger.d(TAG, "confAdjustTxLevel level=" + level);
    }

    public void confAdjustRxLevel(float level) throws SameThreadException {
        Logger.d(TAG, "confAdjustRxLevel level=" + level);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }
}
