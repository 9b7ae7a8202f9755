/*
 * Stands in for the scan engine, a device: its low-level attach (GenericEVLScanner.connectToEVL,
 * by package name) and release (GenericEVLScanner.deinitLowLevel). Releasing succeeds only when
 * a client is attached.
 */
#include <jni.h>

static int attached;

JNIEXPORT jboolean JNICALL Java_com_belnozo_scanner_GenericEVLScanner_connectToEVL(JNIEnv *env, jobject self, jstring packageName)
{
	if (!packageName)
		return JNI_FALSE;
	attached = 1;
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_belnozo_scanner_GenericEVLScanner_deinitLowLevel(JNIEnv *env, jclass c)
{
	if (!attached)
		return JNI_FALSE;
	attached = 0;
	return JNI_TRUE;
}
