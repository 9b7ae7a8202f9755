/*
 * Callback through which EVL tells its client that a registered manager has data.
 */
package com.belnozo.iptech.evl;

/**
 * Observer given to EvlManager.EVLCreate; EVL calls it from its own thread.
 */
public interface IEvlObserver
{
	/**
	 * Called when the manager with the given ID has data to fetch.
	 * 
	 * @param lID native ID of the result or event manager that has data
	 */
	public void NotificationCallback(long lID);
}
