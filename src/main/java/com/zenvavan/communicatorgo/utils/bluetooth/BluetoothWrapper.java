/*
 * Keeps one shared object that routes call audio through a Bluetooth headset over SCO.
 * Construction asks the adapter for a headset profile proxy, which arrives later through a
 * listener. hasConnectedHeadsetDevices reads that proxy and reports false until it arrives.
 * setBluetoothActive stores a flag, starts or stops SCO, switches the audio mode, and registers or
 * unregisters a receiver for SCO state broadcasts on the application context.
 */
package com.zenvavan.communicatorgo.utils.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.zenvavan.communicatorgo.utils.Logger;

import java.util.List;

public class BluetoothWrapper {

  public static final String TAG = BluetoothWrapper.class.getSimpleName();

  /**
   * getInstance creates this lazily, while initialize replaces it on every call; each new object
   * requests its own headset proxy.
   */
  private static BluetoothWrapper instance;

  protected Context context;
  private AudioManager mAudioManager;
  private BluetoothAdapter mBtAdapter;
  /**
   * Set by the profile listener on connection and cleared on disconnection, so it may go back to
   * null at any time.
   */
  private BluetoothHeadset mBluetoothHeadset;

  private BluetoothProfile.ServiceListener mProfileListener;
  private BroadcastReceiver mBluetoothBroadcastReceiver;

  /**
   * Holds the last value passed to setBluetoothActive; isBluetoothActive returns it without
   * querying the actual SCO state.
   */
  private boolean mShouldUseBluetooth;


  /**
   * Creates the instance once; every later call replaces its context with the caller's.
   * Receivers are registered and unregistered on that context's application context.
   */
  public static BluetoothWrapper getInstance(Context context) {
    if (instance == null) {
      instance = new BluetoothWrapper(context);
    }

    if (instance != null) {
      instance.setContext(context);
    }

    return instance;
  }

  /**
   * Builds a fresh object even when one exists, so later getInstance calls return this new one.
   */
  public static void initialize(Context context) {
    instance = new BluetoothWrapper(context);
  }


  protected BluetoothWrapper(Context context) {
    this.context = context;

    mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

    // Null on devices without Bluetooth; the headset proxy is then never requested and
    // mBluetoothHeadset stays null.
    mBtAdapter = BluetoothAdapter.getDefaultAdapter();
    // getProfileProxy answers asynchronously, so mBluetoothHeadset is still null right after
    // construction.
    mProfileListener = new BluetoothProfile.ServiceListener() {
      @Override
      public void onServiceConnected(int profile, BluetoothProfile proxy) {
        if (profile == BluetoothProfile.HEADSET)
          mBluetoothHeadset = (BluetoothHeadset) proxy;
      }

      @Override
      public void onServiceDisconnected(int profile) {
        if (profile == BluetoothProfile.HEADSET) {
          mBluetoothHeadset = null;
        }
      }
    };
    if (mBtAdapter != null)
      mBtAdapter.getProfileProxy(context, mProfileListener, BluetoothProfile.HEADSET);

  }

  protected void setContext(Context ctxt) {
    this.context = ctxt;
  }

  public boolean hasConnectedHeadsetDevices() {
    boolean bluetoothAudioConnected = false;
    if (mBluetoothHeadset != null) {
      List<BluetoothDevice> pairedDevices = mBluetoothHeadset.getConnectedDevices();
      for (BluetoothDevice btDevice: pairedDevices) {
        Logger.i(TAG, "BT device getDeviceClass class: "+ btDevice.getBluetoothClass().getDeviceClass());
        Logger.i(TAG, "BT device getMajorDeviceClass class: "+ btDevice.getBluetoothClass().getMajorDeviceClass());
      }

      // One connected device gives true and an empty list gives false; the loop above only logs
      // device class values.
      bluetoothAudioConnected = !pairedDevices.isEmpty();
    }
    return bluetoothAudioConnected;
  }


  private void registerBluetoothBroadcastReceiver() {
    // Without this guard, repeated activations would register a second receiver, and only the last
    // one would be kept in the field.
    if (mBluetoothBroadcastReceiver != null) {
      return;
    }
    mBluetoothBroadcastReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        Logger.d(TAG, "mBluetoothBroadcastReceiver onReceive");
        // A broadcast lacking the extra is treated as disconnected, so it only gets logged.
        int newState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE,
            AudioManager.SCO_AUDIO_STATE_DISCONNECTED);

        Logger.i(TAG, "newState=" + newState);

        if (newState == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
          Logger.d(TAG, "SCO_AUDIO_STATE_CONNECTED");
           if (mShouldUseBluetooth) {
          }
        }
      }
    };

    IntentFilter filter = new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
    // Registering on the application context lets unregisterBluetoothBroadcastReceiver match it
    // even after getInstance has swapped in another context.
    this.context.getApplicationContext().registerReceiver(mBluetoothBroadcastReceiver, filter);
  }

  private void unregisterBluetoothBroadcastReceiver() {
    // An IllegalArgumentException raised when the receiver is not registered with the application
    // context is caught and printed, so the field is still cleared.
    try {
      this.context.getApplicationContext().unregisterReceiver(mBluetoothBroadcastReceiver);
    } catch (IllegalArgumentException iae) {
      iae.printStackTrace();
    }
    // Clearing the field lets the next activation pass the guard and register again.
    mBluetoothBroadcastReceiver = null;
  }

  public void setBluetoothActive(boolean active) {
    mShouldUseBluetooth = active;
    // An activation registers a receiver unless one is registered already.
    if (active) {
      registerBluetoothBroadcastReceiver();

      // The receiver is registered before SCO starts, so the connected-state broadcast can reach
      // it.
      mAudioManager.startBluetoothSco();
      mAudioManager.setMode(AudioManager.MODE_IN_CALL);
      mAudioManager.setBluetoothScoOn(true);
    } else {
      // Deactivation stops SCO first, then drops the receiver, turns SCO routing off and returns
      // the mode to normal.
      mAudioManager.stopBluetoothSco();

      unregisterBluetoothBroadcastReceiver();

      mAudioManager.setBluetoothScoOn(false);
      mAudioManager.setMode(AudioManager.MODE_NORMAL);
    }
  }

  public boolean isBluetoothActive() {
    return mShouldUseBluetooth;
  }

  /**
   * Carries a connection flag whose toString prints, for example,
   * BluetoothAudioChanged{audioConnected=true}.
   */
  public static class BluetoothAudioChanged {
    public boolean audioConnected;

    @Override
    public String toString() {
      return "BluetoothAudioChanged{" +
              "audioConnected=" + audioConnected +
              '}';
    }
  }
}
