/*
 * Stands in for the firmware flasher of the Halogen2 scan engines, a device, for Halogen2Updater.
 * The engine holds its versions in the Java system properties H2Update.appl.version and
 * H2Update.cpld.version (see flasher.h).
 */
#define FLASHER "H2Update"
#include "flasher.h"
