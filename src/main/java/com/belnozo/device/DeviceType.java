/*
 * Device models the service tells apart.
 */
package com.belnozo.device;

/**
 * Known device models; a constant's name is the model the platform reports (Build.MODEL).
 */
public enum DeviceType {
	/** The DL35 model. */
	DL35
}
