/*
 * Calls Chirper and WifiBeeper directly, with no service running. Each play call must still return
 * true after its tone has been generated again or released, and the audio written for a tone is
 * checked for a repeat.
 */
package com.belnozo.notification;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The feedback tones are built, rebuilt and played again. */
@RunWith(RobolectricTestRunner.class)
public class TonesTest {

	@Test
	public void chirpRebuiltWhilePlayingPlaysAgain() {
		assertTrue(Chirper.generateChirp(2500, 35));
		assertTrue(Chirper.playChirp(50));
		// The chirp is generated a second time after it was just played, and the play that follows
		// must still succeed.
		assertTrue(Chirper.generateChirp(3000, 35));
		assertTrue(Chirper.playChirp(50));
	}

	@Test
	public void wifiBeepRebuiltOrReleasedWhilePlayingPlaysAgain() {
		assertTrue(WifiBeeper.generateTone(2300, 100, 20, 2));
		assertTrue(WifiBeeper.playBeep(50));
		assertTrue(WifiBeeper.generateTone(2400, 100, 20, 2));
		assertTrue(WifiBeeper.playBeep(50));
		// After release, generateTone must build the beep again before the next playBeep can
		// succeed.
		WifiBeeper.release();
		assertTrue(WifiBeeper.generateTone(2400, 100, 20, 2));
		assertTrue(WifiBeeper.playBeep(50));
	}

	@Test
	public void wifiToneWithoutIntervalRepeatsTheWholeTone() {
		List<byte[]> written = new ArrayList<>();
		// The Robolectric shadow passes each buffer written to an AudioTrack to this listener, and
		// the test takes the first write as the whole tone.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> written.add(data));
		assertTrue(WifiBeeper.generateTone(1000, 100, 0, 2));
		byte[] pcm = written.get(0);
		// With 0 as the third argument and 2 as the last, the first half of the buffer must equal
		// the second half, so the tone is written twice back to back.
		assertArrayEquals(Arrays.copyOf(pcm, pcm.length / 2), Arrays.copyOfRange(pcm, pcm.length / 2, pcm.length));
	}
}
