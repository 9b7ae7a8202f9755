/*
 * Stands in for the external formatter app (package com.belnozo.externalformatter, another app on
 * the device): its service answers the action named after IExternalFormatter. Its formatting rule:
 * the data of every barcode it is given is wrapped in square brackets, "ABC" becomes "[ABC]".
 * A barcode whose data is all digits then goes straight to delivery (the listener's
 * ...ToController), any other goes back to the scanner's standard formatter (...ToStandardFormatter),
 * which still applies the scanner's own formatting; each of the two answers goes out, empty or not.
 * install is the host's part: it installs the app.
 */
package com.belnozo.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.IBinder;
import android.os.RemoteException;

import com.belnozo.interfaces.scanner.server.IExternalFormatter;
import com.belnozo.interfaces.scanner.server.IExternalFormatterResponseListener;
import com.belnozo.interfaces.scanner.server.formatter.ExternalBarcode;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ExternalFormatterStandIn extends Service {

	private static final String PACKAGE = "com.belnozo.externalformatter";
	private static final String PERMISSION = "com.belnozo.permission.EXTERNAL_FORMATTER";

	private final IExternalFormatter.Stub mBinder = new IExternalFormatter.Stub() {
		@Override
		public void notifyStartScanSession() {
			// the rule keeps nothing from one session to the next
		}

		@Override
		public void notifyStopScanSession() {
		}

		@Override
		public void notifyDecodingResult(ExternalBarcode[] barcodes, IExternalFormatterResponseListener listener)
				throws RemoteException {
			List<ExternalBarcode> toStandard = new ArrayList<>();
			List<ExternalBarcode> toController = new ArrayList<>();
			for (ExternalBarcode b : barcodes) {
				String data = new String(b.getRawData(), 0, b.getLength(), StandardCharsets.ISO_8859_1);
				byte[] wrapped = ("[" + data + "]").getBytes(StandardCharsets.ISO_8859_1);
				(data.matches("[0-9]+") ? toController : toStandard)
						.add(new ExternalBarcode(wrapped, b.getAIMid(), b.getBarcodeType(), wrapped.length));
			}
			listener.notifyExternalFormattedBarcodeToStandardFormatter(toStandard.toArray(new ExternalBarcode[0]));
			listener.notifyExternalFormattedBarcodeToController(toController.toArray(new ExternalBarcode[0]));
		}
	};

	/** The formatter's binder, for the scanner service that binds it. */
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * The host's part: installs the formatter app, signed with the certificate of
	 * com.belnozo.service, with this service answering the action. With holdsPermission the app
	 * holds com.belnozo.permission.EXTERNAL_FORMATTER and bindService reaches this service;
	 * without it, the permission is requested but not granted and the host refuses the bind.
	 */
	public static void install(boolean holdsPermission) {
		Application app = RuntimeEnvironment.getApplication();
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		PackageInfo service = pm.getInternalMutablePackageInfo(app.getPackageName());
		service.signatures = new Signature[] { new Signature("5ca9") }; // one certificate signs both
		PackageInfo info = new PackageInfo();
		info.packageName = PACKAGE;
		info.signatures = service.signatures;
		info.requestedPermissions = new String[] { PERMISSION };
		info.requestedPermissionsFlags = new int[] { holdsPermission ? PackageInfo.REQUESTED_PERMISSION_GRANTED : 0 };
		pm.installPackage(info);
		Intent intent = new Intent(IExternalFormatter.class.getName()).setPackage(PACKAGE);
		ComponentName name = new ComponentName(PACKAGE, ExternalFormatterStandIn.class.getName());
		pm.addServiceIfNotPresent(name);
		pm.addIntentFilterForService(name, new IntentFilter(intent.getAction()));
		if (holdsPermission) {
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name,
					Robolectric.setupService(ExternalFormatterStandIn.class).onBind(intent));
		} else {
			shadowOf(app).declareActionUnbindable(intent.getAction());
		}
	}
}
