package com.belnozo.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;

import com.belnozo.service.ServiceTestBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * Good-read and partial-read sounds that do not play: the audio focus is given back, and a chirp
 * refused focus is not asked for again.
 */
public class AudioFocusTest extends ServiceTestBase {

	private static final String ABC = "9906\t0\t]A0\tABC", DEF = "9906\t0\t]A0\tDEF";

	@Test
	public void focusIsGivenBackAndARefusedChirpIsDropped() throws Exception {
		AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		// the configured sound cannot be played
		assertEquals(0, mSdk.setPropertyString(48, "file:///sdcard/missing.ogg"));
		commit(51, 2);
		labels(ABC);
		mSdk.startDecode(3000);
		await(() -> mEvents.contains("read ABC") && shadowOf(audio).getLastAudioFocusRequest() != null);
		await(() -> shadowOf(audio).getLastAbandonedAudioFocusListener() != null);

		// multiscan of 2 with focus refused: the first label chirps
		shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
		commit(80, 1, 81, 2);
		labels(ABC, DEF);
		mSdk.startDecode(3000);
		await(() -> mEvents.contains("read DEF"));
		Thread.sleep(500);
		Object request = shadowOf(audio).getLastAudioFocusRequest();
		Thread.sleep(100);
		assertSame(request, shadowOf(audio).getLastAudioFocusRequest());
	}
}
