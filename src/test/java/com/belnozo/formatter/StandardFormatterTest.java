package com.belnozo.formatter;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.net.wifi.WifiConfiguration;

import com.belnozo.decode.BarcodeID;
import com.belnozo.provider.PropertyMonitor;
import com.belnozo.scanner.ScannerResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The per-symbology conversions of the native formatting library, through StandardFormatter's
 * scannerResultsReady as the scanner calls it. Expected values are worked out from the standards.
 */
@RunWith(RobolectricTestRunner.class)
public class StandardFormatterTest {

	private final List<String> delivered = new ArrayList<>();
	private PropertyMonitor monitor;

	@Before
	public void setUp() {
		Context ctx = RuntimeEnvironment.getApplication();
		monitor = PropertyMonitor.getInstance();
		monitor.init(ctx, 6, 1);
		Formatter.getInstance().setPropertyInt(37, 0);	// no label identifier
		Formatter.getInstance().setPropertyInt(24, 0);	// control characters kept
		monitor.fillTempValues(38, "");	// prefix
		monitor.fillTempValues(39, "");	// suffix
		StandardFormatter.getInstance().init(Formatter.getInstance(), new IFormatterListener() {
			public void formatterResultsReady(ArrayDeque<FormattedResult> results) {
				for (FormattedResult r : results)
					delivered.add(r.getBarcodeType() + " " + r.getData());
			}
			public void confirmInitialization() { }
			public void onFormatterFailure(int error) { }
			public void onWifiConfigurationReady(WifiConfiguration wifiConfiguration) { }
		}, ctx);
	}

	private List<String> format(Object... typesAndData) {
		ArrayDeque<ScannerResult> labels = new ArrayDeque<>();
		for (int i = 0; i < typesAndData.length; i += 2) {
			ScannerResult r = new ScannerResult();
			r.setBarcodeType((BarcodeID) typesAndData[i]);
			r.setAIMid("]A0".getBytes());
			r.setRawData(((String) typesAndData[i + 1]).getBytes());
			r.setBarcodeLength(r.getRawData().length);
			labels.add(r);
		}
		delivered.clear();
		StandardFormatter.getInstance().scannerResultsReady(labels);
		return delivered;
	}

	private void set(int... idsAndValues) {
		for (int i = 0; i < idsAndValues.length; i += 2)
			monitor.fillTempValues(idsAndValues[i], idsAndValues[i + 1]);
	}

	/**
	 * The rules around the conversions: a Code 39 label outside its length range (288..289 = 2..4,
	 * mode 290 = 3) is dropped; GS becomes the substitute (44), other control characters go (24),
	 * the AIM identifier (37 = 2) comes before the data, and the prefix and suffix wrap it all.
	 */
	@Test
	public void lengthIdentifierAndAffixes() {
		set(288, 2, 289, 4, 290, 3);
		monitor.fillTempValues(44, "|");
		monitor.fillTempValues(38, "<");
		monitor.fillTempValues(39, ">");
		Formatter.getInstance().setPropertyInt(24, 1);
		Formatter.getInstance().setPropertyInt(37, 2);
		assertEquals(Arrays.asList("CODE39 <]A0ABC>", "GS1_128 <]A00112|34>"),
				format(BarcodeID.CODE39, "ABCDE", BarcodeID.CODE39, "ABC", BarcodeID.GS1_128, "0112\u001d34\u0007"));
	}

	/**
	 * Code 32 on (272) and full ASCII on (261). 0CSSBD in base 32 (B=10, C=11, D=12, S=24) is
	 * 12345676: code 01234567, check (0+2+4+6) + (2+6+1+5 from 1,3,5,7 doubled) = 26, mod 10 = 6.
	 * 0CSSBF (F=13) ends in 7, a failed check: the label stays Code 39. +H+I/A is "hi!".
	 */
	@Test
	public void code39Family() {
		set(272, 1, 258, 0, 261, 1);
		assertEquals(Arrays.asList("CODE32 A012345676", "CODE39 0CSSBF", "CODE39_FULLASCII hi!"),
				format(BarcodeID.CODE39, "0CSSBD", BarcodeID.CODE39, "0CSSBF", BarcodeID.CODE39, "+H+I/A"));
	}

	/**
	 * UPC-E to UPC-A (1292) keeping check and number system (1282, 1283): 0 123456 5 ends in 6,
	 * so 0 12345 0000 6 5; an add-on follows the expanded body.
	 */
	@Test
	public void upceExpandsToUpca() {
		set(1292, 1, 1284, 0, 1282, 1, 1283, 1);
		assertEquals(Arrays.asList("UPCA 012345000065", "UPCA_ADDON2 01234500006512"),
				format(BarcodeID.UPCE, "01234565", BarcodeID.UPCE_ADDON2, "0123456512"));
	}

	/**
	 * Check verified (770) and not sent (771), start/stop not sent (773). A40156+B: A=16,
	 * 4+0+1+5+6=16, +=15, B=17, total 64 = 4 x 16. With - (10) the total is 59 and the label is
	 * dropped while the formatter owns the check (owner 2, as ScannerController gives it).
	 */
	@Test
	public void codabarCheckAndStartStop() {
		set(770, 1, 771, 0, 773, 0);
		monitor.getDecodingProperty(770).setOwner(2);
		assertEquals(Arrays.asList("CODABAR 40156"),
				format(BarcodeID.CODABAR, "A40156+B", BarcodeID.CODABAR, "A40156-B"));
	}

	/**
	 * ISSN (1301) and ISBN (1300) from EAN-13. 978030640615: 0x10+3x9+0x8+6x7+4x6+0x5+6x4+1x3+5x2
	 * = 130, 11 - 130 mod 11 = 2; 978080442957: 72+28+24+10+36+15+14 = 199, 11 - 1 = 10, X.
	 * 977 0317847 00: 0x8+3x7+1x6+7x5+8x4+4x3+7x2 = 120, 11 - 10 = 1. Australia Post FCC 59,
	 * DPID 32211324, customer bars 01 12 02 10 read with the N table: 1 5 2 3.
	 */
	@Test
	public void booklandIssnAndAusPost() {
		set(1300, 1, 1301, 1);
		assertEquals(Arrays.asList("EAN13_ISBN 0306406152", "EAN13_ISBN 080442957X", "EAN13_ISSN 03178471",
				"POSTAL_AUSTRALIAN 59322113241523"),
				format(BarcodeID.EAN13, "9780306406157", BarcodeID.EAN13, "9780804429573",
						BarcodeID.EAN13, "9770317847001", BarcodeID.POSTAL_AUSTRALIAN, "593221132401120210"));
	}
}
