package org.quavono.android;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import org.quavono.client.AudioHandler;
import org.quavono.client.GSMBase;

/**
 * This class implements audio recording and playback for Android.
 *
 */
public class AudioHandlerAndroid extends AudioHandler implements Runnable {

    private static final String TAG = "AudioHandlerAndroid";
    public static int LOGLEVEL = QuavoNo.LOGLEVEL;
    public static boolean WARN = LOGLEVEL > 0;
    public static boolean DEBUG = LOGLEVEL > 1;

	// Samples per second
	private static final int SAMPLE_RATE = 8000;
	
    Thread threadRecord;
    AudioTrack playbackTrack;
    int audioStream;
    volatile AudioRecord record;
    int framesWritten;
    /**
     * While false, playback is flow-controlled: paused when nearly drained, resumed after one
     * second has been queued.
     */
    private static boolean fContinuousPlayback = false;
    Context context;

    // Constructor
    //
    public AudioHandlerAndroid(Context context, IMeteringHandler meteringHandler) {
        this.context = context;
    	this.meteringHandler = meteringHandler;
    }
    
    /**
     * Play one block of decoded PCM audio data
     */
    public void playAudioBuffer(byte[] blockPcm) {

        if ( playbackTrack != null ) {
            if (playbackTrack.getState() != AudioTrack.STATE_INITIALIZED) {
                if ( DEBUG ) Log.d(TAG, "playAudioBuffer: getState() returned " + playbackTrack.getState());
            }
            int numWritten = playbackTrack.write(blockPcm,0,blockPcm.length);
            if ( numWritten <= 0 ) {
                if ( DEBUG ) Log.d(TAG, "playAudioBuffer: write() returned " + numWritten);
            }
            // 16-bit mono PCM is 2 bytes per frame, so a 320-byte block adds 160 frames.
            framesWritten += blockPcm.length / 2;

            // If our track is paused and at least one second of data
            // is waiting to be played, then resume playback
            //
            if ( playbackTrack.getPlayState() == AudioTrack.PLAYSTATE_PAUSED &&
                 framesWritten - playbackTrack.getPlaybackHeadPosition() >= SAMPLE_RATE ) {
                // The resume threshold is SAMPLE_RATE frames, which is 8000 frames or 1 s of
                // queued audio, as a cushion against network jitter.
                if ( DEBUG ) Log.d(TAG, "playAudioBuffer: Resuming playback");
                playbackTrack.play();
            }
        }
    }

    /**
     * Configure this audio session for a new audio path and audio stream.
     *
     */
    public void setUpAudioSession(elAudioPath audioPath, String audioStreamString) {

        if ( DEBUG ) Log.d(TAG,"setUpAudioSession (" + audioStreamString + ")");
        if ( playbackTrack != null ) {
            // Clears playState.playing before the old track is replaced.
            stopPlayback();
            playbackTrack.stop();
            playbackTrack.release();
        }

        // audioStream must be set before setAudioPath(), which reads it. Only the exact string
        // "music" selects the music stream; anything else, including null, uses voice call.
        audioStream = AudioManager.STREAM_VOICE_CALL;
        if ( "music".equals(audioStreamString)) {
            audioStream = AudioManager.STREAM_MUSIC;
        }

        // Create the audio track with a buffer holding at least one second of audio
        //
        final int TRACK_BUFFER_SIZE = Math.max(AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), 4000*4);

        // Select the audio path
        //
        setAudioPath(audioPath);

        // TRACK_BUFFER_SIZE is at least 16000 bytes, which is 8000 frames or 1 s. The buffer must
        // hold the full second that playAudioBuffer() waits for before resuming.
        playbackTrack = new AudioTrack(audioStream, SAMPLE_RATE,
                                       AudioFormat.CHANNEL_OUT_MONO,
                                       AudioFormat.ENCODING_PCM_16BIT,
                                       TRACK_BUFFER_SIZE, AudioTrack.MODE_STREAM);

