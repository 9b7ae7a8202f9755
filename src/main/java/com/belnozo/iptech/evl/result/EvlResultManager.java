/*
 * Wraps a native result-manager object behind a Java instance that holds only its long native
 * handle, like EvlImageManager. Instances come only from Create; GetResult hands out the results
 * EVL has queued, one per call, and null once none is left.
 */
package com.belnozo.iptech.evl.result;

import com.belnozo.iptech.evl.utils.EVLException;

/**
 * @brief       The Result Manager component.<br>
 * This class is used to get the decoding results.
 */
public class EvlResultManager
{
	/**
	 * Native handle for this object, the ID that EVL passes to the observer
	 */
	private long evlID = 0;

	/**
	 * @brief Constructor
	 * 
	 * @param id native ID of the result manager object
	 */
	private EvlResultManager(long id)
	{
		evlID = id;
	}

	/**
	 * @brief Factory method.<br>
	 * Registers a new result manager with EVL.
	 * 
	 * @param param registration parameters
	 * @return object
	 * @throws EVLException
	 */
	public static EvlResultManager Create(EvlResultRegistrationParams param) throws EVLException
	{
		return nativeCreateResultManager(param);
	}

	/**
	 * @brief Get the native ID of the result manager object
	 * 
	 * @return native ID of the EvlResultManager object
	 */
	public long GetID()
	{
		return evlID;
	}

	/**
	 * @brief Gets the next result.
	 * 
	 * @return the next result, null when none is left
	 * @throws EVLException
	 */
	public EvlResult GetResult() throws EVLException
	{
		return nativeGetResult();
	}

	private static native EvlResultManager nativeCreateResultManager(EvlResultRegistrationParams param);
	private native EvlResult nativeGetResult();
};
