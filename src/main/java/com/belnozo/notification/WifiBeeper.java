/*
 * Synthesizes a repeated beep as 16-bit mono PCM at 44100 Hz and plays it through one shared
 * static AudioTrack. generateTone must run first: it turns frequency, duration, interval and
 * repeat count into a list of tone and silence waves, renders them into sGeneratedSnd through
 * generateSound, and loads that buffer into a new static-mode track. playBeep then sets a
 * logarithmic volume and plays the buffer once, and a marker callback stops the track when the
 * buffer ends. stopBeep ends a beep early and release frees the track. All state is static, and
 * internalLock keeps regeneration, playing, stopping and release from overlapping.
 */
package com.belnozo.notification;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The WifiBeeper class implements Wi-Fi beeper type
 */
public class WifiBeeper {

    /**
     * Shared static-mode track, null until generateTone succeeds and null again after release or a
     * failed construction or write.
     */
    private static AudioTrack sAudioTrack = null;

    /**
     * Parameters of the last generateTone call, kept so that an identical later call can reuse the
     * loaded track; duration and interval are in milliseconds.
     */
    private static int sReqFreqOfTone = 0;

    private static double sReqDuration = 0;

    private static double sReqInterval = 0;

    private static int sReqTimes = 0;

    /**
     * Length of the whole sequence in seconds, summed in generateTone and raised to at least 0.1
     * by generateSound.
     */
    private static double sTotalDuration = 0;

    /**
     * Sample count of sGeneratedSnd, which equals its frame count because output is mono; playBeep
     * uses it to place the end marker.
     */
    private static int sNumSamples;

    private static byte[] sGeneratedSnd;

    private static float realVol = 0;

    /**
     * Set by playBeep and cleared by stopBeep, by the end-of-buffer marker callback, or when
     * generateTone or release tears the track down.
     */
    private static volatile boolean isPlaying = false;

    /**
     * True from a successful load until the first play; every later play must reload the static
     * data to rewind it.
     */
    private static boolean firstTimePlaying;

    /**
     * Linear volume used for a requested volume of 100, about 0.519.
     */
    private static final double GAIN = Math.pow(10.0, -10.0 * 0.0285);

    private static ArrayList<SingleWave> sSoundFreqList = new ArrayList<SingleWave>();

    /**
     * Serializes generateTone, playBeep, stopBeep and release.
     */
    private static final Lock internalLock = new ReentrantLock();

    /**
     * One segment of the sequence, with frequency in Hz and duration in seconds; a frequency of 0
     * renders silence because sin(0) is 0.
     */
    private static class SingleWave {
        double frequency;

        double duration;

        public SingleWave(double freq, double dura) {
            frequency = freq;
            duration = dura;
        }
    }

