/*
 * Builds the scanner when the application process starts. It also installs a process-wide handler
 * that writes a crash report and then passes the error to the handler that was there before. The
 * report is a text file under external storage that holds the Android version, device, app version
 * and a logcat dump, and the media scanner is told about it afterwards.
 */
package com.belnozo.service;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.belnozo.util.Logger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Formatter;
import java.util.Locale;

public class ServiceApplication extends Application {

	static {
		Logger.registerTag("DL-ServiceApplication");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_FOREGROUND);
		Logger.setPriority(Log.VERBOSE);
		Logger.d("DL-ServiceApplication", "onCreate: Capture.build()");
		// Saved before it is replaced, so the chained call still reaches the earlier handler and
		// keeps its crash behaviour.
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread thread, Throwable error) {
				handleUncaughtException(thread, error);
				if (previous != null) previous.uncaughtException(thread, error);
			}
		});
		// Runs after the handler is installed, so an uncaught exception during build also produces
		// a report.
		if (!Capture.INSTANCE.build(this)) {
			Logger.wtf("DL-ServiceApplication", "Cannot activate scanning!");
		}
	}

	private void handleUncaughtException(Thread thread, Throwable error) {
		Logger.wtf("DL-ServiceApplication", "Fatal uncaught exception", error);
		PackageInfo info = null;
		PackageManager manager = getPackageManager();
		try {
			info = manager.getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			Logger.wtf("DL-ServiceApplication", "Name not found!?", e);
		}
		String model = Build.MODEL;
		// Adds the manufacturer only when the model lacks it: manufacturer "Acme" and model "X1"
		// give "Acme X1", while model "Acme X1" stays as is.
		if (!model.startsWith(Build.MANUFACTURER)) {
			model = Build.MANUFACTURER + " " + model;
		}
		StringBuilder pathBuilder = new StringBuilder();
		Formatter formatter = new Formatter(pathBuilder, Locale.US);
		pathBuilder.append(Environment.getExternalStorageDirectory().getPath()).append("/DLCrashReport/");
		File folder = new File(pathBuilder.toString());
		if (!folder.exists()) {
			// mkdir creates only this last folder; if it fails, createNewFile below throws and no
			// report is written.
			folder.mkdir();
		}
		Calendar now = Calendar.getInstance();
		int year = now.get(Calendar.YEAR);
		// Calendar.MONTH counts from 0, so the first month becomes 1 and prints as 01.
		int month = now.get(Calendar.MONTH) + 1;
		int day = now.get(Calendar.DATE);
		int hour = now.get(Calendar.HOUR_OF_DAY);
		int minute = now.get(Calendar.MINUTE);
		int second = now.get(Calendar.SECOND);
		int millisecond = now.get(Calendar.MILLISECOND);
		pathBuilder.append("DLService-crash-");
		// The Formatter writes into pathBuilder, so the stamp lands between the prefix and ".txt",
		// with two-digit fields and a three-digit millisecond part: 7 ms prints as 007.
		formatter.format("%d-%02d-%02d %02d-%02d-%02d.%03d", year, month, day, hour, minute, second, millisecond);
		pathBuilder.append(".txt");
		String fileName = pathBuilder.toString();
		formatter.close();
		File reportFile = new File(fileName);
		try {
			reportFile.createNewFile();
		} catch (IOException e) {
			Logger.wtf("DL-ServiceApplication", "Cannot create file", e);
			return;
		}
		Process process;
		FileWriter writer = null;
		InputStreamReader reader = null;
		String cmd = "logcat -d -v threadtime -b main -b system -b radio -b events *:*";
		try {
			process = Runtime.getRuntime().exec(cmd);
			reader = new InputStreamReader(process.getInputStream());
			writer = new FileWriter(fileName);
			writer.write("Android version: " + Build.VERSION.SDK_INT + "\n");
			writer.write("Device: " + model + "\n");
			writer.write("App version: " + (info == null ? "(null)"
					: info.versionName + " - " + info.versionCode) + "\n");

			char[] buffer = new char[10000];
			// Copies the logcat output in chunks of up to 10000 chars until read returns -1 at the
			// end of the stream.
			while (true) {
				int count = reader.read(buffer, 0, buffer.length);
				if (count == -1) {
					break;
				}
				writer.write(buffer, 0, count);
			}
			reader.close();
			writer.close();
		} catch (IOException e) {
			// Any I/O error closes both streams quietly and skips the media scan, which can leave
			// a partly written file.
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException closeError) {
				}
			}
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException closeError) {
				}
			}
			return;
		}
		MediaScannerConnection.scanFile(this, new String[] { fileName }, null, null);
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		Logger.d("DL-ServiceApplication", "Tried onTerminate!");
	}

}
