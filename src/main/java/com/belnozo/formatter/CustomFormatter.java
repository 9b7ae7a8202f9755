/*
 * Routes decoded barcodes through an optional external formatting service bound over AIDL, and
 * feeds the service's answers back into the local pipeline. One shared instance, after init, acts
 * as the scanner listener. Scan start, scan stop and results go to the bound service only while
 * the property read with 262144 equals 1, and results must also pass permission and signature
 * checks on the external package. The service answers through the Stub callbacks, which turn its
 * barcodes either into ScannerResult items for the StandardFormatter or into FormattedResult items
 * for the controller. A lost or refused binding writes 0 to that property, so forwarding stops.
 */
package com.belnozo.formatter;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.widget.Toast;

import com.belnozo.decode.BarcodeID;
import com.belnozo.interfaces.scanner.server.IExternalFormatter;
import com.belnozo.interfaces.scanner.server.IExternalFormatterResponseListener;
import com.belnozo.interfaces.scanner.server.formatter.ExternalBarcode;
import com.belnozo.provider.PropertyMonitor;
import com.belnozo.scanner.IScannerListener;
import com.belnozo.scanner.ScannerResult;
import com.belnozo.util.Logger;

import java.util.ArrayDeque;

/**
 * The CustomFormatter module takes care of {@link IExternalFormatterResponseListener.Stub} implementation. 
 * It also provides methods to bind/unbind service through the external formatter controller API and handles 
 * the bound service disconnection. It works as Barcode Dispatcher. When the Formatter Plug-In is
 * enabled and a Scanner decodes a valid barcode, this module communicates with the plugin
 * through {@link IExternalFormatter} interface for the encoding of the decoded data.
 */
