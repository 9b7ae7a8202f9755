/*
 * Firmware update steps, called in declared order: check, prepare, update, then clean up.
 */
package com.belnozo.scanner.updater;

public interface IScannerUpdater {
	public boolean isUpdateRequired();
	
	public String prepareForUpdate();
	
	public boolean updateNow(String firmwarePackagePath);
			
	public void cleanUpResources(boolean updateRequired);
}
