/*
 * Entry point to the native EVL library, which is loaded when the class is initialized. A caller
 * gets the single instance, starts the native side with EVLCreate and an observer, gets the
 * result, event, image and command managers through the factory methods, and ends with EVLDestroy.
 * The status constants use 1 for success, 0 for no data and negative values for failures.
 */
package com.belnozo.iptech.evl;

import com.belnozo.iptech.evl.command.EvlCommandManager;
import com.belnozo.iptech.evl.event.EvlEventManager;
import com.belnozo.iptech.evl.event.EvlEventRegistrationParams;
import com.belnozo.iptech.evl.image.EvlImageManager;
import com.belnozo.iptech.evl.result.EvlResultManager;
import com.belnozo.iptech.evl.result.EvlResultRegistrationParams;
import com.belnozo.iptech.evl.utils.EVLException;

public class EvlManager {

	/*
	 * EVL status codes
	 */
	public static final int EVL_NO_DATA				   = 0;
	/**
	 * The EVL failure codes are consecutive negatives from -1 to -20, and the native-layer codes
	 * form a separate band from -100 down to -105.
	 */
	public static final int EVL_FAILURE 			   = (-1);
	public static final int EVL_BAD_THREAD			   = (-2); 
	public static final int EVL_INTIALIZATION_FAIL     = (-3); 
	public static final int EVL_CALLED_TWICE		   = (-4);
	public static final int EVL_NOT_INIT			   = (-5); 
	public static final int EVL_ALREADY_STARTED		   = (-6); 
	public static final int EVL_NO_ROOM				   = (-7); 
	public static final int EVL_WRONG_INPUT		       = (-8); 
	public static final int EVL_INVALID_HANDLE		   = (-9); 
	public static final int EVL_INVALID_FIELD		   = (-10); 
	public static final int EVL_COMMUNICATION_TIMEOUT  = (-11);
	public static final int EVL_BAD_API_CALL		   = (-12);
	public static final int EVL_PARAMETER_CHECK_FAILURE= (-13);
	public static final int EVL_COMMAND_TIMEOUT		   =(-14);
	public static final int EVL_BAD_CONNECTED_COMPONENTS = (-15);
	public static final int EVL_BAD_VERSION			     =(-16);
	public static final int EVL_ALLOCATION_ERROR		 =(-17);
	public static final int EVL_NOT_SUPPORTED				 =(-18);
	public static final int EVL_CORRUPTED_CONFIGURATION = (-19); 
	public static final int EVL_NOTIFICATION_NOT_ENABLED = (-20);
	
   	// Native error codes
	public static final int EVL_NATIVE_INTERFACE_NOT_FOUND	=	(-100);
	public static final int EVL_NATIVE_CLASS_NOT_FOUND		= 	(-101);
	public static final int EVL_NATIVE_METHOD_NOT_FOUND		= 	(-102);
	public static final int EVL_NATIVE_FIELD_NOT_FOUND		= 	(-103);
	public static final int EVL_NATIVE_PARAM_NULL			= 	(-104);
	public static final int EVL_NATIVE_ALLOCATION_FAILURE	= 	(-105);
	
	
	
	/** Success of the requested operation */
	public static final int EVL_SUCCESS				  =  1;

	static {
    	// Runs in the static initializer, so the library is bound before any method of this class
    	// runs. If it cannot be found, class initialization fails with an UnsatisfiedLinkError.
    	System.loadLibrary("EVL");
    }	
	
	/**
	 * Created on the first getEvlInstance call and never reset, not even by EVLDestroy.
	 */
	private static EvlManager instance = null;
	
	/**
	 * create the one and only instance of EvlManager
	 */
	private EvlManager()
	{
		
	}
	
	/**
	 * Get the singleton instance of EvlManager
	 * 
	 * @return instance of EvlManager
	 */
	public static EvlManager getEvlInstance()
	{
		if (instance == null) {
			instance  = new EvlManager();
		}
		
		return instance;
	}
	
	/**
	 * creates EVL under hood and opens communication link to low level SW
	 * 
	 * @param observer : call back registration
	 * @throws EVLException thrown on EVL failure
	 */
	public int EVLCreate(IEvlObserver observer)  throws EVLException, NoSuchFieldError, NoSuchMethodError, NoClassDefFoundError{
		// The observer goes straight to native code and the native int status is returned. The
		// declared linkage errors are the kind a JNI class, method or field lookup raises.
		return nativeInitEvl(observer);
	}
	
	/**
	 * Destroys the EVL and related objects
	 * 
	 * @throws EVLException thrown on EVL failure
	 */
	public int EVLDestroy() throws EVLException
	{
		// Only returns the native status; the singleton stays set and can be reused.
		return nativeDestroyEvl();
	}
	
	/**
	 * Creates an Result Mananger that can be used based on the result params
	 * 
	 * @param param for the  required result services
	 * @return Result Manager for requested services
	 * @throws EVLException thrown on EVL failure
	 */
	public EvlResultManager CreateResultManager(EvlResultRegistrationParams param) throws EVLException
	{
		// Delegates to the manager class's static factory and keeps no reference to what it
		// returns; the next two methods work the same way.
		return EvlResultManager.Create(param);
	}
	
	/**
	 * Creates an Event Mananger that can be used based on the event params
	 * 
	 * @param param for the required event services
	 * @return Event Manager for requested services
	 * @throws EVLException thrown on EVL failure
	 */
	public EvlEventManager CreateEventManager(EvlEventRegistrationParams param)throws EVLException
	{
		return EvlEventManager.Create(param);
	}
	
	/**
	 * Creates an Image Mananger that can be used for image services
	 * 
	 * @return Image Manager for EVL
	 * @throws EVLException thrown on EVL failure
	 */
	public EvlImageManager CreateImageManager() throws EVLException
	{
		return EvlImageManager.Create();
	}
	
	/**
	 * Get the Command Mananger that can be used for commands
	 * 
	 * @return Command Manager for commands exposed by EVL
	 * @throws EVLException thrown on EVL failure
	 */	
	public EvlCommandManager GetCommandManager() throws EVLException
	{
		// Named Get, not Create, because EvlCommandManager.Get obtains its instance from native
		// code.
		return EvlCommandManager.Get();
	}
	
	
	/**
	 * Instance natives, so the native side receives this EvlManager as well as the observer.
	 */
	private native int nativeInitEvl(IEvlObserver observer);
		
	private native int nativeDestroyEvl();

}
