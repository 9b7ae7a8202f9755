/*
 * Stands in for the firmware flasher of the Halogen2 scan engines, a device, for Halogen2Updater:
 * AbstractUpdater's natives, in flasher.h, which also names the settings.
 */
#include "flasher.h"
