/*
 * Holds one boolean, set by the constructor and afterwards read or replaced through the getter and
 * setter, with no other logic.
 */
package com.zenvavan.communicatorgo.sip.events;

public class BluetoothAvailableEvent
{
    boolean bluetoothAvailable;

    public BluetoothAvailableEvent(boolean bluetoothAvailable)
    {
        this.bluetoothAvailable = bluetoothAvailable;
    }

    public boolean isBluetoothAvailable()
    {
        return bluetoothAvailable;
    }

    public void setBluetoothAvailable(boolean bluetoothAvailable)
    {
        this.bluetoothAvailable = bluetoothAvailable;
    }
}
