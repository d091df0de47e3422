/*
 * Fieldless class, so an instance conveys only its own type.
 */
package com.zenvavan.communicatorgo.sip.events;

public class ReRegisterProfileEvent
{
}
