/*
 * Has no fields or methods; only its type carries meaning.
 */
package com.zenvavan.communicatorgo.sip.events;

public class StopAllServicesEvent
{

}
