/*
 * Empty class with no fields; instances are distinguished by type alone.
 */
package com.zenvavan.communicatorgo.sip.events;

public class QuitSipServiceEvent
{

}
