/*
 * Wraps a native image-manager object behind a Java instance that holds only its long native
 * handle. Instances come only from Create, which hands the whole construction to a static native
 * method, because the constructor is private. Every public method forwards its arguments unchanged
 * to a matching private native method and returns that method's int result without interpreting
 * it. The usual order is to size a ByteBuffer from GetMaxProcessedImageSize, then call
 * RequestImage with it.
 */
package com.belnozo.iptech.evl.image;

import com.belnozo.iptech.evl.utils.EVLException;

import java.nio.ByteBuffer;

/**
 * @brief       The main class of the Image Manager component.<br>
 * This class is used to get images from the imager.
 */
public class EvlImageManager
{
	/**
	 * Native handle for this object; it stays 0 until the constructor assigns it, and nothing else
	 * in the class changes it.
	 */
	private long evlID = 0;
	/**
	 * @brief Constructor
	 * 
	 * @param id native ID of the image manager object
	 */
	private EvlImageManager(long id)
	{
		// This private constructor is the only writer of evlID, so the handle is fixed for the
		// object's lifetime.
		evlID = id;
	}
	
	/**
	 * @brief Factory method.<br>
	 * This function returns a new instance of image manager object.<br>
	 * 
	 * @return object
	 * 
	 * @throws EVLException
	 */
	public static EvlImageManager Create() throws EVLException
	{
		// The returned object is exactly what the native factory produced; no Java-side work
		// happens here.
		return nativeCreateImageManager();
	}
	
	/**
	 * @brief Get the native ID of the image manager object
	 * 
	 * @return native ID of the EvlImageManager object
	 */
	public long GetID() 
	{
		return evlID;
	}
	
	/**
	 * 
	 * @brief Requests a copy of the last image captured.<br>
	 * Returns the copied image and information about it.<br>
	 * <br><b>Note:</b> For correct handling of the Java buffer, please refer to the {@link <a href="http://download.oracle.com/javase/1.5.0/docs/api/java/nio/Buffer.html">java nio Buffer</a> official documentation}
	 * 
	 * @param ImageBuffer A Java ByteBuffer that will contain the image's data
	 * @param BufferLen Length of the image buffer
	 * @param ImageMetadata Identifier of the image's parameters, which will be set on return
	 * 
	 * @return Result code indicating the success of the operation
	 * @throws EVLException 
	 */
	public int RequestImage(ByteBuffer ImageBuffer, int BufferLen, EvlImageMetadata ImageMetadata) throws EVLException
	{
		// BufferLen is passed separately from the buffer, and ImageMetadata is an output that the
		// call fills in. Sizing the buffer from GetMaxProcessedImageSize matches the documented
		// usage.
		return nativeRequestImage(ImageBuffer, BufferLen, ImageMetadata);
	}
	
	/**
	 * @brief Gets the maximum required image buffer size.<br>
	 * This image buffer size should be used when images are requested from the image-manager.<br>
	 * @throws EVLException 
	 * @return >0 in case of success <br>
	 *        <=0 error code	
	 */
	public int GetMaxProcessedImageSize() throws EVLException
	{
		// Per the documented contract, a positive value is a usable buffer size and zero or below
		// is an error code, so check the sign before allocating.
		return nativeGetMaxProcessedImageSize();
	}
	
	/**
	 * @brief Registers to receive image event notifications.
	 * @return Result code indicating the success of the operation
	 * @throws EVLException 
	 */
	public int RegisterImageNotification() throws EVLException
	{
		// Pairs with UnregisterImageNotification; both return the native status directly.
		return nativeRegisterImageNotification();
	}
	
	/**
	 * @brief Unregisters from image event notifications.
	 * @throws EVLException 
	 * @return >0 in case of success <br>
	 *        <=0 error code	
	 */
	public int UnregisterImageNotification() throws EVLException
	{
		return nativeUnregisterImageNotification();
	}
	
	/**
	 * Retrieves the number of images lost by the application.
	 * @return >0 in case of success <br>
	 *        <=0 error code	
	 * @throws EVLException 
	 */
	public int QueryLostImages() throws EVLException
	{
		// Returns the native count or code as is; the documentation gives values of zero or below
		// as error codes.
		return nativeQueryLostImages();
	}
	
	/**
	 * The native methods below carry the real behaviour; only nativeCreateImageManager is static,
	 * since no instance exists before it runs.
	 */
	private static native EvlImageManager nativeCreateImageManager();
	private native int nativeRequestImage(ByteBuffer ImageBuffer, int BufferLen, EvlImageMetadata ImageMetadata);
	private native int nativeGetMaxProcessedImageSize();
	private native int nativeRegisterImageNotification();
	private native int nativeUnregisterImageNotification();
	private native int nativeQueryLostImages();
};
