/*
 * Exception type carrying an int error code plus a message built from quoted text. Constructors
 * that take a status prefix the message with the quoted symbolic name from MapCode2Error and
 * record the code. The other constructors leave errorCode at its default. For example, new
 * EVLException("open", -9) gets the message "EVL_INVALID_HANDLE" "open", each part in double
 * quotes.
 */
package com.belnozo.iptech.evl.utils;

import com.belnozo.iptech.evl.EvlManager;

/**
 * @brief Exception class for all EVL related exceptions.<br>
 * These exceptions are thrown by the native implementation or by methods of the API in case of an implementation error.<br>
 * 
 *        Use toString or its parent superclass's getMessage method to print the message returned by the exception.<br>
 *        Call the GetErrorCode method of the exception class for the error code.<br>
 */
public class EVLException extends NativeException
{
	/**
	 * Fixed serialization version for this Serializable exception type.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The default -1 is also the status that MapCode2Error names EVL_FAILURE, so GetErrorCode
	 * cannot tell an exception built without a code from one built with status -1.
	 */
	private int errorCode = -1;

	/**
	 * Create an exception with the text message supplied and the function and location where exception was raised.<br>
	 * 
	 * @param msg Exception message
	 * @param function The function that threw the exception
	 * @param fileName The file containing the executing function
	 * @param lineNo The line number of the executing function
	 */
	public EVLException(String msg, String function, String fileName, int lineNo)
	{
		// Only the message is quoted here; errorCode keeps its default because no status is given.
		super(QuoteString(msg), function, fileName, lineNo);
	}

	/**
	 * Create an exception with the function and the location specified.<br>
	 * Based on the error status code passed the corresponding generic error message is generated and returned.<br>
	 * 
	 * @param msg Exception message
	 * @param status Error code
	 * @param function The function that threw the exception
	 * @param fileName The file containing the executing function
	 * @param lineNo The line number of the executing function
	 */
	public EVLException(String msg, int status, String function, String fileName, int lineNo)
	{
		// The message is the quoted symbolic name, a space, then the quoted caller message; e.g.
		// status -14 and msg "x" give "EVL_COMMAND_TIMEOUT" "x" with both parts in double quotes.
		super(QuoteString(MapCode2Error(status)) + " " + QuoteString(msg), function, fileName, lineNo);
		errorCode = status;
	}

	/**
	 * Simple constructor for emitting exceptions. Create an exception with the text message supplied.<br>
	 * 
	 * @param msg Exception message
	 */
	public EVLException(String msg)
	{
		// Same quoting as the other constructors, but without location details or an error code.
		super(QuoteString(msg));
	}

	/**
	 * Create an exception with the msg supplied.<br>
	 * Appends the quoted generic error string based on the error code.<br>
	 * 
	 * @param msg Exception message
	 * @param status Error code
	 */
	public EVLException(String msg, int status)
	{
		// Same message layout as the five-argument constructor, without location details.
		super(QuoteString(MapCode2Error(status)) + " " + QuoteString(msg));
		errorCode = status;
	}

	/**
	 * Returns the error code associated with this Exception.<br>
	 * 
	 * @return Error code of the exception
	 */
	public int GetErrorCode()
	{
		// Returns -1 for exceptions built without a status.
		return errorCode;
	}

	private static String QuoteString(String msg)
	{
		// String concatenation turns a null msg into the quoted text null, so no exception arises
		// here.
		return "\"" + msg + "\"";
	}

