/*
 * Base of the exceptions raised for native-library failures: a message, optionally with the
 * function, file and line where the failure was raised, appended to it.
 */
package com.belnozo.iptech.evl.utils;

/**
 * Exception raised by a native implementation or by the Java code over it.
 */
public class NativeException extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * Create an exception with the message and the location where it was raised; the message
	 * reads msg followed by " in function (fileName:lineNo)".
	 *
	 * @param msg Exception message
	 * @param function The function that threw the exception
	 * @param fileName The file containing the executing function
	 * @param lineNo The line number of the executing function
	 */
	public NativeException(String msg, String function, String fileName, int lineNo)
	{
		super(msg + " in " + function + " (" + fileName + ":" + lineNo + ")");
	}

	/**
	 * Create an exception with the message supplied.
	 *
	 * @param msg Exception message
	 */
	public NativeException(String msg)
	{
		super(msg);
	}
}
