/*
 * No-op updater that never requires an update, returns an empty path and reports every update as
 * successful.
 */
package com.belnozo.scanner.updater;

public class GenericEmptyUpdater implements IScannerUpdater {

	@Override
	public boolean isUpdateRequired() {
		return false;
	}

	@Override
	public String prepareForUpdate() {
		return "";
	}

	@Override
	public boolean updateNow(String firmwarePackagePath) {
		return true;
	}

	@Override
	public void cleanUpResources(boolean updateRequired) {
		; // nothing to do
	}

}
