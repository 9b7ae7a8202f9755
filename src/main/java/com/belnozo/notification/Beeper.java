/*
 * Plays repeated sine-wave beeps on Android by synthesising 16-bit mono PCM and loading it into a
 * static-mode AudioTrack. All state is static and shared by every caller. generateTone must
 * succeed before playBeep or stopBeep do anything, and release frees the track until generateTone
 * is called again. internalLock guards generation, play, stop and release, but the null and
 * isPlaying checks run before locking. The playback-marker listener clears isPlaying when the
 * clip ends.
 */
package com.belnozo.notification;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.AudioTrack.OnPlaybackPositionUpdateListener;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class Beeper {
	private static final String DLTAG = "DL-Beeper";
	/**
	 * GAIN works out to 10^-0.285, about 0.519, and is the largest amplitude playBeep ever sets.
	 */
	private static final double LOG_MIN_MULTIPLIER = -10.0 * 0.0285;
	private static final double GAIN = Math.pow(10.0, LOG_MIN_MULTIPLIER);
	private static final int SAMPLING_RATE = 44100;
	/**
	 * The last requested parameters, compared in generateTone so that an identical request reuses
	 * the existing track.
	 */
	private static double sReqDuration = 0;
	private static int sReqFreqOfTone = 0;
	private static double sReqInterval = 0;
	private static int sReqTimes = 0;
	/**
	 * Total clip length in seconds: tones plus intervals, then padded up to at least 0.1 s in
	 * generateSound.
	 */
	private static double sTotalDuration = 0;
	/**
	 * PCM output holding two bytes per sample, so its length is always 2 * sNumSamples.
	 */
	private static byte sGeneratedSnd[];
	private static int sNumSamples;
	private static float realVol = 0f;
	private static volatile boolean isPlaying = false;
	/**
	 * True right after a fresh write, so the first play skips reloadStaticData; playBeep sets it
	 * back to false.
	 */
	private static boolean firstTimePlaying;
	private static AudioTrack sAudioTrack;
	/**
	 * Reused between requests; generateTone clears it before refilling.
	 */
	private static ArrayList<SingleWave> sSoundFreqList = new ArrayList<SingleWave>();
	private static final Lock internalLock = new ReentrantLock();

	private static class SingleWave {

		double frequency;
		double duration;

		public SingleWave(double freq, double dur) {
			frequency = freq;
			duration = dur;
		}
	}

	/**
	 * Fills a sample array wave by wave, fading each wave in over its first 100 samples and out
	 * over its last 100, or over half of each when it is shorter than 200 samples, then converts
	 * it to little-endian 16-bit PCM. Example at 44100 Hz: a 50 ms tone takes ceil(2205) = 2205
	 * samples, with 0 to 99 ramping up, 100 to 2104 at full amplitude and 2105 to 2204 ramping
	 * down. Silent waves use frequency 0, so sin gives 0. Every loop stops at sNumSamples.
	 */
	private static void generateSound(List<SingleWave> listWaves) {

        int rampStart = 100;
        int rampEnd = 100;

        double samples[];
        int i = 0;

        // pad the sound to a minimum length of 0.1 s
        double safeDuration = 0.0;
        // Example: 0.06 s of requested sound gives 0.04 s of padding, so sTotalDuration becomes
        // 0.1 s, which is 4410 samples.
        if (sTotalDuration < 0.1) {
            safeDuration = 0.1 - sTotalDuration;
        }
        sTotalDuration += safeDuration;
        // The total is rounded up, so the array is never shorter than the summed durations.
        sNumSamples = (int) Math.ceil(sTotalDuration * SAMPLING_RATE);
        samples = new double[sNumSamples];
        sGeneratedSnd = null;
        sGeneratedSnd = new byte[2 * sNumSamples];

        int globalSampleIndex = 0;
        try {
            for (SingleWave singleWave : listWaves) {
                final int numNewSamples = (int) Math.ceil(singleWave.duration * SAMPLING_RATE);
                rampStart = rampEnd = Math.min(100, numNewSamples / 2);
                for (i = 0; i < rampStart && globalSampleIndex < sNumSamples; ++i) {
                    samples[globalSampleIndex++] = (Math.sin(singleWave.frequency * 2.0 * Math.PI * i / SAMPLING_RATE)) * i
                            / rampStart;
                }
                for (i = rampStart; i < numNewSamples - rampEnd && globalSampleIndex < sNumSamples; ++i) {
                    samples[globalSampleIndex++] = Math.sin(singleWave.frequency * 2.0 * Math.PI * i / SAMPLING_RATE);
                }
                // The multiplier (numNewSamples - i) / rampEnd falls from 1 towards 1 / rampEnd
                // across the last rampEnd samples.
                for (i = numNewSamples - rampEnd; i < numNewSamples && globalSampleIndex < sNumSamples; ++i) {
                    samples[globalSampleIndex++] = (Math.sin(singleWave.frequency * 2.0 * Math.PI * i / SAMPLING_RATE))
                            * (numNewSamples - i) / rampEnd;
                }
            }

            // was padding added?
            if (safeDuration > 0) {
                // A new double array already holds zeros, so this only writes silence explicitly
                // into the padded tail.
                for (i = 0; i < (sNumSamples - globalSampleIndex) && globalSampleIndex < sNumSamples; i++) {
                    samples[globalSampleIndex++] = 0.0;
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            Log.e(DLTAG, "ArrayIndexOutOfBoundsException " + "GlobalSampleIndex: " + globalSampleIndex + " MAX: "
                    + sNumSamples, e);
        }

		// convert to 16 bit pcm sound array
		// assumes the sample buffer is normalized.
		int idx = 0;
		// Example: 0.5 scales to 16383 (0x3FFF), stored as the bytes 0xFF then 0x3F. Values must
		// stay in -1..1, or the short cast wraps.
		for (double dVal : samples) {
			// scale to maximum amplitude
			short val = (short) ((dVal * 32767));
			// in 16 bit wav PCM, first byte is the low order byte
			sGeneratedSnd[idx++] = (byte) (val & 0x00ff);
			sGeneratedSnd[idx++] = (byte) ((val & 0xff00) >>> 8);
		}
	}

	/**
	 * @param freqOfTone
	 *            The frequency of tone in Hertz
	 * @param duration
	 *            The tone duration in milliseconds
	 * @param interval
	 *            The interval between tones in milliseconds
	 * @param times
	 *            The number of times to repeat the beep sound.
	 * @return true in case of success and false otherwise
	 */
	public static boolean generateTone(int freqOfTone, int duration, int interval, int times) {
		boolean result = false;

		// times equal to 0 passes this check; it builds an empty wave list, which padding turns
		// into 0.1 s of silence.
		if (freqOfTone <= 0 || times < 0) {
			return result;
		}

		// Cache hit: identical parameters and a live track return true without taking the lock or
		// regenerating.
		if ((sReqFreqOfTone == freqOfTone) && (sReqDuration == duration) && (sReqInterval == interval)
				&& (sReqTimes == times) && (sAudioTrack != null)) {
			result = true;

		} else {
			internalLock.lock();
			try {

				sTotalDuration = 0;
				sReqFreqOfTone = freqOfTone;
				sReqDuration = duration;
				sReqInterval = interval;
				sReqTimes = times;
				sSoundFreqList.clear();

				// Each repeat adds a tone and then a silent wave of the interval length; e.g.
				// times 3, 100 ms, 50 ms gives 0.45 s in total.
				for (int i = 0; i < sReqTimes; ++i) {
					sSoundFreqList.add(new SingleWave(sReqFreqOfTone, sReqDuration / 1000));
					sSoundFreqList.add(new SingleWave(0.0, sReqInterval / 1000));
					sTotalDuration += sReqDuration / 1000;
					sTotalDuration += sReqInterval / 1000;
				}
				generateSound(sSoundFreqList);

				try {
					// The previous track is released before a new one replaces it, so only one
					// static track exists at a time. Its marker can no longer fire, so a beep it
					// was playing counts as ended.
					if (sAudioTrack != null) {
						sAudioTrack.pause();
						sAudioTrack.stop();
						sAudioTrack.release();
						sAudioTrack = null;
						isPlaying = false;
					}

					// The buffer size is in bytes, two per 16-bit mono sample, and matches
					// sGeneratedSnd.length.
					sAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLING_RATE,
							AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, sNumSamples * 2,
							AudioTrack.MODE_STATIC);

					int status = sAudioTrack.write(sGeneratedSnd, 0, sGeneratedSnd.length);
					// Only these two error codes count as failure; any other return is taken as
					// the data being written.
					if ((status != AudioTrack.ERROR_INVALID_OPERATION) && (status != AudioTrack.ERROR_BAD_VALUE)) {
						result = true;
						firstTimePlaying = true;
					} else {
						Log.e(DLTAG, "generateTone write failed");
						// The track is dropped, so a retry with the same values builds it again.
						// Returning from inside the try still runs the finally block, so the lock
						// is released.
						sAudioTrack.release();
						sAudioTrack = null;
						return result;
					}

				} catch (IllegalArgumentException e) {
					result = false;
					Log.e(DLTAG, "generateTone IllegalArgumentException", e);
					return result;
				}
			} finally {
				internalLock.unlock();
			}
		}

		return result;
	}

	/**
	 * @param volume
	 *            The volume to play
	 * @return true in case of success and false otherwise
	 */
	public static boolean playBeep(int volume) {
		boolean playStatus = false;

		// Without a successful generateTone, or after release, this returns false.
		if (sAudioTrack == null) {
			Log.e(DLTAG, "playBeep with AudioTrack not initialized");
			return playStatus;
		}

		// A beep already in progress is not restarted; the call returns false.
		if (isPlaying) {
			return playStatus;
		}

		internalLock.lock();
		try {
			// Log-scaled volume, with volume expected from 0 to 100. Volume 100 gives log(1) = 0
			// and so GAIN, about 0.519. Volume 0 gives 0. Volume 50 gives about 0.519 * (1 -
			// 0.852), roughly 0.077.
			realVol = (float) (GAIN - (Math.log(101 - volume) / Math.log(101)) * GAIN);
			int volStatus = sAudioTrack.setStereoVolume(realVol, realVol);

			if (volStatus != AudioTrack.SUCCESS) {
				Log.e(DLTAG, "playBeep setStereoVolume failed");
				return playStatus;
			}

			// On later plays the static data is reloaded so playback restarts from the start of
			// the clip.
			if (!firstTimePlaying) {
				int status = sAudioTrack.reloadStaticData();
				if (status != AudioTrack.SUCCESS) {
					Log.e(DLTAG, "playBeep reloadStaticData failed");
					return playStatus;
				}
			}

			try {
				// The marker is placed one clip length past the current head, so it fires when
				// this play finishes; the listener then stops the track and clears isPlaying.
				sAudioTrack.setNotificationMarkerPosition(sAudioTrack.getPlaybackHeadPosition() + sNumSamples);
				sAudioTrack.setPlaybackPositionUpdateListener(new OnPlaybackPositionUpdateListener() {
					public void onMarkerReached(AudioTrack audio) {
						try {
							sAudioTrack.pause();
							sAudioTrack.stop();
							isPlaying = false;
						} catch (Exception ex) {
							Log.e(DLTAG, "onMarkerReached Exception");
						}
					}

					public void onPeriodicNotification(AudioTrack audio) {
					}
				});

				sAudioTrack.play();
				isPlaying = true;
				playStatus = true;
				firstTimePlaying = false;
			} catch (IllegalStateException e) {
				Log.e(DLTAG, "playBeep IllegalStateException", e);
				return playStatus;
			}
			// wait until playback has actually started
			while ((sAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING)
					&& (sAudioTrack.getPlaybackHeadPosition() == 0)) {
			}

		} finally {
			internalLock.unlock();
		}

		return playStatus;
	}

	/**
	 * @return true if beep is playing and false otherwise
	 */
	public static boolean isPlaying() {
		return isPlaying;
	}

	/**
	 * @return true in case of success and false otherwise
	 */
	public static boolean stopBeep() {
		boolean stopStatus = false;

		if (sAudioTrack == null) {
			Log.e(DLTAG, "stopBeep with AudioTrack not initialized");
			return stopStatus;
		}

		if (!isPlaying) {
			return stopStatus;
		}

		internalLock.lock();
		try {
			try {
				// pause then stop, the same sequence the marker listener uses at the natural end
				// of a clip.
				sAudioTrack.pause();
				sAudioTrack.stop();
				isPlaying = false;
			} catch (IllegalStateException e) {
				Log.e(DLTAG, "stopBeep IllegalStateException", e);
				return stopStatus;
			}
			
			// Spins until the track leaves the PLAYING state, so a true result means playback has
			// actually stopped.
			while (sAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
			}
			stopStatus = true;

		} finally {
			internalLock.unlock();
		}

		return stopStatus;
	}

	/**
	 * Like generateTone, playBeep and stopBeep, this takes internalLock. Once it runs, playBeep
	 * and stopBeep return false until generateTone builds a new track.
	 */
	public static void release() {
		internalLock.lock();
		try {
			if (sAudioTrack != null) {
				sAudioTrack.pause();
				sAudioTrack.stop();
				sAudioTrack.release();
				sAudioTrack = null;
				isPlaying = false;
			} else {
				Log.e(DLTAG, "release AudioTrack does not exist");
			}
		} finally {
			internalLock.unlock();
		}
		
	}

}
