/*
 * Drives scanner feedback (LEDs, vibration, generated tones and a configurable media sound) away
 * from the caller's thread. The public signal methods post numbered messages to a Handler that
 * runs on this HandlerThread's looper. The handler sets flags under one of two locks and signals a
 * Condition, which wakes one of two worker threads that loop forever: one drives LEDs and
 * vibration, and the other plays audio while holding audio focus and raising the music stream to
 * full volume for a moment. Settings are read from PropertyMonitor by number each time they are
 * needed, so changes apply to the next event. startThread must run after construction and before
 * any other public method, because every one of them uses the handler it creates.
 */
package com.belnozo.notification;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;

import com.belnozo.provider.PropertyMonitor;
import com.belnozo.server.ScannerServer;
import com.belnozo.service.internal.server.DLRemoteLedManager;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class NotificationThread extends HandlerThread {

    /**
     * Created only by startThread and null until then, so every signal method and interrupt throw
     * a NullPointerException if called earlier.
     */
    private NotificationHandler mNotificationHandler;
    /**
     * Captured in the constructor after start(), because getLooper blocks until the started thread
     * has prepared its looper.
     */
    private Looper myLooper;
    /**
     * Static, and reassigned by each constructor call; all three threads read settings through it.
     */
    static PropertyMonitor sPropertyMonitor;
    DLRemoteLedManager mLedManager ;
    ScannerServer mScanService;
    Context mContext;
    Vibrator mVibrator;
    
    /**
     * The thread is started before the argument checks, so a RuntimeException for a null
     * ScanService or a missing vibrator service leaves an already running looper thread behind.
     */
    public NotificationThread(ScannerServer ScanService) {        	
        super("DL-NotificationThread");
        start();
        myLooper = getLooper();
        sPropertyMonitor = PropertyMonitor.getInstance();
        mLedManager = new DLRemoteLedManager(); 
        mScanService = ScanService;
        if (mScanService == null)
			throw new RuntimeException("NotificationThread null field in constructor!");		
		// The context comes from the static ScannerServer accessor, not from the ScanService
		// instance passed in.
		mContext = ScannerServer.getContext();     
		mVibrator = (Vibrator)mContext.getSystemService(Context.VIBRATOR_SERVICE);
        if (mVibrator == null)
			throw new RuntimeException("NotificationThread null field in constructor!");
    }

    /**
     * Runs on the new thread before its message loop begins, so the raised priority applies to all
     * message handling.
     */
    protected void onLooperPrepared() {
        super.onLooperPrepared();
        android.os.Process.setThreadPriority(-10);
    }

    /**
     * Creating the handler also starts both worker threads, so calling this a second time would
     * leave two more threads running behind a new handler.
     */
    public void startThread() {
        mNotificationHandler = new NotificationHandler(myLooper);
    }

    /**
     * Message 7 stops any LED and audio output and rebuilds the tones from the current properties.
     */
    public void prepareNotificationSystem() {
        mNotificationHandler.sendEmptyMessage(7);
    }

    public void stopNotificationSystem() {
    	mNotificationHandler.sendEmptyMessage(2);
    }

    public void stopAllActiveNotifications() {
        mNotificationHandler.sendEmptyMessage(8);
    }

    public  void signalGoodRead(){
        mNotificationHandler.sendEmptyMessage(1);
    }

    public void signalChirp()
    {
        mNotificationHandler.sendEmptyMessage(5);
    }

    public void signalWifiGoodRead(){
        mNotificationHandler.sendEmptyMessage(9);
    }

    public void signalInProgress(boolean activate){
        // arg1 carries the flag as 1 or 0; case 0 in handleMessage turns LED 4 on or off from it.
        Message msg = Message.obtain(mNotificationHandler, 0, activate?1:0, 0);
        mNotificationHandler.sendMessage(msg);	        
    }

    /**
     * After the base interrupt, the handler interrupts both workers and frees the tone and media
     * players. The worker loops catch the interruption and wait again, so this ends the current
     * output rather than the worker threads.
     */
    public void interrupt() {
        super.interrupt();
        mNotificationHandler.release();	        
    }

    /**
     * LED flags are set under mGoodReadEventLock and audio flags under mAudioEventLock.
     * WifiBeeperNotified and the two *InAction flags are written and read without either lock.
     */
    private class NotificationHandler extends Handler {
        private boolean goodReadNotified = false;
        private boolean goodPartialReadNotified = false;
        private boolean goodReadInAction = false;
        private goodReadNotifyThread goodReadNotify = new goodReadNotifyThread("DL-GRNotify");

        private boolean AudioNotified = false;
        private boolean ChirpNotified = false;
        private boolean WifiBeeperNotified = false;
        private boolean AudioInAction = false;
        private AudioNotifyThread AudioNotify = new AudioNotifyThread("DL-AudioNotify");
        
        /**
         * Both locks are fair. The conditions wake the workers, and the LED worker also uses
         * mGoodReadEvent for timed waits that a new signal can cut short.
         */
        private Lock mGoodReadEventLock = new ReentrantLock(true);
        private Condition mGoodReadEvent =  mGoodReadEventLock.newCondition();
        private Lock mAudioEventLock = new ReentrantLock(true);
        private Condition mAudioEvent =  mAudioEventLock.newCondition();

        NotificationHandler(Looper loop) {
            super(loop);
            goodReadNotify.start();
            AudioNotify.start();
        }

        /**
         * Case numbers match those sent by the public methods. Cases 3, 4 and 6 are not sent by
         * any method of this class.
         */
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Taking the LED lock keeps this change from interleaving with the worker's
                    // LED steps. It can still run while the worker sits in a timed await, because
                    // await releases the lock.
                    mGoodReadEventLock.lock();
                    try {
                   	 mLedManager.setLed(4, msg.arg1 == 1, -1);
                    }
                    finally {
                        mGoodReadEventLock.unlock();
                    }

                    break;

                case 1: //goodread
                    goodReadFeedback();
                    break;

                case 2: //stop LED notifications
                    stopLedNotifications();
                    break;

                case 3: //stop Audio Notification
                    stopAudioNotifications();
                    break;

                case 4: //prepare Tone
                    prepareTones();
                    break;
                case 5: //chirpFeedback ()
                	chirpFeedback();
                    break;
                case 6: //  Stop Chirp
                    Chirper.stopChirp();
                    break;
                    
                case 7: //  Prepare audio/led System
                    // Any playing audio is stopped before the tones are rebuilt from the current
                    // properties.
                    stopAudioNotifications(); 
                    stopLedNotifications(); 
                    prepareTones();
                    break;

                case 8: //Stop all ongoing notifications
                    stopLedNotifications(); 
                    stopAudioNotifications(); 
                    break;

                case 9: //Wifi-Good read
                    // The audio thread checks this flag before anything else, so the next audio
                    // wake-up plays the wifi beep in place of the normal sound. The flag is
                    // cleared only when that beep has played.
                    WifiBeeperNotified=true;
                    goodReadFeedback();
                    break;
                default: break;
            }
        }

        private void stopAudioNotifications() {
            // The tone players are stopped directly. The worker is interrupted only while it
            // reports being busy, since an interrupt during its idle await would only run its
            // cleanup and make it wait again.
            Chirper.stopChirp();
            Beeper.stopBeep();
            WifiBeeper.stopBeep();
            if (AudioInAction) {
                AudioNotify.interrupt();
            }            	
        }

        private void stopLedNotifications() {
            // goodReadInAction is true only between a worker wake-up and the end of its sequence,
            // so an idle LED worker is left alone.
            if (goodReadInAction) {
                goodReadNotify.interrupt();
            }            	
        }

        private void prepareTones() {
            // These are the same calls made at the start of AudioNotifyThread.run, so later
            // property changes reach the generated tones only through messages 4 or 7.
            Beeper.generateTone(sPropertyMonitor.getPropertyInt(50),
                    sPropertyMonitor.getPropertyInt(34),
                    sPropertyMonitor.getPropertyInt(46),
                    sPropertyMonitor.getPropertyInt(32));            	        
            Chirper.generateChirp(sPropertyMonitor.getPropertyInt(50), 35);
            WifiBeeper.generateTone(2300, 100, 20, 2);
        }

        private void goodReadFeedback() {
            // When property 16 is not 1, a good read produces no LED, vibration or sound at all.
            if (sPropertyMonitor.getPropertyInt(16) == 1) {
                mGoodReadEventLock.lock();
                try {
                    goodReadNotified = true;
                }
                finally {
                    // The signal sits in the finally block before unlock because Condition.signal
                    // on a ReentrantLock throws IllegalMonitorStateException unless the calling
                    // thread holds the lock.
                    mGoodReadEvent.signal();
                    mGoodReadEventLock.unlock();
                }
                // Audio is woken only when the volume (property 47) is above zero and property 51
                // is non-zero. A value of 0 falls into the audio switch's silent default anyway.
                if  ( (sPropertyMonitor.getPropertyInt(47) > 0) &&
                      (sPropertyMonitor.getPropertyInt(51) !=0) 
                    )
                {
                    // lock() blocks while the audio worker is playing, because that worker holds
                    // this lock for its entire playback.
                    mAudioEventLock.lock();
                    try { 
                        AudioNotified = true;
                        mAudioEvent.signal();
                    }
                    finally {
                        mAudioEventLock.unlock();
                    }                        
                }         		
            }


        }

        /**
         * This is the partial-read counterpart of goodReadFeedback. It is gated by property 82,
         * and its audio needs only a volume above zero, because the chirp ignores property 51.
         */
        private void chirpFeedback() {
            if (sPropertyMonitor.getPropertyInt(82) == 1) {
                mGoodReadEventLock.lock();
                try {
                	goodPartialReadNotified = true;
                }
                finally {
                    mGoodReadEvent.signal();
                    mGoodReadEventLock.unlock();
                }                 	
                if ( sPropertyMonitor.getPropertyInt(47) > 0 )
                {                    
                    mAudioEventLock.lock();
                    try {
                        ChirpNotified = true;
                        mAudioEvent.signal();
                    }
                    finally {
                        mAudioEventLock.unlock();
                    }                 	                    
                }            	 
            }
        }

        /**
         * Called from NotificationThread.interrupt. It interrupts both workers and stops and frees
         * the players, and the workers continue their loops afterwards.
         */
        public void release() {
            goodReadNotify.interrupt();
            Chirper.stopChirp();
            Beeper.stopBeep();
            WifiBeeper.stopBeep();
            AudioNotify.interrupt();
            AudioNotify.release();            	
        }

        /**
         * The audio worker. It holds mAudioEventLock from each wake-up until playback ends. It
         * implements OnSeekCompleteListener so it can wait for seekTo(0) to finish before starting
         * a media file.
         */
        private class AudioNotifyThread extends Thread implements MediaPlayer.OnSeekCompleteListener {

            /**
             * Reused across media-sound notifications while the sound string stays the same.
             * onSeekComplete also stores the player it is given here.
             */
            MediaPlayer mLocalPlayer;
            private AudioManager mAudioManager;
            private Lock mPendingSeekLock = new ReentrantLock(true);
            private Condition mPendingSeekEvent = mPendingSeekLock.newCondition();
            /**
             * True while run() waits for a seek to finish. onSeekComplete clears it, and so does
             * the finally block of every iteration.
             */
            private boolean mPendingSeek;
            /**
             * Set once the stream volume has been raised, so restoreVolume writes the saved level
             * back only once, even though several exit paths call it.
             */
            private boolean mustRestoreVolume;
            private int savedStreamVolume;
            
            public AudioNotifyThread(String threadName) {
                super(threadName);
                mLocalPlayer = null;
                mustRestoreVolume = false;
                savedStreamVolume = 0;
                mPendingSeek = true;
            }

            public void run() {
                // Declared outside the loop so the previous sound string survives between
                // notifications and can be compared in case 2.
                String sound=null;
                Uri soundUri=null;
                
                Beeper.generateTone(sPropertyMonitor.getPropertyInt(50),
                        sPropertyMonitor.getPropertyInt(34),
                        sPropertyMonitor.getPropertyInt(46),
                        sPropertyMonitor.getPropertyInt(32));                
                Chirper.generateChirp(sPropertyMonitor.getPropertyInt(50), 35);                
                WifiBeeper.generateTone(2300, 100, 20, 2);                
                mAudioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
                // mLocalPlayer is still null at this point, since it is only assigned later in the
                // loop.
                DLAudioFocus dlAudioFocus = new DLAudioFocus(mContext,mLocalPlayer);
                Object mFocusLock = new Object();
                // Audio playback gets a higher priority than the looper thread's -10.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
                while(true) {
                    // The lock is held across the whole playback, because await releases it only
                    // while waiting. Handler calls that need this lock therefore block until the
                    // current sound finishes.
                    mAudioEventLock.lock();
                    try {
                        while ((!AudioNotified)&&(!ChirpNotified))
                        	mAudioEvent.await();
                        // Only AudioNotified is cleared here; ChirpNotified is cleared by its own
                        // branch, and WifiBeeperNotified by its branch after playing.
                        AudioNotified=false;
                        AudioInAction=true;
                        
                        // Every branch below plays only when focus is granted. The stream volume
                        // is raised regardless, and the finally block restores it and gives the
                        // focus back if nothing played.
                        int res = dlAudioFocus.requestAudioFocus();
                        int volume = sPropertyMonitor.getPropertyInt(47);
                        
                        // play at full stream volume, the saved level is restored afterwards
                        savedStreamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        mAudioManager.setStreamVolume(
                                AudioManager.STREAM_MUSIC,
                                mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                                0);
                        mustRestoreVolume = true;

                        // The wifi beep is checked first and takes precedence over a chirp and the
                        // configured sound for this wake-up. continue skips the rest, but the
                        // finally block still runs and releases the lock.
                        if (WifiBeeperNotified) {
                            synchronized(mFocusLock) {
                                if (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                                	Thread.sleep(10);
                                    WifiBeeper.playBeep(volume);
                                    WifiBeeperNotified=false;
                                    // Polls every 1 ms until the tone stops, and any exception
                                    // simply ends the wait.
                                    try {
                                        while (WifiBeeper.isPlaying()) Thread.sleep(1);
                                    }
                                    catch (Exception ex) { };
                                    restoreVolume();
                                    dlAudioFocus.abandonAudioFocus();                            		
                                    continue;
                                }
                            }
                        }

                        // Stops a chirp that may still be playing before the next sound is chosen.
                        Chirper.stopChirp();
                        
                        // The chirp request is used up even when focus is refused, so the worker
                        // waits again rather than waking over and over for it.
                        if (ChirpNotified) {
                            ChirpNotified=false;
                            synchronized(mFocusLock) {
                                if (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                                	Thread.sleep(10);
                                    Chirper.playChirp(volume);
                                    try {
                                        while (Chirper.isPlaying()) Thread.sleep(1);
                                    }
                                    catch (Exception e) { };
                                    restoreVolume();
                                    dlAudioFocus.abandonAudioFocus();
                                    continue;
                                }
                            }
                        }                           

                        // Property 51 selects the good-read sound: 1 plays the internal beep, 2
                        // plays the media sound named by property 48, and any other value is
                        // silent.
                        switch (sPropertyMonitor.getPropertyInt(51)){
                            case 1: // Play BEEPER_INTERNAL
                                synchronized(mFocusLock) {
                                    if (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                                    	Thread.sleep(10);
                                        Beeper.playBeep(volume);
                                        try {
                                            while (Beeper.isPlaying()) Thread.sleep(1);
                                        }
                                        catch (Exception e) { };
                                        restoreVolume();
                                        dlAudioFocus.abandonAudioFocus();
                                    }
                                }
                                break;                           	                               	
                            case 2: // Sound
                                // Example: if the same string arrives as last time,
                                // NewPlayerNeeded stays false and the existing player is reset and
                                // prepared again. If the string differs, or either side is null,
                                // the old player is released and a new one is built.
                                String old_sound=sound;
                                sound = mScanService.getPropertyString(48);
                                boolean NewPlayerNeeded=true;
                                if(old_sound==null || sound ==null)
                                    NewPlayerNeeded=true;
                                else
                                {
                                    if(sound.compareTo(old_sound)==0)
                                        NewPlayerNeeded=false;
                                }
                                if(NewPlayerNeeded && mLocalPlayer != null)
                                {
                                    mLocalPlayer.release();
                                    mLocalPlayer=null;
                                }
                                synchronized(mFocusLock) {
                                    if (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                                        
                                        try {
                                            if(NewPlayerNeeded || mLocalPlayer == null) {
                                                mLocalPlayer = new MediaPlayer();
                                                mLocalPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                                // Null or "none" falls back to the default value of
                                                // property 48.
                                                if (sound != null && !sound.equals("none"))
                                                    soundUri = Uri.parse(sound);
                                                else
                                                {
                                                    String def = sPropertyMonitor.getDefaultValue(48);                                                    
                                                    soundUri = Uri.parse(def);
                                                }
                                            }
                                            // reset, setDataSource and prepare run on every play,
                                            // even for a reused player, because MediaPlayer must
                                            // be prepared again after the stop() that ends each
                                            // play.
                                            mLocalPlayer.reset();
                                            mLocalPlayer.setDataSource(mContext, soundUri);
                                            mLocalPlayer.setOnSeekCompleteListener(this); // allow OnSeekComplete event
                                            mLocalPlayer.prepare();			                                	        
                                            
                                        } catch (Exception e) {
                                            // Any failure drops the player, leaving mLocalPlayer
                                            // null so the null checks below skip playback and the
                                            // next notification creates a new player.
                                            mLocalPlayer.release();
                                            mLocalPlayer=null;
                                        }
                                        if (mLocalPlayer != null ) {
                                            // logarithmic mapping of the 0..100 volume
                                            float realVol = (float) (1 - (Math.log(101 - volume) /
                                                    Math.log(101)));                                            
                                            // Worked values from the mapping above: volume 100
                                            // gives 1.0, 90 gives about 0.48, 50 gives about 0.15,
                                            // and 0 gives 0.
                                            mLocalPlayer.setVolume(realVol, realVol);
                                            // The flag is set and the seek issued while holding
                                            // the seek lock, so onSeekComplete cannot clear the
                                            // flag before this thread starts waiting.
                                            mPendingSeekLock.lock();
                                            boolean interruptedWhileInSeek=false;
                                            try {
                                            	mPendingSeek=true;
                                                mLocalPlayer.seekTo(0);
                                                while (mPendingSeek)
                                                    mPendingSeekEvent.await();
                                            }
                                            catch(InterruptedException e) {
                                            	interruptedWhileInSeek=true;
                                            }
                                            finally {
                                                mPendingSeekLock.unlock();
                                            }
                                            // If interrupted during the seek, playback is skipped.
                                            // break leaves the switch, and the outer finally
                                            // restores the volume and clears the flags.
                                            if (interruptedWhileInSeek) 
                                            	break;
                                            mLocalPlayer.start();
                                        }
                                        if (mLocalPlayer != null)
                                        {                                        	
                                            try {
                                                int localPosition=0;
                                                int prevPosition=0;
                                                boolean negativePreRun = true;
                                                 
                                                // Polling ends when the player stops, the position
                                                // moves backwards, or the thread is interrupted.
                                                // negativePreRun keeps polling while the player
                                                // still reports a negative position before its first
                                                // valid one.
                                                while ((mLocalPlayer.isPlaying() || ((localPosition < 0) && negativePreRun)) && !isInterrupted()) {
                                                	
                                                    localPosition=mLocalPlayer.getCurrentPosition();
                                                    
                                                    if (localPosition<0)
                                                        continue;
                                                    negativePreRun=false;
                                                    // A position lower than the last one means playback
                                                    // has wrapped or restarted, so the loop stops and
                                                    // the player is stopped below.
                                                    if (localPosition < prevPosition)
                                                        break;

                                                    prevPosition=localPosition;

                                                    if (!isInterrupted()) {
                                                        // Sleeps half of the remaining time. Example: for a
                                                        // 1000 ms sound at position 200 it sleeps 400 ms,
                                                        // then at 600 it sleeps 200 ms, and so on, with a 1
                                                        // ms minimum.
                                                        int dur = (mLocalPlayer.getDuration()-prevPosition)/2;
                                                        if (dur > 0)
                                                            Thread.sleep(dur);
                                                        else
                                                            Thread.sleep(1);
                                                        if (!mLocalPlayer.isPlaying() || isInterrupted())
                                                            break;
                                                    }
                                                    else
                                                        break;	                                               			                                                			                                                   
                                                } 
                                            }
                                            catch(Exception e1) {}
                                            
                                            try {
                                                // stop() leaves the player ready to be reused next
                                                // time. If stop throws, the player is released and
                                                // rebuilt on the next play.
                                                mLocalPlayer.stop();
                                            }
                                            catch(Exception e2) {
                                                mLocalPlayer.release();
                                                mLocalPlayer=null;
                                            }
                                            restoreVolume();
                                            dlAudioFocus.abandonAudioFocus();
                                        }             	
                                    }
                                }
                                break;
                                
                            default:break;// dont play on user request
                        } // end switch        
                    }                                      
                    catch(InterruptedException e) {
                        // Reached when stopAudioNotifications or release interrupts a wait or a
                        // sleep. The volume and focus are given back and a playing media sound is
                        // stopped.
                        restoreVolume();
                        dlAudioFocus.abandonAudioFocus();
                        if (mLocalPlayer != null && mLocalPlayer.isPlaying())
                            mLocalPlayer.stop();
                    }
                    catch (Throwable t) {
                        Log.e("DL-NotificationThread","AudioNotifyThread - Error while executing",t);
                    }
                    finally {
                        // Runs on every exit path, including continue. It clears the busy flag,
                        // restores the volume, gives back the focus requested for this wake-up,
                        // clears mPendingSeek so a late seek callback signals nobody, and releases
                        // the audio lock taken at the top of the loop.
                        AudioInAction=false;
                        restoreVolume();
                        dlAudioFocus.abandonAudioFocus();
                    	mPendingSeek=false;
                        mAudioEventLock.unlock();
                    }
                }
            }

            /**
             * Frees Beeper, WifiBeeper and the media player, but not Chirper. It is called right
             * after the interrupt in NotificationHandler.release and takes the audio lock, so it
             * waits until the interrupted worker has finished with the player.
             */
            public void release() {
                mAudioEventLock.lock();
                try {
                    Beeper.release();
                    WifiBeeper.release();
                    if (mLocalPlayer != null)
                    {
                        try {
                            mLocalPlayer.release();
                            mLocalPlayer=null;
                        }
                        catch(Exception ex) {
                        }
                    }
                }
                finally {
                    mAudioEventLock.unlock();
                }
            }

            /**
             * Called by MediaPlayer when seekTo completes. It wakes run() while a seek is pending,
             * and a negative position first stops the player, so run() finds nothing playing.
             */
            public void onSeekComplete(MediaPlayer mp) {
                mPendingSeekLock.lock();
                try {
                    int position=mp.getCurrentPosition();
                    mLocalPlayer=mp;
                    if (position>=0)
                    {
                    	if (mPendingSeek) {
                    		mPendingSeek=false;
                            mPendingSeekEvent.signal();
                    	}
                    }
                    else { // negative position: stop the player
                        mp.stop();
                        mPendingSeek=false;
                        mPendingSeekEvent.signal();
                    }

                }
                finally {
                    mPendingSeekLock.unlock();
                }
            }
        
            /**
             * Does nothing unless the volume was raised since the last restore, so repeated calls
             * on overlapping exit paths are harmless.
             */
            public void restoreVolume() {
                if (mustRestoreVolume)
                {
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,savedStreamVolume, 0);
                    mustRestoreVolume = false;
                }
            }
        } // End Thread

        /**
         * The LED and vibration worker. It holds mGoodReadEventLock from each wake-up to the end
         * of its sequence, and releases it only inside its awaits.
         */
        private class goodReadNotifyThread extends Thread {

            public goodReadNotifyThread(String threadName) {
                super(threadName);
            }

            public void run() {
                android.os.Process.setThreadPriority(-19);                
                while (true) {
                    mGoodReadEventLock.lock();
                    try {
                        while ((!goodReadNotified) && (!goodPartialReadNotified))
                            mGoodReadEvent.await();
                        // goodReadNotified is cleared before the partial-read check, so when both
                        // flags are set this wake-up runs only the partial sequence.
                        goodReadNotified = false;
                        goodReadInAction = true;

                        boolean vibrate=false;
                        if (sPropertyMonitor.getPropertyInt(18) == 1)
                        	vibrate = true;

                        // Partial-read sequence: LED 4 off and LED 1 on for 50 ms with an optional
                        // 50 ms vibration, then both restored. Thread.sleep keeps the lock held,
                        // unlike await.
                        if (goodPartialReadNotified) {
                            mLedManager.setLed(4, false, -1);                            
                            mLedManager.setLed(1, true, -1);
                            if (vibrate)
                                mVibrator.vibrate(50);
                            Thread.sleep(50);                            
                            mLedManager.setLed(1, false, -1);
                            mLedManager.setLed(4, true, -1);
                            goodPartialReadNotified=false;
                        	continue;
                        }
                        
                        int interval;
                        int duration;
                        // Used only when property 32 is 1: the LEDs stay lit for up to 5000 ms, or
                        // 500 ms when properties 11 and 9 are both 1.
                        int goodReadTimeout=5000;

                        interval=sPropertyMonitor.getPropertyInt(46);
                        duration = sPropertyMonitor.getPropertyInt(34);
                        
                        if ((sPropertyMonitor.getPropertyInt(11) == 1) &&
                         	(sPropertyMonitor.getPropertyInt(9) ==1))
                            goodReadTimeout=500;
                            
                        // The timed awaits release the lock and can return early when another read
                        // signals, so a new read shortens the current blink, and the outer loop
                        // then starts the next sequence because its flag is set.
                        try	{
                            int loop = sPropertyMonitor.getPropertyInt(32);
                            // Example with loop 3, duration 100 and interval 50: on 100 ms, off,
                            // wait 50 ms; on 100 ms, off, wait 50 ms; on 100 ms, off. No wait
                            // follows the last repetition.
                            for (int i=0;i< loop;i++) {
                                if (sPropertyMonitor.getPropertyInt(17) == 1)
                                    mLedManager.setLed(2, true, -1);                             	
                                if (sPropertyMonitor.getPropertyInt(19) == 1)
                                    mLedManager.setLed(1, true, -1);
                                if (vibrate)
                                    mVibrator.vibrate(duration);
                                if (loop>1) {
                                    if (duration > 0)
                                        mGoodReadEvent.await(duration,TimeUnit.MILLISECONDS);
                                    if (sPropertyMonitor.getPropertyInt(17) == 1)
                                        mLedManager.setLed(2, false,0);
                                    if (sPropertyMonitor.getPropertyInt(19) == 1)
                                        mLedManager.setLed(1, false,0);
                                    if  ( i+1 < loop)
                                        if (interval > 0)
                                            mGoodReadEvent.await(interval,TimeUnit.MILLISECONDS);
                                }                        	
                            }
                            // With one repetition, the LEDs go off only after this wait. With zero
                            // or fewer repetitions nothing lights up, and the switch-off below
                            // still runs.
                            if (loop==1) {
                                mGoodReadEvent.await(goodReadTimeout,TimeUnit.MILLISECONDS);}
                        }
                        catch (InterruptedException e) {}
                        
                        
                        // The LEDs are switched off however the sequence ended, including after an
                        // interrupt from stopLedNotifications.
                        if (sPropertyMonitor.getPropertyInt(17) == 1)
                            mLedManager.setLed(2, false, 0);

                        if (sPropertyMonitor.getPropertyInt(19) == 1)
                            mLedManager.setLed(1, false, 0);
                    }
                    catch(InterruptedException e) {
                    }
                    catch (Throwable t) {
                        Log.e("DL-NotificationThread","GoodReadNotifyThread - Error while executing",t);
                    }
                    finally {
                        // Lets stopLedNotifications tell whether the worker is mid-sequence and
                        // needs interrupting.
                        goodReadInAction = false;
                        mGoodReadEventLock.unlock();
                    }
                }
            }
        } // End Thread
    }
}
