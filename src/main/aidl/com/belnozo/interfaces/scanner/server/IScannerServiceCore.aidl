/*
 * The internal core service, published as "int3rn4lC4ptur3" by ScannerServiceCore: scanner
 * open/close for the camera app, suspend, service enable and native engine properties.
 */
package com.belnozo.interfaces.scanner.server;

import com.belnozo.interfaces.scanner.device.ICameraLink;

interface IScannerServiceCore {
	int getVersion();
	int open(boolean fromCamera);
	int close(boolean fromCamera);
	int startDecode(int length);
	int stopDecode();
	int pressTrigger();
	int releaseTrigger();
	boolean isScannerOpen();
	void setFocused(boolean isFocused);
	void addCameraLink(ICameraLink link);
	void removeCameraLink(ICameraLink link);
	boolean enableService(boolean enable, boolean force);
	boolean setNativeProp(int prop, int value);
	int getNativeProp(int prop);
	int scanCloseReason();
	int requestSuspend();
	int removeSuspend();
}
