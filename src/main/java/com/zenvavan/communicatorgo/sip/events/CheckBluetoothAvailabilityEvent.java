/*
 * Declares an empty class whose only information is its type.
 */
package com.zenvavan.communicatorgo.sip.events;

public class CheckBluetoothAvailabilityEvent
{

}