public class CustomFormatter extends IExternalFormatterResponseListener.Stub
		implements
			ServiceConnection,
			IScannerListener {

	static {
		// Runs once when the class loads, so the tag exists before any instance logs under it.
		Logger.registerTag("DL-CustomFormatter");
	}

	/**
	 * Created lazily; getInstance is synchronized, so concurrent first calls still create only one
	 * instance.
	 */
	private static CustomFormatter INSTANCE = null;

	/**
	 * These collaborators are static and stay null until init runs; every listener callback
	 * dereferences them, so init must come before any other use of the instance.
	 */
	private static IFormatter mFormatter = null;
	private static StandardFormatter mStandardFormatter = null;
	private static IFormatterListener mController = null;
	private static PropertyMonitor mPropertyMonitor = null;
	private static Context mContext = null;

	private static boolean amIinitialized = false;
	/**
	 * Becomes true when bindService accepts the binding, and false again after a successful
	 * unbind; bind and unbind consult it so neither runs twice.
	 */
	private static boolean serviceBound = false;

	/**
	 * Null until onServiceConnected and again after onServiceDisconnected.
	 */
	private IExternalFormatter mExtFormattingService = null;
	/**
	 * Set in init from the context; used for the permission and signature checks on the external
	 * package.
	 */
	private PackageManager mPackageManager;

	private CustomFormatter() {

	}

	/**
	 * Get the instance of this class (singleton).
	 * */
	public static synchronized CustomFormatter getInstance() {

		if (INSTANCE == null) {
			INSTANCE = new CustomFormatter();
		}

		return INSTANCE;
	}

	/**
	 * Initialize the instance of this class
	 * 
	 * @param formatter
	 *            a reference to {@link IFormatter}.
	 * @param stdFormatter
	 *            a reference to {@link StandardFormatter}.
	 * @param controller
	 *            a referente to {@link IFormatterListener}.
	 * @param ctx
	 *            a reference to {@link Context}.
	 * */
	public synchronized void init(IFormatter formatter,
			StandardFormatter stdFormatter, IFormatterListener controller,
			Context ctx) {

		// do not use this object with Formatter not initialized
		amIinitialized = true;

		mFormatter = formatter;
		mStandardFormatter = stdFormatter;
		mController = controller;
		// The PropertyMonitor singleton is what every callback reads to decide whether external
		// formatting is on.
		mPropertyMonitor = PropertyMonitor.getInstance();

		// confirm the correct initialization
		mController.confirmInitialization();

		// initialize Context for Service bind/unbind
		mContext = ctx;
		// get PackageManager for Permission and the signature check
		mPackageManager = mContext.getPackageManager();
	}

	/**
	 * @see ServiceConnection
	 */
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// get the binded service proxy
		mExtFormattingService = IExternalFormatter.Stub.asInterface(service);
		// Generated asInterface returns null for a null binder; the binding itself stays
		// registered, so serviceBound stays as bindExternalFormatter set it.
		if (mExtFormattingService != null) {
			Logger.v("DL-CustomFormatter",
					"onServiceConnected() service discovered " + name);
		} else {
			Logger.d("DL-CustomFormatter",
					"onServiceConnected() failed to " + name);
		}
	}

	/**
	 * @see ServiceConnection
	 */
	@Override
	public void onServiceDisconnected(ComponentName name) {
		Logger.v("DL-CustomFormatter",
				"onServiceDisconnected() service destroyed " + name);
		// Clears the proxy; the binding stays registered until unbindExternalFormatter, so the
		// flag stays set.
		mExtFormattingService = null;
		// The feature is switched off and the user warned only if it was still on; if the property
		// already reads 0, the disconnection is only logged.
		if (1 == mPropertyMonitor
				.getPropertyInt(262144)) {
			disableExternalFormatter();
			Toast.makeText(
					mContext,
					"Extenal Formatter service disconnected. Custom formatting feature will be disabled!",
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Permission check for external service binding
	 * */
	private boolean checkPermission() {
		// True only when the external package holds the custom permission; scannerResultsReady
		// requires this before sending any data.
		return (PackageManager.PERMISSION_GRANTED == mPackageManager
				.checkPermission("com.belnozo.permission.EXTERNAL_FORMATTER",
						"com.belnozo.externalformatter"));
	}

	/**
	 * Signature check for external service binding
	 * */
	private boolean checkSignature() {
		// SIGNATURE_MATCH needs both packages installed and signed with the same certificates; any
		// other result, including an unknown package, fails the check.
		return (PackageManager.SIGNATURE_MATCH == mPackageManager
				.checkSignatures("com.belnozo.service",
						"com.belnozo.externalformatter"));
	}

	/**
	 * Find a service which implements the desired interface and bind it.
	 * */
	public void bindExternalFormatter() {
		Logger.v("DL-CustomFormatter", "bindExternalFormatter with serviceBound "
				+ serviceBound);
		//start binding the service only if it wasn't bound yet
		if (!serviceBound) {
			// The action is the interface's fully qualified name and the intent is limited to one
			// package, so only a service in that package can match.
			Intent intent = new Intent(IExternalFormatter.class.getName());
			intent.setPackage("com.belnozo.externalformatter");
			try {
				// True means the binding was accepted and stays registered until unbound.
				if (mContext.bindService(intent, this, Context.BIND_AUTO_CREATE)) {
					serviceBound = true;
					return;
				}
				else {
					// A refused binding switches the feature off in the properties, so the scanner
					// callbacks stop trying to forward.
					disableExternalFormatter();
				}
			} catch (Exception e) {
				// A thrown error, such as a SecurityException from bindService, is handled like a
				// refused binding.
				Logger.e("DL-CustomFormatter",
						"Cannot bindService the External formatter service", e);
				e.printStackTrace();
				disableExternalFormatter();
			} 
		} else {
			Logger.d("DL-CustomFormatter", "CustomFormatter already bound!");
		}
	}

	/**
	 * Unbind the service
	 * */
	public void unbindExternalFormatter() {
		Logger.v("DL-CustomFormatter",
				"unbindExternalFormatter with serviceBound " + serviceBound);
		//unbind the service only if it was already bound before
		if (serviceBound) {
			try {
				mContext.unbindService(this);
				// Cleared only when unbindService returns normally; after an exception the flag
				// stays true.
				serviceBound = false;
			} catch (Exception e) {
				Logger.e("DL-CustomFormatter",
						"Cannot unbindService the External formatter service", e);
				e.printStackTrace();
			}
		} else {
			Logger.d("DL-CustomFormatter", "CustomFormatter already unbound!");
		}
	}
	
	/**
	 * Disable the use of Custom Formatter Plug In
	 * */
	private void disableExternalFormatter() {
        // disable permanently the use of the formatter controller on property side
        mPropertyMonitor
                .fillTempValues(262144, 0);
        // Commits the staged 0; the gates in the scanner callbacks compare this same property
        // against 1.
        mPropertyMonitor.toStorage();
	}

	/**
	 * @see com.belnozo.scanner.IScannerListener#scannerResultsReady(ArrayDeque) */
	@Override
	public void scannerResultsReady(ArrayDeque<ScannerResult> result) {
		// Results go out only when the property equals 1 and both package checks pass; otherwise
		// they are logged and dropped, and they are not handed to the standard formatter.
		if (1 == mPropertyMonitor
				.getPropertyInt(262144)) {
			if (checkPermission() && checkSignature()) {
				try {	
					// Drains the deque into an array and passes this object as the listener for
					// the service's answer.
					ExternalBarcode[] externalBarcodes = prepareForExternalFormat(result);
					// and give the data to the external formatter
					mExtFormattingService.notifyDecodingResult(externalBarcodes, this);

				} catch (Exception e) {
					// A proxy that is still null because no connection exists, or a remote
					// failure, ends up here; the batch is lost.
					Logger.e("DL-CustomFormatter",
							"Cannot notifyDecodingResult to External formatter",
							e);
					e.printStackTrace();
				}
			} else {
				Logger.e("DL-CustomFormatter",
						"Permission not granted or invalid signature!");
			}
		} else {
			Logger.e(
					"DL-CustomFormatter",
					"scannerResultsReady called with External Formatter disabled!");
		}
	}

	/**
	 * @see com.belnozo.scanner.IScannerListener#onScannerFailure(int) */
	@Override
	public void onScannerFailure(int error) {
		// Failures skip the external service and go straight to the standard formatter.
		mStandardFormatter.onScannerFailure(error);
	}

	/**
	 * @see com.belnozo.scanner.IScannerListener#startDecode() */
	@Override
	public void startDecode() {
		// communicate that a new scan session is started only if the external formatter is enabled
		if (1 == mPropertyMonitor
				.getPropertyInt(262144)) {
			try {
				// Any exception, including a null proxy when no binding exists, is only logged.
				mExtFormattingService.notifyStartScanSession();
			} catch (Exception e) {
				Logger.e("DL-CustomFormatter",
						"startDecode: no binding with external formatter!");
			}
		} else {
			Logger.d("DL-CustomFormatter",
					"startDecode called with External Formatter disabled!");
		}
	}

	/**
	 * @see com.belnozo.scanner.IScannerListener#stopDecode() */
	@Override
	public void stopDecode() {
		// communicate that the current scan session is stopped only if the
		// external formatter is enabled
		if (1 == mPropertyMonitor
				.getPropertyInt(262144)) {
			try {
				// As in startDecode, a missing binding only produces a log entry.
				mExtFormattingService.notifyStopScanSession();
			} catch (Exception e) {
				Logger.e("DL-CustomFormatter",
						"stopDecode: no binding with external formatter!");
			}
		} else {
			Logger.d("DL-CustomFormatter",
					"stopDecode called with External Formatter disabled!");
		}
	}

	/**
	 * Convert the ArrayDeque<ScannerResult> to the prepared external format. Prepared for the FormattingService
	 * @param 	result 
	 * 			the structure coming from the Scanner.
	 * @return 	the Symbology encoding list.
	 */
	private ExternalBarcode[] prepareForExternalFormat(
			ArrayDeque<ScannerResult> result) {

		// Sized before draining: poll removes each entry, so the caller's deque is empty
		// afterwards. For example, three results give a three-element array in scan order.
		ExternalBarcode[] externalBarcodes = new ExternalBarcode[result.size()];

		for (int i = 0; i < externalBarcodes.length; i++) {
			ScannerResult rawResult = result.poll();

			// The type crosses the process boundary as its user property ID; fromUserPropertyID
			// maps it back when the answer returns.
			externalBarcodes[i] = new ExternalBarcode(rawResult.getRawData(), rawResult.getAIMid(), rawResult
					.getBarcodeType().getUserPropertyID(), rawResult.getBarcodeLength());
		}

		return externalBarcodes;
	}

	/**
	 * Convert the Symbology encoding raw results to prepared for StandardFormatter format.
	 * @param 	result 
	 * 			the list returned from the Formatting Service.
	 * @return 	the prepared for StandardFormatter list.
	 */
	private ArrayDeque<ScannerResult> prepareForStandardFormat(
			ExternalBarcode[] result) {
		// Rebuilds ScannerResult entries field by field, in array order; an empty array gives an
		// empty deque.
		ArrayDeque<ScannerResult> scannerResults = new ArrayDeque<ScannerResult>();

		for (int i = 0; i < result.length; i++) {
			ScannerResult scannerResult = new ScannerResult();
			scannerResult.setRawData(result[i].getRawData());
			scannerResult.setAIMid(result[i].getAIMid());
			scannerResult.setBarcodeType(BarcodeID.fromUserPropertyID(result[i]
					.getBarcodeType()));
			scannerResult.setBarcodeLength(result[i].getLength());

			scannerResults.add(scannerResult);
		}

		return scannerResults;
	}

	/**
	 * Convert the Symbology encoding raw results to prepared for Controller format.
	 * @param result
	 *            the structure coming from the Formatting Service
	 * @return 	the prepared for Controller list.
	 */
	private ArrayDeque<FormattedResult> prepareForController(ExternalBarcode[] result) {

		ArrayDeque<FormattedResult> formattedResults = new ArrayDeque<FormattedResult>();

		for (int i = 0; i < result.length; i++) {
			// convert external barcode type ID to BarcodeID
			BarcodeID type = BarcodeID.fromUserPropertyID(result[i]
					.getBarcodeType());
			// to be checked: apply for all protocols? should be sent by the
			// External Formatter?
			String data = mFormatter.applySymbologyEncoding(type,
					result[i].getRawData(), result[i].getLength());
			// unformatted text is the trimmed encoded data
			String unformattedText = data.trim();

			// Stores the raw bytes, the encoded string and its trimmed form. For example, encoded
			// data " 123 " gives unformattedText "123".
			FormattedResult outFormattedResult = new FormattedResult(type,
					result[i].getRawData(), data, unformattedText);

			formattedResults.add(outFormattedResult);
		}

		return formattedResults;
	}
	
	/**
	 * External formatter service send the Formatted results to the Standard Formatter.
	 * @param result the structure prepared by the External formatter.
	 * 
	 * */
	public void notifyExternalFormattedBarcodeToStandardFormatter(
			ExternalBarcode[] result) {
		
		// checkCallingPermission checks the binder caller and returns denied when no incoming IPC
		// is being handled, so only a remote caller holding the permission gets past. An empty
		// array is ignored without a log entry.
		if (mContext.checkCallingPermission("com.belnozo.permission.EXTERNAL_FORMATTER") !=  PackageManager.PERMISSION_GRANTED) {
			Logger.d("DL-CustomFormatter", "notifyExternalFormattedBarcodeToStandardFormatter caller has not granted the required permissions");
		} else if (result.length != 0) {
			ArrayDeque<ScannerResult> scannerResults = prepareForStandardFormat(result);
			if (scannerResults.size() > 0) {
				// The standard formatter receives these as if they had come straight from the
				// scanner.
				mStandardFormatter.scannerResultsReady(scannerResults);
			} else {
				Logger.d("DL-CustomFormatter", "External Formatter result void afrer prepareForStandardFormat()");
			}
		}
	}

	/**
	 * External formatter service send the Formatted results to the external Controller.
	 * @param result the structure prepared by the External formatter.
	 * 
	 * */
	public void notifyExternalFormattedBarcodeToController(
			ExternalBarcode[] result) {
		
		// Same caller permission gate as the standard-formatter path.
		if (mContext.checkCallingPermission("com.belnozo.permission.EXTERNAL_FORMATTER") !=  PackageManager.PERMISSION_GRANTED) {
			Logger.d("DL-CustomFormatter", "notifyExternalFormattedBarcodeToStandardFormatter caller has not granted the required permissions");
		} else if (result.length != 0) {
			// Unlike the standard path, each barcode is symbology-encoded locally with mFormatter
			// before it reaches the controller.
			ArrayDeque<FormattedResult> formattedResults = prepareForController(result);
			if (formattedResults.size() > 0) {
				mController.formatterResultsReady(formattedResults);
			} else {
				Logger.d("DL-CustomFormatter", "External Formatter result void afrer prepareForController()");
			}
		}
	}

	/**
	 * @see com.belnozo.interfaces.scanner.server.IExternalFormatterResponseListener#disableSupportForSymbology(int)
	 */
	@Override
	public void disableSupportForSymbology(int barcodeType) {
	}

}