    /**
     * Generate a calculated sound buffer from given frequency table.
     */
    private static void generateSound(List<SingleWave> listWaves) {
        // Padding in seconds that lifts a sequence shorter than 100 ms to exactly 100 ms of sound,
        // filled with silence after the waves. Example: times 0 gives a total of 0, so soundfix is
        // 0.1 and the buffer holds 4410 zero samples.
        double soundfix = 0.0;
        // create at least 100ms sound
        if (sTotalDuration < 0.1) {
            soundfix = 0.1 - sTotalDuration;
        }
        sTotalDuration += soundfix;
        // Example: a 100 ms tone with a 50 ms interval, repeated twice, totals 0.3 s, which gives
        // 13230 samples and 26460 bytes.
        sNumSamples = (int) Math.ceil(sTotalDuration * 44100);
        double sample[] = new double[sNumSamples];
        sGeneratedSnd = null;
        sGeneratedSnd = new byte[2 * sNumSamples];
        int globalSampleIndex = 0;
        // Each wave fades in over its first 100 samples and out over its last 100, about 2.3 ms
        // each, or over half of each when shorter than 200 samples, so every segment starts and
        // ends near zero amplitude and fills exactly its own samples.
        int rampTimeSamplesLength = 100;
        int rampTimeSamplesWaveEnd = 100;
        try {
            for (SingleWave wave : listWaves) {
                // The per-wave index i restarts at 0, so every wave starts at phase zero. Example:
                // 100 ms is 4410 samples, split into 100 ramp-on, 4210 steady and 100 ramp-off.
                int waveSamplesRequired = (int) Math.ceil(wave.duration * 44100);
                rampTimeSamplesLength = rampTimeSamplesWaveEnd = Math.min(100, waveSamplesRequired / 2);
                // sample ramp on
                for (int i = 0; i < rampTimeSamplesLength && globalSampleIndex < sNumSamples; i++, globalSampleIndex++) {
                    sample[globalSampleIndex] = (Math.sin(2 * Math.PI * wave.frequency * i / 44100)
                            * i / rampTimeSamplesLength);
                }
                // sample on
                for (int i = rampTimeSamplesLength; i < waveSamplesRequired - rampTimeSamplesWaveEnd
                        && globalSampleIndex < sNumSamples; i++, globalSampleIndex++) {
                    sample[globalSampleIndex] = Math.sin(2 * Math.PI * wave.frequency * i / 44100);
                }
                // sample ramp off
                for (int i = waveSamplesRequired - rampTimeSamplesWaveEnd; i < waveSamplesRequired
                        && globalSampleIndex < sNumSamples; i++, globalSampleIndex++) {
                    // Gain falls linearly across the ramp-off samples of the wave, from 1 to 1/100
                    // for the usual 100.
                    sample[globalSampleIndex] = (Math.sin(2 * Math.PI * wave.frequency * i / 44100)
                            * (waveSamplesRequired - i) / rampTimeSamplesWaveEnd);
                }
            }
            // add silence for sound correct
            if (soundfix > 0) {
                // Writes silence from the last written sample up to sNumSamples.
                for (int i = 0; i < sNumSamples - globalSampleIndex && globalSampleIndex < sNumSamples; i++, globalSampleIndex++) {
                    sample[globalSampleIndex] = 0;
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // An out-of-range index is logged and rendering stops there; the samples already
            // written are still converted below, and the rest stay 0.
            Log.e("DL-WifiBeeper", "ArrayIndexOutOfBoundsException GlobalSampleIndex: " + globalSampleIndex + " MAX: " + sNumSamples, e);
        }
        // Scales each sample from [-1, 1] to a signed 16-bit value, so 1.0 becomes 32767, and
        // stores it as two bytes per sample, low byte first, which is the layout
        // ENCODING_PCM_16BIT expects.
        int idx = 0;
        for (double dVal : sample) {
            // scale to maximum amplitude
            short val = (short) ((dVal * 32767));
            // in 16 bit wav PCM, first byte is the low order byte
            sGeneratedSnd[idx++] = (byte) (val & 0x00ff);
            sGeneratedSnd[idx++] = (byte) ((val & 0xff00) >>> 8);
        }
    }

    /**
     * Generate audio track to play according to specified configuration.
     * 
     * @param frequency
     *            The frequency that has to be played
     * @param duration
     *            The duration in ms of a single tone
     * @param interval
     *            The interval in ms between two tones
     * @param times
     *            The number of times the tone sequence has to be repeated
     *            
     * @return True if the audio track was generated successfully, false otherwise.
     */
    public static boolean generateTone(int frequency, int duration, int interval, int times) {
        boolean retval = false;
        // A negative times is rejected, but zero is accepted and yields 100 ms of silence.
        if (frequency <= 0 || times < 0) {
            return false;
        }
        // Fast path taken without the lock: an identical request reuses the loaded track. After
        // release the track is null, so the same request rebuilds it.
        if (sReqFreqOfTone == frequency && sReqDuration == duration && sReqInterval == interval
                && sReqTimes == times && sAudioTrack != null) {
            return true;
        }
        internalLock.lock();
        try {
            // sTotalDuration is rebuilt from zero as the same sum of tone and interval seconds
            // that the wave list covers, and generateSound relies on the two agreeing to size its
            // buffer. The sequence always ends with an interval wave.
            sTotalDuration = 0.0;
            sReqFreqOfTone = frequency;
            sReqDuration = duration;
            sReqInterval = interval;
            sReqTimes = times;
            // clear the sound list
            sSoundFreqList.clear();
            // repeat sound for specified times
            for (int i = 0; i < sReqTimes; i++) {
                // add the tone wave
                sSoundFreqList.add(new SingleWave(sReqFreqOfTone, sReqDuration / 1000.0));
                // add the silent interval
                sSoundFreqList.add(new SingleWave(0, sReqInterval / 1000.0));
                sTotalDuration += (sReqDuration / 1000.0);
                sTotalDuration += (sReqInterval / 1000.0);
            }

            // generate sound
            generateSound(sSoundFreqList);
            try {
                // generate tone
                if (sAudioTrack != null) {
                    // The previous track is torn down before the new one is built, so only one
                    // track is held at a time. Its marker can no longer fire, so a beep it was
                    // playing counts as ended.
                    sAudioTrack.pause();
                    sAudioTrack.stop();
                    sAudioTrack.release();
                    sAudioTrack = null;
                    isPlaying = false;
                }
                // Static mode with a buffer sized exactly to the generated bytes: write loads the
                // whole sound once, and later plays replay it from memory.
                sAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, sGeneratedSnd.length, AudioTrack.MODE_STATIC);

                int errorCode = sAudioTrack.write(sGeneratedSnd, 0, sGeneratedSnd.length);
                // Only these two error codes count as failure; any other return value is treated
                // as a successful load.
                if (errorCode == AudioTrack.ERROR_INVALID_OPERATION || errorCode == AudioTrack.ERROR_BAD_VALUE) {
                    Log.e("DL-WifiBeeper", "generateTone write failed");
                    // drop the track, so that a retry with the same values builds it again
                    sAudioTrack.release();
                    sAudioTrack = null;
                    retval = false;
                } else {
                    firstTimePlaying = true;
                    retval = true;
                }
            } catch (IllegalArgumentException ex) {
                // If the constructor throws, sAudioTrack stays null, so later playBeep calls log
                // an error and return false.
                Log.e("DL-WifiBeeper", "generateTone IllegalArgumentException", ex);
                retval = false;
            }
        } finally {
            internalLock.unlock();
        }

        return retval;
    }

    /**
     * Start a play to the audio track.
     * 
     * @param volume
     *            The loudness of the beep, from 0 up to 100
     *            
     * @return True if the audio track started successfully, false otherwise.
     */
    public static boolean playBeep(int volume) {
        boolean retval = false;
        // Returns false without playing when no track is loaded or a beep is already playing.
        if (sAudioTrack == null) {
            Log.e("DL-WifiBeeper", "playBeep with AudioTrack not initialized");
        } else if (!isPlaying) {
            internalLock.lock();
            try {
                // Maps 0..100 logarithmically onto 0..GAIN. Volume 100 gives log(1) = 0 and so the
                // full GAIN; volume 0 gives GAIN minus GAIN, which is silence; volume 50 gives
                // about (1 - 0.852) times GAIN, roughly 0.077.
                realVol = (float) (GAIN - (Math.log(101 - volume) / Math.log(101) * GAIN));
                int errorCode = sAudioTrack.setStereoVolume(realVol, realVol);
                if (errorCode == AudioTrack.SUCCESS) {
                    // after the first play, we need to reload data before playing again
                    if (firstTimePlaying || sAudioTrack.reloadStaticData() == AudioTrack.SUCCESS) {
                        try {
                            // Places the marker one full buffer, in frames, ahead of the current
                            // head, so onMarkerReached fires when this playback reaches the end.
                            sAudioTrack.setNotificationMarkerPosition(sAudioTrack.getPlaybackHeadPosition() + sNumSamples);
                            sAudioTrack.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
                                @Override
                                public void onPeriodicNotification(AudioTrack track) {
                                }

                                @Override
                                public void onMarkerReached(AudioTrack track) {
                                    try {
                                        // Runs on the callback thread without internalLock; it
                                        // stops the track and clears isPlaying so that the next
                                        // playBeep is accepted.
                                        sAudioTrack.pause();
                                        sAudioTrack.stop();
                                        isPlaying = false;
                                    } catch (Exception e) {
                                        Log.e("DL-WifiBeeper", "onMarkerReached Exception");
                                    }
                                }
                            });
                            // The wait loop below exits once the state reads PLAYSTATE_PLAYING or
                            // the head leaves 0, and it keeps holding internalLock while it spins.
                            sAudioTrack.play();
                            isPlaying = true;
                            firstTimePlaying = false;
                            // check for playing before returning
                            while (sAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING
                                    && sAudioTrack.getPlaybackHeadPosition() == 0) {
                            }
                            retval = true;
                        } catch (IllegalStateException ex) {
                            // If play or the marker setup throws, isPlaying keeps its earlier
                            // value and the call returns false.
                            Log.e("DL-WifiBeeper", "playBeep IllegalStateException", ex);
                            retval = false;
                        }
                    } else {
                        Log.e("DL-WifiBeeper", "playBeep reloadStaticData failed");
                        retval = false;
                    }
                } else {
                    Log.e("DL-WifiBeeper", "playBeep setStereoVolume failed");
                    retval = false;
                }
            } finally {
                internalLock.unlock();
            }
        }
        return retval;
    }

    /**
     * Check if there is an audio playing or not
     * 
     * @return True if play, false otherwise.
     */
    public static boolean isPlaying() {
        return isPlaying;
    }

    /**
     * Stop a play to the audio track.
     * 
     * @return True if the audio track was stopped successfully, false otherwise.
     */
    public static boolean stopBeep() {
        boolean retval = false;
        // Returns false when there is no track or nothing is playing, including after the marker
        // callback has already stopped a finished beep.
        if (sAudioTrack == null) {
            Log.e("DL-WifiBeeper", "stopBeep with AudioTrack not initialized");
        } else if (isPlaying) {
            internalLock.lock();
            try {
                // The wait loop below spins, still holding the lock, until the track leaves
                // PLAYSTATE_PLAYING.
                sAudioTrack.pause();
                sAudioTrack.stop();
                isPlaying = false;
                // check for stopping before returning
                while (sAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                }
                retval = true;
            } catch (IllegalStateException ex) {
                Log.e("DL-WifiBeeper", "stopBeep IllegalStateException", ex);
                retval = false;
            } finally {
                internalLock.unlock();
            }
        }
        return retval;
    }

    /**
     * Release the audio track allocated resources. This method provides user with a manual resource control.
     */
    public static void release() {
        // Runs under internalLock. Setting the field to null makes playBeep and stopBeep refuse,
        // and it forces the next generateTone to rebuild the track even when the parameters are
        // unchanged.
        internalLock.lock();
        try {
            if (sAudioTrack != null) {
                sAudioTrack.pause();
                sAudioTrack.stop();
                sAudioTrack.release();
                sAudioTrack = null;
                isPlaying = false;
            } else {
                Log.e("DL-WifiBeeper", "release AudioTrack does not exist");
            }
        } finally {
            internalLock.unlock();
        }
    }
}
