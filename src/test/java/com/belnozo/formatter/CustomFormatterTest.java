package com.belnozo.formatter;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.belnozo.interfaces.scanner.sdk.decode.IReadActionListener;
import com.belnozo.service.ServiceTestBase;
import com.belnozo.stubs.ExternalFormatterStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** External formatting: property 262144 binds the formatter app, whose answers are delivered. */
public class CustomFormatterTest extends ServiceTestBase {

	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	@Test
	public void labelsComeBackAsTheFormatterAppFormattedThem() throws Exception {
		ExternalFormatterStandIn.install(true);
		mSdk.setPropertyInt(262144, 1);
		mSdk.setPropertyString(38, "<");
		mSdk.commitProperties();
		shadowOf(getMainLooper()).idle();
		List<String> read = new CopyOnWriteArrayList<>();
		mSdk.addReadActionListener(new IReadActionListener.Stub() {
			@Override
			public void onRead(String text, byte[] rawData, int symbology) {
				read.add(text);
			}
		});
		// letters go back through the standard formatter (prefix added), digits straight to delivery
		decode("9906\t0\t]A0\tABC\n");
		await(() -> read.size() == 1);
		decode("9906\t0\t]A0\t123\n");
		await(() -> read.size() == 2);
		assertEquals(List.of("<[ABC]", "[123]"), read);
	}

	/** Puts the label in front of the engine and starts a decode. */
	private void decode(String label) throws Exception {
		File f = mFolder.newFile();
		Files.writeString(f.toPath(), label);
		System.setProperty("scanner.labels", f.getPath());
		mSdk.startDecode(5000);
	}
}
