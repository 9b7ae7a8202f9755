/*
 * Parameters of an event manager registration: the type of the events requested.
 */
package com.belnozo.iptech.evl.event;

/**
 * Registration parameters handed to EvlEventManager.Create.
 */
public class EvlEventRegistrationParams
{
	/**
	 * Type of the events to be notified
	 */
	public int eventType;
}
