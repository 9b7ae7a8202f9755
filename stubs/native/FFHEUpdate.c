/*
 * Stands in for the firmware flasher of the FireFly scan engines, a device, for FireFlyHeUpdater
 * (AbstractUpdater's natives, in flasher.h, which also names the settings) and FireFlyElUpdater.
 */
#include "flasher.h"

JNIEXPORT jboolean JNICALL Java_com_belnozo_scanner_updater_FireFlyElUpdater_native_1isApplUpdateRequired(
		JNIEnv *env, jobject thiz, jstring mandatory, jintArray compatibilityIds)
{
	return update_required(env, APPL_VERSION, mandatory);
}

JNIEXPORT jboolean JNICALL Java_com_belnozo_scanner_updater_FireFlyElUpdater_native_1updateScanEngineAppl(
		JNIEnv *env, jobject thiz, jstring applPath)
{
	return flash(env, thiz, APPL_VERSION, applPath);
}

JNIEXPORT void JNICALL Java_com_belnozo_scanner_updater_FireFlyElUpdater_native_1finalizeUpdate(
		JNIEnv *env, jobject thiz)
{
	cpld_bin_path[0] = '\0';
}
