/*
 * Wraps a native event-manager object behind a Java instance that holds only its long native
 * handle, like EvlImageManager. Instances come only from Create; GetEvent hands out the events
 * EVL has queued, one per call, and 0 once none is left.
 */
package com.belnozo.iptech.evl.event;

import com.belnozo.iptech.evl.utils.EVLException;

/**
 * @brief       The Event Manager component.<br>
 * This class is used to get the events of the engine.
 */
public class EvlEventManager
{
	/**
	 * Native handle for this object, the ID that EVL passes to the observer
	 */
	private long evlID = 0;

	/**
	 * @brief Constructor
	 * 
	 * @param id native ID of the event manager object
	 */
	private EvlEventManager(long id)
	{
		evlID = id;
	}

	/**
	 * @brief Factory method.<br>
	 * Registers a new event manager with EVL.
	 * 
	 * @param param registration parameters
	 * @return object
	 * @throws EVLException
	 */
	public static EvlEventManager Create(EvlEventRegistrationParams param) throws EVLException
	{
		return nativeCreateEventManager(param);
	}

	/**
	 * @brief Get the native ID of the event manager object
	 * 
	 * @return native ID of the EvlEventManager object
	 */
	public long GetID()
	{
		return evlID;
	}

	/**
	 * @brief Gets the next event.
	 * 
	 * @return the next event, 0 when none is left
	 * @throws EVLException
	 */
	public int GetEvent() throws EVLException
	{
		return nativeGetEvent();
	}

	private static native EvlEventManager nativeCreateEventManager(EvlEventRegistrationParams param);
	private native int nativeGetEvent();
};
