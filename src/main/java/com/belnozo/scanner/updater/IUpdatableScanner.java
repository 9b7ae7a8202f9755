/*
 * Lets a scanner report its engine version ahead of an update.
 */
package com.belnozo.scanner.updater;

public interface IUpdatableScanner {
    /**
     * Used before ScanEngine update to get the scan engine version.
     */
	public String getScanEngineVersionForUpdate();
	
}
