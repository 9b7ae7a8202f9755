/*
 * Builds at most one Scanner driver for the chosen engine type and hands the same instance back
 * until forgetScanner() clears it.
 */
package com.belnozo.scanner;

import android.content.Context;

import com.belnozo.device.DeviceType;
import com.belnozo.device.info.SYSTEM;
import com.belnozo.util.Logger;

public class ScannerFactory {
	
	public static Scanner sScanner = null;
	
	public static Scanner createScanner(final int scannerType, final IScannerListener scannerListener, final Context ctx) {

        // Once an instance exists it is returned as is, even when scannerType, listener or context
        // differ from the first call.
        if (sScanner != null) {
            return sScanner;
        }
		
		try {
			switch (scannerType) {
			
			case 6: {
				sScanner = new HalogenScanner(scannerListener, ctx, false);
				break;
			}
			
			case 7:
			case 13: {
				sScanner = new HalogenScanner2(scannerListener, ctx, true);
				break;
			}
			
			case 8: {
				sScanner = new TungstenScanner(scannerListener, ctx);
				break;
			}
			
			case 9: {
				sScanner = new DigimarcScanner(scannerListener, ctx, false);
				break;
			}
			
			case 10:
			case 14: {
				sScanner = new DigimarcScanner2(scannerListener, ctx, true);
				break;
			}
			
			case 15: {
				sScanner = new NeonScanner(scannerListener, ctx);
				break;
			}

            case 16: {
                sScanner = new FireFlyElScanner(scannerListener, ctx);
                break;
            }

            case 17: {
				// Type 17 chooses its driver by device model, using FireFlyHeScannerM10 only on
				// DL35.
				if (DeviceType.DL35 == SYSTEM.DEVICE_MODEL) {
					sScanner = new FireFlyHeScannerM10(scannerListener, ctx);
				} else {
					sScanner = new FireFlyHeScanner(scannerListener, ctx);
				}
				break;
			}

			case 18: {
				sScanner = new HalogenScanner2DL(scannerListener, ctx, true);
				break;
			}
			
			default:{
				// Unknown types leave sScanner null, so the method returns null.
				Logger.wtf("DL-ScannerFactory", "Passed Scanner type is unknown!");
                break;
			}
			
			}
		
			return sScanner;
			
		} catch(Throwable excpt) {
			// A constructor that throws never completes the assignment, so sScanner stays null and
			// the next call tries again.
			Logger.e("DL-ScannerFactory", "Scanner creation failed!", excpt);
			return null;
		}
		
	}

    /**
     * Only drops the reference; the old instance is neither closed nor deinitialized here.
     */
    public static void forgetScanner() {
        sScanner = null;
    }
}
