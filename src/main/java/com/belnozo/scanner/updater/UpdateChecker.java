/*
 * Holds the updater for the engine type that the controller's boot state asks for, and runs its
 * steps in order: createUpdaterForScanner, then checkUpdateCondition, then applyUpdate, whose
 * flash runs on its own thread and ends with onUpdateCompletedStatus, and cleanUp last. The
 * completion status is a string resource id, as ScannerController compares it with
 * R.string.scanengine_update_status_failure.
 */
package com.belnozo.scanner.updater;

import android.content.Context;

import com.belnozo.service.R;
import com.belnozo.util.Logger;

public class UpdateChecker {
	private static final String TAG = "DL-UpdateChecker";

	static {
		Logger.registerTag(TAG);
	}

	private static IScannerUpdater sUpdater;
	private static IUpdateListener sListener;

	/**
	 * Creates the updater for the engine type, replacing the one of an earlier boot. Types 7 and
	 * 10 are the parallel Halogen2 engines, 13, 14 and 18 the other Halogen2 ones, 16 FireFly EL
	 * and 17 FireFly HE; any other engine has no update procedure.
	 * @param scannerType the engine type given to ScannerFactory
	 * @param ctx the service context
	 * @param listener told of progress and of the completion status
	 */
	public static void createUpdaterForScanner(int scannerType, Context ctx, IUpdateListener listener) {
		switch (scannerType) {
			case 7:
			case 10:
				sUpdater = new Halogen2Updater(ctx, listener, true);
				break;
			case 13:
			case 14:
			case 18:
				sUpdater = new Halogen2Updater(ctx, listener, false);
				break;
			case 16:
				sUpdater = new FireFlyElUpdater(ctx, listener);
				break;
			case 17:
				sUpdater = new FireFlyHeUpdater(ctx, listener);
				break;
			default:
				sUpdater = new GenericEmptyUpdater();
				break;
		}
		sListener = listener;
		Logger.d(TAG, "Updater for scanner type " + scannerType + ": " + sUpdater.getClass().getSimpleName());
	}

	/**
	 * @return true when the engine's firmware must be updated
	 */
	public static boolean checkUpdateCondition() {
		return sUpdater.isUpdateRequired();
	}

	/**
	 * Prepares the firmware files, then flashes them on a new thread and reports the completion
	 * status, a string resource id, to the listener.
	 * @return false when the firmware could not be prepared; the listener is then not called
	 */
	public static boolean applyUpdate() {
		final String path;
		try {
			path = sUpdater.prepareForUpdate();
		} catch (RuntimeException e) {
			Logger.e(TAG, "Firmware cannot be prepared", e);
			return false;
		}
		if (path == null) return false;

		final IScannerUpdater updater = sUpdater;
		final IUpdateListener listener = sListener;
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean success = updater.updateNow(path);
				Logger.i(TAG, "Update completed: " + success);
				listener.onUpdateCompletedStatus(success ? R.string.scanengine_update_status_success
						: R.string.scanengine_update_status_failure);
			}
		}, "DL-ScanEngineUpdate").start();
		return true;
	}

	/**
	 * Removes the temporary firmware files, finalizing the update first when one ran.
	 * @param updateRequired true after an update
	 */
	public static void cleanUp(boolean updateRequired) {
		sUpdater.cleanUpResources(updateRequired);
	}
}