        // A new track's play head starts at 0, so the written-frame count restarts with it.
        framesWritten = 0;
        playbackTrack.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {

            public void onMarkerReached(AudioTrack track) { }

            /**
             * Notification that another period of audio has been played
             */
            public void onPeriodicNotification(AudioTrack track) {

                // As a form of flow control, we will pause the playback whenever
                // fewer than 640 frames are left to play
                //
                if ( framesWritten - track.getPlaybackHeadPosition() < 640 &&
                     ! fContinuousPlayback ) {
                    if ( DEBUG ) Log.d(TAG,"onPeriodicNotification: Pausing playback");
                    // 640 frames is 80 ms at 8 kHz. Pausing here lets the buffer refill to 1 s
                    // instead of underrunning.
                    playbackTrack.pause();
                }        
            }
        });

        // We want to be notified after every 0.02 seconds of audio data
        //
        playbackTrack.setPositionNotificationPeriod(160);
    }

    
    /*
     * Route the audio through either the handset or the external speaker.  This only applies
     * to the voice call stream.
     */
    public void setAudioPath(elAudioPath path) {

        if ( DEBUG ) Log.d(TAG,"setAudioPath(" + path + ")");
        // Speakerphone routing only affects the voice-call stream. With the music stream the path
        // is left unchanged.
        if ( audioStream == AudioManager.STREAM_VOICE_CALL ) {
    	    AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            if ( am != null ) {  
                // Any other path value changes nothing.
                switch ( path ) {
                    case AUDIO_PATH_HANDSET:
                        if ( DEBUG ) Log.d(TAG, "setSpeakerphoneOn(false)");
                        am.setSpeakerphoneOn(false);
                        break;
                    case AUDIO_PATH_SPEAKER:
                        if ( DEBUG ) Log.d(TAG, "setSpeakerphoneOn(true)");
                        am.setSpeakerphoneOn(true);
                        break;
                }
            }
        }
    }
      
    /**
     * Start recording
     */
    public void startInput() {

        if ( DEBUG ) Log.d(TAG,"startInput");

        // Capture runs on its own thread because AudioRecord.read() blocks.
        threadRecord = new Thread(this);
        threadRecord.setName("AudioInput");
        recordState.recording = true;
        threadRecord.start();
    }

    
    /**
     * Start playback
     */
    public void startPlayback() {
        if ( DEBUG ) Log.d(TAG,"startPlayback");
        if ( ! playState.playing ) {
            try {
                // Discard stale queued audio. In flow-controlled mode the track is then left
                // paused until playAudioBuffer() has queued 1 s.
                playbackTrack.flush();
                playbackTrack.play();
                if ( ! fContinuousPlayback ) {
                    playbackTrack.pause();
                }
                playState.playing = true;
            } catch (IllegalStateException ex) {
                Log.w(TAG, "startPlayback(): " + ex.toString());
            }
        }
    }

    /**
     * Stop recording
     */
    public void stopInput() {

        if ( DEBUG ) Log.d(TAG,"stopInput");
        if ( record != null ) {
            AudioRecord savedRecord = record;
            // Clearing the field first tells the capture loop to exit on its next pass.
            record = null;
            if ( savedRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING ) {
                savedRecord.stop();
            }
            // The AudioRecord object cannot be reused after release(); startInput() creates a new
            // one on the next run.
            savedRecord.release();
        }
        recordState.recording = false;
    }
    
    /**
     * Stop playback
     */
    public void stopPlayback() {

        if ( DEBUG ) Log.d(TAG,"stopPlayback");
        if ( playState.playing ) {
            playbackTrack.pause();
            playState.playing = false;
        }
    }

    // Methods defined in superclass
    //
    protected GSMBase createGSM() {
    	// Supplies the GSM implementation.
    	return new GSM();
    }

    /**
     * Capture incoming audio data, and feed it to the encoder.  This loop is running on
     * a separate thread, so I/O is OK here.
     */
    public void run() {

        if ( DEBUG ) Log.d(TAG,"run");

        // Raises this thread's priority so capture keeps up with the 8 kHz input.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        int minRecBufSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if ( DEBUG ) Log.d(TAG, "Minimum record buffer size is " + minRecBufSize);
        // At least 2560 bytes, which is 1280 frames or 160 ms. That is twice the 1280-byte read
        // size.
        final int RECORD_BUFFER_SIZE = Math.max(minRecBufSize,2560);
        if ( DEBUG ) Log.d(TAG, "Actual record buffer size is " + RECORD_BUFFER_SIZE);

        numSavedBytes = 0;

        // If the user has not given us permission to record audio, then exit
        //
        if ( ActivityCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED ) {
            // No recording without permission. onRequestPermissionsResult() restarts input once
            // permission is granted.
            return;
        }

        record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, 
                                 AudioFormat.ENCODING_PCM_16BIT, RECORD_BUFFER_SIZE);
        // stopInput() may have come before the recorder existed.
        if ( !recordState.recording ) {
            stopInput();
            return;
        }

        if ( record.getState() != AudioRecord.STATE_UNINITIALIZED ) {
            record.startRecording();

            // One 1280-byte buffer is reused on every pass. feedEncoder() gets only the bytesRead
            // count.
            byte[] buffer = new byte[1280];
            int bytesRead;
            
            while ( true ) {
                // A local copy keeps stopInput() nulling the field between the check and read()
                // from causing a NullPointerException.
                AudioRecord currentRecord = record;
                if ( currentRecord == null ) {
                    break;
                }
          	    // Each read returns up to 1280 bytes (80 ms of audio)
                bytesRead = currentRecord.read(buffer, 0, 1280);
                // Zero or a negative error code ends capture.
                if ( bytesRead <= 0 ) {
                    logMessage("record.read returned " + bytesRead);
                    break;
                }
                feedEncoder(buffer,bytesRead);
            }
        } else {
            Log.e(TAG, "AudioRecord not initialized; is audio format unsupported?  Is another thread recording already?");
            // Releases the unusable AudioRecord and clears the recording flag.
            stopInput();
        }

        logDebugMessage("run() exiting");
    }

}
