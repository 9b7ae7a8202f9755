/*
 * Copies a raw resource from the application's resources into a file at a given path.
 * openStreamAndStoreToPath opens the resource, hands the stream to the private copy routine, then
 * closes it. A missing resource, a destination that cannot be opened or a write error is logged
 * and rethrown as a RuntimeException, while a failure to close is only warned about.
 */
package com.belnozo.util;

import android.content.Context;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Storage{

	static{
		// Registering the tag here is needed because Logger drops messages for unregistered tags.
		Logger.registerTag("DL-Storage");
	}

	private static void copyToApplicationDataStorage(InputStream fromStream, String copyToPath){

		FileOutputStream outStream = null;

		// Open the path to the desired destination
		try{
			// append is false, so an existing file at the path is truncated and overwritten.
			outStream = new FileOutputStream(copyToPath, false);
		}catch(FileNotFoundException e){
			Logger.wtf("DL-Storage", "copyToApplicationDataStorage: Cannot open file for destination " + copyToPath, e);
			throw new RuntimeException(e);
		}

		// Copy...
		final byte[] mBuffer = new byte[1024];
		try{
			int c;
			// Reads up to 1024 bytes per pass and writes exactly the count read, until read
			// reports end of stream with -1.
			while((c = fromStream.read(mBuffer)) > 0){
				outStream.write(mBuffer, 0, c);
			}
			outStream.flush();
			outStream.close();
		}catch(IOException e){
			Logger.wtf("DL-Storage", "copyToApplicationDataStorage: Cannot write on destination " + copyToPath, e);
			try{
				outStream.close();
			}catch(IOException closeError){
			}
			throw new RuntimeException(e);
		}
	}

	public static void openStreamAndStoreToPath(int resourceID, Context ctx, String path){

		final Resources res = ctx.getResources();
		InputStream inputS = null;
		try{
			inputS = res.openRawResource(resourceID);
		}catch(Resources.NotFoundException e){
			Logger.wtf("DL-Storage", "openStreamAndStoreToPath: Sector cannot be loaded!", e);
			throw new RuntimeException(e);
		}

		// Perform the copy...
		try{
			copyToApplicationDataStorage(inputS, path);
		}finally{
			// Close stream, also when the copy failed
			try{
				inputS.close();
			}catch(IOException e){
				Logger.w("DL-Storage", "openStreamAndStoreToPath: " + inputS.toString() + " cannot be closed!", e);
			}
		}
	}
}
