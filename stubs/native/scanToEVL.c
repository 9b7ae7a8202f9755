/*
 * Stands in for the scan engine, a device: the bridge that enables and disables scanning in the
 * engine (EVLCmdThread.scanEnable/scanDisable). The engine's state is kept by the EVL stand-in,
 * which this library is linked against; phase on reads no label while scanning is disabled.
 */
#include <jni.h>

int evl_scan_enable(int enable);

JNIEXPORT jint JNICALL Java_com_belnozo_scanner_EVLCmdThread_scanEnable(JNIEnv *env, jobject self)
{
	return evl_scan_enable(1);
}

JNIEXPORT jint JNICALL Java_com_belnozo_scanner_EVLCmdThread_scanDisable(JNIEnv *env, jobject self)
{
	return evl_scan_enable(0);
}