	/**
	 * This is a utility method used for mapping the error codes into error message strings.<br>
	 * Converts the error code or return code into the corresponding error message string.<br>
	 * 
	 * @param status Error code returned by the native implementation
	 * @return Error message corresponding to the error code
	 */
	private static String MapCode2Error(int status)
	{
		String retString = "";
		// Native-layer codes run from -100 to -105, and library codes from -19 to 1.
		switch (status) {
			case EvlManager.EVL_NATIVE_INTERFACE_NOT_FOUND:
				retString = "EVL_NATIVE_INTERFACE_NOT_FOUND";
				break;
			case EvlManager.EVL_NATIVE_CLASS_NOT_FOUND:
				retString = "EVL_NATIVE_CLASS_NOT_FOUND";
				break;
			case EvlManager.EVL_NATIVE_METHOD_NOT_FOUND:
				retString = "EVL_NATIVE_METHOD_NOT_FOUND";
				break;
			case EvlManager.EVL_NATIVE_FIELD_NOT_FOUND:
				retString = "EVL_NATIVE_FIELD_NOT_FOUND";
				break;
			case EvlManager.EVL_NATIVE_PARAM_NULL:
				retString = "EVL_NATIVE_PARAM_NULL";
				break;
			case EvlManager.EVL_NATIVE_ALLOCATION_FAILURE:
				retString = "EVL_NATIVE_ALLOCATION_FAILURE";
				break;
			case EvlManager.EVL_CORRUPTED_CONFIGURATION:
				retString = "EVL_CORRUPTED_CONFIGURATION";
				break;
			case EvlManager.EVL_NOT_SUPPORTED:
				retString = "EVL_NOT_SUPPORTED";
				break;
			case EvlManager.EVL_ALLOCATION_ERROR:
				retString = "EVL_ALLOCATION_ERROR";
				break;
			case EvlManager.EVL_BAD_VERSION:
				retString = "EVL_BAD_VERSION";
				break;
			case EvlManager.EVL_BAD_CONNECTED_COMPONENTS:
				retString = "EVL_BAD_CONNECTED_COMPONENTS";
				break;
			case EvlManager.EVL_COMMAND_TIMEOUT:
				retString = "EVL_COMMAND_TIMEOUT";
				break;
			case EvlManager.EVL_PARAMETER_CHECK_FAILURE:
				retString = "EVL_PARAMETER_CHECK_FAILURE";
				break;
			case EvlManager.EVL_BAD_API_CALL:
				retString = "EVL_BAD_API_CALL";
				break;
			case EvlManager.EVL_COMMUNICATION_TIMEOUT:
				retString = "EVL_COMMUNICATION_TIMEOUT";
				break;
			case EvlManager.EVL_INVALID_FIELD:
				retString = "EVL_INVALID_FIELD";
				break;
			case EvlManager.EVL_INVALID_HANDLE:
				retString = "EVL_INVALID_HANDLE";
				break;
			case EvlManager.EVL_WRONG_INPUT:
				retString = "EVL_WRONG_INPUT";
				break;
			case EvlManager.EVL_NO_ROOM:
				retString = "EVL_NO_ROOM";
				break;
			case EvlManager.EVL_ALREADY_STARTED:
				retString = "EVL_ALREADY_STARTED";
				break;
			case EvlManager.EVL_NOT_INIT:
				retString = "EVL_NOT_INIT";
				break;
			case EvlManager.EVL_CALLED_TWICE:
				retString = "EVL_CALLED_TWICE";
				break;
			case EvlManager.EVL_INTIALIZATION_FAIL:
				retString = "EVL_INTIALIZATION_FAIL";
				break;
			case EvlManager.EVL_BAD_THREAD:
				retString = "EVL_BAD_THREAD";
				break;
			case EvlManager.EVL_FAILURE:
				retString = "EVL_FAILURE";
				break;
			// Zero and one are not failures, so an exception built with them still carries a
			// non-error name.
			case 0:
				retString = "EVL_NO_RESULT";
				break;
			case EvlManager.EVL_SUCCESS:
				retString = "EVL_SUCCESS";
				break;
			default:
				// Any code outside the listed values, including positive values above 1, maps to
				// this generic name rather than failing.
				retString = "EVL_UNKNOWN_ERROR_CODE";
				break;
		}
		return retString;
	}
};
