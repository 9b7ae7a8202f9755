/*
 * Stands in for the firmware flasher of the scan engine, a device: the natives of AbstractUpdater,
 * shared by FFHEUpdate.c and H2Update.c. A device has one engine, so both hold its versions in the
 * same system properties (android.os.SystemProperties, which a test sets with
 * ShadowSystemProperties.override), APPL_VERSION and CPLD_VERSION; unset, the engine holds
 * FACTORY_VERSION, the version of the images in res/raw. An update is required when the held
 * version is older than the mandatory one. A flash reads the image, reporting progress through
 * the Java updateProgress(int, int) callback, and then holds the version of its "version=" line;
 * an image that cannot be read or has no such line fails the flash.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define APPL_VERSION "scanengine.appl.version"
#define CPLD_VERSION "scanengine.cpld.version"
#define FACTORY_VERSION "1.0.0"
#define CHUNK 16

/* Folder the Cpld flash works in, set by native_setupCpldBinPath until the engine restarts. */
static char cpld_bin_path[4096];

/* The version the engine holds in the property key. */
static jstring held_version(JNIEnv *env, const char *key)
{
	jclass props = (*env)->FindClass(env, "android/os/SystemProperties");
	jmethodID get = (*env)->GetStaticMethodID(env, props, "get",
			"(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
	return (*env)->CallStaticObjectMethod(env, props, get, (*env)->NewStringUTF(env, key),
			(*env)->NewStringUTF(env, FACTORY_VERSION));
}

static void hold_version(JNIEnv *env, const char *key, const char *version)
{
	jclass props = (*env)->FindClass(env, "android/os/SystemProperties");
	jmethodID set = (*env)->GetStaticMethodID(env, props, "set", "(Ljava/lang/String;Ljava/lang/String;)V");
	(*env)->CallStaticVoidMethod(env, props, set, (*env)->NewStringUTF(env, key),
			(*env)->NewStringUTF(env, version));
}

static jboolean update_required(JNIEnv *env, const char *key, jstring mandatory)
{
	jstring held = held_version(env, key);
	const char *h = (*env)->GetStringUTFChars(env, held, NULL);
	const char *m = (*env)->GetStringUTFChars(env, mandatory, NULL);
	jboolean required = strverscmp(h, m) < 0;
	(*env)->ReleaseStringUTFChars(env, held, h);
	(*env)->ReleaseStringUTFChars(env, mandatory, m);
	return required;
}

static jboolean flash(JNIEnv *env, jobject thiz, const char *key, jstring path)
{
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	FILE *f = fopen(p, "rb");
	(*env)->ReleaseStringUTFChars(env, path, p);
	if (f == NULL)
		return JNI_FALSE;
	fseek(f, 0, SEEK_END);
	long total = ftell(f);
	rewind(f);
	char *image = malloc(total + 1);
	jmethodID progress = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "updateProgress", "(II)V");
	long done = 0;
	size_t n;
	while ((n = fread(image + done, 1, CHUNK, f)) > 0) {
		done += n;
		(*env)->CallVoidMethod(env, thiz, progress, (jint) done, (jint) total);
	}
	fclose(f);
	image[done] = '\0';
	char *v = strstr(image, "version=");
	jboolean ok = v != NULL && done == total;
	if (ok) {
		v[strcspn(v, "\r\n")] = '\0';
		hold_version(env, key, v + strlen("version="));
	}
	free(image);
	return ok;
}

JNIEXPORT jboolean JNICALL Java_com_belnozo_scanner_updater_AbstractUpdater_native_1isApplUpdateRequired(
		JNIEnv *env, jobject thiz, jstring mandatory, jintArray compatibilityIds)
{
	/* The stand-in's engine fits every image offered, so the compatibility ids restrict nothing. */
	return update_required(env, APPL_VERSION, mandatory);
}

JNIEXPORT jboolean JNICALL Java_com_belnozo_scanner_updater_AbstractUpdater_native_1isCpldUpdateRequired(
		JNIEnv *env, jobject thiz, jstring mandatory)
{
	return update_required(env, CPLD_VERSION, mandatory);
}

JNIEXPORT void JNICALL Java_com_belnozo_scanner_updater_AbstractUpdater_native_1setupCpldBinPath(
		JNIEnv *env, jobject thiz, jstring binPath)
{
	const char *p = (*env)->GetStringUTFChars(env, binPath, NULL);
	snprintf(cpld_bin_path, sizeof cpld_bin_path, "%s", p);
	(*env)->ReleaseStringUTFChars(env, binPath, p);
}

JNIEXPORT jboolean JNICALL Java_com_belnozo_scanner_updater_AbstractUpdater_native_1updateScanEngineAppl(
		JNIEnv *env, jobject thiz, jstring applPath)
{
	return flash(env, thiz, APPL_VERSION, applPath);
}

/* The Cpld flash fails unless its working folder was set up. */
JNIEXPORT jboolean JNICALL Java_com_belnozo_scanner_updater_AbstractUpdater_native_1updateScanEngineCpld(
		JNIEnv *env, jobject thiz, jstring cpldPath)
{
	if (cpld_bin_path[0] == '\0')
		return JNI_FALSE;
	return flash(env, thiz, CPLD_VERSION, cpldPath);
}

/* The engine restarts on the flashed firmware, which ends the flashing session. */
JNIEXPORT void JNICALL Java_com_belnozo_scanner_updater_AbstractUpdater_native_1finalizeUpdate(
		JNIEnv *env, jobject thiz)
{
	cpld_bin_path[0] = '\0';
}
